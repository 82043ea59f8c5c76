/*
 * One callback per state change of a cache entry, keyed by its URI.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Hears every change of state of an entry in an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
