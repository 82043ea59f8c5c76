/*
 * A plain mutable record with public fields; a new entry starts in state NONE, with an empty file
 * name, not cached and progress zero.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * One entry of the download cache: the file a track is kept in, and where the track stands.
 */
public class CacheItem
{
    /**
     * The service sets the download states; the screens add the playback ones.
     */
    public enum CacheState
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheState state = CacheState.NONE;
    // The file's name in the cache folder; AudioCacheMap.pathOf gives its full path.
    public String fileName = "";
    // Set while the file is downloaded and kept.
    public boolean cached;
    public int progress;

    /**
     * A blank entry, for a uri the cache does not hold.
     */
    public static CacheItem empty()
    {
        // Each call returns a fresh instance, so a caller may change it without touching any other
        // entry.
        return new CacheItem();
    }
}
