package jp.co.dradania.exilimconnectnext.ble;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfoForMT;
import stubs.ble.MtPeer;
import stubs.ble.StubApp;

/** The app paired with the motion tracker MtPeer(ADDRESS, NAME) on an earlier start. */
public class PairedMtApp extends StubApp {

    static final String ADDRESS = "00:11:22:33:44:02";
    static final String NAME = "CMT01";

    @Override
    public void onCreate() {
        List<PeripheralInfoForMT> mts = new ArrayList<>();
        mts.add(new PeripheralInfoForMT(ADDRESS, NAME));
        AppPreferences.setMTBleDeviceInfos(mts, this);
        super.onCreate();
    }

    /** The paired MT (advertising with the trailing space), switched on. */
    static MtPeer mt(BleJobRig rig) {
        MtPeer mt = new MtPeer(ADDRESS, NAME);
        mt.setPaired(true);
        return rig.on(mt);
    }
}
