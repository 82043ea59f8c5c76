package com.telririo.slowrockmalaysiamantap;

/**
 * Owner of the track-info callbacks Audio300862$16..$19. This id ships no screen: the class holds
 * only the track-info state and steps those callbacks use.
 */
public class Audio300862 extends TrackInfoOwner
{
}
