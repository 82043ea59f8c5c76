/*
 * Runs once for each manager number. Each run builds the manager as an IntentService and calls its
 * onHandleIntent by reflection on the calling thread, so an action has finished before its
 * broadcasts are read. A local HTTP server serves feed.xml from the test resources but holds each
 * reply until feedReleased is counted down, which lets a test cancel an expand while the manager
 * waits on the network. A receiver records every local broadcast as a short string, and
 * broadcasts() drains that list. The playlist accessors are static and are found by their
 * signatures.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

/**
 * Each of the eleven playlist managers driven by the intents a screen sends, with the podcast
 * feed of Audio300856's arrays served on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key, whether read by a manager or sent back by it, is this shared prefix plus a
     * name such as FILENAME or STATUS, unlike the action prefix that each manager reports.
     */
    private static final String EXTRA = "com.telririo.slowrockmalaysiamantap.PlaylistManager.extra.";

    /**
     * The template gives each run its shown name: 37 gives Audio300837, which matches the class
     * Audio300837_PlaylistManager that the constructor loads.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio3008{0}")
    public static Collection<Object[]> managers()
    {
        List<Object[]> numbers = new ArrayList<>();
        for (String n : new String[] { "37", "38", "42", "44", "46", "47", "56", "60", "61", "62", "64" })
            numbers.add(new Object[] { n });
        return numbers;
    }

    private final Class<?> type;
    private IntentService manager;
    private String prefix;
    private final List<String> received = new ArrayList<>();
    private HttpServer server;
    /**
     * feedAsked is counted down once the manager has reached the server; feedReleased holds every
     * feed reply until a test, or tearDown, counts it down.
     */
    private final CountDownLatch feedAsked = new CountDownLatch(1);
    private final CountDownLatch feedReleased = new CountDownLatch(1);


    public PlaylistManagerTest(String number) throws Exception
    {
        type = Class.forName("com.telririo.slowrockmalaysiamantap.Audio3008" + number + "_PlaylistManager");
    }


    @Before
    public void setUp() throws Exception
    {
        // Binds the same host and port as Host.SERVER; a backlog of 0 leaves the queue length to
        // the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/feed.xml", exchange ->
        {
            feedAsked.countDown();
            try
            {
                // await waits at most ten seconds; on timeout it returns false and the feed is
                // still sent.
                feedReleased.await(10, TimeUnit.SECONDS);
                byte[] feed;
                try (InputStream in = getClass().getResourceAsStream("/server/feed.xml"))
                {
                    feed = in.readAllBytes();
                }
                exchange.sendResponseHeaders(200, feed.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(feed);
                }
            }
            catch (Exception e)
            {
                // A missing resource or a client that has gone ends here, and the exchange closes
                // without a reply.
                exchange.close();
            }
        });
        server.start();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        IntentService service = (IntentService) Robolectric.buildIntentService((Class) type).create().get();
        manager = service;
        // getActionPrefix is public and static, so it is invoked with no instance.
        prefix = (String) type.getMethod("getActionPrefix").invoke(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + name);
        // An intent that carries categories matches only if the filter lists every one of them, so
        // adding DEFAULT lets broadcasts tagged with it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The action is cut down to its name, and any status is joined to it: prefix +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE is recorded as
                // "PLAYLIST_NOT_LOADED:STALE".
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + ((status != null) ? ":" + status : ""));
            }
        }, filter);
    }


    @After
    public void tearDown()
    {
        // Releasing before stopping means a handler still waiting finishes at once instead of
        // after its ten-second timeout.
        feedReleased.countDown();
        server.stop(0);
    }


    // The manager's static (Playlist) setter and getter and its status reader, whatever each names them.
    private Object callStatic(Class<?> returns, Class<?>[] parameters, Object... arguments) throws Exception
    {
        // Takes the first static declared method whose return and parameter types match exactly;
        // the order of getDeclaredMethods is unspecified, so two matches would make the choice
        // arbitrary.
        for (Method method : type.getDeclaredMethods())
        {
            if (Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returns) && Arrays.equals(method.getParameterTypes(), parameters))
            {
                method.setAccessible(true);
                return method.invoke(null, arguments);
            }
        }
        throw new AssertionError("no such method in " + type);
    }


    private void setPlaylist(Playlist playlist) throws Exception
        { callStatic(void.class, new Class<?>[] { Playlist.class }, playlist); }


    private Playlist getPlaylist() throws Exception
        { return (Playlist) callStatic(Playlist.class, new Class<?>[0]); }


    /**
     * The status reader takes a ContextWrapper, and the manager itself is passed as that context.
     */
    private PlaylistStatus status() throws Exception
        { return (PlaylistStatus) callStatic(PlaylistStatus.class, new Class<?>[] { ContextWrapper.class }, manager); }


    private void handle(Intent intent) throws Exception
    {
        // onHandleIntent is not public; calling it directly runs the action to its end on the
        // current thread instead of on the service's own worker.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }


    private List<String> broadcasts()
    {
        // LocalBroadcastManager delivers broadcasts through a handler on the main looper, so that
        // looper is idled before the list is read; the copy is then cleared, so each call returns
        // only the broadcasts that are new since the last one.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(received);
        received.clear();
        return result;
    }


    private Intent action(String name, String fileName)
    {
        // Builds prefix + "action." + name; a null fileName is put as a null extra, as CANCEL uses
        // it.
        return new Intent(prefix + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }


    // EXPAND as a screen sends it: the current playlist, with the id the screen uses and its
    // bundled track, is set first.
    private Intent expandIntent() throws Exception
    {
        // The current list is set before the intent is built, with the id Audio300856/playlist and
        // one bundled track, while the extras name the Audio300856 arrays that the manager expands
        // from.
        setPlaylist(new Playlist.PlaylistExpander("Audio300856/playlist", "Podcast")
                .expand(new String[] { "track1.ogg" }, new String[] { "Track one" }, new String[] { "" }, new String[] { "asset" }).build());
        return action("EXPAND", "test_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio300856_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio300856_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio300856_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio300856_track_types);
    }


    @Test
    public void expandTurnsTheFeedIntoEpisodesSavesAndLoadsBack() throws Exception
    {
        // Released up front, so this expand never waits on the server.
        feedReleased.countDown();
        // The player plays the bundled track of the list that is expanded, and moves on to the
        // expanded list.
        AudioService audio = new Host(manager.getApplication()).audio;
        Intent expand = expandIntent();
        // The player starts track 0 of the list from before the expand, so the test can check that
        // it ends up holding the very same expanded object and still at index 0.
        audio.setPlaylist(getPlaylist());
        audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.telririo.slowrockmalaysiamantap.extra.TRACK_INDEX", 0), 0, 1);
        handle(expand);
        // Expanding sends its result first, then the save asked for by SAVE_AFTER_EXPANDING.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = getPlaylist();
        assertSame(expanded, audio.getPlaylist());
        assertEquals(0, expanded.getCurrentIndex());
        // The expanded list has three items, and its third is the feed's "Episode two", with the
        // enclosure URL on the local server, which may be cached.
        assertEquals(3, expanded.size());
        assertEquals("Episode two", expanded.getItem(2).title);
        assertEquals("http://127.0.0.1:8765/remote2.ogg", expanded.getEntry(2));
        assertTrue(expanded.getItem(2).isCacheable());

        // Clearing the list first makes the LOAD result come only from the file that was just
        // saved.
        setPlaylist(null);
        handle(action("LOAD", "test_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(expanded.getEntry(2), getPlaylist().getEntry(2));
        // The bundled item keeps its asset kind through the save and the load.
        assertTrue(getPlaylist().getItem(0).isAsset());
    }


    @Test
    public void loadTellsStaleMissingAndUnnamedFiles() throws Exception
    {
        // The list is built from Audio300838's arrays, so that SAVE has something to write.
        setPlaylist(new Playlist.PlaylistExpander("Audio300838/playlist", "List").addTracks(manager, R.array.Audio300838_track_files,
                R.array.Audio300838_track_titles, R.array.Audio300838_track_descriptions, R.array.Audio300838_track_types).build());
        handle(action("SAVE", "old_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        // The 5 ms sleep makes the saved file older than the MAX_AGE_MILLISECS of 1 given to the
        // next load, so that load reports it as stale.
        Thread.sleep(5);
        handle(action("LOAD", "old_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        handle(action("LOAD", "missing_playlist.json"));
        handle(action("LOAD", ""));
        // The three loads report, in order, a file too old, a name with no file, and an empty name
        // as a loading error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING"), broadcasts());
    }


    @Test
    public void saveWithoutAPlaylistFailsAndCancelStopsAnExpand() throws Exception
    {
        setPlaylist(null);
        handle(action("SAVE", "test_playlist.json"));
        // SAVE with no current playlist reports an ERROR whose status is ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), broadcasts());

        Intent expand = expandIntent();
        // The expand runs on its own thread because it blocks inside the server handler until the
        // feed is released.
        Thread worker = new Thread(() ->
        {
            try
            {
                handle(expand);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // The test waits until the manager has reached the server, so the cancel arrives during
        // the expand and not before it.
        assertTrue(feedAsked.await(10, TimeUnit.SECONDS));
        // CANCEL comes in through onStartCommand, as the system would deliver it, on the test
        // thread while the worker is still inside onHandleIntent.
        manager.onStartCommand(action("CANCEL", null), 0, 2);
        // Releasing the feed lets the blocked expand go on, see the cancel, and end; join waits
        // for it for at most ten seconds.
        feedReleased.countDown();
        worker.join(10000);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // Only the cancel error is sent: neither PLAYLIST_EXPANDED nor PLAYLIST_SAVED follows it.
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
    }


    @Test
    public void anExpandAfterACancelEndsCancelledOnce() throws Exception
    {
        // The cancel arrives while no expand is running, and the expand that follows still ends
        // cancelled, with exactly one error broadcast.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        handle(expandIntent());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts());
    }
}
