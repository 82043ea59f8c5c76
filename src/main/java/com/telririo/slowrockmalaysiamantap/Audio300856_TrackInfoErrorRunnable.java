package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

/**
 * Failure runnable: it removes dialog 3 and shows a long unable_to_get_track_info toast, using the
 * owner as Context. The info dialog is never opened.
 */
final class Audio300856_TrackInfoErrorRunnable implements Runnable {
    final Audio300856 owner;

    Audio300856_TrackInfoErrorRunnable(Audio300856 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
