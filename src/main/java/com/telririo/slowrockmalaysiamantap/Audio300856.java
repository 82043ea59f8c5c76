/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays or gets it through
 * Audio300856_PlaylistManager, shows it in a RecyclerView, and hands playback to AudioService
 * through a bound connection. onStart binds the player service and registers three local broadcast
 * receivers, and onStop unbinds and unregisters them, so service and manager updates reach the UI
 * only between those calls. The playlist, playlist, is shared by both sides. Service broadcasts
 * drive the seek bar, title, time texts and play/pause buttons. Manager broadcasts replace the
 * playlist and reconcile it with the copy the service holds. Row context menus set ringtones
 * through a settings-then-storage permission chain, share text, control playback and manage cached
 * downloads, and a track-info dialog runs a metadata task and fills its views from the trackInfo
 * fields, which are kept across recreation in the saved-instance bundle.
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

import com.telririo.slowrockmalaysiamantap.Playlist.PlaylistMode;
import com.telririo.slowrockmalaysiamantap.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener for the player buttons and the item-click and
 * context-menu listener for the adapter, so every user action on the list or controls comes back
 * into the methods of this class.
 */
public class Audio300856 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /** Parent chain helper. */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * These overrides answer the base activity's hooks with fixed values: analytics title and
     * type, the content layout, and the detail, window-colour and toolbar switches.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio300856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // The base class calls this no-argument hook. The layout must contain the recycler view,
        // because onCreate calls setHasFixedSize on it without a null check; the music_controls
        // stub, by contrast, is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set only in playerServiceConnection's onServiceConnected and cleared in onDestroy; most uses
     * check it for null, because clicks, menus and broadcasts can arrive before the bind completes
     * or after teardown.
     */
    private AudioService audioService;
    /**
     * playerBoundFlag becomes true once the connection callback has run, while serviceBoundFlag is
     * set as soon as bindService is called; onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean playerBoundFlag = false;
    private boolean serviceBoundFlag = false;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Cancelled and dropped in onStop, so a cache scan started for this screen does not report
     * back after it has stopped.
     */
    private CacheSyncTask syncTask;

    /**
     * The running metadata lookup behind the progress dialog; showTrackInfo clears it when a
     * result arrives, while the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask currentTask;
    /**
     * URI of the last live stream whose lookup gave a null or empty result; isNewBadHtml compares
     * against it so reopening info for that stream shows the empty result at once. It is saved and
     * restored with the instance state under its own key.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from AppColors.getStationIndex, and it is later
     * passed to AppColors.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * True while the track-info dialog should be up; the dialog's OK and cancel handlers reset it,
     * and after recreation it makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text copied into the track-info dialog by onPrepareDialog; a null or empty value hides that
     * section's heading, divider line and text view.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The track whose info was requested. It is set before showDialog(PROGRESS_DIALOG) so
     * onPrepareDialog knows what to look up, and it is parcelled into the saved state so the
     * lookup starts again after recreation.
     */
    AudioItem pendingItem;

    /**
     * These values serve both as the requestPermissions codes and as the switch keys that choose
     * which RingtoneManager type setRingtone receives.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;

    /**
     * -1 means nothing pending. Together they carry the chosen sound type and row position across
     * the explanation dialog, the system settings screen and the permission result; each way the
     * chain can end sets them back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ids for the deprecated showDialog API; onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it before every show.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Context-menu items use the group id to choose the action and the item id to carry the row
     * position, so every group constant here must stay distinct for onContextItemSelected to tell
     * the actions apart.
     */
    private static final int CONTEXTMENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXTMENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXTMENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXTMENU_GROUP_SHARE = 4;

    private static final int CONTEXTMENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXTMENU_GROUP_PLAY_TRACK_AND_KEEP = 15;
    private static final int CONTEXTMENU_GROUP_PAUSE = 16;
    private static final int CONTEXTMENU_GROUP_STOP = 17;
    private static final int CONTEXTMENU_GROUP_RESTART = 18;

    private static final int CONTEXTMENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int CONTEXTMENU_GROUP_START_DOWNLOAD = 12;
    private static final int CONTEXTMENU_GROUP_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXTMENU_GROUP_DELETE_CACHE_FILE = 19;

    /**
     * Phase of the paused-time blink; each blinkTicker tick applies it to the current-time view
     * and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread the activity runs on; showTrackInfo and
     * onPrepareDialog post through it so dialog changes run there even when a lookup calls back
     * from elsewhere.
     */
    private final Handler mainHandler = new Handler();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the row context-menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * When true the share item is pinned as an action with its icon; when false it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when
     * needRefreshAction is false, so showRefreshing and hideRefreshing must tolerate its absence.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag, and it is kept in the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Cleared in onCreate; when it is true, the first track is played once both a playlist and a
     * connected service exist.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when the framework asks to retain an instance across a configuration change and set
     * false again in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing a stack of
     * toasts.
     */
    private Toast toast = null;

    /**
     * The last text handed to setTitleText, kept even when the view is missing; comparisons with
     * R.string.no_track decide whether new now-playing text may replace it.
     */
    private String statusText;

    private AudioLoaderTask audioLoader;

    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none; the first of
     * onServiceConnected or refreshAdapter that has both a playlist and a service plays it and
     * sets it back to -1.
     */
    private int pendingTrackIndex = -1;

    private int displayRotation = -1;

    /**
     * Links this screen to AudioService and reconciles the shown playlist with the one the service
     * already holds.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder gives the service through service.get(), and the code that follows allows
            // for that result being null.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            playerBoundFlag = true;
            bindPlayerUi();

            // Starting the blink here as well as on the Paused broadcast makes a track that was
            // already paused when this screen binds blink too.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTicker != null) {
                    blinkTicker.start();
                }
            }

            // If the service already holds the same playlist, its copy replaces the local one,
            // keeping its current track and state. If the service has no list or an empty one, the
            // local list is given to it. A different, non-empty playlist in the service is left as
            // it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Both are same playlist, so update to service version.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No playlist in service, or empty playlist, set it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoAdvance(false);
                }

                // A track index from the launching intent takes priority over the autoplay flag,
                // and both are cleared after use so a later reconnect does not start playback
                // again.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons follow the stored preference values, which getShuffleMode and getRepeatMode
            // read before any playlist or service value.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the connected flag drops. serviceBoundFlag stays true, so onStart does not bind
            // a second time, and onStop still calls unbindService.
            playerBoundFlag = false;
        }
    };

    /**
     * Connection for AudioCacheService; once connected, the row actions call the cache service
     * directly instead of sending it intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // changeCache runs before loadForMerge, so the merge request comes after the cache
            // file has been switched.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio300856_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader reference is dropped together with the cache service it depended on.
            audioLoader = null;
        }
    };

    /**
     * Each tick alternates the current-time view between visible and invisible. blinkVisible
     * starts false, so the first tick hides the time. showTimeIndicator stops the ticker and
     * forces the view visible again.
     */
    private BlinkTimer blinkTicker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked the time view up.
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
     * Polls the playback position once a second and reschedules itself only while the service
     * reports playing; bindPlayerUi starts it again when playback is found active.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekbar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 in the time text.
                if (position != -1) {
                    seekbar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekbar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The repost is tied to the seek bar, so once onStop sets seekbar to null the next
                // run skips both the update and the repost, and the loop ends.
                if (audioService.isPlaying()) {
                    seekbar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Registered in onStart for SetRingtoneService's success and error actions; neither action
     * changes any state on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for either result.
            } else if ("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of the playlist manager. The manager passes the playlist through its
     * static getCurrentPlaylist slot, not inside the intent, so each handler reads it from there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // reloaded stays true only when a service is connected and it either has no
                // playlist or holds the same one; && binds tighter than ||. For example, a null
                // service gives false, a service with a null list gives true, and a service
                // playing a different list gives false.
                boolean reloaded = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reloaded = false;
                }
                // The stored modes are read before the swap so the user's shuffle and repeat
                // choices carry over to the newly loaded playlist.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio300856_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    // mergePlaylist moves the service's current track onto the new list where it
                    // can be found, then gives that list to the service.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right away persists the merged current index and modes; savePlaylist
                    // puts the list in the manager's static slot before starting the save.
                    savePlaylist();

                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The player bar is synced again because the swap may change whether the
                    // service's playlist counts as this screen's.
                    bindPlayerUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resources
                // through the manager's expand action.
                expandPlaylist();
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same handover as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding, and without
                // rebinding the player bar.
                boolean reloaded = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reloaded = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio300856_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh spinner never stays up
                // after an expansion.
                hideRefreshing();
            } else if ("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum name, and valueOf throws IllegalArgumentException
                // for an unknown name. Only ERROR_EXPANDING has a visible effect: it ends the
                // refresh indicator.
                String statusString = intent.getStringExtra(
                        "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's playback position over to a new copy of the playlist. Nothing is
     * merged when the service holds a different playlist. Either way, when the service has a
     * playlist, its playback state is copied onto the new list, and the new list is then given to
     * the service.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only perform merge if the service playlist isn't the one shown here.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Different playlists, nothing to merge.
                        return;
                    }
                    // They're the same playlist, so see if we can find the
                    // current track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is the
                    // one playing. Otherwise the playing item is looked up in the new list with
                    // indexOf, and then by URI. Example: the service plays an item at index 3 and
                    // the new list has it at 5, so the new list's current index becomes 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Playlist positions have changed, or nothing is
                        // playing.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // We were playing something, so see if we can
                            // find it in the new playlist.
                            trackIndex = newPlaylist.indexOf(audioItem);

                            // If that didn't work, try using the item URI.
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            // Nothing was playing.
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Keep same track.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copy track state to new playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Use the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player bar. Every action is ignored unless the
     * service's playlist is the one shown here, so a different playlist playing elsewhere cannot
     * change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // We aren't playing from the playlist, bail out.
                return;
            }
            if ("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.STATE");
                intent.getIntExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is missing or holds an unknown name, so the
                // service has to send a valid state with every STATE_CHANGED.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows the pause button and sets the time back to 0:00
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showTimeIndicator();
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekbar to null, so it is looked up again before being
                        // reset.
                        if (seekbar == null) {
                            seekbar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekbar != null) {
                            seekbar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showTimeIndicator();
                        // The title is cleared on stop unless it already shows the no-track
                        // message, so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        bindPlayerUi();
                        updatePlayButtons(true);
                        showTimeIndicator();
                        break;
                    // Paused is the only state that starts the blink; Preparing, Stopped and
                    // Playing all call showTimeIndicator, which stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTicker != null) {
                            blinkTicker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so they can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time text without a service call; 0 is used
                // when the extra is missing.
                if (seekbar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.telririo.slowrockmalaysiamantap.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.telririo.slowrockmalaysiamantap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Hack to avoid overwriting "No track playing" message.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // A missing or empty text shows the no-track message instead.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.telririo.slowrockmalaysiamantap.broadcast.ERROR".equals(action)) {
                // An error replaces the title only when it carries a message; the playback state
                // itself is left unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Produces "audio_event" by lowercasing the analytics type and adding the suffix.
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A swatchColor of -1 means no swatch, and the control bar's background is left alone.
     * primaryColor is passed straight to applyThemeColors, where -1 means take the accent from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A second ad request, made when the base class signals a delayed load, besides the one
        // made at the end of onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls stub, wires the buttons, restores the saved UI state, and then does
     * one of three things: asks the manager to load an expandable playlist, builds a plain
     * playlist inline, or waits for a load the manager already has under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300856_activity_title);

        // This local starts false and also becomes true when a track-info lookup was pending. The
        // field only records whether the dialog was showing, so the maximum-age test below checks
        // both.
        boolean showingTrackInfo = false;

        // Set up stub.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking the
            // stub's id.
            playerStub.setInflatedId(View.NO_ID);
            View controls = playerStub.inflate();
            if (controls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Initialize stubbed control buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // Previous, next, shuffle and repeat are optional in the layout; any missing button is
        // simply left unwired.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the RecyclerView's own size does not depend on adapter contents, so
        // content changes do not force it to re-measure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once, while it still holds the -1 default.
        if (defaultColor == -1) {
            defaultColor = AppColors.getStationIndex(this);
        }

        // Restores dialog, title and refresh state; the keys must match onSaveInstanceState
        // exactly.
        if (savedInstanceState != null) {
            // Determine whether we were showing track info dialog:
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // This key string must be spelled exactly as in onSaveInstanceState, or the restored
            // value is null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Determine whether we were getting track info:
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as showing info, so the playlist is then requested with zero
            // maximum age.
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Going through setTitleText restores statusText as well as the visible title.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // These let a refresh spinner that was requested before the options menu existed start
            // once onCreateOptionsMenu runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once a playlist and a service are both
            // available; -1 means none.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is already loading or expanding, this screen does not start its own load,
        // because that run's broadcast will deliver the playlist.
        if (!Audio300856_PlaylistManager.isLoadingOrExpanding(this)) {
            // Let's try to load from resources.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio300856_track_types,
                    R.array.Audio300856_track_files);
            if (playlistIsExpandable) {
                // This is an expandable playlist and we don't have a saved
                // playlist, so load.
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is passed as the load's maximum
                // age; a showing or pending track-info dialog sets it to 0.
                long maxAgeMillis = 24L * 60L * 60L * 1000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Let's try to load in-line.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so a list built inline and a list expanded by
                // the manager carry one id.
                expander.id = "Audio300856/playlist_784207_647284_300856";
                expander = expander.addTracks(this, R.array.Audio300856_track_files,
                        R.array.Audio300856_track_titles, R.array.Audio300856_track_descriptions,
                        R.array.Audio300856_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();

                // An inline playlist is not handed to the manager here; refreshAdapter shows it
                // and starts any pending track if the service is already connected.
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start works out expandability again; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio300856_track_types, R.array.Audio300856_track_files);
            }
            // A running expansion shows the spinner now, or flags it for when the options menu
            // exists.
            if (Audio300856_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load content ad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme; onToolbarSwatchReady may apply the colours
        // again later with a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Sets accentColor and iconColor, then tints the player controls. Play, pause, previous, next
     * and the three texts take the accent. Shuffle and repeat take iconColor, their inactive look,
     * until updateShuffleIcon or updateRepeatIcon tints an active mode with the accent.
     */
    private void applyThemeColors(int selectedAccent) {
        if (selectedAccent == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means there is no toolbar theme, and accentColor keeps its previous
            // value.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId));
            }
        } else {
            // Accent color was provided by caller override.
            accentColor = selectedAccent;
        }

        // By default, icon color matches accent color.
        iconColor = accentColor;

        // Theme overrides icon color:
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // getInactiveColor is given the accent, so under a toolbar theme the inactive icon colour
        // is derived from it.
        if (themeResId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, themeResId), accentColor);
        }

        // Each lookup is null-checked because the stubbed controls may not have been inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Binding and receiver registration are guarded so a start without a matching stop does not
     * bind or register twice; onStop undoes each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!playerBoundFlag && !serviceBoundFlag) {
            serviceBoundFlag = true;
            Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback fires even when no playback has been started.
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receiver for state change broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.telririo.slowrockmalaysiamantap.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.telririo.slowrockmalaysiamantap.broadcast.ERROR");
            // An IntentFilter matches only if every category of the incoming intent is listed, so
            // adding CATEGORY_DEFAULT lets broadcasts that carry it still reach this receiver.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // PLAYLIST_SAVED is registered too, but the receiver does nothing for it.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Bind to player UI.
        bindPlayerUi();
    }

    /**
     * On returning to a stopped screen with an expandable playlist, an EXPANDED manager status
     * expands again and a SAVED status reloads with a one-day maximum age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio300856_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        super.onPause();

        // Saved on every pause so the list scroll position and current track are kept when the
        // user leaves the screen.
        savePlaybackState();

        // A retain request only matters for the configuration change it belongs to, so the flag is
        // cleared at each pause.
        retainedInstance = false;
    }

    /**
     * The playlist is not saved while the manager is still saving. The service is unbound once
     * bound, connected or not, and both flags are reset so the next onStart binds again.
     * Receivers are unregistered and nulled so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio300856_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background scan, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no redraw follows.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from Service
        if (playerBoundFlag || serviceBoundFlag) {
            // unbindService runs whether or not the connection callback has fired yet, and both
            // flags are reset together.
            unbindService(playerServiceConnection);
            playerBoundFlag = false;
            serviceBoundFlag = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the setters look them up again after the next start, and
        // the null seek bar ends progressUpdater's loop.
        titleView = null;
        seekbar = null;

        // Collapses the spinner and clears any queued spinner request before the screen stops.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so it cannot call showTrackInfo for a destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // A paused track's blink would otherwise keep ticking after the screen is gone.
        if (blinkTicker != null) {
            blinkTicker.stop();
        }
        // Cleared before super.onDestroy; unbinding has already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is parcelled; without one the key is absent and onCreate reads
        // null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate's getInt default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * as Audio300856_playlist.json; the outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio300856_PlaylistManager.class);
        // This playlist has no tracks added here; it carries the id, load mode, current modes and
        // owner name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio300856/playlist_784207_647284_300856";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // The shell is put into the manager's static slot before the service is started.
        Audio300856_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add each parameter to the intent. First the resource IDs:
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio300856_track_files);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio300856_track_titles);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio300856_track_descriptions);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio300856_track_types);
        // Now the filename we want to save:
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME",
                "Audio300856_playlist.json");
        // And finally whether we want to save:
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the spinner, or queues it until the refresh menu item exists.
        showRefreshing();
    }

    /**
     * Shows the current playlist. The adapter is created once and later calls only swap its
     * playlist. The saved scroll position is restored, and any pending track is started if a
     * service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // First time: make a new adapter and set it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio300856));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // listIndex is written by savePlaybackState, and 0 is used when nothing has been
            // saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending track starts only when the service is stopped, or is paused on a
                // different playlist, so a track paused in this same playlist is not replaced. The
                // request is dropped in every case.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingTrackIndex);
                }

                pendingTrackIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        // The user has requested to play this track.
        playTrack(position);

        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current, gives the playlist to the service and sends the play action with
     * TRACK_INDEX. Without an adapter item at that position, or without a connected service, only
     * the playlist's current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item is used only as a presence check; the service receives the index, not
        // the item.
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (plAdapter != null) {
            item = (AudioItem) plAdapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoAdvance(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);

            // Clearing the cached title view makes the next setTitleText look it up again.
            titleView = null;
            // If the service is not connected yet, the play intent also binds it, and the
            // connection callback then syncs the player bar.
            if (!playerBoundFlag) {
                serviceBoundFlag = true;
                bindService(audioServiceIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerUi();
            }
        }
    }

    /**
     * Stores PLAYLIST_MODE and REPEAT_MODE as enum names; this is a named file, separate from the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telririo.slowrockmalaysiamantap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the shown playlist, updates the icon and stores the
     * enum name, then shows a toast when text is given; commit() writes before returning, so the
     * next getRepeatMode sees the new value.
     */
    private void updateRepeatIconAndSave(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The name is stored so getRepeatMode can rebuild the enum with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the play order on the shown playlist and on the service's playlist. Switching to
     * SHUFFLE reorders the lists at once instead of waiting for the next track.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.playbackMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // Force a shuffle if going to ON.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                // Only shuffle the service playlist if it isn't the one
                // shown here, which was already shuffled above.
                servicePlaylist.shuffle();
            }
        }
        // The icon and the stored value change even when no playlist or service exists, so the
        // choice applies to the next list that is loaded.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored name wins, and SEQUENTIAL is used when nothing is stored. valueOf never returns
     * null; it throws IllegalArgumentException for an unknown stored name. So the fallbacks below
     * apply only when getPrefs returns null.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String playlistModeName = PlaylistMode.SEQUENTIAL.name();
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", playlistModeName);
            shuffleMode = PlaylistMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaybackMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The stored REPEAT_MODE name is used first, and OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for an unknown stored name, so the playlist, service and OFF
     * fallbacks below are reached only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatModeName = RepeatMode.OFF.name();
            String repeatModeString = preferences.getString("REPEAT_MODE", repeatModeName);
            repeatMode = RepeatMode.valueOf(repeatModeString);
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
     * Stores the list scroll position and the playlist's state and current index in the
     * activity-private getPreferences file, not the file getPrefs opens.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // refreshAdapter reads listIndex back from this same file.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu; share and refresh are kept or removed depending on the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        // needRefreshAction decides whether the refresh item exists at all; a spinner requested
        // before this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other
        // than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int id = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any case that leaves this false also passes the item to super.onOptionsItemSelected.
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The share text is built in order. First comes the prepared service's now-playing
            // text, plus the current item's URI when it can be shared. If that is unavailable,
            // describeItem of the playlist's current item is used; if both give nothing,
            // listening_to with the app name. Example: "Song" with a shareable URI gives
            // listening_to("Song"), a space, then the URI.
            case R.id.share: {
                String shareText = "";
                Intent intent;
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                // An empty result falls back to naming the app.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            // Playback state is saved first, so the scroll position and current track are kept
            // across the rebuild.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // result stays false for the shuffle items, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            // The repeat items are handled only when a playlist exists; without one they pass to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    updateRepeatIconAndSave(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    updateRepeatIconAndSave(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    updateRepeatIconAndSave(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Reported as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist as the shown one; most
     * player-bar updates and all service broadcasts depend on this.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
            return true;
        }
        return false;
    }

    /**
     * Each entry uses its group for the action and the row position as the item id, which
     * onContextItemSelected reads back. An invalid position or a missing playlist gives an empty
     * menu, and a null item gets the generic header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXTMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone, as judged by isPhone.
            if (showRingtoneMenu && isPhone()) {
                contextMenu.add(CONTEXTMENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(CONTEXTMENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(CONTEXTMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, so -1 marks an item that did not come from the row
        // menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // The track is stored before showDialog; onPrepareDialog for PROGRESS_DIALOG starts
            // the lookup from pendingItem.
            case CONTEXTMENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackFromPlaylist = playlist.getItem(position);
                    if (trackFromPlaylist != null) {
                        trackFromPlaylist.source.isLive();
                        pendingItem = trackFromPlaylist;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            // Each sound type needs write-settings access first. Without it, ensureWriteSettings
            // opens the system screen and onActivityResult continues with the storage step; with
            // it, the storage permission is checked next.
            case CONTEXTMENU_GROUP_SET_RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                    } else {
                        ensureWriteSettings(PERMISSION_REQUEST_WRITE_RINGTONE, position);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_SET_NOTIFICATION_SOUND:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                    } else {
                        ensureWriteSettings(PERMISSION_REQUEST_WRITE_NOTIFICATION, position);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_SET_ALARM_SOUND:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_WRITE_ALARM, position);
                    } else {
                        ensureWriteSettings(PERMISSION_REQUEST_WRITE_ALARM, position);
                    }
                }
                return true;
            // The share text comes from describeItem, with the app name used when it is empty.
            case CONTEXTMENU_GROUP_SHARE:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Both play groups call playTrack in the same way.
            case CONTEXTMENU_GROUP_PLAY_TRACK:
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXTMENU_GROUP_PLAY_TRACK_AND_KEEP:
                playTrack(position);
                analyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause, stop and restart act only when the row is the current track of the playlist
            // the service is playing.
            case CONTEXTMENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent intentPause = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intentPause);
                    }
                }
                return true;
            case CONTEXTMENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        Intent intentStop = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intentStop);
                    }
                }
                return true;
            // On the playing row, restart seeks to 0 and sets its cached progress to 0. On any
            // other row only the cached progress is set to 0, and only when the cache service is
            // connected.
            case CONTEXTMENU_GROUP_RESTART:
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getEntry(position), 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        // For rows that are not playing, only the stored progress is reset, and
                        // the row is then redrawn.
                        audioCacheService.setProgress(playlist.getEntry(position), 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CONTEXTMENU_GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own code from RequestCodes.nextRequestCode. With flags
                        // 0, an existing matching PendingIntent would otherwise be reused with its
                        // old extras.
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist snapshot = playlist;
                        String autoPlayItemTitle = audioItem.title;

                        // The play intent goes to the cache service as the autoplay intent. It
                        // carries the row index, the player-type extra, the playlist id, the
                        // manager's action prefix, the title when it is not empty, and a pending
                        // load of the saved playlist file.
                        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", position);
                        intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                        if (snapshot != null) {
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_ID", snapshot.id);
                        }
                        intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio300856_PlaylistManager.getActionPrefix());

                        if (autoPlayItemTitle != null && !autoPlayItemTitle.isEmpty()) {
                            intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.TITLE", autoPlayItemTitle);
                        }

                        // The load PendingIntent gets its own fresh request code, separate from
                        // the play intent's code.
                        Intent playlistLoadIntent = Audio300856_PlaylistManager.createLoadIntent(this,
                                "Audio300856_playlist.json");
                        intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        // With the cache service connected the download is started directly.
                        // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the service and
                        // carries the same PendingIntent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI",
                                        audioItem.uri);
                                cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheServiceIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Live streams and items that cannot be cached are skipped. Otherwise a download is
            // requested without autoplay, directly or through an intent.
            case CONTEXTMENU_GROUP_START_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI",
                                    audioItem.uri);
                            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a connected cache service; there is no intent fallback for it.
            case CONTEXTMENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // Deletes the cached file through the connected service, or through a DELETE intent
            // when it is not connected.
            case CONTEXTMENU_GROUP_DELETE_CACHE_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent(
                                    "com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request, then does one of three things: shows an explanation and asks, asks
     * directly, or, when WRITE_EXTERNAL_STORAGE is already held, sets the sound at once. An answer
     * to a request arrives in onRequestPermissionsResult under the same request code.
     */
    private void ensureStoragePermission(final int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet.

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user in a dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button keeps the pending request alive for
                                // onRequestPermissionsResult; any other button drops it.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Audio300856.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted:
            switch (requestCode) {
                case PERMISSION_REQUEST_WRITE_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_ALARM:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * A permission is acted on only when grantResults is non-empty and its first entry is granted.
     * The pending fields are cleared afterwards for every request code, including codes passed on
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the selected item.
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the selected item.
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, set the selected item.
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Explains, then opens the system write-settings screen for this package; onActivityResult
     * picks the chain up again with request code 50.
     */
    private void ensureWriteSettings(final int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:" + "com.telririo.slowrockmalaysiamantap"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) there is no runtime check for this permission, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Takes a lookup result. It clears the task fields at once, then, on the handler's thread,
     * closes the progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    // A null or empty result keeps only the item's title and empty stream text;
                    // the title section still shows, and the stream section hides.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune"; the stream text lists online state, listener counts, peak,
                        // maximum and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections after every lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog reuses the dialog built the first time and calls onPrepareDialog
                    // before each show, which copies these fields into the views.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has answered, so a recreation does not restart it.
     */
    void resetTrackInfoFields() {
        currentTask = null;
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
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * True for a non-null URI other than lastBadHtml; a null URI counts as not new, so no lookup
     * is started for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The framework keeps each dialog built here until removeDialog drops it. The info view is
     * held in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is stored so its fields can be filled on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Backing out of the progress dialog cancels the lookup, but only when a task
                // exists does it also remove the dialog and clear pendingItem.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each section is shown or hidden from its field. For the progress
     * dialog, the lookup is started from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream text and description follow the same rule: heading,
                // divider line and text are visible only when the field is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out
                            // and its height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // The lookup is chosen by source. A live stream uses ShoutcastMetadataTask unless its
            // URI last gave nothing; an asset uses AssetMetadataTask on an opened file descriptor;
            // anything else uses FileMetadataTask. Without pendingItem the dialog is closed on a
            // later handler turn.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose URI already failed skips the network lookup and shows an
                // empty result.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        AudioLoaderCallback resultListener = new AudioLoaderCallback() {
                            @Override
                            public void onResult(LoadResult result) {
                                // A null or empty answer records this URI, so reopening info for
                                // it shows the empty result without another lookup.
                                if (result == null || result == LoadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(resultListener);
                        currentTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    // File and asset lookups are not tracked for failure; each request runs again.
                    pendingItem = item;

                    AudioLoaderCallback resultListener = new AudioLoaderCallback() {
                        @Override
                        public void onResult(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Assets are read through the AssetManager; all other sources use a file or
                    // URI task.
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(resultListener);
                        currentTask = assetMetadataTask;
                        try {
                            String assetPath = item.uri;
                            // Restored after a rotation, the lookup may run before an expandable
                            // playlist is loaded again: then the folder is the one its id names.
                            String folder = playlist != null ? playlist.folder : "Audio300856";
                            // Example: folder "Audio300856" and uri "a.mp3" give
                            // "Audio300856/a.mp3"; a null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below handles that.
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the fields are cleared and showTrackInfo, posted to the
                            // handler, closes the progress dialog with an empty result.
                            currentTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is looked up by its
                        // URI string.
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(resultListener);
                        currentTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Closing is posted instead of done inside onPrepareDialog, while the dialog is
                // still being prepared.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Result of the write-settings screen started by ensureWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. If the permission is now held, the
        // storage step resumes with the saved request and position; otherwise the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device counts as a phone; with one, any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // No manager, so we'll assume phone.
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and ringtone type only on a phone. Each failure
     * shows a toast. The work is done by SetRingtoneService, given the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // On a device with no phone radio only the ringtone type is refused;
                        // notification and alarm sounds still go ahead.
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra(
                                    "com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * With a title, the text is the title, then whichever of album, artist and year are non-empty
     * in parentheses, then the URI if it is shareable. For example, title "Song", artist "Band" and
     * year "1999" give "Song (Band, 1999)". Without a title only the URI is used, or "" if it
     * is empty. A non-empty result is wrapped in R.string.listening_to; an empty one stays empty,
     * so that callers share the app name instead.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if (message == null || message.length() <= 0) {
                message = item.uri;
                if (message != null && message.length() > 0) {
                    message = item.uri;
                } else {
                    message = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    // Album comes first, then artist, then year, separated by commas. For example,
                    // all three give "Song (Album, Band, 1999)".
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // The URI is added only when the item reports a shareable URL, separated by a
                // space.
                if (item.hasShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can tell that nothing
        // was found.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Handles the player buttons. Play always gives the shown playlist to the service. Previous
     * and next move the service only when it is playing this playlist. Shuffle toggles, and repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play starts the shown playlist's current index, or 0 without a playlist, even when
            // the service was playing a different list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intentPlay = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intentPlay.putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intentPlay.putExtra("com.telririo.slowrockmalaysiamantap.extra.PLAYER_TYPE", 0);
                startService(intentPlay);

                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intentPause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intentStop);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, only the shown list's current index
            // moves and the rows redraw, with no playback change.
            boolean activePlaylist = isPlayingPlaylist();
            if (activePlaylist) {
                Intent intentPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intentPrev);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean activePlaylist = isPlayingPlaylist();
            if (activePlaylist) {
                Intent intentNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intentNext);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode comes from the stored preference, so the toggle flips whatever was
            // saved last.
            PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Each press moves to the next mode and shows a toast naming it.
            switch (repeatMode) {
                case OFF:
                    updateRepeatIconAndSave(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    updateRepeatIconAndSave(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    updateRepeatIconAndSave(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in startProgressWhenReady for onCreateOptionsMenu to act on.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The queued request is cleared even when there is no menu item, so a later menu does not
     * start a stale spinner.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, time texts, title and buttons with the service. Without a connected
     * service playing this playlist, everything resets to the no-track display and the bar is
     * disabled. Nothing happens when the seek bar is not in the layout.
     */
    private void bindPlayerUi() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if (seekbar != null) {
            // The bar is enabled only for this screen's own playlist.
            if (audioService != null && isPlayingPlaylist()) {
                seekbar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekbar.setMax(audioService.getDuration());

                    // Update the UI if necessary.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTitleText(text);
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekbar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekbar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The once-a-second position poll is started only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // No track active.
                    seekbar.setProgress(0);
                }

                // A new listener is installed on each sync. Only user drags seek, and only while
                // this playlist is the one playing; the time text follows the drag whenever a
                // service is connected.
                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                // The buttons follow the service's playing flag.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The disabled state also resets the bar, times, title and buttons, and redraws
                // every row.
                seekbar.setEnabled(false);
                seekbar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));

                showTimeIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio300856_playlist.json, passing maxAge as MAX_AGE_MILLISECS; the
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.LOAD",
                null, this, Audio300856_PlaylistManager.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME",
                "Audio300856_playlist.json");
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to save the shown playlist to Audio300856_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.Audio300856.PlaylistManager.action.SAVE",
                null, this, Audio300856_PlaylistManager.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.FILENAME",
                "Audio300856_playlist.json");
        // The list travels through the manager's static slot, not the intent, and is put there
        // before startService.
        Audio300856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing.
        if (isPlaying && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; every other mode resets the
     * drawable and uses iconColor.
     */
    private void updateShuffleIcon(PlaylistMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain repeat
     * drawable, both tinted with the accent; OFF and any other mode use iconColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is created once and its text
     * replaced on each call.
     */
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

    /**
     * The time views are looked up lazily and cached, because they live in the inflated controls
     * stub.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is not found, so later checks still see what
     * was meant to be shown.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blink and forces the time visible; it does nothing until setCurrentTimeText has
     * looked up the view.
     */
    private void showTimeIndicator() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a connected cache service and a non-empty name; getFilePath turns the name into a path
     * before the existence check.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with what the player is doing. It returns whether any entry changed, and onPostExecute
     * redraws the rows only in that case. All state is read through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio300856 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist field is read once here for the null check; the loops read it through
            // activity again.
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                // wifi holds isCacheAllowed and decides whether cached files count; connected
                // holds isDownloadAllowed and decides whether queued downloads may start.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean connected = NetworkState.isDownloadAllowed();

                // With a connected service both file state and play state are reconciled; without
                // one, only file state.
                if (activity.audioService != null) {
                    boolean streaming = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = streaming ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if (rowItem == null) {
                            continue;
                        }

                        String url = rowItem.uri;
                        // match marks the row that the service is playing, and only when that
                        // service is playing this playlist.
                        boolean match = rowItem.matches(item);

                        if (activity.audioCacheService.containsEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A cached flag is kept only when caching is allowed and the file
                            // still exists. A DOWNLOADED entry is marked cached under the same
                            // test, or set back to NONE. Example: a DOWNLOADED row whose file has
                            // been deleted goes to NONE.
                            if (cacheItem.cached) {
                                if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued rows start downloading only when downloads are allowed. A row
                            // still marked PLAYING or STREAMING that is not the service's current
                            // item is set to STOPPED.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (rowItem.isCacheable() && !rowItem.source.isLive()) {
                                    activity.audioCacheService.requestDownload(rowItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!streaming || !match)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // The playing row gets STREAMING or PLAYING depending on how the service
                        // plays it, or PAUSED when paused; a matched row whose service is neither
                        // playing nor paused is skipped.
                        if (streaming && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused: the row's state is left unchanged
                                // and needUpdate is not set for it.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            needUpdate = true;
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded checks run; play states are
                    // left as they are.
                    int len = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem rowItem = activity.playlist.getItem(i);
                        if (rowItem == null) {
                            continue;
                        }

                        String url = rowItem.uri;
                        if (activity.audioCacheService.containsEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Same file check as above: a cached row whose file still counts is
                            // skipped, otherwise its flag is cleared.
                            if (cacheItem.cached) {
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation or when no entry changed.
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
