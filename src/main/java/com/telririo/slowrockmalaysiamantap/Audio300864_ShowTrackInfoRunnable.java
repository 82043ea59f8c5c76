package com.telririo.slowrockmalaysiamantap;

final class Audio300864_ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio300864 activity;
	
	Audio300864_ShowTrackInfoRunnable(Audio300864 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

	/**
	 * Same end state as a null TrackInfoMetadata, except that prepareTrackInfoDialog runs before
	 * the fields are filled.
	 */
	@Override
	public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
