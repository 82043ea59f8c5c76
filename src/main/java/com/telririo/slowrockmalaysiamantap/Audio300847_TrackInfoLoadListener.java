/*
 * The result is passed together with the AudioItem this listener was built for, so showTrackInfo
 * knows which item it belongs to. Errors never show anything.
 */
package com.telririo.slowrockmalaysiamantap;

/** Listener that forwards the load result for an audio item to Audio300847. */
final class Audio300847_TrackInfoLoadListener
 implements AudioLoaderCallback
{
    Audio300847_TrackInfoLoadListener(Audio300847 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        // Every result is forwarded unchanged; no check is made here.
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message. Any other code leaves lastBadHtml
        // unchanged.
        if(code == -3 || code == -1)
        {
            // A later matching error overwrites the text stored by an earlier one.
            owner.lastBadHtml = message;
        }
    }

    private final Audio300847 owner;
    private final AudioItem item;
}
