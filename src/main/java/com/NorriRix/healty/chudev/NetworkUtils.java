/*
 * Static connectivity checks. Each call looks up ConnectivityManager again through
 * AudioApplication's context and reads the active NetworkInfo. A missing context, manager or
 * network counts as no network.
 */
package com.NorriRix.healty.chudev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's active network, read through the application Context.
 */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // With a null context every check answers false rather than throwing.
        Context context = AudioApplication.getContext();
        ConnectivityManager cm = context == null ? null :
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when there is an active network that is available, even if not yet connected.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // isAvailable can be true while the network is still connecting, so isConnected is the
        // stricter of the two checks.
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads are started again once the device is connected.
     */
    public static boolean isQueuingAllowed() {
        return isConnected();
    }
}
