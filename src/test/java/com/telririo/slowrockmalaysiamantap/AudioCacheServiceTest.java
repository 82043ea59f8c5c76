/*
 * Runs AudioCacheService end to end against a local HttpServer. That server serves a whole track,
 * the same bytes as an HTML page, and a track that stalls halfway. Robolectric only records
 * started services, so deliver hands each queued intent to one controller per service class, and
 * counts intents meant for AudioService. runUntil repeats deliver, runs the main looper and sleeps
 * until a condition holds, failing after ten seconds. The tests check the cached files, the saved
 * index text, the download notification, the broadcasts heard and the number of play requests.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The download cache against a file server on 127.0.0.1. The test plays the system's part: it
 * hands each intent that the app starts to its service, one instance per class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The package name with its trailing dot, used to build action, extra and class names.
     */
    private static final String X = "com.telririo.slowrockmalaysiamantap.";
    /**
     * setUp fills the array with i cast to a byte, so the contents repeat every 256 bytes. A
     * byte-for-byte compare of the kept file then catches truncation or misplaced data.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The map is keyed by class name, so repeated intents reach the same service instance.
     * tearDown destroys every instance left in it.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    // The last word of each AudioCache broadcast, in order.
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only the part after the last dot is kept, for example "SAVED", so the tests can
            // compare against short names.
            heard.add(action.substring(action.lastIndexOf('.') + 1));
        }
    };
    /**
     * slowStarted opens once /slow.mp3 has flushed its first half. slowRelease holds the rest back
     * until the test lets the handler finish.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Incremented on each delivery, so every startCommand gets a new start id, as the system would
     * give.
     */
    private int startId;
    /**
     * Counts intents started for AudioService, which come from the autoplay PendingIntent.
     */
    private int playRequests;

    @Before
    public void setUp() throws IOException
    {
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
        // Port 0 lets the system pick a free port; base is built below from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while the /slow.mp3 handler blocks on
        // slowRelease.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", TRACK));
        // This page sends the same bytes as /track.mp3 and differs only in its path and
        // Content-Type.
        server.createContext("/page.html", exchange -> send(exchange, "text/html", TRACK));
        // Sends half of the track, then waits for the test.
        server.createContext("/slow.mp3", exchange ->
        {
            // The full length is announced but only half is sent. The client therefore sees a body
            // still in progress rather than an early end.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(TRACK, 0, TRACK.length / 2);
            out.flush();
            slowStarted.countDown();
            try
            {
                slowRelease.await();
                out.write(TRACK, TRACK.length / 2, TRACK.length / 2);
                out.close();
            }
            catch (InterruptedException | IOException e)
            {
                // When the wait is interrupted or the client has gone away, the exchange is closed
                // without sending the second half.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Each of the five AudioCache events is listened for under the full action name.
        for (String event : new String[] {"DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction(X + "AudioCache.broadcast." + event);
        // A broadcast matches only if the filter lists every category the broadcast carries, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The index registry outlives a service, as in one process; each test starts a new one.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio300838_cache.dat", null);
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager is one for the whole run: the services take their receivers off it.
        for (ServiceController<?> controller : running.values())
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Opens the latch so a /slow.mp3 handler still waiting can return before the server stops.
        slowRelease.countDown();
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The announced length equals the body, so the client gets a complete response of known
        // size.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The first call for a class builds and creates its service; later calls return that same
     * instance from running.
     */
    private Service service(String className) throws ClassNotFoundException
    {
        ServiceController<?> controller = running.get(className);
        if (controller == null)
        {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            running.put(className, controller);
        }
        return (Service) controller.get();
    }

    // Binds as the screens' cacheConnection does.
    private AudioCacheService bind() throws ClassNotFoundException
    {
        // Binding with an empty intent; the binder's service field yields the AudioCacheService
        // instance the tests call into.
        ServiceBinder<?> binder = (ServiceBinder<?>) service(AudioCacheService.class.getName()).onBind(new Intent());
        return (AudioCacheService) binder.service.get();
    }

    // Sends a DOWNLOAD as the screens do when they are not bound.
    private void download(String uri, boolean autoplay)
    {
        // An explicit intent for AudioCacheService. startService only records it, and deliver
        // passes it on later.
        Intent intent = new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(X + "extra.FROM_URI", uri);
        intent.putExtra(X + "extra.AUTOPLAY", autoplay);
        if (autoplay)
        {
            Intent play = new Intent(X + "audio.action.PLAY").setClassName(app, X + "AudioService");
            // With autoplay, the DOWNLOAD carries a PendingIntent that starts AudioService with
            // PLAY. When the service fires it, deliver counts it in playRequests.
            intent.putExtra(X + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0));
        }
        app.startService(intent);
    }

    // Hands the started intents to their services; the player's are only counted.
    private void deliver() throws ClassNotFoundException
    {
        Intent intent;
        // Draining continues while services queue new intents during delivery, so one call hands
        // over everything started so far.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String className = intent.getComponent().getClassName();
            if (className.equals(X + "AudioService"))
                playRequests++;
            else
            {
                service(className);
                // Flags 0 and a fresh start id, as a normal start from the system would have.
                running.get(className).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private void runUntil(BooleanSupplier done) throws Exception
    {
        // The deadline is ten seconds of wall-clock time. The failure message lists what was
        // heard, to show how far the flow got.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            deliver();
            // Broadcasts and results posted to the main looper only run when it idles. The sleep
            // below then gives the download and save threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private boolean savedAfterDownload()
    {
        // This is true only when a SAVED comes after the first DOWNLOADED. For example,
        // [DOWNLOADED, SAVED] passes but [SAVED, DOWNLOADED] does not.
        int downloaded = heard.indexOf("DOWNLOADED");
        return (downloaded >= 0) && (heard.lastIndexOf("SAVED") > downloaded);
    }

    private Object downloadNotification()
    {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted, or when it has been cancelled.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private String[] cacheFolder(AudioCacheService cache)
    {
        // Lists the names in the audio folder of the cache directory, where downloaded tracks are
        // kept.
        return new File(cache.getCacheDir(), "audio").list();
    }

    @Test
    public void downloadKeepsTheTrackSavesTheIndexAndAutoplaysOnce() throws Exception
    {
        AudioCacheService cache = bind();
        // An index is chosen before the download, so the track is recorded in audio_cache.dat and
        // saved there.
        cache.changeCache("audio_cache.dat");
        String uri = base + "/track.mp3";
        download(uri, true);
        // A single delivery already posts the download notification, before any waiting for the
        // transfer.
        deliver();
        assertNotNull(downloadNotification());

        runUntil(() -> heard.contains("SAVED"));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The saved index is read as UTF-8 text and must name the track's URI.
        assertTrue(new String(Files.readAllBytes(cache.getFileStreamPath("audio_cache.dat").toPath()), "UTF-8").contains(uri));
        assertNull(downloadNotification());
        // Exactly one play request, so the autoplay intent fired once for the download.
        assertEquals(1, playRequests);

        // A track already kept is not fetched again, and leaves no notification.
        download(uri, false);
        deliver();
        // A second DOWNLOAD for a kept track starts nothing further: no intent is left in the
        // queue.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedNext() throws Exception
    {
        // A fresh empty map is registered, so choosing this index needs no load from disk.
        AudioCacheService.registerMap("audio_cache.dat", new AudioCacheMap(null));
        AudioCacheService cache = bind();
        cache.changeCache("audio_cache.dat");
        String uri = base + "/track.mp3";
        // Marking a URI QUEUED changes the index, so a save with ONLY_IF_CHANGED has something to
        // write.
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // putExtra returns the same intent, so the later start of save also carries
        // ONLY_IF_CHANGED.
        app.startService(save.putExtra(X + "extra.ONLY_IF_CHANGED", true));
        deliver();
        // Once the saver has written the index, the change comes before its SAVED is heard.
        File index = cache.getFileStreamPath("audio_cache.dat");
        // Waits up to 2000 times 5 ms for the saver to write something. The extra sleep below then
        // lets it finish writing before the next change.
        for (int i = 0; (i < 2000) && (index.length() == 0); i++)
            Thread.sleep(5);
        Thread.sleep(5);
        // This change lands while the save is still running. It must stay marked as unsaved even
        // though that save then reports SAVED.
        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
        runUntil(() -> heard.contains("SAVED"));
        // A second only-if-changed save writes the index only if the CANCELLED change was still
        // marked as unsaved.
        app.startService(save);
        // The condition holds once a SAVED is heard at a later position than the first entry of
        // heard.
        runUntil(() -> heard.lastIndexOf("SAVED") > 0);
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("CANCELLED"));
    }

    @Test
    public void deleteRemovesTheFileAndACancelledDownloadLeavesNone() throws Exception
    {
        AudioCacheService cache = bind();
        String uri = base + "/track.mp3";
        // No index has been chosen, yet the download still runs and keeps its file.
        download(uri, false);
        runUntil(() -> heard.contains("DOWNLOADED"));
        assertEquals(1, cacheFolder(cache).length);

        // Deleting needs no network.
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the DELETE below must still go through; the saved network is
        // restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        Intent delete = new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        app.startService(delete.putExtra(X + "extra.FROM_URI", uri));
        runUntil(() -> heard.contains("DELETED"));
        shadowOf(network).setActiveNetworkInfo(online);
        assertFalse(cache.isInCache(uri));
        assertFalse(cache.getCacheItem(uri).cached);

        String slow = base + "/slow.mp3";
        // A true result means the download was accepted and queued.
        assertTrue(cache.requestDownload(slow));
        // Waits until the server is stalled at half the track and the item is DOWNLOADING, so the
        // cancel hits a transfer in progress.
        runUntil(() -> (slowStarted.getCount() == 0) && (cache.getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(slow);
        // Delivers any intent the cancel started before the stalled response is released.
        deliver();
        // Releasing the server lets the blocked read return, so the download thread can see the
        // cancel and stop.
        slowRelease.countDown();
        runUntil(() -> cache.getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // A cancelled download leaves no partial file in the cache folder.
        assertEquals(0, cacheFolder(cache).length);
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadForTheIndexSwitchedFromStillEndsOnErrorOrCancel() throws Exception
    {
        // Both indexes are at hand, so switching loads neither.
        AudioCacheService.registerMap("audio_cache.dat", new AudioCacheMap(null));
        AudioCacheService.registerMap("Audio300838_cache.dat", new AudioCacheMap(null));
        AudioCacheService cache = bind();
        cache.changeCache("audio_cache.dat");
        // /missing.mp3 has no handler, so the server answers with an error status.
        assertTrue(cache.requestDownload(base + "/missing.mp3"));
        // Switching the index while the download runs must not stop its ERROR broadcast or the
        // removal of its notification.
        cache.changeCache("Audio300838_cache.dat");
        runUntil(() -> heard.contains("ERROR") && (downloadNotification() == null));

        cache.changeCache("audio_cache.dat");
        String slow = base + "/slow.mp3";
        assertTrue(cache.requestDownload(slow));
        // The slow transfer is halfway when the index is switched; the cancel then targets a
        // download begun under the old index.
        runUntil(() -> slowStarted.getCount() == 0);
        cache.changeCache("Audio300838_cache.dat");
        cache.cancelDownload(slow);
        deliver();
        slowRelease.countDown();
        runUntil(() -> downloadNotification() == null);
        // The cancelled transfer left no file, even though its index was no longer the active one.
        assertEquals(0, cacheFolder(cache).length);
    }

    @Test
    public void anIndexChosenLaterKeepsTheTracksBeforeItAndLoadsAgain() throws Exception
    {
        // A track kept before any index is chosen stays in the one chosen.
        AudioCacheService cache = bind();
        String uri = base + "/track.mp3";
        download(uri, false);
        runUntil(() -> heard.contains("DOWNLOADED"));
        // Choosing an index after the download must keep the track already cached.
        cache.changeCache("audio_cache.dat");
        assertTrue(cache.isInCache(uri));

        // The result of loading an index that is not the active one does not block its next load.
        IntentFilter loaded = new IntentFilter(X + "AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, loaded);
        // An empty file stands on disk for the other index, so there is a file to load.
        Files.write(cache.getFileStreamPath("Audio300838_cache.dat").toPath(), new byte[0]);
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        // This load is for an index that is not the active one.
        app.startService(load.putExtra(X + "extra.FILENAME", "Audio300838_cache.dat"));
        runUntil(() -> heard.contains("LOADED"));
        // heard is cleared, so the wait below can only pass on a new LOADED.
        heard.clear();
        cache.changeCache("Audio300838_cache.dat");
        // The same intent object still carries FILENAME, so this asks for the same index again,
        // now that it is the active one.
        app.startService(load);
        runUntil(() -> heard.contains("LOADED"));
    }

    @Test
    public void aSecondServiceLoadsAndMergesTheSavedIndexes() throws Exception
    {
        // The first keeps one track in a screen's own index and one in the shared index.
        AudioCacheService first = bind();
        first.changeCache("Audio300838_cache.dat");
        String own = base + "/track.mp3";
        download(own, false);
        // The track counts as done only when the index has been saved after the download.
        runUntil(this::savedAfterDownload);
        heard.clear();
        first.changeCache("audio_cache.dat");
        // The query string makes a distinct URI for the same server file, so each index gets its
        // own entry.
        String shared = base + "/track.mp3?shared";
        download(shared, false);
        runUntil(this::savedAfterDownload);
        // The controller is removed and destroyed, so the next bind builds a new service instance.
        running.remove(AudioCacheService.class.getName()).destroy();

        // Emptying the registry forces the second service to read both indexes from their saved
        // files.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio300838_cache.dat", null);
        heard.clear();
        AudioCacheService second = bind();
        second.changeCache("audio_cache.dat");
        second.loadForMerge("Audio300838_cache.dat");
        // Waits for two LOADED broadcasts and for the screen's index file to be gone, which
        // happens once its entries are merged.
        runUntil(() -> (heard.size() == 2) && !second.getFileStreamPath("Audio300838_cache.dat").exists());
        // Exactly two events were heard: one LOADED per index, and nothing else.
        assertEquals(Arrays.asList("LOADED", "LOADED"), heard);
        for (String uri : new String[] {own, shared})
        {
            assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(uri).state);
            // Both tracks are DOWNLOADED in the merged view, and their files are still on disk.
            assertTrue(new File(second.getFilePath(uri)).exists());
        }
    }

    @Test
    public void aTrackThatIsMissingOrNoAudioEndsInError() throws Exception
    {
        AudioCacheService cache = bind();
        // One URI answers with an error status and one serves HTML; both must end in ERROR.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"})
        {
            heard.clear();
            download(uri, false);
            runUntil(() -> heard.contains("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            assertFalse(cache.getCacheItem(uri).cached);
            assertFalse(heard.contains("DOWNLOADED"));
        }
        // Neither failed download left a file behind, and no notification remains.
        assertEquals(0, cacheFolder(cache).length);
        assertNull(downloadNotification());
    }
}
