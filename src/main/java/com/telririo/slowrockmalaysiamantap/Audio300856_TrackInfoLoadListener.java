package com.telririo.slowrockmalaysiamantap;

/**
 * Loader callback for one AudioItem. Results go, with that item, to owner.showTrackInfo; errors
 * show nothing.
 */
final class Audio300856_TrackInfoLoadListener implements AudioLoaderCallback {
    final Audio300856 owner;
    final AudioItem item;

    Audio300856_TrackInfoLoadListener(Audio300856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other error is ignored.
        if(code == -3 || code == -1) {
            // A later -3 or -1 error replaces the stored text.
            owner.lastBadHtml = message;
        }

    }
}
