package com.telririo.slowrockmalaysiamantap;

final class Audio300864$17 implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio300864 activity;
	
	Audio300864$17(Audio300864 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

	/**
	 * A null trackInfo blanks artist, album and genre. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio300864.access$4500(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio300864.access$4300(activity);
        // Set before dialog 2 is shown; dialog 3 was removed first.
        activity.trackInfoShown = true;
        Audio300864.access$4700(activity);
        activity.showDialog(2);
    }

}
