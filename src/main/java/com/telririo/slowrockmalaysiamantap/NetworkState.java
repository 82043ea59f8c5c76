/*
 * Static helpers over the system ConnectivityManager. init must run before any of them, since
 * manager() reads the stored context. isCacheAllowed narrows isDownloadAllowed by also refusing
 * metered networks.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the active network allows, read from the ConnectivityManager. Its callers have no Context
 * to give, so the cache service hands over the application's when it starts.
 */
public class NetworkState
{
    private static Context context;

    static void init(Context appContext)
    {
        // Only the application Context is kept, so the static field keeps no screen or service
        // alive after it ends.
        context = appContext.getApplicationContext();
    }

    private static ConnectivityManager manager()
    {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected()
    {
        NetworkInfo info = manager().getActiveNetworkInfo();
        // With no active network the info is null, which counts as disconnected.
        return (info != null) && info.isConnected();
    }

    /**
     * Tracks are kept in the cache only on a network that is not metered, such as Wi-Fi.
     */
    public static boolean isCacheAllowed()
    {
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    /**
     * Downloads need only a connection.
     */
    public static boolean isDownloadAllowed()
    {
        return isConnected();
    }
}
