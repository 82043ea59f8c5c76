/*
 * Closes dialog 3, then resets and prepares the owner's track-info state. It then fills that state
 * from the item, updates the views and shows dialog 2.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank.
 */
final class Audio300862_ShowTrackInfoRunnable implements Runnable
{
	final Audio300862 owner;
	final AudioItem item;

	Audio300862_ShowTrackInfoRunnable(Audio300862 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoFields();
		// Prepared before the fields are set. Audio300862_TrackInfoLoadedCallback prepares after
		// them.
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
