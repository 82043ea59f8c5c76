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

/**
 * An {@link IntentService} subclass to manage loading, expanding and saving playlists of media
 * tracks/files.
 */
public class Audio300864_PlaylistManager extends IntentService {

    /**
     * The action intent to load a playlist from a file.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * The action intent to expand playlist using user-supplied resource arrays for files,
     * descriptions, titles, and track types.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * The action intent to cancel any executing task (loading/saving/expanding playlist).
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The action intent to save the currently loaded playlist to a file.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * The action for the intent broadcast by this service when an error has occurred.
     */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The action for the intent broadcast by this service when a playlist has been loaded.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * The action for the intent broadcast by this service when a playlist has failed to load.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The action for the intent broadcast when a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The action for the intent broadcast by this service when a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The intent extra.  Represents the filename to save/load a playlist from/to.
     */
    private static final String EXTRA_FILENAME = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME";

    /**
     * The intent extra.  Represents the maximum allowable age in milliseconds for a loaded playlist.
     * An older playlist (or one whose saved time lies in the future) is marked stale.  A value of
     * zero or less disables the check.  Default is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS";

    /**
     * The intent extra which holds the resource id of the string array listing the files to be
     * added by this service.
     */
    private static final String EXTRA_FILES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The intent extra which holds the resource id of the string array listing the titles for
     * the corresponding files.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file name is the action prefix minus its trailing dot, e.g.
     * "...Audio300864.PlaylistManager." becomes "...Audio300864.PlaylistManager". Changing
     * getActionPrefix() therefore also moves the stored status to a different file.
     */
    private static final String FOLDER_PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);

    private static final String FOLDER_PREFERENCES_PROPERTY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of the
     * static accessors.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager = null;

    public Audio300864_PlaylistManager() {
        super("Audio300864_PlaylistManager");
    }

    /**
     * Sets the playlist held as loaded by this service.
     *
     * @param playlist The playlist object to set as loaded.  This method does not take care of
     *                 serialization.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist currently loaded into cache.
     *
     * @return The loaded playlist.  It is possible that another background thread could be in
     * the process of updating it.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is never cancelled while the status is SAVING, so a save in progress is allowed
        // to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() ||
                    playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 × 60 × 60 × 1000, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;
                Intent broadcast = null;
                
                // A null or empty filename is reported as ERROR_LOADING without attempting a load.
                if (filename == null || "".equals(filename) == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null/*playlistId*/);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // A cancel from any of the three sources ends loading as CANCELLED_LOADING,
                    // even if the load itself succeeded.
                    if (cancelled == false &&
                        (playlistLoader == null || playlistLoader.isCancelled() == false) &&
                        (playlistExpander == null || playlistExpander.isCancelled() == false)) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastNotLoaded = new Intent();
                            broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastNotLoaded);
                            return;
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null /*playlistId*/);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // set before broadcasting so receivers read the newly loaded playlist
                        loadedPlaylist = playlist;

                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcast = broadcastLoaded;
                    }
                }
                        
                if (broadcast != null) {
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Work on a local snapshot so the whole expansion uses one object even if
                // setLoadedPlaylist runs meanwhile.
                final Playlist playlist = loadedPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of the four ids must name a string array; the 0 default names no resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // an empty filename means there is nowhere to save the expanded playlist
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Resources resources = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null/*filename*/, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copied so the expanded playlist keeps the source playlist's
                            // directory, file name, owner and creation time.
                            playlistExpander.dirPath = playlist.dirPath;
                            playlistExpander.fileName = playlist.fileName;
                            playlistExpander.ownerId = playlist.ownerId;
                            playlistExpander.createdAt = playlist.createdAt;

                            expandedPlaylist = playlistExpander.
                                    expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expansion never replaces
                // loadedPlaylist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null/*filename*/, playlistId);
                    return;
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // let AudioService know about the playlist through its static shortcut
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastExpanded = new Intent();
                    broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before sending so receivers of the expanded broadcast read the new
                    // playlist.
                    loadedPlaylist = expandedPlaylist;

                    broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastExpanded);

                    // Saving starts only after the expanded broadcast, so the status goes
                    // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // the savePlaylist method handles setting status and broadcasting saved.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null/*filename*/, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set here as well, so even a null playlist or empty filename shows SAVING before
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // already handled immediately (see onStartCommand)
            }
        }
    }

    /**
     * Returns null when cancelled, failed, stale, not found or unreadable; only a fresh load
     * yields a playlist and the FRESH status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() == false && playlistLoader.hasFailed() == false) {
                    final long fileTime = playlistLoader.timestamp;
                    // For example, now = 1,000,000 and fileTime = 900,000 give age = 100,000 ms,
                    // fresh under the one-day default of 86,400,000.
                    final long age = now - fileTime;
                    if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                        // a file time in the future is treated as stale as well
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // let AudioService know about the playlist through its static shortcut
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so its catch has to stay ahead of the
                // IOException one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early; every other path, including a null playlist or an empty or null
     * filename, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a later cancel or onDestroy acts on this save loader rather
            // than the earlier load loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastSaved = new Intent();
                broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastSaved.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastSaved);

                return;

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Besides the field, the status is written to shared preferences so the static getters can
     * read it without a service instance. commit() writes synchronously on the worker thread, so
     * the value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(FOLDER_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(FOLDER_PREFERENCES_PROPERTY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, not the instance field; UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(FOLDER_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(FOLDER_PREFERENCES_PROPERTY_STATUS)) {
                String value = preferences.getString(
                        FOLDER_PREFERENCES_PROPERTY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // constant, e.g. after renaming one.
                status = PlaylistStatus.valueOf(value);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static Intent createLoadIntent(Context caller, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                caller,
                Audio300864_PlaylistManager.class);
        
        // Load intents built here turn off the staleness check, since zero disables it.
        intent.putExtra(EXTRA_FILENAME, filename);
        // zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Sends the current status field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastError);
    }

    public static String getActionPrefix() {
        return "com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.";
    }
}
