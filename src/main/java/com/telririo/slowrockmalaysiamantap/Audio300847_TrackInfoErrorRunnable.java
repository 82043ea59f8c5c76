/*
 * Runnable that removes dialog 3 and shows a long unable_to_get_track_info toast, with the owner
 * as Context. The track-info dialog is never opened here, and the owner's fields are left
 * unchanged.
 */
package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

/** Tells the user that the track info could not be obtained. */
final class Audio300847_TrackInfoErrorRunnable
 implements Runnable
{
    Audio300847_TrackInfoErrorRunnable(Audio300847 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio300847 owner;
}
