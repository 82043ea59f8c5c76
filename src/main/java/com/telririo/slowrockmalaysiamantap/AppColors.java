/*
 * Static helpers for the share text: getStationIndex always returns 0, and getAppName returns the
 * app_name string resource for any index.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Context;

/**
 * The app's colour set, by index, and the name the share texts give it ("Listening to ...").
 */
public final class AppColors
{
    // The app ships a single colour set.
    public static int getStationIndex(Context context)
    {
        return 0;
    }


    // The single set carries the app's own name.
    public static String getAppName(Context context, int index)
    {
        return context.getString(R.string.app_name);
    }
}
