/*
 * Robolectric tests of the real-time screens against a stubbed tracker whose swing is a held pose,
 * so the angles it streams are known in advance. Each test gets a fresh rig in setUp, connected
 * before any screen opens, and setUp's rig is closed in tearDown. One test walks connect screen,
 * mode choice, live view and full screen; the others open the live view straight from an intent
 * carrying switch mode 1. awaitAngles polls through BleStubs.runUntil until the screen shows the
 * pose's angles, which is how every test knows streaming has reached the view.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;
import stubs.ble.SwingMotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MT real-time view: with a calibrated tracker the user chooses real time; the live screen puts
 * the tracker into real-time mode and shows the 3D box and the waist angles it streams, also in
 * full screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTJobRig.PairedMtApp.class)
public class MTRealTimeJobTest {

    private MTJobRig mRig;

    @Before
    public void setUp() {
        mRig = new MTJobRig();
        // The golfer stands bent forward 20°, turned 35° and leaning 10° to the side.
        mRig.mt.setSwing(new SwingMotion.Builder()
                .pose(0, 20.0, 35.0, 10.0, 0.0, 0.0, 0.0)
                .pose(1000, 20.0, 35.0, 10.0, 0.0, 0.0, 0.0)
                .build());
        // The pose is set before connecting, so the tracker holds it from the first real-time
        // packet onward.
        mRig.connect();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void realTimeShowsTheBoxAndTheWaistAngles() {
        MTCameraConnectActivity connect = mRig.open(MTCameraConnectActivity.class,
                new Intent(mRig.app, MTCameraConnectActivity.class));
        // With the tracker already connected the connect screen moves on by itself; next waits up
        // to 3000 ms for that start.
        ChooseMtModeActivity choose = mRig.next(connect, ChooseMtModeActivity.class, 3000);
        choose.findViewById(R.id.realTimeModeButton).performClick();
        MTRemoteCaptureActivity live = mRig.next(choose, MTRemoteCaptureActivity.class, 2000);

        // Waiting for the angles first means the mode check below runs after streaming has begun.
        awaitAngles(live);
        assertEquals(MtPeer.MODE_REALTIME, mRig.mt.getMode());
        assertEquals(View.VISIBLE, live.findViewById(R.id.box3DView).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.realTimeLinearLayout).getVisibility());

        // Full screen: the same view over the whole screen, the tracker still streaming.
        live.findViewById(R.id.fullScreenButton).performClick();
        // The full-screen view gets its own wait: the tracker must still be in real-time mode and
        // streaming into the new screen.
        MTFullScreenRemoteCaptureActivity full = mRig.next(live, MTFullScreenRemoteCaptureActivity.class, 2000);
        awaitAngles(full);
        assertEquals(MtPeer.MODE_REALTIME, mRig.mt.getMode());
        assertEquals(View.VISIBLE, full.findViewById(R.id.box3DView).getVisibility());
    }

    /** The view direction the user picks is stored, and the next real-time view starts with it. */
    @Test
    public void chosenViewDirectionIsKeptForTheNextTime() {
        MTRemoteCaptureActivity live = openRealTime();
        live.findViewById(R.id.photoModeButton).performClick();
        PopupWindow popup = shadowOf(mRig.app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.icon_realtime_backward).performClick();
        // Gives the click's handling time to run before the stored direction is read.
        BleStubs.runFor(200);
        assertEquals(RTMode.GOLF_RT_B, AppPreferences.getRTMode(mRig.app));
        // Ending the first view makes the second open start from scratch, so its backward icon can
        // only come from the stored preference.
        mRig.end(live);

        MTRemoteCaptureActivity again = openRealTime();
        // The button background must be the backward drawable, read back through the resource id
        // it was created from.
        assertEquals(R.drawable.btn_remote_realtime_backward,
                shadowOf(again.findViewById(R.id.photoModeButton).getBackground()).getCreatedFromResId());
        again.findViewById(R.id.photoModeButton).performClick();
        PopupWindow next = shadowOf(mRig.app).getLatestPopupWindow();
        assertEquals(R.drawable.ico_remote_realtime_backward_select, shadowOf(
                next.getContentView().findViewById(R.id.icon_realtime_backward).getBackground()).getCreatedFromResId());
    }

    /** A tracker that refuses real time (its calibration was lost) gets the error, not a crash. */
    @Test
    public void refusedRealTimeWithoutACameraShowsTheError() {
        // Status 0 is the lost calibration that makes the tracker refuse real time.
        mRig.mt.setCalibrationStatus(0);
        Intent intent = new Intent(mRig.app, MTRemoteCaptureActivity.class);
        // Byte 1 is the same switch mode openRealTime sends for real time, so the screen asks the
        // tracker for that mode.
        intent.putExtra(MTRemoteCaptureActivity.EXTRA_SWITCH_MODE, (byte) 1);
        MTRemoteCaptureActivity live = mRig.open(MTRemoteCaptureActivity.class, intent);
        MTJobRig.awaitAlert(live.getString(R.string.error_occurred), 5000);
    }

    /** Real-time view without a camera, as the mode choice opens it. */
    private MTRemoteCaptureActivity openRealTime() {
        Intent intent = new Intent(mRig.app, MTRemoteCaptureActivity.class);
        intent.putExtra(MTRemoteCaptureActivity.EXTRA_SWITCH_MODE, (byte) 1);
        MTRemoteCaptureActivity live = mRig.open(MTRemoteCaptureActivity.class, intent);
        awaitAngles(live);
        return live;
    }

    /**
     * Success needs all three texts to match the pose: forward "20°", rotation "35°", and a side
     * text ending in "10°" (any text before it is accepted). It also needs the forward view on
     * screen, so text set on a hidden layout does not count.
     */
    private static void awaitAngles(final MTRemoteCaptureActivity screen) {
        final TextView forward = (TextView) screen.findViewById(R.id.forwardAngleTextView);
        final TextView rotation = (TextView) screen.findViewById(R.id.rotationAngleTextView);
        final TextView side = (TextView) screen.findViewById(R.id.swingAngleTextView);
        assertTrue("angles not shown: " + forward.getText() + " " + rotation.getText() + " " + side.getText(),
                BleStubs.runUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return "20°".equals(forward.getText().toString())
                                && "35°".equals(rotation.getText().toString())
                                && side.getText().toString().endsWith("10°")
                                && forward.isShown();
                    }
                }, 10000));
    }
}
