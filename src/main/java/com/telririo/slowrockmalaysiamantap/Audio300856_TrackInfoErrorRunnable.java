package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300856_TrackInfoErrorRunnable implements Runnable {
    final Audio300856 owner;

    Audio300856_TrackInfoErrorRunnable(Audio300856 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
