package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300861_TrackInfoErrorRunnable implements Runnable {
    final Audio300861 this$0;

    Audio300861_TrackInfoErrorRunnable(Audio300861 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
