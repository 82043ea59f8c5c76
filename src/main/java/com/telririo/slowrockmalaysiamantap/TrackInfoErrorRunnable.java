package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio300844 owner;

    TrackInfoErrorRunnable(Audio300844 audio_300844) {
        owner = audio_300844;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
