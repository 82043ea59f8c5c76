/*
 * Ends a track-info request for Audio300864 without showing details. The user gets the
 * unable_to_get_track_info string as a toast, with the owner serving as the toast's Context.
 */
package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300864_TrackInfoErrorRunnable implements Runnable {
	
	final Audio300864 owner;
	
	Audio300864_TrackInfoErrorRunnable(Audio300864 owner) {
        this.owner = owner;
    }

	/**
	 * Dialog 3 is removed and a long toast shown instead of dialog 2.
	 */
	@Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
