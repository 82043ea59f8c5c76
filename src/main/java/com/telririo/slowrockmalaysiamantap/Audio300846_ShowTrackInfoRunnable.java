package com.telririo.slowrockmalaysiamantap;

/**
 * Shows the item's own title and description, with no looked-up details.
 */
final class Audio300846_ShowTrackInfoRunnable implements Runnable {
	final Audio300846 audio;
	final AudioItem item;

	Audio300846_ShowTrackInfoRunnable( Audio300846 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the waiting dialog.
		audio.removeDialog(3);
		// Same result as a null response in Audio300846_TrackInfoLoadedCallback. The difference is that the dialog is
		// prepared before the fields are filled.
		audio.resetTrackInfoFields();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// Set the showing flag and show the track information dialog.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
