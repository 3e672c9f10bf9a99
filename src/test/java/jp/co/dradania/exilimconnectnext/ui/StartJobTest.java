/*
 * Covers what happens when the app starts, driven through AppRig's host, which launches activities
 * and reports the one on top. The first two tests start with nothing accepted and pass the terms
 * screen, either accepting it and skipping the introduction or declining it; the others store both
 * acceptances first so MainActivity opens directly. The location test checks order: the notice
 * alert is up and no permission is requested until its positive button is tapped.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import stubs.ble.StubApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: terms of use, introduction, the main screen and the location notice before the
 * permission request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class StartJobTest {

    /**
     * A new rig per test instance, so stored acceptances never carry over between tests.
     */
    private final AppRig rig = new AppRig();

    @Before
    public void setUp() {
        // nothing listens there: the app finds no camera
        rig.pointAppAt(1);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void firstStartGoesThroughTermsAndIntroductionToTheMainScreen() {
        rig.host.launch(MainActivity.class);
        UsePolicyActivity terms = rig.host.top(UsePolicyActivity.class);
        assertNotNull(terms);
        // The accept and decline buttons live in the action bar's custom view, not in the
        // activity's content.
        rig.tap(terms.getActionBar().getCustomView().findViewById(R.id.confirm_button));

        Introduction intro = rig.host.top(Introduction.class);
        assertNotNull(intro);
        rig.tap(intro.findViewById(R.id.introductionSkipButton));

        MainActivity main = rig.host.top(MainActivity.class);
        assertNotNull(main);
        // Accepting the terms and skipping the introduction both leave stored flags, so later
        // starts skip those screens.
        assertTrue(AppPreferences.getTermsOfUseAccepted(rig.app));
        assertTrue(AppPreferences.getIntroductionAccepted(rig.app));
        assertEquals(main.getString(R.string.live_view),
                ((Button) main.findViewById(R.id.button_remote)).getText().toString());
        assertTrue(main.findViewById(R.id.button_setting).isShown());
        // The main screen shows the settings button but hides the snap story button.
        assertFalse(main.findViewById(R.id.button_snap_story).isShown());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        rig.host.launch(MainActivity.class);
        UsePolicyActivity terms = rig.host.top(UsePolicyActivity.class);
        rig.tap(terms.getActionBar().getCustomView().findViewById(R.id.not_confirm_button));

        // Declining leaves no activity on top and nothing stored as accepted.
        assertNull(rig.host.top());
        assertFalse(AppPreferences.getTermsOfUseAccepted(rig.app));
    }

    @Test
    public void laterStartOpensTheMainScreenAtOnce() {
        // With both flags stored before launch, the terms and introduction screens are skipped.
        AppPreferences.setTermsOfUseAccepted(true, rig.app);
        AppPreferences.setIntroductionAccepted(true, rig.app);
        rig.host.launch(MainActivity.class);

        assertNotNull(rig.host.top(MainActivity.class));
    }

    @Test
    public void locationNoticeComesBeforeThePermissionRequest() {
        AppPreferences.setTermsOfUseAccepted(true, rig.app);
        AppPreferences.setIntroductionAccepted(true, rig.app);
        MainActivity main = rig.host.launch(MainActivity.class);
        AlertDialog notice = AppRig.alert();
        assertNotNull(notice);
        assertEquals(main.getString(R.string.collecting_user_location_message), AppRig.alertMessage());
        // Two seconds pass with the notice up to show that no permission is requested while it is
        // showing.
        rig.host.runFor(2000);
        assertNull(Shadows.shadowOf(main).getLastRequestedPermission());

        rig.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        rig.host.runFor(2000);
        // After the positive button, the permission dialog must ask for background location alone.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                rig.host.answerPermissionDialog(true));
    }
}
