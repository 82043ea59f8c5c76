/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each result through local broadcasts. The last loaded or expanded playlist is held in a
 * static field. EXPAND and SAVE read that field, so a LOAD or an earlier EXPAND must come before
 * them. Every status change is committed to private SharedPreferences, where the static helpers
 * read it without a service instance. CANCEL is handled on the main thread: it sets a flag and
 * cancels the active loader or expander, and the worker checks for this after its long step.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300856_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name used below starts with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.";
    }

    /**
     * Static, so it outlives one service instance: the service stops when its queue empties, yet
     * EXPAND and SAVE read what an earlier LOAD stored.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate and used for every broadcast, so results reach only receivers registered in
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio300856_PlaylistManager() {
        super("Audio300856_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // By having this class extend IntentService, a separate thread is created and managed by Android.
        // That thread runs the method onHandleIntent(), which will be started up to handle each incoming
        // message that is sent via startService().

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding of the playlist if they're in progress.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // This block is skipped while status is SAVING, so destroying the service does not cut
            // off a save. Otherwise a loader still loading or saving is marked CANCELLED through
            // its state field.
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled here because onHandleIntent() runs on a worker thread, one intent at a time.

                cancelled = true;
                // cancelled is never reset, so for the rest of this instance a LOAD ends as
                // CANCELLED_LOADING and an EXPAND as CANCELLED_EXPANDING.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent still goes to the super call, so it is also queued for onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        // Running this on another thread means only one can run at a time.

        if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is committed first so isLoadingOrExpanding() reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms is one day. createLoadIntent always puts 0, so this
            // default applies only to intents built elsewhere.
            final long playlistMaxAgeMilliSecs = intent.getLongExtra(
                "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A null filename gives an ERROR broadcast without a FILENAME extra, because
            // broadcastError skips nulls; an empty one is sent as is.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Note that a value of 0 means that loadPlaylist() will not check whether
            // the playlist is stale.
            Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliSecs);

            // Cancellation is tested before the null check, so a cancelled load reports
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left over from a
            // cancelled EXPAND in this instance also makes the load count as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Here status holds the reason loadPlaylist set, such as STALE, NOT_FOUND or
            // ERROR_LOADING, and it is sent as STATUS so receivers can tell these apart.
            if (playlist == null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast goes out, so a receiver
                // calling getCurrentPlaylist() gets the new one. Status stays FRESH, as
                // loadPlaylist set it.
                setCurrentPlaylist(playlist);
                broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

        } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expands whatever playlist LOAD or an earlier EXPAND left in the static field.
            final Playlist folderPlaylist = getCurrentPlaylist();

            if (folderPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            final String folderPlaylistId = folderPlaylist.id;
            // Each id names a string-array resource; the four arrays go to expand() in this order.
            final int filenamesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptsResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String expandedFilename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set and a filename that is not empty. A missing
            // filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean writePlaylist = "".equals(expandedFilename) == false &&
                intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // This is checked before any resource is read, so a CANCEL that arrived earlier ends
            // the job at once.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, folderPlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(folderPlaylist.id, folderPlaylist.name);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filenamesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descripts = resources.getStringArray(descriptsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The built playlist takes the folder playlist's dirPath, fileName,
                        // ownerId and createdAt.
                        expander.dirPath = folderPlaylist.dirPath;
                        expander.fileName = folderPlaylist.fileName;
                        expander.ownerId = folderPlaylist.ownerId;
                        expander.createdAt = folderPlaylist.createdAt;
                        playlist = expander.expand(filenames, titles, descripts, trackTypes).build();
                    }
                }
            }
            // A CANCEL during expand() wins: any playlist that was built is dropped without being
            // stored.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, folderPlaylistId);
            } else {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, and it does so before the
                    // current playlist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
                    // and then PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
                    if (writePlaylist) {
                        savePlaylist(playlist, expandedFilename);
                    }
                } else {
                    // Reached when no playlist was built, including when getResources() returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, folderPlaylistId);
                }
            }

        } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes the static current playlist; if none is set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
            final Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);

        } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is done in onStartCommand().
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error, and leaves the
     * reason in status. On cancel, status is left as LOADING for onHandleIntent to replace. The
     * new loader is stored in the field so CANCEL and onDestroy can reach it while it runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so age is measured from when the request
                // started, not from after the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
                // 90000000 > 86400000, so the result is STALE and null. A timestamp in the future
                // gives a negative age and is also STALE. A maxAge of 0 skips this test.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
     * through a loader built around the playlist and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // This replaces the loader field, so CANCEL now acts on this saving loader, while
        // onDestroy leaves it alone as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field that broadcastError reads and commits the name synchronously, so
     * getStatus() from another component sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the committed status, so it works from any component even with no service instance. It
     * returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * True only while an EXPAND is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or an EXPAND is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or an EXPAND is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The intent names this class directly, so startService() delivers it only to this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.LOAD", null,
            context, Audio300856_PlaylistManager.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
        // maxAge of 0 means that the call to loadPlaylist() will not check whether
        // the playlist is stale.
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Sends the current status field as STATUS, so callers set the status before calling. FILENAME
     * and PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
