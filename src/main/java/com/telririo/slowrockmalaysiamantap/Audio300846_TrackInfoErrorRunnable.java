/*
 * Runnable for a failed lookup that keeps only the owner. The owner is used both to remove dialog
 * 3 and as the Context of the toast.
 */
package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300846_TrackInfoErrorRunnable implements Runnable {
	final Audio300846 owner;

	Audio300846_TrackInfoErrorRunnable( Audio300846 owner ) {
		this.owner = owner;
	}

	/**
	 * Failure path: drops the waiting dialog and shows a long toast instead of the track info
	 * dialog.
	 */
	@Override
	public final void run() {
		// Remove the waiting dialog.
		owner.removeDialog(3);
		// The toast is the only feedback on this path; showingTrackInfo and the info fields are
		// left as they were.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
