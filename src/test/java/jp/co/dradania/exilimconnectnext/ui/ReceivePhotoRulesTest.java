/*
 * Checks three camera-push rules, each on a fresh rig in image-push mode with two stills shot in
 * setUp. Automatic transfer runs with no receive screen and ends in a notification giving the
 * count. Silent transfer opens the receive screen, shows a completion notice, then closes both. An
 * empty picture file must lead to exactly one end-of-push request. The transfer type is set on the
 * camera before joining its Wi-Fi, and StandInCameraRig.await polls each outcome under a timeout.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the camera-initiated transfer by the camera's transfer type: automatic transfer (no
 * screen: no thumbnails, a notification with the count) and silent transfer (a short "complete"
 * notice, then the receive screen closes by itself); an empty picture ends the push once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class ReceivePhotoRulesTest {
    private StandInCameraRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new StandInCameraRig(CameraStub.APP_MODE_IMAGEPUSH);
        rig.camera.shootStill();
        rig.camera.shootStill();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void automaticTransferSavesWithoutThumbnailsAndNotifiesTheCount() throws Exception {
        // Set before joining, so the camera's transfer type is already in place when the push
        // starts.
        rig.camera.setPushTransferType("auto");
        rig.joinCameraWiFi();
        rig.awaitConnected();

        // A null list names no files; both stills from setUp are then expected in the album.
        rig.camera.startPush((List<String>) null);
        final NotificationManager notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("no notification", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        }, 20000));
        // The first posted notification is the completion one, with a fixed title and the count of
        // copied files.
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Auto transfer", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 image(s) copied.", done.extras.getString(Notification.EXTRA_TEXT));
        File album = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF);
        assertTrue(new File(album, "CIMG0001.JPG").isFile() && new File(album, "CIMG0002.JPG").isFile());
        // Automatic transfer must not ask the camera for any thumbnail.
        assertEquals(0, rig.camera.countRequests("getThumbnail"));
    }

    @Test
    public void silentTransferShowsTheCompleteNoticeAndCloses() throws Exception {
        rig.camera.setPushTransferType("silent");
        rig.joinCameraWiFi();
        CameraManager camera = rig.awaitConnected();
        Intent intent = new Intent(rig.app, ReceivePhotoActivity.class)
                .putExtra(ReceivePhotoActivity.EXTRA_ADDRESS, camera.getCameraAddressInfo());
        final ReceivePhotoActivity screen = Robolectric.buildActivity(ReceivePhotoActivity.class, intent).setup().get();

        // Only one file is pushed, so exactly one getImage request is expected.
        rig.camera.startPush("CIMG0002.JPG");
        assertTrue("no notice", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing();
            }
        }, 20000));
        assertEquals("Transfer complete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue("not closed", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen must be finishing and the notice gone without any tap, within 5 s.
                return screen.isFinishing() && !ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }, 5000));
        assertEquals(1, rig.camera.countRequests("getImage"));
    }

    @Test
    public void emptyPictureEndsThePushOnce() throws Exception {
        // A zero-byte file in the camera's picture folder is pushed below.
        Files.write(new File(rig.pictures, "CIMG0003.JPG").toPath(), new byte[0]);
        rig.camera.setPushTransferType("auto");
        rig.joinCameraWiFi();
        rig.awaitConnected();

        rig.camera.startPush("CIMG0003.JPG");
        assertTrue("push not ended", StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rig.camera.countRequests("endPush") > 0;
            }
        }, 20000));
        // Waits one more second so that a repeated endPush would have time to arrive before the
        // count is checked.
        StandInCameraRig.settle(1000);
        assertEquals(1, rig.camera.countRequests("endPush"));
    }
}
