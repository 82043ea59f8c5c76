/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A LOAD intent reads a
 * playlist file through Playlist.PlaylistLoader and checks its age, an EXPAND intent rebuilds the
 * current playlist from four string-array resources through Playlist.PlaylistExpander, and a SAVE
 * intent writes the current playlist to a file. Results go out as local broadcasts carrying a
 * filename, playlist id or status name, and each status change is also committed to shared
 * preferences so other components can poll it through the static getStatus helpers. A loaded or
 * expanded playlist is kept in a static field that later EXPAND and SAVE intents read, so those
 * need an earlier LOAD or setCurrentPlaylist. A CANCEL intent is handled at once on the main
 * thread by flagging whichever loader or expander is running.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300847_PlaylistManager extends IntentService {
    /**
     * Every action this service accepts and every broadcast action it sends begins with this
     * prefix, although the code compares against full literal strings; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.";
    }

    /**
     * Static, so the playlist is kept for as long as the process lives, even between service
     * instances; EXPAND and SAVE read it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread; broadcastError copies it into the STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by each load or save, so the main thread can cancel whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by CANCEL and not reset within this instance; it is checked after a load and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio300847_PlaylistManager() {
        super("Audio300847_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so the file write can finish; in any
        // other status a loader that is still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is caught here because queued intents only reach onHandleIntent after the
            // current job ends. The intent is still passed to super and queued, but onHandleIntent
            // has no branch for it, so it does nothing there.
            if ("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                stopSelf();
            }
        }
                
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAge = intent.getLongExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;

                // A missing or empty filename fails at once; broadcastError leaves out the
                // FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // A load returns null when the file is stale, missing or broken, and even a
                // playlist that did load is dropped if a cancel arrived meanwhile. Cancellation
                // takes priority when the broadcast is chosen, and it replaces the LOADING status
                // a cancelled loader leaves behind.
                if ((playlist = loadPlaylist(filename, maxAge)) == null || cancelled || 
                        (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    if ((cancelled || (playlistLoader != null && playlistLoader.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                        // nothing loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself is shared through the static field before the
                        // broadcast goes out; the intent carries only its id, and receivers read
                        // the playlist with getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // Each resource id defaults to 0, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so callers must supply all four
                // ids.
                final int filesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
                // Saving needs the flag set and a non-empty filename; a null filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist newPlaylist = null;

                // a cancelled expansion ends here
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res == null) newPlaylist = null;
                    else if ((playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name)) != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expander is created with only the id and name, so the file location,
                        // owner and creation time are copied from the current playlist before it
                        // builds.
                        playlistExpander.dirPath = playlist.dirPath;
                        playlistExpander.fileName = playlist.fileName;
                        playlistExpander.ownerId = playlist.ownerId;
                        playlistExpander.createdAt = playlist.createdAt;

                        // The four arrays are passed as read; their lengths are not compared with
                        // each other here.
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else newPlaylist = null;
                } else newPlaylist = null;

                // A cancel during expand() is checked first, so its result is discarded and the
                // stored playlist stays as it was.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast goes out and before any save
                    // starts.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving moves the status to SAVING and then to SAVED or ERROR_SAVING, so
                    // EXPANDED does not last when this runs.
                    if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE works on whatever the static field holds; a null playlist or a missing
                // filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader for each call, stored in the field so onStartCommand and onDestroy can
        // cancel it mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent loading does not count towards
                // the content's age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed load returns null; a cancel leaves the status at LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAge 86400000 (one day), content stamped 90000000 ms before
                    // now has an age over the limit and is STALE. A maxAge of 0 skips the age
                    // check entirely.
                    final long ageOfContent = now - playlistLoader.timestamp;

                    // content older than maxAge, or dated in the future, is stale
                    if (maxAge > 0L && (ageOfContent < 0 || ageOfContent > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told as soon as the file loads, even if onHandleIntent
                        // later drops the result because a cancel arrived.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to the shared ERROR_SAVING path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader running.
            setStatus(PlaylistStatus.SAVING);

            if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) == null) return;
            else {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field supplies the STATUS extra for broadcasts, and the preference serves other
        // components. commit writes synchronously, so getStatus sees the new value as soon as this
        // returns.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last committed status from the same preferences file, or UNKNOWN if none was ever
     * written; valueOf only ever sees names written by setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
            ("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent with maxAge 0, so content of any age is accepted; the caller
     * still has to start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.action.LOAD", null, context, Audio300847_PlaylistManager.class);

        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * All errors share one broadcast action, and receivers tell them apart by the STATUS extra,
     * which copies the current status, so setStatus must run before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telririo.slowrockmalaysiamantap.Audio300847.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
        
        if (filename != null) intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
