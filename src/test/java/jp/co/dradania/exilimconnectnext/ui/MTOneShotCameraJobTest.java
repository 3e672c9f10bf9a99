package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import stubs.ble.BleStubs;
import stubs.ble.MtPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * MT one-shot with the camera: the app gives the tracker the camera's Wi-Fi, puts it into one-shot
 * mode and starts the detection; the golfer swings, the tracker has the camera record the swing,
 * the movie is copied to the phone and the swing data fetched from the tracker become BVH, sync
 * and relation files beside the movie.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MTJobRig.PairedMtAndCameraApp.class)
public class MTOneShotCameraJobTest {

    private MTJobRig mRig;

    @Before
    public void setUp() throws Exception {
        mRig = new MTJobRig();
        mRig.startCamera();
        mRig.connect();
        // The camera copies each shot to the phone at once (set on the camera).
        CameraLink.cameraMenu(mRig.camera, "setParam", "{\"param_id\":7,\"param_val\":1}");
    }

    @After
    public void tearDown() {
        mRig.close();
    }

    @Test
    public void swingGivesMovieAndSwingFilesOnThePhone() throws Exception {
        openOneShot();
        assertEquals(MtPeer.MODE_ONESHOT_WITH_CAMERA, mRig.mt.getMode());

        mRig.mt.queueSwing();
        final File[] rel = new File[1];
        assertTrue("no swing files", BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rel[0] = find(mRig.phoneDir, "rel");
                // the files are written, then the detection starts again for the next swing
                return rel[0] != null && mRig.mt.isDetecting();
            }
        }, 60000));
        File dir = rel[0].getParentFile();
        File bvh = find(dir, "mtn");
        File sync = find(dir, "swg");
        assertNotNull(bvh);
        assertNotNull(sync);
        String relation = read(rel[0]);
        assertTrue(relation, relation.contains("<bvh>" + bvh.getPath() + "</bvh>")
                && relation.contains("<sync>" + sync.getPath() + "</sync>"));
        File movie = new File(relation.substring(relation.indexOf("<media>") + 7, relation.indexOf("</media>")));
        assertEquals(dir, movie.getParentFile());
        assertEquals(mRig.camera.getLatestMovie().length(), movie.length());
        assertTrue(read(bvh).startsWith("HIERARCHY"));
        assertTrue(read(sync).contains(bvh.getName()));
    }

    /**
     * A WLAN sync between tracker and camera that fails (no camera of the SSID the tracker was
     * given is on the air) is retried three times (the detection is started again); the fourth
     * failure is reported.
     */
    @Test
    public void failedWlanSyncIsRetriedThreeTimesThenReported() {
        final MTRemoteCaptureActivity live = openOneShot();
        mRig.camera.setCameraName(MTJobRig.CAMERA_SSID + "-OTHER");
        mRig.mt.setAutoSwing(true);
        MTJobRig.awaitAlert(live.getString(R.string.failed_to_communication_of_camera_and_mt), 30000);
        assertEquals(4, Collections.frequency(mRig.commands(), "2"));
        assertNull(mRig.camera.getLatestMovie());
    }

    /** A swing the tracker did not detect is reported; OK starts the detection again. */
    @Test
    public void undetectedSwingIsReportedAndDetectionRestarts() {
        MTRemoteCaptureActivity live = openOneShot();
        mRig.mt.queueSwingResult(MtPeer.STATUS_SWING_NOT_DETECTED);
        AlertDialog alert = MTJobRig.awaitAlert(live.getString(R.string.failed_swing_detection), 20000);
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mRig.mt.isDetecting();
            }
        }, 2000));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRig.mt.isDetecting();
            }
        }, 5000));
        assertEquals(0, mRig.mt.getSwingCount());
    }

    /** Camera and MT connected, mode choice → one-shot → live view with the detection started. */
    private MTRemoteCaptureActivity openOneShot() {
        ChooseMtModeActivity choose = mRig.openWithCamera(AppMode.LIVEVIEW, ChooseMtModeActivity.class);
        choose.findViewById(R.id.oneShotModeButton).performClick();
        MTRemoteCaptureActivity live = mRig.next(choose, MTRemoteCaptureActivity.class, 5000);
        final TextView status = (TextView) live.findViewById(R.id.mtStatusMessageTextView);
        final String address = live.getString(R.string.calibration_address);
        assertTrue("detection not started: " + status.getText(), BleStubs.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mRig.mt.isDetecting() && address.equals(status.getText().toString()) && status.isShown();
            }
        }, 20000));
        return live;
    }

    static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The first file under dir (recursively) whose name starts with prefix. */
    static File find(File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                File found = find(f, prefix);
                if (found != null) {
                    return found;
                }
            } else if (f.getName().startsWith(prefix)) {
                return f;
            }
        }
        return null;
    }
}
