package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300860_TrackInfoErrorRunnable
implements Runnable {
    final Audio300860 audio;

    Audio300860_TrackInfoErrorRunnable(Audio300860 audio) {
        this.audio = audio;
    }

    /**
     * Closes the dialog and tells the user the track info could not be fetched.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
