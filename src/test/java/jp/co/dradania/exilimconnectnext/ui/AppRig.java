package jp.co.dradania.exilimconnectnext.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.testing.CameraManagersSeen;
import stubs.camera.CameraStub;
import stubs.start.AndroidHost;

import static org.junit.Assert.assertTrue;

/**
 * What the job tests share: the app (StubApp, see @Config), the Android host, the camera
 * stand-in on 127.0.0.1 with the settings camera_ip / camera_port pointing at it, the user's
 * taps, and the cleanup (camera sessions, the app's HTTP server on 8081, the stand-in).
 */
class AppRig {
    static final String CAMERA_NAME = "SA10G-RIG001";

    final App app = (App) RuntimeEnvironment.getApplication();
    final AndroidHost host = new AndroidHost(app);
    CameraStub camera;
    private final CameraManagersSeen mManagers = new CameraManagersSeen(app);

    /** The camera stand-in, switched on in appMode with two stills on its card. */
    CameraStub startCamera(String appMode) throws IOException {
        File card = Files.createTempDirectory("card").toFile();
        camera = new CameraStub();
        camera.setCameraName(CAMERA_NAME);
        camera.setCameraAppMode(appMode);
        camera.start(0, card);
        camera.shootStill();
        camera.shootStill();
        pointAppAt(camera.getPort());
        return camera;
    }

    /** The camera address setting; a port nobody listens on when there is no camera. */
    void pointAppAt(int port) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("camera_ip", "127.0.0.1").putInt("camera_port", port).commit();
    }

    /** A user who accepted the terms and saw the introduction on an earlier start. */
    void earlierStartDone() {
        AppPreferences.setTermsOfUseAccepted(true, app);
        AppPreferences.setIntroductionAccepted(true, app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Opens the app after an earlier start and waits until the main screen is ready. */
    MainActivity openMainScreen() {
        earlierStartDone();
        MainActivity main = host.launch(MainActivity.class);
        host.runFor(1700);
        return main;
    }

    void tap(View v) {
        assertTrue("tappable: " + v, v != null && v.isShown() && v.isEnabled()
                && (v.getContext() == host.top() || !(v.getContext() instanceof android.app.Activity)));
        v.performClick();
        host.step();
    }

    /** Taps the entry key of the settings screen in front (a PreferenceActivity's fragment). */
    void tapPreference(String key) {
        android.app.Activity a = host.top();
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        Preference p = f.findPreference(key);
        assertTrue("entry " + key + " is there and enabled", p != null && p.isEnabled());
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                Shadows.shadowOf(list).performItemClick(i);
                host.step();
                return;
            }
        }
        throw new AssertionError("entry " + key + " is not in the list");
    }

    /** The rows a list shows, each as its texts joined with " | ". */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(adapter.getView(i, null, list), sb);
            rows.add(sb.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    void pressBack() {
        host.top().onBackPressed();
        host.step();
    }

    /** The alert in front, or null. */
    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return (d instanceof AlertDialog && d.isShowing()) ? (AlertDialog) d : null;
    }

    static String alertMessage() {
        AlertDialog a = alert();
        View v = a == null ? null : a.findViewById(android.R.id.message);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    void tapAlertButton(int which) {
        AlertDialog a = alert();
        assertTrue("an alert is shown", a != null);
        tap(a.getButton(which));
    }

    /** Also notes each camera manager the app has, for close(). */
    boolean waitFor(Callable<Boolean> condition, long ms) {
        return host.runUntil(mManagers.noting(condition), ms);
    }

    boolean waitForTop(final Class<?> activityClass, long ms) {
        return waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activityClass.isInstance(host.top());
            }
        }, ms);
    }

    void close() {
        host.close();
        CameraManager m;
        for (int i = 0; i < 10 && (m = app.firstCameraManager()) != null; i++) {
            m.cleanup();
            app.removeCameraManager(m);
            host.runFor(200);
        }
        mManagers.endAll();
        app.onTerminate();
        if (camera != null) {
            camera.stop();
        }
    }
}
