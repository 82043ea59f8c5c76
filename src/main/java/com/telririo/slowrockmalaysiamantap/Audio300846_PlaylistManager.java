/*
 * Runs playlist loading, expansion and saving as queued background jobs, each requested by an
 * intent action and reported back through in-app broadcasts. onHandleIntent takes LOAD, EXPAND and
 * SAVE one at a time on the IntentService worker thread. onStartCommand handles CANCEL at once on
 * the main thread by setting the shared cancelled flag and cancelling the current loader or
 * expander. A successful load or expansion is kept in the static loadedPlaylist, which later
 * EXPAND and SAVE requests read. Each setStatus call also writes the status to private shared
 * preferences, so readStatus and the is... helpers can check progress from other components.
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

public class Audio300846_PlaylistManager extends IntentService
{
	public Audio300846_PlaylistManager()
	{
		// The name given to IntentService names its single worker thread, so jobs never run in
		// parallel.
		super("Audio300846_PlaylistManager");
	}
	
	private static final String ACTION_PREFIX = "com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.";
	private static final String EXTRA_PREFIX  = "com.telririo.slowrockmalaysiamantap.PlaylistManager.";
	
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The broadcast actions are private; outside code can only build them from getActionPrefix
	 * plus the suffix.
	 */
	private static final String BROADCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Set in onCreate, so every broadcast stays inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public static final String EXTRA_FILENAME            = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS              = EXTRA_PREFIX + "extra.STATUS";	// For BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
	public static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "extra.PLAYLIST_ID";	// For BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED and BROADCAST_PLAYLIST_EXPANDED
	
	/**
	 * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
	 * and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader   loader    = null;
	private volatile Playlist.PlaylistExpander expander  = null;
	
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * the package-level getter and setter share it.
	 */
	private static Playlist loadedPlaylist = null;
		
	/**
	 * Only a CANCEL request sets this, and nothing in this class sets it back to false, so later
	 * LOAD or EXPAND jobs on the same instance report themselves cancelled.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * broadcastError and the NOT_LOADED broadcast copy this value into EXTRA_STATUS, so it must be
	 * set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setLoadedPlaylist(Playlist pl)
	{
		loadedPlaylist = pl;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is left running so the write can finish;
		// otherwise a loader that is still loading or saving is marked CANCELLED.
		if(status != PlaylistStatus.SAVING)
		{
			// If loading is still taking place, tell it to cancel
			if(loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If expanding tracks is still taking place, tell it to cancel
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL affects the job that
		// is running now instead of waiting behind it.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which repeats the cancellation of any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename   = intent.getStringExtra(EXTRA_FILENAME);
				// A max age of zero or less turns off the staleness check in loadPlaylist;
				// createLoadIntent always sends 0L.
				final long   maxAgeMs   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);  // If no extra value specified, then default to 24 hour max age (I.e. 60 sec/min * 60 min/hr * 24 hrs/day * 1000 millisecs/sec = 86400000 ms)
				
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING, or leaves LOADING if the loader was cancelled.
					final Playlist pl = loadPlaylist(filename, maxAgeMs);
					
					// Cancellation wins even when a playlist came back, so a cancelled load never
					// replaces loadedPlaylist. An expander left cancelled by an earlier EXPAND
					// also counts here.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(pl != null)
						{
							if(pl != null)
							{
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Replaced only on success, so a failed load keeps the previous
								// playlist available to EXPAND and SAVE.
								loadedPlaylist = pl;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS,   status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local so the expansion works on one playlist even if
				// setLoadedPlaylist is called meanwhile.
				final Playlist currentPlaylist = loadedPlaylist;
				
				if(currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId   = currentPlaylist.id;
			
					Playlist expandedPlaylist = null;
					
					// All four resource IDs are required; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int    filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
					final int    titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
					final int    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int    trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
					final String filename          = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, but
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);;
					
					// Checked before the resource arrays are read, so a queued EXPAND that follows
					// a CANCEL does no work.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if(currentPlaylist != null)
					{
						Resources res = getResources();
						
						if(res != null)
						{
							// A new expander for each request. The metadata copied below lets the
							// built playlist keep the original's location, owner and creation
							// time.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							
							if(this.expander != null)
							{
								final String[] files        = res.getStringArray(filesResId);
								final String[] titles       = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes   = res.getStringArray(trackTypesResId);

								this.expander.dirPath   = currentPlaylist.dirPath;
								this.expander.fileName  = currentPlaylist.fileName;
								this.expander.ownerId   = currentPlaylist.ownerId;
								this.expander.createdAt = currentPlaylist.createdAt;
								
								// Runs on the worker thread; onStartCommand or onDestroy may call
								// cancel on this expander while it runs.
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result, so a cancelled expansion never replaces
					// loadedPlaylist, even if build returned a playlist.
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the new playlist before the broadcast goes out and
						// before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
							loadedPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if(saveAfterExpanding)	// If "saveAfterExpanding" option enabled, then save the newly expanded playlist to a file
						{
							// Runs after EXPANDED has been broadcast, so the status then moves on
							// to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
	
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever loadedPlaylist holds; if nothing has been loaded, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs)
	{
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null)
		{
			try
			{
				// The time is read before loading, so the time spent reading the file does not
				// count toward its age.
				final long currentTimeMs = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(loader.isCancelled() || loader.hasFailed())
				{
					// Loading was cancelled or failed; keep "pl" as null
					if(loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with maxAgeMs 86400000 and a timestamp 25 hours old, fileAgeMs is
					// 90000000, which is more than the maximum, so the result is STALE. A negative
					// age, meaning a timestamp in the future, is also treated as stale.
					final long fileAgeMs = currentTimeMs - loader.timestamp;
					
					// Check the age of the loaded file; treat it as stale if it's too old.
					if(maxAgeMs > 0 && (fileAgeMs < 0 || fileAgeMs > maxAgeMs))
					{
						setStatus(PlaylistStatus.STALE);
						
						// Keep "pl" as null
					}
					else
					{
						pl = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
																			
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
			catch(FileNotFoundException fnfe)
			{
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Only a successful save returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if(pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is replaced by one that wraps this playlist, so onDestroy's
			// isSaving check sees this save.
			loader = new Playlist.PlaylistLoader(pl);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Let listeners know that the playlist has been saved
					Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					this.broadcastManager.sendBroadcast(broadcastIntent);
						
					return;
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// commit writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		this.status = newStatus;
		
		// Also, store this status to the shared preferences so that other components can check this value directly if they need to
		final SharedPreferences prefs = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager", Context.MODE_PRIVATE);  
		
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
	
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. The preference file name must match the one in
	 * setStatus, and the stored text must be a PlaylistStatus name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager", Context.MODE_PRIVATE);  
		
		if(prefs != null && prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a LOAD request with max age 0, so the file's age is not checked; the result comes
	 * back as a local broadcast, not a return value.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio300846_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Let listeners know that the service has had an error
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Uses the status at the time of the call, which is why each caller sets the status before
		// calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Receivers combine this prefix with the "broadcast." suffixes to match the private action
	 * names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
