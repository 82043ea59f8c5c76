/*
 * Drives AudioService the way the screens do. It binds with START, feeds intents straight to
 * onStartCommand and calls through the binder, on the Audio300838 playlist of two bundled tracks
 * and one remote track. ShadowMediaPlayer gets a media info of DURATION ms for each source, and
 * idling the main looper past that time ends a track. A receiver records the player's broadcasts,
 * and the NotificationManager shadow shows the playback notification. The tests cover advancing to
 * the next track and stopping at the end of the list, a failing source, playing from a cached
 * file, and a PLAY that must wait for its playlist to load.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player driven as the screens drive it: intents to onStartCommand and calls through the
 * binder, on Audio300838's list (two bundled tracks and a remote one).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String P = "com.telririo.slowrockmalaysiamantap.";
    /**
     * Every registered source reports this duration in ms; idling for DURATION plus 100 ms carries
     * playback past the end of one track.
     */
    private static final int DURATION = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService audio;
    private Playlist playlist;


    @Before
    public void setUp() throws IOException
    {
        // ShadowMediaPlayer needs media info for each data source it is given. The bundled tracks
        // are keyed by their asset descriptors and the remote one by its URI; the second value is
        // a preparation delay of 0.
        for (String asset : new String[] { "track1.ogg", "track2.ogg" })
            ShadowMediaPlayer.addMediaInfo(assetSource(asset), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remoteUri()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Each player the service creates is recorded in creation order, so players.get(0) is the
        // first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
                { broadcasts.add(intent); }
        }, filter);

        // The playlist is built as the Audio300838 screen builds it, from four parallel resource
        // arrays of files, titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio300838/playlist_784207_647284_300838";
        // The class the notification tap is expected to open, checked in
        // theEndOfATrackMovesOnToTheNext, is this ownerName.
        expander.ownerName = P + "Audio300838";
        playlist = expander.addTracks(app, R.array.Audio300838_track_files, R.array.Audio300838_track_titles, R.array.Audio300838_track_descriptions, R.array.Audio300838_track_types).build();
    }


    private DataSource assetSource(String name) throws IOException
    {
        // try-with-resources closes the descriptor once the DataSource key has been made from it.
        try (AssetFileDescriptor descriptor = app.getAssets().openFd("Audio300838/" + name))
        {
            return DataSource.toDataSource(descriptor);
        }
    }


    /**
     * Entry 2 of the file array is the remote track; entries 0 and 1 are the bundled assets.
     */
    private String remoteUri()
        { return app.getResources().getStringArray(R.array.Audio300838_track_files)[2]; }


    private void startService()
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Binding with the START action returns a binder whose service field gives the instance
        // driven below.
        audio = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START", null, app, AudioService.class))).service.get();
    }


    /**
     * A negative trackIndex sends the intent without a TRACK_INDEX extra.
     */
    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        audio.onStartCommand(intent, 0, 1);
        // Idling after each command runs the work the service posted to the main looper before the
        // test checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }


    // As a screen's playTrack does it.
    private void playTrack(int index)
    {
        if (audio == null)
            startService();
        playlist.setCurrentIndex(index);
        audio.setPlaylist(playlist);
        // Playback starts from the beginning of the track.
        audio.startPosition = 0;
        audio.setAutoAdvance(false);
        send(audio.getPlayAction(), index);
    }


    /**
     * Scans every recorded broadcast and keeps the latest with the given action; returns null when
     * none was sent.
     */
    private Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(P + "broadcast." + action))
                found = intent;
        }
        return found;
    }


    private List<Notification> notifications()
        { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(); }


    @Test
    public void theEndOfATrackMovesOnToTheNext()
    {
        playTrack(1);
        // Track 1 ends, and playback moves to track 2, the remote one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DURATION + 100));
        assertEquals(playlist.getItem(2), audio.getCurrentItem());
        assertTrue(audio.isPlaying());
        // The remote track has no cached file, so it plays as a stream.
        assertTrue(audio.isStreaming());
        // The notification follows the track, and a tap on it opens the list's screen.
        Notification notification = notifications().get(0);
        assertEquals(playlist.getItem(2).title, notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio300838", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The end of the list stops, with the repeat mode off.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(DURATION + 100));
        // The second end is the last track of the list; with repeat off the player stops and the
        // notification is removed.
        assertTrue(audio.isStopped());
        assertEquals(0, notifications().size());
    }


    @Test
    public void aSourceThatFailsSendsErrorAndStops()
    {
        // The remote source now throws on setDataSource, so track 2 fails before it can play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remoteUri()), new IOException("unreachable"));
        playTrack(2);
        assertTrue(audio.isStopped());
        Intent error = last("ERROR");
        // The error message names the title of the track that failed.
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(playlist.getItem(2).title));
        assertEquals(0, notifications().size());
    }


    @Test
    public void aTrackInTheCachePlaysFromItsFile() throws IOException
    {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // newPath gives the cache location for the URI. An empty file there is enough because
        // ShadowMediaPlayer never reads it.
        String path = cache.cacheMap.newPath(remoteUri());
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        cache.cacheMap.setPath(remoteUri(), path);
        // The entry is marked cached, so the player picks the file instead of the URI.
        cache.setFlag(remoteUri(), true);
        // Binding to AudioCacheService in the app now returns this instance's binder, so the
        // player finds the entry set up above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(DURATION, 0));

        playTrack(2);
        // The first player created was given the cached file as its source.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertFalse(audio.isStreaming());
    }


    @Test
    public void aPlayForAnotherPlaylistWaitsForItsManagerToLoadIt()
    {
        startService();
        // The PendingIntent inside PLAY starts the playlist manager with LOAD when the service
        // does not have the playlist yet.
        Intent load = new Intent(P + "Audio300838.PlaylistManager.action.LOAD", null, app, Audio300838_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1)
            .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio300838.PlaylistManager.")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        audio.onStartCommand(play, 0, 1);

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The last started service is the LOAD, so the service asked the manager for the playlist
        // instead of playing.
        assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
        // Until the playlist arrives the service holds no playlist and stays stopped.
        assertNull(audio.getPlaylist());
        assertTrue(audio.isStopped());

        // Handing the loaded playlist over and idling completes the waiting PLAY: track 1 of that
        // playlist starts playing.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, audio.getPlaylist());
        assertEquals(playlist.getItem(1), audio.getCurrentItem());
        assertTrue(audio.isPlaying());
    }
}
