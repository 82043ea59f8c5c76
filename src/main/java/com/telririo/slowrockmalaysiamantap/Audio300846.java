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

import com.telririo.slowrockmalaysiamantap.AudioService.PlaybackState;
import com.telririo.slowrockmalaysiamantap.Playlist.PlaylistMode;
import com.telririo.slowrockmalaysiamantap.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click, item-click and context-menu listener, so the adapter and the control
 * buttons route every user action back into this class.
 */
public class Audio300846 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // ------ Dialogs ------
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog id also starts a metadata lookup: onPrepareDialog reads pendingItem and
     * launches the task when this id is prepared.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Holds the last toolbar swatch; it stays 0 until onToolbarSwatchReady receives a colour other
     * than -1.
     */
    private int toolbarColor;

    // ---------------------- App configuration -----------------------------------
    // Enable/disable "save as ringtone" feature
    private boolean ringtoneEnabled = true;
    // Enable/disable "save as notification sound" feature
    private boolean notificationEnabled = true;
    // Enable/disable "save as alarm sound" feature
    private boolean alarmEnabled = true;
    // Enable/disable "share" submenu item
    private boolean shareEnabled = true;
    // Enabled/disable "share" toolbar menu item, enabled by default
    private boolean shareMenuEnabled = true;

    /**
     * Joined to the lowercased type name by getEventKey.
     */
    private final static String EVENT_SUFFIX = "_event";


    /**
     * Lowercases "Audio" and appends EVENT_SUFFIX, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + EVENT_SUFFIX;
    }

    // ------ Preferences ------
    private final static String PREFS_FILENAME = "com.telririo.slowrockmalaysiamantap.AudioActivity";

    // ------ Saved preferences keys ------
    private final static String PREFS_LIST_INDEX = "listIndex";
    /**
     * Both mode keys store enum names that loadRepeatMode and loadPlaylistMode turn back with
     * valueOf, so renaming an enum constant leaves a saved name that valueOf rejects with
     * IllegalArgumentException.
     */
    private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    // ------ Saved instance state keys ------
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds the uri of the last live stream whose status could not be read, so a recreated
     * activity still skips that stream's lookup.
     */
    private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    // Title
    String trackInfoTitle;
    // Album
    String trackInfoAlbum;
    // Artist
    String trackInfoArtist;
    // Year
    String trackInfoYear;
    // Shoutcast
    String trackInfoShoutcast;
    // Description
    String trackInfoDescription;

    /**
     * A restored text is pushed into the title view in onCreate, before the service reconnects.
     */
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Persists a refresh animation that was requested before the options menu existed, so it can
     * start once the menu is built.
     */
    private final static String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Saved so that a recreated activity which finds the manager busy keeps the earlier answer
     * instead of recomputing it.
     */
    private final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // ------ Intent extra keys ------
    private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * -1 marks the station index as not yet looked up; onCreate fills it from AppColors, and the
     * share fallbacks use it to fetch the app name.
     */
    int iconIndex = -1;

    // ------ Permission requests ------
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * permissionRequest and permissionPosition carry a pending save-as request (request code and
     * playlist index) across the confirm dialog, the system settings screen and the permission
     * callback; -1 in either means nothing is pending, and each finishing path resets both.
     */
    private int permissionRequest = -1;
    private int permissionPosition = -1;
    // -------------------------- END of customizable app config ------------------

    private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * Passing -1 derives defaultTint from the text colour of the toolbar theme, keeping the
     * previous tint if the theme attribute is missing; any other value is used as is. accentTint
     * starts equal to defaultTint and becomes the theme's inactive variant when the theme exists.
     * Buttons, title and time labels take defaultTint while the shuffle and repeat indicators take
     * accentTint. Each view is looked up and null-checked because the control bar comes from a
     * stub that may not have inflated.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            defaultTint = swatchColor;
        }

        accentTint = defaultTint;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeResId), defaultTint);
        }

        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultTint);
        }

        TextView currentTextView = (TextView)findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(defaultTint);
        }

        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView)findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(defaultTint);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only a real swatch (not -1) recolours the control bar background; the text colour is always
     * reapplied through applyTheme, where -1 falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio300846_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected RecyclerView recyclerView; // holds the list
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown on screen; once the service connects it may be replaced by the service's own
     * instance of the same playlist, so current index and playback state come from the service.
     */
    private Playlist playlist;
    /**
     * Inflated each time the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    // ------------------ Music service ------------------------------------------
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and stays true until onStop, while
     * serviceBound turns true on connection. onStart binds only when both are false, which keeps a
     * second bind from being issued while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean configChanging;
    private AudioLoaderTask pendingLoader;
    MetadataTask metadataTask;
    /**
     * The track whose info lookup is pending; it must be set before the progress dialog is shown
     * and is saved with the instance state so it survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Holds a stream uri rather than markup; written on the main thread through handler posts and
     * compared in isNewStatusHtml.
     */
    volatile String lastBadHtml;
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set true
     * only for an expandable playlist.
     */
    private boolean needRefreshAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver stateReceiver;
    /**
     * Reset to 0 for each newly shown track and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheTask syncTask;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; it
     * switches onRestart and onStop to the manager's load, expand and save requests.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is built, or when the menu has no refresh item; startRefreshAnimation
     * falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    // Flag to auto-play when the playlist finishes loading
    private boolean autoPlayPending;
    // Track index to auto-play when the playlist finishes loading
    private int autoPlayTrack = -1;
    /**
     * Null unless the cache connection is up; most cache actions check it and otherwise send an
     * intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Starting tint used until applyTheme replaces it; accentTint starts from the same value.
     */
    private int defaultTint = -536870913;
    private int accentTint = -536870913;
    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the
     * no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose service field yields the running AudioService.
            audioService = (AudioService) ((ServiceBinder)binder).service.get();
            serviceBound = true;
            // Redraws the control bar from the newly connected service; a paused track of this
            // playlist also resumes blinking its time label.
            updateControls();
            if (audioService != null
                    && isPlaylistPlaying()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles playlists: a service with no tracks receives ours; a service already
            // holding the same playlist keeps it, and the activity adopts the service's instance
            // and rebinds the adapter to it so the rows show the service's current track. A
            // service holding another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio300846.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                } else if (Audio300846.this.playlist.isSamePlaylist(playlist)) {
                    Audio300846.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending auto-play from the launching intent runs now that both playlist and
                // service exist; clearing autoPlayTrack keeps refreshPlaylistAdapter from playing
                // it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored modes, since the preferences are what the menu
            // entries and the toggle buttons write.
            updateShuffleIcon(loadPlaylistMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value here; onDestroy is the only place that clears it.
            serviceBound = false;
        }
    };

    private int rotation = -1;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to the shared cache file, then calls loadForMerge with
            // this screen's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
            cacheBound = true;
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio300846_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Losing the cache service also drops any pending loader.
            pendingLoader = null;
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from other threads run on
     * the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * this playlist is paused and stopped by resetBlink and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the time code text view
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing; once playback stops it no longer reschedules, and updateControls posts it again on
     * the next start.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update position
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the label then reads 0:00, and
                    // SeekBar clamps the -1 progress to its minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Re-post the runnable
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen rather than
     * queuing behind it.
     */
    private Toast toast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay within the app; the same manager registers the three receivers in
        // onStart and unregisters them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300846_activity_title);

        // -------- Items requiring findViewById for inflated stubs only ------------
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflating replaces the stub with the control bar; NO_ID leaves the bar with the id
        // declared in its own layout, which applyTheme and onToolbarSwatchReady later look up.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // ------- Items that may be populated by the inflated stubs ----------------
        if (playButton == null) {
            // The buttons live in the inflated control bar, so they are looked up only after
            // inflation, and a missing button is simply skipped.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // ------- Items always in layout -------------------------------------------
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-laying out itself when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconIndex == -1) {
            iconIndex = AppColors.getStationIndex(this);
        }

        // -------- Restore instance state ------------------------------------------
        boolean restoringTrackInfo;
        // Restores dialog state; a saved pendingItem counts as restoring track info even if the
        // info dialog was not yet open, which makes the later playlist load pass 0 instead of the
        // one-day age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString((STATE_LAST_BAD_7_HTML));
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            // Track information
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // A saved title is shown at once, before the service is connected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // --------------- Functions that are done on every activity start ----------
        // Track to auto-play, if requested
        Intent intent = getIntent();
        // EXTRA_AUTO_PLAY_TRACK names a track to start once both playlist and service are ready;
        // -1 means no auto-play.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The playlist manager is already busy with this playlist
        if (Audio300846_PlaylistManager.isLoadingOrExpanding(this)) {
            // The busy manager will deliver its result by broadcast, so only the flags are
            // computed here, and only on a fresh start; a recreated activity keeps its saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio300846_track_types, R.array.Audio300846_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh animation, deferred through
            // startProgressWhenReady because the options menu does not exist yet.
            if (Audio300846_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // With the manager idle, an expandable playlist is requested from it and arrives later
            // through PlaylistManagerReceiver; otherwise the playlist is built here from the four
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio300846_track_types,
                    R.array.Audio300846_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads a saved copy with a max age of 86,400,000 ms (24 x 60 x 60 x 1000, one
                // day); while track info is shown or being restored the age passed is 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                requestPlaylistLoad(maxAge);
            } else {
                // Uses the same id as requestPlaylistExpand and applies the stored shuffle and
                // repeat modes, so the built list starts in the modes last chosen.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio300846/playlist_784207_647284_300846";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio300846_track_files,
                        R.array.Audio300846_track_titles,
                        R.array.Audio300846_track_descriptions,
                        R.array.Audio300846_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.playbackOrder = loadPlaylistMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take its tint from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyTheme(-1);
    }


    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
        // player type extra travel in the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop nulls the fields after
        // unregistering, so the next onStart registers fresh ones and no receiver is registered
        // twice.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results under
        // this screen's action prefix.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls at once from whatever service reference is held; onServiceConnected
        // redraws them after binding completes.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state re-syncs an expandable playlist: an EXPANDED status
        // asks for a fresh expansion and a SAVED status reloads the saved copy with the one-day
        // max age; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio300846_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 hours
                long ageInMilliseconds = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(ageInMilliseconds);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and current track each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving or expanding it; an
        // expansion request already asks for a save afterwards.
        if (playlistExpandable) {
            if (!Audio300846_PlaylistManager.isSavingOrExpanding(this)) {
                requestPlaylistSave();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding happens once bound, connected or not. Both flags reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the next updateControls and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running track info lookup before the activity goes away; pendingItem
        // is dropped with it.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // A paused track's blink would otherwise keep ticking after the screen is gone.
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This retain hook runs during a configuration change, so configChanging marks that case;
        // onPause resets it to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so a restore reads null when no lookup was
        // running.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view; when no info dialog is showing the
        // key is absent and restoring yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Track information
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without tracks but carrying the id, load mode and stored
     * modes, then sends the four resource array ids, the file name and the save flag. The reply
     * comes back as PLAYLIST_EXPANDED or an ERROR_EXPANDING status, both of which stop the refresh
     * animation started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.action.EXPAND",
                null, // URI
                getApplicationContext(), // context
                Audio300846_PlaylistManager.class); // class
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio300846/playlist_784207_647284_300846";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerName = getClass().getName();
        Audio300846_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300846_track_files);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300846_track_titles);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300846_track_descriptions);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300846_track_types);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300846_playlist.json");
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * index savePlaylistPosition stored in the activity's own preferences, which are separate from
     * the file getPrefs opens.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio300846));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the last list position
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Runs a pending auto-play if the service is already connected; onServiceConnected covers
        // the opposite order, and both reset autoPlayTrack to -1 so the track starts at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. The track plays if the service is stopped, or if it is
                // paused and holds a different playlist. If it is paused on this same playlist,
                // nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, then stops if the adapter has no item at that
     * index. With a service connected it hands over the playlist with auto-advance off and sends
     * the play action with the index; if not yet bound, the same intent also binds, and the
     * controls are redrawn from onServiceConnected. With no service connected the call only moves
     * the current index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so that updateControls sets the title from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Named file holding the shuffle and repeat modes, private to the app.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then commits
     * it synchronously so loadRepeatMode reads it back at once; a null or empty message shows no
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the playback order on the local playlist and on the service's playlist, refreshes the
     * indicator and commits the mode name to the named preferences; choosing SHUFFLE reshuffles
     * the local list each time, even when it was already shuffled.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.playbackMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playbackMode = playlistMode;
            // Reshuffle the service's playlist unless it holds the same tracks as ours
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameTracks(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf never returns null, so the playlist and
     * service fallbacks run only when getPrefs returns null, and a stored name that is not a
     * RepeatMode constant throws IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode with SEQUENTIAL as the default.
     */
    private PlaylistMode loadPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = PlaylistMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playbackMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaybackMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }


    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the playlist's playback state name and current index under playerState and currentTrack.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREFS_LIST_INDEX, index);

                // Store the playlist status
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Ensure the share button will appear on the menu bar
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Ensure the refresh button will appear on the menu bar if needed
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh animation requested before the menu existed starts now, which also clears
            // startProgressWhenReady.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                PlaylistMode shuffleMode = loadPlaylistMode();
                int menuItemId = shuffleMode == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                RepeatMode repeatMode = loadRepeatMode();
                // ONE_TRACK and ALL_TRACKS map to their own entries; OFF and anything else check
                // the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track message; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before the playlist is replaced by a fresh expansion.
            case R.id.refresh:
                savePlaylistPosition();
                requestPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            // Repeat entries take effect only while a playlist exists; otherwise the item goes to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text from the live service first: the now-playing title in the
            // listening_to format unless it equals the no_track text, plus the track uri when
            // shareable. Without a prepared service it uses the playlist's current item through
            // buildShareText, and with nothing at all it shares the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, iconIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist that isSamePlaylist ours, whatever the playback state
        // is. Prev/next, seeking, state broadcasts and the pause button all depend on it.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id selects the action in onContextItemSelected and its item id carries
     * the playlist position, so the alarm entry for row 4 has group 3 and id 4. The ringtone entry
     * appears only when the device reports a phone type other than NONE.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position stored when the menu was built.
        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Saving as ringtone first needs system write-settings access: if already
                // writable, the storage permission is checked next; otherwise the user is sent to
                // the settings screen and onActivityResult resumes the flow. handled is true even
                // when the feature is off, so the base class never sees these groups.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuPosition);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                // Same flow as the ringtone entry, with the notification request code.
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuPosition);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                // Same flow as the ringtone entry, with the alarm request code.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWritePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuPosition);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, menuPosition);
                        }
                    }
                    handled = true;
                    break;
                // Shares the chosen row's text, falling back to the app name when it is empty; a
                // missing item or playlist shows a toast and sends nothing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, iconIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog for
                // DIALOG_PROGRESS reads it to start the metadata lookup.
                case 6:
                    if (playlist != null) {
                        // Get the item at the specified position
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                // Only cacheable, non-live tracks can be downloaded. The play intent is wrapped in
                // a PendingIntent that the cache service receives as its autoplay intent, carrying
                // the track index, playlist id, the manager's action prefix, the title and a
                // second PendingIntent that reloads the playlist file.
                case 11:
                    // Play & cache
                    if (playlist != null) {
                        // Get the item at the specified position
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Fresh request codes keep each PendingIntent distinct from earlier
                            // ones, since PendingIntents that differ only in their extras are
                            // treated as the same.
                            int autoplayRequestCode = RequestCodes.nextRequestCode();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", menuPosition);
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", playlist.id);
                            }
                            // Pass the name of the playlist manager broadcasts being listened for
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio300846_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio300846_PlaylistManager.createLoadIntent(this, "Audio300846_playlist.json");
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, autoplayRequestCode, intent, 0);
                            if (pending != null) {
                                // A bound cache service downloads directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pending);
                                } else {
                                    Intent downloadIntent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", pending);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Queues a download without playing, either through the bound service or through a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    // Cache
                    if (playlist != null) {
                        // Get the item at the specified position
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    // Stop caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    // Play
                    playTrack(menuPosition);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    // Play
                    playTrack(menuPosition);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise the entry does nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                // For the service's current track the service seeks to 0 and the stored progress
                // is reset; for any other row only the stored progress is reset, which needs the
                // bound cache service. The list redraws only when something changed.
                case 18:
                    // Clear bookmark
                    if (audioService != null && playlist != null) {
                        boolean progressChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getEntry(menuPosition), 0);
                            }
                            progressChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(menuPosition), 0);
                            progressChanged = true;
                        }
                        if (progressChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when unbound.
                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the request so the answers that arrive later know which sound type and row they are
     * for. Without the storage permission it either explains first (when the system asks for a
     * rationale) or requests directly; with it, the save runs at once and the pending state is
     * cleared.
     */
    private void requestWritePermission(int requestCode, int menuPosition) {
        permissionRequest = requestCode;
        permissionPosition = menuPosition;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_POSITIVE:
                                        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio300846.this, permissions, permissionRequest);
                                        break;
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        permissionPosition = -1;
                                        break;
                                    default:
                                        permissionRequest = -1;
                                        permissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionPosition = -1;
                            }
                        });
            } else {
                String[] permissions = new String[] {permission};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // permissionRequest was just set to requestCode, so this switch picks the sound type
            // from the caller's request code.
            switch (permissionRequest) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(menuPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * dismissal without pressing a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reads the stored permissionPosition, since the callback carries only the request code. An
     * empty grantResults array counts as a denial and nothing is saved. The pending state is
     * cleared whatever the outcome, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequest = -1;
        permissionPosition = -1;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this package
     * under request code 50, and onActivityResult checks the access on return. The stored request
     * stays set during that trip.
     */
    private void requestWriteSettings(int requestCode, int menuPosition) {
        permissionRequest = requestCode;
        permissionPosition = menuPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Enable Modify system settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.telririo.slowrockmalaysiamantap"));
                                startActivityForResult(intent, RESULT_REQUEST_SET_RINGTONE);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionPosition = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                permissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionPosition = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the lookup fields, then does all dialog work inside a handler post so it runs on the
     * main thread whichever thread calls this. It removes the progress dialog, fills the info
     * fields and shows the info dialog. For an item titled "Radio" with song title "Tune", the
     * title becomes "Radio", two line separators, then "Tune".
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // A null result, or the LoadResult.empty() instance compared by reference,
                    // shows only the item title and no status block.
                    if (result != null && result != LoadResult.empty()) {
                        String ls = System.getProperty("line.separator");

                        String fullTitle = "";
                        if (result.getSongTitle().length() > 0) {
                            fullTitle = item.title + ls + ls + result.getSongTitle();
                        } else {
                            fullTitle = item.title;
                        }
                        // Track information
                        trackInfoTitle = fullTitle;

                        // online acts as a flag, non-zero picking the online string. The status
                        // block is five lines: online state, current and unique listeners, peak,
                        // maximum and bitrate.
                        int statusStringId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusStringId)
                                + ls
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + ls
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + ls
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + ls
                                + getString(R.string.metadata_bitrate, result.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Track information
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views, and saved so a
                    // recreated activity knows the dialog was open.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has answered, so a recreation does not restart it.
     */
    void resetTrackInfoFields() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Another track's info starts at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built anew, so showDialog opens it for this track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * True for any non-null uri other than the one remembered as unreadable; null always counts as
     * not new.
     */
    private boolean isNewStatusHtml(String html) {
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated afresh whenever the dialog is created, and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing through OK or cancel clears showingTrackInfo, so a
                                // recreated activity does not treat the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                        ;
                break;

            case DIALOG_PROGRESS:
                // Indeterminate because the lookups report no progress; cancelling it stops a
                // running lookup and removes the dialog, so the next showDialog builds a new one.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Managed dialogs are created once and prepared on every showDialog, so per-track content is
     * filled here rather than in onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txt.setText(trackInfoTitle);
                    } else {
                        txt.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, status, description) shows its
                // heading, divider line and text only when its field is non-empty, and hides all
                // three otherwise.
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View statusLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View statusLine = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (statusLabel != null) {
                        statusLabel.setVisibility(View.VISIBLE);
                    }
                    if (statusLine != null) {
                        statusLine.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (statusLabel != null) {
                        statusLabel.setVisibility(View.GONE);
                    }
                    if (statusLine != null) {
                        statusLine.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view has taken the new text;
                        // trackInfoScrollY is 0 for a new track and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

            }
        } else
            if (id == DIALOG_PROGRESS) {
            // Starts the lookup for pendingItem: live streams go to ShoutcastMetadataTask unless
            // their uri is the one remembered as unreadable, assets are opened through the
            // AssetManager for AssetMetadataTask, and anything else goes to FileMetadataTask with
            // its uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A track is selected, get its metadata
                if (item.source.isLive()) {
                    if (isNewStatusHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataListener listener = new StreamMetadataListener(this, item);
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // The stream's status page is known to be unreadable, show what we have
                        showTrackInfo(item, LoadResult.empty());
                    }
                    // Live streams end here, so they never reach the file lookups below.
                    return;
                }

                pendingItem = item;
                FileMetadataListener listener = new FileMetadataListener(this, item);

                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    metadataTask = task;

                    try {
                        // Asset paths are relative to the playlist folder when it has one, so
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        String trackPath = item.uri;
                        if (playlist != null) {
                            String folderPath = playlist.folder;
                            if (folderPath != null && !"".equals(folderPath)) {
                                trackPath = folderPath + "/" + trackPath;
                            }
                        }
                        AssetFileDescriptor fd = this.getAssets().openFd(trackPath);
                        task.execute(fd);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new MetadataFailedRunnable(this, item));
                        }
                    }
                } else {
                    FileMetadataTask task = new FileMetadataTask(listener);
                    metadataTask = task;
                    task.execute(item.uri);
                }
            } else {
                // There is no track selected, dismiss the progress dialog
                if (handler != null) {
                    // Removal is posted, so it runs after this prepare call finishes.
                    handler.post(new DismissDialogRunnable(this));
                }
            }
        }
    }

    // Dismisses the progress dialog when there is no track to look up
    static final class DismissDialogRunnable implements Runnable {
        Audio300846 owner;
        DismissDialogRunnable(Audio300846 owner) {
            this.owner = owner;
        }
        @Override
        public void run() {
            owner.removeDialog(DIALOG_PROGRESS);
        }
    }

    // Shows the track info without metadata when the file could not be opened
    static final class MetadataFailedRunnable implements Runnable {
        Audio300846 owner;
        AudioItem item;
        MetadataFailedRunnable(Audio300846 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }
        @Override
        public void run() {
            owner.showTrackInfo(item, LoadResult.empty());
        }
    }

    /**
     * Forwards the lookup result to showTrackInfo and drops its item reference afterwards.
     */
    class FileMetadataListener implements AudioLoaderCallback {
        Audio300846 owner;
        AudioItem item;
        FileMetadataListener(Audio300846 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }
        public void onResult(LoadResult result) {
            owner.showTrackInfo(item, result);
            item = null;
        }
    }

    // Called with the metadata of a live stream to display the track information
    class StreamMetadataListener implements AudioLoaderCallback {
        Audio300846 owner;
        AudioItem item;
        StreamMetadataListener(Audio300846 owner, AudioItem item) {
            super();
            this.owner = owner;
            this.item = item;
        }
        public void onResult(final LoadResult result) {
            // The uri is copied first because item is cleared right after the callback.
            final String url = item.uri;
            owner.showTrackInfo(item, result);

            item = null;
            if (result == null) {
                // Remember the stream whose status could not be read
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastBadHtml = url;
                    }
                });
            } else if (result.online != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lastBadHtml = null;
                    }
                });
            }
        }
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int RESULT_REQUEST_SET_RINGTONE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_REQUEST_SET_RINGTONE) {
            // Returning from the settings screen resumes the pending save at the
            // storage-permission step if access was granted; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionPosition != -1) {
                    requestWritePermission(permissionRequest, permissionPosition);
                }
            } else {
                permissionRequest = -1;
                permissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Checks, in order, that external storage is mounted, that the position is valid, that the
     * track is not a live stream and, for ringtones only, that the device has a phone; each
     * failure shows a toast. The actual work happens in SetRingtoneService, which receives the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type) {
        // Double check - the external storage must be mounted
        String storageState = Environment.getExternalStorageState();
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if (!externalStorageMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                boolean hasCellularPhone = hasCellularPhone();
                if (!hasCellularPhone && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", item);
                String folderPath = playlist.folder;
                intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", folderPath);
                intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * setRingtone passes only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Without a title the uri alone is used; with a title, present parts follow it in parentheses
     * and a shareable uri is appended after a space. For title "Song", artist "Band", no album and
     * year "1995", the text is "Song (Band, 1995)" before wrapping.
     */
    private String buildShareText(AudioItem item) {
        String shareTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                String formatedTitle = title;
                // Parts join with ", " in a fixed artist, album, year order; with no artist the
                // album opens the parentheses, as in "Song (Album, 1995)", and with none of the
                // three the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    formatedTitle += " (";
                    if (hasArtist) {
                        formatedTitle += artist;
                        if (hasAlbum) {
                            formatedTitle += ", " + album;
                        }
                        if (hasYear) {
                            formatedTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            formatedTitle += album;
                            if (hasYear) {
                                formatedTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                formatedTitle += year;
                            }
                        }
                    }
                    formatedTitle += ")";
                }
                shareTitle = formatedTitle;
                if (item.hasShareableUrl()) {
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareTitle = item.uri;
                }
            }
        }
        // A text is passed through the listening_to format string; an empty one stays empty, so
        // that callers share the app name instead.
        return shareTitle.length() > 0 ? getString(R.string.listening_to, shareTitle) : "";
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only react to the service while it plays this playlist
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.STATE");
                intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send one
                // of PlaybackState's names.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    case Paused:
                        // Paused blinks the time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets seek bar and time, shows the play button, stops blinking and
                    // clears the title unless it already reads no_track; the seek bar is looked up
                    // again because onStop cleared it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Clear the seekbar position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Clear the status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateControls reposts the progress updater for the new playback before the
                    // pause button is shown.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Preparing shows the pause button ahead of playback and resets the position
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        // Progress bar not ready yet
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED".equals(action)) {
                // It's possible the seekbar is not ready yet
                if (seekBar != null) {
                    // Update the time displayed
                    int seekPosition = intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the service is stopped, a non-empty text is
                // replaced by an empty one unless the title already reads no_track.
                String text = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telririo.slowrockmalaysiamantap.broadcast.ERROR".equals(action)) {
                // The two-part condition amounts to matching ERROR alone, so TRACK_CHANGED
                // broadcasts change nothing here. The local name shadows the field, and
                // setTrackTitle still stores the message into the field.
                String statusText = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) { // Load succeeded
                // needSync is computed before playlist is replaced, so it compares the service
                // with the old playlist: true when the service has none or already holds this one.
                final boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override whatever modes the loaded file carried.
                RepeatMode repeatMode = loadRepeatMode();
                PlaylistMode playlistMode = loadPlaylistMode();

                Playlist newPlaylist = Audio300846_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The freshly loaded list is saved back through the manager.
                    requestPlaylistSave();

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null
                            && isPlaylistPlaying()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) { // Load request failed
                // With no usable saved copy, the playlist is expanded from the resource arrays
                // instead.
                requestPlaylistExpand();
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load minus the save, because the expand request asked the
                // manager to save after expanding; the refresh animation stops whether or not a
                // playlist came back.
                final boolean needSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                PlaylistMode playlistMode = loadPlaylistMode();

                Playlist newPlaylist = Audio300846_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadPlaylistMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The two-part condition amounts to matching ERROR alone; valueOf throws on an
                // unknown status name. Only an expansion error needs handling, to stop the refresh
                // animation.
                String statusName = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    // Carries the service's current track and state over to the newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            // At both call sites playlist already refers to loadedPlaylist, so isEqualTo compares
            // the service's list with the loaded one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps it, and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the service's current item;
                    // otherwise the item is searched in the loaded list with indexOf, then
                    // indexOfUri. An item found by neither leaves -1, and the loaded list's own
                    // index stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state; a service without a playlist
                // simply receives the loaded one with start position 0.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int viewId = target.getId();
            if (viewId == R.id.play) {
                // Hands the playlist to the service and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (viewId == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move the local selection and redraw without playing.
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else
            if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) { // will toggle
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
                PlaylistMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else
            if (viewId == R.id.indicator_repeat) { // will toggle
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * Expands the refresh item's action view, or records the request in startProgressWhenReady for
     * onCreateOptionsMenu when the menu is not built yet.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * Update the UI controls to display the current state of the audio service
     */
    private void updateControls() {
        // Looked up on every call because onStop clears it; a layout without a seek bar makes this
        // method a no-op.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            // The audio UI is not in this view
            return;
        }
        // When no service is held or it plays another playlist, the controls return to the idle
        // state with the no_track title.
        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stop the pulsing text
            resetBlink();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            // The seek bar range is the track duration, so progress values are positions in the
            // unit TimeFormatter formats.
            seekBar.setMax(duration);
            // The service's now-playing text replaces the title only when no title view is cached
            // yet or the title is null or no_track, so text set by a broadcast stays visible.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update position
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeString = TimeFormatter.format(position);
                setCurrentTime(timeString);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            duration = audioService.getDuration();
            if (duration != -1) {
                String durationString = TimeFormatter.format(duration);
                setTotalTime(durationString);
            } else {
                setTotalTime("0:00");
            }

            // Starts the one-second position polling while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this playlist; the time label follows
        // the thumb whenever a service is held.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            // Same playlist, set the position directly
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.format(progress);
                        setCurrentTime(timeString);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Replies arrive in PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.action.LOAD",
                null, // URI
                this, // context
                Audio300846_PlaylistManager.class); // class

        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300846_playlist.json");
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void requestPlaylistSave() {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300846.PlaylistManager.action.SAVE",
                null, // URI
                this, // context
                Audio300846_PlaylistManager.class); // class
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", "Audio300846_playlist.json");
        // Must ensure playlist will be available to the PlaylistManager
        Audio300846_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause, pause only while the service plays this playlist; the
     * buttons are looked up lazily because the control bar comes from a stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Update the visibility
        boolean isPlayingPlaylist = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes defaultTint; SEQUENTIAL and any other mode
     * reset the drawable and take accentTint.
     */
    private void updateShuffleIcon(PlaylistMode playlistMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS sets two colour filters in a row and
     * the later SRC_IN filter with defaultTint is the one that stays, so both active modes use
     * defaultTint while OFF uses accentTint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accent = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(accent);
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so it is saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Nothing happens until setCurrentTime has found currentTimeView.
     */
    private void resetBlink() {
        // The blink stops and the time shows again.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Whether a cached file exists for the given cache path
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null
                && filePath != null
                && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed, so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Audio300846 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean refresh = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean isMobileAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);

                            if (owner.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // An entry flagged cached stays flagged only when
                                // NetworkState.isCacheAllowed() holds and its file exists; a
                                // DOWNLOADED entry is flagged under the same test and otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    // Check if tracks marked with the keep flag truly exist
                                    if (!(isWifi && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFlag(url, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Automatically download queued files
                                if (isMobileAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !itemIsCurrent)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left as is in any other
                            // state.
                            if (isSamePlaylist && itemIsCurrent) { // Check if it's the active track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    } // Next audio item
                } else {
                    // Without a service only the cached flags and downloaded files are reconciled.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (owner.audioCacheService.containsEntry(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    // Check if tracks marked with the keep flag truly exist
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    } // Next audio item
                }

            } else {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected final void onPostExecute(Object refresh) {
            // A cancelled task leaves the list untouched.
            if (!isCancelled()) {
                if (((Boolean)refresh).booleanValue() && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
