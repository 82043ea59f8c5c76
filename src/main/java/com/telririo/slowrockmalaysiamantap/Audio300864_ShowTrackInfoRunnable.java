/*
 * Shows the owner's track-info dialog 2 for one item with no fetched metadata. Dialog 3 is closed,
 * and the fields are reset and filled from the item's title and description. Everything else is an
 * empty string.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300864_ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio300864 owner;
	
	Audio300864_ShowTrackInfoRunnable(Audio300864 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

	/**
	 * Same end state as a null TrackInfoMetadata, except that prepareTrackInfoDialog runs before
	 * the fields are filled.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set after the views are updated and before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
