/*
 * Reports whether the device currently has a connected active network, asking the
 * ConnectivityManager through the application-wide context.
 */
package net.synoto.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.synoto.android.singletons.AppContextHolder;

public class NetworkUtils {

    public static boolean isNetworkConnected() {
        Context context = AppContextHolder.getContext();
        // Check if we have an internet connection
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        final NetworkInfo nw = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        if (nw == null || !nw.isConnected()) {
            return false;
        } else {
            return true;
        }
    }
}
