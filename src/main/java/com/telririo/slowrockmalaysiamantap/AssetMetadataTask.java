/*
 * Background task that reads a bundled track's tags with MediaMetadataRetriever. It hands the
 * tags, or null when they cannot be read, to the callback through deliverTags on the main thread.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled track, given the descriptor the screen opened in the assets. The
 * descriptor is closed when the tags are read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfoMetadata>
{
    public AssetMetadataTask(AudioLoaderCallback callback)
    {
        super(callback);
    }


    public AssetMetadataTask(MetadataCallbacks metadataCallbacks)
    {
        super(metadataCallbacks);
    }


    @Override
    protected TrackInfoMetadata doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length select this asset's region inside the file the descriptor
            // points at, so only this track is read.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // Not a file the retriever can read.
            release(retriever);
            // Only runtime exceptions are caught; the null returned here reaches onPostExecute
            // like any other result.
            return null;
        }
        finally
        {
            // This runs on both success and failure, so the descriptor passed in is always closed
            // by this task and must not be reused by the caller.
            try
            {
                file.close();
            }
            catch (IOException e)
            {
                // Already closed.
            }
        }
    }


    @Override
    protected void onPostExecute(TrackInfoMetadata tags)
    {
        deliverTags(tags);
    }
}
