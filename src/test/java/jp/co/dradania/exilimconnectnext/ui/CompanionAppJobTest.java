/*
 * Drives the main screen through a shared rig to check what the status and scene buttons do about
 * the two companion apps. Each test prepares the phone (a registered activity, an installed
 * provider, or the camera's Wi-Fi), opens the main screen and taps a button. It then checks the
 * alert shown and the intents the host recorded as leaving the app. A missing app leads to its
 * store page after the positive alert button, an installed one is launched directly, and on the
 * camera's own network the install ends in a prompt to change networks.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;
import stubs.scene.SceneAlbumProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Launching the companion apps from the main screen (analyzer, SCENE), or the prompt to install
 * them from the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class CompanionAppJobTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own rig and recorded
     * intents do not carry over.
     */
    private final AppRig rig = new AppRig();

    @After
    public void tearDown() {
        // Closed after every test, passed or failed.
        rig.close();
    }

    @Test
    public void analyzerButtonOffersToInstallTheMissingAnalyzer() {
        MainActivity main = openMainOnHomeWiFi();

        rig.tap(main.findViewById(R.id.button_status));
        assertEquals(main.getString(R.string.exilim_analyzer_app_needed_message), AppRig.alertMessage());
        rig.tapAlertButton(AlertDialog.BUTTON_POSITIVE);

        Intent store = onlyExternalIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.dradania.exilimanalyzerforgolf",
                store.getDataString());
    }

    @Test
    public void analyzerButtonOpensTheInstalledAnalyzer() {
        ComponentName analyzer = new ComponentName("jp.co.dradania.exilimanalyzerforgolf", "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("casiogolfviewer");
        // Registering an activity with a filter for VIEW, DEFAULT and the viewer scheme lets the
        // shadow package manager resolve the launch intent; without it the app treats the analyzer
        // as missing, as in the first test.
        Shadows.shadowOf(rig.app.getPackageManager()).addActivityIfNotPresent(analyzer);
        Shadows.shadowOf(rig.app.getPackageManager()).addIntentFilterForActivity(analyzer, filter);
        MainActivity main = openMainOnHomeWiFi();

        rig.tap(main.findViewById(R.id.button_status));
        // No alert may appear: the tap has to go straight to the launch.
        assertNull(AppRig.alert());
        Intent launch = onlyExternalIntent();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("casiogolfviewer", launch.getData().getScheme());
        // Checked by bit mask, so other flags set with it do not fail the test.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void onTheCameraWiFiTheInstallAsksForAnotherNetwork() throws Exception {
        rig.startCamera(CameraStub.APP_MODE_REQUEST);
        rig.host.joinWiFi(AppRig.CAMERA_NAME);
        MainActivity main = rig.openMainScreen();
        // Waits up to 10000 ms until the app lists the camera, so the tap happens with the camera
        // connection in place.
        assertTrue(rig.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rig.app.isCameraListEmpty();
            }
        }, 10000));

        rig.tap(main.findViewById(R.id.button_status));
        rig.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        // After the install is confirmed, a second alert asks for another network and no store
        // intent leaves the app.
        assertEquals(main.getString(R.string.connect_to_network), AppRig.alertMessage());
        assertTrue(rig.host.getExternalIntents().isEmpty());
    }

    @Test
    public void sceneButtonOpensTheInstalledSceneWithTheReferer() {
        SceneAlbumProvider.install(rig.app);
        MainActivity main = openMainOnHomeWiFi();

        rig.tap(main.findViewById(R.id.button_scene));
        Intent launch = onlyExternalIntent();
        assertEquals(SceneAlbumProvider.PACKAGE_NAME, launch.getComponent().getPackageName());
        assertEquals("casio_exc_top", launch.getStringExtra("referer"));
    }

    @Test
    public void sceneInstallOpensTheStoreWebPageWithTheReferer() {
        MainActivity main = openMainOnHomeWiFi();

        rig.tap(main.findViewById(R.id.button_scene));
        rig.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Uri page = onlyExternalIntent().getData();
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.dradania.scene&referrer=casio_exc_top",
                page.toString());
    }

    /**
     * Joins a network other than the camera's, unlike the camera test, so the store can be
     * offered.
     */
    private MainActivity openMainOnHomeWiFi() {
        rig.pointAppAt(1);
        rig.host.joinWiFi("HomeNetwork");
        return rig.openMainScreen();
    }

    private Intent onlyExternalIntent() {
        List<Intent> intents = rig.host.getExternalIntents();
        // Exactly one intent must have left the app; the list itself is the failure message, so an
        // extra or missing launch shows what was sent.
        assertEquals(intents.toString(), 1, intents.size());
        return intents.get(0);
    }
}
