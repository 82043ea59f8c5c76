/*
 * Passes a track-info lookup for one item to Audio300864. The result goes to onTrackInfoReady
 * together with the item, not to a showTrackInfo method.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Ties one AudioItem to the activity, so results and status reports refer to that item.
 */
final class Audio300864_TrackInfoLoadListener implements AudioLoaderCallback {

	final Audio300864 owner;
	final AudioItem item;
	
	Audio300864_TrackInfoLoadListener(Audio300864 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
	
	@Override
	public final void onResult(LoadResult result) {
        // Also gets null for a failed lookup, through handleError's default.
        owner.onTrackInfoReady(item, result);
    }

	@Override
	public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = message;
        }
    }

}
