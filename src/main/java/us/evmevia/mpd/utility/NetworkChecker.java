/*
 * Asks ConnectivityManager through MainActivity.getAppContext for the active network; having no
 * active network counts as unavailable.
 */
package us.evmevia.mpd.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import us.evmevia.mpd.MainActivity;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkChecker {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MainActivity.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
