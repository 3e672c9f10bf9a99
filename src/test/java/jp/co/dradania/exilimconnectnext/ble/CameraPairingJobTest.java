package jp.co.dradania.exilimconnectnext.ble;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ui.ConnectToCameraViaBleActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.PairingActivity;
import jp.co.dradania.exilimconnectnext.ui.SelectToDeviceActivity;
import stubs.ble.CameraPeer;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Camera pairing: main screen "pairing" → device choice → the camera found by the BLE scan → its
 * Wi-Fi credentials read over BLE and saved → the phone joins the camera's Wi-Fi → "pairing
 * completed" and the pairing count.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CameraPairingJobTest {

    static final String SSID = "FR100-334401";

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void pairingSavesTheCameraWiFiAndCountsThePairing() throws Exception {
        CameraStub http = new CameraStub();
        http.setCameraName(SSID);
        http.setCameraAppMode(CameraStub.APP_MODE_REQUEST);
        http.start(0, Files.createTempDirectory("card").toFile());
        rig.keep(http);
        rig.pointAppAt(1);
        CameraPeer camera = rig.on(new CameraPeer("00:11:22:33:44:01", "EX-FR100"));
        camera.setWifi(SSID, "pass1234");

        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_pairing));
        SelectToDeviceActivity select = rig.host.top(SelectToDeviceActivity.class);
        assertNotNull(select);
        rig.tap(select.findViewById(R.id.toCameraButton));
        PairingActivity pairing = rig.host.top(PairingActivity.class);
        assertNotNull(pairing);

        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), "FR100");
        final ConnectToCameraViaBleActivity connect = rig.host.top(ConnectToCameraViaBleActivity.class);
        assertNotNull(connect);
        final TextView title = (TextView) connect.findViewById(R.id.paringTitleTextView);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return connect.getString(R.string.bluetooth_connection_successful).equals(title.getText().toString());
            }
        }, 20000));
        String message = ((TextView) connect.findViewById(R.id.paringMessageTextView)).getText().toString();
        String joining = connect.getString(R.string.connecting_to_wi_fi_message);
        assertEquals(message.indexOf(joining), message.lastIndexOf(joining));
        assertTrue(message, message.startsWith("Connected to " + SSID + ".") && message.endsWith("\n" + joining));
        List<PeripheralInfo> saved = AppPreferences.getBleDeviceInfos(rig.app);
        assertEquals(1, saved.size());
        assertEquals("00:11:22:33:44:01", saved.get(0).getDeviceAddress());
        assertEquals("EX-FR100", saved.get(0).getName());
        assertEquals(SSID, saved.get(0).getSSID());
        assertEquals("pass1234", saved.get(0).getPassword());

        // The phone joins the camera's access point, where the camera answers.
        rig.pointAppAt(http.getPort());
        rig.host.joinWiFi(SSID);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BleJobRig.alert() != null;
            }
        }, 20000));
        assertEquals(connect.getString(R.string.pairing_completed), BleJobRig.alertTitle());
        assertEquals(String.format(connect.getString(R.string.fmt_succeed_to_connect_via_wi_fi), SSID),
                BleJobRig.alertMessage());
        assertEquals(1, AppPreferences.getParingCount(rig.app));
    }
}
