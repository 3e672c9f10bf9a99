/*
 * Walks the app's settings screens from the main screen's settings button, using AppRig to seed
 * preferences, open the main screen, tap views and preferences and read alerts. Each test gets its
 * own AppRig, closed afterwards, and checks either the stored preferences after an action or which
 * preferences are enabled and which activity ends up on top. findEnabled reads the preference
 * fragment of whatever activity is on top, so it must be called while the screen holding that key
 * is showing.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The settings screens: SettingActivity, its camera and motion tracker categories, resetting the
 * app settings and the geotag list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class SettingsJobTest {

    /**
     * JUnit builds a new instance for every test method, so each test gets its own rig without a
     * setUp.
     */
    private final AppRig rig = new AppRig();

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void resetSettingsFromTheMainScreenKeepsPairingAndTerms() {
        // As in StartJobTest, pointing the app at 1 leaves it with no camera to find.
        rig.pointAppAt(1);
        // Both values differ from their defaults, so the assertions after the reset show them
        // restored: lefty back to false and the tracker volume back to MIDDLE.
        AppPreferences.setLefty(true, rig.app);
        AppPreferences.setMTVolume(MTVolume.OFF, rig.app);
        PeripheralInfo camera = new PeripheralInfo("11:22:33:44:55:66", "EX-SA10G", AppRig.CAMERA_NAME, "12345678");
        // One paired camera is stored so the test can show that reset leaves pairings alone.
        AppPreferences.setBleDeviceInfos(Collections.singletonList(camera), rig.app);
        MainActivity main = rig.openMainScreen();

        rig.tap(main.findViewById(R.id.button_setting));
        assertNotNull(rig.host.top(SettingActivity.class));
        rig.tapPreference("reset_settings");

        // The confirmation alert is compared verbatim, so changing that message text breaks this
        // test.
        assertEquals("設定をリセットしました", AppRig.alertMessage());
        assertFalse(AppPreferences.getLefty(rig.app));
        assertEquals(MTVolume.MIDDLE, AppPreferences.getMTVolume(rig.app));
        List<PeripheralInfo> paired = AppPreferences.getBleDeviceInfos(rig.app);
        assertEquals(1, paired.size());
        // The pairing survives with the SSID it was stored with.
        assertEquals(AppRig.CAMERA_NAME, paired.get(0).getSSID());
        assertTrue(AppPreferences.getTermsOfUseAccepted(rig.app));
    }

    @Test
    public void cameraSettingsOpenOnlyWhileTheCameraWaitsForThePhone() throws Exception {
        CameraStub camera = rig.startCamera(CameraStub.APP_MODE_FREE);
        // With the camera powered off after the phone has joined its Wi-Fi, nothing answers, and
        // setup_camera must be shown disabled.
        camera.powerOff();
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_setting));
        rig.tapPreference("category_camera");
        assertFalse(findEnabled("setup_camera"));
        rig.pressBack();
        // Two backs leave the camera category and the settings, so the second visit builds both
        // screens again and reads the camera's new state.
        rig.pressBack();

        camera.powerOn();
        // The app gets 4 seconds to find the powered camera before the second visit, where
        // setup_camera is tapped and the setup screen must come up.
        rig.host.runFor(4000);
        rig.tap(main.findViewById(R.id.button_setting));
        rig.tapPreference("category_camera");
        rig.tapPreference("setup_camera");
        assertNotNull(rig.host.top(SetupCameraActivity.class));
    }

    @Test
    public void trackerSettingsWaitForAConnectedTracker() {
        rig.pointAppAt(1);
        MainActivity main = rig.openMainScreen();
        rig.tap(main.findViewById(R.id.button_setting));
        rig.tapPreference("category_mt");

        assertNotNull(rig.host.top(SetupCategoryMTActivity.class));
        // The tracker category opens even with no tracker connected, but its setup entry stays
        // disabled.
        assertFalse(findEnabled("setup_mt"));
    }

    @Test
    public void geotagListEntryShowsTheStoredGeotags() {
        rig.pointAppAt(1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.6895);
        location.setLongitude(139.6917);
        // The geotag is stored directly through the manager before the main screen opens, so the
        // list screen must read it from storage.
        rig.app.getGeoTagMgr().insert(1700000000L, location);
        MainActivity main = rig.openMainScreen();

        rig.tap(main.findViewById(R.id.button_setting));
        rig.tapPreference("geo_tag_list");
        GeoTagListActivity list = rig.host.top(GeoTagListActivity.class);
        // Gives the list time to fill before its title and first row are read.
        rig.host.runFor(500);
        assertEquals("ジオタグ一覧 (1個)", list.getTitle().toString());
        String row = AppRig.rows((ListView) list.getListView()).get(0);
        // The row check accepts 139.692 for a stored 139.6917, so the longitude is shown rounded,
        // while the latitude is expected in full.
        assertTrue(row, row.contains("1700000000, 2023/11/14 22:13:20") && row.contains("35.6895")
                && row.contains("139.692"));
    }

    private boolean findEnabled(String key) {
        android.preference.PreferenceFragment f = (android.preference.PreferenceFragment)
                rig.host.top().getFragmentManager().findFragmentById(android.R.id.content);
        // findPreference returns null for an unknown key, which ends the test with a
        // NullPointerException instead of a false.
        return f.findPreference(key).isEnabled();
    }
}
