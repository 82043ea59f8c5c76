/*
 * Relays a track-info lookup for one item to the owner. The result goes to showTrackInfo together
 * with the item, and some failures leave their text in lastBadHtml.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Passes resolved results to the activity for the item this listener was created for.
 */
final class Audio300861_TrackInfoLoadListener implements AudioLoaderCallback {
    final Audio300861 owner;
    final AudioItem item;

    Audio300861_TrackInfoLoadListener(Audio300861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        // A failed lookup also arrives here, as null, through handleError's default.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only stash the message for selected error types.
        if (code == -3 || code == -1) {
            // -1 means the server could not be read and -3 that the page held no status line. A
            // later such error overwrites the text.
            this.owner.lastBadHtml = message;
        }
    }
}
