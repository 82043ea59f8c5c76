package com.telririo.slowrockmalaysiamantap;

final class Audio300864_TrackInfoLoadedCallback implements MetadataCallbacks {
	
	final AudioItem item;
	final Audio300864 activity;
	
	Audio300864_TrackInfoLoadedCallback(Audio300864 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

	/**
	 * A null trackInfo blanks artist, album and year. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onMetadataLoaded(TrackInfoMetadata trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfoFields();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set before dialog 2 is shown; dialog 3 was removed first.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

}
