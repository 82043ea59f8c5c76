/*
 * Runs MediaMetadataRetriever on the first uri off the main thread and hands the tags, or null on
 * failure, to deliverTags on the main thread, which routes them to whichever callback the task was
 * built with.
 */
package com.telririo.slowrockmalaysiamantap;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its address: a remote file (http or https) or a file path.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfoMetadata>
{
    public FileMetadataTask(AudioLoaderCallback callback)
    {
        super(callback);
    }


    public FileMetadataTask(MetadataCallbacks metadataCallbacks)
    {
        super(metadataCallbacks);
    }


    @Override
    protected TrackInfoMetadata doInBackground(String... uris)
    {
        // Only the first argument is read; any others are ignored.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The one-argument form takes file paths only; a remote file needs the headers form.
            if ((uri != null) && (uri.startsWith("http://") || uri.startsWith("https://")))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri);
            // readTags releases the retriever itself, so only the failure path releases it here.
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Missing, unreachable or not a file the retriever can read.
            release(retriever);
            return null;
        }
    }


    @Override
    protected void onPostExecute(TrackInfoMetadata tags)
    {
        deliverTags(tags);
    }
}
