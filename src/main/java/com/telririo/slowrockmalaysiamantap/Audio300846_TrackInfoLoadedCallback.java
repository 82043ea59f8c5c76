/*
 * Metadata callback that replaces dialog 3 with dialog 2 for one AudioItem. Artist, album and year
 * come from the tags when they are present.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Fills the track info fields from a lookup response, or blanks them.
 */
final class Audio300846_TrackInfoLoadedCallback implements MetadataCallbacks {
	final Audio300846 owner;
	final AudioItem item;

	Audio300846_TrackInfoLoadedCallback( Audio300846 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded( TrackInfoMetadata metadata ) {
		// Remove the waiting dialog.
		owner.removeDialog(3);
		// Reset first so nothing from a previous track remains. Null metadata leaves artist,
		// album and year empty, never null.
		owner.resetTrackInfoFields();
		// The title comes from the item even when tags are present, and so does the description
		// further down.
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			// Got metadata; use its details.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// No metadata.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are updated before the dialog is prepared and shown. trackInfoShoutcast is always
		// blank on this path.
		owner.updateTrackInfoViews();
		// Set the showing flag and show the track information dialog.
		owner.showingTrackInfo = true;
		// The dialog is prepared after the fields and the flag are set, unlike
		// Audio300846_ShowTrackInfoRunnable, which prepares it before filling the fields.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
