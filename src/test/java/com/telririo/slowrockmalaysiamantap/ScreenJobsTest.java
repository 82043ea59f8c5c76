/*
 * Each test runs against one of six screens. Before it, a fresh temporary copy of the server
 * folder is served by StreamServer, a Host stands in for the system's services, and external
 * storage is reported as mounted; the screen is then opened through MainActivity and driven. Every
 * user step is followed by host.runServices, so intents that the screen started or bound reach
 * AudioService and the other services before the next check. The helpers below the tests read the
 * RecyclerView, the dialogs and the toolbar menu, and ManagedDialogs hands Activity's dialog calls
 * back to Activity's own code, so that a recreation restores an open dialog.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.telririo.slowrockmalaysiamantap.stub.StreamServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of the six playlist screens, each run as a user would: the screen is opened from the
 * main menu and used through its views, menus and dialogs, with Host playing the device. One
 * screen's jobs: mvn test -Dtest='ScreenJobsTest#*Audio300842*'
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ScreenJobsTest.ManagedDialogs.class)
public class ScreenJobsTest
{
    /**
     * The name is the screen alone, which is what a -Dtest pattern such as *Audio300842* matches.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return Arrays.asList(new Object[][] { { "Audio300838" }, { "Audio300842" }, { "Audio300844" },
            { "Audio300846" }, { "Audio300856" }, { "Audio300864" } });
    }


    private final String screen;
    private Application app;
    private File folder;
    private StreamServer server;
    private Host host;
    /**
     * Set by open(); after a recreate, activity must be read again from the controller.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;


    public ScreenJobsTest(String screen)
    {
        this.screen = screen;
    }


    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // The server serves a copy of its folder, so that a test can change the podcast feed.
        folder = Files.createTempDirectory("server").toFile();
        for (File file : Host.SERVER_FOLDER.listFiles())
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        // The server starts on the temporary copy; bind retries for as long as another run holds
        // the port.
        server = bind(() -> new StreamServer(folder).start());
        // A new Host per test gives fresh player and cache services and describes the media again
        // from the assets and the server files.
        host = new Host(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }


    @After
    public void tearDown()
    {
        // controller is still null when a test failed before open(); closing it takes the screen
        // down before the services it is bound to.
        if (controller != null)
            controller.close();
        // Host built these services directly, so nothing else calls their onDestroy.
        host.audio.onDestroy();
        host.cache.onDestroy();
        server.stop();
        // The copied folder holds only plain files; delete on a folder that still has entries
        // fails, so the files go first.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
    }


    // 1. The screen opens from the main menu with its title and lists its tracks.
    @Test
    public void opensWithItsTitleAndListsItsTracks() throws Exception
    {
        open();
        assertEquals(string(screen + "_activity_title"), activity.getTitle().toString());
        assertEquals(expectedTitles(), shownTitles());
    }


    // 2. A tapped track plays; play, pause (the time blinks), previous and next; the seek bar seeks.
    @Test
    public void tappingATrackPlaysItAndTheControlsDriveThePlayer() throws Exception
    {
        open();
        // The first bundled track plays from the media info that Host registered for the assets.
        int track = indexOfType("asset");
        tapRow(track);
        assertTrue(host.audio.isPlaying());
        // The player's playlist holds, item for item, the titles that the screen lists.
        for (int i = 0; i < listSize(); i++)
            assertEquals(titleAt(i), host.audio.getPlaylist().getItem(i).title);
        assertEquals(track, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(titleAt(track), text(R.id.track_title));
        // Host describes every track as lasting Host.DURATION, so that is the total time shown.
        assertEquals(TimeFormatter.format(Host.DURATION), text(R.id.time_total));
        assertShowsPause(true);
        // The row of the track now playing is drawn in bold.
        assertEquals(Typeface.BOLD, ((TextView) row(track).findViewById(R.id.title)).getTypeface().getStyle());

        // Paused, the elapsed time blinks; playing again, it stays.
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        assertShowsPause(false);
        View time = activity.findViewById(R.id.time_current);
        // After 500 ms of pause the elapsed time is hidden; after playing resumes it stays visible
        // at each of two 500 ms ticks, so it no longer blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        assertShowsPause(true);
        for (int tick = 0; tick < 2; tick++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        // A manual next at the last track stays on it with repeat off, so the expected index is
        // clamped: track 3 in a list of four gives 3, and prev is clamped at 0 the same way.
        int next = Math.min(track + 1, listSize() - 1);
        click(R.id.next);
        assertEquals(next, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(titleAt(next), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(Math.max(next - 1, 0), host.audio.getPlaylist().getCurrentIndex());

        // The user drags the seek bar's thumb to the middle of the track.
        if (host.audio.getPlaylist().getCurrentIndex() != track)
            tapRow(track);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        drag(seekBar, 0.5f);
        int position = seekBar.getProgress();
        // The drag aims at the middle; with DURATION 5000 any position between 1250 and 3750 is
        // accepted, which leaves room for the seek bar's padding and rounding.
        assertTrue(position > Host.DURATION / 4 && position < Host.DURATION * 3 / 4);
        assertEquals(position, host.audio.getPosition());
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));

        // A track that cannot be opened, as one the server no longer has: the player stops and
        // the title keeps saying why.
        int broken = (track == 0) ? listSize() - 1 : 0;
        DataSource source = DataSource.toDataSource(itemAt(broken).uri);
        if (itemAt(broken).isAsset())
        {
            try (AssetFileDescriptor file = app.getAssets().openFd(screen + "/" + itemAt(broken).uri))
            {
                // The exception must be keyed like the source that the player opens: a URL for a
                // server track, or, for a bundled one, the descriptor source that Host's transform
                // turns into its path plus offset.
                source = DataSource.toDataSource(file);
            }
        }
        ShadowMediaPlayer.addException(source, new IOException("not found"));
        tapRow(broken);
        assertTrue(host.audio.isStopped());
        assertEquals(app.getString(R.string.audio_service_unable_to_play, titleAt(broken)), text(R.id.track_title));
    }


    // 3. Shuffle and repeat from the indicator buttons and the menu; stop from the menu.
    @Test
    public void shuffleRepeatAndStop() throws Exception
    {
        open();
        tapRow(indexOfType("asset"));
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);

        click(R.id.indicator_shuffle);
        // Each toggle also shows a toast that names the new mode.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaybackMode());
        // The tint shown while shuffle is on is kept, to compare with after shuffle is switched on
        // again through the menu.
        Object on = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audio.getPlaybackMode());
        assertNotEquals(on, shuffle.getColorFilter());
        // menu() prepares the menu again, so its checked items follow the current mode.
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        clickMenu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaybackMode());
        assertEquals(on, shuffle.getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        Object off = repeat.getColorFilter();
        // The repeat indicator steps OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast and
        // an icon for each step.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // getCreatedFromResId tells which drawable resource the indicator now shows.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals(off, repeat.getColorFilter());
        clickMenu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        clickMenu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        clickMenu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
        assertEquals(off, repeat.getColorFilter());

        // Stopping from the menu leaves the play button showing instead of pause.
        clickMenu(R.id.stop);
        assertTrue(host.audio.isStopped());
        assertShowsPause(false);
    }


    // 4. Refresh expands an expandable list again, with the spinner while the manager runs; go to
    //    current track only says that there is none.
    @Test
    public void refreshAndGoToCurrentTrack() throws Exception
    {
        open();
        // Nothing has been played yet, so the screen only shows the toast.
        clickMenu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        MenuItem refresh = menu().findItem(R.id.refresh);
        // Only a list that Playlist.isExpandable accepts has a refresh item; for the others the
        // test ends here.
        if (!Playlist.isExpandable(app, array("types"), array("files")))
        {
            assertNull(refresh);
            return;
        }
        // The feed gains an episode; a refresh lists it.
        File feed = new File(folder, "feed.xml");
        String rss = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // The new item reuses remote2.ogg, which Host has already described to the player;
        // expectedTitles reads the feed file again, so it counts the new episode.
        Files.write(feed.toPath(), rss.replace("</channel>", "<item><title>Episode three</title><description>New.</description>"
            + "<enclosure url=\"" + Host.SERVER + "remote2.ogg\" type=\"audio/ogg\" /></item></channel>").getBytes(StandardCharsets.UTF_8));
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the manager's intent waits, and it
        // collapses once runServices has run the manager.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        host.runServices();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(expectedTitles(), shownTitles());
        assertTrue(shownTitles().contains("Episode three"));
    }


    // 5. Share from the menu and from a track's long-press menu.
    @Test
    public void sharesTheTextTheScreenBuilds() throws Exception
    {
        open();
        // Prefers a server track, then a live stream, then a bundled file, so the URL part of the
        // text is checked wherever the list has such a track.
        int track = indexOfType("remote") >= 0 ? indexOfType("remote") : indexOfType("live") >= 0 ? indexOfType("live") : indexOfType("asset");
        AudioItem item = itemAt(track);
        // The uri is added after the title only when the item has a shareable URL.
        String expected = app.getString(R.string.listening_to, item.title + (item.hasShareableUrl() ? " " + item.uri : ""));

        clickMenu(R.id.share);
        // With no track playing, the menu's share names the app.
        assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
        longPressAndChoose(track, R.string.audio_context_menu_share);
        assertEquals(expected, sharedText());
        // Once the track plays, share from the menu gives the same text as share from the
        // long-press menu.
        tapRow(track);
        clickMenu(R.id.share);
        assertEquals(expected, sharedText());
    }


    // 6. Track info: the progress dialog, then the info dialog; the tags of a bundled track as the
    //    screen fills them, the status lines of a live stream, and the title when a lookup fails.
    @Test
    public void showsTrackInfo() throws Exception
    {
        open();
        int asset = indexOfType("asset");
        // trackInfo returns only when the progress dialog has gone and the info dialog shows.
        Dialog info = trackInfo(asset);
        assertEquals(titleAt(asset), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Only 300844 hands the tags to its dialog; the others blank them, as their code does.
        boolean tags = screen.equals("Audio300844");
        TextView artist = info.findViewById(R.id.artist_text);
        assertEquals(tags, artist.getVisibility() == View.VISIBLE);
        if (tags)
        {
            assertEquals("Slow Rock Band", artist.getText().toString());
            // The year shown is four characters long.
            assertTrue(((TextView) info.findViewById(R.id.year_text)).getText().length() == 4);
            assertTrue(((TextView) info.findViewById(R.id.album_text)).getText().toString().startsWith("Slow Rock"));
        }
        assertEquals(itemAt(asset).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        info.dismiss();

        int live = indexOfType("live");
        if (live >= 0)
        {
            // The status lines show the values that StreamServer reports for the stream: online,
            // 32 listeners at most and 128 for the bitrate.
            String status = ((TextView) trackInfo(live).findViewById(R.id.shoutcast_text)).getText().toString();
            assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
            assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 32)));
            assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
            latestDialog().dismiss();
            // A server that hangs up at once fails the lookup; the title still shows.
            server.stop();
            try (ServerSocket broken = bind(() -> new ServerSocket(StreamServer.DEFAULT_PORT, 50, InetAddress.getLoopbackAddress())))
            {
                // Each connection is closed as soon as it is accepted; closing the socket at the
                // end of the block makes accept throw, and that ends the thread.
                Thread hangUp = new Thread(() -> { try { while (true) broken.accept().close(); } catch (Exception closed) { } });
                hangUp.start();
                Dialog failed = trackInfo(live);
                assertEquals(titleAt(live), ((TextView) failed.findViewById(R.id.title_text)).getText().toString());
                // When the lookup fails, the stream status is not shown.
                assertTrue(failed.findViewById(R.id.shoutcast_text).getVisibility() != View.VISIBLE);
            }
        }
        else
        {
            // The retriever cannot read the track: the title still shows.
            try (AssetFileDescriptor file = app.getAssets().openFd(screen + "/" + itemAt(asset).uri))
            {
                // The key is the same descriptor source that Host gave this track's tags to, so
                // the retriever throws for this track alone.
                ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()),
                    new IllegalArgumentException("unreadable"));
            }
            Dialog failed = trackInfo(asset);
            assertEquals(titleAt(asset), ((TextView) failed.findViewById(R.id.title_text)).getText().toString());
        }
    }


    // 7. Ringtone, notification and alarm sound, through the WRITE_SETTINGS and storage steps.
    @Test
    public void setsATrackAsTheDefaultSounds() throws Exception
    {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings permission is refused at first, so the screen has to ask for it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Robolectric has no MediaStore: its resolver numbers the inserted entries and takes the copies here.
        ByteArrayOutputStream[] copies = new ByteArrayOutputStream[4];
        // Entries 1 to 3 take the ringtone, notification and alarm copies, in the order this test
        // sets them.
        for (int i = 1; i <= 3; i++)
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + i), copies[i] = new ByteArrayOutputStream());
        open();
        int track = indexOfType("asset");

        longPressAndChoose(track, R.string.audio_context_menu_ringtone);
        assertTrue(texts(latestDialog()).contains(app.getString(R.string.write_settings_permission_request)));
        // button1 is the dialog's positive button; it sends the user to the system's
        // write-settings screen.
        latestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is allowed, then the settings screen returns OK, as if the user had
        // switched it on there.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        idle();
        // Next the screen asks for storage; the permission is granted and the result is handed
        // back to the screen.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
            new int[] { PackageManager.PERMISSION_GRANTED });
        // Runs the job that the screen started, which makes the copy and sets it as the sound.
        host.runServices();
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        try (InputStream in = app.getAssets().open(screen + "/" + itemAt(track).uri))
        {
            // The copy under entry 1 holds exactly the bytes of the bundled file.
            assertArrayEquals(in.readAllBytes(), copies[1].toByteArray());
        }

        // Both permissions are held by now, so the next two sounds are set with no dialogs.
        longPressAndChoose(track, R.string.audio_context_menu_notification_sound);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2", Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        longPressAndChoose(track, R.string.audio_context_menu_alarm_sound);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));

        int live = indexOfType("live");
        if (live >= 0)
        {
            longPressAndChoose(live, R.string.audio_context_menu_alarm_sound);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
            // Trying to set a live stream only shows the toast, and the alarm still points at
            // entry 3.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/3", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        }
    }


    // 8. Leaving and coming back keeps the list position and the player; rotation keeps an open
    //    track-info dialog and a lookup still running.
    @Test
    @Config(qualifiers = "w360dp-h300dp")
    public void leavingAndComingBackKeepsThePositionAndThePlayer() throws Exception
    {
        open();
        int track = indexOfType("asset");
        String title = titleAt(track);
        tapRow(track);
        // The window shows one row: the user scrolls to the last.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(listSize() - 1);
        idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first visible row above 0 shows that the list has really scrolled.
        assertTrue(first > 0);

        // Home, then back to the screen.
        controller.pause().stop();
        host.runServices();
        controller.restart().resume();
        host.runServices();
        assertEquals(title, text(R.id.track_title));
        assertShowsPause(true);

        // Closed, then opened again from the main menu.
        controller.close();
        open();
        list = activity.findViewById(R.id.recycler);
        // After a full close the reopened screen comes back at the same scroll position and with
        // the same track.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals(title, text(R.id.track_title));
        assertShowsPause(true);

        Dialog info = trackInfo(track);
        // The +land qualifier changes the orientation, and recreate rebuilds the activity; with
        // ManagedDialogs, Activity itself restores the open dialog as a new object that still
        // shows.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        host.runServices();
        Dialog restored = latestDialog();
        assertNotEquals(info, restored);
        assertTrue(restored.isShowing());
        assertEquals(title, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());

        // Rotated back while a lookup still runs (its thread held till then): the restored
        // progress dialog looks the track up again, before an expandable list is loaded again.
        restored.findViewById(android.R.id.button1).performClick();
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the lookup is held across the recreation;
        // it runs only after the new activity is up, and idle then shows its result.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        longPressAndChoose(track, R.string.audio_context_menu_track_info);
        RuntimeEnvironment.setQualifiers("+port");
        controller.recreate();
        activity = controller.get();
        host.runServices();
        lookups.forEach(Runnable::run);
        idle();
        assertEquals(title, ((TextView) latestDialog().findViewById(R.id.title_text)).getText().toString());
    }


    // --- the user's side

    // Opens the screen from the main menu, as the launcher shows it.
    private void open() throws Exception
    {
        Activity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = menu.findViewById(android.R.id.list);
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        int index = classes.indexOf(MainActivity.class.getPackage().getName() + "." + screen);
        // Unlike a click with no row, this passes a real row view, as a tap on the list would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The menu's own intent is used, so the screen gets whatever extras the menu put on it;
        // setup runs it through create, start and resume.
        controller = Robolectric.buildActivity(type, intent).setup();
        activity = controller.get();
        // Handles the binds and starts that the screen made while it was opening.
        host.runServices();
    }


    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private void click(int id) throws Exception
    {
        View view = activity.findViewById(id);
        // performClick returns false for a view with no click listener, so the assertion catches a
        // control that does nothing.
        assertTrue(view.performClick());
        host.runServices();
    }


    private void tapRow(int position) throws Exception
    {
        row(position).performClick();
        host.runServices();
    }


    private View row(int position)
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView binds only rows near the screen, so it scrolls and lays out first; without
        // that the holder may be null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }


    // Drags the seek bar's thumb to the given part of its track.
    private void drag(SeekBar bar, float part) throws Exception
    {
        // x is measured inside the bar, past its left padding: a width of 300 with 16 of padding
        // on each side and part 0.5 gives 16 + 0.5 × 268 = 150; y is the vertical middle.
        float x = bar.getPaddingLeft() + part * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        host.runServices();
    }


    // The action bar's menu, as the screen has just prepared it.
    private Menu menu()
    {
        // Invalidating and idling lets the screen prepare the menu again, so checked and visible
        // items are current; the menu is read from the toolbar in the window.
        activity.invalidateOptionsMenu();
        idle();
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        return toolbar.getMenu();
    }


    private void clickMenu(int id) throws Exception
    {
        Menu menu = menu();
        assertNotNull(menu.findItem(id));
        // The result tells only whether the screen counted the item as handled; the menu closes either way.
        menu.performIdentifierAction(id, 0);
        host.runServices();
    }


    // Long-presses a row and picks an entry of its context menu.
    private void longPressAndChoose(int position, int entry) throws Exception
    {
        // performLongClick must report the press as handled; the screen answers with an
        // AlertDialog whose list items are MenuItems, and the entry is matched by its title.
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog menu = (AlertDialog) latestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (app.getString(entry).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
            {
                shadowOf(menu).clickOnItem(i);
                host.runServices();
                return;
            }
        }
        throw new AssertionError("No " + app.getString(entry) + " in the context menu of " + titleAt(position));
    }


    // Asks for a track's info: the progress dialog shows until the lookup, on its own thread, ends.
    private Dialog trackInfo(int position) throws Exception
    {
        // Dialogs already shown before the long-press are skipped, so an older progress dialog is
        // never taken for this one.
        int before = ShadowDialog.getShownDialogs().size();
        longPressAndChoose(position, R.string.audio_context_menu_track_info);
        // The lookup may end before the looper is next idled: the progress dialog is found among those shown.
        Dialog progress = ShadowDialog.getShownDialogs().stream().skip(before).filter(d -> texts(d).contains(app.getString(R.string.getting_track_info)))
            .findFirst().orElseThrow(() -> new AssertionError("no progress dialog"));
        // The lookup runs on a real thread, so the main looper is idled while waiting until the
        // progress dialog has gone and a new dialog is the latest and showing.
        waitFor(() -> !progress.isShowing() && (latestDialog() != progress) && latestDialog().isShowing());
        Dialog info = latestDialog();
        assertTrue(texts(info).contains(app.getString(R.string.track_info_dialog_title)));
        return info;
    }


    private void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 60 seconds, idling every 10 ms so the main-thread work that the lookup
        // posts can run.
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }


    private String sharedText()
    {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // A share may come wrapped in a chooser; the intent inside it is the one checked.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }


    private void assertShowsPause(boolean playing)
    {
        // Exactly one of the two buttons shows: pause while playing, play otherwise.
        assertEquals(playing, activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!playing, activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }


    // --- what the screen shows and holds

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private List<String> shownTitles()
    {
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) row(i).findViewById(R.id.title)).getText().toString();
        return Arrays.asList(titles);
    }


    // The titles of the screen's arrays, with a podcast feed's episodes in its place.
    private List<String> expectedTitles() throws Exception
    {
        String[] types = app.getResources().getStringArray(array("types"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < types.length; i++)
        {
            if (!types[i].equals("podcast"))
                expected.add(titles[i]);
            else
            {
                // A podcast entry is replaced, in place, by the titles of the copied feed's items;
                // the pattern wants a title straight after <item>, so the channel's own title is
                // not taken, and a feed with "Episode one" and "Episode two" adds those two.
                Matcher m = Pattern.compile("<item>\\s*<title>(.*?)</title>").matcher(new String(Files.readAllBytes(new File(folder, "feed.xml").toPath()), StandardCharsets.UTF_8));
                while (m.find())
                    expected.add(m.group(1));
            }
        }
        return expected;
    }


    private int listSize()
    {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }


    private AudioItem itemAt(int position)
    {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }


    private String titleAt(int position)
    {
        return itemAt(position).title;
    }


    // The list position of the first track of a type, -1 if the list has none.
    private int indexOfType(String type)
    {
        for (int i = 0; i < listSize(); i++)
        {
            // Compares the item's source type with names such as asset, remote and live.
            if (itemAt(i).source.type.equals(type))
                return i;
        }
        return -1;
    }


    private int array(String part)
    {
        // For Audio300838 and files this gives Audio300838_track_files; it is 0 when no such array
        // exists.
        return app.getResources().getIdentifier(screen + "_track_" + part, "array", app.getPackageName());
    }


    private String string(String name)
    {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }


    private static Dialog latestDialog()
    {
        return ShadowDialog.getLatestDialog();
    }


    // Every text that a dialog shows.
    private static String texts(Dialog dialog)
    {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }


    private static void collect(View view, StringBuilder all)
    {
        // Each text ends with a newline, so the callers' contains checks cannot join the end of
        // one text to the start of the next.
        if (view instanceof TextView)
            all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), all);
        }
    }


    private static <T> T find(View view, Class<T> type)
    {
        // Searches depth first and returns the first match, or null when there is none.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }


    interface Binding<T>
    {
        /**
         * Lets bind wrap constructors that throw checked exceptions.
         */
        T bind() throws Exception;
    }


    // Other test runs on this machine may hold the server's port for a while.
    private static <T> T bind(Binding<T> binding) throws Exception
    {
        // Only a BindException is retried, every 100 ms for up to five minutes; after that it is
        // thrown, and any other failure is thrown at once.
        long end = System.currentTimeMillis() + 300000;
        while (true)
        {
            try
            {
                return binding.bind();
            }
            catch (BindException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }


    /**
     * Android's own managed dialogs: showDialog prepares the dialog each time, removeDialog
     * dismisses it, and a rotation restores the open ones. Robolectric's shadow keeps a plain map.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity real;

        @Implementation
        protected void showDialog(int id)
            { reflector(RealDialogs.class, real).showDialog(id); }

        @Implementation
        protected boolean showDialog(int id, Bundle args)
            { return reflector(RealDialogs.class, real).showDialog(id, args); }

        @Implementation
        protected void dismissDialog(int id)
            { reflector(RealDialogs.class, real).dismissDialog(id); }

        @Implementation
        protected void removeDialog(int id)
            { reflector(RealDialogs.class, real).removeDialog(id); }
    }


    @ForType(Activity.class)
    interface RealDialogs
    {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
