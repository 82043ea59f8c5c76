package com.telririo.slowrockmalaysiamantap;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
 * Acts as the click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls with a row index.
 */
public class Audio300842 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //
    // CONSTANTS
    //
    private static final String ACTIVITY_INSTANCE_ID = "Audio300842";
    /**
     * Reported as the activity type for analytics and lowercased by eventName, so "Audio" becomes
     * "audio_event".
     */
    private static final String ACTIVITY_TITLE = "Audio";
    /**
     * Name of the preference file that getPrefs opens; it holds REPEAT_MODE and PLAYLIST_MODE. The
     * scroll index and current track go to getPreferences instead, which is a different file.
     */
    private static final String SHAREDPREF_FILENAME = "com.telririo.slowrockmalaysiamantap.AudioActivity";
    /**
     * JSON file that the playlist manager loads, expands into and saves; loadPlaylist,
     * savePlaylist, expandPlaylist and the download load intent all pass this same name.
     */
    private static final String PLAYLIST_JSONFILENAME = "Audio300842_playlist.json";
    /**
     * Cache list that cacheConnection tells the cache service to switch to as soon as it connects.
     */
    private static final String CACHEDFILES_FILENAME = "audio_cache.dat";
    /**
     * Appended to ACTIVITY_INSTANCE_ID to form "Audio300842_cache.dat", the file passed to the
     * cache service's loadForMerge on connect.
     */
    private static final String CACHEDFILES_FILENAME_SUFFIX = "_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a key renamed in one place
     * must be renamed in the other, or the value silently comes back as null, false or 0.
     */
    private static final String SAVEDSTATE_LASTBADHTML = "LastBad7Html";
    private static final String SAVEDSTATE_TRACKINFOSHOWING = "ShowingTrackInfo";
    private static final String SAVEDSTATE_PENDINGITEM = "GettingTrackInfo";
    private static final String SAVEDSTATE_TRACKINFOTITLE = "TrackInfoTitle";
    private static final String SAVEDSTATE_TRACKINFOALBUM = "TrackInfoAlbum";
    private static final String SAVEDSTATE_TRACKINFOARTIST = "TrackInfoArtist";
    private static final String SAVEDSTATE_TRACKINFOYEAR = "TrackInfoYear";
    private static final String SAVEDSTATE_TRACKINFOSHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVEDSTATE_TRACKINFODESCRIPTION = "TrackInfoDescription";
    private static final String SAVEDSTATE_TRACKINFOSCROLLY = "TrackInfoScrollY";
    /**
     * Holds refreshPending, so a refresh animation requested before the options menu existed is
     * started after recreation.
     */
    private static final String SAVEDSTATE_START_WHEN_READ = "StartProgressWhenActionReady";
    /**
     * Holds needRefreshAction, which decides whether onCreateOptionsMenu keeps the refresh entry.
     */
    private static final String SAVEDSTATE_NEEDREFRESHACTION = "NeedRefreshAction";
    private static final String SAVEDSTATE_PLAYLISTISEXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVEDSTATE_STATUSTEXT = "StatusText";

    /**
     * Actions of local broadcasts from the ringtone service; onStart registers SetRingtoneReceiver
     * for both.
     */
    private static final String RINGTONE_SET_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR";

    /**
     * Player actions that AudioServiceReceiver handles; the filter in onStart lists all five.
     */
    private static final String STATE_CHANGED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED";
    private static final String NOWPLAYINGTEXT_CHANGED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED";
    private static final String ERROR_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.broadcast.ERROR";

    /**
     * Playlist manager actions that PlaylistManagerReceiver handles; the filter in onStart lists
     * all five.
     */
    private static final String PLAYLIST_LOADED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_RECEIVER_ACTION = "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.broadcast.ERROR";

    /**
     * Extra carrying the row index in PLAY intents sent to AudioService.
     */
    private static final String TRACK_INDEX_EXTRA_NAME = "com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX";
    /**
     * Extra for the player type; each intent built here that sets it uses 0.
     */
    private static final String PLAYER_TYPE_EXTRA_NAME = "com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), the largest age of a saved
     * playlist that a normal start or onRestart passes to loadPlaylist.
     */
    private static final long AGE_ONE_DAY = 86400000L;

    /**
     * Ids for the managed dialogs in onCreateDialog and onPrepareDialog. The context menu's
     * track-info entry opens PROGRESSDIALOG.
     */
    private static final int TRACKINFODIALOG = 2;
    private static final int PROGRESSDIALOG = 3;

    private static boolean sharedFlag = true;

    /**
     * Static, so every instance shares it; isParentReachable passes the activity and "material" to
     * it.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return Audio300842.themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base class gets its parent class names from the array resource activity_000_classes.
        return this.getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * For analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString( R.string.Audio300842_activity_title );
    }

    /**
     * For analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TITLE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //
    // MEMBERS
    //
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means not registered and a repeated onStart cannot register twice.
     */
    private Audio300842.AudioServiceReceiver audioReceiver;
    private Audio300842.SetRingtoneReceiver ringtoneReceiver;
    private Audio300842.PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; its loop checks isCancelled between items.
     */
    private Audio300842.CacheSyncTask cacheTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's text, saved across recreation and applied in a posted
     * Runnable in onPrepareDialog, because before layout there is nothing to scroll.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog, set by showTrackInfo and saved in the bundle, so a dialog
     * rebuilt after rotation shows the same values without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up; non-null while the progress dialog runs. It is saved in
     * the bundle, and onPrepareDialog starts the lookup for it again after recreation.
     */
    AudioItem pendingItem;

    /**
     * Running metadata lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    MetadataTask currentTask;

    /**
     * URL that isNewHtml compares with: a live item whose uri equals it gets empty info without a
     * lookup. volatile makes a write from another thread visible at once.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be up; the OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean trackInfoShowing;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays as soon as both the service and the playlist are ready; it
     * is cleared after use and in onCreate.
     */
    private boolean playlistPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; onServiceConnected
     * or refreshList plays it once and then resets it to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Set while a configuration change retains the instance and cleared in onPause.
     */
    private boolean pausedOnRetain;

    @Override
    protected void setContentView()
    {
        this.setContentView( R.layout.audio_main );
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receivers in onStart register with this manager, so they only get broadcasts sent
        // inside this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance( this );

        this.setToolbarTitle( R.string.Audio300842_activity_title );

        // Replaces the stub with the music_controls layout; with NO_ID the inflated root keeps the
        // id from its own layout instead of taking the stub's inflated id.
        @SuppressWarnings("Convert2Diamond") ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if( stub != null )
        {
            //
            // Inflate the music controls
            //
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( ViewStub.NO_ID );
            @SuppressWarnings("Convert2Diamond") View v = stub.inflate();
            // On a null result the stub is hidden so it takes no space.
            if( v == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // The buttons are looked up only when not yet cached; setPlayButtonsVisible uses the same
        // lazy lookup, so either may run first.
        if( this.playButton == null )
        {
            this.playButton = (ImageButton)this.findViewById( R.id.play );
        }
        if( this.playButton != null )
        {
            this.playButton.setOnClickListener( this );
        }

        if( this.pauseButton == null )
        {
            this.pauseButton = (ImageButton)this.findViewById( R.id.pause );
        }
        if( this.pauseButton != null )
        {
            this.pauseButton.setOnClickListener( this );
        }

        // Each transport button routes to onClick, which tells them apart by view id; a button
        // missing from the layout is simply skipped.
        ImageButton btn = (ImageButton)this.findViewById( R.id.prev );
        if( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = (ImageButton)this.findViewById( R.id.next );
        if( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = (ImageButton)this.findViewById( R.id.indicator_shuffle );
        if( btn != null )
        {
            btn.setOnClickListener( this );
        }

        btn = (ImageButton)this.findViewById( R.id.indicator_repeat );
        if( btn != null )
        {
            btn.setOnClickListener( this );
        }

        // The layout must contain R.id.recycler; the calls below and many later ones use it
        // without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        this.recyclerView.setHasFixedSize( true );

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager( this );
        this.recyclerView.setLayoutManager( this.layoutManager );

        // Becomes true when the dialog was showing or a lookup was pending; then the playlist
        // below is loaded with a maximum age of 0.
        boolean restoredShowState = false;

        // stationIndex starts at -1 and is filled only once; share texts use it to name the app
        // when there is nothing else to say.
        if( stationIndex == -1 )
        {
            this.stationIndex = AppColors.getStationIndex( this );
        }

        // Recreation path: dialog fields, status text and refresh flags come back from the bundle
        // under the keys onSaveInstanceState wrote.
        if (savedInstanceState != null)
        {
            //
            // Check if showing track info
            //
            this.trackInfoShowing = savedInstanceState.getBoolean( SAVEDSTATE_TRACKINFOSHOWING );
            restoredShowState = this.trackInfoShowing;

            this.lastBadHtml = savedInstanceState.getString( SAVEDSTATE_LASTBADHTML );

            // A pending item means a lookup was running when the old instance went away; it counts
            // as a showing dialog.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable( SAVEDSTATE_PENDINGITEM );
            if( this.pendingItem != null )
            {
                restoredShowState = true;
            }

            this.trackInfoTitle = savedInstanceState.getString( SAVEDSTATE_TRACKINFOTITLE );
            this.trackInfoAlbum = savedInstanceState.getString( SAVEDSTATE_TRACKINFOALBUM );
            this.trackInfoArtist = savedInstanceState.getString( SAVEDSTATE_TRACKINFOARTIST );
            this.trackInfoYear = savedInstanceState.getString( SAVEDSTATE_TRACKINFOYEAR );
            this.trackInfoShoutcast = savedInstanceState.getString( SAVEDSTATE_TRACKINFOSHOUTCAST );
            this.trackInfoDescription = savedInstanceState.getString( SAVEDSTATE_TRACKINFODESCRIPTION );
            this.trackInfoScrollY = savedInstanceState.getInt( SAVEDSTATE_TRACKINFOSCROLLY, 0 );
            // The saved status text goes back into the title view at once, before the service
            // connects and updateControls can replace it.
            this.statusText = savedInstanceState.getString( SAVEDSTATE_STATUSTEXT );
            if( this.statusText != null )
            {
                this.setTrackTitle( this.statusText );
            }

            this.refreshPending = savedInstanceState.getBoolean( SAVEDSTATE_START_WHEN_READ );

            this.needRefreshAction = savedInstanceState.getBoolean( SAVEDSTATE_NEEDREFRESHACTION );

            this.playlistExpandable = savedInstanceState.getBoolean( SAVEDSTATE_PLAYLISTISEXPANDABLE );
        }
        // The launching intent may carry an AutoPlayTrack row index; -1 when the extra is absent.
        Intent launchingIntent = this.getIntent();
        if( launchingIntent != null )
        {
            this.autoPlayIndex = launchingIntent.getIntExtra( "AutoPlayTrack", -1 );
            launchingIntent.getBooleanExtra( "fromNotification", false );
        }

        // A fresh instance never starts with a pending first-track play.
        this.playlistPending = false;

        // When the manager is idle, the playlist source is decided now; while it is loading or
        // expanding, its coming broadcast delivers the playlist instead.
        if (!Audio300842_PlaylistManager.isLoadingOrExpanding( this ))
        {
            // The track types and files arrays decide whether the playlist must go through the
            // manager.
            this.playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio300842_track_types, R.array.Audio300842_track_files );

            if( this.playlistExpandable )
            {
                //
                // Just load the playlist
                //
                this.needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86,400,000 ms old; with the info
                // dialog showing or a lookup pending, 0 is passed instead.
                long maxAge = AGE_ONE_DAY;
                if( restoredShowState || this.trackInfoShowing )
                {
                    maxAge = 0;
                }
                // PlaylistManagerReceiver handles the manager's answer; PLAYLIST_NOT_LOADED there
                // starts expandPlaylist.
                this.loadPlaylist(maxAge);
            }
            else
            {
                //
                // Build the playlist from the resources
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // Uses the same id string as expandPlaylist, so both ways of building give the
                // playlist one identity.
                expander.id = "Audio300842/playlist_784207_647284_300842";
                expander = expander.addTracks(this, R.array.Audio300842_track_files, R.array.Audio300842_track_titles,
                        R.array.Audio300842_track_descriptions, R.array.Audio300842_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the preference file, so the user's choice survives
                // restarts.
                expander.playbackOrder = this.getPlaylistMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerName = this.getClass().getName();
                this.playlist = expander.build();

                // Creates the adapter for the new playlist and scrolls to the stored row.
                this.refreshList();
            }
        }
        else
        {
            //
            // Restore the loaded playlist
            //
            if( savedInstanceState == null )
            {
                //
                // Force list refresh
                //
                this.playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio300842_track_types, R.array.Audio300842_track_files );
                // On a fresh launch while the manager is busy, expandability is worked out again
                // and the refresh action is shown only for an expandable list; after recreation
                // the bundled values stay.
                this.needRefreshAction = this.playlistExpandable;
            }

            // While expanding, the refresh animation runs until PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if( Audio300842_PlaylistManager.isExpanding( this ) )
            {
                this.startRefreshAnim();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout)this.findViewById( R.id.contentAdLayout );
        // onDelayedAdLoad loads into the same layout again later.
        AdHelper.loadAd( this, adLayout );

        // displayRotationValue keeps -1 when no default display is returned.
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.displayRotationValue = display.getRotation();
        }

        // Color.WHITE tells applyColors to take the text color from the toolbar theme rather than
        // use white.
        this.applyColors( Color.WHITE );
    }

    private int displayRotationValue = -1;

    /**
     * Tints the controls bar: play, pause, prev and next icons and the title and time texts get
     * textColor, while shuffle and repeat get iconColor. Color.WHITE is a sentinel for "take the
     * toolbar theme's text color", so a real white passed in is replaced by the theme color too;
     * any other value is used as given.
     */
    private void applyColors( int toolbarTextColor )
    {
        if( toolbarTextColor == Color.WHITE )
        {
            int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            // With a themeResId of 0, textColor keeps its previous value, which starts as
            // 0xdfffffff.
            if( themeResId != 0 )
            {
                this.textColor = ThemeUtils.getTextColor( ThemeUtils.obtainStyle( this, themeResId ) );
            }
        }
        else
        {
            this.textColor = toolbarTextColor;
        }
        // iconColor equals textColor unless a toolbar theme exists; then
        // ThemeUtils.getInactiveColor derives it from the theme and textColor, which is why
        // textColor is settled first.
        this.iconColor = this.textColor;

        int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if( themeResId != 0 )
        {
            //
            // Derive the icon color from the theme and the text color.
            //
            this.iconColor = ThemeUtils.getInactiveColor( ThemeUtils.obtainStyle( this, themeResId ), this.textColor );
        }

        // Each control is tinted only if present; SRC_IN paints the icon's shape in the tint
        // colour, discarding its own colours.
        ImageView playImage = ((ImageView)this.findViewById( R.id.play ));
        if( playImage != null )
        {
            playImage.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }

        playImage = ((ImageView)this.findViewById( R.id.pause ));
        if( playImage != null )
        {
            playImage.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView)this.findViewById( R.id.track_title );
        if( textView != null )
        {
            textView.setTextColor( this.textColor );
        }

        textView = (TextView)this.findViewById( R.id.time_current );
        if( textView != null )
        {
            textView.setTextColor( this.textColor );
        }

        ImageView imageView = (ImageView)this.findViewById( R.id.prev );
        if( imageView != null )
        {
            imageView.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)this.findViewById( R.id.next );
        if( imageView != null )
        {
            imageView.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)this.findViewById( R.id.indicator_shuffle );
        if( imageView != null )
        {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
        }

        imageView = (ImageView)this.findViewById( R.id.indicator_repeat );
        if( imageView != null )
        {
            imageView.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
        }

        textView = (TextView)findViewById( R.id.time_total );
        if( textView != null )
        {
            textView.setTextColor( this.textColor );
        }
    }

    /**
     * -1 means not set yet. onCreate replaces it with the station index from AppColors.
     */
    int stationIndex = -1;
    private int toolbarColor;
    /**
     * ARGB white with alpha 0xdf (223 of 255, about 87% opaque); used for both colors until a
     * theme or toolbar color replaces it.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady( int toolbarColorIn, int toolbarTextColorIn )
    {
        // -1 means no toolbar color was found, and the controls bar keeps its background; the text
        // color is applied either way.
        if( toolbarColorIn != -1 )
        {
            this.toolbarColor = toolbarColorIn;
            LinearLayout v = (LinearLayout)this.findViewById( R.id.music_controls );
            if( v != null )
            {
                v.setBackgroundColor( this.toolbarColor );
            }
        }

        this.applyColors( toolbarTextColorIn );
    }

    private static String eventName()
    {
        // Example: "Audio".toLowerCase() + "_event" gives "audio_event".
        return ACTIVITY_TITLE.toLowerCase() + "_event";
    }

    //
    // LIFECYCLE
    //
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes: ties the service to this
        // screen's playlist, shows its state, and plays any pending autoplay, so playback
        // requested before binding starts here.
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // service.get() may yield null. updateControls handles a null service itself, and
            // the remaining steps check for it.
            Audio300842.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            // Set even when get() gave null, so onStop still unbinds the connection.
            Audio300842.this.serviceBound = true;

            // Called before the null check; updateControls shows the no-track state when there is
            // no service.
            Audio300842.this.updateControls();

            if (Audio300842.this.audioService != null)
            {
                // Blinking is not kept across unbinding, so a paused track of this playlist starts
                // the time-label blink again.
                if ((Audio300842.this.isPlayingPlaylist()) && (Audio300842.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                {
                    if (Audio300842.this.blinker != null)
                    {
                        Audio300842.this.blinker.start();
                    }
                }
            }

            if ((Audio300842.this.playlist != null) && (Audio300842.this.audioService != null))
            {
                // Three cases: a service with no list or an empty one adopts ours; a service
                // holding the same playlist keeps its object, which this screen and the adapter
                // then adopt so both read one current index and state; a different playlist is
                // left alone.
                Playlist pl = Audio300842.this.audioService.getPlaylist();
                if ((pl == null) || (pl.size() == 0))
                {
                    Audio300842.this.audioService.setPlaylist( Audio300842.this.playlist );
                    Audio300842.this.audioService.startPosition = 0;
                    Audio300842.this.audioService.setAutoAdvance( false );
                }
                else if (Audio300842.this.playlist.isSamePlaylist( pl ))
                {
                    Audio300842.this.playlist = pl;
                    Audio300842.this.audioService.startPosition = 0;
                    Audio300842.this.audioService.setAutoAdvance( false );
                    // From here the rows read the same object the service updates.
                    @SuppressWarnings("Convert2Diamond") PlaylistAdapter adapt = (PlaylistAdapter)Audio300842.this.recyclerView.getAdapter();
                    if( adapt != null )
                    {
                        adapt.setPlaylist( pl );
                    }
                }

                // The launch index wins over playlistPending; both are cleared so refreshList
                // cannot start a second play.
                if( Audio300842.this.autoPlayIndex >= 0 )
                {
                    Audio300842.this.playTrack( Audio300842.this.autoPlayIndex );
                    Audio300842.this.autoPlayIndex = -1;
                    Audio300842.this.playlistPending = false;
                }
                else if( Audio300842.this.playlistPending )
                {
                    Audio300842.this.playTrack( 0 );
                    Audio300842.this.playlistPending = false;
                }
            }

            // The icons follow the stored preferences, not the modes the service reports.
            Audio300842.this.updateShuffleIcon( Audio300842.this.getPlaylistMode() );
            Audio300842.this.updateRepeatIcon( Audio300842.this.getRepeatMode() );
        }

        // audioService keeps its old reference and bindRequested stays true, so onStart does not
        // bind again until onStop has reset both flags.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // serviceBound false makes playTrack bind again with its play intent.
            Audio300842.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // The binder must be a ServiceBinder; the cache list is switched and the per-activity
            // file merged in right after connecting.
            Audio300842.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio300842.this.cacheBound = true;
            Audio300842.this.cacheService.changeCache( CACHEDFILES_FILENAME );
            Audio300842.this.cacheService.loadForMerge( ACTIVITY_INSTANCE_ID + CACHEDFILES_FILENAME_SUFFIX );
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            Audio300842.this.cacheBound = false;
            // playlistHolder is dropped together with the connection.
            Audio300842.this.playlistHolder = null;
        }
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start.
        this.playerMode = PodcastPreferences.getPlayerType( this );

        // bindRequested blocks a second bind while the first is still connecting.
        if ((!this.serviceBound) && (!this.bindRequested))
        {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA_NAME, 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a repeated onStart from registering the same receiver twice.
        if (Audio300842.this.audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_RECEIVER_ACTION);
            filter.addAction(NOWPLAYINGTEXT_CHANGED_RECEIVER_ACTION);
            filter.addAction(POSITION_CHANGED_RECEIVER_ACTION);
            filter.addAction(TRACK_CHANGED_RECEIVER_ACTION);
            filter.addAction(ERROR_RECEIVER_ACTION);
            // With CATEGORY_DEFAULT in the filter, broadcasts carrying that category match too;
            // broadcasts with no category match on action alone.
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            Audio300842.this.audioReceiver = new AudioServiceReceiver();
            if (Audio300842.this.audioReceiver != null)
            {
                Audio300842.this.broadcastManager.registerReceiver( Audio300842.this.audioReceiver, filter );
            }
        }

        if (Audio300842.this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_RECEIVER_ACTION);
            filter.addAction(RINGTONE_ERROR_RECEIVER_ACTION);
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            Audio300842.this.ringtoneReceiver = new SetRingtoneReceiver();
            if (Audio300842.this.ringtoneReceiver != null)
            {
                Audio300842.this.broadcastManager.registerReceiver( Audio300842.this.ringtoneReceiver, filter );
            }
        }

        if (Audio300842.this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_RECEIVER_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_RECEIVER_ACTION);
            filter.addAction(PLAYLIST_SAVED_RECEIVER_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_RECEIVER_ACTION);
            filter.addAction(PLAYLIST_ERROR_RECEIVER_ACTION);
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            Audio300842.this.playlistReceiver = new PlaylistManagerReceiver();
            if (Audio300842.this.playlistReceiver != null)
            {
                Audio300842.this.broadcastManager.registerReceiver( Audio300842.this.playlistReceiver, filter );
            }
        }

        // With no service yet this shows the no-track state; onServiceConnected calls
        // updateControls again once bound.
        this.updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return from onStop: status EXPANDED starts a
        // new expansion, status SAVED a load that accepts files up to one day old, and any other
        // status does nothing.
        if( this.playlistExpandable )
        {
            AdHelper.reset();

            PlaylistStatus status = Audio300842_PlaylistManager.getStatus( this );
            if( status == PlaylistStatus.EXPANDED )
            {
                this.expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED )
            {
                this.loadPlaylist(AGE_ONE_DAY);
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
        // Stores the first fully visible row and the playlist's play state before the screen can
        // be killed.
        this.savePlaybackState();
        // Clears the flag that onRetainCustomNonConfigurationInstance sets.
        this.pausedOnRetain = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, adLayout );
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if( this.playlistExpandable )
        {
            if( !Audio300842_PlaylistManager.isSavingOrExpanding( this ) )
            {
                this.savePlaylist();
            }
        }

        // cancel(true) may interrupt the background thread; the loop in doInBackground also stops
        // at the next isCancelled check.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel( true );
            this.cacheTask = null;
        }

        if( Audio300842.this.serviceBound || Audio300842.this.bindRequested )
        {
            // Unbinds when bound or still waiting for the connection. bindRequested is reset so
            // the next onStart binds again.
            this.unbindService( Audio300842.this.playerConnection );
            Audio300842.this.serviceBound = false;
            Audio300842.this.bindRequested = false;
        }

        // Unregistered in the same order they were registered; each field is nulled so the next
        // onStart registers it again.
        if (Audio300842.this.audioReceiver != null)
        {
            Audio300842.this.broadcastManager.unregisterReceiver( Audio300842.this.audioReceiver );
            Audio300842.this.audioReceiver = null;
        }

        if (Audio300842.this.ringtoneReceiver != null)
        {
            Audio300842.this.broadcastManager.unregisterReceiver( Audio300842.this.ringtoneReceiver );
            Audio300842.this.ringtoneReceiver = null;
        }

        if (Audio300842.this.playlistReceiver != null)
        {
            Audio300842.this.broadcastManager.unregisterReceiver( Audio300842.this.playlistReceiver );
            Audio300842.this.playlistReceiver = null;
        }

        // Cached views are dropped; updateControls and setTrackTitle look them up again.
        Audio300842.this.titleView = null;
        Audio300842.this.seekBar = null;

        // stopRefreshAnim also clears refreshPending, so a request waiting for the menu is
        // forgotten.
        this.stopRefreshAnim();
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and dropped together with its pending item, so nothing is
        // saved for it.
        if (this.currentTask != null)
        {
            this.currentTask.cancel( true );
            this.currentTask = null;
        }
        this.pendingItem = null;

        // A paused track's blink would otherwise keep ticking after the screen is gone.
        if( this.blinker != null )
        {
            this.blinker.stop();
        }

        // Later uses check for null, so dropping the reference turns service calls into no-ops.
        this.audioService = null;

        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the instance is retained across a configuration change.
        this.pausedOnRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );

        // Stored only while a lookup runs; onCreate treats its presence as a showing dialog and
        // reloads with age 0.
        if( this.pendingItem != null )
        {
            outState.putParcelable( SAVEDSTATE_PENDINGITEM, this.pendingItem );
        }

        //
        // Save the last bad HTML marker
        //
        outState.putString( SAVEDSTATE_LASTBADHTML, this.lastBadHtml );

        //
        // Save track info showing state
        //
        outState.putBoolean( SAVEDSTATE_TRACKINFOSHOWING, this.trackInfoShowing );
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // absent and onCreate gets the default 0.
        if( this.trackInfoShowing && (this.trackInfoView != null) )
        {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( SAVEDSTATE_TRACKINFOSCROLLY, this.trackInfoScrollY );
            }
        }

        outState.putString( SAVEDSTATE_TRACKINFOTITLE, this.trackInfoTitle );
        outState.putString( SAVEDSTATE_TRACKINFOALBUM, this.trackInfoAlbum );
        outState.putString( SAVEDSTATE_TRACKINFOARTIST, this.trackInfoArtist );
        outState.putString( SAVEDSTATE_TRACKINFOYEAR, this.trackInfoYear );
        outState.putString( SAVEDSTATE_TRACKINFOSHOUTCAST, this.trackInfoShoutcast );
        outState.putString( SAVEDSTATE_TRACKINFODESCRIPTION, this.trackInfoDescription );

        //
        // Save progress spinner state
        //
        outState.putBoolean( SAVEDSTATE_START_WHEN_READ, this.refreshPending);
        outState.putBoolean( SAVEDSTATE_NEEDREFRESHACTION, this.needRefreshAction);

        //
        // ...expandable
        //
        outState.putBoolean( SAVEDSTATE_PLAYLISTISEXPANDABLE, this.playlistExpandable);

        // Lets onCreate put the same title back before the service reconnects.
        outState.putString( SAVEDSTATE_STATUSTEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    private void expandPlaylist()
    {
        //
        // Expand the playlist in the playlist manager service and save it afterwards.
        //
        Intent expanderIntent = new Intent( "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio300842_PlaylistManager.class );
        // The expander here carries only the id and the modes; the resource arrays go in the
        // extras, and the playlist itself is handed over through setCurrentPlaylist rather than
        // the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = "Audio300842/playlist_784207_647284_300842";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = this.getPlaylistMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audio300842_PlaylistManager.setCurrentPlaylist( expander.build() );
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300842_track_files );
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300842_track_titles );
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300842_track_descriptions );
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300842_track_types );
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", PLAYLIST_JSONFILENAME );
        // Combined with FILENAME, this lets a later loadPlaylist find the expanded list in the
        // same JSON file.
        expanderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        this.startService( expanderIntent );
        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.startRefreshAnim();
    }

    //
    // Hands the new playlist to the service, keeping the current track index in sync.
    //
    private void attachPlaylistToService( Playlist newPlaylist )
    {
        // Needs both a service and a list; otherwise the service keeps whatever it holds.
        if( (this.audioService == null) || (newPlaylist == null) )
        {
            return;
        }
        // Callers set this.playlist to the new list first. If isEqualTo says the service list
        // equals it, only the play state is copied; if isSamePlaylist rejects it, the method
        // returns and the service keeps its list; otherwise the playing track's index is carried
        // over.
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if( servicePlaylist != null )
        {
            Playlist.initialize();
            if( !servicePlaylist.isEqualTo( this.playlist ) )
            {
                if( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                {
                    return;
                }
                //
                // We are on air with this one.
                //
                int playerIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when the item there is the item it reports as
                // current; otherwise the item is searched in the new list, first by indexOf and
                // then by uri. Example: index -1 while X plays and X sits at 5 in the new list
                // gives index 5.
                if( playerIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( playerIndex ), this.audioService.getCurrentItem() ) )
                {
                    AudioItem item = this.audioService.getCurrentItem();
                    if( item != null )
                    {
                        playerIndex = newPlaylist.indexOf( item );
                        if( playerIndex == -1 )
                        {
                            playerIndex = newPlaylist.indexOfUri( item.uri );
                        }
                    }
                    else
                    {
                        playerIndex = -1;
                    }
                }
                // A failed search gives -1, which fails isValidIndex and leaves the new list's
                // index as it was.
                if( newPlaylist.isValidIndex( playerIndex ) )
                {
                    newPlaylist.setCurrentIndex( playerIndex );
                }
            }
            // Copied whenever the service holds a list, so rows keep showing playing or paused.
            newPlaylist.playbackState = this.audioService.getPlaybackState();
        }

        // Reached when the service holds no list, or after the index and state were copied.
        this.audioService.setPlaylist( newPlaylist );
        this.audioService.startPosition = 0;
    }

    //
    // RECEIVERS
    //
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Turns player broadcasts into control updates; every message is dropped unless the
         * service plays this screen's playlist.
         */
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if (!Audio300842.this.isPlayingPlaylist())
            {
                return;
            }

            String error;
            AudioService.PlaybackState state;
            //
            // These messages only pertain to the user-defined playlist.
            //
            if (STATE_CHANGED_RECEIVER_ACTION.equals( action ))
            {
                String stateName = intent.getStringExtra( "com.telririo.slowrockmalaysiamantap.extra.STATE" );
                intent.getIntExtra( PLAYER_TYPE_EXTRA_NAME, 0 );
                // Enum.valueOf throws for a name that is not a PlaybackState constant and for a
                // missing STATE extra.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // Stopped: seek bar and time go to zero, the play button shows and
                        // blinking ends; the title is blanked unless it already reads the no-track
                        // text, which stays.
                        if( Audio300842.this.seekBar == null )
                        {
                            Audio300842.this.seekBar = (SeekBar)Audio300842.this.findViewById( R.id.seekbar );
                        }
                        if( Audio300842.this.seekBar != null )
                        {
                            Audio300842.this.seekBar.setProgress( 0 );
                        }
                        Audio300842.this.setCurrentTimeText( "0:00" );
                        Audio300842.this.setPlayButtonsVisible( false );
                        Audio300842.this.stopBlinking();
                        if ((Audio300842.this.statusText != null) && (!Audio300842.this.statusText.equals( Audio300842.this.getString( R.string.no_track ) )))
                        {
                            Audio300842.this.setTrackTitle( "" );
                        }
                        break;
                    // updateControls reads duration and position again and posts the one-second
                    // progress poll.
                    case Playing:
                        Audio300842.this.updateControls();
                        Audio300842.this.setPlayButtonsVisible( true );
                        Audio300842.this.stopBlinking();
                        break;
                    // Paused: the play button shows so the user can resume, and the time label
                    // starts blinking.
                    case Paused:
                        Audio300842.this.setPlayButtonsVisible( false );
                        if( Audio300842.this.blinker != null )
                        {
                            Audio300842.this.blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button, since this playlist is playing,
                    // and the service's now-playing text.
                    case Preparing:
                        if( Audio300842.this.audioService != null )
                        {
                            Audio300842.this.setTrackTitle( Audio300842.this.audioService.getNowPlayingText() );
                        }
                        Audio300842.this.setPlayButtonsVisible( true );
                        Audio300842.this.stopBlinking();
                        if( Audio300842.this.seekBar != null )
                        {
                            Audio300842.this.seekBar.setProgress( 0 );
                        }
                        Audio300842.this.setCurrentTimeText( "0:00" );
                        break;
                    default:
                        break;
                }
                // Every state message redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = Audio300842.this.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED_RECEIVER_ACTION.equals( action ))
            {
                // Skipped while no seek bar is cached; onStop clears it and updateControls finds
                // it again.
                SeekBar seekBar = Audio300842.this.seekBar;
                if( seekBar != null )
                {
                    // Same units as the seek bar maximum, which updateControls sets to the service
                    // duration; TimeFormatter turns it into the label text.
                    int seekPos = intent.getIntExtra( "com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0 );
                    Audio300842.this.seekBar.setProgress( seekPos );
                    Audio300842.this.setCurrentTimeText( TimeFormatter.format( seekPos ) );
                }
            }
            else if (NOWPLAYINGTEXT_CHANGED_RECEIVER_ACTION.equals( action ))
            {
                String title = intent.getStringExtra( "com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT" );
                // A missing or empty text becomes the no-track string. A real text arriving while
                // stopped is blanked, unless the title is null or reads no-track, in which case
                // the new text shows.
                if( title == null || title.length() == 0 )
                {
                    title = Audio300842.this.getString( R.string.no_track );
                }
                else if( (Audio300842.this.audioService != null) && (Audio300842.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) )
                {
                    if( (Audio300842.this.statusText != null) && (!Audio300842.this.statusText.equals( Audio300842.this.getString( R.string.no_track ) )) )
                    {
                        title = "";
                    }
                }
                Audio300842.this.setTrackTitle( title );
            }
            else if (TRACK_CHANGED_RECEIVER_ACTION.equals( action ))
            {
            }
            else if (ERROR_RECEIVER_ACTION.equals( action ))
            {
                // The error message replaces the title; a missing message leaves it unchanged.
                error = intent.getStringExtra( "com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE" );
                if( error != null )
                {
                    Audio300842.this.setTrackTitle( error );
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( RINGTONE_SET_RECEIVER_ACTION.equals( action ) )
            {

            }
            else if( RINGTONE_ERROR_RECEIVER_ACTION.equals( action ) )
            {

            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this.playlist,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( PLAYLIST_LOADED_RECEIVER_ACTION.equals( action ) )
            {
                //
                // Check whether the service is already using this playlist
                //
                boolean forSameAudioService = (Audio300842.this.audioService != null) &&
                        ((Audio300842.this.audioService.getPlaylist() == null) || Audio300842.this.audioService.getPlaylist().isSamePlaylist( Audio300842.this.playlist ));
                // forSameAudioService is computed above before the field changes: true when the
                // service has no list or holds the one shown until now. The modes are read from
                // preferences and written onto the new list, so a loaded file cannot change the
                // user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = Audio300842.this.getRepeatMode();
                Playlist.PlaylistMode oldPlaylistMode = Audio300842.this.getPlaylistMode();

                Playlist newPlaylist = Audio300842_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    Audio300842.this.playlist = newPlaylist;
                    Audio300842.this.playlist.repeatMode = oldRepeatMode;
                    Audio300842.this.playlist.playbackMode = oldPlaylistMode;

                    // Runs before the adapter refresh so the new list's index and state are set
                    // before the rows are drawn.
                    Audio300842.this.attachPlaylistToService( Audio300842.this.playlist );

                    Audio300842.this.refreshList();

                    Audio300842.this.updateShuffleIcon( Audio300842.this.getPlaylistMode() );
                    Audio300842.this.updateRepeatIcon( Audio300842.this.getRepeatMode() );
                    // The loaded list is saved again, with the kept modes.
                    Audio300842.this.savePlaylist();

                    // When the service was using the old list, or none, it is switched to the new
                    // object even if attachPlaylistToService returned early.
                    if( forSameAudioService )
                    {
                        Audio300842.this.audioService.setPlaylist( Audio300842.this.playlist );
                        Audio300842.this.audioService.startPosition = 0;
                    }
                    Audio300842.this.updateControls();

                    // The blink was lost with the old list, so a paused track starts it again.
                    if ( (Audio300842.this.audioService != null) && (Audio300842.this.isPlayingPlaylist()) )
                    {
                        if( Audio300842.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            //
                            // Restore blinking...
                            //
                            if( Audio300842.this.blinker != null )
                            {
                                Audio300842.this.blinker.start();
                            }
                        }
                    }
                }
            }
            else if( PLAYLIST_NOT_LOADED_RECEIVER_ACTION.equals( action ) )
            {
                //
                // Start expanding it
                //
                Audio300842.this.expandPlaylist();
            }
            else if( PLAYLIST_EXPANDED_RECEIVER_ACTION.equals( action ) )
            {
                // Same steps as PLAYLIST_LOADED without saving, updateControls or the blink; the
                // animation stops even when the manager returned no playlist.
                boolean forSameAudioService = (Audio300842.this.audioService != null) &&
                        ((Audio300842.this.audioService.getPlaylist() == null) || Audio300842.this.audioService.getPlaylist().isSamePlaylist( Audio300842.this.playlist ));
                Playlist.RepeatMode oldRepeatMode = Audio300842.this.getRepeatMode();
                Playlist.PlaylistMode oldPlaylistMode = Audio300842.this.getPlaylistMode();

                Playlist newPlaylist = Audio300842_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null )
                {
                    Audio300842.this.playlist = newPlaylist;
                    Audio300842.this.playlist.repeatMode = oldRepeatMode;
                    Audio300842.this.playlist.playbackMode = oldPlaylistMode;

                    Audio300842.this.attachPlaylistToService( Audio300842.this.playlist );

                    Audio300842.this.refreshList();

                    Audio300842.this.updateShuffleIcon( Audio300842.this.getPlaylistMode() );
                    Audio300842.this.updateRepeatIcon( Audio300842.this.getRepeatMode() );

                    if( forSameAudioService )
                    {
                        Audio300842.this.audioService.setPlaylist( Audio300842.this.playlist );
                        Audio300842.this.audioService.startPosition = 0;
                    }
                }

                // Stops the animation that expandPlaylist started.
                Audio300842.this.stopRefreshAnim();
            }
            else if( PLAYLIST_SAVED_RECEIVER_ACTION.equals( action ) )
            {

            }
            else if( PLAYLIST_ERROR_RECEIVER_ACTION.equals( action ) )
            {
                // The STATUS name must be a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING has an effect, stopping the animation.
                String statusName = intent.getStringExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS" );
                if( statusName != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch( status )
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio300842.this.stopRefreshAnim();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // Synchronizes the cache states of the playlist items
    //
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Activity whose playlist and services the background loop reads; doInBackground compares
         * each item's cache entry with the files on disk and with what the service plays, and
         * onPostExecute redraws the list when something changed. It must be set before execute.
         */
        Audio300842 activity;

        @Override
        protected final Boolean doInBackground( Object... params )
        {
            boolean hasChanged = false;
            // Without a playlist or a cache service there is nothing to compare, and false comes
            // back.
            if( (this.activity.playlist == null) || (this.activity.cacheService == null) )
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
                return hasChanged;
            }

            // Without cacheAllowed, every cache file counts as missing. canDownload only gates the
            // step that starts QUEUED downloads.
            boolean cacheAllowed = NetworkState.isCacheAllowed();
            // canDownload only gates the step that starts QUEUED downloads.
            boolean canDownload = NetworkState.isDownloadAllowed();
            // With the player bound, play states are synced as well; without it only the cached
            // flag and the DOWNLOADED state are checked.
            if( this.activity.audioService != null )
            {
                // onAir means the service plays this playlist; otherwise an empty item stands in
                // for the playing one when sameSong is computed.
                boolean onAir = this.activity.playlist.isSamePlaylist( this.activity.audioService.getPlaylist() );
                AudioItem nowPlaying = onAir ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                for( int idx = 0; (idx < size) && (!this.isCancelled()); ++idx )
                {
                    AudioItem item = this.activity.playlist.getItem( idx );
                    if( item != null )
                    {
                        String fileName = item.uri;
                        boolean sameSong = item.matches( nowPlaying );

                        // Only items with an entry are checked against disk; items without one
                        // still get their play state set below.
                        if( this.activity.cacheService.containsEntry( fileName ) )
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem( fileName );
                            // A download marked in progress whose file is not on disk is reset
                            // with setFlag(false).
                            if( cacheItem.cached )
                            {
                                // The file counts as present only if caching is allowed, the entry
                                // names a non-empty file and that path exists. Example: an entry
                                // flagged cached whose file was deleted gets setFlag(false) and
                                // hasChanged true.
                                boolean cacheFileExists = (cacheAllowed && (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File( this.activity.cacheService.getFilePath(cacheItem.fileName) ).exists()));
                                if( !cacheFileExists )
                                {
                                    this.activity.cacheService.setFlag( fileName, false );
                                    hasChanged = true;
                                }
                            }
                            else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // An entry in DOWNLOADED but not flagged is flagged when its file
                                // exists and reset to NONE when not; both change the list.
                                boolean cacheFileExists = (cacheAllowed && (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File( this.activity.cacheService.getFilePath(cacheItem.fileName) ).exists()));
                                if( cacheFileExists )
                                {
                                    this.activity.cacheService.setFlag( fileName, true );
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                                }
                                hasChanged = true;
                            }

                            // state is read from the item fetched above, after any setFlag or
                            // setStatus call in this pass.
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading when downloads are allowed, for
                            // cacheable, non-live items only.
                            if( (canDownload) && (state == CacheItem.CacheState.QUEUED) )
                            {
                                if( item.isCacheable() && !item.source.isLive() )
                                {
                                    this.activity.cacheService.requestDownload( item.uri );
                                }
                            }
                            else if( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!onAir) || (!sameSong)) )
                            {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // playing becomes STOPPED.
                                this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.STOPPED );
                                hasChanged = true;
                            }
                        }

                        // The playing track gets STREAMING or PLAYING, or PAUSED; a stopped
                        // service leaves its state as it is.
                        if( onAir && sameSong )
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.STREAMING );
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.PLAYING );
                                }
                                hasChanged = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.PAUSED );
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Player not bound: file checks only; the continue statements skip entries that
                // already agree, a flagged entry whose file exists or any entry neither flagged
                // nor DOWNLOADED.
                int size = this.activity.playlist.size();
                for( int idx = 0; (idx < size) && (!this.isCancelled() ); ++idx )
                {
                    AudioItem item = this.activity.playlist.getItem( idx );
                    if( item != null )
                    {
                        String fileName = item.uri;

                        if( this.activity.cacheService.containsEntry( fileName ) )
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem( fileName );
                            if( cacheItem.cached )
                            {
                                boolean cacheFileExists = (cacheAllowed && (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File( this.activity.cacheService.getFilePath(cacheItem.fileName) ).exists()));
                                if( !cacheFileExists )
                                {
                                    this.activity.cacheService.setFlag( fileName, false );
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                boolean cacheFileExists = (cacheAllowed && (this.activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File( this.activity.cacheService.getFilePath(cacheItem.fileName) ).exists()));
                                if( cacheFileExists )
                                {
                                    this.activity.cacheService.setFlag( fileName, true );
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus( fileName, CacheItem.CacheState.NONE );
                                }
                            }
                            else
                            {
                                continue;
                            }
                            // Reached only after a setFlag or setStatus call above.
                            hasChanged = true;
                        }
                    }
                }
            }

            return Boolean.valueOf( hasChanged );
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute( Boolean result )
        {
            if( this.isCancelled() )
            {
                return;
            }
            // doInBackground never returns null, so unboxing the result cannot fail.
            if( result )
            {
                if( this.activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    //
    // GUI
    //
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefreshAction is true; null means there is no menu
     * yet or no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when the animation was requested before refreshItem existed; onCreateOptionsMenu then
     * starts it.
     */
    private boolean refreshPending;
    /**
     * True for expandable playlists; decides whether the options menu keeps the refresh entry.
     */
    private boolean needRefreshAction;

    /**
     * Creates the adapter on the first call and swaps its playlist later, scrolls to the row
     * savePlaybackState stored, then runs a pending autoplay.
     */
    private void refreshList()
    {
        if( this.recyclerView == null )
        {
            return;
        }

        if( recyclerView.getAdapter() == null )
        {
            @SuppressWarnings("Convert2Diamond") PlaylistAdapter adapt =
                    new PlaylistAdapter( Audio300842.this,
                            this, this, this.playlist, R.layout.audio_list_row_audio300842 );
            recyclerView.setAdapter( adapt );
        }
        else
        {
            @SuppressWarnings("Convert2Diamond") PlaylistAdapter adapt = (PlaylistAdapter)this.recyclerView.getAdapter();
            if( adapt != null )
            {
                adapt.setPlaylist( this.playlist );
            }
        }
        // getPreferences is the activity's own file, separate from getPrefs; listIndex defaults to
        // 0, the top row.
        SharedPreferences prefs = Audio300842.this.getPreferences( MODE_PRIVATE );
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (Audio300842.this.layoutManager != null)
            {
                Audio300842.this.layoutManager.scrollToPosition( listIndex );
            }
        }

        // Autoplay starts only when the service is stopped, or paused on another playlist, so a
        // paused track of this playlist is not replaced; the request is dropped either way.
        if ((this.playlist != null) && (this.audioService != null))
        {
            if (this.autoPlayIndex >= 0)
            {
                boolean onAir = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!onAir)))
                {
                    this.playTrack( this.autoPlayIndex );
                }
                this.autoPlayIndex = -1;
                this.playlistPending = false;
            }
            else if (this.playlistPending)
            {
                boolean onAir = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!onAir)))
                {
                    this.playTrack( 0 );
                }
                this.playlistPending = false;
            }
        }
    }

    //
    // Context Menu - Show / Hide for ContextMenuListener
    //
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Switches for the context menu entries and their handlers; shareMenuVisible keeps or removes
     * the share action in the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Builds the long-press menu for one row; each entry's group id names the action and its item
     * id carries the row index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, final int listIndex )
    {
        if (this.playlist == null)
        {
            return;
        }
        if (!this.playlist.isValidIndex( listIndex ))
        {
            return;
        }
        AudioItem audioItem = this.playlist.getItem( listIndex );
        if( audioItem != null )
        {
            // Track info (group 6) is offered only for a real item; a null item gets the generic
            // header instead.
            menu.setHeaderTitle( audioItem.title );
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }
        // The ringtone entry needs telephony as well; notification and alarm sounds do not.
        if( this.ringtoneEnabled && this.isPhoneCapable() )
        {
            menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if( this.notificationEnabled )
        {
            menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if( this.alarmEnabled )
        {
            menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if( this.shareEnabled )
        {
            menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on group id, with the item id as the row index; an id of -1 belongs to no row and
     * goes to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
        {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();

        // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup for
        // pendingItem.
        if (groupId == 6)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem( trackIndex );
                if (audioItem != null)
                {
                    audioItem.source.isLive();
                    this.pendingItem = audioItem;

                    this.showDialog(PROGRESSDIALOG);
                }
            }
            return true;
        }
        // Group 11 queues a download of a cacheable, non-live track that plays it when done; the
        // two PendingIntents get separate request codes so the system keeps them apart.
        if (groupId == 11)
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if ((audioItem != null) && (audioItem.isCacheable()))
                {
                    if (!audioItem.source.isLive())
                    {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist thePlaylist = this.playlist;

                        String title = audioItem.title;

                        // PLAY intent with row index, playlist id and manager prefix, wrapped
                        // below and fired when the download completes.
                        final Intent cacheIntent = new Intent( "com.telririo.slowrockmalaysiamantap.audio.action.PLAY", null, this, AudioService.class );
                        cacheIntent.putExtra( TRACK_INDEX_EXTRA_NAME, trackIndex );
                        cacheIntent.putExtra( PLAYER_TYPE_EXTRA_NAME, 0 );
                        if( thePlaylist != null )
                        {
                            cacheIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", thePlaylist.id );
                        }
                        cacheIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX", Audio300842_PlaylistManager.getActionPrefix() );
                        if( (title != null) && (!title.isEmpty()) )
                        {
                            cacheIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.TITLE", title );
                        }

                        //
                        // Intent that reloads the playlist
                        //
                        final Intent loadIntent = Audio300842_PlaylistManager.createLoadIntent( this, Audio300842.PLAYLIST_JSONFILENAME );
                        // The intent that loads PLAYLIST_JSONFILENAME travels with the play intent
                        // as a service PendingIntent.
                        cacheIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.nextRequestCode(), loadIntent, 0 ) );

                        //
                        // Intent that starts playback once the download is done
                        //
                        PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                        if( onCompleteIntent != null )
                        {
                            //
                            // Queue the download
                            //
                            if( this.cacheService != null )
                            {
                                // With the cache service connected the download starts directly;
                                // otherwise a DOWNLOAD intent with autoplay and the completion
                                // intent starts the service.
                                this.cacheService.startDownload( audioItem.uri, false, true, onCompleteIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", onCompleteIntent );
                                this.startService( downloadIntent );
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            }
        }
        else if( groupId == 12 )
        {
            // Group 12 downloads without autoplay, with the same cacheable and non-live checks.
            if( this.playlist != null )
            {
                AudioItem audioItem = this.playlist.getItem( trackIndex );
                if( (audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive()) )
                {
                    if( this.cacheService != null )
                    {
                        this.cacheService.requestDownload( audioItem.uri );
                    }
                    else
                    {
                        Intent downloadIntent = new Intent( "com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class );
                        downloadIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri );
                        downloadIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false );
                        this.startService( downloadIntent );
                    }
                }
            }
        }
        else if( groupId == 13 )
        {
            // Cancelling needs the connected cache service; there is no intent fallback here.
            if( (this.playlist != null) && (this.cacheService != null) )
            {
                AudioItem audioItem = this.playlist.getItem( trackIndex );
                if( audioItem != null )
                {
                    this.cacheService.cancelDownload( audioItem.uri );
                }
            }
        }
        else if (groupId == 14)
        {
            // Groups 14 and 15 both play the row.
            this.playTrack( trackIndex );
            eventName();
            this.getActivityTitleForAnalytics();
        }
        else if (groupId == 15)
        {
            this.playTrack( trackIndex );
            eventName();
            this.getActivityTitleForAnalytics();
        }
        else if (groupId == 16)
        {
            // Pause (16) and stop (17) act only when the row is the service's current track of
            // this playlist; any other row is ignored.
            if( (this.audioService != null) && (this.playlist != null) )
            {
                if( (this.playlist.isSamePlaylist( this.audioService.getPlaylist() )) && (this.playlist.isCurrentIndex( trackIndex )) )
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoAdvance( false );
                    this.startService( new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()) );
                }
            }
        }
        else if (groupId == 17)
        {
            if( (this.audioService != null) && (this.playlist != null) )
            {
                if( (this.playlist.isSamePlaylist( this.audioService.getPlaylist() )) && (this.playlist.isCurrentIndex( trackIndex )) )
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoAdvance( false );
                    this.startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
                }
            }
        }
        else if (groupId == 18)
        {
            // Group 18 restarts: the playing row seeks to 0; any other row only has its stored
            // progress reset, which needs the cache service. The list is redrawn only when
            // something was done.
            boolean handled = false;
            if( (this.audioService != null) && (this.playlist != null) )
            {
                if( (this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) ) && (this.playlist.isCurrentIndex( trackIndex )) )
                {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoAdvance( false );
                    this.audioService.seekTo( 0 );
                    if( this.cacheService != null )
                    {
                        this.cacheService.setProgress( this.playlist.getEntry( trackIndex ), 0 );
                    }
                    handled = true;
                }
                else
                {
                    if( this.cacheService != null )
                    {
                        this.cacheService.setProgress( this.playlist.getEntry( trackIndex ), 0 );
                        handled = true;
                    }
                }

                if( handled )
                {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        else if (groupId == 19)
        {
            // Group 19 deletes the cached file, directly or by a DELETE intent to the cache
            // service.
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem( trackIndex );
                if( audioItem != null )
                {
                    if( this.cacheService != null )
                    {
                        this.cacheService.deleteCachedFile( audioItem.uri );
                    }
                    else
                    {
                        Intent deleteIntent = new Intent( "com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.telririo.slowrockmalaysiamantap.extra.FROM_URI", audioItem.uri );
                        startService( deleteIntent );
                    }
                }
            }
        }
        else
        {
            // Groups 1 to 3 set a sound: write-settings access is checked first and storage
            // permission second, and both paths remember type and row in requestType and
            // requestIndex.
            Intent intent = null;
            switch (groupId)
            {
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        if (this.canWriteSettings())
                        {
                            this.requestStoragePermission(1, trackIndex);
                        }
                        else
                        {
                            this.requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if( this.notificationEnabled )
                    {
                        if( this.canWriteSettings() )
                        {
                            this.requestStoragePermission(2, trackIndex );
                        }
                        else
                        {
                            this.requestWriteSettings( 2, trackIndex );
                        }
                    }
                    break;
                case 3:
                    if( this.alarmEnabled )
                    {
                        if( this.canWriteSettings() )
                        {
                            this.requestStoragePermission(3, trackIndex );
                        }
                        else
                        {
                            this.requestWriteSettings( 3, trackIndex );
                        }
                    }
                    break;
                case 4:
                    if( this.shareEnabled )
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem( trackIndex );
                            if( audioItem != null )
                            {
                                // An empty share text falls back to listening_to with the app
                                // name.
                                String promoText = this.buildShareText( audioItem );
                                if( promoText.length() == 0 )
                                {
                                    promoText = this.getString( R.string.listening_to, AppColors.getAppName( this, this.stationIndex ) );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, promoText );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if( intent != null )
                        {
                            this.startActivity( intent );
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected( item );
            }
        }
        return true;
    }

    /**
     * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its row; -1
     * when nothing waits. They carry the choice across the settings screen and the permission
     * dialogs.
     */
    private int requestType = -1;
    private int requestIndex = -1;

    /**
     * Runs setAsRingtone at once when WRITE_EXTERNAL_STORAGE is already granted; otherwise
     * requests it, first explaining in a dialog when a rationale should be shown. The request code
     * is the sound type, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission( int dialogRequestCode, int index )
    {
        this.requestType = dialogRequestCode;
        this.requestIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                showPermissionDialog( this.getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and Cancel share this listener; anything but OK clears the waiting
                        // request.
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio300842.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestType);
                                break;
                            default:
                                requestType = -1;
                                requestIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestType = -1;
                        requestIndex = -1;
                    }
                }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        dialogRequestCode);
            }
        }
        else
        {
            // Already granted: types 1, 2 and 3 map to ringtone, notification and alarm.
            switch (dialogRequestCode)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestType = -1;
            requestIndex = -1;
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument; back or an
     * outside tap reaches cancelListener.
     */
    private void showPermissionDialog( String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * An empty grantResults array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone( requestIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2:
            {
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone( requestIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3:
            {
                if( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setAsRingtone( requestIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared in every case, including codes passed to the base class.
        requestType = -1;
        requestIndex = -1;
    }

    /**
     * Explains, then opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks access on return and goes on to storage.
     */
    private void requestWriteSettings( int dialogRequestCode, int index )
    {
        this.requestType = dialogRequestCode;
        this.requestIndex = index;

        showPermissionDialog( this.getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app alone.
                                request.setData(Uri.parse("package:com.telririo.slowrockmalaysiamantap"));
                                startActivityForResult(request, 50);
                                break;
                            }
                            default:

                            {
                                requestType = -1;
                                requestIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestType = -1;
                        requestIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Before API 23 the setting needs no runtime grant, so true is returned; from 23 on
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Handles the controls bar. Play hands this.playlist to the service and plays its current
     * index, or 0 without a playlist; prev and next go to the service while it plays this
     * playlist, otherwise they only move the list's current index.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist( Audio300842.this.playlist );
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra( TRACK_INDEX_EXTRA_NAME,
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra( PLAYER_TYPE_EXTRA_NAME, 0 );
                    this.startService( intent );

                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    this.startService( new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()) );
                }
            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    this.startService( new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()) );
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService( new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()) );
                }
                else
                {
                    if( this.playlist != null )
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingPlaylist())
                {
                    this.startService( new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()) );
                }
                else
                {
                    if( this.playlist != null )
                    {
                        this.playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if( this.getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL )
                {
                    this.setPlaylistMode( Playlist.PlaylistMode.SHUFFLE,
                            this.getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    this.setPlaylistMode( Playlist.PlaylistMode.SEQUENTIAL,
                            this.getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch( repeatMode )
                {
                    case OFF:
                        this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        this.getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        this.getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode( Playlist.RepeatMode.OFF,
                        this.getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options, keeps or drops the share and refresh entries, and starts a refresh
     * animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareMenuVisible )
        {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // refreshItem is kept for startRefreshAnim and stopRefreshAnim; when the menu is built
        // without the refresh entry it is cleared.
        if( this.needRefreshAction )
        {
            this.refreshItem = menu.findItem( R.id.refresh );
            if( this.refreshPending )
            {
                this.startRefreshAnim();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; an unknown
     * repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
        if( shuffleMenu != null )
        {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if( submenu != null )
            {
                Playlist.PlaylistMode mode = this.getPlaylistMode();
                MenuItem submenuItem = null;
                if( mode == Playlist.PlaylistMode.SEQUENTIAL )
                {
                    submenuItem = submenu.findItem( R.id.shuffle_mode_off );
                }
                else
                {
                    submenuItem = submenu.findItem( R.id.shuffle_mode_on );
                }

                if( submenuItem != null )
                {
                    submenuItem.setChecked( true );
                }
            }
        }


        MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
        if( repeatMenu != null )
        {
            SubMenu submenu = repeatMenu.getSubMenu();
            if( submenu != null )
            {
                MenuItem submenuItem = null;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch( repeatMode )
                {
                    case OFF:
                        submenuItem = submenu.findItem( R.id.repeat_mode_off );
                        break;
                    case ONE_TRACK:
                        submenuItem = submenu.findItem( R.id.repeat_mode_single );
                        break;
                    case ALL_TRACKS:
                        submenuItem = submenu.findItem( R.id.repeat_mode_all );
                        break;
                    default:
                        submenuItem = submenu.findItem( R.id.repeat_mode_off );
                        break;
                }

                if( submenuItem != null )
                {
                    submenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle entries change the mode but leave handled false, so the base class also
        // receives them; the repeat entries count as handled only with a playlist.
        int itemId = item.getItemId();
        boolean handled = false;
        // Saves scroll position and play state, then expands the playlist again.
        if (itemId == R.id.refresh)
        {
            this.savePlaybackState();
            this.expandPlaylist();

            eventName();
            this.getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.goto_current_track)
        {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
        }
        else if (itemId == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService( new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()) );
            }
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_off)
        {
            this.setPlaylistMode( Playlist.PlaylistMode.SEQUENTIAL, null );
        }
        else if (itemId == R.id.shuffle_mode_on)
        {
            this.setPlaylistMode( Playlist.PlaylistMode.SHUFFLE, null );
        }
        else if (itemId == R.id.repeat_mode_off)
        {
            if( this.playlist != null )
            {
                this.setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single)
        {
            if( this.playlist != null )
            {
                this.setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_all)
        {
            if( this.playlist != null )
            {
                this.setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
        }
        else if ( itemId == R.id.share )
        {
            // Share text: with a prepared service its now-playing text plus the item uri when
            // shareable; otherwise the list's current item through buildShareText; otherwise the
            // app name. Example: "Song A" with a shareable uri gives listening_to("Song A"), a
            // space and the uri.
            String promoText = "";
            if( (this.audioService != null) && (this.audioService.isPrepared()) )
            {
                String nowPlayingText = this.audioService.getNowPlayingText();
                if( (nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        (!nowPlayingText.equals( this.getString( R.string.no_track ) )) )
                {
                    promoText = this.getString( R.string.listening_to, nowPlayingText );
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if( (audioItem != null) && audioItem.hasShareableUrl() )
                {
                    if( promoText.length() > 0 )
                    {
                        promoText = promoText + " ";
                    }
                    promoText = promoText + audioItem.uri;
                }
            }
            else if( (this.playlist != null) && (this.playlist.getCurrentIndex() != -1) )
            {
                AudioItem audioItem = this.playlist.getCurrentItem();
                promoText = this.buildShareText( audioItem );
            }
            // With nothing else to share, listening_to is formatted with the station's app name.
            if( promoText.length() == 0 )
            {
                promoText = this.getString( R.string.listening_to, AppColors.getAppName( this, this.stationIndex ) );
            }

            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, promoText );
            this.startActivity( shareIntent );
            handled = true;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected( item );
        }

        return handled;
    }

    //
    // Starts playback of the given track.
    //
    private void playTrack( int trackIndex )
    {
        // The list's current index is set first, even when no service is bound.
        if( this.playlist != null )
        {
            this.playlist.setCurrentIndex( trackIndex );
        }
        @SuppressWarnings("Convert2Diamond") PlaylistAdapter adapt = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter, so with no adapter or no item at that row nothing
        // plays.
        AudioItem item = adapt != null ? adapt.getItem( trackIndex ) : null;
        if( item != null )
        {
            if( this.audioService != null )
            {
                // The service takes this very object, so index changes made here are seen by it.
                this.audioService.setPlaylist( Audio300842.this.playlist );
                this.audioService.startPosition = 0;
                this.audioService.setAutoAdvance( false );

                Intent intent = new Intent( this.audioService.getPlayAction(), null, this, this.audioService.getClass() );
                intent.putExtra( TRACK_INDEX_EXTRA_NAME, trackIndex );
                this.startService(intent);
                // Cleared so the next setTrackTitle looks the view up again.
                this.titleView = null;

                // When not bound, the play intent also binds, and onServiceConnected refreshes the
                // controls; otherwise they refresh now.
                if( !this.serviceBound )
                {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    this.updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int selectedIndex)
    {
        // A negative index such as RecyclerView.NO_POSITION (-1) is ignored.
        if( selectedIndex < 0 )
        {
            return;
        }

        this.playTrack( selectedIndex );

        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Get the prefs for this activity
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = Audio300842.this.getSharedPreferences(
                SHAREDPREF_FILENAME, Context.MODE_PRIVATE );
        return prefs;
    }

    /**
     * Applies the mode to the service and the list, updates the icon and stores it where
     * getRepeatMode reads it; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageToDisplay)
    {
        if( this.audioService != null )
        {
            this.audioService.setRepeatMode( repeatMode );
        }
        if( this.playlist != null )
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon( repeatMode );

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value right away.
                editor.commit();
            }
        }

        if (toastMessageToDisplay != null)
        {
            if( toastMessageToDisplay.length() > 0 )
            {
                this.showToast( toastMessageToDisplay );
            }
        }
    }

    private void setPlaylistMode( Playlist.PlaylistMode playlistMode, String toastMessageToDisplay )
    {
        if( this.playlist != null )
        {
            this.playlist.playbackMode = playlistMode;
            if( playlistMode == Playlist.PlaylistMode.SHUFFLE )
            {
                // Choosing SHUFFLE reshuffles the list each time, even when it is already
                // shuffled.
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if( this.audioService != null )
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if( (servicePlaylist != null) )
        {
            servicePlaylist.playbackMode = playlistMode;
            // The service's list is shuffled only when there is no list of ours or hasSameTracks
            // reports a different order. When it is the same object adopted in onServiceConnected,
            // it was already shuffled above.
            if( (playlistMode == Playlist.PlaylistMode.SHUFFLE) &&
                    (this.playlist == null ? true : !servicePlaylist.hasSameTracks( this.playlist )) )
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon( playlistMode );

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessageToDisplay != null)
        {
            if( toastMessageToDisplay.length() > 0 )
            {
                this.showToast( toastMessageToDisplay );
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor; SEQUENTIAL and any other
     * mode reset the drawable and use the paler iconColor.
     */
    private void updateShuffleIcon( Playlist.PlaylistMode mode )
    {
        ImageButton shuffleButton = (ImageButton)this.findViewById( R.id.indicator_shuffle );
        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage = (ImageView)this.findViewById( R.id.indicator_repeat );
        if (repeatImage != null)
        {
            switch( repeatMode )
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
                    break;
                // ONE_TRACK alone uses the repeat-one drawable; the active modes end tinted with
                // textColor, OFF with iconColor.
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
                    repeatImage.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter( this.iconColor, PorterDuff.Mode.SRC_IN );
                    break;
           }
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // OFF is the default when nothing is stored; valueOf throws if the stored name is not
            // a RepeatMode constant.
            repeatMode =
                Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        // Reached only when prefs is null: the list's mode, then the service's, then OFF.
        if( repeatMode == null )
        {
            if( this.playlist != null )
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if( this.audioService != null )
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode playerPlaylistMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            playerPlaylistMode =
                Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())
            );
        }
        if( playerPlaylistMode == null )
        {
            if( this.playlist != null )
            {
                playerPlaylistMode = this.playlist.playbackMode;
            }
            else if( this.audioService != null )
            {
                playerPlaylistMode = this.audioService.getPlaybackMode();
            }
            else
            {
                playerPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playerPlaylistMode;
    }

    private void showToast(String message)
    {
        if (message == null)
        {
            return;
        }
        if (message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the one on screen instead of queueing
            // behind it.
            if (this.toast == null)
            {
                this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (this.toast != null)
            {
                this.toast.setText( message );
                this.toast.show();
            }
        }
    }
    /**
     * Controls are looked up lazily and cached; seekBar is cleared in onStop and found again by
     * updateControls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    //
    // PLAYER
    //
    private boolean isPlayingPlaylist()
    {
        // True only with a service whose list isSamePlaylist as this one; gates the receivers,
        // seeking and the prev and next routing.
        boolean hasServiceAndPlaylist = (this.audioService != null) && (this.playlist != null);
        return hasServiceAndPlaylist && this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; every user checks for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioLoaderTask playlistHolder;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle; compared with the no-track string to decide whether a
     * title may be replaced, and saved across recreation.
     */
    private String statusText;
    /**
     * The screen's playlist; after onServiceConnected it can be the very object the service holds.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * serviceBound is true once connected; bindRequested is true from the bind call until onStop,
     * so onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Stores the first fully visible row, the playback state name and the current track in
     * getPreferences; refreshList scrolls back to that row.
     */
    private void savePlaybackState()
    {
        if( this.layoutManager == null )
        {
            return;
        }
        // Example: rows 0 to 2 are cut off and row 3 is the first whole one, so 3 is stored; when
        // no row is fully visible, 0 is stored.
        int firstCompletelyVisibleIndex =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION)
        {
            firstCompletelyVisibleIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences( MODE_PRIVATE );
        if (prefs == null)
        {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return;
        }
        //
        // Update the playlist play state
        //
        editor.putInt( "listIndex", firstCompletelyVisibleIndex );
        if( this.playlist != null )
        {
            // currentTrack is -1 when the list has no current index.
            editor.putString( "playerState", this.playlist.playbackState.name() );
            int currentTrack = this.playlist.getCurrentIndex();
            editor.putInt( "currentTrack", currentTrack );
        }
        editor.commit();
    }

    //
    // TRACK INFO
    //
    void showTrackInfo(final AudioItem itemIn, final LoadResult loadResultDataIn)
    {
        // Runs from a lookup's result callback: clears the lookup, then on the main thread
        // replaces the progress dialog with the info dialog.
        currentTask = null;
        this.pendingItem = null;

        if (Audio300842.this.handler != null)
        {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio300842.this.removeDialog( PROGRESSDIALOG );
                    String sep = System.getProperty( "line.separator" );
                    // == compares with the very object LoadResult.empty() returns, so only null or
                    // that object skip the metadata section.
                    if (loadResultDataIn == null || loadResultDataIn == LoadResult.empty())
                    {
                        Audio300842.this.trackInfoTitle = itemIn.title;
                        Audio300842.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        if( loadResultDataIn.getSongTitle().length() > 0 )
                        {
                            // Example: item "Station" with song "Tune" gives "Station", two line
                            // separators, then "Tune"; an empty song title leaves the item title
                            // alone.
                            Audio300842.this.trackInfoTitle = itemIn.title + sep + sep + loadResultDataIn.getSongTitle();
                        }
                        else
                        {
                            Audio300842.this.trackInfoTitle = itemIn.title;
                        }
                        // online 0 reads as offline and any other value as online; the listener
                        // counts and bitrate follow, one per line.
                        Audio300842.this.trackInfoShoutcast =
                                getString( loadResultDataIn.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + sep +
                                Audio300842.this.getString( R.string.metadata_current_listeners, loadResultDataIn.currentListeners, loadResultDataIn.uniqueListeners ) + sep +
                                Audio300842.this.getString( R.string.metadata_peak_listeners, loadResultDataIn.peakListeners ) + sep +
                                Audio300842.this.getString( R.string.metadata_max_listeners, loadResultDataIn.maxListeners ) + sep +
                                Audio300842.this.getString( R.string.metadata_bitrate, loadResultDataIn.bitrate );
                    }
                    Audio300842.this.trackInfoArtist = "";
                    Audio300842.this.trackInfoAlbum = "";
                    Audio300842.this.trackInfoYear = "";
                    Audio300842.this.trackInfoDescription = itemIn.description;
                    Audio300842.this.trackInfoScrollY = 0;
                    Audio300842.this.trackInfoShowing = true;
                    Audio300842.this.showDialog( TRACKINFODIALOG );

                    Audio300842.this.isNewHtml( itemIn.uri );
                }
            } );
        }
    }

    // The lookup has answered, so a recreation does not restart it.
    void resetTrackInfoFields()
    {
        currentTask = null;
        this.pendingItem = null;
    }

    // Another track's info starts at the top.
    void updateTrackInfoViews()
    {
        this.trackInfoScrollY = 0;
    }

    // The info dialog is built anew, so showDialog opens it for this track.
    void prepareTrackInfoDialog()
    {
        removeDialog( TRACKINFODIALOG );
    }

    private boolean isNewHtml(String url)
    {
        // True for a non-null url that differs from lastBadHtml; while lastBadHtml is null, any
        // non-null url counts as new.
        return (url != null) && ((!url.equals( lastBadHtml )) || (lastBadHtml == null));
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs
     * before every show.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch( id )
        {
            case TRACKINFODIALOG:
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // same view.
                Audio300842.this.trackInfoView = inflater.inflate( R.layout.audio_track_info, null);
                dialog = infoBuilder.setTitle(R.string.track_info_dialog_title).setView(Audio300842.this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK or back clears trackInfoShowing, so a later recreation does not
                        // reopen the dialog.
                        Audio300842.this.trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio300842.this.trackInfoShowing = false;
                    }
                })
                .create();
                break;
            case PROGRESSDIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( Audio300842.this.getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog;
                // with no task running it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio300842.this.currentTask != null)
                        {
                            Audio300842.this.currentTask.cancel( true );
                            Audio300842.this.currentTask = null;
                            Audio300842.this.pendingItem = null;
                            Audio300842.this.removeDialog( PROGRESSDIALOG );
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog fills the views from the trackInfo fields; for the progress dialog
     * starts the lookup for pendingItem, so each show of PROGRESSDIALOG, also after recreation,
     * starts a lookup.
     */
    @Override
    protected void onPrepareDialog( final int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if (id == TRACKINFODIALOG)
        {
            // Nothing is filled when the dialog should not be showing or its view is missing.
            if( !this.trackInfoShowing || (Audio300842.this.trackInfoView == null) )
            {
                return;
            }
            TextView textView;
            View headingView;
            View lineView;

            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.title_text );
            if (textView != null)
            {
                if( Audio300842.this.trackInfoTitle != null && Audio300842.this.trackInfoTitle.length() > 0 )
                {
                    textView.setText( Audio300842.this.trackInfoTitle );
                }
                else
                {
                    textView.setText( Audio300842.this.getString( R.string.track_has_no_title ) );
                }
            }

            // Each section's heading, separator and text show only when the text is non-empty and
            // are hidden together otherwise.
            headingView = Audio300842.this.trackInfoView.findViewById( R.id.artist_heading );
            lineView = Audio300842.this.trackInfoView.findViewById( R.id.artist_line );
            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.artist_text );
            if( Audio300842.this.trackInfoArtist != null && Audio300842.this.trackInfoArtist.length() > 0 )
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.VISIBLE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if( textView != null )
                {
                    textView.setText( Audio300842.this.trackInfoArtist );
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.GONE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.GONE);
                }
                if( textView != null )
                {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = Audio300842.this.trackInfoView.findViewById( R.id.album_heading );
            lineView = Audio300842.this.trackInfoView.findViewById( R.id.album_line );
            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.album_text );
            if( Audio300842.this.trackInfoAlbum != null && Audio300842.this.trackInfoAlbum.length() > 0 )
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.VISIBLE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if( textView != null )
                {
                    textView.setText( Audio300842.this.trackInfoAlbum );
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.GONE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.GONE);
                }
                if( textView != null )
                {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = Audio300842.this.trackInfoView.findViewById( R.id.year_heading );
            lineView = Audio300842.this.trackInfoView.findViewById( R.id.year_line );
            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.year_text );
            if( Audio300842.this.trackInfoYear != null && Audio300842.this.trackInfoYear.length() > 0 )
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.VISIBLE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if( textView != null )
                {
                    textView.setText( Audio300842.this.trackInfoYear );
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.GONE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.GONE);
                }
                if( textView != null )
                {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = Audio300842.this.trackInfoView.findViewById( R.id.shoutcast_heading );
            lineView = Audio300842.this.trackInfoView.findViewById( R.id.shoutcast_line );
            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.shoutcast_text );
            if( Audio300842.this.trackInfoShoutcast != null && Audio300842.this.trackInfoShoutcast.length() > 0 )
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.VISIBLE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if( textView != null )
                {
                    textView.setText( Audio300842.this.trackInfoShoutcast );
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.GONE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.GONE);
                }
                if( textView != null )
                {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = Audio300842.this.trackInfoView.findViewById( R.id.description_heading );
            lineView = Audio300842.this.trackInfoView.findViewById( R.id.description_line );
            textView = (TextView)Audio300842.this.trackInfoView.findViewById( R.id.description_text );
            if( Audio300842.this.trackInfoDescription != null && Audio300842.this.trackInfoDescription.length() > 0 )
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.VISIBLE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if( textView != null )
                {
                    textView.setText( Audio300842.this.trackInfoDescription );
                    textView.setVisibility(View.VISIBLE);

                    //
                    // Restore the scroll position.
                    //
                    final ScrollView scrollView = (ScrollView)Audio300842.this.trackInfoView.findViewById( R.id.scrollview );
                    // scrollTo is posted so it runs after the text is laid out, when a scroll
                    // range exists.
                    if( scrollView != null )
                    {
                        scrollView.post( new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo( 0, Audio300842.this.trackInfoScrollY );
                            }
                        } );
                    }
                }
            }
            else
            {
                if( headingView != null )
                {
                    headingView.setVisibility(View.GONE);
                }
                if( lineView != null )
                {
                    lineView.setVisibility(View.GONE);
                }
                if( textView != null )
                {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESSDIALOG)
        {
            // With no pending item the dialog is removed through the handler, after this call
            // returns.
            final AudioItem item = Audio300842.this.pendingItem;
            if( item == null )
            {
                if (Audio300842.this.handler != null)
                {
                    Audio300842.this.handler.post( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio300842.this.removeDialog( PROGRESSDIALOG );
                        }
                    } );
                }
                return;
            }
            // Live items: a uri equal to lastBadHtml skips the lookup and shows the title alone;
            // otherwise a metadata task fetches item.uri.
            if (item.source.isLive())
            {
                if (!Audio300842.this.isNewHtml( item.uri ))
                {
                    Audio300842.this.showTrackInfo(item, LoadResult.empty());
                    return;
                }
                Audio300842.this.pendingItem = item;
                AudioLoaderCallback onDownloadHtmlReady = new AudioLoaderCallback()
                {
                    @Override
                    public final void onResult( LoadResult result )
                    {
                        Audio300842.this.showTrackInfo( item, result );
                    }
                };
                ShoutcastMetadataTask htmlTask = new ShoutcastMetadataTask( onDownloadHtmlReady );
                Audio300842.this.currentTask = htmlTask;
                htmlTask.execute( new String[]{ item.uri } );
            }
            else
            {
                Audio300842.this.pendingItem = item;
                AudioLoaderCallback resultListener = new AudioLoaderCallback()
                {
                    @Override
                    public final void onResult( LoadResult result )
                    {
                        Audio300842.this.showTrackInfo( item, result );
                    }
                };
                // Assets open through AssetManager with the playlist folder; other items go to
                // FileMetadataTask with the uri.
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask( resultListener );
                    Audio300842.this.currentTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        // Folder "music" and URL "a.mp3" open "music/a.mp3". A null or empty
                        // folder uses the URL alone.
                        // Restored after a rotation, the lookup may run before an expandable
                        // playlist is loaded again: then the folder is the one its id names.
                        String folder = (Audio300842.this.playlist != null) ? Audio300842.this.playlist.folder : "Audio300842";
                        if ((folder != null) && (!"".equals( folder )))
                        {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor fileDescriptor = Audio300842.this.getAssets().openFd(fileName);
                        assetTask.execute( new AssetFileDescriptor[]{ fileDescriptor } );
                    }
                    catch (IOException ioException)
                    {
                        // A missing asset ends the lookup; the title is still shown, alone,
                        // through the handler.
                        ioException.printStackTrace();

                        Audio300842.this.currentTask = null;
                        Audio300842.this.pendingItem = null;
                        if (Audio300842.this.handler != null)
                        {
                            Audio300842.this.handler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    Audio300842.this.showTrackInfo(item, LoadResult.empty());
                                }
                            } );
                        }
                    }
                }
                else
                {
                    FileMetadataTask remoteTask = new FileMetadataTask( resultListener );
                    Audio300842.this.currentTask = remoteTask;
                    remoteTask.execute( new String[]{ item.uri } );
                }
            }
        }
    }

    //
    // HELPERS
    //

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Return from the write-settings screen (code 50): with access now granted, the remembered
        // request goes on to the storage check; without it, the request is dropped.
        if (requestCode == 50)
        {
            if( this.canWriteSettings() )
            {
                if( (requestType != -1) && (requestIndex != -1) )
                {
                    requestStoragePermission( requestType, requestIndex );
                }
            }
            else
            {
                requestType = -1;
                requestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing manager counts as
     * capable.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE );
        if( (manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) )
        {
            phoneCapable = false;
        }
        return phoneCapable;
    }

    /**
     * Checks that external storage is mounted, the index valid and the item not live, then sends
     * item, folder and type to SetRingtoneService; each failure shows its own toast.
     */
    private void setAsRingtone( int index, int ringtoneTypeIn )
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.isValidIndex( index ) ? this.playlist.getItem( index ) : null;
                if (audioItem != null)
                {
                    boolean isStreaming = audioItem.source.isLive();
                    if (isStreaming)
                    {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, this.ringtoneLabel( ringtoneTypeIn ) ), Toast.LENGTH_LONG).show();
                    }
                    else if( (!this.isPhoneCapable()) && (ringtoneTypeIn == RingtoneManager.TYPE_RINGTONE) )
                    {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go through.
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );
                        ringtoneIntent.putExtra( "com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", audioItem );
                        ringtoneIntent.putExtra( "com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder );
                        ringtoneIntent.putExtra( "com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", ringtoneTypeIn );
                        this.startService( ringtoneIntent );
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, this.ringtoneLabel( ringtoneTypeIn ) ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; callers here pass only the three RingtoneManager types.
     */
    private String ringtoneLabel( int ringtoneTypeIn )
    {
        switch( ringtoneTypeIn )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
        }
        // Any other type throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneTypeIn );
    }

    /**
     * Example: title "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)"; a
     * shareable URL adds a space and the uri; listening_to wraps the result. An empty title shares
     * the uri alone, still wrapped.
     */
    private String buildShareText( AudioItem audioItem )
    {
        String promoText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title == null || title.length() <= 0)
            {
                String playableUrl = audioItem.uri;
                if (playableUrl != null && playableUrl.length() > 0)
                {
                    promoText = audioItem.uri;
                }
            }
            else
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showingAlbum = false;
                if (album != null)
                {
                    showingAlbum = album.length() > 0;
                }
                boolean showingArtist = false;
                if (artist != null)
                {
                    showingArtist = artist.length() > 0;
                }
                boolean showingYear = false;
                if (year != null)
                {
                    showingYear = year.length() > 0;
                }
                // Empty or null parts are left out along with their comma; when all three are
                // missing the title stands alone.
                if( showingAlbum || showingArtist || showingYear )
                {
                    promoText = title + " (";
                    if (showingAlbum)
                    {
                        promoText = promoText + album;
                        if (showingArtist)
                        {
                            promoText = promoText + ", " + artist;
                        }
                        if (showingYear)
                        {
                            promoText = promoText + ", " + year;
                        }
                    }
                    else if( showingArtist )
                    {
                        promoText = promoText + artist;
                        if (showingYear)
                        {
                            promoText = promoText + ", " + year;
                        }
                    }
                    else if( showingYear )
                    {
                        promoText = promoText + year;
                    }
                    promoText = promoText + ")";
                }
                else
                {
                    promoText = title;
                }
                if( audioItem.hasShareableUrl() )
                {
                    if( promoText.length() > 0 )
                    {
                        promoText = promoText + " ";
                    }
                    promoText = promoText + audioItem.uri;
                }
            }
        }
        // A result is formatted through listening_to; an empty one stays empty, so that callers
        // share the app name instead.
        if( promoText.length() > 0 )
        {
            promoText = this.getString( R.string.listening_to, promoText );
        }
        return promoText;
    }

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking stops it
     * with the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio300842.this.currentTimeView != null)
            {
                if (Audio300842.this.blinkOn)
                {
                    Audio300842.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio300842.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio300842.this.blinkOn = !Audio300842.this.blinkOn;
            }

        }
    } );

    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Expands the refresh item's action view; before the menu exists it only sets refreshPending,
     * which onCreateOptionsMenu picks up.
     */
    private void startRefreshAnim()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView( this.refreshItem );
            this.refreshPending = false;
        }
        else
        {
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the action view and clears any waiting request.
     */
    private void stopRefreshAnim()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView( this.refreshItem );
        }
        this.refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. Without a service
     * playing this playlist everything resets to the no-track state and the list is redrawn.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar)Audio300842.this.findViewById( R.id.seekbar );
        if( this.seekBar == null )
        {
            return;
        }
        if( (this.audioService == null) || (!this.isPlayingPlaylist()) )
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonsVisible( false );
            this.setCurrentTimeText( "0:00" );
            this.setTotalTimeText( "0:00" );
            this.setTrackTitle( this.getString( R.string.no_track ) );
            this.stopBlinking();

            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        else
        {
            this.seekBar.setEnabled( true );
        }

        if ( this.audioService.isPrepared() )
        {
            this.seekBar.setMax( this.audioService.getDuration() );
            // The title is replaced only when none is shown yet or it reads no-track, so an error
            // or blank title from the receiver stays.
            if (this.titleView == null ||
                this.statusText == null ||
                this.statusText.equals( this.getString( R.string.no_track ) ) )
            {
                this.setTrackTitle( this.audioService.getNowPlayingText() );
            }
            int position = this.audioService.getPosition();
            // A position or duration of -1 shows as 0:00.
            if (position != -1)
            {
                this.seekBar.setProgress( position );
                this.setCurrentTimeText( TimeFormatter.format( position ) );
            }
            else
            {
                this.seekBar.setProgress(0);
                this.setCurrentTimeText( "0:00" );
            }

            int duration = this.audioService.getDuration();
            if (duration != -1)
            {
                this.setTotalTimeText( TimeFormatter.format( duration ) );
            }
            else
            {
                this.setTotalTimeText( "0:00" );
            }

            if( this.audioService.isPlaying() )
            {
                // Starts the one-second position polling.
                this.seekBar.postDelayed( this.progressUpdater, 1000L );
            }
        }
        else
        {
            this.seekBar.setProgress( 0 );
        }

        // Dragging seeks only while this playlist plays; with a service the label follows the drag
        // either way.
        this.seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){

            @Override
            public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                if (fromUser)
                {
                    if (Audio300842.this.audioService != null)
                    {
                        if( Audio300842.this.isPlayingPlaylist() )
                        {
                            Audio300842.this.audioService.seekTo( progress );
                        }
                        Audio300842.this.setCurrentTimeText( TimeFormatter.format( progress ) );
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch( SeekBar seekBar )
            {
            }

            @Override
            public final void onStopTrackingTouch( SeekBar seekBar )
            {

            }
        } );

        this.setPlayButtonsVisible( this.audioService.isPlaying() );
    }

    /**
     * Polls the position once a second and posts itself again while the service plays, stopping by
     * itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( Audio300842.this.audioService != null)
            {
                if( Audio300842.this.seekBar != null )
                {
                    int position = Audio300842.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Audio300842.this.seekBar.setProgress( position );
                        Audio300842.this.setCurrentTimeText( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        Audio300842.this.seekBar.setProgress( position );
                        Audio300842.this.setCurrentTimeText( "0:00" );
                    }

                    if (Audio300842.this.audioService.isPlaying())
                    {
                        Audio300842.this.seekBar.postDelayed(
                                Audio300842.this.progressUpdater, 1000L
                        );
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load PLAYLIST_JSONFILENAME if it is not older than the given age;
     * PlaylistManagerReceiver handles the replies.
     */
    private void loadPlaylist( long oldestAcceptableMillis )
    {
        Intent loaderIntent = new Intent( "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.action.LOAD", null, this, Audio300842_PlaylistManager.class );
        loaderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", Audio300842.PLAYLIST_JSONFILENAME );
        loaderIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAcceptableMillis );
        this.startService( loaderIntent );
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent starts,
     * so the service saves this object.
     */
    private void savePlaylist()
    {
        Intent saveSonglistIntent = new Intent( "com.telririo.slowrockmalaysiamantap.Audio300842.PlaylistManager.action.SAVE", null, this, Audio300842_PlaylistManager.class );
        saveSonglistIntent.putExtra( "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME", Audio300842.PLAYLIST_JSONFILENAME );
        Audio300842_PlaylistManager.setCurrentPlaylist( this.playlist );
        this.startService( saveSonglistIntent );
    }

    private void setPlayButtonsVisible( boolean playing )
    {
        // Pause shows only when playing is true and the service plays this playlist; in every
        // other case Play shows, and only one of the two is ever visible.
        boolean showPause = playing ? this.isPlayingPlaylist() : false;
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById( R.id.play );
        }
        if (this.playButton != null)
        {
            if( showPause )
            {
                this.playButton.setVisibility( View.GONE );
            }
            else
            {
                this.playButton.setVisibility( View.VISIBLE );
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById( R.id.pause );
        }
        if (this.pauseButton != null)
        {
            if( showPause )
            {
                this.pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                this.pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void setTotalTimeText( String totalTimeIn )
    {
        if( this.totalTimeView == null )
        {
            this.totalTimeView = (TextView)Audio300842.this.findViewById( R.id.time_total );
        }
        if( this.totalTimeView != null )
        {
            this.totalTimeView.setText( totalTimeIn );
        }
    }

    private void setCurrentTimeText( String currentTimeIn )
    {
        if( this.currentTimeView == null )
        {
            this.currentTimeView = (TextView)Audio300842.this.findViewById( R.id.time_current );
        }
        if( this.currentTimeView != null )
        {
            this.currentTimeView.setText( currentTimeIn );
        }
    }

    /**
     * statusText is updated even without a title view, so the text is still saved and compared
     * later.
     */
    private void setTrackTitle( String newTitle )
    {
        this.statusText = newTitle;
        if( this.titleView == null )
        {
            this.titleView = (TextView)Audio300842.this.findViewById( R.id.track_title );
        }
        if( this.titleView != null )
        {
            this.titleView.setText( newTitle );
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the timer and leaves
     * the label visible, undoing a blink caught at INVISIBLE.
     */
    private void stopBlinking()
    {
        if( (this.blinker != null) && (this.currentTimeView != null) )
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Overridden without calling super, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {

    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
