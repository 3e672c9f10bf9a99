/*
 * Checks two link rules for a camera already paired in PairedCameraApp. Each test takes its camera
 * peer from PairedCameraApp.camera(rig) and polls through the shared BleJobRig. After each test,
 * rig.close() drops the saved devices and switches the peers off.
 */
package jp.co.dradania.exilimconnectnext.ble;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider;
import stubs.ble.CameraPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the link to a paired camera: a camera that no longer knows the phone is unpaired, and a
 * capture time without a current location is not logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedCameraApp.class)
public class CameraLinkRulesTest {

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void cameraAdvertisingForPairingAgainIsUnpaired() {
        CameraPeer camera = PairedCameraApp.camera(rig);
        camera.startPairingMode();

        // Polls up to 15 s for the saved BLE device list to be empty.
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getBleDeviceInfos(rig.app).isEmpty();
            }
        }, 15000));
        // Zero links means the app unpaired the camera without ever connecting to it.
        assertEquals(0, camera.getLinkCount());
        assertTrue(!rig.app.hasPairingCamera());
    }

    @Test
    public void captureTimeWithoutLocationIsNotLogged() {
        CameraPeer camera = PairedCameraApp.camera(rig);
        // Waits for the first link with the capture-time notification enabled and the connection
        // in the CONNECTED state.
        assertTrue(rig.waitLinked(camera, UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME), 1));

        assertTrue(camera.sendImageCaptureTime(1797506544L));
        // No location updates are started or simulated, so the app has no current location; one
        // second lets the notification be handled before the empty-table check.
        rig.host.runFor(1000);
        assertEquals(0, rig.app.getContentResolver().query(GeoTagProvider.GeoTagColumns.CONTENT_URI, null, null, null, null).getCount());
    }
}
