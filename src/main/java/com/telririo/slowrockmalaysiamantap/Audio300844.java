/*
 * Shows one playlist of audio tracks with a player bar and drives a bound AudioService that does
 * the actual playback. The playlist is either built at once from four resource arrays or, when
 * those arrays call for expansion, loaded, expanded and saved through Audio300844_PlaylistManager,
 * whose answers come back as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop undoes both. In between, AudioServiceReceiver
 * and the connection callback keep the seek bar, time labels, title, play/pause buttons and list
 * rows in step with the service. Context menu groups route rows to ringtone setting through a
 * settings and storage permission chain, sharing, cache downloads and a track info lookup shown
 * through managed dialogs 3 and 2. Shuffle and repeat choices persist in a named preferences file
 * and are pushed to both the local and the service playlist.
 */
package com.telririo.slowrockmalaysiamantap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click, row click and row context menu listener, so the buttons
 * wired in onCreate and the PlaylistAdapter built in refreshPlaylistAdapter all call back into
 * this instance. Most state lives in fields that the lifecycle methods save, restore or reset, so
 * a new field usually needs matching handling in onSaveInstanceState and onCreate.
 */
public class Audio300844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Index passed to AppColors.getAppName for the share fallback text; -1 means not looked up yet,
   * and onCreate fills it from AppColors.getStationIndex only in that case.
   */
  int appNameId = -1;
  /**
   * Pending sound request: 1 ringtone, 2 notification sound, 3 alarm sound, the same numbers as
   * the context menu groups; -1 means none. It doubles as the runtime permission request code, and
   * each end of the permission chain sets it back to -1.
   */
  private int permissionRequestCode = -1;
  /**
   * Playlist position of the row whose sound the pending request will set; kept with
   * permissionRequestCode across the settings screen round trip and reset to -1 together with it.
   */
  private int permissionTrackIndex = -1;
  /**
   * Reread from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private Toast statusToast = null;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private LocalBroadcastManager broadcastManager;
  /**
   * Tint for play, pause, previous, next, the title and both time labels, and for shuffle or
   * repeat when they are on; applyToolbarColors replaces it from the toolbar theme or the toolbar
   * swatch.
   */
  private int activeTint = -536870913;
  /**
   * Tint for shuffle and repeat when they are off; applyToolbarColors starts it equal to
   * activeTint and replaces it with the theme's inactive colour when a toolbar theme resolves.
   */
  private int inactiveTint = -536870913;
  /**
   * Set when the connection callback arrives; cleared by onServiceDisconnected and by onStop.
   */
  private boolean audioServiceBound = false;
  /**
   * Set as soon as bindService is called, before the connection arrives, so another onStart in
   * that gap does not bind a second time. onServiceDisconnected leaves it set, so onStart does not
   * rebind after a disconnect until onStop has unbound and cleared it.
   */
  private boolean serviceBindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the time label blink: each tick shows the label when true and hides it when false,
   * then flips. Starting from false, the first tick hides the label and the second shows it again.
   */
  private boolean titleBlinkOn = false;
  /**
   * Main thread handler that the metadata callbacks post their dialog work to, since that work
   * removes and shows dialogs and writes fields the dialogs read.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation, read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track to start, taken from the launching intent; -1 means none. Whichever of
   * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service consumes
   * it and sets it back to -1, so one request plays at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * Kept so savePlaylistPosition can read the first fully visible row and refreshPlaylistAdapter
   * can scroll back to it.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Service from the last connection. onStop unbinds but leaves this reference in place; only
   * onDestroy clears it.
   */
  private AudioService audioService;
  /**
   * Handles binds made by onStart and playTrack: refreshes the player bar, resumes the pause
   * blink, reconciles the local and service playlists, then consumes any pending play request.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The binder carries the service in its service holder; the result is tested for null before
      // use below, while the bound flag is set either way.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      audioServiceBound = true;
      // Runs before the playlist sync below, so the bar first reflects the service as it stands;
      // the sync can change which playlist instance this screen holds.
      updatePlayerUi();
      if (audioService != null)
      {
        // A service already paused on this playlist starts the time label blink, the same signal
        // AudioServiceReceiver gives on a Paused broadcast.
        if (isCurrentPlaylistPlaying())
        {
          AudioService.PlaybackState playbackState = audioService.getPlaybackState();
          if (playbackState == AudioService.PlaybackState.Paused)
          {
            if (titleBlinker != null)
            {
              titleBlinker.start();
            }
          }
        }
      }
      // Three outcomes: the service holds this same playlist, so its instance replaces the local
      // one and the list shows the service's current index and state; the service holds nothing,
      // so the local playlist is handed over; or the service holds a different non-empty playlist,
      // which is left as it is.
      if (playlist != null && audioService != null)
      {
        Playlist svcPlaylist = audioService.getPlaylist();
        boolean playerHasPlaylist = svcPlaylist != null && svcPlaylist.size() != 0;
        if (playerHasPlaylist)
        {
          if (playlist.isSamePlaylist(svcPlaylist))
          {
            playlist = svcPlaylist;
            // Each hand-over here resets the start position to 0 and turns auto-advance off before
            // any play request is sent.
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
              playlistAdapter.setPlaylist(svcPlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
        }
        // A track index from the launching intent wins over playFirstOnReady; both are cleared so
        // neither fires again on a later reconnect.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnReady = false;
        }
        else
        {
          if (playFirstOnReady)
          {
            playTrack(0);
            playFirstOnReady = false;
          }
        }
      }
      // The icons follow the modes stored in getPrefs, not the service's own settings.
      updateShuffleIcon(getPlaylistMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the bound flag changes; serviceBindRequested stays set, so onStart will not bind
      // again until onStop has unbound and cleared it.
      audioServiceBound = false;
    }
  };
  /**
   * Cache service reference, set by cacheServiceConnection. Download and delete actions call it
   * directly when it is present and fall back to startService intents when it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  /**
   * On connect, the cache service is pointed at the shared cache file first and then given this
   * activity's own cache file to merge, in that order on each connection.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      audioCacheService.changeCache("audio_cache.dat");
      audioCacheService.loadForMerge("Audio300844_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      cacheServiceBound = false;
      // A pending download is dropped together with the connection.
      pendingDownload = null;
    }
  };
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  // Toggles the current time view on and off while blinking
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Ticks change visibility only once the time view has been looked up; until setCurrentTime
      // first runs, the blink does nothing.
      if (currentTimeView != null)
      {
        if (titleBlinkOn)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Progress loop: reads the position, updates bar and label, and reposts itself 1000 ms later
   * only while the service reports playing, so a pause or stop ends the loop after one more tick.
   * updatePlayerUi starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        // onStop nulls seekBar, which also ends the loop at its next tick.
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 is shown as 0:00 on the label while the bar still receives -1.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Cache reconciliation task; onStop cancels and drops it.
   */
  private CacheSyncTask cacheTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private AudioLoaderTask pendingDownload;
  /**
   * Whether the resource arrays need expansion through the playlist manager; saved across
   * recreation and checked by onRestart and onStop before they call the manager.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once a playlist and the service are both ready; onCreate clears it,
   * and the code in onServiceConnected and refreshPlaylistAdapter resets it after use.
   */
  private boolean playFirstOnReady;
  /**
   * Set by onRetainCustomNonConfigurationInstance and cleared again in each onPause.
   */
  private boolean retainingInstance;
  /**
   * Looked up again by updatePlayerUi and nulled in onStop; the receivers and the progress loop
   * skip their bar updates while it is null.
   */
  private SeekBar seekBar;
  /**
   * The refresh menu item, or null when the menu is not built yet or has no refresh entry;
   * startRefreshAnimation and stopRefreshAnimation act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
   * once the item is there. Saved in the bundle, so the request survives recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu; it is true for expandable playlists.
   */
  private boolean needRefreshAction;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Track info dialog contents. They are saved in the bundle and read back in onCreate, so dialog
   * 2 can be rebuilt after a rotation with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup is under way; non-null while dialog 3 is up, and onCreate treats a
   * restored value as a pending lookup.
   */
  AudioItem trackInfoItem;
  /**
   * Running metadata task, cancelled from dialog 3's cancel listener and from onDestroy.
   */
  MetadataTask trackInfoTask;
  /**
   * Compared with a live item's uri by hasNewHtml; when they match, the live metadata request is
   * skipped and an empty result is shown. Saved and restored with the instance state.
   */
  volatile String lastBadHtml;
  /**
   * Dark swatch colour last applied to the music controls background.
   */
  private int toolbarColor;
  /**
   * Text last given to setTrackTitle, kept even when the title view is absent; saved in the bundle
   * and compared against the no_track placeholder in several places.
   */
  private String statusText;

  /**
   * Delegates to the shared static ParentChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Class names come from the shared activity array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio300844_activity_title);
  }

  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Empty override without a super call, so the base class's handling of the user leaving the
   * screen does not run for this activity.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Receivers registered in onStart go through this local manager, so they only receive
    // broadcasts sent inside the app's own process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio300844_activity_title);
    // The player bar comes from a ViewStub; with NO_ID as inflated id, the inflated root keeps the
    // id from its own layout instead of taking one from the stub.
    ViewStub musicControllerStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControllerStub != null)
    {
      musicControllerStub.setLayoutResource(R.layout.music_controls);
      musicControllerStub.setInflatedId(View.NO_ID);
      View musicControllerView = musicControllerStub.inflate();
      if (musicControllerView == null)
      {
        musicControllerStub.setVisibility(View.GONE);
      }
    }
    // Play and pause are cached in fields because setPlayPauseVisible toggles them on every state
    // change; the other buttons only need their listeners.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the list that row changes never alter its own size, so it can skip re-measuring itself
    // on updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appNameId == -1)
    {
      appNameId = AppColors.getStationIndex(this);
    }
    // True when the saved state shows the info dialog open or a lookup in flight; it makes the
    // first load below pass 0 instead of the usual age limit.
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      // These values are read back only here; onRestoreInstanceState adds nothing of its own.
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
      trackInfoPending = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7HTML);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACKINFO);
      if (trackInfoItem != null)
      {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
      // A restored title goes back into the title view and statusText before the service connects.
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // An index of 0 or more is played once a playlist and the service are ready; -1 means no
      // autoplay.
      autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
      intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
    }
    playFirstOnReady = false;
    // With the manager idle, the playlist is set up here: expandable arrays go through the
    // manager, others become a playlist directly. With the manager already loading or expanding,
    // this screen waits for its broadcast instead of starting another request.
    if (!Audio300844_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio300844_track_types, R.array.Audio300844_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // Age limit for the saved playlist: 86400000 ms, that is 24 hours, on a normal start, or 0
        // while a track info dialog is being restored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id is used by expandPlaylist, so isSamePlaylist can match playlists built
        // either way and the service's playlist is recognised after recreation.
        playlistExpander.id = "Audio300844/playlist_784207_647284_300844";
        playlistExpander = playlistExpander.addTracks(this, R.array.Audio300844_track_files, R.array.Audio300844_track_titles, R.array.Audio300844_track_descriptions, R.array.Audio300844_track_types);
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.playbackOrder = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        // Modes and owner come from this activity and its stored preferences, so the service sees
        // the user's shuffle and repeat choices.
        playlistExpander.ownerName = getClass().getName();
        playlist = playlistExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      // Expandability is recomputed only on a first creation; after recreation the bundle value
      // read above stands.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio300844_track_types, R.array.Audio300844_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio300844_PlaylistManager.isExpanding(this))
      {
        // The spinner runs only for an expand in progress, not for a plain load.
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display;
    display = windowManager.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 asks for tints from the toolbar theme; onToolbarSwatchReady passes a real colour instead.
    applyToolbarColors(-1);
  }

  /**
   * Tints the player bar. -1 as primaryColor takes the active tint from the toolbar theme's text
   * colour; any other value is used directly. The inactive tint is derived from the theme relative
   * to the active one, or equals it when no toolbar theme attribute resolves. With -1 and no
   * theme, activeTint keeps its previous value.
   */
  private void applyToolbarColors(final int primaryColor)
  {
    if (primaryColor == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        activeTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId));
      }
    }
    else
    {
      activeTint = primaryColor;
    }
    // Starts equal, so without a toolbar theme shuffle and repeat look the same whether on or off.
    inactiveTint = activeTint;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeId), activeTint);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeTint);
    }
    // This local hides the field of the same name; the field itself is filled lazily by
    // setCurrentTime.
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(activeTint);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeTint);
    }
  }

  /**
   * Receives swatch colours for the toolbar; -1 as the dark colour leaves the background alone,
   * while primaryColor goes on to applyToolbarColors, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int primaryDarkColor, final int primaryColor)
  {
    if (primaryDarkColor != -1)
    {
      toolbarColor = primaryDarkColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
      {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(primaryColor);
  }

  /**
   * Lower-cases the label and appends the suffix, giving "audio_event".
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player type is reread on each start, so a changed preference applies the next time the
    // screen becomes visible.
    playerType = PodcastPreferences.getPlayerType(this);
    // Binds only when neither bound nor waiting; BIND_AUTO_CREATE creates the service if it is not
    // running, and the START action and player type 0 travel with the bind intent.
    if (!audioServiceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when its field is null; onStop unregisters and nulls all
    // three, so every start registers each of them once.
    if (audioServiceReceiver == null)
    {
      // Filter for the player's state, now playing text, position, track change and error
      // broadcasts.
      IntentFilter audioStateChangedIntentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED");
      audioStateChangedIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioStateChangedIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED");
      audioStateChangedIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED");
      audioStateChangedIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.ERROR");
      audioStateChangedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, audioStateChangedIntentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneSetterIntentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
      ringtoneSetterIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
      ringtoneSetterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneSetterIntentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      // Filter for the playlist manager's loaded, not loaded, saved, expanded and error
      // broadcasts, all named after this activity.
      IntentFilter playlistManagerIntentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistManagerIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistManagerIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistManagerIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistManagerIntentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.ERROR");
      playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
      }
    }
    // Refreshes the bar with whatever audioService reference survives from before onStop; the
    // connection callback refreshes it again once the bind completes.
    updatePlayerUi();
  }

  /**
   * Returning from stopped, an expandable playlist is refreshed: a manager status of EXPANDED
   * starts a fresh expand, SAVED reloads the file with the 24-hour limit, and any other status
   * leaves things as they are.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus playlistStatus;
      playlistStatus = Audio300844_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else
      {
        if (playlistStatus == PlaylistStatus.SAVED)
        {
          loadPlaylist(86400000L);
        }
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Saves the scroll row and current track while the views are still attached.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistPosition();
    // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when a
    // configuration change keeps the instance.
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
  }

  /**
   * Saves the playlist unless the manager is busy, cancels the cache task, unbinds the player,
   * unregisters every receiver and drops cached views, so onStart can redo all of it.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable)
    {
      // Skipped while the manager is saving or expanding, so this save does not overlap the
      // manager's own write of the same file.
      if (!Audio300844_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (audioServiceBound || serviceBindRequested)
    {
      // A bind still waiting for its connection is undone too. Both flags are cleared together
      // so onStart binds again.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Nulling these forces fresh lookups on the next updatePlayerUi and stops the progress loop at
    // its next tick.
    trackTitleView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so a deferred spinner request does not outlive the stop.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // A lookup still running is cancelled and forgotten before the activity goes.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    // A paused track's blink would otherwise keep ticking after the screen is gone.
    if (titleBlinker != null)
    {
      titleBlinker.stop();
    }
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate needs to rebuild the track info dialog, the title text and the
   * refresh state.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is saved only while a lookup is in flight; onCreate reads its presence as a lookup
    // to restart.
    if (trackInfoItem != null)
    {
      outState.putParcelable(KEY_GETTING_TRACKINFO, trackInfoItem);
    }
    outState.putString(KEY_LAST_BAD7HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is saved and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View contentScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (contentScrollView != null)
      {
        trackInfoScrollY = contentScrollView.getScrollY();
        outState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
   * manager gets a playlist built without tracks but carrying this activity's id, modes and owner
   * through its static holder, plus the array ids and the file name; SAVE_AFTER_EXPANDING writes
   * the result to the same file loadPlaylist reads. The spinner started here stops on the EXPANDED
   * broadcast or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio300844_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio300844/playlist_784207_647284_300844";
    playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistExpander.playbackOrder = getPlaylistMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerName = getClass().getName();
    // The holder is filled before startService so the playlist is in place when the request is
    // handled.
    Audio300844_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300844_track_files);
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300844_track_titles);
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300844_track_descriptions);
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300844_track_types);
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300844_playlist.json");
    expandIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Binds the current playlist to the list, restores the saved scroll row and, once the service is
   * connected, consumes any pending play request. The adapter is created once with this activity
   * as its click and menu listener; later calls only swap in the playlist.
   */
  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio300844));
    }
    else
    {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null)
      {
        playlistAdapter.setPlaylist(playlist);
      }
    }
    // The row index comes from this activity's own preferences, the ones savePlaylistPosition
    // writes, not the named file used for the modes.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null)
    {
      if (audioService != null)
      {
        if (autoPlayTrack >= 0)
        {
          boolean playlistAlreadyCreated = playlist.isSamePlaylist(audioService.getPlaylist());
          // Plays only when the service is stopped, or paused on another playlist: && binds
          // tighter than ||, so a service that is playing, or paused on this same playlist, is
          // left alone. The request is consumed either way.
          if (audioService.isStopped() || audioService.isPaused() && !playlistAlreadyCreated)
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstOnReady = false;
        }
        else
        {
          if (playFirstOnReady)
          {
            boolean playlistAlreadyCreated = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playlistAlreadyCreated)
            {
              playTrack(0);
            }
            playFirstOnReady = false;
          }
        }
      }
    }
  }

  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onItemClick(final int itemPosition)
  {
    if (itemPosition < 0)
    {
      return;
    }
    playTrack(itemPosition);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * Starts a row through the service: marks the index locally, hands the playlist over with start
   * position 0 and auto-advance off, then sends the service its own play action with the index.
   * startService keeps the service running apart from the bind.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
    {
      // The index is set before the checks below, so even when the service or the row item is
      // missing the local current row has already moved.
      playlist.setCurrentIndex(trackIndex);
    }
    final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
    if (audioItem == null)
    {
      return;
    }
    if (audioService == null)
    {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setAutoAdvance(false);
    String action = audioService.getPlayAction();
    final Intent playIntent = new Intent(action, null, this, audioService.getClass());
    playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", trackIndex);
    startService(playIntent);
    // Nulling the cached title view makes updatePlayerUi take the service's now playing text.
    trackTitleView = null;
    // Not bound yet: bind with the same intent, and onServiceConnected refreshes the UI when it
    // arrives; bound: refresh now.
    if (!audioServiceBound)
    {
      serviceBindRequested = true;
      bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updatePlayerUi();
    }
  }

  /**
   * Named preferences file holding the repeat and shuffle modes; separate from getPreferences,
   * which holds the list position and current track.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.telririo.slowrockmalaysiamantap.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service, the local playlist, the icon and the stored preference.
   * commit writes synchronously, so getRepeatMode reads the new value straight away. The toast
   * appears only for a non-empty message; the options menu passes null, the repeat button passes
   * text.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * Applies an order mode to the local and service playlists, the icon and the stored preference.
   * SHUFFLE reshuffles the local playlist; the service's playlist is reshuffled only when there is
   * no local one or hasSameTracks reports a difference from it.
   */
  private void applyPlaylistMode(Playlist.PlaylistMode playlistMode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.playbackMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist svcPlaylist = null;
    if (audioService != null)
    {
      svcPlaylist = audioService.getPlaylist();
    }
    if (svcPlaylist != null)
    {
      svcPlaylist.playbackMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
      {
        boolean needsShuffle = playlist != null ? !svcPlaylist.hasSameTracks(playlist) : true;
        if (needsShuffle)
        {
          svcPlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(playlistMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }

  /**
   * The stored name wins. Because getString has a default it returns non-null here, and valueOf
   * either returns a constant or throws on an unknown name; so the playlist, service and OFF
   * fallbacks below run only when prefs is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else
      {
        if (audioService != null)
        {
          repeatMode = audioService.getRepeatMode();
        }
        else
        {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    Playlist.PlaylistMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null)
    {
      if (playlist != null)
      {
        playlistMode = playlist.playbackMode;
      }
      else
      {
        if (audioService != null)
        {
          playlistMode = audioService.getPlaybackMode();
        }
        else
        {
          playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first fully visible row plus the playlist's playback state and current index in the
   * activity's preferences. -1 from the layout manager, when no row is fully visible, is stored as
   * 0, which refreshPlaylistAdapter then scrolls to.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1)
      {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(KEY_LIST_INDEX, listIndex);
          if (playlist != null)
          {
            editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the options menu: share becomes an always-shown action with its icon, refresh stays
   * only when needRefreshAction is set, and a spinner asked for earlier starts now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean result = false;
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // Without refresh the field is nulled, so startRefreshAnimation only records a request from
    // then on.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    result = super.onCreateOptionsMenu(menuInflater, menu, false) || result;
    return result;
  }

  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null)
    {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        MenuItem shuffleSubItem = this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? shuffleMenu.findItem(R.id.shuffle_mode_off) : shuffleMenu.findItem(R.id.shuffle_mode_on);
        if (shuffleSubItem != null)
        {
          shuffleSubItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null)
    {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null)
      {
        int checkId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        switch (repeatMode)
        {
        case ONE_TRACK:
          checkId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          checkId = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          checkId = R.id.repeat_mode_off;
          break;
        }
        MenuItem repeatSubItem = repeatMenu.findItem(checkId);
        if (repeatSubItem != null)
        {
          repeatSubItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles the options menu. Repeat entries need a playlist; shuffle entries work without one and
   * leave result false, so the base class also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean result = false;
    switch (menuItem.getItemId())
    {
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        result = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        result = true;
      }
      break;
    case R.id.shuffle_mode_off:
      this.applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      this.applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
      break;
    case R.id.goto_current_track:
      // This entry always answers with the no_current_track message.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      result = true;
      break;
    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      result = true;
      break;
    // With a prepared service, the text is the listening_to sentence around the now playing text,
    // skipped when that is the no_track placeholder, followed by the item's uri when shareable;
    // without one, it comes from buildShareText for the playlist's current item. Empty text falls
    // back to listening_to with the app name.
    case R.id.share:
    {
      String templateString = "";
      if (audioService != null && audioService.isPrepared())
      {
        String nowPlayingText = audioService.getNowPlayingText();
        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
        {
          templateString = getString(R.string.listening_to, nowPlayingText);
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasShareableUrl())
        {
          if (templateString.length() > 0)
          {
            templateString += " ";
          }
          // Example: empty now playing text with a shareable item gives just its uri; text "Song"
          // gives the listening_to sentence for "Song", a space, then the uri.
          templateString = templateString + audioItem.uri;
        }
      }
      else
      {
        if (playlist != null)
        {
          if (playlist.getCurrentIndex() != -1)
          {
            AudioItem audioItem = playlist.getCurrentItem();
            templateString = buildShareText(audioItem);
          }
        }
      }
      String toSend;
      if (templateString.length() == 0)
      {
        toSend = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
      }
      else
      {
        toSend = templateString;
      }
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
      startActivity(sendIntent);
      result = true;
      break;
    }
    // Saves the scroll row first, then asks the manager to expand the playlist afresh.
    case R.id.refresh:
      savePlaylistPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      result = true;
      break;
    }
    // Short-circuits: the base class is consulted only for items not handled above.
    result = result || super.onOptionsItemSelected(menuItem);
    return result;
  }

  /**
   * True when the service holds the same playlist as this screen, whatever its playback state;
   * most UI and control paths use it to decide whether the service's state belongs to this list.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds the row menu. The group id picks the action and the item id carries the row position,
   * which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
   * share. The info entry is added only when the row's item exists, and the ringtone entry only
   * when isPhoneCapable holds.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
  {
    if (playlist != null)
    {
      if (playlist.isValidIndex(itemPosition))
      {
        AudioItem audioItem = playlist.getItem(itemPosition);
        if (audioItem != null)
        {
          menu.setHeaderTitle(audioItem.title);
          menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled)
        {
          if (isPhoneCapable())
          {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
          }
        }
        if (notificationMenuEnabled)
        {
          menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
          menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
          menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  /**
   * Dispatches on the group id, using the item id as the row position; an item id of -1 and
   * unknown groups go to the base class, and every handled group returns true.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    AudioItem audioItem = null;
    switch (item.getGroupId())
    {
    // set as ringtone
    case 1:
      // Each sound type checks system settings write access first; with it the storage permission
      // step follows, without it the settings screen is offered and onActivityResult resumes the
      // chain.
      if (ringtoneMenuEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(1, itemId);
        }
        else
        {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    // set as notification sound
    case 2:
      if (notificationMenuEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(2, itemId);
        }
        else
        {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    // set as alarm sound
    case 3:
      if (alarmMenuEnabled)
      {
        if (canWriteSettings())
        {
          setRingtoneWithPermission(3, itemId);
        }
        else
        {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // track info
    case 6:
      // Remembering the item and showing dialog 3 starts the lookup, since onPrepareDialog for
      // dialog 3 reads trackInfoItem.
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioItem.source.isLive();
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      break;
    // share
    case 4:
      if (shareMenuEnabled)
      {
        Intent sendIntent = null;
        if (playlist != null)
        {
          audioItem = playlist.getItem(itemId);
          if (audioItem != null)
          {
            String shareText = buildShareText(audioItem);
            String toSend;
            if (shareText.length() == 0)
            {
              toSend = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
            }
            else
            {
              toSend = shareText;
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (sendIntent != null)
        {
          startActivity(sendIntent);
        }
      }
      break;
    // download and play
    case 11:
      // Download then play: the cache service gets a PendingIntent that will start AudioService
      // with this row's index, player type, playlist id, manager prefix and title, plus a second
      // PendingIntent that loads the saved playlist file through the manager. Only cacheable items
      // that are not live streams qualify.
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
        {
          final int autoplayRequestCode = RequestCodes.nextRequestCode();
          final Playlist currentPlaylist = playlist;
          final String title = audioItem.title;
          final Intent playIntent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null)
          {
            playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX", Audio300844_PlaylistManager.getActionPrefix());
          if (title != null && !title.isEmpty())
          {
            playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TITLE", title);
          }
          Intent loadIntent = Audio300844_PlaylistManager.createLoadIntent(this, "Audio300844_playlist.json");
          // Each PendingIntent takes its own request code from RequestCodes, so the two are not
          // matched with each other or with earlier ones.
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
          PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
          if (autoplayIntent != null)
          {
            // A bound cache service is called directly; otherwise the same request goes as a
            // DOWNLOAD intent with AUTOPLAY set.
            if (audioCacheService != null)
            {
              audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent cacheServiceIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
              cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true);
              cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(cacheServiceIntent);
            }
            getEventKey();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // download
    case 12:
      // Download without playing, with the same bound-or-intent choice and AUTOPLAY false.
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
        {
          if (audioCacheService != null)
          {
            audioCacheService.requestDownload(audioItem.uri);
          }
          else
          {
            Intent cacheServiceIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
            startService(cacheServiceIntent);
          }
        }
      }
      break;
    // cancel download
    case 13:
      // Cancelling needs the bound cache service; without it nothing happens.
      if (playlist != null && audioCacheService != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    // Groups 14 and 15 both just play the row.
    case 14:
      playTrack(itemId);
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    case 15:
      playTrack(itemId);
      getEventKey();
      getActivityTitleForAnalytics();
      break;
    // pause
    case 16:
      // Pause and stop act only when the row is the service's current track on this same playlist;
      // other rows are ignored.
      if (audioService != null && playlist != null)
      {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
        if (playlistPlaying)
        {
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      break;
    // stop
    case 17:
      if (audioService != null && playlist != null)
      {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
        if (playlistPlaying)
        {
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      break;
    // rewind to start
    case 18:
      // Rewind: the current track seeks to 0 in the player, and a bound cache service has the
      // row's saved progress reset to 0. The list redraws only when one of these happened.
      if (audioService != null && playlist != null)
      {
        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
        boolean needsRefresh = false;
        if (playlistPlaying)
        {
          audioService.startPosition = 0;
          audioService.setAutoAdvance(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getEntry(itemId), 0);
          }
          needsRefresh = true;
        }
        else
        {
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getEntry(itemId), 0);
            needsRefresh = true;
          }
        }
        if (needsRefresh)
        {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // delete downloaded file
    case 19:
      // Deletes the cached file through the bound service, or by a DELETE intent otherwise.
      if (playlist != null)
      {
        audioItem = playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(audioItem.uri);
          }
          else
          {
            Intent cacheServiceIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
            startService(cacheServiceIntent);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Second step of the sound chain: records the request, then needs external storage write
   * permission. Without it, a rationale dialog or a direct request follows and the method returns
   * with the request still pending. With it, the sound is set at once and the pending fields are
   * cleared.
   */
  private void setRingtoneWithPermission(int permissionRequestCode, int trackIndex)
  {
    this.permissionRequestCode = permissionRequestCode;
    this.permissionTrackIndex = trackIndex;
    int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED)
    {
      boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (rationale)
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface permissionDialog, final int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio300844.this.permissionRequestCode = -1;
              Audio300844.this.permissionTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is the sound type, so onRequestPermissionsResult maps the answer
              // back to 1, 2 or 3.
              ActivityCompat.requestPermissions(Audio300844.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio300844.this.permissionRequestCode);
              break;
            default:
              Audio300844.this.permissionRequestCode = -1;
              Audio300844.this.permissionTrackIndex = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(final DialogInterface dialog)
          {
            Audio300844.this.permissionRequestCode = -1;
            Audio300844.this.permissionTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
      }
      return;
    }
    // Reads the fields just set, so the type and row match this call's arguments.
    switch (permissionRequestCode)
    {
    case 1:
      setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2:
      setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3:
      setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Maps request codes 1, 2 and 3 back to sound types and sets the sound only on a grant; an empty
   * result array, which the platform delivers when the request is interrupted, counts as a denial.
   * The pending fields are cleared after any code, including codes passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
      {
        setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * First step of the chain: records the request and offers the system screen for modifying
   * settings; OK opens it for this package with request code 50, which onActivityResult handles.
   * The cancel button and backing out clear the pending fields.
   */
  private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
  {
    this.permissionRequestCode = permissionRequestCode;
    this.permissionTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface settingsDialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio300844.this.permissionRequestCode = -1;
          Audio300844.this.permissionTrackIndex = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.telririo.slowrockmalaysiamantap"));
          startActivityForResult(intent, 50);
          break;
        default:
          Audio300844.this.permissionRequestCode = -1;
          Audio300844.this.permissionTrackIndex = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(final DialogInterface dialog)
      {
        Audio300844.this.permissionRequestCode = -1;
        Audio300844.this.permissionTrackIndex = -1;
      }
    });
  }

  /**
   * Below API level M write settings access needs no runtime grant, so the answer is true; from M
   * on, the system's per-app switch decides.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    else
    {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Receives a live stream's metadata result. The task fields are cleared at once, outside the
   * posted runnable, so a recreation in between does not restart the lookup; the runnable then
   * closes the progress dialog on the main thread, fills the info fields and shows dialog 2.
   */
  void onTrackInfoLoaded(final AudioItem trackInfoItemOnLoad, final LoadResult loadResult)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          // A non-empty result fills title and listener status; null or the shared empty result
          // leaves just the item's title and no status text.
          if (loadResult != null && loadResult != LoadResult.empty())
          {
            String systemNewline = System.getProperty("line.separator");
            if (loadResult.getSongTitle().length() > 0)
            {
              // Example: item title "Radio" and song title "Artist - Song" give "Radio", two line
              // separators, then "Artist - Song".
              trackInfoTitle = trackInfoItemOnLoad.title + systemNewline + systemNewline + loadResult.getSongTitle();
            }
            else
            {
              trackInfoTitle = trackInfoItemOnLoad.title;
            }
            String status = loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            // The status text has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate, joined by the system line separator.
            trackInfoShoutcast = status + systemNewline + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + systemNewline + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + systemNewline + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + systemNewline + getString(R.string.metadata_bitrate, loadResult.bitrate);
          }
          else
          {
            trackInfoTitle = trackInfoItemOnLoad.title;
            trackInfoShoutcast = "";
          }
          // Live results carry no artist, album or year, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackInfoItemOnLoad.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewHtml(trackInfoItemOnLoad.uri);
        }
      });
    }
  }

  /**
   * The lookup has answered, so a recreation does not restart it.
   */
  void resetTrackInfoFields()
  {
    trackInfoTask = null;
    trackInfoItem = null;
  }

  /**
   * Another track's info starts at the top.
   */
  void updateTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Dialog 2 is built anew, so showDialog(2) opens it for this track.
   */
  void prepareTrackInfoDialog()
  {
    removeDialog(2);
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; a match sends the lookup straight to an
   * empty result.
   */
  private boolean hasNewHtml(final String html)
  {
    boolean newHtml = html != null && !html.equals(lastBadHtml);
    return newHtml;
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      final int buttonId = v.getId();
      if (buttonId == R.id.play)
      {
        // Play hands over the local playlist with start position 0 and asks the service to play
        // the playlist's current index, or 0 when there is no playlist.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", playIndex);
          playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else
      {
        if (buttonId == R.id.pause)
        {
          if (audioService != null)
          {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        else
        {
          if (buttonId == R.id.stop)
          {
            if (audioService != null)
            {
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          else if (buttonId == R.id.prev)
          {
            // Previous and next go to the service only when it holds this playlist; otherwise they
            // move the local selection and redraw the rows without starting playback.
            if (isCurrentPlaylistPlaying())
            {
              Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
              startService(prevIntent);
            }
            else
            {
              if (playlist != null)
              {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
              else
              {
                Toast.makeText(Audio300844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
          }
          else if (buttonId == R.id.next)
          {
            if (isCurrentPlaylistPlaying())
            {
              Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
              startService(nextIntent);
            }
            else
            {
              if (playlist != null)
              {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }
              else
              {
                Toast.makeText(Audio300844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
            }
          }
          else if (buttonId == R.id.indicator_shuffle)
          {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
            // toast.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
              applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
              applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
          }
          else if (buttonId == R.id.indicator_repeat)
          {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
              applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise sets
   * startProgressWhenReady so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if there is one and clears any deferred request either way.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Brings the player bar in line with the service. With the service on this playlist, the bar is
   * enabled, sized to the duration, positioned, timed and titled, the progress loop starts if
   * playing, and a seek listener is attached; otherwise everything resets to zero times and the
   * no_track placeholder, and the blink stops.
   */
  private void updatePlayerUi()
  {
    // Looked up on every call because onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
    {
      return;
    }
    if (audioService != null && isCurrentPlaylistPlaying())
    {
      seekBar.setEnabled(true);
      boolean isStarted = audioService.isPrepared();
      if (isStarted)
      {
        seekBar.setMax(audioService.getDuration());
        // The title is refreshed from the service when the view is not cached yet, or when the
        // text is missing or still the placeholder; otherwise a title already shown, such as an
        // error message, stays.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int time = audioService.getDuration();
        if (time != -1)
        {
          setTotalTime(TimeFormatter.format(time));
        }
        else
        {
          setTotalTime("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        if (isPlaying)
        {
          // Starts the one-second progress loop, which reposts itself only while playing.
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(final SeekBar bar, int progress, boolean fromUser)
        {
          // Only drags by the user seek; setProgress calls from the loop and the receivers arrive
          // with fromUser false and are ignored.
          if (fromUser)
          {
            if (audioService != null)
            {
              // The service seeks only while it still holds this playlist, but the time label
              // follows the drag regardless.
              if (isCurrentPlaylistPlaying())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      setPlayPauseVisible(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayPauseVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTitleBlink();
      // Rows redraw to match the reset player state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds; the
   * answer comes to PlaylistManagerReceiver as LOADED or NOT_LOADED, and NOT_LOADED leads to an
   * expand.
   */
  private void loadPlaylist(final long playlistAgeLimit)
  {
    Intent loadIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.action.LOAD", null, this, Audio300844_PlaylistManager.class);
    loadIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300844_playlist.json");
    loadIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeLimit);
    startService(loadIntent);
  }

  /**
   * Asks the manager to write the current playlist to the same file loadPlaylist reads; the
   * playlist goes through the manager's static holder, which is filled before the service is
   * started.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.action.SAVE", null, this, Audio300844_PlaylistManager.class);
    saveIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300844_playlist.json");
    Audio300844_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Shows pause and hides play only when the service is playing this same playlist; any other case
   * shows play. Once both views exist, exactly one of them is visible after each call.
   */
  private void setPlayPauseVisible(boolean isPlaying)
  {
    isPlaying = isPlaying && isCurrentPlaylistPlaying();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SEQUENTIAL, and any other value, restores the plain icon in the inactive tint; SHUFFLE keeps
   * the current drawable and only switches to the active tint.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
  {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (playlistMode)
      {
      case SEQUENTIAL:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon and differ only by tint; ONE_TRACK swaps in the
   * single-track icon with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Reuses one toast, so quick repeated presses replace its text instead of queueing several; null
   * or empty messages show nothing.
   */
  private void showToast(String mesg)
  {
    if (mesg != null && mesg.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(mesg);
        statusToast.show();
      }
    }
  }

  /**
   * The time views are looked up on first use and cached; when a view is missing these calls
   * change nothing.
   */
  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * statusText is updated before the view check, so it holds the latest text even without a title
   * view, and that is the value saved in the bundle.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  // Stops the blinking and leaves the current time visible
  private void stopTitleBlink()
  {
    if (titleBlinker != null && currentTimeView != null)
    {
      titleBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only with a bound cache service, a non-empty key and an existing file at the path the
   * service maps it to.
   */
  private boolean hasCachedFile(String url)
  {
    return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
  }

  /**
   * Builds the two managed dialogs: 2 shows the track info, 3 shows progress while the lookup
   * runs. A managed dialog is built once and reused by showDialog until removeDialog drops it.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    case 2:
    {
      // The inflated view is kept in a field so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(final DialogInterface dialogInterface, final int which)
        {
          // Closing the dialog either way clears showingTrackInfo, so it is not reopened after
          // recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(final DialogInterface dialogInterface)
        {
          showingTrackInfo = false;
        }
      }).create();
      break;
    }
    case 3:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Backing out of the progress dialog cancels and forgets a running lookup and discards the
      // dialog.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            trackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Fills dialogs right before they show. For 2, each section shows its text or is hidden together
   * with its heading and divider when empty. For 3, it starts the lookup that feeds dialog 2: live
   * streams query stream metadata, while assets and other files read their metadata through shared
   * callbacks.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case 2:
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleTextView.setText(trackInfoTitle);
          }
          else
          {
            // An empty title shows the track_has_no_title string instead.
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        {
          // ARTIST
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        {
          // ALBUM
          View heading = trackInfoView.findViewById(R.id.album_heading);
          View line = trackInfoView.findViewById(R.id.album_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        {
          // YEAR
          View heading = trackInfoView.findViewById(R.id.year_heading);
          View line = trackInfoView.findViewById(R.id.year_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        {
          // SHOUTCAST
          View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View line = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        {
          // DESCRIPTION
          View heading = trackInfoView.findViewById(R.id.description_heading);
          View line = trackInfoView.findViewById(R.id.description_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (heading != null)
            {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null)
            {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // Posting lets the freshly set text lay out before the saved scroll offset is
              // applied.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (heading != null)
            {
              heading.setVisibility(View.GONE);
            }
            if (line != null)
            {
              line.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
      break;
    case 3:
    {
      // Snapshot of trackInfoItem; the callbacks use this final copy because the field is cleared
      // as soon as a result arrives.
      final AudioItem item = trackInfoItem;
      if (item != null)
      {
        // Live stream: a fresh lookup when hasNewHtml allows it, else an immediate empty result;
        // the return skips the asset and file paths below.
        if (item.source.isLive())
        {
          if (hasNewHtml(item.uri))
          {
            trackInfoItem = item;
            ShoutcastMetadataTask metaTask = new ShoutcastMetadataTask(new AudioLoaderCallback()
            {
              @Override
              public final void onResult(final LoadResult result)
              {
                onTrackInfoLoaded(item, result);
              }
            });
            trackInfoTask = metaTask;
            metaTask.execute(new String[] { item.uri });
          }
          else
          {
            onTrackInfoLoaded(item, LoadResult.empty());
          }
          return;
        }
        trackInfoItem = item;
        // Shared callbacks for asset and file lookups: they clear the task fields at once, then on
        // the main thread close dialog 3, prefer a non-empty metadata title and description over
        // the item's own, and show dialog 2. Null metadata falls back to the item's title and
        // description only.
        final MetadataCallbacks callbacks = new MetadataCallbacks()
        {
          @Override
          public final void onMetadataLoaded(final TrackInfoMetadata metadata)
          {
            trackInfoTask = null;
            trackInfoItem = null;
            if (uiHandler != null)
            {
              final Runnable runnable = new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  if (metadata != null)
                  {
                    String titleOnLoad = metadata.title;
                    String descriptionOnLoad = metadata.description;
                    trackInfoTitle = titleOnLoad != null && titleOnLoad.length() > 0 ? titleOnLoad : item.title;
                    trackInfoArtist = metadata.artist;
                    trackInfoAlbum = metadata.album;
                    trackInfoYear = metadata.year;
                    trackInfoDescription = descriptionOnLoad != null && descriptionOnLoad.length() > 0 ? descriptionOnLoad : item.description;
                  }
                  else
                  {
                    trackInfoTitle = item.title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                  }
                  trackInfoShoutcast = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              };
              uiHandler.post(runnable);
            }
          }
        };
        if (item.isAsset())
        {
          AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callbacks);
          trackInfoTask = assetMetadataTask;
          try
          {
            String asset = item.uri;
            // Restored after a rotation, the lookup may run before an expandable playlist is
            // loaded again: then the folder is the one its id names.
            String folder = playlist != null ? playlist.folder : "Audio300844";
            // Example: folder "Audio300844" and asset "track.mp3" give "Audio300844/track.mp3"; a
            // null or empty folder leaves just "track.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + asset : asset;
            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // An asset that cannot be opened still shows the dialog, filled with the item's own
            // title and description.
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (uiHandler != null)
            {
              uiHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  removeDialog(3);
                  trackInfoTitle = item.title;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Any other item is read by its uri.
        FileMetadataTask fileMetadataTask = new FileMetadataTask(callbacks);
        trackInfoTask = fileMetadataTask;
        fileMetadataTask.execute(new String[] { item.uri });
      }
      else
      {
        // Dialog 3 shown without an item closes and reports that the row could not be read.
        if (uiHandler != null)
        {
          Runnable runnable = new Runnable()
          {
            @Override
            public final void run()
            {
              removeDialog(3);
              Toast.makeText(Audio300844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          };
          uiHandler.post(runnable);
        }
      }
      break;
    }
    }
  }

  /**
   * Request 50 returns from the settings screen: with write access now granted and a request
   * pending, the storage permission step runs; without access the pending request is dropped. The
   * base class sees every result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
    case 50:
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
        {
          setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
      break;
    default:
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Counts the device as phone-capable when it reports any phone type, or when no telephony
   * manager is available.
   */
  private boolean isPhoneCapable()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean phoneCapable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return phoneCapable;
  }

  /**
   * Last step of the chain: checks for mounted external storage, a valid row, a non-live item and,
   * for ringtones, a phone-capable device, then sends the item, the playlist folder and the type
   * to SetRingtoneService. Each failed check shows a toast naming the reason.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    String externalStorageState = Environment.getExternalStorageState();
    boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState);
    if (storageAvailable)
    {
      if (playlist != null)
      {
        AudioItem audioItem = null;
        boolean playlistContainsItem = playlist.isValidIndex(index);
        if (playlistContainsItem)
        {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null)
        {
          boolean isStreaming = audioItem.source.isLive();
          if (isStreaming)
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          boolean isPhoneCapable = isPhoneCapable();
          if (!isPhoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
          ringtoneIntent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", audioItem);
          ringtoneIntent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          ringtoneIntent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(ringtoneIntent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Label for the sound type in messages; only the three RingtoneManager types are accepted and
   * any other value throws.
   */
  private String getTypeLabel(int ringtoneType)
  {
    String typeLabel = null;
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_RINGTONE:
      typeLabel = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      typeLabel = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      typeLabel = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeLabel;
  }

  /**
   * Share sentence for one item. A title gets album, artist and year in brackets, comma-separated
   * in that order, then the uri when shareable; without a title the text is just the uri. The
   * result is wrapped in listening_to.
   */
  private String buildShareText(AudioItem audioItem)
  {
    String shareText = "";
    if (audioItem != null)
    {
      String audioTitle = audioItem.title;
      if (audioTitle != null && audioTitle.length() > 0)
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean isAlbumDefined = album != null && album.length() > 0;
        boolean isArtistDefined = artist != null && artist.length() > 0;
        boolean isYearDefined = year != null && year.length() > 0;
        if (isAlbumDefined || isArtistDefined || isYearDefined)
        {
          // Example: title "Song", no album, artist "Band", year "1999" give "Song (Band, 1999)";
          // with a shareable uri U it becomes "Song (Band, 1999) U".
          audioTitle += " (";
          if (isAlbumDefined)
          {
            audioTitle += album;
            if (isArtistDefined)
            {
              audioTitle += ", " + artist;
            }
            if (isYearDefined)
            {
              audioTitle += ", " + year;
            }
          }
          else if (isArtistDefined)
          {
            audioTitle += artist;
            if (isYearDefined)
            {
              audioTitle += ", " + year;
            }
          }
          else if (isYearDefined)
          {
            audioTitle += year;
          }
          audioTitle += ")";
        }
        if (audioItem.hasShareableUrl())
        {
          if (audioTitle.length() > 0)
          {
            audioTitle += " ";
          }

          audioTitle += audioItem.uri;
        }
        shareText = audioTitle;
      }
      else
      {
        String mediaUrl = audioItem.uri;
        if (mediaUrl != null && mediaUrl.length() > 0)
        {
          shareText = audioItem.uri;
        }
      }
    }
    // An empty text stays empty, so that callers share the app name instead.
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
  }

  /**
   * Keys for the launching intent, the saved instance bundle and the two preference files: the
   * mode keys live in getPrefs, while listIndex, playerState and currentTrack live in the
   * activity's own preferences.
   */
  final static String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
  final static String FROM_NOTIFICATION_KEY = "fromNotification";
  final static String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
  final static String KEY_LAST_BAD7HTML = "LastBad7Html";
  final static String KEY_GETTING_TRACKINFO = "GettingTrackInfo";
  final static String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
  final static String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
  final static String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
  final static String KEY_TRACKINFO_YEAR = "TrackInfoYear";
  final static String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
  final static String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
  final static String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
  final static String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  final static String KEY_STATUS_TEXT = "StatusText";
  final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  final static String KEY_REPEAT_MODE = "REPEAT_MODE";
  final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  final static String KEY_LIST_INDEX = "listIndex";
  final static String KEY_PLAYER_STATE = "playerState";
  private final static String KEY_CURRENT_TRACK = "currentTrack";
  /**
   * True while dialog 2 is meant to be showing; saved and restored, and cleared by its OK and
   * cancel handlers.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  private static boolean defaultEnabled = true;
  /**
   * One checker shared by all instances, used by isParentReachable.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

  /**
   * Background reconciliation of cache entries for every playlist item against files on disk and
   * the player's state, returning whether anything changed so onPostExecute can redraw the list.
   * The activity field must be assigned before execute, since doInBackground dereferences it
   * without a check.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio300844 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean modified = false;
      if (currentPlaylist != null && this.activity.audioCacheService != null)
      {
        // Both network gates are read once for the whole pass.
        boolean isCacheAllowed = NetworkState.isCacheAllowed();
        boolean isDownloadAllowed = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          // With a player, its current item counts only when it holds this same playlist;
          // otherwise AudioItem.empty() is compared against each row instead.
          boolean playerPlaylistMatch = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentTrackInfo = playerPlaylistMatch ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean isCurrent = item.matches(currentTrackInfo);
              if (this.activity.audioCacheService.containsEntry(url))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                // A flagged entry whose file is gone, or whose caching is not allowed, loses its
                // flag; an unflagged DOWNLOADED entry is flagged when its file is valid and reset
                // to NONE otherwise.
                if (cacheItem.cached)
                {
                  boolean isValid = isCacheAllowed && this.activity.hasCachedFile(cacheItem.fileName);
                  if (!isValid)
                  {
                    this.activity.audioCacheService.setFlag(url, false);
                    modified = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean isValidCache = isCacheAllowed && this.activity.hasCachedFile(cacheItem.fileName);
                    if (isValidCache)
                    {
                      this.activity.audioCacheService.setFlag(url, true);
                    }
                    else
                    {
                      this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                    modified = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries start downloading only when downloads are allowed and the item is
                // cacheable and not live; a PLAYING or STREAMING mark on any row other than the
                // player's current one becomes STOPPED.
                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isCacheable() && !item.source.isLive())
                  {
                    this.activity.audioCacheService.requestDownload(item.uri);
                  }
                }
                else
                {
                  if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                    if (!playerPlaylistMatch || !isCurrent)
                    {
                      this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                      modified = true;
                    }
                  }
                }
              }
              // The player's current row gets STREAMING, PLAYING or PAUSED; a current row in none
              // of those states is skipped by continue and does not count as a change.
              if (playerPlaylistMatch && isCurrent)
              {
                boolean isPlaying = this.activity.audioService.isPlaying();
                if (isPlaying)
                {
                  boolean isStreaming = this.activity.audioService.isStreaming();
                  if (isStreaming)
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else
                {
                  boolean isPaused = this.activity.audioService.isPaused();
                  if (isPaused)
                  {
                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  }
                  else
                  {
                    continue;
                  }
                }
                modified = true;
              }
            }
          }
        }
        else
        {
          // Without a player only the file validity checks run; rows needing no change skip
          // through continue, so only entries actually changed count as modified.
          int count = this.activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null)
            {
              String url = item.uri;
              boolean foundCacheEntry = this.activity.audioCacheService.containsEntry(url);
              if (foundCacheEntry)
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  boolean isValid = isCacheAllowed && this.activity.hasCachedFile(cacheItem.fileName);
                  if (!isValid)
                  {
                    this.activity.audioCacheService.setFlag(url, false);
                  }
                  else
                  {
                    continue;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    boolean isValidCache = isCacheAllowed && this.activity.hasCachedFile(cacheItem.fileName);
                    if (isValidCache)
                    {
                      this.activity.audioCacheService.setFlag(url, true);
                    }
                    else
                    {
                      this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                    }
                  }
                  else
                  {
                    continue;
                  }
                }
                modified = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      // Boxed so the untyped AsyncTask can pass it on to onPostExecute.
      return new Boolean(modified);
    }

    @Override
    protected final void onPostExecute(Object o)
    {
      // Cancelled runs, and runs without changes, leave the list as it is.
      final Boolean modified = (Boolean) o;
      if (!isCancelled())
      {
        if (modified)
        {
          if (this.activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Player broadcasts take effect only while the service holds this playlist; broadcasts arriving
   * while it holds another playlist are dropped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean stateChanged = false;

      if (isCurrentPlaylistPlaying())
      {
        stateChanged = "com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED".equals(action);
        if (stateChanged)
        {
          String stateString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.STATE");
          intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);

          // The STATE extra must hold a PlaybackState name; valueOf throws on anything else.
          AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateString);
          switch (currentState)
          {
          // Preparing shows pause, stops the blink and zeroes the bar; Stopped zeroes it too,
          // shows play and clears the title unless it is the placeholder; Playing refreshes the
          // whole bar, restarting the progress loop; Paused shows play and blinks the time.
          case Preparing:
            if (audioService != null)
            {
              String nowPlayingText = audioService.getNowPlayingText();
              setTrackTitle(nowPlayingText);
            }
            setPlayPauseVisible(true);
            stopTitleBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopTitleBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            setPlayPauseVisible(true);
            stopTitleBlink();
            break;
          case Paused:
            setPlayPauseVisible(false);
            if (titleBlinker != null)
            {
              titleBlinker.start();
            }
            break;
          default:
            break;
          }
          // Every state change redraws the rows.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          boolean positionChanged = "com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED".equals(action);
          if (positionChanged)
          {
            if (seekBar != null)
            {
              // A missing position reads as 0.
              int position = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            }
          }
          else
          {
            boolean metadataChanged = "com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            if (metadataChanged)
            {
              String nowPlayingText = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT");
              // Empty text becomes the no_track placeholder.
              if (nowPlayingText == null || nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.no_track);
              }
              else
              {
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                  // while stopped with a track title already shown, clear the title
                  nowPlayingText = "";
                }
              }
              setTrackTitle(nowPlayingText);
            }
            else
            {
              // TRACK_CHANGED takes no action; an ERROR with a message shows that message in the
              // title slot.
              boolean trackChanged = "com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED".equals(action);
              if (!trackChanged)
              {
                boolean errorAction = "com.telririo.slowrockmalaysiamantap.broadcast.ERROR".equals(action);
                if (errorAction)
                {
                  String errorMessage = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                  if (errorMessage != null)
                  {
                    setTrackTitle(errorMessage);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean ringtoneSet = "com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET".equals(action);
      if (!ringtoneSet)
      {
        "com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
   * stored modes, reconcile the service's current track, refresh the list and icons and, when the
   * service held this playlist or none, hand it over; LOADED also saves and refreshes the bar.
   * NOT_LOADED starts an expand, SAVED needs nothing, and an ERROR stops the spinner only for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      String statusString;
      boolean loaded = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      if (loaded)
      {
        // Evaluated before the playlist field is replaced, so it compares the service with the old
        // local playlist; a service without a playlist also counts as a match.
        boolean playerPlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode orderMode = getPlaylistMode();
        Playlist newPlaylist = Audio300844_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // The stored shuffle and repeat choices override whatever the loaded file carried.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackMode = orderMode;
          selectLoaded(playlist);
          refreshPlaylistAdapter();
          updateShuffleIcon(getPlaylistMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist, now carrying the stored modes, is written back to the file.
          savePlaylist();
          if (playerPlaylistMatch)
          {
            audioService.setPlaylist(Audio300844.this.playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          if (audioService != null)
          {
            if (isCurrentPlaylistPlaying())
            {
              AudioService.PlaybackState playbackState = audioService.getPlaybackState();
              if (playbackState == AudioService.PlaybackState.Paused)
              {
                if (titleBlinker != null)
                {
                  titleBlinker.start();
                }
              }
            }
          }
        }
      }
      else
      {
        boolean notLoaded = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
        if (notLoaded)
        {
          expandPlaylist();
        }
        else
        {
          boolean expanded = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
          if (expanded)
          {
            boolean playerPlaylistMatch = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.PlaylistMode orderMode = getPlaylistMode();
            Playlist newPlaylist = Audio300844_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
              playlist = newPlaylist;
              playlist.repeatMode = repeatMode;
              playlist.playbackMode = orderMode;
              selectLoaded(playlist);
              refreshPlaylistAdapter();
              updateShuffleIcon(getPlaylistMode());
              updateRepeatIcon(getRepeatMode());
              if (playerPlaylistMatch)
              {
                audioService.setPlaylist(Audio300844.this.playlist);
                audioService.startPosition = 0;
              }
            }
            // The spinner stops even when the manager had no playlist to give.
            stopRefreshAnimation();
          }
          else
          {
            boolean saved = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            if (!saved)
            {
              boolean broadcastError = "com.telririo.slowrockmalaysiamantap.Audio300844.PlaylistManager.broadcast.ERROR".equals(action);
              if (broadcastError)
              {
                statusString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                  // The STATUS extra must be a PlaylistStatus name; valueOf throws otherwise.
                  PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                  switch (status)
                  {
                  case ERROR_LOADING:
                    break;
                  case ERROR_SAVING:
                    break;
                  case ERROR_EXPANDING:
                    stopRefreshAnimation();
                    break;
                  default:
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track where possible
    private void selectLoaded(Playlist newPlaylist)
    {
      if (audioService != null && newPlaylist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
          Playlist.initialize();
          // Callers have already set playlist to newPlaylist, so this compares the service's
          // playlist with the new one; when they are equal no index mapping is needed. A different
          // playlist id returns at once, and the service keeps its own playlist untouched.
          if (!servicePlaylist.isEqualTo(playlist))
          {
            if (!servicePlaylist.isSamePlaylist(newPlaylist))
            {
              return;
            }
            // Index recovery keeps the service's index when it still points at the service's
            // current item; otherwise it searches the new playlist for that item, then for its
            // uri. Example: service index -1 with current item B, which sits at position 2 in the
            // new playlist, sets index 2; an item not found leaves the new playlist's index
            // untouched.
            int index = servicePlaylist.getCurrentIndex();
            if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
            {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null)
              {
                index = newPlaylist.indexOf(currentItem);
                if (index == -1)
                {
                  index = newPlaylist.indexOfUri(currentItem.uri);
                }
              }
              else
              {
                index = -1;
              }
            }
            if (newPlaylist.isValidIndex(index))
            {
              newPlaylist.setCurrentIndex(index);
            }
          }
          // The new playlist takes over the service's playback state before the hand-over, so the
          // list shows the same state as the player.
          newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Also reached when the service had no playlist: the new one is simply handed over with
        // start position 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
      }
    }
  }
}
