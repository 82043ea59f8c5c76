package com.telririo.slowrockmalaysiamantap;

/**
 * Closes dialog 3 and tells the user that track info is unavailable.
 */
final class Audio300862_TrackInfoErrorRunnable implements Runnable
{
	final Audio300862 audio;

	Audio300862_TrackInfoErrorRunnable(Audio300862 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
