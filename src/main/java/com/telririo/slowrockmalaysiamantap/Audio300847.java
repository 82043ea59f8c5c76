package com.telririo.slowrockmalaysiamantap;

/**
 * Owner of the track-info callbacks Audio300847_TrackInfoLoadListener, _TrackInfoLoadedCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable. This id ships no screen: the class holds
 * only the track-info state and steps those callbacks use.
 */
public class Audio300847 extends TrackInfoOwner
{
}
