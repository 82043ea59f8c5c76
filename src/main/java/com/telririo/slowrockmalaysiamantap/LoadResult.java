/*
 * An immutable value with public counters and a private title; only this package builds instances,
 * and empty() returns one shared all-zero instance with an empty title.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * A live stream's status as its Shoutcast server reports it on /7.html: the listeners now, whether
 * a source is on air, the peak, the maximum, the unique listeners, the bitrate and the song playing.
 */
public final class LoadResult
{
    /**
     * Screens compare by reference, so "nothing known" must come from empty(). A separately built
     * zero instance would not match.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 1 while a source feeds the stream, 0 when it is off the air.
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbit/s.
    public final int bitrate;
    private final String songTitle;


    /**
     * songTitle is stored as given, so getSongTitle never returns null only while callers never
     * pass null.
     */
    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }


    // "Nothing known": a single instance, which the screens recognise by reference.
    public static LoadResult empty()
    {
        return EMPTY;
    }


    // Never null; empty when the server names no song.
    public String getSongTitle()
    {
        return songTitle;
    }
}
