package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.service.NetworkStateCheckerService;
import stubs.camera.CameraStub;
import stubs.start.AndroidHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the camera stand-in on 127.0.0.1 (a fresh card in a temporary folder) and the
 * phone's Wi-Fi as Robolectric's shadows report it. The app finds and connects the camera itself,
 * from the camera_ip / camera_port settings, as after the remote button on the top screen.
 */
final class CameraLink {

    static final String CAMERA_NAME = "SA10G-STUB01";
    /** Longest wait for anything the app or the camera does (only reached when a test fails). */
    static final long WAIT_MS = 30000;

    final CameraStub camera = new CameraStub();
    final App app;
    final File cardDir;
    /** The phone's storage (the host's, mounted when the app starts). */
    final File phoneDir;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    CameraLink() throws IOException {
        app = (App) RuntimeEnvironment.getApplication();
        cardDir = Files.createTempDirectory("card").toFile();
        phoneDir = android.os.Environment.getExternalStorageDirectory();
    }

    /** Starts the camera (its HTTP port is chosen by the system) and points the app at it. */
    CameraLink start() throws IOException {
        awaitPhonePortsFree();
        camera.setCameraName(CAMERA_NAME);
        camera.start(0, cardDir);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("camera_ip", "127.0.0.1")
                .putInt("camera_port", camera.getPort())
                .commit();
        setWifi(true);
        return this;
    }

    /**
     * The phone's fixed port 8081 (the camera's calls) is shared by every test run on this
     * machine: waits (a while) until no other run holds it.
     */
    private static void awaitPhonePortsFree() {
        long end = System.currentTimeMillis() + 5 * 60 * 1000;
        while (System.currentTimeMillis() < end) {
            try (ServerSocket http = new ServerSocket(8081)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            }
        }
    }

    /**
     * The remote-capture start as the top screen does it: the app mode is saved, the camera is
     * searched and connected, and CameraConnectActivity opens the remote capture screen. Returns
     * the intent it started.
     */
    Intent connectForRemoteCapture() {
        app.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
        Intent intent = new Intent(app, CameraConnectActivity.class);
        intent.putExtra(CameraConnectActivity.EXTRA_APP_MODE, AppMode.LIVEVIEW);
        final ActivityController<CameraConnectActivity> connect =
                Robolectric.buildActivity(CameraConnectActivity.class, intent).setup();
        final Intent[] started = new Intent[1];
        waitUntil("the connect screen opens remote capture", WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(connect.get()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        connect.pause().stop().destroy();
        assertNotNull(started[0]);
        return started[0];
    }

    /**
     * Sets something on the camera from its own menu (not through the app): POSTs
     * /camlink/command with the JSON body to the stand-in.
     */
    void cameraMenu(String command, String json) throws IOException {
        cameraMenu(camera, command, json);
    }

    static void cameraMenu(CameraStub camera, String command, String json) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http", "127.0.0.1", camera.getPort(),
                "/camlink/" + command).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        OutputStream os = con.getOutputStream();
        os.write(json.getBytes(StandardCharsets.UTF_8));
        os.close();
        if (con.getResponseCode() != 200) {
            throw new IOException(command + " -> " + con.getResponseCode());
        }
        con.getInputStream().close();
        con.disconnect();
    }

    /** Starts an activity of the connected session; close() ends it. */
    <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /** Ends (pauses, stops, destroys) an activity started with open(). */
    void end(android.app.Activity activity) {
        for (int i = 0; i < mScreens.size(); i++) {
            if (mScreens.get(i).get() == activity) {
                mScreens.remove(i).pause().stop().destroy();
                return;
            }
        }
    }

    /**
     * The phone's Wi-Fi as the system reports it: joined to the camera's network (a connected Wi-Fi
     * network) or off.
     */
    void setWifi(boolean on) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(on ? "\"" + CAMERA_NAME + "\"" : "<unknown ssid>");
        shadowOf(wifi).setConnectionInfo(info);
        AndroidHost.reportWifiNetwork(app, on);
    }

    /**
     * The camera stops (so that no camera search still running finds it again) and the phone leaves
     * its Wi-Fi: the app's network checker reports it and the app drops the camera (which also
     * frees its port 8081 for the next test).
     */
    void close() {
        try {
            while (!mScreens.isEmpty()) {
                mScreens.remove(mScreens.size() - 1).pause().stop().destroy();
            }
        } finally {
            camera.stop();
        }
        // The app drops its camera without ending it when the phone leaves the Wi-Fi: it is ended
        // here, or its heartbeat would go on failing into a later test and end there.
        CameraManager manager = app.firstCameraManager();
        if (manager != null) {
            manager.cleanup();
        }
        setWifi(false);
        app.willResume();
        ServiceController<NetworkStateCheckerService> checker =
                Robolectric.buildService(NetworkStateCheckerService.class).create().startCommand(0, 1);
        waitUntil("the app drops the camera", WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isCameraListEmpty();
            }
        });
        checker.destroy();
    }

    /**
     * Runs the main looper (advancing its clock with real time) until the condition holds.
     */
    static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the camera has received this command count times. */
    void awaitRequests(final String command, final int count) {
        waitUntil("the camera receives " + command + " x" + count, WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.countRequests(command) >= count;
            }
        });
    }

    /** Runs the main looper until the view is shown and enabled. */
    static void waitEnabled(final android.app.Activity activity, final int id) {
        waitUntil("view " + activity.getResources().getResourceEntryName(id) + " is enabled", WAIT_MS,
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        View v = activity.findViewById(id);
                        return v.isEnabled() && v.getVisibility() == View.VISIBLE;
                    }
                });
    }

    /** Picks a golf best-shot mode (a clickable of the golf mode popup) in the rec mode selector. */
    void chooseGolfMode(android.app.Activity activity, int golfModeViewId) {
        int camModes = camera.countRequests("camMode");
        waitEnabled(activity, R.id.photoModeButton);
        activity.findViewById(R.id.photoModeButton).performClick();
        clickInPopup(R.id.icon_program_golf);
        clickInPopup(golfModeViewId);
        awaitRequests("camMode", camModes + 1);
    }

    /** Starts a movie with the shutter, lets it run, and stops it with the shutter. */
    void recordMovie(android.app.Activity activity, long millis) {
        int ends = camera.countRequests("endRecMovie");
        waitEnabled(activity, R.id.shutterButton);
        activity.findViewById(R.id.shutterButton).performClick();
        waitUntil("the camera records", WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return camera.isRecording();
            }
        });
        runFor(millis);
        waitEnabled(activity, R.id.shutterButton);
        activity.findViewById(R.id.shutterButton).performClick();
        awaitRequests("endRecMovie", ends + 1);
    }

    /** The alert shown now, if its message is this text. */
    static AlertDialog shownAlert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()
                && message.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
            return dialog;
        }
        return null;
    }

    /** Runs the main looper until an alert with this message is shown. */
    static AlertDialog waitAlert(final String message) {
        waitUntil("the alert \"" + message + "\" is shown", WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownAlert(message) != null;
            }
        });
        return shownAlert(message);
    }

    /** Taps an item of the selector popup that is open now. */
    static void clickInPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        runFor(100);
    }

    /** Runs the main looper for about this long. */
    static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
