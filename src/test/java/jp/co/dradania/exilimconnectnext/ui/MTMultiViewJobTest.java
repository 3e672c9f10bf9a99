package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * MT multi view: with the tracker connected, the look-in button opens the MT grid of the camera's
 * pictures (the swing movies the camera recorded and a still); from there the one-shot button
 * goes to the one-shot live view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTJobRig.PairedMtAndCameraApp.class)
public class MTMultiViewJobTest {

    private MTJobRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new MTJobRig();
        mRig.startCamera();
        mRig.connect();
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void gridListsTheCameraSwingsAndOpensOneShot() throws Exception {
        // Two swings recorded by the camera and one still.
        mRig.camera.recordMovie(600);
        mRig.camera.recordMovie(600);
        mRig.camera.shootStill();
        // The camera waits for the phone to ask for a mode.
        mRig.camera.setCameraAppMode(CameraStub.APP_MODE_REQUEST);

        MTMultiViewActivity multi = mRig.openWithCamera(AppMode.WEBSERVER, MTMultiViewActivity.class);
        final GridView grid = (GridView) multi.findViewById(R.id.thumbnailsGridView);
        assertTrue("thumbnails not shown", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (grid.getCount() != 3 || grid.getChildCount() != 3) {
                    return false;
                }
                for (int i = 0; i < 3; i++) {
                    Drawable d = ((ImageView) grid.getChildAt(i).findViewById(R.id.imageView)).getDrawable();
                    if (!(d instanceof BitmapDrawable)
                            || grid.getChildAt(i).findViewById(R.id.activityIndicator).getVisibility() == View.VISIBLE) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000));

        multi.findViewById(R.id.buttonOneShot).performClick();
        Intent live = MTJobRig.awaitStarted(multi, 20000);
        assertEquals(MTRemoteCaptureActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(2, live.getByteExtra(MTRemoteCaptureActivity.EXTRA_SWITCH_MODE, (byte) 0));
    }

    /**
     * The one-shot button reads the tracker's calibration status: a tracker that is not
     * calibrated (bit 0x08 clear) is calibrated first, whatever was stored before.
     */
    @Test
    public void uncalibratedTrackerIsCalibratedBeforeOneShot() {
        AppPreferences.setCalibrationStatus(MtPeer.CALIBRATION_ALL, mRig.app);
        mRig.mt.setCalibrationStatus(0);
        mRig.camera.setCameraAppMode(CameraStub.APP_MODE_REQUEST);
        MTMultiViewActivity multi = mRig.openWithCamera(AppMode.WEBSERVER, MTMultiViewActivity.class);
        multi.findViewById(R.id.buttonOneShot).performClick();
        Intent next = MTJobRig.awaitStarted(multi, 20000);
        assertEquals(CalibrationInfomationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getByteExtra("SWITCH_MODE", (byte) 0));
        assertEquals(0, AppPreferences.getCalibrationStatus(mRig.app));
    }
}
