package com.telririo.slowrockmalaysiamantap;

/**
 * Ties one AudioItem to the activity, so results and status reports refer to that item.
 */
final class Audio300864_TrackInfoLoadListener implements AudioLoaderCallback {

	final Audio300864 activity;
	final AudioItem item;
	
	Audio300864_TrackInfoLoadListener(Audio300864 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
	
	@Override
	public final void onResult(LoadResult result) {
        activity.onTrackInfoReady(item, result);
    }

	@Override
	public final void onError(String message, int error) {
        // Only codes -3 and -1 store the message; other codes leave lastBadHtml unchanged.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = message;
        }
    }

}
