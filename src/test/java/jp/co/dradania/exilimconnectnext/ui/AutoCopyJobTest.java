/*
 * Tests that shots taken from the live remote-capture screen end up in the phone's golf album.
 * They run under Robolectric with native graphics and StubApp, so the bitmaps have real pixels.
 * Each test gets a fresh camera link in setUp and closes it in tearDown. Helpers turn on the
 * camera's copy setting, open the live screen once its shutter is usable, and build preview
 * intents. Each test compares the copy byte for byte with the camera's latest still or movie, then
 * drives the preview and, for movies, the player screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import stubs.ble.StubApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Copy after shooting: with the camera set to copy automatically, the shot is fetched into the
 * phone's album right after it is taken; the preview screens show the copied still and play the
 * copied movie.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StubApp.class)
public class AutoCopyJobTest {

    /**
     * Every copy is looked up as phoneDir/ALBUM/latest.jpg or latest.mov, so all three tests
     * depend on this album folder name.
     */
    private static final String ALBUM = App.ALBUM_NAME_FOR_GOLF;

    private CameraLink mLink;

    @Before
    public void setUp() throws Exception {
        // A new link for every test. JUnit runs tearDown even when a test fails, so each link is
        // closed before the next test builds its own.
        mLink = new CameraLink().start();
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    @Test
    public void stillIsCopiedAfterTheShotAndPreviewed() throws Exception {
        copyAutomaticallyOnTheCamera();
        // Set before the shutter press so the stored still carries this orientation; the
        // proportion check on the preview below relies on it.
        mLink.camera.setShotOrientation(6);
        final RemoteCaptureActivity live = openLive();
        live.findViewById(R.id.shutterButton).performClick();
        // A getImage request with no tap on the phone shows the app fetched the shot by itself.
        // The manual-copy test checks that no such request happens without the camera setting.
        mLink.awaitRequests("getImage", 1);
        assertTrue(mLink.camera.getRequestLog().contains("GET getImage?file=latest.jpg"));
        // The saved alert is awaited before the copy is read, because the next step compares whole
        // files.
        CameraLink.waitAlert(live.getString(R.string.last_image_saved));
        File copy = new File(new File(mLink.phoneDir, ALBUM), "latest.jpg");
        assertArrayEquals(Files.readAllBytes(mLink.camera.getLatestStill().toPath()), Files.readAllBytes(copy.toPath()));
        // The query has no selection, so it returns every image row. The first row must be this
        // copy, with its absolute path in DATA and a JPEG MIME type.
        Cursor row = mLink.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(copy.getAbsolutePath(), row.getString(0));
        assertEquals("image/jpeg", row.getString(1));
        row.close();

        RecentImageActivity preview = mLink.open(RecentImageActivity.class, previewIntent(copy));
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImageView)).getDrawable()).getBitmap();
        Bitmap original = BitmapFactory.decodeFile(copy.getAbsolutePath());
        // the camera was held upright (Exif orientation 6): the landscape pixels are shown
        // turned a quarter, in the same proportions
        assertTrue(original.getWidth() > original.getHeight());
        // The two aspect ratios must be inverse. For example, a 4x3 original shown turned as 3k by
        // 4k gives 3*4k on the left and 4*3k on the right. Shown unturned, the sides would not
        // match.
        assertEquals(original.getHeight() * shown.getHeight(), original.getWidth() * shown.getWidth());
        // Stills get the expansion button; the movie test expects the same button to be GONE.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.expansionButton).getVisibility());
    }

    @Test
    public void movieIsCopiedAfterRecordingAndPlayed() throws Exception {
        copyAutomaticallyOnTheCamera();
        final RemoteCaptureActivity live = openLive();
        mLink.chooseGolfMode(live, R.id.golfBsOutdoorsFront);
        mLink.recordMovie(live, 1000);
        mLink.awaitRequests("getImage", 1);
        assertTrue(mLink.camera.getRequestLog().contains("GET getImage?file=latest.mov"));
        final File copy = new File(new File(mLink.phoneDir, ALBUM), "latest.mov");
        // Waits until the copy is non-empty and its length matches the camera's movie, so a file
        // still being written does not fail the byte comparison that follows.
        CameraLink.waitUntil("the movie is copied", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copy.length() > 0 && copy.length() == mLink.camera.getLatestMovie().length();
            }
        });
        assertArrayEquals(Files.readAllBytes(mLink.camera.getLatestMovie().toPath()), Files.readAllBytes(copy.toPath()));

        // The preview screen is the same one used for stills; for a movie it must show the play
        // button and hide expansion.
        RecentImageActivity preview = mLink.open(RecentImageActivity.class, previewIntent(copy));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.playButton).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.expansionButton).getVisibility());
        preview.findViewById(R.id.playButton).performClick();
        // The click only records the started intent on the shadow; the player screen has to be
        // built from that intent by hand.
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertNotNull(play);
        RecentImagePlayVideoActivity player = mLink.open(RecentImagePlayVideoActivity.class, play);
        VideoView video = (VideoView) player.findViewById(R.id.videoPreview);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals(copy.getAbsolutePath(), shadowVideo.getVideoPath());
        // Robolectric's VideoView does not prepare media, so the prepared callback is fired by
        // hand. START then shows the player begins playback once it is prepared.
        shadowVideo.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
    }

    @Test
    public void withManualCopyTheRecentButtonCopiesTheShotAfterConfirmation() throws Exception {
        final RemoteCaptureActivity live = openLive();
        live.findViewById(R.id.shutterButton).performClick();
        CameraLink.waitEnabled(live, R.id.getRecentButton);
        // With copy left on manual, the shot must not be fetched; the recent button becoming
        // enabled marks that the shot was taken.
        assertEquals(0, mLink.camera.countRequests("getImage"));

        live.findViewById(R.id.getRecentButton).performClick();
        // Gives the app time to show the confirmation before the latest alert is looked up.
        CameraLink.runFor(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // The positive button's text is checked against the save string so the test presses the
        // copy confirmation and not some other alert.
        assertEquals(live.getString(R.string.save), confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mLink.awaitRequests("getImage", 1);
        final File copy = new File(new File(mLink.phoneDir, ALBUM), "latest.jpg");
        CameraLink.waitUntil("the still is copied", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copy.length() == mLink.camera.getLatestStill().length();
            }
        });
        assertArrayEquals(Files.readAllBytes(mLink.camera.getLatestStill().toPath()), Files.readAllBytes(copy.toPath()));
    }

    /** Copy after shooting: auto, set on the camera's own menu. */
    private void copyAutomaticallyOnTheCamera() throws Exception {
        mLink.cameraMenu("setParam", "{\"param_id\":7,\"param_val\":1}");
    }

    private RemoteCaptureActivity openLive() {
        // The live screen counts as ready once the shutter is enabled and at least one camStatus
        // request has reached the camera. The extra 300 ms lets that status reach the screen
        // before a test presses anything.
        RemoteCaptureActivity live = mLink.open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        CameraLink.waitEnabled(live, R.id.shutterButton);
        mLink.awaitRequests("camStatus", 1);
        CameraLink.runFor(300);
        return live;
    }

    /**
     * Only the absolute path is passed; RecentImageActivity loads whatever file sits there, still
     * or movie.
     */
    private Intent previewIntent(File file) {
        Intent intent = new Intent(mLink.app, RecentImageActivity.class);
        intent.putExtra(RecentImageActivity.EXTRA_PREVIEW_FILE_PATH, file.getAbsolutePath());
        return intent;
    }
}
