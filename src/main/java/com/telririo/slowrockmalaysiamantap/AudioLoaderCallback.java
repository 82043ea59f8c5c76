/*
 * Every method but onResult has an empty or forwarding default. A callback that implements only
 * onResult still closes out a failed lookup through handleError. The track-info listeners override
 * onError to keep the message for some codes.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Receives the result of a track-info lookup (a MetadataTask) on the main thread.
 */
public interface AudioLoaderCallback
{
    // The lookup's result; null when it failed and the callback does not take handleError itself.
    void onResult(LoadResult result);


    /**
     * A failed lookup: the address that failed and why, -1 when its server could not be read and
     * -3 when the page held no status line. Comes before handleError.
     */
    default void onError(String message, int code)
    {
    }


    // A failed lookup. Unless a callback takes it itself, it reaches onResult as a null result,
    // so every screen closes its progress dialog.
    default void handleError(LoadResult result)
    {
        // Passes the failure's result on as it is, which is null per the note above.
        onResult(result);
    }


    // The lookup was cancelled before it finished.
    default void onCancelled()
    {
    }
}
