/*
 * Reports whether the device currently has a connected active network.
 */
package com.mobile.mother.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean checkConnection(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A null active network, as when no network is up, gives false.
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
