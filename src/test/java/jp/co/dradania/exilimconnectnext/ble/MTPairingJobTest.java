/*
 * Walks the whole motion tracker pairing path by taps, starting from an app with nothing saved.
 * The tracker is switched on before the main screen opens. Each tap goes through the rig, so the
 * next activity is on top before it is looked up. Once the main screen returns, the test checks
 * its views, AppPreferences, the app's connection state and the tracker's status subscription.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.widget.ListView;
import android.widget.TextView;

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
import jp.co.dradania.exilimconnectnext.ui.ConnectToMTViaBleActivity;
import jp.co.dradania.exilimconnectnext.ui.MTPairingActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.SelectToDeviceActivity;
import stubs.ble.MtPeer;
import stubs.ble.StubApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Motion tracker pairing: main screen "pairing" → device choice → the MT found by the BLE scan →
 * the app links up, saves the MT and enables its notifications, and returns to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class MTPairingJobTest {

    /**
     * This is the same address as PairedMtApp.ADDRESS, but it is kept here because this test
     * starts from StubApp with no tracker saved.
     */
    static final String ADDRESS = "00:11:22:33:44:02";

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void pairingSavesTheTrackerAndReturnsToTheMainScreen() {
        rig.pointAppAt(1);
        final MtPeer mt = rig.on(new MtPeer(ADDRESS, "CMT01"));

        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_pairing));
        rig.tap(rig.host.top(SelectToDeviceActivity.class).findViewById(R.id.toMtButton));
        MTPairingActivity pairing = rig.host.top(MTPairingActivity.class);
        assertNotNull(pairing);
        // The tracker pairing screen reuses the camera list's view id for its list.
        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), "CMT01");
        assertNotNull(rig.host.top(ConnectToMTViaBleActivity.class));

        // Up to 20 s is allowed while the connect screen links and saves the tracker.
        assertTrue(rig.waitForTop(MainActivity.class, 20000));
        // The main screen opened at the start is checked again after it resumes; it must now show
        // the paired icon and the tracker's name.
        assertTrue(main.findViewById(R.id.icon_pairing_layout_2a).isShown());
        assertEquals("CMT01", ((TextView) main.findViewById(R.id.text_ssid_2b_mt)).getText().toString());
        List<PeripheralInfoForMT> saved = AppPreferences.getMTBleDeviceInfos(rig.app);
        assertEquals(1, saved.size());
        assertEquals(ADDRESS, saved.get(0).getDeviceAddress());
        assertEquals("CMT01", saved.get(0).getName());
        assertEquals(BluetoothLeClient.ConnectionState.CONNECTED, rig.app.getConnectionStateForMT(ADDRESS));
        // The status subscription can be enabled after the main screen returns, so it is polled
        // rather than asserted once.
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS));
            }
        }, 10000));
    }
}
