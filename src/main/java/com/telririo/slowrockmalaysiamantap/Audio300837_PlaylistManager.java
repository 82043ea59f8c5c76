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
 * Handles long-running tasks for {@link Playlist} instances.
 */
public class Audio300837_PlaylistManager extends IntentService
{

    /** Prefix of action and broadcast names. */
    private static final String ACTION_PREFIX
        = "com.telririo.slowrockmalaysiamantap.Audio300837.PlaylistManager.";

    /** Prefix of intent extra names. */
    private static final String EXTRA_PREFIX
        = "com.telririo.slowrockmalaysiamantap.PlaylistManager.";

    // Broadcast actions.

    /** Broadcast intent action reporting error. */
    private static final String ACTION_ERROR = ACTION_PREFIX
        + "broadcast.ERROR";

    /**
     * Broadcast intent action that the playlist has been loaded successfully.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
        + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent action that the playlist has been not been loaded
     * successfully.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
        + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent action that the playlist has been expanded
     * successfully.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
        + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent action that the playlist has been saved successfully.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
        + "broadcast.PLAYLIST_SAVED";


    // Intent actions.

    /** Start action: load a playlist. */
    private static final String ACTION_LOAD = ACTION_PREFIX
        + "action.LOAD";

    /** Start action: save a playlist. */
    private static final String ACTION_SAVE = ACTION_PREFIX
        + "action.SAVE";

    /** Start action: expand a playlist. */
    private static final String ACTION_EXPAND = ACTION_PREFIX
        + "action.EXPAND";

    /** Start action: cancel all background tasks. */
    private static final String ACTION_CANCEL = ACTION_PREFIX
        + "action.CANCEL";

    // Intent extras.

    /**
     * Start or broadcast extra: filename of external data source for
     * playlist.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
        + "extra.FILENAME";

    /** Start extra: max age of resource before loading, in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
        + "extra.MAX_AGE_MILLISECS";

    /** Start extra: playlist resource ID of files. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
        + "extra.FILES_RES_ID";

    /** Start extra: playlist resource ID of titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
        + "extra.TITLES_RES_ID";

    /** Start extra: playlist resource ID of descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
        + "extra.DESCRIPTIONS_RES_ID";

    /** Start extra: playlist resource ID of types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
        + "extra.TRACK_TYPES_RES_ID";

    /** Start extra: hint as to whether playlist should be saved. */
    private static final String EXTRA_SHOULD_SAVE = EXTRA_PREFIX
        + "extra.SAVE_AFTER_EXPANDING";


    // Broadcast intent extras.

    /** Broadcast extra: playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
        + "extra.PLAYLIST_ID";

    /** Broadcast extra: status. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX
        + "extra.STATUS";


    /**
     * Get the prefix for actions.  It can be used to specify receivers'
     * intent filter actions.
     *
     * @return Prefix for actions in String form.
     */
    public static String getActionPrefix()
    {
        // Every broadcast and start action begins with this prefix. Extras use EXTRA_PREFIX, which
        // lacks the Audio300837 part.
        return ACTION_PREFIX;
    }


    /**
     * Set the currently cached playlist instance.
     *
     * @param playlist Playlist to cache.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // The field is static, so it outlives each service instance, and an IntentService is
        // destroyed once its queue drains.
        currentPlaylist = playlist;
    }


    /**
     * Get the currently cached playlist instance.
     *
     * @return Playlist instance, or null if there is none.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they reach receivers in this process
        // only.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Cancel running tasks, but only if not in the middle of saving.
        if (status != PlaylistStatus.SAVING
            && loadTask != null
            && (loadTask.isSaving() == true
                || loadTask.isLoading() == true))
        {
            // The SAVING check guards only the loader. A running or pending expander is cancelled
            // in every case.
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null
            && (expandTask.isRunning() == true
                || expandTask.isPending() == true))
        {
            expandTask.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here instead of in the intent queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent runs requests one at a time on a worker thread, so a queued
                // cancel would wait behind the task it should stop. Setting the flags here reaches
                // the running task at once. The flag is never reset, so every later LOAD or EXPAND
                // in this instance aborts as cancelled.
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();


        // Load playlist.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get intent parameters.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default age is 86400000 ms, which is 24 hours. createLoadIntent passes 0, which
            // accepts any age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                    86400000);

            // Abort if no file name given.
            if (filename == null || "".equals(filename)) {
                // A null or empty filename fails before any file access.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Abort if cancelled or loaded playlist is invalid. There is
            // insufficient information to continue, so broadcast that the
            // playlist was not able to be loaded.
            if (cancelled
                || loadTask != null && loadTask.isCancelled() == true
                || expandTask != null && expandTask.isCancelled() == true)
            {
                // expandTask persists between requests, so a cancelled earlier expand also marks
                // this load as cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                // Not cancelled but no playlist: the status set by loadPlaylist (NOT_FOUND, STALE
                // or ERROR_LOADING) tells receivers why.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Broadcast the loaded playlist.
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The cache is updated before broadcasting so receivers calling getCurrentPlaylist
                // get this playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        // Expand playlist.
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Initialize.
            Playlist playlist = null;
            // Expanding needs a cached playlist from an earlier successful load or expand.
            Playlist base = currentPlaylist;

            // Abort if there is no playlist to expand.
            if (base == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String baseId = base.id;

            // Get parameters.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                             0);
            // An absent resource extra leaves 0, which getStringArray cannot resolve, so it
            // throws.
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                              0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                    0);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                             0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SHOULD_SAVE, false);

            if (cancelled == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            } else {
                // Create track titles, sources and types.
                Resources res = getResources();
                if (res != null) {
                    expandTask = new Playlist.PlaylistExpander(base.id,
                                                               base.name);
                    if (expandTask != null) {
                        String[] fileStrings = res.getStringArray(filesId);
                        String[] titleStrings = res.getStringArray(titlesId);
                        String[] descriptionStrings
                            = res.getStringArray(descriptionsId);
                        String[] typeStrings = res.getStringArray(typesId);
                        expandTask.dirPath = base.dirPath;
                        expandTask.fileName = base.fileName;
                        expandTask.ownerId = base.ownerId;
                        expandTask.createdAt = base.createdAt;
                        playlist =
                            expandTask.expand(fileStrings,
                                              titleStrings,
                                              descriptionStrings,
                                              typeStrings)
                                              .build();
                    }
                }
            }

            // Broadcast error if task cancelled.
            if (expandTask != null && expandTask.isCancelled() == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
                return;

            // Broadcast updated playlist if done.  Save first if requested.
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The cache is replaced before broadcasting, and the save below then writes
                    // the expanded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding == true) {
                    savePlaylist(playlist, filename);
                }

            // Return error message.
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, baseId);
                return;
            }

        // Save playlist.
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // With no cached playlist, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);

        // Cancel.
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }


    /**
     * Load a saved copy of the playlist.
     *
     * @param filename File to check for, and be loaded if it exists.
     * @param maxAgeMillis Max age of playlist in milliseconds if loaded from
     *   a file.  Set to 0 or less to always load regardless of age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // Load saved playlist.
                long currentMillis = System.currentTimeMillis();
                // The time is read before loading, so the load itself does not add to the computed
                // age.
                loadTask.load(this, filename);

                // Return null if cancelled or failed while loading.
                if (loadTask.isCancelled() == true || loadTask.hasFailed() == true) {
                    playlist = null;
                    if (loadTask.hasFailed() == true) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                // Return null if playlist is too old.  Otherwise, load
                // returned and now-current instance of the playlist.
                } else {
                    long ageMillis = currentMillis - loadTask.timestamp;
                    // Example: with maxAgeMillis 86400000, a file saved 25 hours ago is STALE. A
                    // timestamp in the future gives a negative age and is also STALE, unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L
                        || (ageMillis >= 0L && ageMillis <= maxAgeMillis))
                    {
                        playlist = loadTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Status becomes FRESH before AudioService is told of the playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // A missing file gives NOT_FOUND, not ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return possibly null value.
        return playlist;
    }


    /**
     * Save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Save to file.
        loadTask = new Playlist.PlaylistLoader(playlist);

        // The saver replaces loadTask, so a cancel during a save targets the saver. onDestroy
        // leaves it alone while status is SAVING.
        if (null != loadTask) {
            try {
                loadTask.save(this, filename);
                // SAVED is set only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast error.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Set the status for this service.
     *
     * @param value Status to set.
     */
    private void setStatus(PlaylistStatus value)
    {
        // The status is written with commit, which is synchronous, so getStatus in other
        // components sees it at once. The preferences name must match the one in getStatus.
        status = value;
        SharedPreferences prefs
            = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300837.PlaylistManager",
                                   Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }


    /**
     * Get the status of the service for a particular context.
     *
     * @param context Context to get status for, such as an Activity.
     * @return Status last set for this context.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // UNKNOWN is used when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
            .getSharedPreferences(
                "com.telririo.slowrockmalaysiamantap.Audio300837.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant.
            status = PlaylistStatus
                .valueOf(prefs.getString("STATUS",
                                         PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Check if this service is in the process of expanding a playlist.
     *
     * @param context Context to get status for, such as an Activity.
     * @return True if expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status
            = Audio300837_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Check if this service is in the process of loading or expanding a
     * playlist.
     *
     * @param context Context to get status for, such as an Activity.
     * @return True if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status
            = Audio300837_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Check if this service is in the process of saving or expanding a
     * playlist.
     *
     * @param context Context to get status for, such as an Activity.
     * @return True if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status
            = Audio300837_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Create an intent suitable for invoking this service.
     *
     * @param context Context to get status for, such as an Activity.
     * @param filename Name of the file to load.
     * @return Intent with filter set and extras set to call this service.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   context, Audio300837_PlaylistManager.class);
        intent.putExtra(Audio300837_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so any saved copy is loaded.
        intent.putExtra(Audio300837_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Broadcast error.
     */
    private void broadcastError(String filename, String baseId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the broadcast is sent, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (baseId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, baseId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * These fields are volatile because a cancel arrives on the main thread through onStartCommand
     * while onHandleIntent reads the fields on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;


    public Audio300837_PlaylistManager()
    {
        // This name is given to the worker thread.
        super("Audio300837_PlaylistManager");
    }

}
