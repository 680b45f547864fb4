/*
 * Reports whether the device has a connected active network. It uses the application context, so
 * callers need no context of their own.
 */
package com.vallanor.bestnasheed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True when the app context's ConnectivityManager says the network is up. */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both read as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
