package com.telririo.slowrockmalaysiamantap;

/**
 * Loader callback bound to one owner and one AudioItem. A successful LoadResult is passed,
 * together with that item, to owner.showTrackInfo. Errors only record their message on the owner
 * and show nothing.
 */
final class Audio300837_TrackInfoLoadListener implements AudioLoaderCallback
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837_TrackInfoLoadListener(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message on the owner. Any other code is ignored and
        // leaves lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            // A later -3 or -1 error overwrites the message stored by an earlier one.
            this.owner.lastBadHtml = message;
        }
    }
}
