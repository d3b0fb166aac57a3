package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the phone has a network connection, for RetrofitManager's cache rules.
 */
public final class NetworkAvailableUtil {

    private NetworkAvailableUtil() {
    }

    /**
     * Tells at once, from ConnectivityManager, whether the active network is connected. No probe
     * is sent, so a network without a way to the internet (e.g. the board's AP) counts as
     * available.
     *
     * @param context the SDK's context; without one the state cannot be read and the network
     *                counts as available, so requests are tried rather than answered from cache
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailableBySync(Context context) {
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
