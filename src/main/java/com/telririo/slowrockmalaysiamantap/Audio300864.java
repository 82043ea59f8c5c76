/*
 * Plays a playlist built from resource arrays: the screen lists the tracks in a RecyclerView,
 * drives AudioService through start intents and a bound reference, and shows position, status and
 * mode icons while the service holds this screen's playlist. onCreate either builds the playlist
 * at once or, when the track arrays call for expansion, asks Audio300864_PlaylistManager to load,
 * expand or save a JSON copy, and the outcome comes back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so broadcast-driven UI updates happen only between
 * those two calls. Shared state lives in fields such as currentPlaylist, audioService and the
 * pending-permission pair. Row context menus send ringtone actions through a write-settings check,
 * then a storage permission request, then SetRingtoneService.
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
 * The activity is its own listener three ways: the control buttons report to onClick, and the
 * PlaylistAdapter reports row taps to onItemClick and row long-presses to onCreateItemContextMenu,
 * all with the row position.
 */
public class Audio300864 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker instance serves every instance of this activity for the whole
     * process.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than code, so changing
        // the parent list needs no change here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio300864_activity_title);
    }

    private static boolean enabled = true;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //================================================================

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Holds the last real background color from the toolbar swatch; it is only written, when a
     * swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppColors.getStationIndex, and the
     * share paths pass it to AppColors.getAppName for the fallback text.
     */
    int colorScheme = -1;

    /**
     * Called by the base activity once toolbar colors are known; -1 in either argument means that
     * color is not available.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // With no background color the controls bar keeps its layout color, but the text color is
        // still applied below.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            // The cast assumes the view with id music_controls, found after the stub in onCreate
            // has been inflated, is a LinearLayout; if no such view exists nothing is tinted.
            LinearLayout mediaControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (mediaControlsLayout != null)
                mediaControlsLayout.setBackgroundColor(toolbarColor);
        }
        // Runs in both branches, so a swatch with only a text color still recolors the controls.
        applyColors(textColor);
    }

    /**
     * Picks activeColor from the given text color, or from the toolbar theme's text color when
     * given -1, then derives inactiveColor from the theme, and tints every control: play, pause,
     * prev, next, title and both time labels get activeColor, while shuffle and repeat start in
     * inactiveColor. If textColor is -1 and no toolbar theme is set, activeColor keeps its
     * previous value, which is 0xDFFFFFFF before the first call.
     */
    private void applyColors(int textColor)
    {
        // -1 is the caller's sign for "no swatch color"; onCreate passes it so the first tint
        // comes from the theme alone.
        if (textColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // Without a toolbar theme, inactive equals active, so shuffle and repeat look the same
        // whether their modes are on or off.
        inactiveColor = activeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, theme), activeColor);
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null)
        {
            // SRC_IN paints the icon's own shape in the given color and keeps its transparency, so
            // any drawable color is replaced.
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            // Shuffle and repeat are drawn as "off" here; updateShuffleIcon and updateRepeatIcon
            // switch them to activeColor when their mode is on.
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    //=================================================================
    // Event tracking

    private static String getEventName()
    {
        // For the type "Audio" this yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same literal feeds getEventName, so both analytics strings stay in step.
        return "Audio";
    }

    //============================================
    // Fields

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceReceiver, ringtoneReceiver and playlistManagerReceiver are created and
     * registered in onStart and unregistered and set to null in onStop; a null field means that
     * receiver is not registered, which is what onStart tests.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The list the adapter shows. onCreate builds it for a plain playlist; otherwise it stays null
     * until PlaylistManagerReceiver takes the manager's loaded playlist, and onServiceConnected
     * may replace it with the service's own copy when both are the same playlist.
     */
    private Playlist currentPlaylist;
    private AudioLoaderTask audioLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Remembers which context action waits for a permission (1 ringtone, 2 notification, 3 alarm)
     * and, in pendingTrackIndex, for which row; -1 in either means nothing is pending, and both
     * are always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Set Ringtone items
    private boolean showRingtone = true;
    /**
     * These flags gate the context menu entries and their handlers, and showShareMenu decides
     * whether the share item stays in the options menu; all start true and nothing here changes
     * them.
     */
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;

    // Seek bar
    private SeekBar seekBar;
    /**
     * serviceBound is set only in onServiceConnected and serviceBinding only when bindService is
     * called, so after a connection both are true; onStop clears both, and onStart binds only when
     * both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Buttons
    private ImageButton playButton;
    /**
     * Play and pause are cached once found and are shown one at a time by updatePlayPauseButtons.
     */
    private ImageButton pauseButton;

    // UI
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Scroll offset of the track info dialog; it is saved in the bundle and applied again by
     * onPrepareDialog through a posted scrollTo, and each new track resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and always null for a playlist that
     * is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and it survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists, as only they can be refreshed; it decides whether the
     * refresh item stays in the menu.
     */
    private boolean needRefreshAction;

    /**
     * Default tint used until applyColors resolves the theme or toolbar colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Configuration change
    boolean showingTrackInfo;
    /**
     * The text shown in the track info dialog, filled by fillTrackInfo and stored in the bundle so
     * the dialog shows the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirrors what setStatusText last put in the title view, so checks such as "is it the no_track
     * text" can be made without reading the view.
     */
    private String statusText;
    /**
     * Set when the activity is handing over state for recreation and cleared in onPause.
     */
    private boolean configChanging;

    // Blink
    private boolean blinkOn = false;

    //==================================================================
    // AsyncTask and Handler

    private final Handler handler = new Handler();

    //==================================================================
    // Rotation
    private int rotation = -1;

    //=======================================================================
    // Autoplay
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    //==============================================================================
    // Main Activity methods

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The RecyclerView and its manager are assumed present from onCreate on; other methods call
     * recycler.getAdapter() without a null check on recycler.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    // Maximum age of a saved playlist before it is reloaded
    private static final long MAX_PLAYLIST_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, while the
     * permission codes 1 to 3 come back through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and listeners, restores dialog and menu state from the bundle, then obtains
     * the playlist: built at once when the arrays need no expansion, otherwise requested from the
     * playlist manager unless the manager is already busy. Binding and receivers come later in
     * onStart, so nothing here can react to the service yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);

        // Toolbar - set title if present
        setToolbarTitle(R.string.Audio300864_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID below keeps the inflated root's
        // own id, so later lookups by the ids inside that layout find the real controls.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null)
        {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id set in its own layout instead of taking
            // the stub's id.
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflated = controlsViewStub.inflate();
            if (inflated == null)
                controlsViewStub.setVisibility(View.GONE);
        }

        // Play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Listeners are attached only to buttons that exist, so a layout without one of the
        // controls still works.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Prev button
        ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
        if (prevImageButton != null)
            prevImageButton.setOnClickListener(this);

        // Next button
        ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
        if (nextImageButton != null)
            nextImageButton.setOnClickListener(this);

        // Shuffle mode button
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null)
            shuffleImageButton.setOnClickListener(this);

        // Repeat mode button
        ImageButton repeatImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImageButton != null)
            repeatImageButton.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that item changes never alter its own size, so it
        // can skip a full relayout on notifyDataSetChanged.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate call on the same instance would keep the value.
        if (colorScheme == -1)
        {
            colorScheme = AppColors.getStationIndex(this);
        }

        // True when the restored state shows the info dialog was open or a lookup was still
        // pending; it makes the playlist request below ask for a maximum age of 0 instead of 24
        // hours.
        boolean getTrackInfo;
        if (savedInstanceState != null)
        {
            // Configuration change
            getTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getTrackInfo;
            // The last stream URL whose metadata page was judged bad; hasNewHtml compares against
            // it to skip a lookup.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the "getting info" dialog was up; when the activity
            // restores that managed dialog, onPrepareDialog starts the lookup again for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            // Menu
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored here, but overwritten below when the manager is idle, since isExpandable is
            // then asked again.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            getTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Auto-play a track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the playlist manager is already busy, don't start another load here
        if (!Audio300864_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and files arrays alone, so the choice is the same on
            // every start.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio300864_track_types,
                    R.array.Audio300864_track_files);
            if (playlistExpandable)
            {
                // Load the file, expand if necessary
                needRefreshAction = true;
                // Normally a saved playlist up to 24 hours old (86,400,000 ms) is asked for; 0 is
                // passed instead when track info was showing or pending.
                long maxAgeMillis = MAX_PLAYLIST_AGE_MILLIS;
                if (showingTrackInfo || getTrackInfo)
                    maxAgeMillis = 0;
                requestPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Create the playlist and assign it to the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id and ownerName must stay the same as in expandPlaylist, because
                // playlist comparisons elsewhere treat both lists as one.
                expander.id = "Audio300864/playlist_784207_647284_300864";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio300864_track_files,
                        R.array.Audio300864_track_titles,
                        R.array.Audio300864_track_descriptions,
                        R.array.Audio300864_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.playbackOrder = getPlaybackOrder();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerName = this.getClass().getName();
                // updateAdapter attaches the list at once; with the service usually not yet bound,
                // any auto-play waits for onServiceConnected.
                currentPlaylist = trackExpander.build();
                updateAdapter();
            }
        }
        else
        {
            // We are either loading or expanding
            if (savedInstanceState == null)
            {
                // Both flags get the same answer, so the refresh item appears only when the
                // playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio300864_track_types,
                        R.array.Audio300864_track_files);
            }

            // The spinner request is only recorded here, since the menu does not exist yet;
            // onCreateOptionsMenu starts it.
            if (Audio300864_PlaylistManager.isExpanding(this))
            {
                 startRefreshAnimation(); // We may get stopped before expansion is complete
            }
        }

        // Volume keys adjust the music stream on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Passing -1 takes the text color from the toolbar theme; a later swatch callback may
        // recolor with a real color.
        applyColors(-1);
    }

    //============================================
    // Lifecycle Management

    @Override
    protected void onStart()
    {
        // Reads the player type, binds AudioService if no bind is active or pending, registers the
        // receivers that are not registered, and refreshes the now-playing area. The receivers
        // exist from here until onStop.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // arrives later on the main thread and fills audioService.
            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if the field is null, which onStop
        // guarantees after an unregister, so a receiver is never registered twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects audioService is usually null, so this shows the "no track"
        // state; onServiceConnected calls it again with real data.
        updateNowPlaying();
    }

    /**
     * On a return to the screen, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion and skips the rest, SAVED asks for the saved copy
     * with the 24-hour age limit, and any other status leaves things as they are.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio300864_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(MAX_PLAYLIST_AGE_MILLIS);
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

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and current track every time the screen loses focus, so
        // updateAdapter can scroll back to listIndex later.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so two
        // writes of the same file are not started together.
        if (playlistExpandable && !Audio300864_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToStorage();
        }

        // The cache sync task reads activity fields, so it is cancelled before the service
        // references go away.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too. serviceBinding is cleared
        // together with serviceBound so that the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these cached views makes later calls look them up again; a null seekBar also
        // makes progressRunnable stop rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running metadata lookup and forgets the pending item, so no callback tries
        // to show a dialog for a destroyed activity.
        if (loadingTask != null)
        {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingItem = null;
        // A paused track's blink would otherwise keep ticking after the screen is gone.
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, track info, menu and status state that onCreate reads back under the same
     * keys; super runs first, which also saves the managed dialogs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored only when a lookup is pending, since onCreate treats the mere presence of this
        // key as "restart the lookup".
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open and inflated; otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    //====================
    // Playlist manager

    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // Asks the manager to load the JSON file if it is no older than maxAgeMillis; the answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, on which
        // PlaylistManagerReceiver starts expandPlaylist.
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.action.LOAD", null, this, Audio300864_PlaylistManager.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300864_playlist.json");
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean playlistExpandable;

    /**
     * Starts a full expansion: an empty playlist with the same id, owner and modes is handed to
     * the manager first, then the resource array ids go with the EXPAND intent. The result arrives
     * as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner started
     * here.
     */
    private void expandPlaylist()
    {
        // Call the service to expand the playlist and save it to local storage
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio300864_PlaylistManager.class);

        // Create an empty playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio300864/playlist_784207_647284_300864";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = this.getClass().getName();
        // Set before startService so the manager already holds a playlist carrying this id and
        // these modes when it handles the intent.
        Audio300864_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300864_track_files);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300864_track_titles);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300864_track_descriptions);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300864_track_types);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300864_playlist.json");
        // With this flag the expanded list is written to the same file that requestPlaylistLoad
        // reads.
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the spinning wheel
        startRefreshAnimation();
    }

    /**
     * The playlist travels through a static setter rather than the intent, so it is set before the
     * SAVE request is started.
     */
    private void savePlaylistToStorage()
    {
        // Call the service to save our playlist to local storage
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.action.SAVE", null, this, Audio300864_PlaylistManager.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300864_playlist.json");
        Audio300864_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, scrolls to the
     * saved listIndex (0 if none), then handles a pending auto-play. Auto-play needs both a
     * playlist and the service; without them it returns early and leaves autoPlayTrack for
     * onServiceConnected.
     */
    private void updateAdapter()
    {
        if (recycler == null)
            return;
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio300864));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        // listIndex comes from the activity's own preferences file written by savePlaybackState,
        // not from the file behind getPrefs.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (currentPlaylist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean isThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            // && binds tighter than ||, so this reads "stopped, or paused on another playlist".
            // For example, a player paused on this same playlist is left alone, so the user's
            // paused track is not replaced.
            if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
            {
                playTrack(autoPlayTrack);
            }
            // Cleared whether or not the track was played, so a request is acted on at most once.
            autoPlayTrack = -1;
        }
        else
        {
            if (!autoPlayFirst)
                return;
            boolean isThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist)
            {
                playTrack(0);
            }
        }
        // Reached in both branches, so after any decision the first-track request is dropped too.
        autoPlayFirst = false;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the adapter's "no position", are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the tapped track as current, then, if the adapter has an item there and the service is
     * known, gives the service this playlist and sends a PLAY intent with the index. The service
     * is told not to auto-advance, and playback starts from position 0.
     */
    private void playTrack(int position)
    {
        // Highlight selected track
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);
        // The item is taken from the adapter rather than the playlist, so a position the adapter
        // cannot resolve plays nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            // Set the playlist on the audio service and start playing it
            audioService.setPlaylist(currentPlaylist);
            // startPosition 0 makes the chosen track begin at its start rather than at a
            // remembered offset.
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio300864.this, audioService.getClass());
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", position);
            startService(intent);
            // Setting the cached title view to null makes the next status update look it up again
            // and treat the text as unset.
            trackTitleView = null; // Force lookup of the title view again
            // When the binding was lost but a service reference remains, the same intent is used
            // to bind again; onServiceConnected then refreshes the screen.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * A named file, so shuffle and repeat modes stay under
     * "com.telririo.slowrockmalaysiamantap.AudioActivity" no matter which activity class reads
     * them.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.telririo.slowrockmalaysiamantap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon, stores the
     * constant name under REPEAT_MODE, and shows msg as a toast when it is not empty; menu items
     * pass null, so only the button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode called right after reads the new
                // value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Sets the playback mode on the local playlist and on the service's playlist, shuffling each
     * when SHUFFLE is chosen, then updates the icon and stores the mode name under PLAYLIST_MODE.
     * When there is no local playlist the service's list is always shuffled.
     */
    private void setPlaybackOrder(Playlist.PlaylistMode playbackOrder, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.playbackMode = playbackOrder;
            if (playbackOrder == Playlist.PlaylistMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // The service's list may be a different playlist from the local one, so it gets the mode
        // on its own.
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackMode = playbackOrder;
            if (playbackOrder == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean shouldShuffle = true;
                if (currentPlaylist != null)
                    shouldShuffle = !servicePlaylist.hasSameTracks(currentPlaylist); // We don't need to reshuffle the same list
                if (shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playbackOrder);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Returns the stored REPEAT_MODE, or OFF when nothing is stored; only when no preferences
     * object is available does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // REPEAT_MODE must hold a RepeatMode constant name; Enum.valueOf throws
            // IllegalArgumentException for any other text.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null)
        {
            // Prefs first, then playlist, then service
            if (currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored PLAYLIST_MODE first, SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaylistMode getPlaybackOrder()
    {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            // The same rule applies here: PLAYLIST_MODE must hold a PlaylistMode constant name.
            playlistMode = Playlist.PlaylistMode.valueOf(mode);
        }
        if (playlistMode == null)
        {
            // Prefs first, then playlist, then service
            if (currentPlaylist != null)
            {
                playlistMode = currentPlaylist.playbackMode;
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaybackMode();
            }
            else
            {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Writes three values to the activity's own preferences: the first fully visible row as
     * listIndex, and, with a playlist, its playback state name and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible (for example an empty list), which is stored as 0
            // so the scroll-back goes to the top.
            int currentTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentTrackIndex == -1)
                currentTrackIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentTrackIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and trims it: the share item is either forced onto the toolbar as
     * an icon or removed, and the refresh item is kept only for expandable playlists, where a
     * spinner request waiting in startProgressWhenReady is honored now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The inner null test repeats the outer one, so the icon is always set when the item
        // exists.
        if (showShareMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // So it will show up as an icon instead of text
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem is captured here because startRefreshAnimation and stopRefreshAnimation need
        // the live menu item.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh); // No refresh for non-JSON playlist
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens, so they
     * follow changes made with the shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL counts as shuffle on.
                int checkedId = (getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                // Defaults to "off" so an unexpected mode still leaves one entry checked.
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId())
        {
            // The scroll state is saved before expanding because the expanded list replaces the
            // adapter's playlist and updateAdapter scrolls back to listIndex.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Repeat items count as handled only with a playlist; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    // Repeat current item
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    // Repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    // No repeat
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so after changing the mode the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
            {
                // Stop
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio300864.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                String msg = "";
                // Builds the share text from the player when it has a prepared track; otherwise
                // from the list's current track through describeItem; and falls back to "listening
                // to" plus the app name. For example, now playing "Song" with a shareable uri u
                // gives listening_to("Song") followed by " u".
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    msg = describeItem(currentPlaylist.getCurrentItem());
                }

                // Make sure we have something to share
                if (msg.length() == 0)
                {
                    // The player branch produced nothing, there is no current track, or the
                    // current track has neither title nor uri.
                    msg = getString(R.string.listening_to, AppColors.getAppName(this, colorScheme));
                }

                Intent showIntent = new Intent(Intent.ACTION_SEND);
                showIntent.setType("text/plain");
                showIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(showIntent);
                handled = true;
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * True only when the service exists and holds this screen's playlist as judged by
     * isSamePlaylist; the UI updates and prev/next routing depend on it.
     */
    private boolean isCurrentPlaylistActive()
    {
        if (audioService == null || currentPlaylist == null)
            return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return currentPlaylist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Builds the row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected reads back; an invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Ensure we have something to work with
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;

        // Add context menu items for the adapter item at position
        AudioItem item = currentPlaylist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Show track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony; notification and alarm sounds are
        // offered on any device.
        if (showRingtone && isPhoneDevice())
        {
            // Set Ringtone
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotification)
        {
            // Set As Notification Sound
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarm)
        {
            // Set As Alarm Sound
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShare)
        {
            // Share Link
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the action from the group id and the row from the item id; handled groups return
     * true, anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent requestIntent = null;
        int id = item.getItemId();
        // An item id of -1 carries no row, so it cannot belong to the per-row entries.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 4 and 6 are added in onCreateItemContextMenu. The other group numbers share the
        // same item-id-as-position rule.
        switch (item.getGroupId())
        {
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: // Track info
            {
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(id);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Both group numbers play the row, the same path as a tap.
            case 14: // Start playing track
            case 15:
            {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The pause intent is sent only when the row is the current track of the playlist the
            // service is playing.
            case 16: // Play/Pause
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id));
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio300864.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Downloads the track and plays it once cached: the play request is packed into a
            // PendingIntent, handed to the cache service directly when bound or sent in a DOWNLOAD
            // intent otherwise. Live streams and items that are not cacheable are skipped.
            case 11: // Cache and play
            {
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.nextRequestCode().
                        // With flags 0, Android returns an existing PendingIntent that matches on
                        // action, component and request code, and extras do not count in that
                        // match. A shared code would make a second cache-and-play reuse the first
                        // track's intent.
                        int cacheAndPlayRequestCode = RequestCodes.nextRequestCode();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = currentItem.title;
                        // Play intent
                        Intent playIntent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.PLAY", null, Audio300864.this, AudioService.class);
                        playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX", Audio300864_PlaylistManager.getActionPrefix());
                        // Title passed to set now playing
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TITLE", trackTitle);

                        // Playlist load intent
                        Intent loadIntent = Audio300864_PlaylistManager.createLoadIntent(Audio300864.this, "Audio300864_playlist.json");
                        // The load intent travels inside the play intent as its own PendingIntent
                        // with its own fresh request code, so it never matches the play
                        // PendingIntent.
                        playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio300864.this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        // Pending intent
                        PendingIntent cachePendingIntent = PendingIntent.getService(Audio300864.this, cacheAndPlayRequestCode, playIntent, 0);
                        if (cachePendingIntent != null)
                        {
                            // Cache request
                            if (audioCacheService != null)
                            {
                                // A bound cache service takes the request by direct call; without
                                // one, the same request goes as a DOWNLOAD intent through the
                                // application context.
                                audioCacheService.startDownload(currentItem.uri, false, true, cachePendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, Audio300864.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same checks as cache-and-play, but no play intent is attached and AUTOPLAY is false.
            case 12: // Cache without playing
            {
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null && currentItem.isCacheable() && !currentItem.source.isLive())
                    {
                        // Start caching
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(currentItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, Audio300864.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel Cache
            {
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null)
                    {
                        // Stop caching
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }
            case 17: // Stop
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id));
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);

                        // Stop
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio300864.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets the saved progress for the row; for the track now playing it also seeks to 0,
            // and the list is redrawn when anything changed.
            case 18: // Reset
            {
                if (audioService != null && currentPlaylist != null)
                {
                    boolean redrawRecycler = false;
                    boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(id));
                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        // Seeking is done only for the current track, since other rows are not
                        // loaded in the player.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(currentPlaylist.getEntry(id), 0);
                        redrawRecycler = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getEntry(id), 0);
                        redrawRecycler = true;
                    }

                    if (redrawRecycler)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletion goes through the bound service when available, otherwise as a DELETE
            // intent.
            case 19: // Delete cached file
            {
                if (currentPlaylist != null)
                {
                    AudioItem currentItem = currentPlaylist.getItem(id);
                    if (currentItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE", null, Audio300864.this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Ringtone, notification and alarm all follow one chain: the system write-settings
            // permission first, then external storage, then startSetRingtone; the group number is
            // carried through as the request code.
            case 1: // Set Ringtone
            {
                // Check permission if necessary
                if (showRingtone)
                {
                    if (canWriteSettings())
                        requestWriteStorage(1, id);
                    else
                        requestWriteSettings(1, id);
                }
                break;
            }

            case 2: // Set As Notification Sound
            {
                if (showNotification)
                {
                    if (canWriteSettings())
                        requestWriteStorage(2, id);
                    else
                        requestWriteSettings(2, id);
                }
                break;
            }

            case 3: // Set As Alarm Sound
            {
                if (showAlarm)
                {
                    if (canWriteSettings())
                        requestWriteStorage(3, id);
                    else
                        requestWriteSettings(3, id);
                }
                break;
            }

            // Shares describeItem's text for the row, or "listening to" plus the app name when it
            // is empty, through a plain text chooser intent.
            case 4: // Share link
            {
                if (showShare)
                {
                    if (this.currentPlaylist != null)
                    {
                        AudioItem itm = this.currentPlaylist.getItem(id);
                        if (itm != null)
                        {
                            String text = describeItem(itm);
                            // describeItem returns "" for a track with neither title nor uri.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppColors.getAppName(this, this.colorScheme));
                            requestIntent = new Intent(Intent.ACTION_SEND);
                            requestIntent.setType("text/plain");
                            requestIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (requestIntent != null)
                        startActivity(requestIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group ends here, even when its guards skipped all work.
        return true;
    }

    /**
     * Second step of the set-sound chain. It remembers code and index, and then runs at once when
     * storage access is granted; otherwise it asks for the permission, showing an explanation
     * dialog first when Android asks for one. For example, code 2 with index 5 on a granted device
     * calls startSetRingtone(5, TYPE_NOTIFICATION) and clears the pending pair.
     */
    private void requestWriteStorage(int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        // The permission answer arrives in onRequestPermissionsResult under the request code,
        // which is the same 1 to 3 used here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The explanation dialog only prepares the request; the OK button sends it, and Cancel
            // or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio300864.this.pendingRequestCode = -1;
                        Audio300864.this.pendingTrackIndex = -1;
                    }
                };

                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed,
                                // which still equals code unless something cleared it in between.
                                ActivityCompat.requestPermissions(Audio300864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio300864.this.pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                Audio300864.this.pendingRequestCode = -1;
                                Audio300864.this.pendingTrackIndex = -1;
                                break;
                            default:
                                Audio300864.this.pendingRequestCode = -1;
                                Audio300864.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
        else
        {
            // Codes other than 1 to 3 do nothing, but still clear the pending pair below.
            switch (code)
            {
                case 1: // Ringtone
                {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: // Notification
                {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: // Alarm
                {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and a dismissal
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resumes the set-sound action for request codes 1 to 3 when the first result is a grant,
     * using the row remembered in pendingTrackIndex; an empty result array, as after an
     * interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // Ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: // Notification
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: // Alarm
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes passed to the superclass, so a stale row is
        // never reused.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step of the set-sound chain on devices that need it: explains the need, and on OK
     * opens the system screen where the user allows this app to change system settings. The answer
     * is read in onActivityResult.
     */
    private void requestWriteSettings(int code, int index)
    {
        pendingRequestCode = code;
        pendingTrackIndex = index;
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio300864.this.pendingRequestCode = -1;
                Audio300864.this.pendingTrackIndex = -1;
            }
        };

        final String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        // The package: URI makes the settings screen open directly on this app's
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telririo.slowrockmalaysiamantap"));
                        Audio300864.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                        Audio300864.this.pendingRequestCode = -1;
                        Audio300864.this.pendingTrackIndex = -1;
                        break;
                    default:
                        Audio300864.this.pendingRequestCode = -1;
                        Audio300864.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * After the write-settings screen returns, the chain continues to the storage step if the
     * setting is now allowed; resultCode is not used because canWriteSettings reads the actual
     * setting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestWriteStorage(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        // Called for every request code, so the superclass still sees results meant for it.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Android 6.0 (API 23) added the user-granted write-settings check; earlier versions need no
     * runtime grant, so this returns true there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Ids of the two managed dialogs; showDialog creates each one once through onCreateDialog and
     * then runs onPrepareDialog before every showing, until removeDialog discards it.
     */
    private static final int DIALOG_GETTING_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Inflated with the info dialog and read by onPrepareDialog and onSaveInstanceState; it stays
     * set after removeDialog.
     */
    private View trackInfoView;

    /**
     * Builds the info dialog around a fresh trackInfoView, or an indeterminate progress dialog for
     * the lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The content is not filled here, because onPrepareDialog runs before each showing and
            // fills it from the trackInfo fields.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag makes onSaveInstanceState store false, so a
                                // recreation does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            // The progress dialog only waits; the lookup is started by onPrepareDialog.
            case DIALOG_GETTING_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // With no task running there is nothing to cancel, and the dialog just
                        // closes.
                        if (loadingTask != null)
                        {
                            loadingTask.cancel(true);
                            loadingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills the title and shows or hides each optional section. For the
     * progress dialog, starts the right metadata lookup for pendingItem: the stream task for live
     * sources, the asset task for packaged files, the file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while showingTrackInfo is true, so a dismissed dialog keeps whatever it
            // last showed.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or null title is replaced by the track_has_no_title text rather
                    // than left blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together; the
                // same pattern repeats for album, year, stream data and description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
                else
                {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null)
                    {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // Only the description restores the scroll offset, since it is the section
                        // that can make the content longer than the dialog.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so scrollTo runs after the dialog has laid out its content;
                            // before layout there is nothing to scroll.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO)
        {
            // Copied to a final local so the callbacks keep referring to this track even if the
            // field changes.
            final AudioItem pendingTrack = pendingItem;
            if (pendingTrack != null)
            {
                // Live streams are looked up through their stream metadata page; other sources
                // read tags from the file.
                if (pendingTrack.source.isLive())
                {
                    // A URL equal to lastBadHtml is not fetched again; the dialog then shows the
                    // item's own title and description only.
                    if (hasNewHtml(pendingTrack.uri))
                    {
                        pendingItem = pendingTrack;
                        AudioLoaderCallback callbacks = new AudioLoaderCallback()
                        {
                            @Override
                            public void onResult(LoadResult result)
                            {
                                onTrackInfoReady(pendingTrack, result);
                            }

                            @Override
                            public void onCancelled()
                            {
                                loadingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        };

                        // Run async task - must be called on the UI thread
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callbacks);
                        loadingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingTrack.uri});
                        return;
                    }
                    // An empty result makes fillTrackInfo use the item's own title and an empty
                    // stream section.
                    onTrackInfoReady(pendingTrack, LoadResult.empty());
                    return;
                }

                pendingItem = pendingTrack;
                AudioLoaderCallback callbacks = new AudioLoaderCallback()
                {
                    @Override
                    public void onResult(LoadResult result)
                    {
                        onTrackInfoReady(pendingTrack, result);
                    }

                    @Override
                    public void onCancelled()
                    {
                        loadingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                };

                // Packaged tracks are opened through the asset manager; openFd can fail, for
                // example for compressed assets, which is handled below.
                if (pendingTrack.isAsset())
                {
                    // Run async task - must be called on the UI thread
                    AssetMetadataTask assetTask = new AssetMetadataTask(callbacks);
                    loadingTask = assetTask;
                    try
                    {
                        String uri = pendingTrack.uri;
                        // Restored after a rotation, the lookup may run before an expandable
                        // playlist is loaded again: then the folder is the one its id names.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio300864";
                        // For example, folder "Audio300864" and uri "x.mp3" give
                        // "Audio300864/x.mp3"; a null or empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        loadingTask = null;
                        this.pendingItem = null;
                        // The fallback is posted because this runs inside onPrepareDialog, and the
                        // progress dialog should be removed after the current preparation ends.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    fillTrackInfo(pendingTrack, LoadResult.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Song file
                FileMetadataTask fileTask = new FileMetadataTask(callbacks);
                // Plain files are read by path from pendingTrack.uri.
                loadingTask = fileTask;
                fileTask.execute(new String[]{pendingTrack.uri});
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // after this preparation returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Called by the lookup callbacks; forgets the task and pending item at once so a recreation
     * does not restart the lookup, then posts the dialog switch.
     */
    void onTrackInfoReady(final AudioItem item, final LoadResult result)
    {
        loadingTask = null;
        pendingItem = null;
        // Posting runs the dialog work on the thread that created the activity, after any current
        // message such as an onPrepareDialog call.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has answered, so a recreation does not restart it.
     */
    void resetTrackInfoFields()
    {
        loadingTask = null;
        pendingItem = null;
    }

    /**
     * Another track's info starts at the top.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built anew, so showDialog opens it for this track.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Turns a lookup result into the dialog fields. With a result, the title becomes the track
     * title plus the stream's song title and the stream section gets five lines; without one, the
     * title is the track's own and the stream section is empty, which hides it. Artist, album and
     * year are always cleared, so those sections are always hidden.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        if (result != null && result != LoadResult.empty())
        {
            // The platform line separator, "\n" on Android.
            String sep = System.getProperty("line.separator");
            // For example, track title "Radio" and song "Song" give "Radio", a blank line, then
            // "Song".
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            // There are five lines: online or offline (any nonzero online value counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(sep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(sep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Cleared on every fill so values from a previous track never show up under this one.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //==================================================================
    // Shoutcast

    private MetadataTask loadingTask;
    /**
     * Non-null while a lookup is wanted or running; it is saved in the bundle so a recreated
     * activity resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * Volatile so a write from one thread is seen by any other that reads it; here it is only
     * restored from the bundle.
     */
    volatile String lastBadHtml;

    /**
     * For example, with lastBadHtml "u", the URL "u" gives false and any other non-null URL gives
     * true; a null URL always gives false.
     */
    private boolean hasNewHtml(String url)
    {
        if (url == null || url.equals(lastBadHtml))
            return false;
        return true;
    }

    //==============================================================================
    // Other Activities and misc

    private boolean isPhoneDevice()
    {
        // A missing telephony service counts as a phone, and PHONE_TYPE_NONE, as on a device with
        // no cellular radio, does not.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends the track to SetRingtoneService as the ringtone, notification or alarm sound once
     * every condition holds: external storage mounted, a playlist, a valid row, a non-live source,
     * and a phone when the type is ringtone. Each failed check shows its own toast instead. The
     * service answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        // Need to have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                // isValidIndex is checked first so a stale index remembered across a permission
                // request yields the "could not get item" toast instead of a lookup.
                AudioItem actualItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (actualItem != null)
                {
                    if (!actualItem.source.isLive())
                    {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs a phone.
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", actualItem);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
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
            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for the toast texts.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            // Only the three types above are accepted; every caller in this class passes one of
            // them.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * For example, title "T", album "A" and artist "R" give "T (A, R)", with " " and the uri
     * appended when shareable. With no title, only the uri is used. A non-empty result is wrapped
     * in listening_to; an empty one, as for a null item, stays empty, so that callers share the
     * app name instead.
     */
    private String describeItem(AudioItem item)
    {
        String msg = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With no album, the artist and year follow directly: "T (R, Y)"; with only a year
                // it is "T (Y)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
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
                // Only items that report a shareable URL get the uri appended, so local files are
                // shared by title alone.
                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                msg = title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    msg = url;
            }
        }
        // The wrap happens once at the end, so the untitled uri-only case gets the same "listening
        // to" text.
        if (msg.length() > 0)
            msg = getString(R.string.listening_to, msg);
        return msg;
    }

    //===============================================================================================
    // Click listener

    @Override
    public void onClick(View view)
    {
        // Handles the control bar: play and pause go to the service, prev and next go to the
        // service when it plays this playlist and otherwise only move the list's selection, and
        // shuffle and repeat step through their modes.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) // Play
        {
            if (audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes from the playlist's current track, or track 0 when there is no playlist;
                // setPlaylist above is called even then.
                int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) // Pause
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio300864.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) // Stop
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio300864.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) // Prev
        {
            // When another playlist plays, prev and next only move the selection and redraw the
            // list, and nothing starts playing.
            if (this.isCurrentPlaylistActive())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio300864.this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                // If current playlist not playing, move in playlist but don't play
                if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) // Next
        {
            if (this.isCurrentPlaylistActive())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio300864.this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                // If current playlist not playing, move in playlist but don't play
                if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) // Shuffle
        {
            // Shuffle toggles between exactly two modes, and the toast names the new state.
            Playlist.PlaylistMode mode = getPlaybackOrder();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setPlaybackOrder(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaybackOrder(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) // Repeat
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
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
            }
        }
    }

    //===========================================================
    // Broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the service's broadcasts, but only while the service plays
         * this screen's playlist; other broadcasts are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A player busy with another playlist must not change this screen's seek bar or title.
            if (!isCurrentPlaylistActive())
                return;

            if ("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.STATE");
                intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                // STATE must hold an AudioService.PlaybackState constant name; valueOf throws for
                // anything else.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setStatusText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // The status is cleared on stop unless it already shows the no_track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Reset the message
                            setStatusText("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlaying reads the duration and position again and restarts the
                        // one-second progress polling.
                        isPlayingRefreshEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // Redrawn after every state change so the rows' playing markers follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions are in milliseconds, the same unit formatTime expects.
                    int position = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    isSeekBarRetryEnabled();
                }
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a text arriving while stopped is blanked unless
                // the status already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    // Reset the message
                    nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing right now
            }
            else if ("com.telririo.slowrockmalaysiamantap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    //===========================================================
    // Audio cache service connection

    private LocalBroadcastManager localBroadcast;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    //=================================================================================
    // Service connection

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Receives the bound service, refreshes the screen, then reconciles playlists: when the
     * service already holds this same playlist, the screen adopts the service's copy; when the
     * service has an empty or no playlist, it receives the screen's. A different non-empty service
     * playlist is left untouched. Any waiting auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // From here audioService is usable by every other method; it is set back to null only
            // in onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateNowPlaying();
            isSeekBarRetryEnabled();

            // If the player is paused on our playlist, start blinking the time
            if (audioService != null && Audio300864.this.isCurrentPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // If we have an existing playlist, merge it with the one that the service has
            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                // An empty service playlist counts as none, so it is replaced by the screen's.
                if (playlist != null && playlist.size() != 0)
                {
                    // If service playlist is the same one we have, use the service's copy
                    if (currentPlaylist.isSamePlaylist(playlist))
                    {
                        // Sharing one object keeps the current index and shuffle order the same on
                        // the screen and in the player.
                        currentPlaylist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    // Connect our local playlist to the service player
                    audioService.setPlaylist(currentPlaylist);
                    // isCacheSyncEnabled returns false, so auto-advance is set off in both
                    // branches.
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // If we were waiting to auto-play a track, invoke that
                if (autoPlayTrack >= 0)
                {
                    // Done only after the service has a playlist, because playTrack needs both the
                    // playlist and audioService.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Tracks whether cacheConnection is connected.
     */
    private boolean cacheBound;

    /**
     * Connection for AudioCacheService: on connect it calls changeCache with the shared cache file
     * name and then loadForMerge with this screen's cache file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // From here the context menu's cache actions call the service directly instead of
            // sending intents.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio300864_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // On disconnect only the flags and audioLoader are cleared; audioCacheService keeps
            // its reference.
            cacheBound = false;
            audioLoader = null;
            isCacheSyncEnabled();
        }
    };

    //===========================================================
    // Timer

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current time label between visible and invisible; resetBlink
            // stops the timer and leaves the label visible.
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

    //==========================================================================================
    // Refresh animation

    private void startRefreshAnimation()
    {
        // Start the spinning wheel
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows it in its expanded state; the pending
            // flag is cleared because the request has been met.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a request that has not been met yet, so a later menu does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    //===========================================================
    // Display methods

    private void updateNowPlaying()
    {
        // Seek bar
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        // Looks up the seek bar on each call. When the service plays this playlist, the bar is
        // enabled and set to the track's duration and position, polling starts if it is playing,
        // and drags seek the player. Otherwise everything is reset to 0:00 and no_track.
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (Audio300864.this.isCurrentPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                resetBlink();

                // Clear highlighting in playlist
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    //==========================================================================================

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while playing this playlist and play is shown otherwise, so exactly
        // one of them is visible when both exist.
        boolean active = (playing && this.isCurrentPlaylistActive());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (active)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (active)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and any other mode show the plain shuffle icon in inactiveColor; SHUFFLE keeps
     * the current icon and switches it to activeColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playbackOrder)
    {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null)
        {
            switch (playbackOrder)
            {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Mode
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences first, so the icons match what the menu shows as checked.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getPlaybackOrder());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One Toast object is reused, so quick taps replace the message instead of queueing several
     * toasts; empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Caches the label after the first lookup; if the layout has no such label nothing is shown.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Keeps statusText in step with the title view even when the view is missing, so the bundle
     * and later checks see the intended text.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Stops the blink only when the time label is known, and leaves it visible.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used only for the paused state.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Looks the bar up if it was cleared in onStop, then shows the start position.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Takes milliseconds; zero time is written as "0:00" elsewhere.
     */
    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * True only with a bound cache service and a non-empty name whose file, resolved by
     * getFilePath, exists on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private static boolean isPlayingRefreshEnabled()
    {
        return true;
    }

    private static boolean isSeekBarRetryEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingEnabled()
    {
        return true;
    }

    /**
     * Returns false; onServiceConnected passes it to setAutoAdvance.
     */
    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    /**
     * Polls the player once a second while it plays: shows the position, then posts itself again.
     * The loop ends when playback stops or pauses, or when onStop has set seekBar to null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(formatTime(progress));
                    }
                    else
                    {
                        // A position of -1 is passed on, and SeekBar limits its progress to its
                        // range, so the thumb sits at the start.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                isSeekBarRetryEnabled();
            }
        }
    };

    /**
     * Background pass that brings cache entries in line with the files on disk and the player's
     * state, then redraws the list if anything changed. The activity field must be set before
     * execute, since the task reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio300864 activity;

        /**
         * Walks every playlist item with a cache entry. A "cached" flag is cleared when caching is
         * not allowed or the file is gone; a DOWNLOADED entry is flagged when its file exists and
         * otherwise reset to NONE. With the player present it also requests QUEUED downloads,
         * stops rows that still claim to play, and marks the current track's status.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist = activity.currentPlaylist;
            boolean neededUpdate = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Read once so the whole pass uses one network decision.
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // With another playlist playing, AudioItem.empty() stands in for the active
                    // item, so no row here matches it.
                    boolean isThisPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem activeItem = (isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean itemIsCurrent = item.matches(activeItem);
                            if (activity.audioCacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached entry stays cached only when caching is allowed and its
                                // file still exists.
                                if (cacheItem.cached)
                                {
                                    if (!(allowCache && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        // Clear cached flag
                                        activity.audioCacheService.setFlag(uri, false);
                                        neededUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached when its file exists, or
                                    // goes back to NONE so it can be fetched again.
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    neededUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads go ahead only when downloads are allowed and
                                // the item is cacheable and not live.
                                if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Download
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.requestDownload(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !itemIsCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    neededUpdate = true;
                                }
                            }

                            // For the current track of this playlist: playing sets STREAMING or
                            // PLAYING, paused sets PAUSED, and a stopped player leaves the entry
                            // unchanged.
                            if (isThisPlaylist && itemIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                neededUpdate = true;
                            }
                        }
                    }
                }
                else // No player
                {
                    // Without a player only the flag and file checks run; play states are not
                    // touched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (allowCache && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                neededUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(neededUpdate);
        }

        /**
         * The list is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object object)
        {
            Boolean neededUpdate = (Boolean) object;
            if (!isCancelled() && neededUpdate && activity.recycler != null)
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Set to null after onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Hands a newly loaded playlist to the service while keeping the track it plays. If the
     * service holds a different copy of the same playlist, the now-playing item is found in the
     * new copy by the service's index, or failing that by item and then by uri, and made current
     * there. A service list that was never this playlist is left untouched.
     */
    private void mergePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.initialize();

                // Copies that are already equal need no index work; only the playback state is
                // copied below.
                if (!servicePlaylist.isEqualTo(currentPlaylist))
                {
                    // Don't change if this was never our playlist
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // Find the now playing item in the new playlist
                    int nowPlayingTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it still points at the item actually
                    // playing; otherwise a search is needed, for example when a refresh moved that
                    // track from index 3 to index 5.
                    if (nowPlayingTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            nowPlayingTrackIndex = playlist.indexOf(nowPlayingItem);
                            if (nowPlayingTrackIndex == -1)
                                nowPlayingTrackIndex = playlist.indexOfUri(nowPlayingItem.uri);
                        }
                        else
                        {
                            nowPlayingTrackIndex = -1;
                        }
                    }

                    // An index that is not found stays -1 and is not applied, so the new copy
                    // keeps its own current index.
                    if (playlist.isValidIndex(nowPlayingTrackIndex))
                        playlist.setCurrentIndex(nowPlayingTrackIndex);
                }
                // Copying the state lets rows and the seek bar show playing or paused at once.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    //==========================================================================================
    // Ringtone service

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Matches its two actions; the receiver takes no further action for either.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's outcomes: a loaded or expanded playlist replaces the
     * screen's, "not loaded" starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // assignToPlayer is computed before currentPlaylist is replaced, so it compares the
            // player against the old list. No service gives false, a service with no playlist or
            // this playlist gives true, and a service playing another playlist gives false.
            if ("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Assign the new playlist to the player only if it plays nothing or our playlist
                boolean assignToPlayer = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // The stored modes win over whatever the loaded file contained, so the user's last
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode(); // Prefs first, then playlist, then service
                Playlist.PlaylistMode playbackOrder = getPlaybackOrder();

                // The manager hands the playlist over through a static getter; a null means
                // nothing changes except what follows the if.
                Playlist loadedPlaylist = Audio300864_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // Keep the same adapter and switch the track list
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackMode = playbackOrder;
                    mergePlaylist(currentPlaylist);
                    updateAdapter();
                    updateModeIcons();
                    // Saved straight back, so the stored file carries the modes applied above.
                    savePlaylistToStorage();

                    // Assigning again here covers a service that had no playlist, where
                    // mergePlaylist returned without giving it the new list.
                    if (assignToPlayer)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    isPlayingRefreshEnabled();
                    updateNowPlaying();
                    isSeekBarRetryEnabled();

                    // If the player is paused on our playlist, start blinking the time
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved yet, so start expanding
                expandPlaylist();
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Assign the new playlist to the player only if it plays nothing or our playlist
                boolean assignToPlayer = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Same steps as after loading, except the save, since expandPlaylist asked the
                // manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode(); // Prefs first, then playlist, then service
                Playlist.PlaylistMode playbackOrder = getPlaybackOrder();

                Playlist loadedPlaylist = Audio300864_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playbackMode = playbackOrder;
                    mergePlaylist(currentPlaylist);
                    updateAdapter();
                    updateModeIcons();

                    if (assignToPlayer)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Stopped even when no playlist came back, so the spinner never stays on after an
                // expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing right now
            }
            else if ("com.telririo.slowrockmalaysiamantap.Audio300864.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // An error without a status string is ignored.
                String statusString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // STATUS must hold a PlaylistStatus constant name; valueOf throws for anything
                    // else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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
