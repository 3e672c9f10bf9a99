package jp.co.dradania.exilimconnectnext.camera;

import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.Map;

/**
 * Where a camera found by the probe can be reached: its service name, IP address and HTTP port,
 * plus the series (TXT "TYP") and model (TXT "MDL") it reported. Travels in Intent extras.
 */
public class CameraAddressInfo implements Parcelable {

    // === CONSTANT ===
    private static final String ATTR_SERIES = "TYP";
    private static final String ATTR_MODEL = "MDL";
    private static final String ATTR_MAC_ADDRESS = "MAC";

    // === INSTANCE ===
    private final String mCameraName;
    private final String mAddress;
    private final int mPort;
    private final String mSeriesName;
    private final String mModelName;
    private final String mMacAddress;

    private CameraAddressInfo(String cameraName, String address, int port, String seriesName, String modelName, String macAddress) {
        mCameraName = cameraName;
        mAddress = address;
        mPort = port;
        mSeriesName = seriesName;
        mModelName = modelName;
        mMacAddress = (macAddress != null) ? macAddress : "";
    }

    /**
     * Builds the info from a resolved service. Returns null when the service has no host.
     *
     * @param serviceInfo resolved service (host and port set)
     * @param attributes  TXT attributes, may be null
     */
    public static CameraAddressInfo createFromNsdServiceInfo(NsdServiceInfo serviceInfo, Map<String, String> attributes) {
        if (serviceInfo == null) {
            return null;
        }
        InetAddress host = serviceInfo.getHost();
        if (host == null) {
            return null;
        }
        String series = null;
        String model = null;
        String mac = null;
        if (attributes != null) {
            series = attributes.get(ATTR_SERIES);
            model = attributes.get(ATTR_MODEL);
            mac = attributes.get(ATTR_MAC_ADDRESS);
        }
        return new CameraAddressInfo(serviceInfo.getServiceName(), host.getHostAddress(), serviceInfo.getPort(),
                series, model, mac);
    }

    // === getter ===
    public String getCameraName() {
        return mCameraName;
    }

    /**
     * IP address (literal) of the camera.
     */
    public String getAddress() {
        return mAddress;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Series name (TXT "TYP"); null when the camera did not report one.
     */
    public String getSeriesName() {
        return mSeriesName;
    }

    /**
     * MAC address from the TXT attribute "MAC"; "" when not reported. Never null.
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    // === comparison ===
    public boolean isEqualAddressInfo(CameraAddressInfo other) {
        if (other == null) {
            return false;
        }
        return equalsString(mCameraName, other.mCameraName)
                && equalsString(mAddress, other.mAddress)
                && mPort == other.mPort;
    }

    public boolean isEqualWithCameraName(String cameraName) {
        return equalsString(mCameraName, cameraName);
    }

    public boolean isEqualWithHostAddress(String hostAddress) {
        return mAddress != null && mAddress.equals(hostAddress);
    }

    private static boolean equalsString(String lhs, String rhs) {
        return (lhs == null) ? (rhs == null) : lhs.equals(rhs);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mCameraName + ", " + mAddress + ":" + mPort
                + ", " + mSeriesName + ", " + mModelName + "]";
    }

    // === Parcelable ===
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCameraName);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeString(mSeriesName);
        dest.writeString(mModelName);
        dest.writeString(mMacAddress);
    }

    public static final Parcelable.Creator<CameraAddressInfo> CREATOR = new Parcelable.Creator<CameraAddressInfo>() {
        @Override
        public CameraAddressInfo createFromParcel(Parcel source) {
            String cameraName = source.readString();
            String address = source.readString();
            int port = source.readInt();
            String seriesName = source.readString();
            String modelName = source.readString();
            String macAddress = source.readString();
            return new CameraAddressInfo(cameraName, address, port, seriesName, modelName, macAddress);
        }

        @Override
        public CameraAddressInfo[] newArray(int size) {
            return new CameraAddressInfo[size];
        }
    };
}
