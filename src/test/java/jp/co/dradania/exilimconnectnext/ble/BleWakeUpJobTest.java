package jp.co.dradania.exilimconnectnext.ble;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.RemoteCaptureActivity;
import stubs.ble.BlePeer;
import stubs.ble.CameraPeer;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A paired camera: the app links up with it by itself and again after the link is lost, wakes it
 * for remote shooting and joins its Wi-Fi when the camera asks, and logs the location at the
 * camera's capture times.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PairedCameraApp.class)
public class BleWakeUpJobTest {

    static final UUID CONNECTION_REQUEST_BY_SERVER = UUID.fromString(CameraGattAttributes.CONNECTION_REQUEST_BY_SERVER);
    static final UUID IMAGE_CAPTURE_TIME = UUID.fromString(CameraGattAttributes.NOTIFY_GET_LOCATION_IMAGE_CAPTURE_TIME);

    private final BleJobRig rig = new BleJobRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void cameraReconnectsAfterLinkLossAndRemoteShootingWakesItIntoLiveView() throws Exception {
        // The paired camera is asleep (its access point off, its BLE side on) and the phone is on no
        // access point.
        final CameraStub http = rig.startCamera(PairedCameraApp.SSID);
        http.powerOff();
        rig.host.wifiDisconnected();
        final CameraPeer camera = PairedCameraApp.camera(rig);
        MainActivity main = rig.openMainScreen();
        assertTrue(rig.waitLinked(camera, CONNECTION_REQUEST_BY_SERVER, 1));

        camera.dropLink(BlePeer.STATUS_CONNECTION_TIMEOUT);
        assertTrue(rig.waitLinked(camera, CONNECTION_REQUEST_BY_SERVER, 2));

        // "Remote shooting" wakes the camera, which asks the phone to join its access point; twice.
        final View remote = main.findViewById(R.id.button_remote);
        for (int i = 0; i < 2; i++) {
            // The main screen is in front with its buttons on (after its resume delay).
            assertTrue(rig.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rig.host.top() instanceof MainActivity && remote.isEnabled();
                }
            }, 10000));
            rig.tap(remote);
            assertTrue(rig.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return rig.host.top() instanceof RemoteCaptureActivity
                            && PairedCameraApp.SSID.equals(rig.app.getConnectedSSID())
                            && "live".equals(http.getSessionMode());
                }
            }, 20000));
            // Back to the main screen; the camera falls asleep and the phone leaves its access point
            // before the screen's resume delay ends.
            rig.host.top().onBackPressed();
            assertTrue(rig.waitForTop(MainActivity.class, 10000));
            http.powerOff();
            rig.host.wifiDisconnected();
        }
    }

    @Test
    public void captureTimeFromTheCameraLogsTheCurrentLocation() {
        LocationManager lm = (LocationManager) rig.app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLm = Shadows.shadowOf(lm);
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Location updates running (the golf screens never start them; the other flavours do).
        rig.app.getLocationUpdater().start();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        here.setTime(System.currentTimeMillis());
        shadowLm.simulateLocation(here);
        rig.host.step();

        CameraPeer camera = PairedCameraApp.camera(rig);
        assertTrue(rig.waitLinked(camera, IMAGE_CAPTURE_TIME, 1));
        assertTrue(camera.sendImageCaptureTime(1797506544L));
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.app.getGeoTagMgr().getLocationWithImageCaptureTime(1797506544L) != null;
            }
        }, 5000));
        Cursor c = rig.app.getContentResolver().query(GeoTagProvider.GeoTagColumns.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(1797506544L, c.getLong(c.getColumnIndexOrThrow(GeoTagProvider.GeoTagColumns.IMAGE_CAPTURE_TIME)));
        assertEquals(35.5, c.getDouble(c.getColumnIndexOrThrow(GeoTagProvider.GeoTagColumns.LATITUDE)), 1e-9);
        assertEquals(139.25, c.getDouble(c.getColumnIndexOrThrow(GeoTagProvider.GeoTagColumns.LONGITUDE)), 1e-9);
        c.close();
    }
}
