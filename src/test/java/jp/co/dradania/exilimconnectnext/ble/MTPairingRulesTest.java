/*
 * Covers the tracker pairing and link rules. The first two tests go through the pairing screen,
 * one from an empty StubApp and one from PairedMtApp with CMT01 saved. The last two never open
 * that screen: they only switch the saved tracker on, then poll AppPreferences, the app and the
 * tracker's link count. waitLinked counts links, so a relink can be told from the first link.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfoForMT;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.ui.MTPairingActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import stubs.ble.BlePeer;
import stubs.ble.CameraPeer;
import stubs.ble.MtPeer;
import stubs.ble.StubApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of motion tracker pairing and link: which devices the list offers, a tracker paired with
 * another phone, a new tracker taking the place of the saved one, a saved tracker that forgot the
 * phone, and a lost link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class MTPairingRulesTest {

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void listOffersTrackersAndRefusesOnePairedElsewhere() {
        rig.pointAppAt(1);
        rig.on(new MtPeer("00:11:22:33:44:02", "CMT01"));
        // A tracker marked paired advertises its name with a trailing space, which is why its row
        // is looked up as "CMT02 ".
        MtPeer pairedElsewhere = new MtPeer("00:11:22:33:44:05", "CMT02");
        pairedElsewhere.setPaired(true);
        rig.on(pairedElsewhere);
        rig.on(new CameraPeer("00:11:22:33:44:01", "EX-FR100"));

        final MTPairingActivity pairing = rig.openPairing(R.id.toMtButton, MTPairingActivity.class);
        final ListView list = (ListView) pairing.findViewById(R.id.camerasListView);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BleJobRig.rowOf(list, "CMT01") >= 0 && BleJobRig.rowOf(list, "CMT02 ") >= 0;
            }
        }, 15000));
        // One more second runs after both rows show, so a camera row would have had time to
        // appear; exactly 2 rows means the camera was left out.
        rig.host.runFor(1000);
        assertEquals(2, list.getAdapter().getCount());

        // Tapping the tracker paired elsewhere only shows the cancel message. Pairing stays on
        // top, and the peer's link count stays 0, so no connection was tried.
        rig.tapRow(list, "CMT02 ");
        assertEquals(pairing.getString(R.string.cancel_ble_connection_mt_message), BleJobRig.alertMessage());
        assertTrue(rig.host.top() == pairing);
        assertEquals(0, pairedElsewhere.getLinkCount());
    }

    @Test
    @Config(application = PairedMtApp.class)
    public void newTrackerTakesThePlaceOfTheSavedOne() {
        rig.pointAppAt(1);
        // PairedMtApp has CMT01 saved, and after pairing CMT03 only CMT03's address may remain.
        rig.on(new MtPeer("00:11:22:33:44:06", "CMT03"));

        MTPairingActivity pairing = rig.openPairing(R.id.toMtButton, MTPairingActivity.class);
        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), "CMT03");
        assertTrue(rig.waitForTop(MainActivity.class, 20000));

        List<PeripheralInfoForMT> saved = AppPreferences.getMTBleDeviceInfos(rig.app);
        assertEquals(1, saved.size());
        assertEquals("00:11:22:33:44:06", saved.get(0).getDeviceAddress());
    }

    @Test
    @Config(application = PairedMtApp.class)
    public void trackerAdvertisingForPairingAgainIsUnpaired() {
        MtPeer mt = PairedMtApp.mt(rig);
        // The saved tracker starts advertising for pairing. The app is expected to drop it from
        // the saved list without linking, which leaves hasPairingMT false.
        mt.startPairingMode();

        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getMTBleDeviceInfos(rig.app).isEmpty();
            }
        }, 15000));
        assertEquals(0, mt.getLinkCount());
        assertTrue(!rig.app.hasPairingMT());
    }

    @Test
    @Config(application = PairedMtApp.class)
    public void trackerLinksAgainAfterLinkLoss() {
        final MtPeer mt = PairedMtApp.mt(rig);
        assertTrue(waitLinked(mt, 1));
        // After the first full link, the tracker drops it with the connection-timeout status.
        // waitLinked(mt, 2) then needs a second link, the subscription again and the connected
        // state.
        mt.dropLink(BlePeer.STATUS_CONNECTION_TIMEOUT);
        assertTrue(waitLinked(mt, 2));
    }

    /**
     * Polls for up to 30 s until the tracker has been linked exactly `links` times, its status
     * subscription is on and the app reports it connected. A count above `links` also fails, so
     * extra relinks are caught.
     */
    private boolean waitLinked(final MtPeer mt, final int links) {
        return rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mt.getLinkCount() == links && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS))
                        && rig.app.getConnectionStateForMT(PairedMtApp.ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED;
            }
        }, 30000);
    }
}
