package com.telririo.slowrockmalaysiamantap;

/**
 * Owner of the track-info callbacks Audio300860_TrackInfoLoadListener, _TrackInfoLoadedCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable. This id ships no screen: the class holds
 * only the track-info state and steps those callbacks use.
 */
public class Audio300860 extends TrackInfoOwner
{
}
