package com.telririo.slowrockmalaysiamantap;

/**
 * Shows dialog 2 with only the item's title and description, with every other field blank.
 */
final class Audio300862_ShowTrackInfoRunnable implements Runnable
{
	final Audio300862 audio;
	final AudioItem item;

	Audio300862_ShowTrackInfoRunnable(Audio300862 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoFields();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
