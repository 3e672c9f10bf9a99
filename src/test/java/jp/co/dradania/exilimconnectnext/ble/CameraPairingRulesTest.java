/*
 * Drives the camera pairing screens under Robolectric through a BleJobRig. Each test places BLE
 * peers with rig.on, opens the pairing screen with rig.openPairing, and polls with the rig's wait
 * helpers for a row, an alert or the top activity. It then checks what AppPreferences saved.
 * tearDown closes the rig after every test, so peers and screens do not carry over. One test runs
 * under PairedCameraApp so that it starts with a camera already saved.
 */
package jp.co.dradania.exilimconnectnext.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ui.ConnectToCameraViaBleActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.PairingActivity;
import stubs.ble.BleStubs;
import stubs.ble.CameraPeer;
import stubs.ble.MtPeer;
import stubs.ble.StubApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of camera pairing: which devices the list offers, Bluetooth switched off, a camera lost
 * while linking, and a new camera taking the place of the saved one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CameraPairingRulesTest {

    /**
     * Holds the app, the activity host and the peers the test places; a new rig is built for each
     * test instance.
     */
    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void listOffersOnlyCamerasWaitingForPairing() {
        rig.pointAppAt(1);
        // Four peers are placed and only this unpaired camera should be offered. The camera marked
        // paired, the motion tracker and the camera peer advertising a non-camera name are all
        // expected to stay out of the list.
        rig.on(new CameraPeer("00:11:22:33:44:01", "EX-FR100"));
        CameraPeer pairedElsewhere = new CameraPeer("00:11:22:33:44:03", "EX-ZR200");
        pairedElsewhere.setPaired(true);
        rig.on(pairedElsewhere);
        rig.on(new MtPeer("00:11:22:33:44:02", "CMT01"));
        rig.on(new CameraPeer("00:11:22:33:44:04", "GPS-LOGGER"));

        PairingActivity pairing = rig.openPairing(R.id.toCameraButton, PairingActivity.class);
        final ListView list = (ListView) pairing.findViewById(R.id.camerasListView);
        assertTrue(rig.waitForRow(list, "FR100"));
        // Another second runs after the first row shows, so the other peers' advertisements have
        // time to arrive. A count of 1 then means they were left out, not that they were not yet
        // seen.
        rig.host.runFor(1000);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOnAndRefusingClosesPairing() {
        rig.pointAppAt(1);
        // With the adapter reported off, opening pairing is expected to ask the system to switch
        // Bluetooth on.
        BleStubs.setBluetoothEnabled(false);
        PairingActivity pairing = rig.openPairing(R.id.toCameraButton, PairingActivity.class);
        rig.host.runFor(2000);

        List<Intent> asked = rig.host.getExternalIntents();
        // The most recent outside intent must be the enable request. The cancel result is
        // delivered as the answer to that same intent, and the main screen must then come back on
        // top.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.get(asked.size() - 1).getAction());
        Shadows.shadowOf(pairing).receiveResult(asked.get(asked.size() - 1), Activity.RESULT_CANCELED, null);
        assertTrue(rig.waitForTop(MainActivity.class, 3000));
    }

    @Test
    public void cameraLostWhileLinkingShowsTheBluetoothError() {
        rig.pointAppAt(1);
        CameraPeer camera = rig.on(new CameraPeer("00:11:22:33:44:01", "EX-FR100"));
        // The connect failure is held back 500 ms. The camera is switched off after its row is
        // listed but before the tap, so the loss falls during linking rather than during the scan.
        camera.setConnectFailDelayMs(500);
        PairingActivity pairing = rig.openPairing(R.id.toCameraButton, PairingActivity.class);
        final ListView list = (ListView) pairing.findViewById(R.id.camerasListView);
        assertTrue(rig.waitForRow(list, "FR100"));
        camera.powerOff();
        rig.tapRow(list, "FR100");

        assertTrue(rig.waitForAlertTitle(pairing.getString(R.string.connection_failed), 10000));
        assertEquals(pairing.getString(R.string.fatal_bluetooth_error_message), BleJobRig.alertMessage());
        rig.tap(BleJobRig.alert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(rig.waitForTop(MainActivity.class, 3000));
        // Confirming the error must lead back to the main screen without the failed camera having
        // been saved.
        assertTrue(AppPreferences.getBleDeviceInfos(rig.app).isEmpty());
    }

    @Test
    public void passwordTheAccessPointRefusesLeavesThePhoneOffItsWiFi() throws Exception {
        // The access point runs as FR100-334401, but the camera hands out another password, so the
        // failure is expected at the Wi-Fi step; the 40 s wait covers that join attempt.
        rig.startCamera("FR100-334401");
        CameraPeer camera = rig.on(new CameraPeer("00:11:22:33:44:01", "EX-FR100"));
        camera.setWifi("FR100-334401", "not-its-password");

        PairingActivity pairing = rig.openPairing(R.id.toCameraButton, PairingActivity.class);
        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), "FR100");
        assertTrue(rig.waitForAlertTitle(pairing.getString(R.string.connection_failed), 40000));
        assertEquals(pairing.getString(R.string.fail_to_connect_via_wi_fi), BleJobRig.alertMessage());
        // After the failure the phone must not be left on the camera's network, and the pairing
        // count stays 0.
        assertNotEquals("FR100-334401", rig.app.getConnectedSSID());
        assertEquals(0, AppPreferences.getParingCount(rig.app));
    }

    @Test
    @Config(application = PairedCameraApp.class)
    public void newCameraTakesThePlaceOfTheSavedOne() {
        rig.pointAppAt(1);
        // PairedCameraApp has already saved EX-FR100 at address ...:01, and this different camera
        // at ...:03 is paired instead.
        CameraPeer camera = rig.on(new CameraPeer("00:11:22:33:44:03", "EX-ZR200"));
        camera.setWifi("ZR200-334403", "zr200pwd");

        PairingActivity pairing = rig.openPairing(R.id.toCameraButton, PairingActivity.class);
        rig.tapRow((ListView) pairing.findViewById(R.id.camerasListView), "ZR200");
        // The credentials are read: the screen names the camera's access point.
        final ConnectToCameraViaBleActivity connect = rig.host.top(ConnectToCameraViaBleActivity.class);
        final String named = String.format(connect.getString(R.string.fmt_message_bluetooth_connection_successful_short), "ZR200-334403");
        // Waits up to 20 s for the message to start with the success text naming ZR200-334403.
        // This shows that the SSID reached the app over BLE.
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BleJobRig.texts(connect.findViewById(R.id.paringMessageTextView)).startsWith(named);
            }
        }, 20000));

        // Exactly one entry, holding the new address and SSID, means the earlier camera was
        // replaced, not kept alongside.
        List<PeripheralInfo> saved = AppPreferences.getBleDeviceInfos(rig.app);
        assertEquals(1, saved.size());
        assertEquals("00:11:22:33:44:03", saved.get(0).getDeviceAddress());
        assertEquals("ZR200-334403", saved.get(0).getSSID());
    }
}
