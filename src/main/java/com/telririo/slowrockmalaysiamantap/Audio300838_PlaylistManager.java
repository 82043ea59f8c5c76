/*
 * An IntentService that loads, expands and saves a shared Playlist on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the LOAD, EXPAND and
 * SAVE actions: loadPlaylist and savePlaylist drive a Playlist.PlaylistLoader, while EXPAND builds
 * a Playlist.PlaylistExpander from string-array resources. Every step goes through setStatus,
 * which keeps the status both in a field and in shared preferences, so other components can poll
 * it with the static getStatus helpers. A loaded or expanded playlist is kept in a static field. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag work that is
 * already running.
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

public class Audio300838_PlaylistManager extends IntentService
{
  /**
   * getStatus reads preferences under this name, while setStatus spells the same string literally,
   * so the two must stay equal or getStatus will always report UNKNOWN.
   */
  private static final String PREFS_NAME = "com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager";
  /**
   * Static, so it outlives each service instance; it is replaced only after a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it in onHandleIntent, while onDestroy reads it on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by the same
   * instance also reports cancellation.
   */
  private volatile boolean cancelled;

  public Audio300838_PlaylistManager()
  {
    super("Audio300838_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix()
  {
    // The result ends with a dot, e.g.
    // "com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.".
    return "com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager" + ".";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The manager must exist before onHandleIntent runs, because every result is sent through it;
    // LocalBroadcastManager delivers only within the app process.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone, so a save in progress is not marked
    // cancelled when the service stops; a pending or running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here, on the main thread, because onHandleIntent takes intents one at a
    // time and would reach it only after the current load or expand had finished.
    if ((intent != null) && ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent later ignores it through its empty
    // CANCEL branch.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is one day (86,400,000 ms); createLoadIntent sets 0, which
        // turns off the age check.
        long playlistMaxAgeMilliSecs = intent.getLongExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliSecs);
          // Cancellation is checked after loading returns and wins over a result, so a loaded
          // playlist is dropped and not made current; an expander left cancelled by an earlier
          // EXPAND in this instance also counts.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The current playlist is set before the broadcast goes out, so receivers that call
              // getCurrentPlaylist see the new one.
              setCurrentPlaylist(playlist);
              broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the current playlist, so a LOAD must have succeeded first; otherwise it
        // reports ERROR_EXPANDING with neither filename nor id.
        Playlist folderPlaylist = getCurrentPlaylist();
        if (folderPlaylist != null)
        {
          String folderPlaylistId = folderPlaylist.id;
          // Each id must name a string-array resource; the four arrays are passed to expand in
          // this order.
          int filenamesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptsResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String expandedFilename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
          // A missing extra means no save. A null filename passes this test, but savePlaylist then
          // rejects it and reports ERROR_SAVING.
          boolean writePlaylist = (!"".equals(expandedFilename)) && (intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist;
          // A cancel that came before expansion began reports at once and returns without building
          // anything.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, folderPlaylist.id);
            playlist = null;
            return;
          }
          else if (folderPlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is kept in a field so onStartCommand and onDestroy can cancel it
              // while expand runs.
              this.playlistExpander = new Playlist.PlaylistExpander(folderPlaylist.id, folderPlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] filenames = resources.getStringArray(filenamesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descripts = resources.getStringArray(descriptsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                // Copying these fields lets the built playlist keep the folder playlist's dirPath,
                // fileName, ownerId and createdAt.
                expander.dirPath = folderPlaylist.dirPath;
                expander.fileName = folderPlaylist.fileName;
                expander.ownerId = folderPlaylist.ownerId;
                expander.createdAt = folderPlaylist.createdAt;
                playlist = expander.expand(filenames, titles, descripts, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Cancellation during expand takes priority, even if a playlist was built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, folderPlaylistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the current playlist is replaced and the broadcast is
            // sent.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              setCurrentPlaylist(playlist);
              broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (writePlaylist)
              savePlaylist(playlist, expandedFilename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, folderPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist, or a null or empty filename, makes savePlaylist report
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    // A new loader is kept in the field for each load, so a CANCEL can set its state from the main
    // thread while load runs.
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        // When the loader was cancelled without failing, no status is set here: it stays LOADING,
        // and onHandleIntent notices the cancellation through isCancelled.
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Age is measured from the start of loading. Example: start 1,000,000, timestamp 900,000
          // gives 100,000 ms, which is fresh under the 86,400,000 default.
          long age = now - this.playlistLoader.timestamp;
          // with a positive max age, a saved playlist that is too old or dated in the future is stale
          if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before onHandleIntent makes it current and sends the
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // is reported as NOT_FOUND rather than ERROR_LOADING.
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

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips saving and falls through to the error
    // report below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING is what keeps onDestroy from cancelling
      // this save.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        // Returning here skips the error report, which is reached only by rejected input or an
        // IOException from save.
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

  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set before the preferences, so a failed write still leaves this instance's
    // broadcasts with the new status.
    this.status = newStatus;
    // commit() writes synchronously, so the status can be read through getStatus as soon as this
    // returns.
    SharedPreferences prefs = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", newStatus.name());
        prefsEditor.commit();
      }
    }
  }

  /**
   * Reads from shared preferences rather than the field, so callers need no service instance; a
   * stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while onHandleIntent is between setting LOADING or EXPANDING and setting a final status.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * SAVING holds from the start of savePlaylist until SAVED or ERROR_SAVING is written.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  // a max age of 0 accepts a saved playlist of any age
  static Intent createLoadIntent(Context context, String filename)
  {
    // The explicit component sends the intent to this service, where onHandleIntent handles it as
    // a LOAD.
    Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.LOAD", null, context, Audio300838_PlaylistManager.class);
    intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Every failure and cancellation path uses this method; it carries the current status name, and
   * the filename and playlist id only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcast);
  }
}
