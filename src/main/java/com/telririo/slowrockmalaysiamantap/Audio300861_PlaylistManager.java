/*
 * Runs playlist work on an IntentService worker thread and reports each outcome through local
 * broadcasts. onHandleIntent dispatches on the intent action. Load reads a file through a
 * PlaylistLoader and checks its age. Expand builds a new playlist from string-array resources on
 * top of the static lastPlaylist. Save writes lastPlaylist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in SharedPreferences, which the static helpers read
 * back. Cancel intents are acted on in onStartCommand, on the main thread, by setting flags that
 * the worker checks after each step.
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

public class Audio300861_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance. It holds the most recent playlist that was
     * loaded or expanded, or one passed to setLastPlaylist. Expand uses it as its base and save
     * writes it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * These fields are written by the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing shown clears this flag. Once set, it stays true for the life of this instance, and
     * later load or expand intents then end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio300861_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio300861_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, so every broadcast method can use it without a
        // null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still busy is marked CANCELLED, unless the recorded status is SAVING; in that
        // case an in-progress save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread.
            // onHandleIntent would only see it after the current job had finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The super call queues every intent for the worker, cancel included; there it falls into
        // an empty branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action))
    		{
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 24 hours, that is 86,400,000 ms.
                // createLoadIntent sends 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, HOUR_IN_MILLISECS * 24);
                boolean ok = true;
                Playlist playlist = null;
                // A null or empty filename skips loading and ends in an error broadcast with
                // status ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    ok = false;
                }
                else
                {
                	playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns. The expander tested
                    // here may be left over from an earlier expand job.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        ok = false;
                    }
                }

                if (ok)
                {
                    // A null result without cancellation means loadPlaylist recorded a status such
                    // as STALE, NOT_FOUND or ERROR_LOADING. The NOT_LOADED broadcast carries that
                    // status name so receivers can tell these cases apart.
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast, so a receiver can
                            // fetch the playlist through getLastPlaylist and match it by the id in
                            // the extra.
                            Audio300861_PlaylistManager.lastPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                    broadcastError(filename, null);
    		}
    		else if(ACTION_EXPAND.equals(action))
    		{
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy keeps one base playlist for the whole job, even if the static field
                // is replaced meanwhile.
                final Playlist lastPlaylist = Audio300861_PlaylistManager.lastPlaylist;
                if (lastPlaylist != null)
                {
                	boolean ok = true;
                    final String lastPlaylistId = lastPlaylist.id;
                    // Each id defaults to 0, which is not a valid resource. Callers must supply
                    // all four, or getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the extra is true and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started ends it here, without building
                    // an expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (lastPlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                            	// The expander starts from the base playlist's id and name, then
                            	// gets its directory, file name, owner and creation time. The
                            	// built playlist therefore keeps the base identity while taking
                            	// the four resource arrays.
                            	expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
                            	if (expander != null)
                            	{
                            		final String[] filesArray = resources.getStringArray(filesResId);
                            		final String[] titlesArray = resources.getStringArray(titlesResId);
                            		final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            		final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            		expander.dirPath = lastPlaylist.dirPath;
                            		expander.fileName = lastPlaylist.fileName;
                            		expander.ownerId = lastPlaylist.ownerId;
                            		expander.createdAt = lastPlaylist.createdAt;
                            		playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander while expand ran makes this job end as
                    // CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled())
                        ok = false;

                    if (ok)
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the static field is replaced.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing the static field means a later save or expand works on
                                // the expanded list.
                                Audio300861_PlaylistManager.lastPlaylist = playlist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving runs after the EXPANDED broadcast. The status then moves on
                            // to SAVING and then SAVED or ERROR_SAVING, so EXPANDED no longer
                            // shows in the stored value.
                            if (save)
                                savePlaylist(playlist, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, lastPlaylistId);
                        }
                    }
                    else
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                }
                else
                {
                    // Without a base playlist nothing can be expanded, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			setStatus(PlaylistStatus.SAVING);
    			// This writes whatever the static field holds. If it is null, or the filename is
    			// null or empty, the result is ERROR_SAVING.
    			savePlaylist(Audio300861_PlaylistManager.lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		}
    		else if (ACTION_CANCEL.equals(action))
    		{
    			// Handled in onStartCommand
    		}
    	}
    }

    /**
     * Returns the playlist only when it is loaded and fresh; otherwise it returns null and leaves
     * the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        // Each call stores a new loader in the field, so a cancel from the main thread reaches the
        // one in use.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled without failing, no status is set and null is
                // returned. onHandleIntent then sees the cancellation.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = now - loader.timestamp;
                    // A max age of zero or less disables the check. A negative age means timestamp
                    // is in the future and is treated as stale. For example, a max of 86,400,000
                    // with timestamp 25 hours earlier gives an age of 90,000,000, so the list is
                    // STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist  = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists, and before the LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The only success path returns early after the SAVED broadcast. Bad arguments and IOException
     * both fall through to the shared ERROR_SAVING handling at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preferences file is named after the action prefix without its trailing dot, so the
     * static getStatus finds the same file. commit writes synchronously, so the value is stored
     * before the next step runs.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name, so only setStatus should write this key.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            final String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These checks read the stored value, which remains after the service stops. They report the
     * last recorded step, not whether a job is still running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns the staleness check off, so a file of any age is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio300861_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * The current status name is always attached. Filename and id are added only when not null.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Ends with a dot so that the names built from it read as prefix plus suffix. setStatus and
     * getStatus strip that dot to get the preferences file name.
     */
    public static String getActionPrefix()
    {
        return "com.telririo.slowrockmalaysiamantap.Audio300861.PlaylistManager.";
    }

    /**
     * 3,600,000 ms. The int product fits well within range before it is widened to long.
     */
    private static final long HOUR_IN_MILLISECS = 1000 * 60 * 60;

    /**
     * getActionPrefix is a method, not a field, so these initializers get its value whatever order
     * the static fields are declared in.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * The extra keys use their own literal prefix, not getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
