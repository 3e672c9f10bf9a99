package jp.co.dradania.exilimconnectnext.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.service.NetworkStateCheckerService;
import jp.co.dradania.exilimconnectnext.ui.CameraConnectActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.camera.CameraStub;
import stubs.start.AndroidHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper (camera jobs; tests run with StubApp): the camera stand-in on 127.0.0.1 with a picture
 * folder, the app pointed at it through the camera_ip / camera_port settings, and a phone whose
 * Wi-Fi is on and whose screen is in touch mode (set on Robolectric's shadows and
 * instrumentation); its storage and media store are the host's (StubApp). connect() makes the
 * connection the way the look-in button does:
 * App.startToConnectOrSaveAppMode, then CameraConnectActivity, which opens the next screen when the
 * connection sequence reports CONNECTION_OK. joinCameraWiFi() is the other way in: the phone joins
 * the camera's access point and the app finds and connects the camera by itself.
 */
public class StandInCameraRig {

    /** The camera's access point (its name). */
    public static final String CAMERA_SSID = "SA10G-STUB01";

    public final CameraStub camera = new CameraStub();
    public final App app;
    public final File pictures;
    private ServiceController<NetworkStateCheckerService> mNetworkChecker;

    public StandInCameraRig(String cameraAppMode) throws IOException {
        if (System.getProperty("camtest.log") != null) {
            ShadowLog.stream = System.out;
        }
        app = (App) RuntimeEnvironment.getApplication();
        pictures = Files.createTempDirectory("stand-in-card").toFile();
        camera.setCameraAppMode(cameraAppMode);
        camera.start(0, pictures);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("camera_ip", "127.0.0.1")
                .putInt("camera_port", camera.getPort())
                .commit();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        // a touch screen: lists keep no selected item (a keyboard would select one)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        awaitPhonePortFree();
    }

    /**
     * The app's server for the camera's calls has the fixed port 8081: wait while another test
     * process on this machine holds it.
     */
    private static void awaitPhonePortFree() {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            try {
                new ServerSocket(8081).close();
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e2) {
                    return;
                }
            }
        }
    }

    /**
     * Connects in the given mode as the look-in / remote buttons do and returns the screen that
     * CameraConnectActivity started (its intent).
     */
    public Intent connect(AppMode appMode) {
        app.startToConnectOrSaveAppMode(appMode);
        Intent intent = new Intent(app, CameraConnectActivity.class);
        intent.putExtra(CameraConnectActivity.EXTRA_APP_MODE, appMode);
        intent.putExtra(CameraConnectActivity.EXTRA_WIFI_MODE, CameraConnectActivity.WIFI_MODE_BY_WIFI);
        ActivityController<CameraConnectActivity> controller =
                Robolectric.buildActivity(CameraConnectActivity.class, intent).setup();
        final Activity connecting = controller.get();
        final Intent[] next = new Intent[1];
        assertTrue("the camera connection did not open a screen", await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(connecting).getNextStartedActivity();
                return next[0] != null;
            }
        }, 20000));
        return next[0];
    }

    /** Connects and opens the started screen. */
    public <T extends Activity> ActivityController<T> connectAndOpen(AppMode appMode, Class<T> screen) {
        Intent next = connect(appMode);
        assertNotNull(next);
        return Robolectric.buildActivity(screen, next).setup();
    }

    /**
     * The phone joins the camera's Wi-Fi: Robolectric's Wi-Fi reports the SSID and a connected Wi-Fi
     * network, the app starts its network checker (as every top-screen resume does) and the host
     * runs that service. The app then probes the camera address and connects in the camera's own
     * mode.
     */
    public void joinCameraWiFi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder()
                .setSsid(CAMERA_SSID.getBytes(StandardCharsets.UTF_8))
                .build());
        AndroidHost.reportWifiNetwork(app, true);
        app.willResume();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("network checker not started", service);
        mNetworkChecker = Robolectric.buildService(NetworkStateCheckerService.class, service).create().startCommand(0, 1);
        assertTrue("Wi-Fi not reported", await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isWiFiConnected();
            }
        }, 10000));
    }

    /** Waits until the app holds a connected camera. */
    public CameraManager awaitConnected() {
        assertTrue("camera not connected", await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.firstCameraManager() != null && app.firstCameraManager().isConnected();
            }
        }, 20000));
        return app.firstCameraManager();
    }

    public CameraManager cameraManager() {
        return app.firstCameraManager();
    }

    /**
     * Runs the main looper (advancing its clock) while real threads work, until the condition holds
     * or the time runs out.
     */
    public static boolean await(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app run for a while (main looper and threads). */
    public static void settle(long ms) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }

    /** A tap on the settings row of the preference with this key. */
    public static void clickPreference(PreferenceFragment fragment, String key) {
        ListView rows = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        assertNotNull("no preference " + key, preference);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == preference) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("preference not listed: " + key);
    }

    /** Drops the camera the way the app does when it is lost (frees the phone's port 8081). */
    public void close() {
        if (mNetworkChecker != null) {
            mNetworkChecker.destroy();
        }
        CameraManager manager = app.firstCameraManager();
        if (manager != null) {
            manager.cleanup();
            app.removeCameraManager(manager);
            settle(300);
        }
        camera.stop();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }
}
