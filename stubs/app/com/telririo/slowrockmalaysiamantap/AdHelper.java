package com.telririo.slowrockmalaysiamantap;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad, and the ad layout stays empty.
 */
public class AdHelper
{
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }


    // Called when a screen comes back, before its ads would be loaded again.
    public static void reset()
    {
    }
}
