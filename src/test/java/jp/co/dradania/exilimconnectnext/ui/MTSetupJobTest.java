package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;
import stubs.ble.BleStubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * MT settings: from the settings category the user opens the MT setup screen, which shows the
 * tracker's auto power off, volume, battery and firmware, and writes volume and auto power off to
 * the tracker when the user changes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTJobRig.PairedMtApp.class)
public class MTSetupJobTest {

    private MTJobRig mRig;

    @Before
    public void setUp() {
        mRig = new MTJobRig();
        mRig.mt.setAutoPowerOff(30);
        mRig.mt.setVolume(1);
        mRig.mt.setBatteryLevel(20);
        mRig.mt.setFirmwareRevision("2.05");
        mRig.connect();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void showsTheTrackerSettingsAndWritesChanges() {
        final PreferenceFragment setup = openSetupScreen();
        final ListPreference apo = (ListPreference) setup.findPreference("mt_apo");
        final ListPreference volume = (ListPreference) setup.findPreference("mt_volume");
        final Preference battery = setup.findPreference("mt_battery");
        final Preference version = setup.findPreference("mt_version");
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2.05".equals(String.valueOf(version.getSummary()))
                        && "30 min".equals(String.valueOf(apo.getSummary()))
                        && "Low".equals(String.valueOf(volume.getSummary()));
            }
        }, 10000));
        assertTrue(((SwitchPreference) setup.findPreference("mt_switch_apo")).isChecked());
        assertEquals(R.drawable.ico_remote_battery4, iconOf(battery));

        // The user picks the high volume and a 60 minute auto power off.
        choose(setup, "mt_volume", "High");
        choose(setup, "mt_apo", "60 min");
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRig.mt.getVolume() == 3 && mRig.mt.getAutoPowerOff() == 60;
            }
        }, 5000));
        assertEquals("High", String.valueOf(volume.getSummary()));

        // Switching auto power off off writes 0.
        StandInCameraRig.clickPreference(setup, "mt_switch_apo");
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRig.mt.getAutoPowerOff() == 0;
            }
        }, 5000));
        assertFalse(apo.isEnabled());

        // Switching it on again writes 15 minutes.
        StandInCameraRig.clickPreference(setup, "mt_switch_apo");
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRig.mt.getAutoPowerOff() == 15;
            }
        }, 5000));
        assertTrue(apo.isEnabled());
    }

    /**
     * The screen's APO read shows the tracker's auto power off in the APO list and its battery
     * read the battery level in the battery row (App.readAPO / readBatteryLevel each read their
     * own characteristic).
     */
    @Test
    public void apoReadShowsApoAndBatteryReadShowsBattery() {
        final PreferenceFragment setup = openSetupScreen();
        final ListPreference apo = (ListPreference) setup.findPreference("mt_apo");
        final Preference battery = setup.findPreference("mt_battery");
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "30 min".equals(String.valueOf(apo.getSummary()))
                        && iconOf(battery) == R.drawable.ico_remote_battery4;
            }
        }, 10000));

        mRig.mt.setAutoPowerOff(5);
        mRig.mt.setBatteryLevel(90);
        mRig.app.readAPO(MTJobRig.MT_ADDRESS, 0);
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5 min".equals(String.valueOf(apo.getSummary()));
            }
        }, 3000));
        assertEquals(R.drawable.ico_remote_battery4, iconOf(battery));

        mRig.app.readBatteryLevel(MTJobRig.MT_ADDRESS, 0);
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return iconOf(battery) == R.drawable.ico_remote_battery6;
            }
        }, 3000));
        assertEquals("5 min", String.valueOf(apo.getSummary()));
    }

    /** The tracker is lost while the screen is open: an alert tells so and OK goes to the top. */
    @Test
    public void lostTrackerIsReportedAndLeadsToTheTop() {
        PreferenceFragment setup = openSetupScreen();
        mRig.mt.powerOff();
        AlertDialog alert = MTJobRig.awaitAlert(setup.getString(R.string.network_error_message), 10000);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent top = MTJobRig.awaitStarted(setup.getActivity(), 2000);
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(setup.getActivity().isFinishing());

        // The tracker comes back and the app connects it again (no reconnect left pending).
        mRig.connect();
    }

    /** Settings → MT category → "setup_mt" (enabled once the MT is connected) → MTSetupActivity. */
    private PreferenceFragment openSetupScreen() {
        SetupCategoryMTActivity category = mRig.open(SetupCategoryMTActivity.class,
                new Intent(mRig.app, SetupCategoryMTActivity.class));
        BleStubs.runFor(100);
        final PreferenceFragment categoryFragment =
                (PreferenceFragment) category.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(categoryFragment.findPreference("setup_mt").isEnabled());
        StandInCameraRig.clickPreference(categoryFragment, "setup_mt");
        Intent next = MTJobRig.awaitStarted(category, 2000);
        assertEquals(MTSetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MTJobRig.MT_ADDRESS, next.getStringExtra(MTSetupActivity.EXTRA_ADDRESS));
        PreferenceActivity setup = mRig.open(MTSetupActivity.class, next);
        BleStubs.runFor(100);
        return (PreferenceFragment) setup.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps a list setting and the entry with this text in its dialog. */
    private static void choose(PreferenceFragment fragment, String key, String entry) {
        StandInCameraRig.clickPreference(fragment, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = ((AlertDialog) dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                // On a phone the tap closes the list dialog; under the host it stays open.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                BleStubs.runFor(100);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + key);
    }

    private static int iconOf(Preference preference) {
        return ReflectionHelpers.getField(preference, "mIconResId");
    }
}
