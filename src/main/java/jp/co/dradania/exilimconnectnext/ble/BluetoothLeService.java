package jp.co.dradania.exilimconnectnext.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bound service that owns one GATT client ({@link BleDeviceParams}) per device address, so the camera
 * and the motion tracker can be connected at the same time. Every method takes the address and
 * delegates to that device's BleDeviceParams; an unknown address gives false / null /
 * STATE_DISCONNECTED. The GATT results reach the app as the package-restricted broadcasts that
 * BleDeviceParams sends. Methods may be called from any thread.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /** Address to GATT client; guarded by itself. */
    private final Map<String, BleDeviceParams> mDeviceParams = new HashMap<>();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Nobody is left to receive the results, so every link is closed.
        closeAll();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        closeAll();
        super.onDestroy();
    }

    /**
     * Looks up the Bluetooth adapter.
     * @return false when the device has no Bluetooth
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the device, creating its GATT client on first use and reusing it afterwards.
     */
    public boolean connect(String address) {
        if (address == null) {
            Log.w(TAG, "connect: unspecified address.");
            return false;
        }
        if (mBluetoothAdapter == null && !initialize()) {
            Log.w(TAG, "connect: BluetoothAdapter not initialized.");
            return false;
        }
        BleDeviceParams params;
        synchronized (mDeviceParams) {
            params = mDeviceParams.get(address);
            if (params == null) {
                params = new BleDeviceParams(address, this);
                mDeviceParams.put(address, params);
            }
        }
        try {
            return params.connect(address, mBluetoothAdapter);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "connect: invalid address " + address);
            return false;
        } catch (SecurityException e) {
            Log.e(TAG, "connect: permission denied. " + e);
            return false;
        }
    }

    /**
     * Disconnects and closes the device's GATT client. From the connected state the close follows
     * the DISCONNECTED callback, so ACTION_GATT_DISCONNECTED is still broadcast.
     */
    public void disconnectAndClose(String address) {
        BleDeviceParams params = find(address);
        if (params != null) {
            params.disconnectAndClose();
        } else {
            Log.w(TAG, "disconnectAndClose: unknown address " + address);
        }
    }

    /**
     * @return a BluetoothProfile.STATE_* value; STATE_DISCONNECTED for an unknown address
     */
    public int getConnectionState(String address) {
        BleDeviceParams params = find(address);
        return (params == null) ? BluetoothProfile.STATE_DISCONNECTED : params.getConnectionState();
    }

    public boolean readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleDeviceParams params = find(address);
        if (params == null || characteristic == null) {
            return false;
        }
        try {
            return params.readCharacteristic(characteristic);
        } catch (SecurityException e) {
            Log.e(TAG, "readCharacteristic: permission denied. " + e);
            return false;
        }
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        BleDeviceParams params = find(address);
        if (params == null || characteristic == null) {
            return false;
        }
        try {
            return params.writeCharacteristic(characteristic);
        } catch (SecurityException e) {
            Log.e(TAG, "writeCharacteristic: permission denied. " + e);
            return false;
        }
    }

    /**
     * Camera characteristics: enables local delivery and writes the CCCD for indications.
     */
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        BleDeviceParams params = find(address);
        if (params == null || characteristic == null) {
            return false;
        }
        try {
            return params.setCharacteristicNotification(characteristic, enabled);
        } catch (SecurityException e) {
            Log.e(TAG, "setCharacteristicNotification: permission denied. " + e);
            return false;
        }
    }

    /**
     * MT characteristics: enables local delivery and writes the CCCD, preferring notifications.
     */
    public boolean setMtCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic, boolean enabled) {
        BleDeviceParams params = find(address);
        if (params == null || characteristic == null) {
            return false;
        }
        try {
            return params.setMtCharacteristicNotification(characteristic, enabled);
        } catch (SecurityException e) {
            Log.e(TAG, "setMtCharacteristicNotification: permission denied. " + e);
            return false;
        }
    }

    public boolean requestMtu(String address, int mtu) {
        BleDeviceParams params = find(address);
        if (params == null || params.getSupportedGattServices() == null) {
            // No GATT client for this address (BleDeviceParams.requestMtu needs one).
            return false;
        }
        try {
            return params.requestMtu(mtu);
        } catch (SecurityException e) {
            Log.e(TAG, "requestMtu: permission denied. " + e);
            return false;
        }
    }

    public BluetoothGattService getService(String address, UUID uuid) {
        BleDeviceParams params = find(address);
        return (params == null) ? null : params.getService(uuid);
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {
        BleDeviceParams params = find(address);
        return (params == null) ? null : params.getSupportedGattServices();
    }

    private BleDeviceParams find(String address) {
        if (address == null) {
            return null;
        }
        synchronized (mDeviceParams) {
            return mDeviceParams.get(address);
        }
    }

    private void closeAll() {
        List<BleDeviceParams> all;
        synchronized (mDeviceParams) {
            all = new ArrayList<>(mDeviceParams.values());
            mDeviceParams.clear();
        }
        for (BleDeviceParams params : all) {
            try {
                params.disconnect();
                params.close();
            } catch (SecurityException e) {
                Log.w(TAG, "close: permission denied. " + e);
            }
        }
    }
}
