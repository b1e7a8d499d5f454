/*
 * Static queries that the audio cache checks before it acts. isConnected() and autoQueue() read
 * the static context, so they fail with a NullPointerException if they are called before the
 * service has set it.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the audio cache may do now. AudioCacheService hands it the app's context when it is
 * created, and every caller runs while that service exists.
 */
public final class ConnectionSettings {
    static Context context;

    /**
     * True while the device has a connected network.
     */
    public static boolean isConnected() {
        // getActiveNetworkInfo() returns null when no network is active, which is why the null
        // check is needed. A network that exists but is still connecting counts as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether downloaded files stay cached. They live in the app's own files directory, which is
     * always there, so they always do.
     */
    public static boolean keepCached() {
        return true;
    }

    /**
     * Whether entries left QUEUED are queued again: only while there is a network to download
     * them.
     */
    public static boolean autoQueue() {
        return isConnected();
    }
}
