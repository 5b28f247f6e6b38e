/*
 * Lazily created singleton that reports whether the device has an active network that is connected
 * or connecting.
 */
package pl.alnedex.mobile2.bank;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pl.alnedex.mobile2.di.App;

public class NetworkMonitor {

    private static NetworkMonitor instance = null;
    private static ConnectivityManager connectivityManager;

    private NetworkMonitor() {}

    public static NetworkMonitor getInstance() {
        if (NetworkMonitor.instance == null) {
            NetworkMonitor.instance = new NetworkMonitor();
            // The ConnectivityManager is fetched only once, together with the first instance, and
            // kept in a static field for all later checks.
            connectivityManager = (ConnectivityManager) App.component.context()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return instance;
    }

    private NetworkInfo getActiveNetwork() {
        return connectivityManager.getActiveNetworkInfo();
    }

    public boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        // When there is no active network this returns false instead of dereferencing null.
        return network != null && network.isConnectedOrConnecting();
    }
}
