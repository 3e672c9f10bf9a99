package jp.co.dradania.exilimconnectnext.ui;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import stubs.media.MovMaker;
import stubs.start.PhoneApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media browser job: the user opens an album folder holding a camera MOV, sees it in the grid with
 * its first frame as thumbnail, taps it, chooses "convert to mp4" and, once the service is done,
 * reads the result in the dialog and finds the mp4 in place of the MOV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class MediaBrowserJobTest {

    private ActivityController<MediaBrowserActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void convertsMovToMp4FromTheGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF + "/100MOVIE");
        MovMaker maker = new MovMaker();
        final File mov = maker.write(new File(dir, "CIMG0001.MOV"));
        long durationMs = (long) maker.getAudioFramesWritten() * 1000 / 44100;
        File m4a = new File(dir, "CIMG0001.m4a");
        final File mp4 = new File(dir, "CIMG0001.mp4");

        // What the platform would read from the files: size of the MOV, the encoders, the m4a track.
        ShadowMediaMetadataRetriever.addMetadata(mov.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(mov.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaCodec.CodecConfig.Codec firstBytes = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                while (in.hasRemaining() && out.hasRemaining() && out.position() < 64) {
                    out.put(in.get());
                }
            }
        };
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(16384, 1024, firstBytes));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(320 * 240 * 3 / 2, 1024, firstBytes));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(m4a.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[256]);

        Intent intent = new Intent(app, MediaBrowserActivity.class).putExtra(MediaBrowserActivity.INTENTKEY_PATH, dir.getPath());
        mController = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup();
        final MediaBrowserActivity activity = mController.get();
        final GridView grid = (GridView) activity.findViewById(R.id.thumbnailsGridView);

        // The grid lists the movie and shows its first frame.
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 1
                        && thumbnail(grid.getChildAt(0)) != null;
            }
        }, 10000));
        assertEquals("CIMG0001.MOV", ((TextView) grid.getChildAt(0).findViewById(R.id.file_name)).getText().toString());

        // Tap the movie, choose "mp4へ変換".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        runFor(100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().contains("mp4"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runFor(100);

        // The app asked for the conversion service: run it as the system would.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull(service);
        assertEquals(MovTranscodeService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MovTranscodeService.class, service).create().startCommand(0, 1);

        DialogFragment videoView = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(MediaBrowserActivity.VideoViewFragment.class.getSimpleName());
        Dialog dialog = videoView.getDialog();
        final TextView message = (TextView) dialog.findViewById(R.id.message);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getText().toString().startsWith("CIMG0001.mp4");
            }
        }, 30000));
        // The length is the MOV's (its sound, the longer track).
        assertTrue(message.getText().toString(), message.getText().toString().contains("動画の長さ: " + durationMs + "msec"));
        // The gallery got the mp4, dated with the MOV's shooting time.
        Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DATE_TAKEN}, null, null, null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(mp4.getAbsolutePath(), rows.getString(0));
        assertEquals(1420167845000L, rows.getLong(1));
        rows.close();

        // The mp4 took the MOV's place, on disk and in the grid.
        assertTrue(mp4.isFile());
        assertFalse(mov.exists());
        assertFalse(m4a.exists());
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 1 && "CIMG0001.mp4".equals(
                        ((TextView) grid.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
            }
        }, 10000));
    }

    @Test
    public void playsTheMovAsItIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF + "/100MOVIE");
        File mov = new MovMaker().write(new File(dir, "CIMG0002.MOV"));
        Intent intent = new Intent(app, MediaBrowserActivity.class).putExtra(MediaBrowserActivity.INTENTKEY_PATH, dir.getPath());
        mController = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup();
        final GridView grid = (GridView) mController.get().findViewById(R.id.thumbnailsGridView);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 1;
            }
        }, 10000));

        // Tap the movie, choose "MOVのまま再生": the picture plays in the dialog's VideoView.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        runFor(100);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        runFor(100);
        DialogFragment videoView = (DialogFragment) mController.get().getFragmentManager()
                .findFragmentByTag(MediaBrowserActivity.VideoViewFragment.class.getSimpleName());
        VideoView player = (VideoView) videoView.getDialog().findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(mov.getPath(), shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.GONE, videoView.getDialog().findViewById(R.id.title).getVisibility());
    }

    private static Bitmap thumbnail(View cell) {
        Drawable drawable = ((ImageView) cell.findViewById(R.id.imageView)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the main looper (with real time passing for the service's and loaders' threads) until done. */
    static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void runFor(long ms) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }
}
