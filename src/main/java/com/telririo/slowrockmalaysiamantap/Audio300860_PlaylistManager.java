/*
 * Runs playlist load, expand and save requests one at a time on a background worker, keeping the
 * current playlist in a static field that callers can read and set between requests. A LOAD reads
 * a playlist file through a loader and accepts it only if it is recent enough. An EXPAND builds a
 * new playlist from four string-array resources plus the loaded playlist's metadata, and can then
 * save it. A SAVE writes the loaded playlist to a named file. Each step records its state in
 * private shared preferences so other components can query it, and outcomes go out as local
 * broadcasts that carry the action prefix.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio300860_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * the getter and setter; LOAD and EXPAND replace it on success.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * onDestroy uses it to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader for the current load or save, replaced on each one; cancelling works by setting
	 * its state field from the main thread.
	 */
	volatile private Playlist.PlaylistLoader storage;
	/**
	 * Set by a CANCEL request on the main thread and only ever set to true here, so it stays set
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.telririo.slowrockmalaysiamantap.Audio300860.PlaylistManager.";
	}

	public Audio300860_PlaylistManager() {
		super("Audio300860_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut off mid-write; a load is
		// cancelled, and so is the expander in every case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent reaches the worker queue, so a cancel
			// takes effect while a long load or expand is still running rather than waiting behind
			// it.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent matches it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed, for example ERROR_LOADING versus
		// CANCELLED_LOADING.
		intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 * 
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
				// The default age limit is 864 × 10^5 = 86,400,000 ms, one day; a value of zero or
				// less turns the age check off.
				final long maxPlaylistAgeMillisecs = intent.getLongExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 864 * (long)Math.pow(10, 5));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and must be reported as cancelled rather than not found.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING as left by
						// loadPlaylist, which lets receivers tell a missing file from an old one.
						broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so a
							// receiver that calls getLoadedPlaylist sees the new one.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist unexpandedPlaylist = loadedPlaylist;
				String playlistId = null;
				String saveFilename = null;
				Playlist expandedPlaylist = null;
				boolean shouldSave = false;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;

					// Each of these IDs must name a string-array resource, since getStringArray is
					// called on all four.
					final int filesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING for it.
					shouldSave = !"".equals(saveFilename) && intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						if (unexpandedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source playlist's location,
									// owner and creation time; only its tracks come from the
									// resources.
									expander.dirPath = unexpandedPlaylist.dirPath;
									expander.fileName = unexpandedPlaylist.fileName;
									expander.ownerId = unexpandedPlaylist.ownerId;
									expander.createdAt = unexpandedPlaylist.createdAt;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast and before the static field
					// changes, so it gets the new playlist first.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (shouldSave) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,  playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
	
	/**
	 * Returns the playlist only when the load succeeds and the file is recent enough; in every
	 * other case it returns null and leaves the reason in status (LOADING if cancelled).
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before loading, so a slow read does not count toward the
				// file's age.
				final long timeNow = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					if (storage.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long timeDiff = timeNow - storage.timestamp;
					// Example: with a one-day limit, a file stamped two hours ago gives timeDiff
					// 7,200,000, which is fresh; a timestamp in the future gives a negative
					// timeDiff, which is treated as stale.
					if (maxPlaylistAgeMillisecs <= 0 || (timeDiff >= 0 && timeDiff <= maxPlaylistAgeMillisecs)) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Any failure, whether a bad argument or an IOException, ends in ERROR_SAVING plus an error
	 * broadcast; success sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the EXPAND path arrives with status EXPANDED, and onDestroy
			// must see SAVING to let the write finish.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is already current when this call returns
	 * and another component calls getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300860.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status that setStatus last stored, or UNKNOWN if nothing has been stored yet;
	 * stored values are always enum names written by setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300860.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Passes an age limit of 0, which turns off the age check in loadPlaylist, so any saved
	 * playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent playlistLoadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio300860_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
		playlistLoadIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return playlistLoadIntent;
	}
}
