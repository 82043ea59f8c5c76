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
 * IntentService handles one intent at a time on a worker thread, but onStartCommand runs on the
 * main thread. That is why ACTION_CANCEL can flag a load or expand that is already running. Status
 * is also written to shared preferences, so other components can read it through getStatus.
 */
public class Audio300844_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	//=========================================================================
	// Static members
	//=========================================================================

	private static Playlist currentPlaylist;

	/**
	 * Shared by the whole process. The worker replaces it only after a successful load or expand,
	 * and always before the matching broadcast goes out.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	//=========================================================================
	// Private members
	//=========================================================================

	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//=========================================================================
	// Constructors
	//=========================================================================

	public Audio300844_PlaylistManager() {
		super(Audio300844_PlaylistManager.class.getSimpleName());
	}

	//=========================================================================
	// Overridden superclass methods
	//=========================================================================


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish. Only a store that is loading or saving under a non-SAVING
		// status is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the store unless a playlist is being saved.
			if (store != null && (store.isLoading() || store.isSaving()))
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			// Kill the expander.
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag. After a cancel, every later load or
				// expand handled by this instance reports as cancelled.
				cancelled = true;
				// Cancel everything.
				if (store != null)
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					// Cancel the expander.
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued. onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist newPlaylist;
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist.
				setStatus(PlaylistStatus.LOADING);
				// Get the file name.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Get the maximum age of the playlist (from the time it was
				// saved), in milliseconds. 0 means unlimited. Anything older
				// than this will be deemed stale and won't be loaded.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// maxAgeMillis defaults to 1000*60*60*24 = 86,400,000 ms, one day. A null or empty
				// file name ends with ERROR_LOADING before any store is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Load the playlist.
				newPlaylist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked after the load returns. A cancel that arrives mid-load
				// therefore wins even if a playlist came back.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The load was canceled;
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (newPlaylist != null) {
					// The playlist was loaded.
					if (newPlaylist != null) {
						// "Switch" to the new playlist.
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Switched before sending, so receivers calling getCurrentPlaylist see the
						// new playlist.
						setCurrentPlaylist(newPlaylist);
						playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistLoaded);
					}
				} else {
					// Playlist not loaded. Notify our broadcast receivers.
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why: STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(playlistNotLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand playlist.
				// Set the status as expanding.
				setStatus(PlaylistStatus.EXPANDING);
				// Make sure a current playlist exists.
				newPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the ID of the playlist that we're expanding.
				String playlistId = playlist.id;
				// Get the resource IDs from the extras.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Get the file name. If we finish up with a new playlist
				// that is to be saved, this specifies where we'll save it
				// to.
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Get whether or not we are to save the expanded playlist.
				boolean saveAfterExpanding = !"".equals(fileName) &&
			        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Expand the current playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
	    					String[] files = resources.getStringArray(filesResId);
	    					String[] titles = resources.getStringArray(titlesResId);
	    					String[] descriptions = resources.getStringArray(descriptionsResId);
	    					String[] trackTypes = resources.getStringArray(trackTypesResId);
	    					// Set the expander's fields.
							expander.dirPath = playlist.dirPath;
							expander.fileName = playlist.fileName;
							expander.ownerId = playlist.ownerId;
							expander.createdAt = playlist.createdAt;
	    					// Configure the expander with the resource arrays and
	    					// expand the current playlist.
		    				newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					// The expansion was canceled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// The playlist was expanded. "Switch" to the new
					// playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before the current playlist is
					// switched to it.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						// "Switch" to the new playlist.
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(playlistExpanded);
					}
					// fileName may be null here because only "" was excluded. In that case
					// savePlaylist reports ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here stops onDestroy from cancelling the store while the save
				// runs.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to the file.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; onStartCommand has already handled the
				// cancellation.
			}
		}
	}

	//=========================================================================
	// Private helper methods
	//=========================================================================

	private Playlist loadPlaylist( String fileName, long maxAgeMillis ) {
		// Returns null on a stale, missing, failed or cancelled load. Only a cancel leaves the
		// status unchanged.
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so time spent reading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (store.isCancelled() || store.hasFailed()) {
					// The store was cancelled or failed.
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - store.timestamp;
					// 0 disables both tests. A negative age (timestamp in the future) counts as
					// stale. Example: limit 86,400,000, saved 90,000,000 ms ago, gives STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist was loaded and found to be still fresh
						// enough to use.
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called before the caller switches the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist is not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is an IOException, so it has to be caught first. Any other
				// I/O error lands here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist( Playlist playlist, String fileName ) {
		// ACTION_SAVE with no current playlist ends here with ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loading store. onDestroy leaves it alone while the status is SAVING.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(playlistSaved);
			return;
		} catch (IOException e) {
			// Fall through.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readers of getStatus see the new value once this returns.
	 * The stored value outlives the service.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		// Set our member variable so that the broadcasts can report the
		// current status.
		status = newStatus;
		// Save the current status into our shared preferences for interested
		// parties.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			ret = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 means a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent( Context context, String fileName ) {
		Intent loadPlaylistIntent = new Intent(Audio300844_PlaylistManager.ACTION_LOAD, null, context,
				Audio300844_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Audio300844_PlaylistManager.EXTRA_FILENAME, fileName);
		loadPlaylistIntent.putExtra(Audio300844_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadPlaylistIntent;
	}

	/**
	 * Reports the status most recently set. The file name and playlist ID are added only when
	 * non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			error.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(error);
	}

	/**
	 * Every action and broadcast name starts with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
