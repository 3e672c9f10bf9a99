package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfoForMT;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.service.NetworkStateCheckerService;
import stubs.ble.BleStubs;
import stubs.ble.CameraPeer;
import stubs.ble.MtPeer;
import stubs.camera.CameraStub;
import stubs.start.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper (MT jobs): an app paired earlier with the motion tracker stand-in (saved as the
 * pairing saves it), the tracker switched on and connected by the app, and the screens a test
 * opens, closed at the end.
 */
public class MTJobRig {

    public static final String MT_ADDRESS = "00:11:22:33:44:02";
    public static final String MT_NAME = "CMT01";

    /** The app with the MT paired before it starts. */
    public static class PairedMtApp extends stubs.ble.StubApp {
        @Override
        public void onCreate() {
            List<PeripheralInfoForMT> mts = new ArrayList<>();
            mts.add(new PeripheralInfoForMT(MT_ADDRESS, MT_NAME));
            AppPreferences.setMTBleDeviceInfos(mts, this);
            super.onCreate();
        }
    }

    /** The camera: its access point, BLE address and advertised name. */
    public static final String CAMERA_SSID = "SA10G-STUB01";
    public static final String CAMERA_PASSWORD = "12345678";
    public static final String CAMERA_BLE_ADDRESS = "00:11:22:33:44:01";
    public static final String CAMERA_BLE_NAME = "EX-SA10G";

    /** The app with the MT and the camera (BLE, with its Wi-Fi credentials) paired before it starts. */
    public static class PairedMtAndCameraApp extends PairedMtApp {
        @Override
        public void onCreate() {
            List<PeripheralInfo> cameras = new ArrayList<>();
            cameras.add(new PeripheralInfo(CAMERA_BLE_ADDRESS, CAMERA_BLE_NAME, CAMERA_SSID, CAMERA_PASSWORD));
            AppPreferences.setBleDeviceInfos(cameras, this);
            super.onCreate();
        }
    }

    public final App app;
    public final MtPeer mt;
    public CameraStub camera;
    public CameraPeer cameraBle;
    public File cardDir;
    /** The phone's storage (the host's, mounted when the app starts). */
    public File phoneDir;
    private ServiceController<NetworkStateCheckerService> mNetworkChecker;
    private ServerSocket mPhonePort;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final List<ActivityController<?>> mPaused = new ArrayList<>();

    public MTJobRig() {
        if (System.getProperty("mt.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        app = (App) RuntimeEnvironment.getApplication();
        mt = new MtPeer(MT_ADDRESS, MT_NAME);
        mt.setPaired(true);
    }

    /** Switches the MT on and waits until the app has connected it and enabled its notifications. */
    public MTJobRig connect() {
        mt.powerOn();
        assertTrue("MT not connected", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getConnectionStateForMT(MT_ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.SWING_DATA))
                        && mt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS));
            }
        }, 30000));
        return this;
    }

    /**
     * Switches the camera on: its BLE side (paired, connected by the app) and its Wi-Fi side (the
     * HTTP stand-in on 127.0.0.1 with an empty card, the phone's Wi-Fi on); joinCameraWifi joins
     * its access point.
     */
    public MTJobRig startCamera() throws IOException {
        cardDir = Files.createTempDirectory("card").toFile();
        phoneDir = Environment.getExternalStorageDirectory();
        holdPhonePort();
        camera = new CameraStub();
        camera.setCameraName(CAMERA_SSID);
        camera.start(0, cardDir);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("camera_ip", "127.0.0.1")
                .putInt("camera_port", camera.getPort())
                .commit();
        setWifi(true);
        cameraBle = new CameraPeer(CAMERA_BLE_ADDRESS, CAMERA_BLE_NAME);
        cameraBle.setWifi(CAMERA_SSID, CAMERA_PASSWORD);
        cameraBle.setPaired(true);
        cameraBle.powerOn();
        assertTrue("camera BLE not connected", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.getConnectionState(CAMERA_BLE_ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED;
            }
        }, 30000));
        return this;
    }

    /**
     * The top's remote (LIVEVIEW) or look-in (WEBSERVER) button with camera and MT: the camera is
     * connected in that mode through MTCameraConnectActivity, which opens the MT screen for it.
     */
    public <T extends Activity> T openWithCamera(AppMode mode, Class<T> screen) {
        app.startToConnectOrSaveAppMode(mode);
        Intent intent = new Intent(app, MTCameraConnectActivity.class);
        intent.putExtra(MTCameraConnectActivity.EXTRA_APP_MODE, mode);
        intent.putExtra(MTCameraConnectActivity.EXTRA_WIFI_MODE, MTCameraConnectActivity.WIFI_MODE_BY_WIFI);
        MTCameraConnectActivity connect = open(MTCameraConnectActivity.class, intent);
        joinCameraWifi();
        return next(connect, screen, 20000);
    }

    /**
     * The phone joins the camera's access point: the network checker (started by the app on every
     * resume of a top screen) reports it, and the app connects the camera in the saved mode.
     */
    public void joinCameraWifi() {
        releasePhonePort();
        setWifi(true);
        app.willResume();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("network checker not started", service);
        mNetworkChecker = Robolectric.buildService(NetworkStateCheckerService.class, service).create().startCommand(0, 1);
        assertTrue("Wi-Fi not reported", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isWiFiConnected();
            }
        }, 10000));
    }

    /**
     * The phone's Wi-Fi as the system reports it: joined to the camera's network (a connected Wi-Fi
     * network) or off.
     */
    public void setWifi(boolean on) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(on ? "\"" + CAMERA_SSID + "\"" : "<unknown ssid>");
        shadowOf(wifi).setConnectionInfo(info);
        AndroidHost.reportWifiNetwork(app, on);
    }

    /**
     * The app's server for the camera's calls has the fixed port 8081, which other test runs on
     * this machine use too: wait until it is free and hold it until the app takes it
     * (joinCameraWifi).
     */
    private void holdPhonePort() {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            ServerSocket socket = null;
            try {
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(8081));
                mPhonePort = socket;
                return;
            } catch (IOException e) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    // not bound
                }
                BleStubs.runFor(200);
            }
        }
    }

    private void releasePhonePort() {
        if (mPhonePort != null) {
            try {
                mPhonePort.close();
            } catch (IOException e) {
                // closed anyway
            }
            mPhonePort = null;
        }
    }

    /**
     * The phone leaves the camera's Wi-Fi: the network checker reports it and the app drops the
     * camera (freeing port 8081); then the camera stops.
     */
    private void closeCamera() {
        releasePhonePort();
        try {
            if (mNetworkChecker != null) {
                mNetworkChecker.destroy();
            }
            // The app drops its camera without ending it when the phone leaves the Wi-Fi: it is
            // ended here, or its heartbeat would go on failing into a later test and end there.
            CameraManager manager = app.firstCameraManager();
            if (manager != null) {
                manager.cleanup();
            }
            setWifi(false);
            app.willResume();
            ServiceController<NetworkStateCheckerService> checker =
                    Robolectric.buildService(NetworkStateCheckerService.class).create().startCommand(0, 1);
            BleStubs.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return app.isCameraListEmpty();
                }
            }, 10000);
            checker.destroy();
        } finally {
            camera.stop();
            cameraBle.shutdown();
        }
    }

    /** Opens a screen (created, started, resumed); close() ends it. */
    public <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /**
     * The user's move to the screen that from started, as the system makes it: from pauses, the
     * new screen opens, from stops (and is destroyed when it finished itself).
     */
    public <T extends Activity> T next(Activity from, Class<T> expected, long timeoutMs) {
        Intent intent = awaitStarted(from, timeoutMs);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<?> previous = null;
        for (ActivityController<?> c : mScreens) {
            if (c.get() == from) {
                previous = c;
            }
        }
        if (previous != null && !mPaused.contains(previous)) {
            previous.pause();
            mPaused.add(previous);
        }
        T to = open(expected, intent);
        if (previous != null) {
            previous.stop();
            if (from.isFinishing()) {
                previous.destroy();
                mScreens.remove(previous);
                mPaused.remove(previous);
            }
        }
        return to;
    }

    /** The screen of this class opened last (after a recreate, its new instance). */
    public <T extends Activity> T current(Class<T> cls) {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Activity a = mScreens.get(i).get();
            if (cls.isInstance(a)) {
                return cls.cast(a);
            }
        }
        return null;
    }

    /** Ends a screen opened with open() (pause, stop, destroy). */
    public void end(Activity activity) {
        for (int i = 0; i < mScreens.size(); i++) {
            if (mScreens.get(i).get() == activity) {
                ActivityController<?> c = mScreens.remove(i);
                if (!activity.isDestroyed()) {
                    if (!mPaused.remove(c)) {
                        c.pause().stop();
                    }
                    c.destroy();
                }
                return;
            }
        }
    }

    /** The screen this one started (waits for it). */
    public static Intent awaitStarted(final Activity from, long timeoutMs) {
        final Intent[] next = new Intent[1];
        BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        }, timeoutMs);
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next[0]);
        return next[0];
    }

    /** Waits until an alert with this message is shown, and returns it. */
    public static AlertDialog awaitAlert(final String message, long timeoutMs) {
        final AlertDialog[] shown = new AlertDialog[1];
        BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                    shown[0] = dialog;
                }
                return shown[0] != null;
            }
        }, timeoutMs);
        assertNotNull("no alert \"" + message + "\"", shown[0]);
        return shown[0];
    }

    /** The control point commands the MT received, as "1,5" strings. */
    public List<String> commands() {
        List<String> out = new ArrayList<>();
        for (byte[] c : mt.getCommands()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(c[i] & 0xFF);
            }
            out.add(sb.toString());
        }
        return out;
    }

    public void close() {
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = mScreens.get(i);
            if (!c.get().isDestroyed()) {
                try {
                    if (!mPaused.contains(c)) {
                        c.pause().stop();
                    }
                    c.destroy();
                } catch (RuntimeException e) {
                    // a screen that finished itself may refuse a second teardown
                }
            }
        }
        mScreens.clear();
        mPaused.clear();
        try {
            if (camera != null) {
                closeCamera();
            }
        } finally {
            mt.shutdown();
        }
    }
}
