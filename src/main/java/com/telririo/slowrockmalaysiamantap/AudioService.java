/*
 * Control arrives as start intents in onStartCommand. Playback events come back from MediaPlayer
 * through onPrepared, onCompletion and onError on the main thread. Every state change goes through
 * setState, which mirrors it into the playlist, broadcasts it, starts or stops the position
 * updates and moves the service into or out of the foreground. startTrack is the single place a
 * new MediaPlayer is made, and each callback ignores a player that is not the current one.
 * Playlists from other managers arrive through the static hooks and adoptPlaylist.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The player. The screens start it with the actions below and bind to it to read its state; it
 * plays one Playlist with a MediaPlayer and tells the screens what happens through local
 * broadcasts. While it has a track it runs in the foreground with a notification.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from startTrack until onPrepared. Stopped is both the first and the last
     * state.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Also the prefix of every broadcast and extra name, so receivers must use the same prefix.
     */
    private static final String PREFIX = "com.telririo.slowrockmalaysiamantap.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Created in onCreate on Android O and later, and used by the playing notification.
     */
    private static final String CHANNEL_ID = "audio_service";

    // The running service, for the playlist managers' static hooks.
    private static AudioService instance;

    // Where the next track starts, in ms; used once, by the next prepared track.
    public int startPosition;

    /**
     * Binding hands this out, and a client reads the service from it, as cacheConnection does with
     * the cache's binder.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null after releasePlayer until startTrack makes a new one.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Changed only through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    // The track is read over the network, not from the package or the cache.
    private boolean streaming;
    // The track was reached by moving on by itself, not by a choice of the user.
    private boolean autoAdvance;
    // Tracks that failed one after another while moving on by itself.
    private int failures;
    /**
     * Set while bound to AudioCacheService. Before it connects, tracks play from the network or
     * the assets.
     */
    private AudioCacheService cacheService;
    // A PLAY for a playlist that the service does not hold waits here until its manager loads it.
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    /**
     * Listens for the manager's failure broadcasts while a load waits, and is registered and
     * cleared with the pending request.
     */
    private BroadcastReceiver managerReceiver;


    /** Called by a playlist manager, on its own thread, when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        // Loading and expanding are handled alike: the playlist is handed over on the main thread.
        takePlaylist(playlist);
    }


    /** Called by a playlist manager, on its own thread, when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        takePlaylist(playlist);
    }


    private static void takePlaylist(final Playlist newPlaylist)
    {
        // A null playlist from a manager is dropped.
        if (newPlaylist == null)
            return;
        // Posted to the main thread because managers call in on their own threads, and
        // adoptPlaylist touches state that the player callbacks also use.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                // instance is read when the post runs, not when it was made, so a service
                // destroyed in between gets nothing.
                AudioService service = instance;
                if (service != null)
                    service.adoptPlaylist(newPlaylist);
            }
        });
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first so that the static hooks can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O on, and earlier versions ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW: the notification shows without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The cache tells where a downloaded track lies on the device.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action does nothing but return.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            // -1 when the extra is missing, and play then picks the current track or the first.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            // A PLAY naming playlist B while A is held asks B's manager to load it. A PLAY with no
            // id, or with A's id, plays within A.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
                loadPlaylist(playlistId, index, intent);
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && (playlist != null))
        {
            // Next and previous are the user's choice, so a failure there stops rather than skips.
            autoAdvance = false;
            // MANUAL, unlike COMPLETED in moveOn, tells the playlist that the user moved on.
            if (ACTION_NEXT.equals(action))
                playlist.next(Playlist.AdvanceReason.MANUAL);
            else
                playlist.previous();
            // Always starts the track afresh, even when the list stays on the same track. A null
            // current item stops the service.
            startTrack(playlist.getCurrentItem());
        }
        // START_NOT_STICKY: a killed service is not recreated with a null intent.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }


    @Override
    public void onDestroy()
    {
        // Clears the hook only if no newer instance has taken it.
        if (instance == this)
            instance = null;
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Also unregisters a manager receiver still waiting for a load.
        clearPendingPlaylist();
        unbindService(cacheConnection);
        super.onDestroy();
    }


    /**
     * The screens build their start intents from these, so the action strings stay private here.
     */
    public String getPlayAction()
        { return ACTION_PLAY; }

    public String getPauseAction()
        { return ACTION_PAUSE; }

    public String getStopAction()
        { return ACTION_STOP; }

    public String getPreviousAction()
        { return ACTION_PREVIOUS; }

    public String getNextAction()
        { return ACTION_NEXT; }


    public Playlist getPlaylist()
        { return playlist; }


    /**
     * Hands the service the list that next, previous and the end of a track move through. The
     * track that plays goes on playing.
     */
    public void setPlaylist(Playlist newPlaylist)
        { playlist = newPlaylist; }


    /**
     * Decides whether the next failure skips or stops. onCompletion sets it to true, and next,
     * previous and a loaded PLAY set it to false.
     */
    public void setAutoAdvance(boolean autoAdvance)
        { this.autoAdvance = autoAdvance; }


    /**
     * Ignored while there is no playlist, and getRepeatMode then reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }


    public Playlist.RepeatMode getRepeatMode()
        { return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF; }


    /**
     * SEQUENTIAL while there is no playlist.
     */
    public Playlist.PlaylistMode getPlaybackMode()
        { return (playlist != null) ? playlist.playbackMode : Playlist.PlaylistMode.SEQUENTIAL; }


    public PlaybackState getPlaybackState()
        { return state; }

    public boolean isPlaying()
        { return state == PlaybackState.Playing; }

    public boolean isPaused()
        { return state == PlaybackState.Paused; }

    public boolean isStopped()
        { return state == PlaybackState.Stopped; }

    // The player holds a prepared track: its position and duration can be read.
    public boolean isPrepared()
        { return (state == PlaybackState.Playing) || (state == PlaybackState.Paused); }

    /**
     * False once stopped, although streaming keeps its last value.
     */
    public boolean isStreaming()
        { return (state != PlaybackState.Stopped) && streaming; }


    public AudioItem getCurrentItem()
        { return currentItem; }


    public String getNowPlayingText()
    {
        if (currentItem == null)
            return "";
        // Falls back to the uri for an untitled track. The notification and the error message both
        // use this text.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }


    // -1 while no track is prepared.
    public int getPosition()
        { return isPrepared() ? player.getCurrentPosition() : -1; }


    // -1 while no track is prepared.
    public int getDuration()
        { return isPrepared() ? player.getDuration() : -1; }


    /**
     * Ignored unless a track is prepared. The position broadcast goes out at once rather than at
     * the next tick.
     */
    public void seekTo(int position)
    {
        if (isPrepared())
        {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }


    /**
     * Plays the track at index; an index outside the list means the list's current track, or the
     * first. The paused track is resumed rather than started again.
     */
    private void play(int index)
    {
        // With nothing to play, the call is dropped without any broadcast.
        if ((playlist == null) || (playlist.size() == 0))
            return;
        // With five tracks and current index 2, play(-1) and play(7) both play index 2. If the
        // current index is also invalid, index 0 plays.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        AudioItem item = playlist.getItem(index);
        // The list's current index moves even when the same track goes on, so next and previous
        // count from it.
        playlist.setCurrentIndex(index);
        // The same track while not stopped: a paused one resumes where it was, and a playing or
        // preparing one is left alone rather than restarted.
        if ((state != PlaybackState.Stopped) && AudioItem.areSame(item, currentItem))
        {
            if (state == PlaybackState.Paused)
            {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }


    private void pause()
    {
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }


    private void stop()
    {
        // Stopped takes the service out of the foreground in setState. stopSelf then ends it
        // unless a client is still bound.
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }


    private void startTrack(AudioItem item)
    {
        // The previous player is released first, so a track change never leaves two players.
        releasePlayer();
        currentItem = item;
        // A null item stops the service and leaves currentItem null.
        if (item == null)
        {
            stop();
            return;
        }
        // These go out before preparing, so the screens show the new title while it loads.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set before setDataSource, so a failure below moves on from Preparing, not from the old
        // track's state.
        setState(PlaybackState.Preparing);
        try
        {
            setDataSource(item);
            // prepareAsync returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            failed();
        }
        catch (RuntimeException e)
        {
            // MediaPlayer rejects some sources it cannot open with an IllegalArgumentException.
            failed();
        }
    }


    // A downloaded copy in the cache wins; a bundled track lies in the playlist's assets folder.
    private void setDataSource(AudioItem item) throws IOException
    {
        String cachedPath = getCachedPath(item);
        // Reset for each track and set again only for a network source.
        streaming = false;
        if (cachedPath != null)
            player.setDataSource(cachedPath);
        else if (item.isAsset())
        {
            String folder = (playlist != null) ? playlist.folder : null;
            // Folder "tracks" and uri "a.mp3" open the asset tracks/a.mp3. With no folder, the uri
            // itself is the path.
            String path = TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri;
            // openFd needs the asset stored uncompressed. Otherwise its IOException reaches
            // startTrack, which calls failed().
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try
            {
                // The AssetFileDescriptor overload exists only from Android N. Earlier versions
                // pass the offset and length so that only this asset's bytes are read from the
                // package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    player.setDataSource(descriptor);
                else
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally
            {
                // Closed once setDataSource has returned, and also when it throws.
                descriptor.close();
            }
        }
        else
        {
            // Anything else, a remote file not in the cache, a live stream or a podcast, is opened
            // by its uri.
            player.setDataSource(item.uri);
            streaming = true;
        }
    }


    // Only a finished download counts: a file still downloading is not whole.
    private String getCachedPath(AudioItem item)
    {
        // Only remote items are looked up, and with no cache service bound yet the result is null.
        if ((cacheService != null) && item.isCacheable() && cacheService.isInCache(item.uri))
        {
            String path = cacheService.getFilePath(item.uri);
            // The file must still exist: a listed file that was removed makes the track stream
            // instead.
            if (!TextUtils.isEmpty(path) && new File(path).exists())
                return path;
        }
        return null;
    }


    @Override
    public void onPrepared(MediaPlayer preparedPlayer)
    {
        // A prepare finishing for a player already replaced is ignored.
        if (preparedPlayer != player)
            return;
        // A track that got ready ends the run of failures.
        failures = 0;
        // startPosition 30000 seeks to 30 s. It is then zeroed, so the next track starts at 0
        // unless set again.
        if (startPosition > 0)
            player.seekTo(startPosition);
        startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
    }


    @Override
    public void onCompletion(MediaPlayer completedPlayer)
    {
        if (completedPlayer != player)
            return;
        // A finished track counts as moving on by itself, so if the next one fails it is skipped
        // instead of stopping.
        autoAdvance = true;
        moveOn();
    }


    @Override
    public boolean onError(MediaPlayer failedPlayer, int what, int extra)
    {
        // Errors of a released player are swallowed as well.
        if (failedPlayer == player)
            failed();
        // Handled: no completion follows.
        return true;
    }


    // The next track by the repeat and shuffle modes; the end of the list stops unless it repeats.
    private void moveOn()
    {
        if (playlist == null)
        {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        startTrack(playlist.getCurrentItem());
    }


    /**
     * Tells the screens that the track cannot be played. While moving on by itself the player
     * skips it, until every track of the list has failed; a track the user chose stops, and the
     * message follows the stop, which blanks the screens' title.
     */
    private void failed()
    {
        // Built now, before moveOn changes currentItem, so the message names the track that
        // failed.
        Intent error = new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, getNowPlayingText()));
        releasePlayer();
        failures++;
        // With a four-track list, failures 1, 2 and 3 in a row are each skipped while moving on by
        // itself. The fourth stops the service.
        if (autoAdvance && (playlist != null) && (failures < playlist.size()))
        {
            broadcast(error);
            moveOn();
        }
        else
        {
            // Reset so that the next run counts from zero.
            failures = 0;
            stop();
            broadcast(error);
        }
    }


    private void releasePlayer()
    {
        // No update may run against a released or null player.
        handler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }


    private void setState(PlaybackState newState)
    {
        state = newState;
        // The playlist keeps a copy of the state, as a new copy also gets in adoptPlaylist.
        if (playlist != null)
            playlist.playbackState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name()));

        // Removing first keeps at most one update loop queued, even when Playing is set twice.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing)
            handler.post(positionUpdater);
        // Every state but Stopped keeps the service in the foreground. Each call rebuilds the
        // notification, so its title follows the current track.
        if (newState == PlaybackState.Stopped)
            stopForeground(true);
        else
            startForeground(R.id.audio_service_notification, buildNotification());
    }


    private final Runnable positionUpdater = new Runnable()
    {
        public void run()
        {
            // The loop ends by itself once the state leaves Playing. setState and releasePlayer
            // also remove it.
            if (isPlaying())
            {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };


    private void broadcastPosition(int position)
    {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }


    private void broadcast(Intent intent)
    {
        // Receivers' filters must include CATEGORY_DEFAULT, since every broadcast here carries it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }


    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText((playlist != null) ? playlist.name : null);

        // A tap opens the screen that the playlist belongs to.
        if ((playlist != null) && !TextUtils.isEmpty(playlist.ownerId))
        {
            // ownerId is used as the class name of an activity in this package. NEW_TASK is needed
            // to start an activity from a service, and SINGLE_TOP reuses the screen when it is
            // already on top.
            Intent open = new Intent().setClassName(this, playlist.ownerId).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already
            // exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }


    /**
     * A PLAY for a playlist that the service does not hold: its manager is asked to load it, and
     * the track plays when onPlaylistLoaded hands it over. The manager's failure drops the request.
     */
    private void loadPlaylist(String playlistId, int index, Intent intent)
    {
        // A newer PLAY replaces a load still waiting, and that load's receiver is removed.
        clearPendingPlaylist();
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        // Without a load intent nothing waits, and the PLAY is dropped.
        if (loadIntent == null)
            return;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (managerPrefix != null)
        {
            // A prefix "p." listens for p.broadcast.PLAYLIST_NOT_LOADED and p.broadcast.ERROR,
            // which must carry CATEGORY_DEFAULT to match.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver()
            {
                // Either failure only forgets the request; the screens are told nothing.
                @Override
                public void onReceive(Context context, Intent intent)
                    { clearPendingPlaylist(); }
            };
            // Registered before the load is sent, so a failure broadcast cannot be missed.
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            // A cancelled load intent forgets the request at once.
            clearPendingPlaylist();
        }
    }


    private void clearPendingPlaylist()
    {
        pendingPlaylistId = null;
        if (managerReceiver != null)
        {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }


    /**
     * A manager's new copy of a playlist: it is taken when a PLAY waits for it, or when it is the
     * one playing and holds the track that plays (not an empty list waiting to be expanded).
     */
    void adoptPlaylist(Playlist newPlaylist)
    {
        // For a waiting PLAY, the new list replaces the current one, and the requested index plays
        // as a user's choice.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId))
        {
            int index = pendingTrackIndex;
            // Cleared before play, with the index kept in a local.
            clearPendingPlaylist();
            playlist = newPlaylist;
            autoAdvance = false;
            play(index);
        }
        else if ((newPlaylist != playlist) && newPlaylist.isSamePlaylist(playlist) && (currentItem != null))
        {
            // Otherwise a different instance of the playing list, held while a track plays, is
            // searched by the whole item first, then by uri alone.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            // When neither is found, the current list is kept, so next and previous still count
            // from the playing track.
            if (newPlaylist.isValidIndex(index))
            {
                newPlaylist.setCurrentIndex(index);
                // The copy gets the current index and state that the old one had through play and
                // setState.
                newPlaylist.playbackState = state;
                playlist = newPlaylist;
            }
        }
    }


    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Any other binder leaves cacheService null, and tracks then never come from the
            // cache.
            if (service instanceof ServiceBinder)
            {
                // A null from get() fails the instanceof check below.
                Object cache = ((ServiceBinder<?>) service).service.get();
                if (cache instanceof AudioCacheService)
                    cacheService = (AudioCacheService) cache;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Until the cache reconnects, tracks come from the network or the assets.
            cacheService = null;
        }
    };
}
