/*
 * Wraps one Android BluetoothGatt connection to a single remote device, identified by a MAC
 * address, and turns its asynchronous callbacks into broadcasts delivered within this app. Callers
 * start with connect(); mGattCallback then records the connection state, starts service discovery
 * once connected, and reports discovery, reads, writes, notifications and descriptor writes as
 * Intents that carry the device address. Read, write, MTU and notification requests go straight to
 * the held BluetoothGatt, and their boolean results only say whether the request was issued, with
 * the outcome arriving later through the callback. The GATT object, the connection state and the
 * close-on-disconnect flag are shared between the public methods and the callback.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

public class BleDeviceParams {

    private final static String TAG = BleDeviceParams.class.getSimpleName();

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902); writing it is
     * what turns notifications or indications on or off at the remote side.
     */
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Used both to open the GATT connection and to send the package-scoped broadcasts.
     */
    private Context mContext;

    /**
     * Holds one of the BluetoothProfile STATE_ constants; starts disconnected, becomes CONNECTING
     * in connect(), and is moved to CONNECTED or DISCONNECTED by the callback or by the disconnect
     * methods.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Compared against the address passed to connect() and copied into every broadcast as the
     * address extra.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until connect() creates it and again after close(); most methods check it first and
     * return false or null when it is missing.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Set only by disconnectAndClose() while connected; the DISCONNECTED branch of the callback
     * reads it, calls close() and clears it, so the GATT is released after the disconnect
     * completes.
     */
    boolean mDisconnectAndClose;

    /**
     * Only stores the address and context; no connection is made until connect() is called.
     */
    public BleDeviceParams(String address, Context context) {
        mBluetoothDeviceAddress = address;
        this.mContext = context;
    }


    /**
     * 【取得】通信状態（接続・未接続）を取得
     * @return  通信状態
     */
    public int getConnectionState() {
        return mConnectionState;
    }


    /**
     * 【設定】通信状態を設定
     * @param connectionState
     */
    public void setConnectionState(int connectionState) {
        mConnectionState = connectionState;
    }


    /**
     * 【接続】指定された端末との接続を開始する。
     * @param address 端末のMACアドレス
     */
    public boolean connect(String address, BluetoothAdapter bluetoothAdapter) {
        // Reuse path: the same address and an existing GATT object lead to gatt.connect() on that
        // object, and the state becomes CONNECTING only when the stack accepts the request.
        if (mBluetoothDeviceAddress != null
                && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                setConnectionState(BluetoothProfile.STATE_CONNECTING);
                return true;
            } else {
                return false;
            }
        }

        // A null device fails the call without touching the state or the stored address.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if(mBluetoothGatt == null) {
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        }

        Log.d(TAG, "Trying to create a new connection for \"" + device.getName() + "\"..");
        // connectGatt runs only when no GATT object is held; either way the address is recorded
        // and the state set to CONNECTING, so true means the request was issued and the real
        // result comes through onConnectionStateChange.
        mBluetoothDeviceAddress = address;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        return true;
    }

    /**
     * 切断（さくっと済ます）
     */
    public void disconnectAndClose() {
        // With no GATT there is nothing to release, so only the state is reset.
        if (mBluetoothGatt == null) {
            Log.w(TAG, "disconnectAndClose: BluetoothAdapter not initialized");
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        // Only a connected link can produce a DISCONNECTED callback, so closing is deferred to it
        // through the flag while the state is marked disconnected straight away.
        if (getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            mDisconnectAndClose  = true;
            mBluetoothGatt.disconnect(); // Will do close() in onConnectionStateChange().
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        } else {
            // For any other state the GATT is closed at once, which also sets mBluetoothGatt to
            // null; the connection state is left unchanged here.
            mBluetoothGatt.disconnect();
            close();
        }
    }

    /**
     * 【接続】指定されたデバイスとの切断
     */
    public void disconnect() {
        // The state update normally comes from the callback; the GATT object is kept, so a later
        // connect() with the same address can reuse it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * 【接続】GATT クライアントのリソースを閉じる
     */
    public void close() {
        // Nulling the field lets the next connect() build a fresh GATT and makes the other methods
        // report failure until then.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * 特定の Characteristic を読み込み。完了した場合は BluetoothGattCallback.onCharacteristicRead() を呼び出し
     * @param characteristic 読み込みする Characteristic
     * @return 呼び出しが実行できた場合は true
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value is delivered later through onCharacteristicRead, which broadcasts it on
        // success.
        if (mBluetoothGatt != null) {
            Log.v(TAG, "readCharacteristic("
                    + mBluetoothGatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
            return mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            Log.w(TAG, "readCharacteristic: BluetoothGatt is null");
            return false;
        }
    }


    /**
     * 特定の Characteristic を書き込み。完了した場合は BluetoothGattCallback.onCharacteristicWrite() を呼び出し
     * @param characteristic 書き込みする Characteristic
     * @return 呼び出しが実行できた場合は true
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The value to send must already be set on the characteristic; completion is reported
        // through onCharacteristicWrite.
        if (mBluetoothGatt != null) {
            Log.v(TAG, "writeCharacteristic("
                    + mBluetoothGatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            Log.w(TAG, "writeCharacteristic: BluetoothGatt is null");
            return false;
        }
    }

    /**
     * MTU 要求
     * Android 5.0 以降で実行可能（Android 4.4 以前で実行しても true を返す）
     * @param mtu 要求する MTU
     * @return 要求した結果
     */
    public boolean requestMtu(int mtu) {
        boolean result = true;
        // Below Lollipop no request is sent and the method still returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = mBluetoothGatt.requestMtu(mtu);
            if(!result) {
                Log.w(TAG, "Fail requestMtu(" + mtu + ")");
            }
        }
        return result;
    }

    /**
     * 指定されたキャラクタリスティックの通知を有効または無効にする
     * @param characteristic  通知設定を有効または無効にする GATT キャラクタリスティック
     * @param enabled  true を指定すると通知を有効に、false を指定すると無効にします。
     * @return  返却値はコマンドの開始を意味します。
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean result = false;
        if (mBluetoothGatt != null) {
            // Three steps must all succeed for true: enabling local delivery, finding the 0x2902
            // descriptor, and starting the descriptor write; confirmation arrives in
            // onDescriptorWrite.
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    // When enabling, this variant always requests indications, whatever the
                    // characteristic's properties.
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    if (mBluetoothGatt.writeDescriptor(descriptor)) {
                        result = true;
                    } else {
                        Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
                    }
                } else {
                    Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
                }
            } else {
                Log.e(TAG, "Fail setCharacteristicNotification");
            }
        } else {
            Log.w(TAG, "setCharacteristicNotification: mBluetoothGatt is null");
        }
        return result;
    }

    /**
     * 指定されたキャラクタリスティックの通知を有効または無効にする
     * @param characteristic  通知設定を有効または無効にする GATT キャラクタリスティック
     * @param enabled  true を指定すると通知を有効に、false を指定すると無効にします。
     * @return  返却値はコマンドの開始を意味します。
     */
    public boolean setMtCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean result = false;
        if (mBluetoothGatt != null) {
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    // Disabling always writes the disable value; when enabling, notify is chosen
                    // over indicate if the characteristic supports both, e.g. properties with both
                    // bits set get ENABLE_NOTIFICATION_VALUE.
                    if (!enabled) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        Log.v(TAG, "ENABLE_NOTIFICATION_VALUE: " + characteristic.getUuid().toString());
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        Log.v(TAG, "ENABLE_INDICATION_VALUE: " + characteristic.getUuid().toString());
                    }

                    // If enabling a characteristic with neither notify nor indicate, the
                    // descriptor keeps whatever value it already held and is still written.
                    if (mBluetoothGatt.writeDescriptor(descriptor)) {
                        result = true;
                    } else {
                        Log.e(TAG, "Fail writeDescriptor: " + characteristic.getUuid().toString());
                    }
                } else {
                    Log.e(TAG, "Fail getDescriptor(" + UUID_CLIENT_CHARACTERISTIC_CONFIG.toString() + ")");
                }
            } else {
                Log.e(TAG, "Fail setMtCharacteristicNotification");
            }
        } else {
            Log.w(TAG, "setMtCharacteristicNotification: mBluetoothGatt is null");
        }
        return result;
    }

    /**
     * 現在の接続先デバイスのサービスを取得
     * @return 読み込みされた GATT サービス
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null, not an empty list, when there is no GATT; callers must handle both.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * 指定されたサービスを取得
     * @param uuid  サービスの UUID
     * @return 指定されたサービス
     */
    public BluetoothGattService getService(UUID uuid) {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getService(uuid);
    }


    /**
     * Action通知：ステータス付き
     * @param action    アクション名
     * @param operationsStatus  ステータス
     */
    private void broadcastUpdate(final String action, final int operationsStatus) {
        // Used for disconnect reports so receivers get the raw GATT status alongside the address.
        final Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.OPERATION_STATUS", operationsStatus);
        sendBroadcast(intent);
    }


    /**
     * Action通知
     * @param action    アクション名
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        sendBroadcast(intent);

    }


    /**
     * Puts the characteristic UUID and its current value into the Intent so receivers need not
     * touch the GATT object.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);
        intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_ADDRESS", mBluetoothDeviceAddress);
        intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA_UUID", characteristic.getUuid());

        // Parametersの移送
        final byte[] data = characteristic.getValue();
        // A null or zero-length value adds no data extra, so receivers must expect it to be
        // absent.
        if (data != null && data.length > 0) {
            intent.putExtra("jp.co.dradania.exilimconnectforgolf.ble.EXTRA_DATA", data);
        }
        sendBroadcast(intent);
    }


    private void sendBroadcast(Intent intent) {
        // Restricting the Intent to this app's package keeps other apps from receiving device
        // data.
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }


    /**
     * Maps GATT status codes to readable names for log output only; filled once when the class
     * loads.
     */
    private static HashMap<Integer, String> sStatuses = new HashMap<>();
    static {
        sStatuses.put(BluetoothGatt.GATT_SUCCESS, "GATT_SUCCESS");
        sStatuses.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, "GATT_READ_NOT_PERMITTED");
        sStatuses.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, "GATT_WRITE_NOT_PERMITTED");
        sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, "GATT_INSUFFICIENT_AUTHENTICATION");
        sStatuses.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, "GATT_REQUEST_NOT_SUPPORTED");
        sStatuses.put(BluetoothGatt.GATT_INVALID_OFFSET, "GATT_INVALID_OFFSET");
        sStatuses.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, "GATT_INSUFFICIENT_ENCRYPTION");
        sStatuses.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, "GATT_INVALID_ATTRIBUTE_LENGTH");
        sStatuses.put(8, "GATT_INSUF_AUTHORIZATION");
        sStatuses.put(BluetoothGatt.GATT_FAILURE, "GATT_FAILURE");
    }

    /**
     * Falls back to the decimal number for unmapped codes, so a status of 19 is logged as "19".
     */
    private static String getStstusString(Integer status) {
        String s = sStatuses.get(status);
        return (s == null) ? status.toString() : s;
    }



    /**
     * GATT Callback
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs on a Binder thread, not the caller's thread; every branch logs or broadcasts, and
        // the state change is written before the broadcast so receivers see the new state.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_CONNECTED");
                Log.d(TAG, "Did connected to \"" + gatt.getDevice().getName() + "\"");

                if (mBluetoothGatt == null) {
                    Log.w(TAG, "onConnectionStateChange mBluetoothGatt is null.");
                } else {
                    // Discovery is handed to HandlerUtil.postOnMainLooper with 200L rather than
                    // started inside the callback.
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because close() may have nulled the GATT between
                            // posting and running.
                            if (mBluetoothGatt != null) {
                                if (mBluetoothGatt.discoverServices()) {
                                    Log.d(TAG, "Will discoverServices of \"" + gatt.getDevice().getName() + "\"");
                                } else {
                                    Log.w(TAG, "discoverServices failed.");
                                }
                            } else {
                                Log.w(TAG, "BluetoothGatt is null when discoverServices.");
                            }
                        }
                    }, 200L);
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Broadcasting with the status lets receivers tell a requested disconnect from a
                // failure by its code.
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
                Log.i(TAG, "Disconnected from GATT server (" + getStstusString(status) + ")");
                broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED", status);
                // Closing here, after the disconnect is confirmed, is what completes
                // disconnectAndClose().
                if (mDisconnectAndClose) {
                    close();
                    mDisconnectAndClose = false;
                }
            } else {
                Log.w(TAG, "onConnectionStateChange(" + gatt.getDevice().getName() + ", " + getStstusString(status) + ", " + newState + ")");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only successful discovery is broadcast; on failure receivers get nothing and the
            // status is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered(" + gatt.getDevice().getName() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Successful reads and notifications share one action, so receivers cannot tell them
            // apart by the action alone.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "onCharacteristicRead(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
                broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DATA_AVAILABLE", characteristic);
            } else {
                Log.w(TAG, "onCharacteristicRead(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // No status is given for notifications, so every change is forwarded with the
            // characteristic's current value.
            broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DATA_AVAILABLE", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Broadcasts the value the characteristic holds after the write; failed writes are
            // only logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.v(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ")");
                broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_WRITE_CHARACTERISTIC", characteristic);
            } else {
                Log.w(TAG, "onCharacteristicWrite(" + gatt.getDevice().getName() + ", " + characteristic.getUuid().toString() + ", " + getStstusString(status) + ")");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Sent for any successful write to the configuration descriptor, whether it
                // enabled or disabled notifications; writes to other descriptors are ignored.
                if (descriptor.getUuid().equals(UUID_CLIENT_CHARACTERISTIC_CONFIG)) {
                    Log.d(TAG, "Notification began on " + descriptor.getCharacteristic().getUuid().toString());

                    broadcastUpdate("jp.co.dradania.exilimconnectforgolf.ble.ACTION_DID_UPDATE_NOTIFICATION_STATE_FOR_CHARACTERISTIC", descriptor.getCharacteristic());
                }
            } else {
                Log.w(TAG, "onDescriptorWrite(" + gatt.getDevice().getName() + ", " + descriptor.getUuid().toString() + ", " + getStstusString(status) + ")");
            }

        }
    };
}
