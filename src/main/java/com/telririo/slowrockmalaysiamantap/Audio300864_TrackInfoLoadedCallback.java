/*
 * Shows the owner's track-info dialog 2 once metadata for one item has arrived. Dialog 3 closes,
 * the owner's fields are reset and refilled, and the views are updated. Only then is the dialog
 * prepared and shown.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300864_TrackInfoLoadedCallback implements MetadataCallbacks {
	
	final AudioItem item;
	final Audio300864 owner;
	
	Audio300864_TrackInfoLoadedCallback(Audio300864 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	/**
	 * A null metadata blanks artist, album and year. Title and description always come from the
	 * item.
	 */
	@Override
	public final void onMetadataLoaded(TrackInfoMetadata metadata) {
        owner.removeDialog(3);
        // Reset comes before the assignments so that they are not overwritten.
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here, with or without metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before dialog 2 is shown; dialog 3 was removed first.
        owner.showingTrackInfo = true;
        // Prepared after filling, unlike Audio300864_ShowTrackInfoRunnable, which prepares first.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
