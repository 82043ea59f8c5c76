package com.telririo.slowrockmalaysiamantap;

final class Audio300864$18 implements Runnable {
	
	final AudioItem item;
	final Audio300864 activity;
	
	Audio300864$18(Audio300864 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

	/**
	 * Same end state as a null TrackInfo, except that access$4700 runs before the fields are
	 * filled.
	 */
	@Override
	public final void run() {
        activity.removeDialog(3);
        Audio300864.access$4500(activity);
        Audio300864.access$4700(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio300864.access$4300(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

}
