/*
 * Holds exactly one of two callbacks, fixed by the constructor used. It gives subclasses shared
 * steps: readTags pulls title, artist, album and year and then frees the retriever, release frees
 * it on any path, and deliverTags routes the outcome on the main thread.
 */
package com.telririo.slowrockmalaysiamantap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * A track-info lookup that a screen starts from its progress dialog and may cancel. A live
 * stream's status goes to the screen's AudioLoaderCallback; a track's tags go to its
 * MetadataCallbacks, or, for a screen that passes an AudioLoaderCallback, become an empty
 * LoadResult, which holds no tags.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
    final AudioLoaderCallback callback;
    final MetadataCallbacks metadataCallbacks;


    MetadataTask(AudioLoaderCallback callback)
    {
        this.callback = callback;
        this.metadataCallbacks = null;
    }


    MetadataTask(MetadataCallbacks metadataCallbacks)
    {
        this.callback = null;
        this.metadataCallbacks = metadataCallbacks;
    }


    @Override
    protected void onCancelled()
    {
        // A task built with MetadataCallbacks tells no one of a cancel.
        if (callback != null)
            callback.onCancelled();
    }


    // Reads the tags of the retriever's data source, then releases it.
    static TrackInfoMetadata readTags(MediaMetadataRetriever retriever)
    {
        TrackInfoMetadata tags = new TrackInfoMetadata();
        // extractMetadata returns null for a tag the file lacks, so any of these four fields may
        // be null.
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        release(retriever);
        return tags;
    }


    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException e)
        {
            // Nothing is left to free.
        }
    }


    // Hands a track's tags, or null for a track that could not be read, to the screen.
    void deliverTags(TrackInfoMetadata tags)
    {
        if (metadataCallbacks != null)
            metadataCallbacks.onMetadataLoaded(tags);
        else if (callback != null)
        {
            // The tags themselves are dropped here: success reports only the shared empty
            // LoadResult, and failure reaches handleError with null.
            if (tags != null)
                callback.onResult(LoadResult.empty());
            else
                callback.handleError(null);
        }
    }
}
