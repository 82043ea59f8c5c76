package com.telririo.slowrockmalaysiamantap;

/**
 * Marks the cache service for the screens, which hold one in a field while they are connected to
 * it. It asks for nothing.
 */
public interface AudioLoaderTask
{
}
