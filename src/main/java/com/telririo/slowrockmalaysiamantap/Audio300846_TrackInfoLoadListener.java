/*
 * Loader callback bound to one owner and one AudioItem. The item is passed along with each result,
 * and errors never show anything.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Track info lookup callback: results go to showTrackInfo.
 */
final class Audio300846_TrackInfoLoadListener implements AudioLoaderCallback {
	final Audio300846 owner;
	final AudioItem item;

	Audio300846_TrackInfoLoadListener( Audio300846 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult( LoadResult result ) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError( String message, int code ) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Every other error is dropped.
		if (code == -3 || code == -1)
			owner.lastBadHtml = message;
	}
}
