/*
 * Runs the MT one-shot measure screen from start to finish against a simulated MT peer. A paired
 * MT is powered on, MTMeasureActivity is opened in mode 7, and the stub then reports a swing or a
 * failed detection. Every test begins with startMeasuring, which waits for the connection, the
 * notifications and the address prompt; BleStubs then drives time until result pages, alerts or a
 * new detection appear. The peer, the activity controller and the clock's time zone are kept in
 * fields so tearDown can undo them after each test.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfoForMT;
import jp.co.dradania.exilimconnectnext.ble.mt.MTGattAttributes;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTGolfResultPageFragment;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;
import stubs.ble.StubApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One-shot measure with the MT alone (mode 7): the golfer addresses and swings, the app fetches the
 * five points and the swing data, analyses them and shows the result tabs; with "save BVH" on the
 * BVH, sync and relation files stay in the golf folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTMeasureJobTest.PairedMtApp.class)
public class MTMeasureJobTest {

    /**
     * The same address is saved as the paired device and given to the stub peer, so the app
     * connects to that peer.
     */
    static final String MT_ADDRESS = "00:11:22:33:44:02";

    /** An app that was paired with the MT earlier and keeps the measured files. */
    public static class PairedMtApp extends StubApp {
        @Override
        public void onCreate() {
            // The paired MT and MEASURE_SAVE_BVH are written before super.onCreate, so the app
            // sees them while it starts. commit writes synchronously, so the values are stored
            // before the app reads them.
            List<PeripheralInfoForMT> mts = new ArrayList<>();
            mts.add(new PeripheralInfoForMT(MT_ADDRESS, "CMT01"));
            AppPreferences.setMTBleDeviceInfos(mts, this);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("MEASURE_SAVE_BVH", true).commit();
            super.onCreate();
        }
    }

    private MtPeer mMt;
    private ActivityController<MTMeasureActivity> mController;
    /**
     * DATE_FORMAT is a static field shared by every MTMeasureActivity, so its original zone is
     * kept here for tearDown to restore.
     */
    private TimeZone mClockZone;

    @After
    public void tearDown() {
        // Without this restore, the shifted zone would stay in effect for later tests in the same
        // process.
        if (mClockZone != null) {
            ReflectionHelpers.<SimpleDateFormat>getStaticField(MTMeasureActivity.class, "DATE_FORMAT").setTimeZone(mClockZone);
        }
        if (mController != null) {
            // The activity is taken down before the MT peer shuts down.
            mController.pause().stop().destroy();
        }
        if (mMt != null) {
            mMt.shutdown();
        }
    }

    @Test
    public void swingShowsResultTabsAndKeepsFiles() throws Exception {
        final MTMeasureActivity activity = startMeasuring();
        // The phone's clock reads about 14:30 (its time zone so set on the screen's clock).
        SimpleDateFormat clock = ReflectionHelpers.getStaticField(MTMeasureActivity.class, "DATE_FORMAT");
        mClockZone = clock.getTimeZone();
        // The zone offset is (14:30 in minutes − current UTC minutes) × 60000 ms. For example, at
        // UTC 09:10 that is 870 − 550 = 320 minutes, so the local time reads 14:30. The pattern
        // 14:3\d below leaves room for minutes that pass before the time is shown.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int utcMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        clock.setTimeZone(new SimpleTimeZone((14 * 60 + 30 - utcMinutes) * 60000, "afternoon"));

        // The golfer swings (address 0.6 s, top 1.6 s, impact 1.85 s, finish 2.6 s).
        mMt.queueSwing();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager_golf_result);
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tab_layout);
        final String noData = activity.getString(R.string.golf_result_no_data);
        // Before the swing, the current page shows the no-data text. The wait then ends once the
        // page has texts and none of them is that text, with a 30-second limit.
        assertTrue(texts(activity, pager).contains(noData));
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !texts(activity, pager).isEmpty() && !texts(activity, pager).contains(noData);
            }
        }, 30000));
        String shownTime = ((TextView) activity.findViewById(R.id.text_view_date_time)).getText().toString();
        assertTrue(shownTime, shownTime.matches("\\d{4}\\.\\d{2}\\.\\d{2} 14:3\\d"));

        // The rhythm tab: the phase times of the swing.
        tabs.getTabAt(4).select();
        // runFor gives the pager time to switch to the selected tab before its texts are read.
        BleStubs.runFor(200);
        List<String> rhythm = texts(activity, pager);
        // Worked rhythm from the queued swing times: address to finish is 2.6 − 0.6 = 2000 ms;
        // backswing is 1.6 − 0.6 = 1000 ms, 50%; downswing is 1.85 − 1.6 = 250 ms, 12.5% shown as
        // 13%; follow-through is 2.6 − 1.85 = 750 ms, 37.5% shown as 38%.
        assertTrue(rhythm.toString(), rhythm.contains("2000 ms"));
        assertTrue(rhythm.toString(), rhythm.contains("1000 ms (50%)"));
        assertTrue(rhythm.toString(), rhythm.contains("250 ms (13%)"));
        assertTrue(rhythm.toString(), rhythm.contains("750 ms (38%)"));

        // The angle tab: the address and top poses of the swing.
        tabs.getTabAt(2).select();
        BleStubs.runFor(200);
        List<String> angles = texts(activity, pager);
        // The angles are shown with one decimal and a degree sign.
        assertTrue(angles.toString(), angles.containsAll(Arrays.asList("30.0°", "-2.0°", "28.0°", "-50.0°")));

        // Files kept, and detection started again for the next swing.
        File dir = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF);
        String[] names = dir.list();
        // Sorting puts the mtn, rel and swg names in that order, so each one is checked against
        // its own pattern with a 14-digit stamp.
        Arrays.sort(names);
        assertEquals(Arrays.toString(names), 3, names.length);
        assertTrue(names[0].matches("mtn\\d{14}\\.bvh") && names[1].matches("rel\\d{14}\\.xml") && names[2].matches("swg\\d{14}\\.xml"));
        // After the result is saved, the MT must be detecting again for the next swing.
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mMt.isDetecting();
            }
        }, 10000));
    }

    @Test
    public void failedDetectionsAlertAndDetectAgain() throws Exception {
        final MTMeasureActivity activity = startMeasuring();

        // No address within the MT's time: nothing shown, the MT keeps detecting.
        mMt.queueSwingResult(MtPeer.STATUS_ADDRESS_TIMEOUT);
        // After 1.5 seconds with no alert and the MT still detecting, the address timeout is shown
        // to be handled silently.
        BleStubs.runFor(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(mMt.isDetecting());

        // The golfer addressed but no swing was found: an alert, then detection again.
        final int starts = countCommands(2);
        mMt.queueSwingResult(MtPeer.STATUS_SWING_NOT_DETECTED);
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends only when all three hold at once: an alert is shown, command 2 was
                // sent again, and the MT is detecting.
                return ShadowAlertDialog.getLatestAlertDialog() != null && countCommands(2) > starts && mMt.isDetecting();
            }
        }, 20000));
        assertEquals(activity.getString(R.string.failed_swing_detection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No fragment tagged "MTMeasureActivity" is left in the framework fragment manager after
        // the failure.
        assertNull(activity.getFragmentManager().findFragmentByTag("MTMeasureActivity"));
    }

    /** The one-shot button restarts the MT in one-shot mode (7) and the detection begins again. */
    @Test
    public void oneShotButtonRestartsDetection() throws Exception {
        final MTMeasureActivity activity = startMeasuring();
        // Counted before the click, so a restart shows up as a higher count.
        final int starts = countCommands(2);
        activity.findViewById(R.id.buttonOneShot).performClick();
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countCommands(2) > starts && mMt.isDetecting();
            }
        }, 10000));
        // After the restart, the stub peer reports one-shot mode.
        assertEquals(MtPeer.MODE_ONESHOT, mMt.getMode());
    }

    /**
     * Counts commands sent to the MT that are exactly one byte equal to command. The tests use
     * command 2 as a detection start, so longer commands that begin with 2 are not counted.
     */
    private int countCommands(int command) {
        int count = 0;
        for (byte[] c : mMt.getCommands()) {
            if (c.length == 1 && c[0] == command) {
                count++;
            }
        }
        return count;
    }

    /** Connects the paired MT, opens the measure screen in mode 7 and waits for the address prompt. */
    private MTMeasureActivity startMeasuring() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        mMt = new MtPeer(MT_ADDRESS, "CMT01");
        // Marked as paired and powered on, so the app can connect to it through the saved device.
        mMt.setPaired(true);
        mMt.powerOn();
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ready once the app reports CONNECTED for this address and has turned on
                // notifications for both SWING_DATA and MT_STATUS, with a 30-second limit.
                return app.getConnectionStateForMT(MT_ADDRESS) == BluetoothLeClient.ConnectionState.CONNECTED
                        && mMt.isNotificationEnabled(UUID.fromString(MTGattAttributes.SWING_DATA))
                        && mMt.isNotificationEnabled(UUID.fromString(MTGattAttributes.MT_STATUS));
            }
        }, 30000));

        // The mode goes in as a byte extra, and setup takes the activity through create, start and
        // resume.
        Intent intent = new Intent(app, MTMeasureActivity.class).putExtra(MTMeasureActivity.EXTRA_SWITCH_MODE, (byte) 7);
        mController = Robolectric.buildActivity(MTMeasureActivity.class, intent).setup();
        final MTMeasureActivity activity = mController.get();

        // Mode 7, detection started: the app asks the golfer to address.
        final TextView status = (TextView) activity.findViewById(R.id.mtStatusMessageTextView);
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The prompt counts only when it is visible while the MT is detecting; its text is
                // checked after the wait.
                return mMt.isDetecting() && status.getVisibility() == View.VISIBLE;
            }
        }, 10000));
        assertEquals(activity.getString(R.string.calibration_address), status.getText().toString());
        return activity;
    }

    /** Texts of the result page the pager shows. */
    private static List<String> texts(MTMeasureActivity activity, ViewPager pager) {
        // Only the page fragment whose number matches the pager's current item is read. ViewPager
        // keeps neighbouring pages attached, and their texts would otherwise be mixed in.
        List<String> out = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MTGolfResultPageFragment && fragment.getView() != null
                    && ((MTGolfResultPageFragment) fragment).getPage() == pager.getCurrentItem()) {
                collect(fragment.getView(), out);
            }
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Depth-first in child order. A TextView subclass such as Button adds its text and is not
        // searched further.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
