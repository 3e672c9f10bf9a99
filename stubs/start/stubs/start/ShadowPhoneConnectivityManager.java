/*
 * Stand-in for the system's answer to an app's request for a Wi-Fi network with a
 * WifiNetworkSpecifier (Robolectric's ConnectivityManager shadow, extended): when an access point
 * in range accepts the passphrase (CameraStub.joinAccessPoint), the phone joins that SSID as
 * AndroidHost.joinWiFi does and the request's onAvailable is called; otherwise onUnavailable.
 * The answer comes from the system's own thread, not through the app's main looper, which the app
 * may block while it waits. Other requests are kept as Robolectric keeps them. Installed for every
 * Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
 */
package stubs.start;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import stubs.camera.CameraStub;

@Implements(ConnectivityManager.class)
public class ShadowPhoneConnectivityManager extends ShadowConnectivityManager {

    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, final ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
            return;
        }
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        final String ssid = specifier.ssidPatternMatcher.getPath();
        String quoted = specifier.wifiConfiguration.preSharedKey;
        final String passphrase = (quoted == null || quoted.length() < 2) ? quoted : quoted.substring(1, quoted.length() - 1);
        final Context app = RuntimeEnvironment.getApplication();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (CameraStub.joinAccessPoint(ssid, passphrase) != null) {
                    AndroidHost.join(app, ssid);
                    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    callback.onAvailable(cm.getActiveNetwork());
                } else {
                    callback.onUnavailable();
                }
            }
        }, "wifi-network-request").start();
    }
}
