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
 * onHandleIntent handles intents one at a time on a worker thread. The status is kept in a
 * volatile field and in shared preferences, so other components can read it through getStatus.
 */
public class Audio300838_PlaylistManager extends IntentService
{
  private static final String PREFS_NAME = "com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager";
  /**
   * Static and shared by every instance; it is replaced only after a successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled;

  public Audio300838_PlaylistManager()
  {
    super("Audio300838_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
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
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left running; only a loading one is marked cancelled. A started
    // or running expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isLoading()) || (this.playlistLoader.isSaving())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here, before it is queued, so it takes effect while a queued intent is
    // still being handled. It still goes to super, where onHandleIntent ignores it.
    if ((paramIntent != null) && ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
        // With no extra the maximum age is 86400000 ms (24 hours); createLoadIntent passes 0,
        // which turns the age check off.
        long l = paramIntent.getLongExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename fails at once, and the loader is never created.
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // Cancellation is checked after loading finishes and wins over any loaded result.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
          }
          else if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // The playlist is set before the broadcast so receivers see it through
              // getCurrentPlaylist.
              setCurrentPlaylist(localPlaylist);
              localIntent2.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", str2);
              localIntent2.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent2);
            }
          }
          else
          {
            // The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            localIntent1.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", str2);
            this.broadcastManager.sendBroadcast(localIntent1);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
        }
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = getCurrentPlaylist();
        // Expanding needs a current playlist; without one it fails with no id in the error.
        if (localPlaylist1 != null)
        {
          String str3 = localPlaylist1.id;
          // Missing resource ids default to 0.
          int i = paramIntent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME");
          // Saving after expansion needs both a non-empty filename and the flag. A null filename
          // passes this test, but savePlaylist then rejects it.
          boolean bool = (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, localPlaylist1.id);
            localPlaylist2 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (this.playlistExpander != null)
              {
                // Resources.getStringArray throws NotFoundException for an id that does not exist,
                // 0 included.
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
                // The expanded playlist keeps the directory, file name, owner and creation time of
                // the current one.
                localPlaylistExpander.dirPath = localPlaylist1.dirPath;
                localPlaylistExpander.fileName = localPlaylist1.fileName;
                localPlaylistExpander.ownerId = localPlaylist1.ownerId;
                localPlaylistExpander.createdAt = localPlaylist1.createdAt;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError((String)null, str3);
          }
          else if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The new playlist is set before the broadcast so receivers read the expanded one.
              setCurrentPlaylist(localPlaylist2);
              localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            // The save runs after the EXPANDED broadcast, so listeners get that first and then
            // SAVED or ERROR.
            if (bool)
              savePlaylist(localPlaylist2, str4);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, str3);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, (String)null);
        }
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist or filename this ends in ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), paramIntent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.CANCEL".equals(str1));
    }
  }

  /**
   * Returns a playlist only if loading was not cancelled, did not fail and is fresh; otherwise it
   * returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistLoader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // Age is measured from the start of loading. Example: start 1,000,000, timestamp 900,000
          // gives 100,000 ms, which is fresh under the 86,400,000 default.
          long l2 = l1 - this.playlistLoader.timestamp;
          // with a positive max age, a saved playlist that is too old or dated in the future is stale
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(localPlaylist);
          }
        }
        else if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // This catch must come before IOException, because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * A null playlist or a null or empty name goes straight to ERROR_SAVING. An IOException falls
   * through to the same tail; success returns before it.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the status can be read through
    // getStatus as soon as this returns.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    // Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
    // stored name is not a PlaylistStatus constant.
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREFS_NAME, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  // a max age of 0 accepts a saved playlist of any age
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.LOAD", null, paramContext, Audio300838_PlaylistManager.class);
    localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    // The status extra is always sent; the filename and id are added only when non-null.
    Intent localIntent = new Intent();
    localIntent.setAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
}
