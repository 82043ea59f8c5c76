package com.telririo.slowrockmalaysiamantap;

/**
 * Owner of the track-info callbacks Audio300837_TrackInfoLoadListener, _TrackInfoLoadedCallback,
 * _ShowTrackInfoRunnable and _TrackInfoErrorRunnable. This id ships no screen: the class holds
 * only the track-info state and steps those callbacks use.
 */
public class Audio300837 extends TrackInfoOwner
{
}
