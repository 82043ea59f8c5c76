/*
 * Fetches the /7.html status page of the Shoutcast server behind a stream URL and turns its single
 * line into a LoadResult for an AudioLoaderCallback. doInBackground builds the page address and
 * calls fetch, then parse. The url and errorCode fields carry state from doInBackground to
 * onPostExecute. onPostExecute hands over the result, or reports the URL and the code of the step
 * that failed. A page that cannot be read and a page that reads but holds no status line end in
 * different codes.
 */
package com.telririo.slowrockmalaysiamantap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream's status on its Shoutcast server's /7.html page, whose body is one line:
 * current listeners, stream status, peak, max, unique listeners, bitrate, song title.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, LoadResult>
{
    // onError codes.
    static final int ERROR_UNREADABLE = -1;
    /**
     * Used when the page arrives but parse finds no usable status line in its body.
     */
    static final int ERROR_BAD_HTML = -3;

    /**
     * Applies to connecting and to each read, so a stalled server fails after ten seconds instead
     * of holding the task.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Written in doInBackground and read in onPostExecute; onError needs them because a null
     * result carries neither.
     */
    private String url;
    private int errorCode;


    public ShoutcastMetadataTask(AudioLoaderCallback callback)
    {
        super(callback);
    }


    @Override
    protected LoadResult doInBackground(String... urls)
    {
        // Only the first URL is used; any others are ignored.
        url = urls[0];
        String html;
        try
        {
            // The page sits at the server's root, whatever the stream's own path.
            html = fetch(new URL(new URL(url), "/7.html"));
        }
        catch (IOException e)
        {
            // A malformed stream URL throws MalformedURLException, an IOException, so it lands
            // here with an unreachable server or a non-200 reply.
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        LoadResult result = parse(html);
        if (result == null)
            errorCode = ERROR_BAD_HTML;
        return result;
    }


    @Override
    protected void onPostExecute(LoadResult result)
    {
        // On success only onResult runs. On failure onError gets the stream URL and the code, and
        // then handleError is called with null.
        if (result != null)
            callback.onResult(result);
        else
        {
            callback.onError(url, errorCode);
            callback.handleError(null);
        }
    }


    private static String fetch(URL page) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try
        {
            // Both timeouts must be set before getResponseCode, because that call opens the
            // connection.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 only at the end of the stream, so the whole body is collected 1024
            // bytes at a time.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            in.close();
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
        finally
        {
            // Runs on every path, including the thrown non-200 case, so no connection is left
            // open.
            connection.disconnect();
        }
    }


    // The status line of a /7.html page, or null when the page holds none. The song title is the
    // rest of the line, commas included.
    static LoadResult parse(String html)
    {
        // The lower-case copy is only used to find the tags case-insensitively; the substring is
        // still cut from the original text.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The search for </body> starts after <body>. When <body> is absent, start is -1, the
        // search starts at 0, and the check below returns null anyway.
        int end = lower.indexOf("</body>", start + 1);
        if ((start < 0) || (end < 0))
            return null;
        // A limit of 7 stops the split after the sixth comma. Example: "3,1,10,100,2,128,Song,
        // Live" gives six numbers and the title "Song, Live".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // A body with fewer than six commas cannot hold every field, so it counts as bad HTML.
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        // The six numbers go to LoadResult in page order, and the title is trimmed.
        return new LoadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
    }
}
