/*
 * The start: runs the app as a user would on a phone, with Robolectric as the Android host.
 * Run it with  mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * It switches on the camera stand-in (stubs.camera.CameraStub) on 127.0.0.1 (a free port, a
 * temporary card seeded with a few stills), waiting for the phone to choose a function
 * ("request" mode), and points the app at it with the settings camera_ip / camera_port. The
 * phone is on the camera's Wi-Fi: Wi-Fi on, the camera's name as the connected SSID
 * (Robolectric's Wi-Fi and connectivity shadows). Then it launches ui.MainActivity with the app's
 * Application (StubApp: app.App with the phone's Bluetooth prepared), accepts the terms of use,
 * skips the introduction, confirms the location notice, allows the permission the app asks for
 * and prints what the main screen shows. Then it taps "Live view" (remote capture): the app finds
 * the camera, asks it for live view, connects, and the live-view frames arrive and are drawn;
 * it prints that, and the screen.
 */
package stubs.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.ui.Introduction;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.RemoteCaptureActivity;
import jp.co.dradania.exilimconnectnext.ui.UsePolicyActivity;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class StartApp {

    /** The camera's name, which is also the SSID of its access point. */
    static final String CAMERA_NAME = "SA10G-STUB01";

    @Test
    public void start() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        final AndroidHost host = new AndroidHost(app);

        // The camera, switched on and waiting for the phone.
        File card = Files.createTempDirectory("camera-card").toFile();
        final CameraStub camera = new CameraStub();
        camera.setCameraAppMode(CameraStub.APP_MODE_REQUEST);
        camera.setCameraName(CAMERA_NAME);
        camera.start(0, card);
        for (int i = 0; i < 3; i++) {
            camera.shootStill();
        }
        String ssid = CAMERA_NAME;
        say("camera stand-in \"" + ssid + "\" on http://127.0.0.1:" + camera.getPort()
                + "/camlink/, " + camera.getImageNames().size() + " pictures on its card");

        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("camera_ip", "127.0.0.1")
                    .putInt("camera_port", camera.getPort())
                    .commit();
            host.joinWiFi(ssid);

            // The user opens the app.
            host.launch(MainActivity.class);
            host.runFor(300);
            UsePolicyActivity terms = host.top(UsePolicyActivity.class);
            check(terms != null, "the terms of use are shown first");
            say("terms of use: " + firstLine(host.describeScreen()));
            click(terms.getActionBar().getCustomView().findViewById(R.id.confirm_button));
            host.runFor(300);

            Introduction intro = host.top(Introduction.class);
            check(intro != null, "the introduction follows the terms");
            say("introduction:\n" + host.describeScreen());
            click(intro.findViewById(R.id.introductionSkipButton));
            host.runFor(300);

            check(host.top(MainActivity.class) != null, "the main screen follows the introduction");
            AlertDialog notice = latestAlert();
            if (notice != null) {
                say("notice on the main screen: \"" + text(notice, android.R.id.message) + "\" -> OK");
                notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            // The app asks for permissions a moment after the main screen appears.
            for (int i = 0; i < 3; i++) {
                host.runFor(2000);
                String[] p = host.answerPermissionDialog(true);
                if (p == null) {
                    break;
                }
                say("permission dialog: " + String.join(", ", p) + " -> Allow");
            }
            host.runFor(1500);
            say("main screen (the app sees Wi-Fi \"" + app.getConnectedSSID() + "\" connected: "
                    + app.isWiFiConnected() + "):\n" + host.describeScreen());

            // The user taps "Live view".
            final MainActivity main = host.top(MainActivity.class);
            check(main != null, "the main screen is in front");
            say("tap \"" + ((Button) main.findViewById(R.id.button_remote)).getText() + "\"");
            click(main.findViewById(R.id.button_remote));

            boolean live = host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return host.top(RemoteCaptureActivity.class) != null;
                }
            }, 20000);
            CameraManager manager = app.firstCameraManager();
            check(live, "remote capture opens (camera found: " + (manager != null)
                    + ", connected: " + (manager != null && manager.isConnected()) + ")");
            say("connected to \"" + manager.getCamName() + "\" (API " + manager.getApiVersion().getString()
                    + "), camera session: " + camera.getSessionMode() + " with \"" + camera.getPhoneName() + "\"");

            // The display gives the live-view surface its size.
            final RemoteCaptureActivity remote = host.top(RemoteCaptureActivity.class);
            final AndroidHost.Screen screen = host.showSurface((SurfaceView) remote.findViewById(R.id.liveView));
            boolean frames = host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return screen.getFramesShown() >= 10 && camera.getHeartbeatCount() >= 3;
                }
            }, 20000);
            check(frames, "live-view frames arrive and are drawn (sent " + camera.getLiveFramesSent()
                    + ", drawn " + screen.getFramesShown() + ")");
            say("live view: the camera sent " + camera.getLiveFramesSent() + " frames, the phone drew "
                    + screen.getFramesShown() + " on the screen and tells the camera it can draw "
                    + camera.getLastHeartbeatRate() + " fps (heartbeats: " + camera.getHeartbeatCount() + ")");
            say("remote capture screen:\n" + host.describeScreen());
            say("done");
        } finally {
            host.close();
            camera.stop();
        }
    }

    private static AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d instanceof AlertDialog && d.isShowing()) ? (AlertDialog) d : null;
    }

    private static String text(Dialog d, int id) {
        android.view.View v = d.findViewById(id);
        return v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
    }

    private static void click(android.view.View v) {
        check(v != null && v.isShown() && v.isEnabled(), "the button is there to tap");
        v.performClick();
    }

    private static String firstLine(String s) {
        int i = s.indexOf('\n');
        return i < 0 ? s : s.substring(0, i);
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError("start stopped: expected that " + what);
        }
    }

    private static void say(String s) {
        System.out.println("[start] " + s);
    }
}
