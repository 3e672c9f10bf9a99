/*
 * Drives the remote capture settings screen under Robolectric against the camera behind a
 * CameraLink, which setUp starts fresh for each test and tearDown closes. Each test either primes
 * the camera with cameraMenu requests or changes preferences through the screen, then checks the
 * effect. openSettings reaches the screen the way a user does: it waits for the live view screen
 * to become usable, clicks its settings menu item and builds the settings activity from the intent
 * that click recorded. Changes are checked twice: in the default shared preferences right after
 * the choice, and on the camera once back is pressed. tap and choose go through the fragment's
 * ListView and dialog rather than calling preference methods.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote capture settings: opened from the remote capture screen's menu, they show the camera's
 * values and send the ones the user changes to the camera when the user goes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class RemoteCaptureSettingJobTest {

    /**
     * Its camera field exposes the parameter values, settings, request counts and request log that
     * the assertions read.
     */
    private CameraLink mLink;

    @Before
    public void setUp() throws Exception {
        // Started before every test so openSettings has a camera to connect to; closing it in
        // tearDown keeps one test's camera state out of the next.
        mLink = new CameraLink().start();
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    @Test
    public void copyAfterShootingChosenInSettingsGoesToTheCamera() {
        RemoteCaptureSettingActivity settings = openSettings();
        choose(settings, "AUTO_COPY_AFTER_SHOOTING", "Auto");
        // The list preference stores the entry's value, not its label: choosing the entry "Auto"
        // leaves "1" in the default preferences, the same number later expected as param_val.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("AUTO_COPY_AFTER_SHOOTING", null));

        // The choice alone is not expected to reach the camera; leaving the screen is, so the wait
        // starts only after back is pressed.
        settings.onBackPressed();
        // The send happens asynchronously, so the test polls for up to CameraLink.WAIT_MS instead
        // of asserting at once.
        CameraLink.waitUntil("the camera copies automatically", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLink.camera.getParamValue(CameraStub.PARAM_AUTO_COPY_AFTER_SHOOTING) == 1;
            }
        });
        // Besides the value, the exact request body is checked: a setParam POST with param_id 7
        // and param_val 1.
        assertTrue(mLink.camera.getRequestLog().contains("POST setParam {\"param_id\":7,\"param_val\":1}"));
    }

    @Test
    public void settingsShowTheCameraValues() throws Exception {
        // The camera's values are set before the screen opens, so the summaries below can only
        // come from what the app reads back from the camera.
        mLink.cameraMenu("setParam", "{\"param_id\":4,\"param_val\":0}");
        mLink.cameraMenu("setParam", "{\"param_id\":6,\"param_val\":10}");
        RemoteCaptureSettingActivity settings = openSettings();
        PreferenceFragment fragment = fragmentOf(settings);
        assertEquals("STD", fragment.findPreference("MOVIE_QUALITY").getSummary().toString());
        assertEquals("10 sec", fragment.findPreference("MOVIE_REC_TIME").getSummary().toString());
    }

    @Test
    public void golfSwitchesGoToTheCameraInGolfModes() throws Exception {
        // The camera is put in a golf recording mode and camera mode 1 before the screen opens;
        // tap asserts that each golf switch is enabled before tapping it.
        mLink.cameraMenu("recMode", "{\"mode\":\"GOLF_IB\"}");
        mLink.cameraMenu("camMode", "{\"mode\":1}");
        RemoteCaptureSettingActivity settings = openSettings();
        tap(settings, "GOLF_LEFTY");
        tap(settings, "MOTION_SHUTTER");
        // Counting first makes the wait below look only for requests sent after back is pressed:
        // if 2 were sent while opening, it waits for a third.
        int golfParams = mLink.camera.countRequests("golfParam");

        settings.onBackPressed();
        mLink.awaitRequests("golfParam", golfParams + 1);
        mLink.awaitRequests("setParam", 1);
        // The lefty switch is checked in the camera's settings and the motion shutter as a
        // setParam request with param_id 8 and param_val 1.
        assertEquals(1, mLink.camera.getSettings().get("lefty"));
        assertTrue(mLink.camera.getRequestLog().contains("POST setParam {\"param_id\":8,\"param_val\":1}"));
    }

    /** Connects, opens remote capture and its settings from the menu. */
    private RemoteCaptureSettingActivity openSettings() {
        RemoteCaptureActivity live = mLink.open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        // The enabled shutter button and the status and live start requests mark a connected
        // screen; only then is its settings menu used.
        CameraLink.waitEnabled(live, R.id.shutterButton);
        mLink.awaitRequests("camStatus", 1);
        mLink.awaitRequests("startLive", 1);
        CameraLink.runFor(300);
        // Under Robolectric the click only records the started intent; the settings activity is
        // built from that intent below.
        assertTrue(shadowOf(live).clickMenuItem(R.id.setting));
        Intent intent = shadowOf(live).getNextStartedActivity();
        assertEquals(RemoteCaptureSettingActivity.class.getName(), intent.getComponent().getClassName());
        mLink.end(live);
        RemoteCaptureSettingActivity settings = mLink.open(RemoteCaptureSettingActivity.class, intent);
        CameraLink.runFor(200);
        return settings;
    }

    private static PreferenceFragment fragmentOf(RemoteCaptureSettingActivity settings) {
        // The preference fragment sits in the activity's content container; callers rely on it
        // being there.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference in the settings list. */
    private static void tap(RemoteCaptureSettingActivity settings, String key) {
        PreferenceFragment fragment = fragmentOf(settings);
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison works because the adapter hands out the preference objects
            // themselves; if nothing matches, position stays -1 and the assertion below names the
            // key.
            if (adapter.getItem(i) == preference) {
                position = i;
            }
        }
        assertTrue(key + " is listed", position >= 0);
        assertTrue(key + " is enabled", preference.isEnabled());
        // Clicking through the list with a freshly built row runs the preference's own click
        // handling, as a real tap would: a dialog opens for a list preference, a switch toggles.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        CameraLink.runFor(100);
    }

    /** Taps the list preference in the settings list, then the entry in its dialog. */
    private static void choose(RemoteCaptureSettingActivity settings, String key, String entry) {
        tap(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ListView items = dialog.getListView();
        int index = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String item = items.getAdapter().getItem(i).toString();
            // An item matches on its exact text or on the entry followed by a newline, so "Auto"
            // matches both "Auto" and an item whose first line is "Auto".
            if (item.equals(entry) || item.startsWith(entry + "\n")) {
                index = i;
            }
        }
        assertTrue(entry + " is offered", index >= 0);
        // Clicking the item runs the dialog's item listener, where the list preference records
        // which entry was picked.
        shadowOf(dialog).clickOnItem(index);
        CameraLink.runFor(100);
        // The list preference dismisses its dialog through a runnable posted on the dialog's
        // window, which Robolectric does not run: the test dismisses it as the framework would.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // The framework's list preference saves the picked value when its dialog is dismissed, so
        // this extra run lets that happen before the caller reads the preferences.
        CameraLink.runFor(100);
    }
}
