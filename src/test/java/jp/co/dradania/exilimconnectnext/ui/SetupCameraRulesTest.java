/*
 * Checks the limits around camera setup against a CameraStub, with a StandInCameraRig that each
 * test creates in the app mode it needs and tearDown closes. cameraCategory builds the camera
 * category screen from the address the app's CameraManager holds and returns its preference
 * fragment. The tests cover setup being disabled while the camera runs its web server mode, the
 * setup screen opened without an address, and a seven-digit password stopped by the app before any
 * request is sent.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of camera setup: it is offered only while the camera waits in its free mode, and a Wi-Fi
 * password must have 8 digits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class SetupCameraRulesTest {
    /**
     * Assigned in each test rather than in setUp because every test starts the camera in a
     * different mode; tearDown expects a test to have assigned it.
     */
    private StandInCameraRig rig;

    @After
    public void tearDown() {
        rig.close();
    }

    private PreferenceFragment cameraCategory() {
        Intent intent = new Intent(rig.app, SetupCategoryCameraActivity.class)
                .putExtra(SetupCategoryCameraActivity.EXTRA_ADDRESS, rig.cameraManager().getCameraAddressInfo());
        SetupCategoryCameraActivity category = Robolectric.buildActivity(SetupCategoryCameraActivity.class, intent).setup().get();
        return (PreferenceFragment) category.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void setupIsNotOfferedWhileTheCameraIsInASession() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_WEBSERVER);
        rig.joinCameraWiFi();
        rig.awaitConnected();

        // Once connected while the camera is in web server mode, setup_camera must be disabled.
        assertFalse(cameraCategory().findPreference("setup_camera").isEnabled());
    }

    @Test
    public void setupWithoutAKnownCameraShowsAnEmptyScreen() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_FREE);
        rig.joinCameraWiFi();
        // No address extra is given: the screen must still resume but set no preference screen.
        SetupCameraActivity setup = Robolectric.buildActivity(SetupCameraActivity.class,
                new Intent(rig.app, SetupCameraActivity.class)).setup().get();

        PreferenceFragment screen = (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(screen.isResumed());
        assertNull(screen.getPreferenceScreen());
    }

    @Test
    public void passwordWithoutEightDigitsIsRefusedBeforeSending() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_FREE);
        rig.joinCameraWiFi();
        // Only free mode is awaited here, since the password screen is opened directly with the
        // address.
        assertTrue(StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CameraManager m = rig.cameraManager();
                return m != null && m.isAppModeFree();
            }
        }, 20000));
        Intent intent = new Intent(rig.app, SetupPasswordActivity.class)
                .putExtra(SetupPasswordActivity.EXTRA_ADDRESS, rig.cameraManager().getCameraAddressInfo());
        SetupPasswordActivity password = Robolectric.buildActivity(SetupPasswordActivity.class, intent).setup().get();

        ((EditText) password.findViewById(R.id.setup_password_edit)).setText("1234567");
        assertTrue(shadowOf(password).clickMenuItem(R.id.send_password));
        // The pause leaves time for a request to go out if the app were going to send one, so the
        // zero count below means something.
        StandInCameraRig.settle(500);

        assertEquals("Use 8 to 63 letters and digits.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, rig.camera.countRequests("setWiFiPassword"));
        // The camera keeps its earlier password and the screen stays open for the user to correct
        // the entry.
        assertEquals("12345678", rig.camera.getSettings().get("password"));
        assertFalse(password.isFinishing());
    }
}
