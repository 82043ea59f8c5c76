/*
 * Runnable posted for an item shown without tags. It removes dialog 3 and opens dialog 2 with the
 * item's title and description, leaving every other field blank.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Shows the item's own title and description, with no looked-up details.
 */
final class Audio300846_ShowTrackInfoRunnable implements Runnable {
	final Audio300846 owner;
	final AudioItem item;

	Audio300846_ShowTrackInfoRunnable( Audio300846 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the waiting dialog.
		owner.removeDialog(3);
		// Same result as null metadata in Audio300846_TrackInfoLoadedCallback. The difference is that the dialog is
		// prepared before the fields are filled.
		owner.resetTrackInfoFields();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are refreshed only after every field is assigned, so the dialog shows this item's
		// values and nothing from an earlier item.
		owner.updateTrackInfoViews();
		// Set the showing flag and show the track information dialog.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
