package jp.co.dradania.exilimconnectnext.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A device found by a BLE scan: the device, its last RSSI and advertisement bytes.
 * Two BleDevices are equal when address and advertised name are equal; the RSSI and the scan record
 * are left out, so an unchanged list of devices compares equal (Arrays.equals) between scan broadcasts.
 */
public class BleDevice implements Parcelable {

    private final BluetoothDevice mDevice;
    private final String mName;
    private final int mRssi;
    private final byte[] mScanRecord;

    public BleDevice(ScanResult result) {
        this(result.getDevice(), result.getRssi(), getScanRecordBytes(result));
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mDevice = device;
        mName = readName(device);
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    protected BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mName = in.readString();
        mRssi = in.readInt();
        mScanRecord = in.createByteArray();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getDeviceAddress() {
        return (mDevice == null) ? null : mDevice.getAddress();
    }

    /** The name the device had when it was seen (null if unknown or not readable). */
    public String getName() {
        return mName;
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BleDevice)) {
            return false;
        }
        BleDevice other = (BleDevice) o;
        return equalsString(getDeviceAddress(), other.getDeviceAddress()) && equalsString(mName, other.mName);
    }

    @Override
    public int hashCode() {
        String address = getDeviceAddress();
        return Arrays.hashCode(new Object[]{address, mName});
    }

    @Override
    public String toString() {
        return "BleDevice[\"" + mName + "\", " + getDeviceAddress() + ", rssi=" + mRssi + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeString(mName);
        dest.writeInt(mRssi);
        dest.writeByteArray(mScanRecord);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    private static boolean equalsString(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private static String readName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        try {
            return device.getName();
        } catch (SecurityException e) {
            // BLUETOOTH_CONNECT not granted (API 31+).
            return null;
        }
    }

    private static byte[] getScanRecordBytes(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        return (record == null) ? null : record.getBytes();
    }
}
