/*
 * FileMetadataTask calls it from onPostExecute, passing null when the retriever fails.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Receives a track's tags on the main thread: null when the track could not be read.
 */
public interface MetadataCallbacks
{
    void onMetadataLoaded(TrackInfoMetadata metadata);
}
