/*
 * Exercises the camera setup screen against a CameraStub in free mode through StandInCameraRig.
 * setUp follows the user's path: it waits until the app's CameraManager is connecting in free
 * mode, opens the camera category with the camera's address, taps setup camera, builds
 * SetupCameraActivity from the intent that tap started, then waits until the volume and version
 * summaries show the camera's values. Each test acts on that screen or on a screen it starts, then
 * polls the camera's settings, request counts or image list, since the app sends its requests
 * asynchronously. awaitSummary and awaitCamera are the polling helpers; dialogs are driven through
 * Robolectric's latest alert dialog.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: camera setup (settings, then camera, then setup camera) while the camera waits in its free
 * mode: volume, date and time, Wi-Fi password, reset, format.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class SetupCameraJobTest {
    /**
     * Built anew in setUp for each test and closed in tearDown; setup and screen are the setup
     * activity and its preference fragment, which the tests act on.
     */
    private StandInCameraRig rig;
    private SetupCameraActivity setup;
    private PreferenceFragment screen;

    @Before
    public void setUp() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_FREE);
        // Shooting a still first puts at least one image on the card, so formatEmptiesTheCard can
        // see the card go from filled to empty.
        rig.camera.shootStill();
        rig.joinCameraWiFi();
        // Both conditions are needed because setup_camera is asserted enabled below; the 20 second
        // limit covers joining the Wi-Fi and the app finding the camera.
        assertTrue("camera not waiting in free mode", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CameraManager m = rig.cameraManager();
                return m != null && m.isConnecting() && m.isAppModeFree();
            }
        }, 20000));

        Intent intent = new Intent(rig.app, SetupCategoryCameraActivity.class)
                .putExtra(SetupCategoryCameraActivity.EXTRA_ADDRESS, rig.cameraManager().getCameraAddressInfo());
        SetupCategoryCameraActivity category = Robolectric.buildActivity(SetupCategoryCameraActivity.class, intent).setup().get();
        PreferenceFragment categories = (PreferenceFragment) category.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(categories.findPreference("setup_camera").isEnabled());
        StandInCameraRig.clickPreference(categories, "setup_camera");

        // clickPreference only records the started intent, so the setup activity is built by hand
        // from it.
        setup = Robolectric.buildActivity(SetupCameraActivity.class, shadowOf(category).getNextStartedActivity()).setup().get();
        screen = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        // Volume 3 and version 1.00 are the camera's values before any test changes them; the
        // reset test relies on 3 coming back.
        awaitSummary("camera_volume", "3");
        awaitSummary("camera_version", "1.00");
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void awaitSummary(final String key, final String summary) {
        assertTrue(key + " summary " + summary, StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CharSequence s = screen.findPreference(key).getSummary();
                // A summary that is still null counts as not there yet rather than failing the
                // poll.
                return s != null && summary.equals(s.toString());
            }
        }, 15000));
    }

    private boolean awaitCamera(final String setting, final Object value) {
        return StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected value keeps a missing setting from throwing; the
                // type must match too, so Integer 1 does not equal a stored Long 1.
                return value.equals(rig.camera.getSettings().get(setting));
            }
        }, 15000);
    }

    /** Taps the volume row, then the entry in its list dialog. */
    private void chooseVolume(int index) {
        StandInCameraRig.clickPreference(screen, "camera_volume");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The index is the entry's position in the dialog; the tests expect index 1 to set the
        // camera's volume to 1.
        shadowOf(list).clickOnItem(index);
        // the framework's list closes on the tap (which saves the choice); Robolectric's stays up
        if (list.isShowing()) {
            list.dismiss();
        }
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the most recent dialog only, so a flow with two
        // confirmations must call it once per dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chosenVolumeIsSentToTheCamera() {
        chooseVolume(1);
        assertTrue(awaitCamera("volume", 1));
        awaitSummary("camera_volume", "1");
    }

    @Test
    public void dateAndTimeOfThePhoneAreSent() throws Exception {
        StandInCameraRig.clickPreference(screen, "change_datetime");
        final SetupDateTimeActivity dateTime = Robolectric.buildActivity(SetupDateTimeActivity.class,
                shadowOf(setup).getNextStartedActivity()).setup().get();
        // The count before the tap lets the wait below notice the new request even if earlier ones
        // exist.
        final int before = rig.camera.countRequests("setDateTime");
        // Taken just before the tap, so the sent time stamp must lie within 2 seconds of it and
        // the camera's clock within 3.
        long tapped = System.currentTimeMillis();
        dateTime.findViewById(R.id.setup_datetime_exec).performClick();

        assertTrue(StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.camera.countRequests("setDateTime") > before && dateTime.isFinishing();
            }
        }, 10000));
        String sent = null;
        // The loop keeps the last setDateTime line, which is the one this tap produced.
        for (String line : rig.camera.getRequestLog()) {
            if (line.startsWith("POST setDateTime ")) {
                sent = line.substring("POST setDateTime ".length());
            }
        }
        JSONObject body = new JSONObject(sent);
        // The pattern has no time zone set, so it parses in the default zone, the phone's local
        // time; kk counts hours 1 to 24, so midnight reads 24.
        SimpleDateFormat phoneClock = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.ROOT);
        assertEquals(tapped, phoneClock.parse(body.getString("TimeStamp")).getTime(), 2000);
        // The time zone is sent in seconds from the raw offset, without daylight saving: UTC+9
        // gives 32400000 / 1000 = 32400.
        assertEquals(TimeZone.getDefault().getRawOffset() / 1000, body.getInt("TimeZone"));
        assertEquals(tapped, rig.camera.getCameraTimeMillis(), 3000);
    }

    @Test
    public void newPasswordIsSentAndTheAppReturnsToTheTop() {
        StandInCameraRig.clickPreference(screen, "change_password");
        final SetupPasswordActivity password = Robolectric.buildActivity(SetupPasswordActivity.class,
                shadowOf(setup).getNextStartedActivity()).setup().get();
        ((EditText) password.findViewById(R.id.setup_password_edit)).setText("87654321");
        // clickMenuItem returns true only if the screen handled the send item.
        assertTrue(shadowOf(password).clickMenuItem(R.id.send_password));

        assertTrue(awaitCamera("password", "87654321"));
        assertTrue(StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return password.isFinishing();
            }
        }, 5000));
        // After a successful change the password screen finishes and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(password).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetBringsBackTheCameraDefaults() {
        // The volume is moved off 3 first so the reset has a change to undo, visible both on the
        // camera and in the summary.
        chooseVolume(1);
        assertTrue(awaitCamera("volume", 1));
        StandInCameraRig.clickPreference(screen, "reset");
        confirm();

        assertTrue(awaitCamera("volume", 3));
        awaitSummary("camera_volume", "3");
        // Exactly one paramReset request is expected, so the reset must not be sent twice.
        assertEquals(1, rig.camera.countRequests("paramReset"));
    }

    @Test
    public void formatEmptiesTheCard() {
        StandInCameraRig.clickPreference(screen, "format");
        confirm();
        // The second confirmation dialog needs a short settle to appear before it becomes the
        // latest dialog.
        StandInCameraRig.settle(100);
        confirm();

        assertTrue(StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The card held the still shot in setUp, so an empty image list here can only come
                // from the format.
                return rig.camera.getImageNames().isEmpty();
            }
        }, 15000));
    }
}
