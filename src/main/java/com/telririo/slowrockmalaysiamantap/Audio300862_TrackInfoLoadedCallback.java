package com.telririo.slowrockmalaysiamantap;

/**
 * Shows dialog 2 with the fetched track info after closing dialog 3.
 */
final class Audio300862_TrackInfoLoadedCallback implements MetadataCallbacks
{
	final Audio300862 audio;
	final AudioItem item;

	Audio300862_TrackInfoLoadedCallback(Audio300862 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfoMetadata info)
	{
		audio.removeDialog(3);
		audio.resetTrackInfoFields();
		audio.trackInfoTitle = item.title;
		// With no info, artist, album and year are blanked so no values from an earlier track
		// remain.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		// Set before showDialog so the dialog sees the flag.
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
