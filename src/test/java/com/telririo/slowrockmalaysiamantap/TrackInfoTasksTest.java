package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.telririo.slowrockmalaysiamantap.stub.StreamServer;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();


    // Waits for the background work, then runs the result on the main thread, as on a device.
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        task.get(20, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void liveStatusComesFromTheStreamServer() throws Exception
    {
        StreamServer server = new StreamServer(folder.getRoot(), 0).start();
        try
        {
            server.setMaxListeners(10);
            server.setBitrate(64);
            server.setSongTitle("Band - Tune, live");
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            InputStream listener = new URL(stream).openStream();
            listener.read();

            LoadResult[] got = new LoadResult[1];
            ShoutcastMetadataTask task = new ShoutcastMetadataTask(result -> got[0] = result);
            task.execute(stream);
            finish(task);
            listener.close();

            LoadResult r = got[0];
            assertEquals(Arrays.asList(1, 1, 1, 10, 1, 64),
                    Arrays.asList(r.currentListeners, r.online, r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
            assertEquals("Band - Tune, live", r.getSongTitle());
        }
        finally
        {
            server.stop();
        }
    }


    @Test
    public void aFailedLookupReachesTheErrorPath() throws Exception
    {
        StreamServer server = new StreamServer(folder.getRoot(), 0).start();
        server.stop();
        String stream = "http://127.0.0.1:" + server.getPort() + "/stream";

        // Audio300838's callback takes failures itself (it keeps the url as lastBadHtml).
        List<String> seen = new ArrayList<>();
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new AudioLoaderCallback()
        {
            public void onResult(LoadResult result) { seen.add("result"); }
            public void onError(String message, int code) { seen.add(message + " " + code); }
            public void handleError(LoadResult result) { seen.add("error"); }
        });
        task.execute(stream);
        finish(task);
        assertEquals(Arrays.asList(stream + " -1", "error"), seen);

        // The other screens see a null result, which closes their progress dialog.
        LoadResult[] got = { LoadResult.empty() };
        task = new ShoutcastMetadataTask(result -> got[0] = result);
        task.execute(stream);
        finish(task);
        assertNull(got[0]);

        // A page without a status line fails the same way.
        assertNull(ShoutcastMetadataTask.parse("<html><body>Server busy</body></html>"));
    }


    @Test
    public void tagsAreReadFromTheTrack() throws Exception
    {
        // Audio300844 asks for a bundled track's tags, opened as the screens open it.
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio300838/track1.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1991");
        TrackInfoMetadata[] tags = new TrackInfoMetadata[1];
        AssetMetadataTask assetTask = new AssetMetadataTask((MetadataCallbacks) t -> tags[0] = t);
        assetTask.execute(file);
        finish(assetTask);
        assertEquals(Arrays.asList("Tune", "Band", "Album", "1991"),
                Arrays.asList(tags[0].title, tags[0].artist, tags[0].album, tags[0].year));

        // A remote file the retriever cannot read gives the other screens a null result.
        String remote = "http://127.0.0.1:8765/missing.ogg";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        LoadResult[] got = { LoadResult.empty() };
        FileMetadataTask fileTask = new FileMetadataTask((AudioLoaderCallback) result -> got[0] = result);
        fileTask.execute(remote);
        finish(fileTask);
        assertNull(got[0]);
    }
}
