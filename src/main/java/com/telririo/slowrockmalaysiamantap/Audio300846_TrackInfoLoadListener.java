package com.telririo.slowrockmalaysiamantap;

/**
 * Track info lookup callback: results go to showTrackInfo.
 */
final class Audio300846_TrackInfoLoadListener implements AudioLoaderCallback {
	final Audio300846 audio;
	final AudioItem item;

	Audio300846_TrackInfoLoadListener( Audio300846 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult( LoadResult loadResult ) {
		audio.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError( String errorMessage, int errorCode ) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Every other error is dropped.
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = errorMessage;
	}
}
