/*
 * Requests queue on the IntentService worker thread and run one after another, each streaming its
 * uri into a partial file beside the target. Cancels skip that queue: onStartCommand records them
 * in a shared map on the calling thread, and the worker polls the map between reads and once more
 * at the end. Each request yields DOWNLOADING, then any number of PROGRESS, then exactly one of
 * CANCELLED, ERROR or DOWNLOADED, all sent through LocalBroadcastManager.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri at a time into the cache folder for the cache service. Every broadcast about
 * a request carries the request's own extras back (uri, path, cache file name, auto-play), since
 * the service's receiver reads them there. The file is written beside its path and moved there
 * only when complete, so a cancelled or failed download leaves nothing behind.
 */
public class FileDownloader extends IntentService
{
    private static final String EXTRA = "com.telririo.slowrockmalaysiamantap.extra.";
    private static final String CANCEL = "com.telririo.slowrockmalaysiamantap.FileDownloader.action.CANCEL";

    // uri -> time of its last cancel; it stops the requests for that uri made before it.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is taken here, before it is queued behind the running download. It still goes
        // to super, where onHandleIntent ignores it.
        if ((intent != null) && CANCEL.equals(intent.getAction()))
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestedAt)
    {
        Long cancelledAt = cancels.get(uri);
        // Example: a request stamped 1000 is stopped by a cancel stamped 1500 but not by one
        // stamped 900, so a request made after a cancel still runs. A request without TIMESTAMP
        // reads as 0 and is stopped by any cancel for its uri.
        return (cancelledAt != null) && (cancelledAt >= requestedAt);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Cancel intents reach this queue too, after onStartCommand has recorded them, and carry
        // no download to run.
        if ((request == null) || CANCEL.equals(request.getAction()))
            return;
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        long requestedAt = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // The partial file sits in the same folder as the target, so the final step is a rename
        // within that folder.
        File part = new File(path + ".part");
        String error = null;
        HttpURLConnection connection = null;
        // DOWNLOADING goes out before connecting, so receivers get it even when the connection
        // then fails.
        broadcast("DOWNLOADING", request, null);
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg",
            // lowercased, so list entries match only if they are lowercase and carry no
            // parameters.
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any 3xx, 4xx or 5xx is an error; a redirect HttpURLConnection did not follow itself
            // ends up here.
            if (code >= 300)
                error = "HTTP " + code + " " + connection.getResponseMessage();
            else if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                error = "Unacceptable content type " + type;
            else
            {
                // getContentLength gives -1 when the server sends no length; clamping it to 0
                // makes TOTAL_BYTES 0 mean "unknown".
                long total = Math.max(0, connection.getContentLength());
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try
                {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    // Starting at 0 makes the first chunk report at once, since uptime is well
                    // past 500 ms by then.
                    long reportedAt = 0;
                    int read;
                    // The cancel check runs before each read, so a download stops within one 16
                    // KiB buffer of the cancel being recorded.
                    while (!isCancelled(uri, requestedAt) && ((read = in.read(buffer)) != -1))
                    {
                        out.write(buffer, 0, read);
                        done += read;
                        // Twice a second is enough for the notification's progress bar.
                        if (SystemClock.uptimeMillis() - reportedAt >= 500)
                        {
                            reportedAt = SystemClock.uptimeMillis();
                            Intent progress = new Intent();
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcast("PROGRESS", request, progress);
                        }
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // A cancel outranks both an error and a complete read. The loop ends quietly on a cancel,
        // so the map is checked again here, and the partial file is removed.
        if (isCancelled(uri, requestedAt))
        {
            part.delete();
            broadcast("CANCELLED", request, null);
        }
        else if (error != null)
        {
            part.delete();
            broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", error));
        }
        else if (part.renameTo(new File(path)))
            broadcast("DOWNLOADED", request, null);
        else
        {
            // A failed rename still counts as an error, and the partial file is dropped.
            part.delete();
            broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", "Unable to write " + path));
        }
    }

    private void broadcast(String event, Intent request, Intent extras)
    {
        // Each event has its own action, such as the one ending in PROGRESS. IntentFilter matching
        // needs every category of the intent to appear in the filter, so receivers' filters must
        // declare CATEGORY_DEFAULT.
        Intent intent = new Intent("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first and event extras after, so an event key would replace a
        // request key of the same name.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        broadcastManager.sendBroadcast(intent);
    }
}
