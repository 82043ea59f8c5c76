package com.telririo.slowrockmalaysiamantap;

/**
 * Fills the track info fields from a lookup response, or blanks them.
 */
final class Audio300846_TrackInfoLoadedCallback implements MetadataCallbacks {
	final Audio300846 audio;
	final AudioItem item;

	Audio300846_TrackInfoLoadedCallback( Audio300846 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded( TrackInfoMetadata response ) {
		// Remove the waiting dialog.
		audio.removeDialog(3);
		// Reset first so nothing from a previous track remains. A null response leaves artist,
		// album and year empty, never null.
		audio.resetTrackInfoFields();
		audio.trackInfoTitle = item.title;
		if (response != null) {
			// Got a response; use its details.
			audio.trackInfoArtist = response.artist;
			audio.trackInfoAlbum = response.album;
			audio.trackInfoYear = response.year;
		} else {
			// No response.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Views are updated before the dialog is prepared and shown. trackInfoShoutcast is always
		// blank on this path.
		audio.updateTrackInfoViews();
		// Set the showing flag and show the track information dialog.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
