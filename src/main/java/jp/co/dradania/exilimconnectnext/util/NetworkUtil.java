/*
 * Checks connectivity through ConnectivityManager and asks the system for a Wi-Fi network.
 * requestIfNetwork first checks that the Wi-Fi network, or failing that any connected network, is
 * available, and only then calls requestNetwork, which always requests unrestricted Wi-Fi
 * transport. Both request methods do nothing below Lollipop, and results arrive later through the
 * caller's callback.
 */
package jp.co.dradania.exilimconnectnext.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Judge whether the active network is available or not.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false when the service is missing, there is no active network, or it is not
        // available.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo network = manager.getActiveNetworkInfo();
            if (network != null && network.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request a Wi-Fi network if the Wi-Fi network, or else any connected network, is available.
     *
     * @param callback specified callback
     * @return true if the network was requested
     */
    public static boolean requestIfNetwork(Context context, ConnectivityManager.NetworkCallback callback) {
        // Below Lollipop, nothing is requested and the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            Log.d(TAG, "requestNetwork: NetworkInfo=" + netInfo);
            // A missing or unavailable Wi-Fi network falls back to the first network reporting
            // connected, in getAllNetworks order.
            if (netInfo == null || !netInfo.isAvailable()) {
                for (Network nw : manager.getAllNetworks()) {
                    NetworkInfo info = manager.getNetworkInfo(nw);
                    Log.d(TAG, "getAllNetworks: NetworkInfo=" + info);
                    if (info != null && info.isConnected()) {
                        netInfo = info;
                        break;
                    }
                }
            }
            // Whichever network passed, the request made is always for Wi-Fi, so a connected
            // cellular network can trigger a Wi-Fi request.
            if (netInfo != null && netInfo.isAvailable()) {
                requestNetwork(context, callback);
                return true;
            }
            Log.w(TAG, "NetworkInfo is null or not available" + netInfo);
        }
        return false;
    }

    /**
     * Request a not restricted Wi-Fi network.
     *
     * @param callback specified callback
     */
    public static void requestNetwork(Context context, ConnectivityManager.NetworkCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Will requestNetwork");
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                // The request asks for a network that is both Wi-Fi and not restricted; matches or
                // losses are reported to the callback.
                manager.requestNetwork(
                        new NetworkRequest.Builder()
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .build(),
                        callback);
            } catch (Exception e) {
                // Failures to register the request are only printed, so the caller gets no signal
                // beyond the callback never firing.
                e.printStackTrace();
            }
        }
    }

}
