/*
 * Hands a load result for the held item to the owner's onTrackInfoLoaded; on error it keeps the
 * message as the owner's lastBadHtml, but only for codes -3 and -1.
 */
package com.telririo.slowrockmalaysiamantap;

final class TrackInfoLoadListener implements AudioLoaderCallback {

    final Audio300844 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio300844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = message;
    }
}
