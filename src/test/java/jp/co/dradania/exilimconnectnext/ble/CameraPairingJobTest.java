/*
 * Drives camera pairing through the UI twice, using BleJobRig's taps and waits, with a fresh
 * camera HTTP stub and a CameraPeer for each pass. pair() starts on the main screen and returns to
 * it, so the second pass runs on top of the first pairing's saved state. Its count argument
 * expects the pairing count to be 1 and then 2. After each pass, the last saved BLE device must be
 * the camera just paired, with its address, SSID and password.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.content.DialogInterface;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ui.ConnectToCameraViaBleActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.PairingActivity;
import jp.co.dradania.exilimconnectnext.ui.SelectToDeviceActivity;
import stubs.ble.CameraPeer;
import stubs.ble.StubApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Camera pairing: main screen "pairing" → device choice → the camera found by the BLE scan → its
 * Wi-Fi credentials read over BLE and saved → the app has the phone join the camera's Wi-Fi →
 * "pairing completed" and the pairing count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CameraPairingJobTest {

    /** The Wi-Fi password of the camera stand-in's access point. */
    static final String PASSWORD = "12345678";

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void pairingTwoCamerasInTurnJoinsEachCameraWiFiAndCountsThePairings() throws Exception {
        // Opens with terms and introduction already accepted, so the main screen comes straight
        // up.
        rig.openMainScreen();
        pair("00:11:22:33:44:01", "EX-FR100", "FR100-334401", 1);
        // A second camera with a different address, name and SSID, so the checks below can tell it
        // apart from the first.
        pair("00:11:22:33:44:05", "EX-FR200", "FR200-334405", 2);
    }

    /** Pairs a camera switched on with its access point, from the main screen back to it. */
    private void pair(String address, String name, final String ssid, int count) throws Exception {
        // startCamera also points the app's camera address at this stub's port, so the Wi-Fi step
        // reaches the camera being paired.
        rig.startCamera(ssid);
        CameraPeer camera = rig.on(new CameraPeer(address, name));
        // The credentials the app reads over BLE and must save.
        camera.setWifi(ssid, PASSWORD);

        rig.tap(rig.host.top(MainActivity.class).findViewById(R.id.button_pairing));
        SelectToDeviceActivity select = rig.host.top(SelectToDeviceActivity.class);
        assertNotNull(select);
        rig.tap(select.findViewById(R.id.toCameraButton));
        PairingActivity pairing = rig.host.top(PairingActivity.class);
        assertNotNull(pairing);

        // The scan list shows the name without its first three characters, for example "EX-FR100"
        // becomes "FR100"; tapRow waits up to 15 s for the row.
        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), name.substring(3));
        ConnectToCameraViaBleActivity connect = rig.host.top(ConnectToCameraViaBleActivity.class);
        assertNotNull(connect);
        // Up to 20 s for the credential read, saving and Wi-Fi join to end in the "pairing
        // completed" alert.
        assertTrue(rig.waitForAlertTitle(connect.getString(R.string.pairing_completed), 20000));
        String message = BleJobRig.texts(connect.findViewById(R.id.paringMessageTextView));
        String joining = connect.getString(R.string.connecting_to_wi_fi_message);
        // The actual text is also the failure message, so a mismatch shows what the screen said.
        assertEquals(message, "Connected to " + ssid + ".\n" + joining, message);
        assertEquals(String.format(connect.getString(R.string.fmt_succeed_to_connect_via_wi_fi), ssid),
                BleJobRig.alertMessage());
        assertEquals(ssid, rig.app.getConnectedSSID());
        // After the n-th pairing the count is n.
        assertEquals(count, AppPreferences.getParingCount(rig.app));
        List<PeripheralInfo> saved = AppPreferences.getBleDeviceInfos(rig.app);
        // The newest camera is the last entry of the saved list.
        assertEquals(address, saved.get(saved.size() - 1).getDeviceAddress());
        assertEquals(ssid, saved.get(saved.size() - 1).getSSID());
        assertEquals(PASSWORD, saved.get(saved.size() - 1).getPassword());

        // The positive button closes the alert and should lead back to the main screen.
        rig.tap(BleJobRig.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(rig.waitForTop(MainActivity.class, 5000));
        // The same 1700 ms openMainScreen waits after launch, letting the main screen settle
        // before the next pass taps its pairing button.
        rig.host.runFor(1700);
    }
}
