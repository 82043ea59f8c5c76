/*
 * Holds one screen's tracks in an unmodifiable list, with a current index and the repeat and order
 * modes that previous() and next() apply to it. Both moves walk the order from playOrder(): the
 * plain index order, or in SHUFFLE mode a permutation made by shuffle(), which is built lazily and
 * then reused. PlaylistExpander builds a Playlist from resource arrays, fetching any podcast feed
 * over HTTP and putting its episodes in its place; expand() must finish before build().
 * PlaylistLoader writes a Playlist and its modes to a private JSON file and reads it back with the
 * time of the save. Nothing in Playlist is synchronized apart from the shared Random.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The track list of one screen. The tracks keep the order of the screen's arrays; in SHUFFLE mode
 * previous and next walk a shuffled order of them instead.
 */
public class Playlist
{
    /**
     * Read by next() and previous(): ONE_TRACK repeats a track only when it completes, so a manual
     * next still moves on; ALL_TRACKS wraps at both ends; OFF stops at the last track.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Chooses which order playOrder() hands to previous() and next(); the items themselves are
     * never reordered.
     */
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    // MANUAL is the user's skip; COMPLETED is the player moving on when a track has ended.
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    /**
     * One generator for all playlists, made lazily by initialize(); shuffles use it only while
     * holding the Playlist.class lock.
     */
    private static Random random;

    public final String id;
    public final String name;
    // The part of the id before the first '/': the assets folder of the bundled tracks.
    public final String folder;
    /**
     * Public and unguarded: PlaylistExpander.build and PlaylistLoader.load set these modes after
     * construction, and previous() and next() read them on every call.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playbackMode = PlaylistMode.SEQUENTIAL;
    /**
     * Only stored here; this class never reads it, and PlaylistLoader does not write it to the
     * file, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Kept from the playlist that an expanded one replaces, and saved with it.
    public String dirPath;
    public String fileName;
    public String ownerId;
    /**
     * Milliseconds since the epoch; build() puts in the current time when given 0, while a file
     * without the key loads as 0.
     */
    public long createdAt;

    /**
     * A copy of the caller's list, so later changes to that list never reach the playlist; the
     * item count is fixed for the playlist's life.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1, so this is
     * always -1 or a valid item index.
     */
    private int currentIndex = -1;
    // The shuffled order: a permutation of the item indexes, made by shuffle().
    private int[] shuffleOrder;


    /**
     * Example: the id "rock/a" gives folder "rock"; an id without '/', or a null id, gives "", and
     * the tracks are then looked up at the top of the assets.
     */
    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        int slash = (id != null) ? id.indexOf('/') : -1;
        this.folder = (slash >= 0) ? id.substring(0, slash) : "";
    }


    // Makes the random source of the shuffled orders.
    public static synchronized void initialize()
    {
        // Checked while holding the class lock, so two threads never make two generators.
        if (random == null)
            random = new Random();
    }


    // A list is expandable when one of its tracks is a podcast feed.
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Pairs the arrays by index and stops at the shorter one; only resources are read, with no
        // network work, unlike expand().
        for (int i = 0; (i < types.length) && (i < files.length); i++)
        {
            // Trimmed the same way as in expand(), so both agree on which entries are feeds; a
            // feed entry with an empty address does not count.
            if (AudioItem.Source.PODCAST.equals(types[i].trim()) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }


    public int size()
        { return items.size(); }


    public boolean isValidIndex(int index)
        { return (index >= 0) && (index < items.size()); }


    /**
     * Returns null for any index outside 0 to size() - 1, including the -1 of no current track.
     */
    public AudioItem getItem(int index)
        { return isValidIndex(index) ? items.get(index) : null; }


    /**
     * The track's uri; hasSameTracks compares playlists by these alone.
     */
    public String getEntry(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }


    public int getCurrentIndex()
        { return currentIndex; }


    /**
     * An item index, not a position in the shuffled order, even in SHUFFLE mode.
     */
    public void setCurrentIndex(int index)
        { currentIndex = isValidIndex(index) ? index : -1; }


    public boolean isCurrentIndex(int index)
        { return isValidIndex(index) && (index == currentIndex); }


    public AudioItem getCurrentItem()
        { return getItem(currentIndex); }


    /**
     * Returns the first match by AudioItem.matches, so with duplicate tracks the earlier index
     * wins; -1 when nothing matches.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }


    /**
     * An exact string comparison; for a null uri the loop never runs and the result is -1.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; (uri != null) && (i < items.size()); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }


    // Makes a new shuffled order. The current track comes first, so that next() plays the others
    // before it comes round again.
    public void shuffle()
    {
        // Makes sure the generator exists even when initialize() was never called.
        initialize();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // The same lock that the static initialize() takes, since one Random serves every
        // playlist.
        synchronized (Playlist.class)
        {
            Collections.shuffle(order, random);
        }
        // Example: items 0 to 3 with current 2, and a shuffle of [1, 2, 3, 0], gives [2, 1, 3, 0];
        // with no current track the shuffle is kept as it came.
        if (isValidIndex(currentIndex))
        {
            // Integer.valueOf selects remove(Object), which removes the value 2, not remove(int),
            // which would remove the element at position 2.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        int[] result = new int[order.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = order.get(i);
        shuffleOrder = result;
    }


    // The order that previous and next walk.
    private int[] playOrder()
    {
        // The shuffled order is built on first use and kept after that, so switching to SEQUENTIAL
        // and back to SHUFFLE gives the same order until shuffle() runs again.
        if (playbackMode == PlaylistMode.SHUFFLE)
        {
            if ((shuffleOrder == null) || (shuffleOrder.length != items.size()))
                shuffle();
            return shuffleOrder;
        }
        // Rebuilt on every call: each move costs a new array the size of the list.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }


    /**
     * Returns -1 when the index is not in the order, which is the case for a current index of -1.
     */
    private static int positionOf(int index, int[] order)
    {
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == index)
                return i;
        }
        return -1;
    }


    // Moves to the track before the current one. On the first track only ALL_TRACKS goes round
    // to the last; otherwise the first track stays current.
    public void previous()
    {
        int[] order = playOrder();
        if (order.length == 0)
            return;
        // Example: order [2, 0, 1] with current 0 gives position 1, so track 2 becomes current;
        // with no current track, position is -1 and order[0] is taken.
        int position = positionOf(currentIndex, order);
        if (position > 0)
            currentIndex = order[position - 1];
        else if ((position == 0) && (repeatMode == RepeatMode.ALL_TRACKS))
            currentIndex = order[order.length - 1];
        else if (position < 0)
            currentIndex = order[0];
    }


    // Moves to the track after the current one. A track that has ended is played again under
    // ONE_TRACK. After the last track ALL_TRACKS goes round to the first; else a manual skip stays
    // on the last track and an ended list has no current track (-1).
    public void next(AdvanceReason reason)
    {
        // With no current track, position is -1, so position + 1 is 0 and the first track of the
        // order becomes current; this is how playback starts.
        int[] order = playOrder();
        if (order.length == 0)
            return;
        // isValidIndex lets a list with no current track move on to its first track instead of
        // repeating -1.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return;
        int position = positionOf(currentIndex, order);
        // Example: 3 tracks in order with current 2: position 2, and 3 is not below 3, so OFF with
        // a MANUAL skip keeps 2, and OFF with COMPLETED gives -1.
        if (position + 1 < order.length)
            currentIndex = order[position + 1];
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = order[0];
        else if (reason == AdvanceReason.COMPLETED)
            currentIndex = -1;
    }


    // Same tracks in the same shuffled order.
    public boolean hasSameTracks(Playlist other)
    {
        // Compares uris by position only, not titles; two playlists never shuffled both have a
        // null order, and Arrays.equals of two nulls is true.
        if ((other == null) || (other.size() != size()))
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!TextUtils.equals(getEntry(i), other.getEntry(i)))
                return false;
        }
        return Arrays.equals(shuffleOrder, other.shuffleOrder);
    }


    // The same playlist, though perhaps another copy of it (loaded, expanded again).
    public boolean isSamePlaylist(Playlist other)
        { return (other != null) && TextUtils.equals(id, other.id); }


    // The same object.
    public boolean isEqualTo(Object other)
        { return this == other; }


    /**
     * Builds a playlist from a screen's four arrays. A podcast feed among them is fetched and
     * replaced by its episodes, so expand() must run off the main thread when the list has one.
     */
    public static class PlaylistExpander
    {
        /**
         * Public options read only by build(); they can be set before or after expand() as long as
         * build() comes last.
         */
        public String id;
        public LoadMode loadMode;
        public PlaylistMode playbackOrder;
        public RepeatMode repeatMode;
        /**
         * Becomes the playlist's ownerId only when ownerId is null.
         */
        public String ownerName;
        public String dirPath;
        public String fileName;
        public String ownerId;
        public long createdAt;

        private final String name;
        /**
         * Filled by expand(); a second call to expand() appends to the tracks already here.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the state checks run on another thread than expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * The feed being read, published so that cancel() on another thread can disconnect it;
         * null between feeds.
         */
        private volatile HttpURLConnection connection;


        // A screen's expander: the playlist is named after the screen's title.
        public PlaylistExpander(Context context)
        {
            // The id stays null, so the built playlist's folder is "".
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }


        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }


        /**
         * Reads the four arrays and runs expand() on the calling thread, so the same threading
         * rule holds here.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes), resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }


        // Adds one track per array entry; a podcast feed adds its episodes instead. A feed that
        // cannot be read fails the whole expansion, so build() gives null.
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Set even when the list has no feed, so isPending() stays false from here on.
            started = true;
            running = true;
            try
            {
                // The files array drives the loop: extra entries in the other arrays are ignored
                // and missing ones become ""; a cancel stops before the next track.
                for (int i = 0; (i < files.length) && !cancelled; i++)
                {
                    // A missing type is "", which is not PODCAST, so the entry becomes a plain
                    // track with type "".
                    String type = (i < types.length) ? types[i].trim() : "";
                    String title = (i < titles.length) ? titles[i] : "";
                    String description = (i < descriptions.length) ? descriptions[i] : "";
                    if (AudioItem.Source.PODCAST.equals(type))
                        addEpisodes(files[i]);
                    else
                        items.add(new AudioItem(title, files[i], description, type));
                }
            }
            catch (RuntimeException e)
            {
                // A connection cut off by cancel() may also fail this way inside HttpURLConnection.
                if (!cancelled)
                    throw e;
            }
            catch (Exception e)
            {
                // An unreadable feed (IOException) or one that doesn't parse (XmlPullParserException).
                if (!cancelled)
                    e.printStackTrace();
                // Set even after a cancel, and build() returns null in either case.
                failed = true;
            }
            finally
            {
                // Cleared in finally, so isRunning() also turns false when a RuntimeException is
                // thrown on.
                running = false;
            }
            return this;
        }


        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException
        {
            // openConnection does no network work; the connection is made by getInputStream below,
            // under the timeouts set first.
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before connecting, so a cancel() during the connect or a read can cut it
            // off.
            connection = feed;
            try
            {
                // 15 s to connect and 30 s for any one read to stall before an IOException fails
                // the expansion.
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(30000);
                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                AudioItem episode = null;
                // A cancel ends the loop between events; a read that is blocked ends through the
                // disconnect in cancel().
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next())
                {
                    // Only the plain RSS tags count, not those of other namespaces (itunes:title).
                    boolean plain = TextUtils.isEmpty(parser.getNamespace()) && (parser.getName() != null) && (parser.getName().indexOf(':') < 0);
                    if ((event == XmlPullParser.START_TAG) && plain)
                    {
                        String tag = parser.getName();
                        if ("item".equals(tag))
                            episode = new AudioItem("", null, "", AudioItem.Source.REMOTE);
                        else if ((episode != null) && "title".equals(tag))
                            episode.title = parser.nextText().trim();
                        else if ((episode != null) && "description".equals(tag))
                            episode.description = parser.nextText().trim();
                        else if ((episode != null) && "enclosure".equals(tag))
                            episode.uri = parser.getAttributeValue(null, "url");
                    }
                    else if ((event == XmlPullParser.END_TAG) && plain && "item".equals(parser.getName()) && (episode != null))
                    {
                        // An item without audio is no episode.
                        if (!TextUtils.isEmpty(episode.uri))
                            items.add(episode);
                        // Reset so that tags between this item and the next one are not taken into
                        // it.
                        episode = null;
                    }
                }
            }
            finally
            {
                // Cleared before disconnecting, so a later cancel() finds no connection to cut.
                connection = null;
                feed.disconnect();
            }
        }


        // Created, and not yet expanding.
        public boolean isPending()
            { return !started && !cancelled; }


        public boolean isRunning()
            { return running; }


        public boolean isCancelled()
            { return cancelled; }


        // Stops the expansion; a feed being read is cut off.
        public void cancel()
        {
            // Set before the disconnect, so the error the cut connection raises in expand() is
            // taken for a cancel and not thrown on or logged.
            cancelled = true;
            // Read once into a local because addEpisodes may clear the field between the null
            // check and the call.
            HttpURLConnection feed = connection;
            if (feed != null)
                feed.disconnect();
        }


        // The playlist, or null when the expansion failed or was cancelled.
        public Playlist build()
        {
            // May be called more than once; each call builds a new Playlist from the tracks added
            // so far.
            if (failed || cancelled)
                return null;
            // The constructor copies the list, so later calls to expand() do not change this
            // playlist.
            Playlist playlist = new Playlist(id, name, items);
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (playbackOrder != null)
                playlist.playbackMode = playbackOrder;
            playlist.dirPath = dirPath;
            playlist.fileName = fileName;
            playlist.ownerId = (ownerId != null) ? ownerId : ownerName;
            // 0 means not set, so a new playlist is dated at build time while one rebuilt with a
            // kept date keeps it.
            playlist.createdAt = (createdAt != 0) ? createdAt : System.currentTimeMillis();
            return playlist;
        }
    }


    /**
     * Saves a playlist as JSON in the app's files folder and loads it back, with the time it was
     * saved (timestamp), so that its age can be told.
     */
    public static class PlaylistLoader
    {
        /**
         * A loader runs once per state change: IDLE before any call, then LOADING or SAVING, then
         * DONE or FAILED; CANCELLED is only set from outside.
         */
        public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public so another thread can set CANCELLED here; setState then never overwrites it, and
         * load() stops reading items.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Set by save() to the time of the save, and by load() from the file; 0 until one of them
         * succeeds.
         */
        public long timestamp;
        /**
         * The playlist to save, or the loaded one; a failed load leaves it as it was.
         */
        private Playlist playlist;


        public PlaylistLoader()
        {
        }


        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }


        public boolean isLoading()
            { return state == LoaderState.LOADING; }


        public boolean isSaving()
            { return state == LoaderState.SAVING; }


        public boolean isCancelled()
            { return state == LoaderState.CANCELLED; }


        public boolean hasFailed()
            { return state == LoaderState.FAILED; }


        /**
         * The context is not used; the result is null for a loader made without a playlist until a
         * load succeeds.
         */
        public Playlist getPlaylist(Context context)
            { return playlist; }


        // A cancel from another thread is never overwritten.
        private synchronized void setState(LoaderState newState)
        {
            if (state != LoaderState.CANCELLED)
                state = newState;
        }


        // A missing file throws FileNotFoundException; an unreadable one IOException.
        public void load(Context context, String fileName) throws IOException
        {
            // Set before the file is opened, so isLoading() is true for the whole read.
            setState(LoaderState.LOADING);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try
                {
                    byte[] buffer = new byte[8192];
                    // The whole file is read into memory before any parsing.
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // items, repeatMode, playbackMode, currentIndex and timestamp are required, as
                // their get calls throw JSONException when missing; the other keys fall back to
                // defaults through the opt calls.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // A cancel ends this loop early; setState below then leaves the state CANCELLED.
                for (int i = 0; (i < array.length()) && !isCancelled(); i++)
                {
                    JSONObject entry = array.getJSONObject(i);
                    // optString with no default gives "" for a missing key, so these four fields
                    // are never null after a load, unlike album, artist and year.
                    AudioItem item = new AudioItem(entry.optString("title"), entry.optString("uri"), entry.optString("description"), entry.optString("type"));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackMode = PlaylistMode.valueOf(json.getString("playbackMode"));
                // setCurrentIndex makes an index past the loaded items -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                loaded.dirPath = json.optString("dirPath", null);
                loaded.fileName = json.optString("fileName", null);
                loaded.ownerId = json.optString("ownerId", null);
                // optLong gives 0 when the key is missing.
                loaded.createdAt = json.optLong("createdAt");
                timestamp = json.getLong("timestamp");
                // Assigned only after every required key was read, so a load that throws keeps the
                // earlier playlist.
                playlist = loaded;
                setState(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                // Wrapped so callers handle one exception type; the JSON error stays as the cause.
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            catch (IllegalArgumentException e)
            {
                // A mode name that the enums don't know.
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }


        public void save(Context context, String fileName) throws IOException
        {
            setState(LoaderState.SAVING);
            try
            {
                JSONArray array = new JSONArray();
                // Needs a playlist, from the constructor or an earlier load; without one this
                // throws NullPointerException out of save().
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and load() reads them back as null.
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("description", item.description)
                            .put("type", item.source.type).put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // Taken before the write and stored in the file, so a later load() gives back this
                // same value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("repeatMode", playlist.repeatMode.name()).put("playbackMode", playlist.playbackMode.name())
                        .put("currentIndex", playlist.getCurrentIndex()).put("dirPath", playlist.dirPath).put("fileName", playlist.fileName)
                        .put("ownerId", playlist.ownerId).put("createdAt", playlist.createdAt).put("timestamp", timestamp).put("items", array);
                // MODE_PRIVATE replaces any existing file of that name in the app's private files
                // folder.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                finally
                {
                    out.close();
                }
                setState(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                setState(LoaderState.FAILED);
                throw new IOException("Playlist not saved to " + fileName, e);
            }
            catch (IOException e)
            {
                setState(LoaderState.FAILED);
                throw e;
            }
        }
    }
}
