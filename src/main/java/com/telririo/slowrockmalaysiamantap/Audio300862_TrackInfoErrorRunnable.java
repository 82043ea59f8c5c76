/*
 * Ends a track-info request for Audio300862 without showing dialog 2. It closes dialog 3 and shows
 * the unable_to_get_track_info string as a long toast, using the owner as its Context.
 */
package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio300862_TrackInfoErrorRunnable implements Runnable
{
	final Audio300862 owner;

	Audio300862_TrackInfoErrorRunnable(Audio300862 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
