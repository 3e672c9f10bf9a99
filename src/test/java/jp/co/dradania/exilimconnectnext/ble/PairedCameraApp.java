package jp.co.dradania.exilimconnectnext.ble;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import stubs.ble.CameraPeer;
import stubs.ble.StubApp;

/** The app paired with the camera CameraPeer(ADDRESS, NAME) on an earlier start. */
public class PairedCameraApp extends StubApp {

    static final String ADDRESS = "00:11:22:33:44:01";
    static final String NAME = "EX-FR100";
    static final String SSID = "FR100-334401";
    /** The Wi-Fi password of the camera stand-in's access point. */
    static final String PASSWORD = "12345678";

    @Override
    public void onCreate() {
        List<PeripheralInfo> cameras = new ArrayList<>();
        cameras.add(new PeripheralInfo(ADDRESS, NAME, SSID, PASSWORD));
        AppPreferences.setBleDeviceInfos(cameras, this);
        super.onCreate();
    }

    /** The paired camera (advertising with the trailing space), switched on. */
    static CameraPeer camera(BleJobRig rig) {
        CameraPeer camera = new CameraPeer(ADDRESS, NAME);
        camera.setWifi(SSID, PASSWORD);
        camera.setPaired(true);
        return rig.on(camera);
    }
}
