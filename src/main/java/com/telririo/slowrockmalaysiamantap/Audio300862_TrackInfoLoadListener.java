/*
 * Bridges a track-info lookup for one item to Audio300862. Results go to showTrackInfo with the
 * item, and errors with some codes leave their text in lastBadHtml.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Receives the result of loading track info for one item.
 */
final class Audio300862_TrackInfoLoadListener implements AudioLoaderCallback
{
	final Audio300862 owner;
	final AudioItem item;

	Audio300862_TrackInfoLoadListener(Audio300862 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result)
	{
		// Also gets null for a failed lookup, through handleError's default.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only error codes -3 and -1 keep the error text in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1)
			owner.lastBadHtml = message;
	}
}
