/*
 * Checks the camera-initiated transfer end to end. The camera holds two stills, the phone joins
 * its Wi-Fi and connects in push mode, and the receive screen opens on the camera's address. The
 * camera's push then brings both files into the golf album byte for byte. The rig holds the
 * camera, the app and the camera's picture folder for one test, and is closed after it.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job: the camera sends pictures (camera-initiated transfer) and the receive screen saves them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class ReceivePhotoJobTest {
    private StandInCameraRig rig;

    @Before
    public void setUp() throws Exception {
        // A new rig for each test, with the camera in image-push mode so that the connection comes
        // up as PUSH.
        rig = new StandInCameraRig(CameraStub.APP_MODE_IMAGEPUSH);
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void picturesTheCameraSendsAreSavedAndCounted() throws Exception {
        // The stills are shot before the phone joins, so they are already on the camera when the
        // push starts.
        rig.camera.shootStill();
        rig.camera.shootStill();
        rig.joinCameraWiFi();
        CameraManager camera = rig.awaitConnected();
        assertEquals(ConnectedCameraAppMode.PUSH, camera.getMode());

        Intent intent = new Intent(rig.app, ReceivePhotoActivity.class)
                .putExtra(ReceivePhotoActivity.EXTRA_ADDRESS, camera.getCameraAddressInfo());
        ReceivePhotoActivity screen = Robolectric.buildActivity(ReceivePhotoActivity.class, intent).setup().get();
        final TextView status = (TextView) screen.findViewById(R.id.connectionStatusTextView);

        // startPush returns a future, and its value must be 200 before the test waits on the
        // screen.
        assertEquals(Integer.valueOf(200), rig.camera.startPush("CIMG0001.JPG", "CIMG0002.JPG").get());
        assertTrue("transfer not completed: " + status.getText(), StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The status text must match exactly, count included; the wait gives up after 20
                // s.
                return "2 image(s) copied.".equals(status.getText().toString());
            }
        }, 20000));

        File album = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF);
        for (String name : new String[] {"CIMG0001.JPG", "CIMG0002.JPG"}) {
            // Each saved file must be byte-identical to the camera's copy in rig.pictures.
            assertArrayEquals(name, Files.readAllBytes(new File(rig.pictures, name).toPath()),
                    Files.readAllBytes(new File(album, name).toPath()));
        }
        // The camera saw the push end with the normal cause and the link close with the SNS cause.
        assertEquals(CameraStub.CAUSE_NORMAL, rig.camera.getLastEndPushCause());
        assertEquals(CameraStub.CAUSE_SNS, rig.camera.getLastDisconnectCause());
    }
}
