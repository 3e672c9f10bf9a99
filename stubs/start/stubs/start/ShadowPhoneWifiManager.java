/*
 * Stand-in for the phone's Wi-Fi scan (Robolectric's WifiManager shadow, extended): a scan finds
 * the access points in range, which are the camera stand-ins switched on (CameraStub's SSIDs), and
 * ends with the system's SCAN_RESULTS_AVAILABLE_ACTION broadcast, found or not. Installed for every
 * Robolectric run by the shadows= line of src/test/resources/robolectric.properties.
 */
package stubs.start;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

import stubs.camera.CameraStub;

@Implements(WifiManager.class)
public class ShadowPhoneWifiManager extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean startScan() {
        if (!isWifiEnabled()) {
            return false;
        }
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (String ssid : CameraStub.accessPoints()) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.BSSID = String.format("02:00:00:00:02:%02x", results.size());
            results.add(result);
        }
        setScanResults(results);
        AndroidHost.sendSystemBroadcast(RuntimeEnvironment.getApplication(),
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        return true;
    }
}
