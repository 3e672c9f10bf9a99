/*
 * Robolectric tests that drive the app's camera connection through one AppRig per test and check
 * which screen ends up on top and what the CameraStub recorded. Each test starts the stub camera
 * in an app mode and sets the phone's Wi-Fi through rig.host. It then opens the top screen and
 * polls with timeouts for a screen change, a label, an alert or a camera counter. The stub's
 * getters show what the app actually sent, such as the session mode, the phone name, heartbeat and
 * request counts. tearDown closes the rig after every test, whether the test passed or failed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;
import stubs.start.WifiSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Connecting to the camera: the probe of the camera address, the connect sequence, the heartbeat
 * and the loss of the camera, which returns to the top screen; joining the camera's Wi-Fi from the
 * phone's Wi-Fi settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CameraConnectJobTest {

    /**
     * JUnit builds a new instance of this class for each test method, so each test gets its own
     * rig and camera.
     */
    private final AppRig rig = new AppRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void liveViewConnectsAndCameraLossReturnsToTop() throws Exception {
        // Wi-Fi is joined before the top screen opens, so the app already sees the camera's
        // network when it starts.
        final CameraStub camera = rig.startCamera(CameraStub.APP_MODE_REQUEST);
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        MainActivity main = rig.openMainScreen();

        // In request mode nothing connects until the remote button is pressed, and the wait of up
        // to 20 s covers the whole connect sequence.
        rig.tap(main.findViewById(R.id.button_remote));
        assertTrue(rig.waitForTop(RemoteCaptureActivity.class, 20000));
        final CameraManager manager = rig.app.firstCameraManager();
        assertTrue(manager.isConnected());
        assertEquals("live", camera.getSessionMode());
        // The stub stores the name from the app's connect request, which must be the name
        // CameraManager reports for this device.
        assertEquals(CameraManager.getDeviceName(), camera.getPhoneName());
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getHeartbeatCount() >= 1;
            }
        }, 10000));

        // The manager captured before power-off is the same object checked afterwards, so the
        // assertions show that this session ended, not just that a new one is missing. The 50 s
        // limit is the longest wait in this class.
        camera.powerOff();
        assertTrue(rig.waitForTop(MainActivity.class, 50000));
        assertFalse(manager.isConnected());
    }

    @Test
    public void joiningTheCameraWiFiOpensLiveViewByItself() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_LIVEVIEW);
        // Wi-Fi is switched off before the top screen opens, so nothing can connect at start. Only
        // the later join may lead to remote capture, with no tap in between.
        rig.host.wifiOff();
        rig.openMainScreen();
        assertFalse(rig.app.isWiFiConnected());

        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        assertTrue(rig.waitForTop(RemoteCaptureActivity.class, 20000));
        assertEquals("live", camera.getSessionMode());
    }

    @Test
    public void cameraOfAnotherKindIsRefused() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_LIVEVIEW);
        // Changing the stub's identity makes the app find a camera it does not support.
        camera.setIdentity("8.00", "EX", "EX-ZR1", 0);
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        final MainActivity main = rig.openMainScreen();

        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.mesage_label).isShown();
            }
        }, 15000));
        assertEquals(main.getString(R.string.can_t_support_this_camera),
                ((TextView) main.findViewById(R.id.mesage_label)).getText().toString());
        // A null phone name means no connect request was recorded, so the app stopped after
        // reading the identity.
        assertNull(camera.getPhoneName());

        rig.tap(main.findViewById(R.id.button_remote));
        // A later tap on the remote button shows an alert with the same message and leaves the top
        // screen where it was.
        assertEquals(main.getString(R.string.can_t_support_this_camera), AppRig.alertMessage());
        assertTrue(rig.host.top() == main);
    }

    @Test
    public void cameraHeldByAnotherPhoneShowsWhoUsesIt() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_LIVEVIEW);
        // Another phone takes the camera before this app looks for it, so the stub already holds
        // "Other phone".
        connectAnotherPhone(camera.getPort(), "Other phone");
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        final MainActivity main = rig.openMainScreen();

        final View label = main.findViewById(R.id.mesage_label);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label.isShown();
            }
        }, 15000));
        // The label shows the xx_using_camera text formatted with the name the stub reports, and
        // no remote capture opens.
        assertEquals(String.format(main.getString(R.string.xx_using_camera), "Other phone"),
                ((TextView) label).getText().toString());
        assertEquals("Other phone", camera.getPhoneName());
        assertTrue(rig.host.top() == main);
    }

    @Test
    public void leavingTheCameraWiFiEndsLiveView() throws Exception {
        rig.startCamera(CameraStub.APP_MODE_LIVEVIEW);
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        rig.openMainScreen();
        assertTrue(rig.waitForTop(RemoteCaptureActivity.class, 20000));

        // Losing Wi-Fi during live view must return to the top screen within 5 s, with the camera
        // list emptied.
        rig.host.wifiOff();
        assertTrue(rig.waitForTop(MainActivity.class, 5000));
        assertTrue(rig.app.isCameraListEmpty());
        assertFalse(rig.app.isWiFiConnected());
    }

    @Test
    public void mobileDataWithoutAnAccessPointDoesNotLookForTheCamera() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_LIVEVIEW);
        rig.host.wifiDisconnected();
        rig.openMainScreen();
        // A 2 s run with no getApiVersion request on the stub shows that no probe of the camera
        // address was made.
        rig.host.runFor(2000);

        assertFalse(rig.app.isWiFiConnected());
        assertEquals(0, camera.countRequests("getApiVersion"));
    }

    @Test
    public void joiningTheCameraInTheWiFiSettingsAndComingBackConnects() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_REQUEST);
        rig.host.wifiDisconnected();
        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_remote));
        assertTrue(rig.waitForTop(CameraConnectActivity.class, 5000));

        // The Wi-Fi button opens the stub settings screen. The list is the first child of its
        // content view and holds one row per network.
        rig.tap(rig.host.top().findViewById(R.id.buttonWiFi));
        WifiSettingsActivity settings = rig.host.top(WifiSettingsActivity.class);
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Collections.singletonList(AppRig.CAMERA_NAME), AppRig.rows(list));
        Shadows.shadowOf(list).performItemClick(0);
        // Clicking row 0 joins that network, and the row gains the " (Connected)" suffix. Pressing
        // back then resumes the connect screen, which must go on to remote capture.
        assertEquals(Collections.singletonList(AppRig.CAMERA_NAME + " (Connected)"), AppRig.rows(list));
        rig.pressBack();
        assertTrue(rig.waitForTop(RemoteCaptureActivity.class, 20000));
        assertEquals("live", camera.getSessionMode());
    }

    @Test
    public void comingBackFromTheWiFiSettingsOnANetworkWithoutCameraFails() {
        rig.pointAppAt(1);
        // A joined network named "HomeNetwork" has no camera at the address the app is pointed at,
        // so the connect screen stays and its failure alert is awaited.
        rig.host.joinWiFi("HomeNetwork");
        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_remote));
        assertTrue(rig.waitForTop(CameraConnectActivity.class, 5000));

        rig.tap(rig.host.top().findViewById(R.id.buttonWiFi));
        assertTrue(rig.host.top() instanceof WifiSettingsActivity);
        rig.pressBack();
        assertTrue(rig.host.top() instanceof CameraConnectActivity);
        final String failed = main.getString(R.string.fail_to_connect_via_wi_fi);
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed.equals(AppRig.alertMessage());
            }
        }, 20000));
    }

    /** Another phone takes the camera first (its connect request, as the app sends it). */
    private static void connectAnotherPhone(int port, String name) throws Exception {
        // Sends the same request the app sends, so the stub records this name as the camera's
        // current phone. For example, the name "Other phone" gives the body {"name":"Other
        // phone","port":8081}.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/camlink/connect")
                .openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream os = c.getOutputStream();
        os.write(("{\"name\":\"" + name + "\",\"port\":8081}").getBytes(StandardCharsets.UTF_8));
        os.close();
        // The call fails unless the stub answers 200. Closing the input stream ends the exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
