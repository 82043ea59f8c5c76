package com.telririo.slowrockmalaysiamantap;

import android.widget.Toast;

final class Audio300842_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio300842 this$0;

  Audio300842_TrackInfoErrorRunnable(Audio300842 paramAudio300842)
  {
    this.this$0 = paramAudio300842;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
