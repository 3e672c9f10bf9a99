package jp.co.dradania.exilimconnectnext.app;

/**
 * A paired MT (motion sensor) device: its BLE address and name.
 *
 * Two instances are equal when their device addresses are equal.
 */
public class PeripheralInfoForMT {

    private final String mDeviceAddress;
    private final String mName;

    public PeripheralInfoForMT(String deviceAddress, String name) {
        mDeviceAddress = deviceAddress;
        mName = name;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * The BLE device name as it was read at pairing.
     */
    public String getName() {
        return mName;
    }

    /**
     * The trimmed BLE name, or "" when there is none.
     */
    public String getDisplayName() {
        return (mName != null) ? mName.trim() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeripheralInfoForMT)) {
            return false;
        }
        PeripheralInfoForMT other = (PeripheralInfoForMT) o;
        return (mDeviceAddress == null) ? (other.mDeviceAddress == null) : mDeviceAddress.equals(other.mDeviceAddress);
    }

    @Override
    public int hashCode() {
        return (mDeviceAddress == null) ? 0 : mDeviceAddress.hashCode();
    }

    @Override
    public String toString() {
        return "PeripheralInfoForMT{address=" + mDeviceAddress + ", name=" + mName + "}";
    }
}
