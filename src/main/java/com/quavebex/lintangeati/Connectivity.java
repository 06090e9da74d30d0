/*
 * Answers whether the device has a connected active network, through the system
 * ConnectivityManager obtained from a shared context that must be set before either method runs.
 */
package com.quavebex.lintangeati;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class Connectivity {
    /** The application context, set by AudioCacheService in onCreate. */
    static Context context;

    static ConnectivityManager getManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        NetworkInfo info = getManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
