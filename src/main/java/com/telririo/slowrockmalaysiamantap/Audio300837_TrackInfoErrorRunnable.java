package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

/**
 * Runnable for a failed track-info lookup. It holds only the owner activity, which also serves as
 * the Context of the long unable_to_get_track_info toast.
 */
final class Audio300837_TrackInfoErrorRunnable implements Runnable
{
    final Audio300837 owner;
    
    Audio300837_TrackInfoErrorRunnable(final Audio300837 owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and reports failure with a toast only. No info dialog is shown.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
