/*
 * Copies fetched metadata for one item into Audio300862's shared track-info fields, which
 * updateTrackInfoViews and the dialog then read. Shoutcast is always cleared. The order is fixed:
 * close, reset, fill, update views, flag, prepare, show.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Shows dialog 2 with the fetched track info after closing dialog 3.
 */
final class Audio300862_TrackInfoLoadedCallback implements MetadataCallbacks
{
	final Audio300862 owner;
	final AudioItem item;

	Audio300862_TrackInfoLoadedCallback(Audio300862 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfoMetadata metadata)
	{
		owner.removeDialog(3);
		// Reset before any field is assigned, so the values below are the ones that stay.
		owner.resetTrackInfoFields();
		owner.trackInfoTitle = item.title;
		// With no metadata, artist, album and year are blanked so no values from an earlier track
		// remain.
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Set before showDialog so the dialog sees the flag.
		owner.showingTrackInfo = true;
		// Prepared only after the fields are set, unlike Audio300862_ShowTrackInfoRunnable, which
		// prepares before filling them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
