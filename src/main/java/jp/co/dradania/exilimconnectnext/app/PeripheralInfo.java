package jp.co.dradania.exilimconnectnext.app;

/**
 * A paired camera: its BLE address and name, and the Wi-Fi access point credentials it sent at
 * pairing.
 *
 * Two instances are equal when their device addresses are equal. The password is left out of
 * equals and hashCode because it is changed in place while the object sits in a HashSet.
 */
public class PeripheralInfo {

    private final String mDeviceAddress;
    private final String mName;
    private final String mSSID;
    private String mPassword;

    public PeripheralInfo(String deviceAddress, String name, String ssid, String password) {
        mDeviceAddress = deviceAddress;
        mName = name;
        mSSID = ssid;
        mPassword = password;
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

    public String getSSID() {
        return mSSID;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * The name shown to the user and compared with the connected SSID: the SSID when there is
     * one, else the trimmed BLE name ("" when both are missing).
     */
    public String getDisplayName() {
        if (mSSID != null && !mSSID.isEmpty()) {
            return mSSID;
        }
        return (mName != null) ? mName.trim() : "";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeripheralInfo)) {
            return false;
        }
        PeripheralInfo other = (PeripheralInfo) o;
        return (mDeviceAddress == null) ? (other.mDeviceAddress == null) : mDeviceAddress.equals(other.mDeviceAddress);
    }

    @Override
    public int hashCode() {
        return (mDeviceAddress == null) ? 0 : mDeviceAddress.hashCode();
    }

    @Override
    public String toString() {
        // The password is not written to logs.
        return "PeripheralInfo{address=" + mDeviceAddress + ", name=" + mName + ", ssid=" + mSSID
                + ", password=" + ((mPassword == null) ? "null" : "***") + "}";
    }
}
