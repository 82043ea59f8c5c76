package com.telririo.slowrockmalaysiamantap;

/** Listener that forwards the load result for an audio item to Audio300847. */
final class Audio300847_TrackInfoLoadListener
 implements AudioLoaderCallback
{
    Audio300847_TrackInfoLoadListener(Audio300847 audio300847, AudioItem audioitem)
    {
        owner = audio300847;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult res)
    {
        owner.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String loadedContent, int approvedState)
    {
        // Only approval states -3 and -1 store the content. Any other value leaves lastBadHtml
        // unchanged.
        final boolean contentCorrupted = approvedState == -3 || approvedState == -1;

        if(contentCorrupted)
        {
            owner.lastBadHtml = loadedContent;
        }
    }

    private final Audio300847 owner;
    private final AudioItem item;
}
