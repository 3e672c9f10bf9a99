package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MT mode choice and calibration: with a tracker that was never calibrated, choosing a mode leads
 * through the calibration steps (geomagnetism, "relax", "address"), each started on the tracker and
 * confirmed by its events, to the live view; the calibration status is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTJobRig.PairedMtApp.class)
public class MTCalibrationJobTest {

    private MTJobRig mRig;

    @Before
    public void setUp() {
        mRig = new MTJobRig();
        mRig.mt.setCalibrationTimes(400, 300);
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void newTrackerIsCalibratedBeforeTheRealTimeView() {
        mRig.mt.setCalibrationStatus(0);
        mRig.connect();
        ChooseMtModeActivity choose = openModeChoice();
        choose.findViewById(R.id.realTimeModeButton).performClick();

        CalibrationInfomationActivity info = mRig.next(choose, CalibrationInfomationActivity.class, 2000);
        GeomagnetismCalibrationActivity geomagnetism = mRig.next(info, GeomagnetismCalibrationActivity.class, 5000);
        awaitOk((TextView) geomagnetism.findViewById(R.id.geomagnetismInfoText));
        Calibration1Activity relax = mRig.next(geomagnetism, Calibration1Activity.class, 5000);
        awaitOk((TextView) relax.findViewById(R.id.calibrationInfoText));
        Calibration3Activity address = mRig.next(relax, Calibration3Activity.class, 5000);
        awaitOk((TextView) address.findViewById(R.id.calibrationInfoText));

        Intent live = MTJobRig.awaitStarted(address, 5000);
        assertEquals(MTRemoteCaptureActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(1, live.getByteExtra(MTRemoteCaptureActivity.EXTRA_SWITCH_MODE, (byte) 0));
        assertEquals(MtPeer.CALIBRATION_ALL, mRig.mt.getCalibrationStatus());
        assertEquals(MtPeer.CALIBRATION_ALL, AppPreferences.getCalibrationStatus(mRig.app));
        List<String> commands = mRig.commands();
        int geo = commands.indexOf("1,5");
        assertTrue(commands.toString(), geo >= 0
                && commands.subList(geo, commands.size()).containsAll(Arrays.asList("1,3", "1,6"))
                && commands.lastIndexOf("1,3") < commands.lastIndexOf("1,6"));
    }

    /**
     * The mode choice reads the tracker's calibration status and stores it: with a calibrated
     * tracker (whatever was stored before) one-shot without a camera goes straight to the measure
     * of the tracker alone (mode 7).
     */
    @Test
    public void calibratedTrackerGoesStraightToTheMeasure() {
        AppPreferences.setCalibrationStatus(0, mRig.app);
        mRig.connect();
        final ChooseMtModeActivity choose = openModeChoice();
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppPreferences.getCalibrationStatus(choose) == MtPeer.CALIBRATION_ALL;
            }
        }, 5000));
        choose.findViewById(R.id.oneShotModeButton).performClick();
        Intent next = MTJobRig.awaitStarted(choose, 2000);
        // no camera: the one-shot measure of the tracker alone
        assertEquals("jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity",
                next.getComponent().getClassName());
        assertEquals(7, next.getByteExtra("SWITCH_MODE", (byte) 0));
    }

    /**
     * A tracker whose geomagnetic sensor is calibrated (bit 0x04) skips that step; a step that
     * fails (the golfer moved) is shown again and measured again, then the calibration goes on.
     */
    @Test
    public void geomagneticStepIsSkippedAndAFailedStepIsRepeated() {
        mRig.mt.setCalibrationStatus(MtPeer.CALIBRATION_GEOMAGNETIC);
        mRig.mt.setCalibrationFailures(1);
        mRig.connect();
        ChooseMtModeActivity choose = openModeChoice();
        choose.findViewById(R.id.realTimeModeButton).performClick();
        CalibrationInfomationActivity info = mRig.next(choose, CalibrationInfomationActivity.class, 2000);
        Calibration1Activity relax = mRig.next(info, Calibration1Activity.class, 5000);

        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return relax.getString(R.string.calibration_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        final Calibration1Activity again = mRig.current(Calibration1Activity.class);
        assertTrue(again != relax);
        awaitOk((TextView) again.findViewById(R.id.calibrationInfoText));
        Calibration3Activity address = mRig.next(again, Calibration3Activity.class, 5000);
        awaitOk((TextView) address.findViewById(R.id.calibrationInfoText));
        MTJobRig.awaitStarted(address, 5000);
        assertEquals(MtPeer.CALIBRATION_ALL, AppPreferences.getCalibrationStatus(mRig.app));
        assertEquals(-1, mRig.commands().indexOf("1,5"));
        assertEquals(2, java.util.Collections.frequency(mRig.commands(), "1,3"));
    }

    /** The top's MT path: MTCameraConnectActivity (no camera, MT connected) → ChooseMtModeActivity. */
    private ChooseMtModeActivity openModeChoice() {
        MTCameraConnectActivity connect = mRig.open(MTCameraConnectActivity.class,
                new Intent(mRig.app, MTCameraConnectActivity.class));
        return mRig.next(connect, ChooseMtModeActivity.class, 3000);
    }

    private static void awaitOk(final TextView text) {
        assertTrue("step not confirmed: " + text.getText(), BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "OK".equals(text.getText().toString());
            }
        }, 10000));
    }
}
