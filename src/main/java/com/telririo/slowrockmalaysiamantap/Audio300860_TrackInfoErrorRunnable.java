/*
 * Failure runnable holding only the owner. The owner is used to remove dialog 3 and as the Context
 * of the long unable_to_get_track_info toast; no info dialog opens.
 */
package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300860_TrackInfoErrorRunnable
implements Runnable {
    final Audio300860 owner;

    Audio300860_TrackInfoErrorRunnable(Audio300860 owner) {
        this.owner = owner;
    }

    /**
     * Closes the dialog and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
