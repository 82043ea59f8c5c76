/*
 * Checks that failing metadata lookups end at the callback's failure path and never deliver a
 * result. A server is started on a free port and stopped at once, so the stream address refuses
 * connections. A task for that address is run twice, once with a callback that handles errors and
 * once with one that only takes results. A page without a status line and a file the retriever
 * cannot read are checked as well.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;
import android.os.Looper;
import com.telririo.slowrockmalaysiamantap.stub.StreamServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        // get blocks until the background work ends; onPostExecute is posted to the main looper,
        // which Robolectric does not run on its own, so idle() delivers it.
        task.get(20, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void aFailedLookupReachesTheErrorPath() throws Exception
    {
        // Port 0 avoids a clash with a server on 8765, and stopping before any request leaves the
        // address closed.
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
        // The expected trace is onError with the url and -1, then handleError; onResult is never
        // called.
        assertEquals(Arrays.asList(stream + " -1", "error"), seen);

        // The other screens see a null result, which closes their progress dialog.
        LoadResult[] got = { LoadResult.empty() };
        // got starts as a non-null value, so assertNull proves the callback ran and was given
        // null; the array lets the lambda assign it.
        task = new ShoutcastMetadataTask(result -> got[0] = result);
        task.execute(stream);
        finish(task);
        assertNull(got[0]);

        // A page without a status line fails the same way.
        assertNull(ShoutcastMetadataTask.parse("<html><body>Server busy</body></html>"));

        // So does a remote file that the retriever cannot read.
        String remote = "http://127.0.0.1:8765/missing.ogg";
        // The shadow makes setDataSource throw for this address, so nothing connects to port 8765.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        got[0] = LoadResult.empty();
        FileMetadataTask fileTask = new FileMetadataTask((AudioLoaderCallback) result -> got[0] = result);
        fileTask.execute(remote);
        finish(fileTask);
        assertNull(got[0]);
    }
}
