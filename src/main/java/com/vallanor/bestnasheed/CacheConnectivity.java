/*
 * Lets cache code ask whether the device has a usable network connection.
 */
package com.vallanor.bestnasheed;

final class CacheConnectivity {

    private CacheConnectivity() {
    }

    static boolean isNetworkAvailable() {
        return NetworkUtil.isConnected();
    }
}
