package jp.co.dradania.exilimconnectnext.ble;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.testing.CameraManagersSeen;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.SelectToDeviceActivity;
import stubs.ble.BlePeer;
import stubs.ble.CameraPeer;
import stubs.camera.CameraStub;
import stubs.start.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * What the BLE job tests share: the app (StubApp, see @Config), the Android host, the BLE peers
 * and the camera's HTTP stand-in they switch on, the user's taps and the cleanup.
 */
class BleJobRig {

    final App app = (App) RuntimeEnvironment.getApplication();
    final AndroidHost host = new AndroidHost(app);
    private final List<BlePeer> mPeers = new ArrayList<BlePeer>();
    private final List<CameraStub> mCameras = new ArrayList<CameraStub>();
    private final CameraManagersSeen mManagers = new CameraManagersSeen(app);

    <T extends BlePeer> T on(T peer) {
        mPeers.add(peer);
        peer.powerOn();
        return peer;
    }

    /** The camera's Wi-Fi side switched on in "request" mode, its access point ssid, the app pointed at it. */
    CameraStub startCamera(String ssid) throws IOException {
        CameraStub camera = new CameraStub();
        camera.setCameraName(ssid);
        camera.setCameraAppMode(CameraStub.APP_MODE_REQUEST);
        camera.start(0, Files.createTempDirectory("card").toFile());
        mCameras.add(camera);
        pointAppAt(camera.getPort());
        return camera;
    }

    /** The camera address setting; port 1 when nothing should answer. */
    void pointAppAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("camera_ip", "127.0.0.1").putInt("camera_port", port).commit();
    }

    /** Opens the app after an earlier start (terms and introduction done). */
    MainActivity openMainScreen() {
        AppPreferences.setTermsOfUseAccepted(true, app);
        AppPreferences.setIntroductionAccepted(true, app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        MainActivity main = host.launch(MainActivity.class);
        host.runFor(1700);
        return main;
    }

    /** Main screen "pairing", then the device kind (R.id.toCameraButton or R.id.toMtButton). */
    <T> T openPairing(int kindButton, Class<T> pairingClass) {
        MainActivity main = openMainScreen();
        tap(main.findViewById(R.id.button_pairing));
        tap(host.top(SelectToDeviceActivity.class).findViewById(kindButton));
        T pairing = pairingClass.cast(host.top());
        assertTrue(pairing != null);
        return pairing;
    }

    void tap(View v) {
        assertTrue("tappable: " + v, v != null && v.isShown() && v.isEnabled());
        v.performClick();
        host.step();
    }

    /** Waits until the list shows a row with text. */
    boolean waitForRow(final ListView list, final String text) {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowOf(list, text) >= 0;
            }
        }, 15000);
    }

    /** Taps the row of the list that shows text. */
    void tapRow(final ListView list, final String text) {
        assertTrue("a row \"" + text + "\"", waitForRow(list, text));
        int position = rowOf(list, text);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        host.step();
    }

    static int rowOf(ListView list, String text) {
        if (list.getAdapter() == null) {
            return -1;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(texts(list.getAdapter().getView(i, null, list)))) {
                return i;
            }
        }
        return -1;
    }

    /** The first text of a row. */
    static String texts(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = texts(g.getChildAt(i));
                if (t != null && !t.isEmpty()) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The alert in front, or null. */
    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d instanceof AlertDialog && d.isShowing()) ? (AlertDialog) d : null;
    }

    static String alertTitle() {
        AlertDialog a = alert();
        CharSequence t = (a == null) ? null : Shadows.shadowOf(a).getTitle();
        return (t == null) ? null : t.toString();
    }

    static String alertMessage() {
        AlertDialog a = alert();
        CharSequence t = (a == null) ? null : Shadows.shadowOf(a).getMessage();
        return (t == null) ? null : t.toString();
    }

    /** Also notes each camera manager the app has, for close(). */
    boolean waitFor(Callable<Boolean> condition, long ms) {
        return host.runUntil(mManagers.noting(condition), ms);
    }

    /** Waits until the alert in front has this title. */
    boolean waitForAlertTitle(final String title, long ms) {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(alertTitle());
            }
        }, ms);
    }

    boolean waitForTop(final Class<?> activityClass, long ms) {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activityClass.isInstance(host.top());
            }
        }, ms);
    }

    /** Waits until the app has linked to the camera the links-th time and enabled this indication. */
    boolean waitLinked(final CameraPeer camera, final UUID indication, final int links) {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.getLinkCount() == links && camera.isNotificationEnabled(indication)
                        && app.getConnectionState(camera.getAddress()) == BluetoothLeClient.ConnectionState.CONNECTED;
            }
        }, 30000);
    }

    /**
     * Ends the test's BLE work before the next test's app starts (the app's timers and scans run on
     * real threads and would reach it): the saved devices are dropped, so nothing reconnects, the
     * peers go off and pending timers run out.
     */
    void close() {
        if (app.getBleAddressList() != null) {
            for (String address : app.getBleAddressList()) {
                app.stopConnectToPeripheral(address, true);
            }
            for (String address : app.getMTBleAddressList()) {
                app.stopConnectToPeripheralForMT(address, true);
            }
        }
        for (BlePeer peer : mPeers) {
            peer.shutdown();
        }
        host.runFor(1000);
        host.close();
        CameraManager m;
        for (int i = 0; i < 10 && (m = app.firstCameraManager()) != null; i++) {
            m.cleanup();
            app.removeCameraManager(m);
            host.runFor(200);
        }
        mManagers.endAll();
        app.onTerminate();
        for (CameraStub camera : mCameras) {
            camera.stop();
        }
    }
}
