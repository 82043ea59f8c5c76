/*
 * Gives the screens the player type for podcast episodes; the context is unused and the answer is
 * always STREAM.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Context;

/**
 * The podcast playback setting the screens read when they start.
 */
public final class PodcastPreferences
{
    // Streaming is the only player type the app has, so there is nothing stored to read.
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
