package jp.co.dradania.exilimconnectnext.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class BleUtil {
    private static final String TAG = BleUtil.class.getSimpleName();

    /*** Method *****************************************************************************************************************************************************/
    // The scanner API (BluetoothLeScanner) used by the scans needs API 21.
    public static boolean isAvalableWithOSVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // BLE feature and a Bluetooth adapter (it may be switched off).
    public static boolean isAvalableWithHardware(Context context) {
        if (context == null) {
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w(TAG, "BLE is not supported.");
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager != null) ? manager.getAdapter() : null;
        if (adapter == null) {
            Log.w(TAG, "Bluetooth adapter not found.");
            return false;
        }
        return true;
    }

    // Asks the user to switch Bluetooth on; the result comes back to onActivityResult with requestCode.
    public static void showEnableBleActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "showEnableBleActivity failed. " + e);
        }
    }
}
