package com.bribenor.kindergarten.jpush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers for the JPush alias and tag calls.
 */
public class ExampleUtil {

    /**
     * Whether the device has a connected network, so a timed-out alias or tag call is worth
     * retrying.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
