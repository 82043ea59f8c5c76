package com.telririo.slowrockmalaysiamantap;

/**
 * Loader callback bound to one owner and one AudioItem. Results are forwarded with that item to
 * owner.showTrackInfo, and errors never show anything.
 */
final class Audio300860_TrackInfoLoadListener
implements AudioLoaderCallback {
    final AudioItem item;
    final Audio300860 owner;

    Audio300860_TrackInfoLoadListener(Audio300860 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only status codes -3 and -1 record the message text; every other code is ignored.
        if (code == -3 || code == -1) {
            // A later matching error overwrites the stored text.
            this.owner.lastBadHtml = message;
        }
    }
}
