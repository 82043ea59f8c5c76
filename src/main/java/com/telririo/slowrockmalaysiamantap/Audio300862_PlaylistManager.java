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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio300862_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Extras use EXTRA_PREFIX, which differs from this prefix, so senders and receivers must use
     * these constants exactly.
     */
    private static final String PREFIX = "com.telririo.slowrockmalaysiamantap.Audio300862.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.telririo.slowrockmalaysiamantap.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PREFS_NAME = "com.telririo.slowrockmalaysiamantap.Audio300862.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private volatile boolean cancelled;
    /**
     * Static, so it stays set for the life of the process after this service instance is
     * destroyed.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;

    /**
     * Gets current playlist
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current playlist
     * @param pl playlist to set current
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // stop a running load unless a save is in progress, and stop any running expansion
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isLoading() || this.loader.isSaving()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs before the intent is queued, so it can stop a job that onHandleIntent is
            // still running. Once set, cancelled stays true for this instance, and any later LOAD
            // or EXPAND it handles reports cancellation.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Creates a PlaylistManager.
     */
    public Audio300862_PlaylistManager() {
        super("Audio300862_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored status keeps its old value until
        // the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist pl = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING and an error broadcast; the
                // filename extra is left out when it is null.
                if (filename != null && !"".equals(filename)) {
                    pl = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {                        
                        // loadPlaylist has already set the status (STALE, NOT_FOUND or
                        // ERROR_LOADING), and it is sent as EXTRA_STATUS.
                        if (pl == null) {                            
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = pl;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so this expansion keeps working on the same playlist even if
                // currentPlaylist is replaced meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id; // passed along with error broadcasts
                    // All four resource ids must be supplied. The default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);                    
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, name, directory, file name,
                            // owner and creation time of the old one.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.dirPath = oldPlaylist.dirPath;
                                this.expander.fileName = oldPlaylist.fileName;
                                this.expander.ownerId = oldPlaylist.ownerId;
                                this.expander.createdAt = oldPlaylist.createdAt;
                                pl = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    } else if (pl != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            this.savePlaylist(pl, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, oldPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or an empty filename, this ends in ERROR_SAVING and an
                // error broadcast.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /** 
     * Loads playlist and returns it or null.
     * 
     * @param filename the playlist filename
     * @param maxAgeMilliSecs the max age in milliseconds (for timestamp check)
     * @return Playlist the loaded playlist
    */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {        
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        this.loader = loader;
        Playlist pl = null;
        if (loader != null) {          
            try {
                // Taken before loading, so the time spent loading is not counted in the playlist's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING; it and a failed one return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAge = now - loader.timestamp;
                    // A maxAge of 0 or less turns the check off. Example: maxAge 86400000 (one
                    // day) and a timestamp 25 h old gives an age of 90000000, which is STALE. A
                    // future timestamp gives a negative age and is also STALE.
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        // A stale playlist is not returned, so the caller broadcasts NOT_LOADED
                        // with status STALE.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Saves playlist under the given filename.
     * 
     * @param pl the playlist to save
     * @param filename the playlist filename
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader so that CANCEL reaches the save. onDestroy leaves it
            // running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(pl);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);                
                this.broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException while saving.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Broadcasts the current status as an error.
     * 
     * @param filename optional playlist filename
     * @param previousPlaylistId optional id of previous playlist
     */
    private void broadcastError(final String filename, final String previousPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status must be set before this is called; receivers tell the cause apart by this
        // name.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (previousPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sets and stores the status of this manager.
     * 
     * @param status PlaylistStatus enum 
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Gets the stored status of the manager.
     * 
     * @param context the context to get the status from
     * @return playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Determines if the playlist is currently being expanded.
     * 
     * @param context the context used to get the playlist status
     * @return true if playlist is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is currently being loaded or expanded.
     * 
     * @param context the context used to get the playlist status
     * @return true if playlist is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Determines if the playlist is currently being saved or expanded.
     * 
     * @param context the context used to get the playlist status
     * @return true if playlist is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Creates an intent that loads the playlist from the given file without an age limit.
     * 
     * @param context the context passed in to create the intent
     * @param filename filename of the playlist to find
     * @return Intent to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio300862_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Gets the action prefix of this service.
     * 
     * @return action prefix
     */
    public static String getActionPrefix() {
        // Prefix of actions and broadcasts only; extra keys use a different prefix.
        return PREFIX;
    }
}
