/*
 * Shows an audio playlist in a RecyclerView and controls playback by sending action intents to
 * AudioService, while a bound connection lets it read the service's state and playlist directly.
 * The service reports back through local broadcasts, which AudioServiceReceiver turns into
 * seek-bar, time, title and play/pause updates, but only while the service holds the same playlist
 * as this screen. A fixed playlist is built from resource arrays in onCreate; an expandable one is
 * loaded or expanded by Audio300838_PlaylistManager, and PlaylistManagerReceiver swaps the result
 * in and hands it to the service. The binding and the three receivers are set up in onStart and
 * released in onStop, and audioService is null until playerConnection receives the binder.
 * Long-press menus set a track as a system sound after permission checks, share it, manage its
 * cached download, or open a track-info dialog filled by a background metadata task.
 */
package com.telririo.slowrockmalaysiamantap;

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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so a tapped row goes to playTrack and a long-pressed row builds its menu
 * in onCreateItemContextMenu and is handled in onContextItemSelected. Most of the screen's state
 * lives in the fields near the end of the class, which the connections, receivers and tasks read
 * and write directly; CacheSyncTask reads them from a background thread.
 */
public class Audio300838 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it the
     * current activity and the "material" key each time it is asked.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable()
        { return parentChecker.isReachable(this, "material"); }


    @Override
    public String[] getParentClassNamesArray()
        { return getResources().getStringArray(R.array.activity_000_classes); }


    @Override
    protected String getActivityTypeForAnalytics()
        { return "Audio"; }


    @Override
    protected String getActivityTitleForAnalytics()
        { return getString(R.string.Audio300838_activity_title); }


    @Override
    protected boolean isToolbarEnabled()
        { return true; }


    @Override
    protected boolean getHandleCustomWindowColor()
        { return false; }


    @Override
    protected boolean isDetailActivity()
        { return false; }


    /**
     * Overridden without calling super, so pressing home or otherwise leaving the app runs none of
     * the parent's onUserLeaveHint handling for this screen.
     */
    @Override
    protected void onUserLeaveHint()
        { }


    // variables
    //
    private static boolean enableDefault = true;

    /**
     * Fetched in onCreate and used by onStart and onStop to register and unregister all three
     * receivers, so the broadcasts they get come only from inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by cacheConnection; while it is null the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an explicit intent, cancel and rewind skip the
     * cache, and CacheSyncTask does no work.
     */
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connected and disconnected callbacks.
     */
    private boolean cacheBound;
    private AudioLoaderTask cacheListener;

    /**
     * Cancelled with interruption and dropped in onStop; a cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so a sync started while visible never refreshes the adapter after
     * the screen stops.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;

    /**
     * True when the track arrays describe a playlist that the playlist manager must load or
     * expand; it decides whether onRestart reloads and onStop saves, and it is carried across
     * rotation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onStop during a
     * configuration change, and cleared in onPause, so it is true from that point until the
     * recreated screen next pauses.
     */
    private boolean configChanged;

    /**
     * Looked up in onCreate and then used without null checks by playTrack, the receivers and the
     * prev/next buttons, so the audio_main layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list manager whose first fully visible row savePosition stores and refreshList
     * scrolls back to.
     */
    protected LinearLayoutManager layoutManager;


    // methods
    //
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart can run, since onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300838_activity_title);

        // The music controls come from a ViewStub. Setting NO_ID as the inflated id lets the
        // inflated root keep whatever id its own layout gives it instead of taking one from the
        // stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility on
        // every state change; the other transport buttons only need this activity as their click
        // listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes never change its own size, so item
        // updates do not force a layout pass of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true only when a track-info lookup was in progress at the last save; it then
        // makes loadPlaylist ask the manager for a maximum age of 0.
        boolean startActionImmediately = false;
        // -1 marks the station index as unset; once resolved from AppColors it is kept for the
        // share-text fallback in onOptionsItemSelected and onContextItemSelected.
        if (stationIndex == -1)
            stationIndex = AppColors.getStationIndex(this);
        // Restores the fields written by onSaveInstanceState under the same keys. The two methods
        // must change together, because a renamed key silently restores the default (false, 0 or
        // null).
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                startActionImmediately = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title at once instead of waiting for the service; setTrackTitle
            // stores the same value back into statusText.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a row to start on arrival and -1 means none. The request is consumed
        // by refreshList or by playerConnection, whichever first has both a playlist and a
        // connected service.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the playlist manager is idle, this instance decides how to get its list: an
        // expandable list goes through the manager, a fixed one is built here at once. When the
        // manager is already loading or expanding, its later broadcast delivers the list instead.
        if (!Audio300838_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300838_track_types, R.array.Audio300838_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Worked value: 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A maximum age of 0
                // is passed instead when the track-info dialog is showing or a lookup has to
                // restart after a rotation.
                loadPlaylist((showingTrackInfo || startActionImmediately) ? 0 : 1000 * 60 * 60 * 24);
            }
            else
            {
                // A fixed list is built straight from the four track arrays with the stored
                // shuffle and repeat modes and shown immediately; refreshList then handles any
                // auto-play request if the service is already bound.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio300838/playlist_784207_647284_300838";
                expander = expander.addTracks(this, R.array.Audio300838_track_files, R.array.Audio300838_track_titles, R.array.Audio300838_track_descriptions, R.array.Audio300838_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // On a fresh launch both flags are computed here; after a restore the saved
            // PlaylistIsExpandable and NeedRefreshAction values are kept. needRefresh decides
            // whether the refresh item survives onCreateOptionsMenu.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio300838_track_types, R.array.Audio300838_track_files);
            // Before the options menu exists this only sets startProgressWhenReady, which
            // onCreateOptionsMenu turns into the animation once the refresh item is found.
            if (Audio300838_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, rather than
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, hence the check; the stored value is one of the four
        // Surface rotation constants, 0 to 3.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 takes the accent color from the toolbar theme; onToolbarSwatchReady can
        // repaint later with a color derived from the toolbar image.
        applyColors(-1);
    }


    // -1 takes the primary color from the toolbar theme
    private void applyColors(int newPrimaryColor)
    {
        // An argument of -1 cannot be used as a real color: opaque white packs to 0xFFFFFFFF,
        // which is -1 as an int, so white is treated as a theme request. If the toolbar theme
        // attribute resolves to 0, accentColor keeps the value it already held.
        if (newPrimaryColor == -1)
        {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeAttr));
        }
        else
            this.accentColor = newPrimaryColor;

        // dimColor starts equal to accentColor, so without a toolbar theme the shuffle and repeat
        // indicators look the same on and off; with a theme it becomes the theme's inactive shade
        // of the accent.
        this.dimColor = this.accentColor;

        int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            int toolbarTheme = ThemeUtils.obtainStyle(this, toolbarThemeAttr);
            this.dimColor = ThemeUtils.getInactiveColor(toolbarTheme, this.accentColor);
        }

        // Play, pause, prev, next, the title and both time labels take the accent, while shuffle
        // and repeat start dimmed until updateShuffleIcon or updateRepeatIcon tint them for an
        // active mode. SRC_IN replaces every opaque pixel of an icon with the tint.
        ImageView btn = findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView tv = findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);

        tv = findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);

        btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        tv = findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        // -1 means no swatch was found, and the controls keep their layout background. A real
        // swatch is stored and painted behind the music controls before the foreground colors are
        // applied again on top of it.
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.swatchColor);
        }
        applyColors(primaryColor);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a player-type preference changed elsewhere takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Two flags guard the bind: bindingPending covers the gap before playerConnection fires
        // and sets serviceBound, so a quick stop-start cycle never binds twice.
        if ((!serviceBound) && (!bindingPending))
        {
            bindingPending = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running, and the binder reaches playerConnection
            // asynchronously.
            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so every start registers a fresh set.
        if (audioServiceReceiver == null)
        {
            // The filter lists the five service broadcasts that AudioServiceReceiver tells apart;
            // an action left out here is never delivered to it.
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for the success and error results of SetRingtoneService, which setSoundForTrack
        // starts.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Subscribes to all five playlist-manager outcomes; without this receiver a load or
        // expansion begun in onCreate would never replace the shown list.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service connects on the first start, so it shows the disabled seek bar
        // and the no_track title; playerConnection calls it again once real state is available.
        updatePlayerUi();
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. A manager status of EXPANDED starts
        // another expansion, SAVED reloads the file with a one-day (86,400,000 ms) maximum age,
        // and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio300838_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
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


    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll row and current track each time the screen leaves the foreground,
        // including before a rotation, so refreshList can return to the same row.
        savePosition();
        configChanged = false;
    }


    @Override
    public void onDelayedAdLoad()
        { super.onDelayedAdLoad(); AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); }


    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so a second save request is
        // not queued behind a running one.
        if (playlistExpandable)
        {
            if (!Audio300838_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is undone too. Both flags are reset so the
        // next onStart binds again.
        if (serviceBound || bindingPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Broadcasts sent while the screen is stopped are missed; the updatePlayerUi call in the
        // next onStart catches up with the service's state.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping titleView makes the next updatePlayerUi rewrite the title from the service, and
        // both views are looked up again from the layout on next use.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred animation request is dropped rather
        // than shown on return.
        stopRefreshAnimation();
    }


    @Override
    protected void onDestroy()
    {
        // Cancelling the metadata task stops its callback from posting showTrackInfo, and with it
        // showDialog, for an activity that is being destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // With trackInfoItem null, a late onPrepareDialog for dialog 3 only removes the dialog
        // instead of starting a lookup.
        trackInfoItem = null;

        // A paused track's blink would otherwise keep ticking after the screen is gone.
        if (blinkTimer != null)
            blinkTimer.stop();

        // Dropped after the blink timer stops; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The retained object itself comes from the parent; this override only records that the
        // teardown is a configuration change.
        configChanged = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is present only while a lookup is pending, since showTrackInfo clears it; after
        // a rotation the restored progress dialog's onPrepareDialog starts the lookup again with
        // it.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        // Keeping the last failed stream address means a recreated screen does not query that
        // stream again.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view here, because trackInfoScrollY is not
        // updated while the user scrolls the dialog.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The deferred-animation and refresh-menu flags survive rotation so that the recreated
        // menu shows the same refresh state.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * -1 until onCreate reads the display.
     */
    private int displayRotation = -1;


    private static String getEventName()
    {
        // Worked value: "Audio" + "_event" is "Audio_event", lowercased to "audio_event".
        String name = "Audio" + "_event";
        return name.toLowerCase();
    }


    /**
     * When true, track 0 is started as soon as both playlist and service are ready, in refreshList
     * or playerConnection; onCreate clears it.
     */
    private boolean playFirstPending;
    /**
     * Row requested by the AutoPlayTrack extra, or -1 once handled or when none was given.
     */
    private int autoPlayTrack = -1;
    /**
     * Phase of the paused-time blink: the blink runnable shows the time when true and hides it
     * when false, then flips the value.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();


    // expand the playlist
    //
    private void expandPlaylist()
    {
        // Sent to the playlist manager by explicit class with the EXPAND action; the application
        // context is used so the intent does not hold this activity.
        Intent serviceIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio300838_PlaylistManager.class);

        // The manager receives an empty playlist skeleton carrying this screen's id, modes and
        // owner; the tracks come from the resource ids passed in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio300838/playlist_784207_647284_300838";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The skeleton is handed over before startService, so it is already in place when the
        // manager receives the EXPAND intent.
        Audio300838_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300838_track_files);
        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300838_track_titles);
        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300838_track_descriptions);
        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300838_track_types);
        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300838_playlist.json");
        // The expanded list is written to Audio300838_playlist.json, the same file loadPlaylist
        // and savePlaylist name, which is why PLAYLIST_EXPANDED does not save again.
        serviceIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The outcome arrives as PLAYLIST_EXPANDED or as an ERROR with status ERROR_EXPANDING, and
        // PlaylistManagerReceiver stops the animation in both cases.
        startService(serviceIntent);
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // Nothing can be shown before onCreate has found the list view.
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, which keeps the same
        // adapter and the listener wiring to this activity.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio300838));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex is written by savePosition into this same getPreferences file; on a first
        // launch the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play needs both a playlist and a connected service; if either is missing, the
        // request waits for playerConnection to handle it.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // A request plays only if the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist and autoPlayTrack
                // is 3, so nothing starts, the pause is kept, and the request is still consumed.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
                    playTrack(autoPlayTrack);
                // Both requests are cleared whether or not a track started, so each fires at most
                // once from this path.
                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending)
            {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!same)))
                    playTrack(0);
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int itemPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (itemPosition >= 0)
        {
            playTrack(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Plays one row from its start. The activity's playlist moves its current index first; then,
     * if the adapter has an item at that index and the service is connected, the service gets this
     * playlist and a PLAY intent carrying TRACK_INDEX. Otherwise only the local index changes.
     */
    private void playTrack(int trackIndex)
    {
        // update playlist
        //
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // A manual play starts at the track's beginning and turns auto-advance off before the service
            // is told which track to play.
            audioService.setAutoAdvance(false);

            // The action and the class come from the connected service, so the intent reaches the
            // same service that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next updatePlayerUi take the title from the service
            // instead of keeping the old one.
            titleView = null;

            // The play intent is reused to bind when the connection was lost; otherwise the screen
            // is refreshed at once.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }


    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * getPreferences file that savePosition and refreshList use for the scroll row.
     */
    private SharedPreferences getActivityPreferences()
        { return getSharedPreferences("com.telririo.slowrockmalaysiamantap.AudioActivity", MODE_PRIVATE); }


    /**
     * Applies a repeat mode everywhere it lives: the connected service, the activity's playlist,
     * the indicator icon and the stored preference. A null or empty toastString shows no message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastString)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf, so renaming a RepeatMode
                // constant makes the stored value fail to load.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0))
            showToast(toastString);
    }


    private void setShuffleMode(Playlist.PlaylistMode newMode, String toastString)
    {
        if (playlist != null)
        {
            playlist.playbackMode = newMode;
            // Choosing SHUFFLE reshuffles the activity's list every time, even when it is already
            // shuffled; SEQUENTIAL only changes the mode.
            if (newMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        // After playerConnection adopts the service's list, both fields can refer to one Playlist
        // object, in which case its mode was already set above.
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.playbackMode = newMode;

            if (newMode == Playlist.PlaylistMode.SHUFFLE)
            {
                // don't create a new shuffle list in the service if it is the same as the one in this activity
                boolean sameTracks = (playlist != null) ? serviceList.hasSameTracks(playlist) : false;
                if (!sameTracks)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastString != null) && (toastString.length() > 0))
            showToast(toastString);
    }


    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf returns a constant or
     * throws on an unknown name, so the fallback chain below runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }


    /**
     * Returns the stored playback order, SEQUENTIAL when nothing is stored; like getRepeatMode,
     * the fallbacks run only when prefs is null.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
            result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));

        if (result == null)
        {
            if (playlist != null)
                result = playlist.playbackMode;
            else if (audioService != null)
                result = audioService.getPlaybackMode();
            else
                result = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return result;
    }


    private void savePosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list;
            // row 0 is stored instead.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);

                    // The playback state name and current index are stored next to the row
                    // whenever a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes before returning, so the values are on disk by the time
                    // onPause finishes.
                    editor.commit();
                }
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is forced onto the toolbar with its icon; otherwise it
        // is removed from the inflated menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefresh is set. A refresh requested before the
        // menu existed left startProgressWhenReady true, and the animation starts now that the
        // item is known.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked entries are recomputed from the stored modes each time the menu opens, so
        // changes made with the indicator buttons show up here.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu modes = item.getSubMenu();
            if (modes != null)
            {
                boolean sequential = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL);
                MenuItem subItem = modes.findItem((sequential) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu modes = item.getSubMenu();
            if (modes != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuModeId;
                // ONE_TRACK and ALL_TRACKS map to their entries; every other mode, OFF included,
                // checks the off entry.
                switch (mode)
                {
                    case ONE_TRACK: menuModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: menuModeId = R.id.repeat_mode_all; break;
                    default: menuModeId = R.id.repeat_mode_off; break;
                }

                MenuItem subItem = modes.findItem(menuModeId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * True only when the service is connected, a playlist is loaded, and the service holds this
     * same playlist. The receivers, the transport buttons and updatePlayerUi use it to ignore a
     * service playing another playlist.
     */
    private boolean isPlayingPlaylist()
    {
        boolean samePlaylist = ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
        return samePlaylist;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Only shows the no_current_track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the item is also passed to the parent's
            // onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat changes need a loaded playlist; without one the selection falls through
                // to the parent.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // stop the service
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The scroll row is saved first because the list is replaced when the expansion
            // finishes, and refreshList scrolls back to that row.
            case R.id.refresh:
                // expand the playlist
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                Intent intent = null;
                String shareText = null;
                // With a prepared track, the text is the now-playing text wrapped in listening_to,
                // followed by the item's address when it is shareable. Example: now-playing "Song"
                // with a shareable uri gives the listening_to text for "Song", a space, then the
                // uri; the no_track placeholder adds no text, leaving only the uri.
                if ((audioService != null) && (audioService.isPrepared()))
                {
                    shareText = audioService.getNowPlayingText();
                    String listeningTo = "";
                    if ((shareText != null) && (shareText.length() > 0) && (!shareText.equals(getString(R.string.no_track))))
                        listeningTo = getString(R.string.listening_to, shareText);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl()))
                    {
                        if (listeningTo.length() > 0)
                            listeningTo = listeningTo + " ";
                        listeningTo = listeningTo + currentItem.uri;
                    }

                    shareText = listeningTo;
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    shareText = buildListeningText(playlist.getCurrentItem());
                // An empty result falls back to listening_to with the app name for this station.
                if (shareText == null)
                    shareText = "";
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, stationIndex));
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                if (intent != null)
                {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }


    //
    // context menu
    //
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        // Builds the menu only for a valid row; an index outside the playlist gets an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(itemPosition)))
        {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // The group id names the action and the item id carries the row position, so
                // onContextItemSelected reads the track from getItemId and the action from
                // getGroupId. Group 6, track info, needs a non-null item.
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio; notification,
            // alarm and share depend only on their flags.
            if ((ringtoneMenuEnabled) && (hasTelephony()))
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item = null;
        Intent intent = null;
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item came
        // from elsewhere and goes to the parent.
        int itemIndex = menuItem.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
            // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the
            // metadata lookup for trackInfoItem.
            case 6:
                // track info
                if (playlist != null)
                {
                    item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        item.source.isLive();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Groups 1 to 3 set the track as ringtone, notification sound or alarm.
            // System-settings write access comes first; once it is granted, requestWriteAndSet
            // checks storage permission and sets the sound.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestWriteAndSet(1, itemIndex);
                    else
                        requestWriteSettings(1, itemIndex);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestWriteAndSet(2, itemIndex);
                    else
                        requestWriteSettings(2, itemIndex);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestWriteAndSet(3, itemIndex);
                    else
                        requestWriteSettings(3, itemIndex);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String shareText = buildListeningText(item);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppColors.getAppName(this, stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Downloads the track and plays it when ready: a PLAY intent for AudioService carrying
            // the index, playlist id, manager prefix, title and a pending load intent for the
            // saved playlist is wrapped in a PendingIntent and handed to the cache download. Live
            // streams and uncacheable items are skipped.
            case 11:
                // cache the track and play it when ready
                if (playlist != null)
                {
                    item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isCacheable()) && (!item.source.isLive()))
                    {
                        int requestId = RequestCodes.nextRequestCode();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent nextIntent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.PLAY", null, this, AudioService.class);
                        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", itemIndex);
                        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", currentPlaylist.id);
                        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX", Audio300838_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && (!trackTitle.isEmpty()))
                            nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio300838_PlaylistManager.createLoadIntent(this, "Audio300838_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0);
                        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        // With flags 0 the system returns an existing PendingIntent when both
                        // request code and intent match, so each wrapper takes its own code from
                        // RequestCodes.
                        PendingIntent pending = PendingIntent.getService(this, requestId, nextIntent, 0);
                        if (pending != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to
                            // AudioCacheService.
                            if (cacheService != null)
                                cacheService.startDownload(item.uri, false, true, pending);
                            else
                            {
                                intent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", item.uri);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a plain download with no autoplay; like group 11, live streams and
            // uncacheable items are skipped.
            case 12:
                // download the track
                if (playlist != null)
                {
                    item = playlist.getItem(itemIndex);
                    if ((item != null) && (item.isCacheable()) && (!item.source.isLive()))
                    {
                        if (cacheService != null)
                            cacheService.requestDownload(item.uri);
                        else
                        {
                            intent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", item.uri);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // cancel the download
                if ((playlist != null) && (cacheService != null))
                {
                    item = playlist.getItem(itemIndex);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;

            // Groups 14 and 15 both start the row from its beginning through playTrack.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service is playing this playlist and this row is its current
            // track; any other row is ignored.
            case 16:
                // pause
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track of this playlist, playback seeks to 0 and the stored cache
            // progress is reset; for any other row only the cache progress is reset, which needs
            // the cache service. The list is redrawn only when something changed.
            case 18:
                // rewind to the start of the track
                if ((audioService != null) && (playlist != null))
                {
                    boolean handled = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemIndex)))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getEntry(itemIndex), 0);
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getEntry(itemIndex), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent to
            // AudioCacheService when unbound.
            case 19:
                // delete the cached file
                if (playlist != null)
                {
                    item = playlist.getItem(itemIndex);
                    if (item != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item.uri);
                        else
                        {
                            intent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }


    /**
     * Carry a sound request across permission dialogs and the settings screen: type 1, 2 or 3 and
     * the row index, both -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;


    /**
     * Records the request, then sets the sound at once if storage permission is held; otherwise it
     * asks for the permission, first showing the rationale dialog when Android says one is due.
     */
    private void requestWriteAndSet(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                                        // The request type doubles as the permission request code
                                        // (1, 2 or 3), which onRequestPermissionsResult maps back
                                        // to a sound type.
                                        ActivityCompat.requestPermissions(Audio300838.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
        }
        else
        {
            // Permission already held: the sound is set and the pending request cleared. Any type
            // other than 1, 2 or 3 is cleared without doing anything.
            switch (requestType)
            {
                case 1: setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press or
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, listener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the result, so a later request starts from a clean state.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Stores the request, then explains why system-settings write access is needed; confirming
     * opens the system screen and the request resumes in onActivityResult.
     */
    private void requestWriteSettings(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // should show an explanation
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens this app's own entry in the
                                // write-settings screen; the result returns to onActivityResult
                                // with request code 50.
                                intent.setData(Uri.parse("package:" + "com.telririo.slowrockmalaysiamantap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Settings.System.canWrite exists from API 23; on older releases the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
        { return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true; }


    // show track information
    //
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, filled by showTrackInfo and saved across rotation so
     * onPrepareDialog can rebuild the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null only while a lookup is wanted or running; it is saved in the instance state so a
     * restored progress dialog can start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataTask pendingTask;
    /**
     * Address of the last live stream whose lookup failed; isNewHtml refuses it so the same stream
     * is not queried again.
     */
    volatile String lastBadHtml;


    /**
     * Called by the metadata callbacks with a result, LoadResult.empty() or null. The pending task
     * is cleared at once and the dialog work is posted to the main thread, because the UI must not
     * be touched from the caller's thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        pendingTask = null;
        trackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) opens,
                    // so the two never show together.
                    Audio300838.this.removeDialog(3);

                    if ((result == null) || (result == LoadResult.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Track" and song title "Song" give "Track", two line
                        // separators, then "Song"; an empty song title leaves just "Track".
                        String crlf = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // An online value of 0 is reported as offline and any other value as
                        // online; the listener counts and the bitrate follow, one per line.
                        trackInfoShoutcast =
                        getString((result.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + crlf +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those rows;
                    // only title, stream status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is created once by onCreateDialog and filled by onPrepareDialog
                    // every time it is shown.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }


    // The lookup has answered, so a state save no longer restarts it.
    void resetTrackInfoFields()
    {
        pendingTask = null;
        trackInfoItem = null;
    }

    // Another track's info starts at the top.
    void updateTrackInfoViews()
        { trackInfoScrollY = 0; }

    // Dialog 2 is built anew, so showDialog(2) opens it for this track.
    void prepareTrackInfoDialog()
        { removeDialog(2); }


    /**
     * True for any non-null address other than the last failed stream; a null address is never
     * new, so no lookup starts for it.
     */
    private boolean isNewHtml(String url)
    {
        boolean result = ((url != null) && (!url.equals(lastBadHtml)));
        return result;
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 3:
                // Indeterminate progress shown while the metadata task runs; cancelling it stops
                // the task and forgets the item so no info dialog follows.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for onPrepareDialog and state saving.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both OK and cancel clear showingTrackInfo, so a state save after closing
                        // no longer marks the dialog as open.
                        public void onClick(DialogInterface dialog, int whichButton)
                            { showingTrackInfo = false; }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                            { showingTrackInfo = false; }
                    }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
            {
                // Each section below follows one rule: its heading, divider line and text show
                // only when the text is non-empty; otherwise all three are GONE.
                if (trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted rather than applied at once, because the new
                            // text has not been laid out yet and an immediate scroll could be
                            // clamped to the old height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                        { scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Chooses a lookup by source: live streams query stream metadata, assets read their
            // file descriptor, and other tracks read the file at their address. With no item the
            // dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // A stream whose last lookup failed is not queried again; an empty result is
                    // shown straight away.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        AudioLoaderCallback callback = new AudioLoaderCallback()
                        {
                            public void onResult(LoadResult result)
                                { showTrackInfo(item, result); }

                            public void handleError(LoadResult result)
                            {
                                // Recording the failure before showing the empty result makes the
                                // next request for this stream skip the network.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, LoadResult.empty());
                            }
                        };

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                        pendingTask = task;
                        // The task runs off the UI thread; its callback passes the result to
                        // showTrackInfo, which posts back through handler.
                        task.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, LoadResult.empty());
                }
                else
                {
                    trackInfoItem = item;
                    AudioLoaderCallback callback = new AudioLoaderCallback()
                    {
                        public void onResult(LoadResult result)
                            { showTrackInfo(item, result); }

                        // Unlike the stream path, a failed file lookup passes null, which
                        // showTrackInfo treats like an empty result.
                        public void handleError(LoadResult result)
                            { showTrackInfo(item, null); }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;

                        try
                        {
                            String filePath = item.uri;
                            // Restored after a rotation, the lookup may run before an expandable
                            // playlist is loaded again: then the folder is the one its id names.
                            String folder = (playlist != null) ? playlist.folder : "Audio300838";
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Audio300838" and uri "track.mp3" open "Audio300838/track.mp3"; a
                            // null or empty folder leaves the uri unchanged.
                            if ((folder != null) && (!"".equals(folder)))
                                filePath = folder + "/" + filePath;

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException e) { e.printStackTrace();
                            pendingTask = null; trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    public void run()
                                        { showTrackInfo(item, null); }
                                });
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else
            if (handler != null)
                handler.post(new Runnable()
                {
                    public void run()
                        { removeDialog(3); }
                });
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with access granted the stored request continues
        // through requestWriteAndSet, which still has to check storage permission; without it the
        // request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                    requestWriteAndSet(pendingRequestType, pendingTrackIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony()
    {
        // "phone" is the telephony service name. A missing manager counts as having telephony; a
        // device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, does not.
        TelephonyManager telManager = (TelephonyManager)getSystemService("phone");
        boolean result = ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return result;
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone has a phone to ring; the first failing check
     * shows its own toast.
     */
    private void setSoundForTrack(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    if (!item.source.isLive())
                    {
                        // The ringtone type needs telephony; notification and alarm sounds are
                        // allowed on any device.
                        if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService, whose outcome is broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }


    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; setSoundForTrack receives only those three.
     */
    private String getTypeLabel(int type)
    {
        String result;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }


    // builds the share text: title (album, artist, year), followed by the track address for remote tracks
    //
    private String buildListeningText(AudioItem item)
    {
        String listeningTo;

        listeningTo = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Examples: title "T" with album "A" and year "Y" gives "T (A, Y)"; with only
                // artist "R" it gives "T (R)"; with none of the three the title stays "T".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;

                    title += ")";
                }
                // The address is added after a space only for items whose address can be shared.
                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                listeningTo = title;
            }
            else
            {
                // With no title, the address alone is used, and an item with neither gives an
                // empty string.
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    listeningTo = item.uri;
            }
        }
        // An empty text stays empty, so that callers share the station name instead.
        if (listeningTo.length() > 0)
            listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }


    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and resumes from the current index, 0 when
            // there is no playlist. Unlike playTrack it leaves auto-advance as it is.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist it moves to the previous track; otherwise only
            // the highlighted current row moves and the list is redrawn, with no sound.
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same rule as prev: the service advances when it plays this list, otherwise the
            // playlist moves its own index with reason MANUAL.
            if (isPlayingPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the stored mode rather than the
            // playlist's.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with its
            // own toast.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // player service
    //
    private boolean showShareAction = true;
    /**
     * Set by playerConnection and cleared only in onDestroy; it is null until the asynchronous
     * bind from onStart completes.
     */
    private AudioService audioService;
    /**
     * Refreshes the seek bar and current time from the service. A position of -1 means unknown and
     * is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself every 1000 ms only while the service is playing; a pause or
                    // stop ends the chain until updatePlayerUi posts it again.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio300838.this.progressUpdater, 1000);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    //
    // service connection and cache
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns service broadcasts into screen updates. Every action is ignored unless the service
         * is playing this same playlist, so another playlist's progress never moves this seek bar.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean samePlaylist = isPlayingPlaylist();
            if (!samePlaylist)
                return;

            if ("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.STATE");
                intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlaybackState. Enum.valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Preparing shows the pause button and resets the position to 0:00 before the
                    // track loads.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused swaps back to the play button and starts blinking the current time.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    // Stopped looks the seek bar up again, since onStop may have cleared it,
                    // resets time and buttons, and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position comes in the SEEK_POSITION extra, 0 when absent.
                    int seekPosition = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped, unless the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState currentState = audioService.getPlaybackState();
                    switch (currentState)
                    {
                        case Stopped:
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                nowPlayingText = "";
                            break;
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title; an intent without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    //
    // refreshes the cache state of every track in the playlist
    //
    final class CacheSyncTask extends AsyncTask
    {
        Audio300838 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updatedCache = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // When caching is not allowed, every file counts as missing below: a cached entry
                // loses its flag and a DOWNLOADED entry returns to NONE.
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowAutoStart = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for its
                    // current track in the matches comparison.
                    AudioItem currentAudio = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isCurrentPodcast = track.matches(currentAudio);

                            if (activity.cacheService.containsEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file has gone, or whose caching is now
                                // disallowed, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = ((allowCache) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        updatedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = ((allowCache) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    if (fileExists)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updatedCache = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued tracks are handed to the download queue only when
                                // auto-start downloads are allowed, and never for live streams.
                                if ((allowAutoStart) && (cacheStatus == CacheItem.CacheState.QUEUED))
                                {
                                    if (track.isCacheable())
                                    {
                                        // queue the track in the cache service
                                        if (!track.source.isLive())
                                            activity.cacheService.requestDownload(track.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing becomes STOPPED.
                                    if ((!samePlaylist) || (!isCurrentPodcast))
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updatedCache = true;
                                    }
                                }
                            }

                            // The track the service is on is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused.
                            if (samePlaylist && isCurrentPodcast)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    updatedCache = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String url = track.uri;

                            if (activity.cacheService.containsEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = ((allowCache) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        updatedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = ((allowCache) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()));
                                    if (fileExists)
                                        activity.cacheService.setFlag(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatedCache);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when some entry changed and the task was not cancelled.
            boolean updatedCache = ((Boolean)result).booleanValue();
            if ((!isCancelled()) && (updatedCache) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {}
    }


    //
    // playlist manager
    //
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the playlist manager's results. A loaded or expanded list replaces the
         * activity's playlist, takes the stored modes, is synced with the service and redrawn;
         * NOT_LOADED falls back to a full expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because the comparison must be
                // with the old list; a service with no playlist counts as the same.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio300838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    // The service gets the new list only when it had none or was on the old
                    // version of this playlist, and restarts position from 0.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    // A paused service on this list restarts the time blink, which the list swap
                    // does not keep.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlink();
                }
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist
                expandPlaylist();
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without the save, since the expansion was asked to
                // save; the refresh animation stops whether or not a new list came back.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio300838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            { }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS");
                if (errorMessage != null)
                {
                    // The status extra must name a PlaylistStatus constant; valueOf throws on any
                    // other name. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * All three are null while the screen is stopped; onStart creates them and onStop unregisters
     * and clears them.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Binds the cache service: its binder exposes the service instance, which then switches to the
     * shared audio_cache.dat and merges this screen's Audio300838_cache.dat into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
            cacheBound = true;

            cacheService.changeCache("audio_cache.dat");

            cacheService.loadForMerge("Audio300838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flags are reset on disconnect; cacheService keeps its last value.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * -1 until onCreate resolves it through AppColors.
     */
    int stationIndex = -1;
    private int accentColor = -536870913, dimColor = -536870913, swatchColor;
    /**
     * One toast is reused, so rapid mode changes replace the visible text instead of queueing
     * toasts.
     */
    private Toast mToast = null;
    boolean showingTrackInfo;
    /**
     * serviceBound is true once playerConnection has the service; bindingPending covers the time
     * between bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Each flag gates both adding an entry in onCreateItemContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // playback controls
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also when that item was removed.
     */
    private MenuItem refreshItem;
    private boolean needRefresh;
    /**
     * The list on screen; after playerConnection adopts the service's list, it is the same object
     * the service plays from.
     */
    private Playlist playlist;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters; titleView and seekBar are cleared in onStop and found again
     * on next use.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * Last title text shown, kept even when no view exists; it is saved across rotation and
     * compared against no_track to decide whether to refresh or blank the title.
     */
    private String statusText;

    /**
     * Starts toggling the current-time label; stopBlink undoes it.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the blink and forces the time visible, since the timer may stop in its hidden phase.
     * Nothing happens while the time label has not been looked up yet.
     */
    private void stopBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the bound AudioService and reconciles playlists: when the service holds a non-empty
     * version of this playlist, the activity adopts that object so both share one current index;
     * when the service holds none, it gets this list. Pending auto-play requests run here.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder)binder).service.get();
            serviceBound = true;

            updatePlayerUi();
            // A service already paused on this playlist shows the blinking time at once.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlink();

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0))
                {
                    // Adopting the service's list keeps the row it is playing highlighted; the
                    // adapter is switched to the same object.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // An empty or missing service list takes this screen's list, starting at
                    // position 0 with auto-advance off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }

                // Unlike refreshList, the request here plays whatever the service is doing, and
                // both requests are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Icons are set from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    // blinking effect
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Expands the refresh item's action view when the item exists; otherwise
     * startProgressWhenReady defers the request to onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }


    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }


    /**
     * Rebuilds the player controls from the service. When the service plays this playlist, the
     * seek bar is enabled, sized and wired for seeking; otherwise every control is reset to the
     * no_track state and the rows are redrawn.
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The seek bar's maximum is the service's duration, so progress and seeking
                    // use the same units as getPosition and seekTo.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service when no title view is cached, no text
                    // was shown yet, or it still reads no_track; a title set by a broadcast is
                    // kept.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00 as the total.
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Starts the once-per-second progress chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; progress set from code does not call seekTo.
                        if ((fromTouch) && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            }
            else        // not playing playlist
            {
                // Not this playlist: the seek bar is disabled and zeroed, the buttons show play,
                // both times read 0:00 and the title reads no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Asks the manager to load Audio300838_playlist.json if it is no older than maxAge ms. The
     * answer is handled by PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // load playlist
        //
        Intent nextIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.LOAD", null, this, Audio300838_PlaylistManager.class);

        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300838_playlist.json");
        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(nextIntent);
    }


    /**
     * Registers the current list with the manager before sending SAVE, so the manager has it when
     * the intent arrives; a null playlist is passed on as it is.
     */
    private void savePlaylist()
    {
        // save playlist
        //
        Intent nextIntent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300838.PlaylistManager.action.SAVE", null, this, Audio300838_PlaylistManager.class);

        nextIntent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300838_playlist.json");

        Audio300838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(nextIntent);
    }


    // hands the list to the audio service, keeping the service's current track when it plays the same playlist
    //
    private void syncPlaylist(final Playlist list)
    {
        // Does nothing until the service is connected and a list is given. Callers pass the
        // playlist field itself, so comparing the service's list with playlist here is comparing
        // it with list.
        if ((audioService != null) && (list != null))
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.initialize();

                // An equal list needs no index recovery; only the playback state is copied.
                if (!serviceList.isEqualTo(playlist))
                {
                    // A different playlist altogether is left alone, and the service keeps playing
                    // its own list.
                    if (!serviceList.isSamePlaylist(list))
                        return;

                    // The service list's index is trusted only if it still points at the item
                    // being played; otherwise the playing item is searched in the new list, first
                    // as an item, then by address. Example: the playing item was at 4 and the new
                    // list holds it at 6, so index 6 is chosen.
                    int currentIndex = serviceList.getCurrentIndex();
                    if ((currentIndex == -1) || (!AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = list.indexOf(serviceItem);
                            if (currentIndex == -1)
                                currentIndex = list.indexOfUri(serviceItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // An index that is -1 or out of range leaves the new list's index unchanged.
                    if (list.isValidIndex(currentIndex))
                        list.setCurrentIndex(currentIndex);
                }
                list.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or holds a version of this playlist; the list
            // is handed over with position 0.
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }


    /**
     * Shows pause only when the service is playing this playlist, otherwise play; exactly one of
     * the two is visible.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPauseButton = ((playing) && (isPlayingPlaylist()));
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * SHUFFLE keeps the current drawable in the accent color; SEQUENTIAL, and any other mode,
     * restores the shuffle drawable and dims it.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK shows the repeat-one icon in the accent; ALL_TRACKS shows the repeat icon in the
     * accent; OFF shows the repeat icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String textToDisplay)
    {
        if ((textToDisplay != null) && (textToDisplay.length() > 0))
        {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null)
            {
                mToast.setText(textToDisplay);
                mToast.show();
            }
        }
    }

    /**
     * Looks the label up once and keeps it; a missing label makes this a no-op.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Same lazy lookup for the current-time label, which the blink timer also shows and hides.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }


    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
}
