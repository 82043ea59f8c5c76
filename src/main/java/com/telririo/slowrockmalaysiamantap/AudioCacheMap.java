/*
 * Each entry is keyed by uri and holds a file name relative to the shared directory, a download
 * state, a cached flag and a progress value. Readers never add entries; the setters create them on
 * first use through entry. Every method here that touches items holds this object's lock.
 * AudioCacheSaver.write takes the same lock while copying the entries out.
 */
package com.telririo.slowrockmalaysiamantap;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache index: a CacheItem for each uri. The service, the index writers on their worker
 * threads and the screens' sync tasks all reach it, hence the locking.
 */
public class AudioCacheMap
{
    /**
     * onFileDeleted receives the uri, the file's path and whether the deletion succeeded.
     */
    public interface MapListener
    {
        void onFileDeleted(String uri, String path, boolean success);
    }

    // The placeholder the service replaces with a map of its own.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The cache folder, one for every map; the service sets it from its Context.
    static String directory = "";

    StatusListener statusListener;
    MapListener mapListener;
    // In the order the entries came; AudioCacheSaver writes them in that order.
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * The listener may be null, as the loader, the updater and EMPTY pass.
     */
    AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    String getDirectory()
    {
        return directory;
    }

    /**
     * The file a uri downloads to. Its name starts with a hash of the whole uri, so that tracks
     * with the same file name on different servers stay apart.
     */
    String newPath(String uri)
    {
        // getLastPathSegment is null for a uri with no path, and the name is then only the hash.
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores. A
        // last segment "my song.mp3" becomes "_my_song.mp3".
        name = (name == null) ? "" : "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the 32-bit String hash as eight hex digits, a negative one in
        // two's-complement form. A hash of 255 gives "000000ff_my_song.mp3". Different uris can
        // still share a hash.
        return new File(directory, String.format(Locale.US, "%08x", uri.hashCode()) + name).getPath();
    }

    synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * A uri with no entry gets a blank one that is not added.
     */
    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // The returned blank is not in the map, so setting its fields changes nothing here.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String uri)
    {
        return getItem(uri).state;
    }

    /**
     * True while the entry keeps a downloaded file: its flag is set and it names a file.
     */
    synchronized boolean hasFile(String uri)
    {
        CacheItem item = items.get(uri);
        // An entry with the flag set but an empty name counts as having no file.
        return (item != null) && item.cached && (item.fileName.length() > 0);
    }

    /**
     * The full path of a uri's file. The screens pass an entry's fileName too, which is found in
     * the cache folder the same way.
     */
    synchronized String pathOf(String key)
    {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        // A missing or empty name gives "", not the folder itself, so callers can test for no file
        // with an emptiness check.
        return ((name == null) || (name.length() == 0)) ? "" : new File(directory, name).getPath();
    }

    // The setters add the entry when the uri has none.
    private CacheItem entry(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            // A new item goes at the end of the order, so the next write lists it last.
            items.put(uri, item);
        }
        return item;
    }

    synchronized void setPath(String uri, String path)
    {
        // Only the last path element is kept. "/any/dir/000000ff_a.mp3" stores "000000ff_a.mp3",
        // and pathOf joins it back to directory.
        entry(uri).fileName = new File(path).getName();
    }

    synchronized void setFlag(String uri, boolean flag)
    {
        entry(uri).cached = flag;
    }

    synchronized void setProgress(String uri, int progress)
    {
        entry(uri).progress = progress;
    }

    /**
     * Tells the status listener when the state changes; the listener is called outside the lock.
     */
    void setState(String uri, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = entry(uri);
            // Comparing under the lock makes a repeated state a no-op, so the listener hears each
            // change once.
            if (item.state == state)
                return;
            item.state = state;
        }
        // Read after the lock is released, so a slow listener does not hold up other users of the
        // map.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * Takes in another index's entries. Those are the newer ones and replace these, except that an
     * entry that keeps a downloaded file is not replaced by one that doesn't.
     */
    synchronized void mergeFrom(AudioCacheMap other)
    {
        // Both locks are held, this map's first, so neither map changes during the merge.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                // Mine cached and the other not: mine is kept. Mine not cached, or both cached:
                // the other's replaces it. The item object is shared with other, not copied. A new
                // uri goes at the end of the order, and a replaced one keeps its place.
                if ((mine == null) || !mine.cached || entry.getValue().cached)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
