package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

/** Tells the user that the track info could not be obtained. */
final class Audio300847_TrackInfoErrorRunnable
 implements Runnable
{
    Audio300847_TrackInfoErrorRunnable(Audio300847 audio300847)
    {
        owner = audio300847;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio300847 owner;
}
