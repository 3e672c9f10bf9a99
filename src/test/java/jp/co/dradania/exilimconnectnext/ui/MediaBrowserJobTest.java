/*
 * Drives MediaBrowserActivity under Robolectric through two user jobs: converting camera MOVs in
 * an album folder to mp4, and playing a MOV unchanged. Each test writes MOV files with MovMaker,
 * opens the activity on that folder, and pumps the main looper with runUntil, which also lets real
 * time pass. convert taps a grid cell, picks the first dialog item and starts the
 * MovTranscodeService the app asked for by hand, because Robolectric only records started
 * services. videoTrack reads sample counts and durations before and after conversion so that
 * assertConvertedMp4 can compare them, and mController is shared with tearDown.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;
import jp.co.dradania.exilimconnectnext.media.atom.MdhdAtom;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import stubs.media.MovMaker;
import stubs.start.PhoneApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media browser job: the user opens an album folder holding camera MOVs, sees them in the grid with
 * their first frames as thumbnails, taps one, chooses "convert to mp4" and, once the service is
 * done, reads the result in the dialog and finds the mp4 in place of the MOV; then the next one.
 * The platform's media side (metadata, extractor, codecs, muxer) is the stubs/media stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApp.class)
public class MediaBrowserJobTest {

    /**
     * Set by each test after it builds the activity; tearDown uses it to shut that activity down,
     * and skips this when a test failed before building.
     */
    private ActivityController<MediaBrowserActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void convertsMovsToMp4FromTheGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both tests use the golf album's 100MOVIE subfolder under external storage, and the
        // activity receives this path through INTENTKEY_PATH.
        File dir = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF + "/100MOVIE");
        MovMaker maker = new MovMaker().setVideo(320, 240, 30000, 1001, 12);
        final File mov = maker.write(new File(dir, "CIMG0001.MOV"));
        // Expected length in ms from the audio frames MovMaker wrote, counted at 44100 per second:
        // 88200 frames give 88200 * 1000 / 44100 = 2000 ms. The cast to long comes before the
        // multiply so the product cannot overflow int, and multiplying before dividing keeps the
        // millisecond part.
        long durationMs = (long) maker.getAudioFramesWritten() * 1000 / 44100;
        // Never created here; it is only checked for absence once conversion ends.
        File m4a = new File(dir, "CIMG0001.m4a");
        final File mp4 = new File(dir, "CIMG0001.mp4");
        // A second MOV with video only covers conversion without a sound track; its expected
        // length comes from its own movie duration rather than from audio.
        File silentMov = new MovMaker().setVideo(320, 240, 30000, 1001, 5).setNoAudio().write(new File(dir, "CIMG0002.MOV"));
        // The atom facts are read now because conversion deletes the MOVs.
        long[] movVideo = videoTrack(mov);
        long[] silentMovVideo = videoTrack(silentMov);

        Intent intent = new Intent(app, MediaBrowserActivity.class).putExtra(MediaBrowserActivity.INTENTKEY_PATH, dir.getPath());
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // grid can lay out its cells.
        mController = Robolectric.buildActivity(MediaBrowserActivity.class, intent).setup();
        final MediaBrowserActivity activity = mController.get();
        final GridView grid = (GridView) activity.findViewById(R.id.thumbnailsGridView);

        // The grid lists the movies and shows their first frames.
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both cells must be laid out and each must show a BitmapDrawable; thumbnails
                // arrive asynchronously, so this is polled rather than asserted once.
                return grid.getChildCount() == 2
                        && thumbnail(grid.getChildAt(0)) != null && thumbnail(grid.getChildAt(1)) != null;
            }
        }, 10000));
        assertEquals("CIMG0001.MOV", ((TextView) grid.getChildAt(0).findViewById(R.id.file_name)).getText().toString());

        // Converts the first cell; the returned TextView is the result dialog's message, which
        // fills in later.
        final TextView message = convert(activity, grid, 0);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The message starts with the output file name once the service has finished; 30 s
                // gives the service's work time to complete.
                return message.getText().toString().startsWith("CIMG0001.mp4");
            }
        }, 30000));
        // The length is the MOV's (its sound, the longer track).
        assertTrue(message.getText().toString(), message.getText().toString().contains("動画の長さ: " + durationMs + "msec"));
        // The gallery got the mp4, dated with the MOV's shooting time.
        Cursor rows = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DATE_TAKEN}, null, null, null);
        // Exactly one row in the video table, and it is the mp4's path.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(mp4.getAbsolutePath(), rows.getString(0));
        // The same time value that assertConvertedMp4 expects as the mvhd creation time, so the
        // gallery date and the file's own date agree.
        assertEquals(1420167845000L, rows.getLong(1));
        rows.close();

        // The mp4 took the MOV's place, on disk and in the grid.
        assertTrue(mp4.isFile());
        // The output replaces its source: the MOV is gone, and so is any same-named m4a beside it.
        assertFalse(mov.exists());
        assertFalse(m4a.exists());
        assertConvertedMp4(mp4, movVideo);
        // The grid refreshes after the file swap, so this is polled; the cell stays at position 0
        // but now shows the mp4's name.
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 2 && "CIMG0001.mp4".equals(
                        ((TextView) grid.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
            }
        }, 10000));

        // Close the result, convert the movie without sound the same way.
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(
                MediaBrowserActivity.VideoViewFragment.class.getSimpleName())).dismiss();
        // Pumps the looper for 100 ms so the dismissal is processed before the next cell is
        // tapped.
        runFor(100);
        final TextView silentMessage = convert(activity, grid, 1);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return silentMessage.getText().toString().startsWith("CIMG0002.mp4");
            }
        }, 30000));
        // With no audio, the expected length is the MOV's own movie duration, which is index 2 of
        // videoTrack's result.
        assertTrue(silentMessage.getText().toString(), silentMessage.getText().toString().contains("動画の長さ: " + silentMovVideo[2] + "msec"));
        assertFalse(silentMov.exists());
        assertConvertedMp4(new File(dir, "CIMG0002.mp4"), silentMovVideo);
        assertTrue(runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getChildCount() == 2 && "CIMG0002.mp4".equals(
                        ((TextView) grid.getChildAt(1).findViewById(R.id.file_name)).getText().toString());
            }
        }, 10000));
        // The second conversion leaves the first cell's mp4 name unchanged.
        assertEquals("CIMG0001.mp4", ((TextView) grid.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
    }

    /**
     * Taps the grid's cell, chooses "mp4へ変換" and runs the conversion service the app asked for,
     * as the system would.
     *
     * @return the message of the conversion dialog
     */
    private static TextView convert(MediaBrowserActivity activity, GridView grid, int position) throws Exception {
        // performItemClick calls the grid's item-click listener directly, which opens the list
        // dialog of actions.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        runFor(100);
        // Guards the choice below: item 0 must be the mp4 conversion entry.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().contains("mp4"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runFor(100);

        // Robolectric queues startService intents instead of running them; this takes the one the
        // click queued.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(MovTranscodeService.class.getName(), service.getComponent().getClassName());
        // Passes flags 0 and start id 1. The dialog message updates later, and callers wait for
        // that with runUntil.
        Robolectric.buildService(MovTranscodeService.class, service).create().startCommand(0, 1);

        // The result dialog is found by a tag equal to the fragment class's simple name.
        DialogFragment videoView = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(MediaBrowserActivity.VideoViewFragment.class.getSimpleName());
        return (TextView) videoView.getDialog().findViewById(R.id.message);
    }

    /**
     * The mp4 holds the MOV's frames and length in a moov that Mp4MetaDataEditor rewrote: moved
     * before the media data and dated with the MOV's shooting time (the fallback keeps the
     * muxer's moov after mdat, dated at muxing).
     */
    private static void assertConvertedMp4(File mp4, long[] movVideo) throws IOException {
        // The first 8 bytes of a box are its 32-bit size and its 4-character type; bytes 4 to 7
        // must read ftyp.
        byte[] head = new byte[8];
        FileInputStream in = new FileInputStream(mp4);
        try {
            // A short read fails here instead of comparing a partly filled header.
            assertEquals(8, in.read(head));
        } finally {
            in.close();
        }
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        List<String> order = new ArrayList<>();
        ContainerAtom root = new AtomParser(mp4.getPath()).parse();
        for (Atom atom : root.getChildren()) {
            order.add(atom.getTypeName());
        }
        // moov sits before mdat with free between them, which is the rewritten layout; the muxer's
        // own layout puts moov after mdat and fails this check.
        assertEquals(Arrays.asList("ftyp", "moov", "free", "mdat"), order);
        ContainerAtom moov = (ContainerAtom) root.findByType(Atom.TYPE_moov);
        assertEquals(1420167845000L, ((AtomWithCreationAndModificationTime) moov.findByType(Atom.TYPE_mvhd)).getCreationTime().getTime());

        // The sample count and the video track duration must match the MOV's exactly; only the
        // movie duration may differ.
        long[] video = videoTrack(mp4);
        assertEquals("video samples", movVideo[0], video[0]);
        assertEquals("video duration (ms)", movVideo[1], video[1]);
        // The sound (AAC frames timed by the app) may end up to one frame later than the MOV's.
        assertTrue("movie duration " + video[2] + " ms, MOV " + movVideo[2] + " ms",
                video[2] >= movVideo[2] && video[2] <= movVideo[2] + 50);

        // Every sample of every track is a sync sample: no stss, or one that lists them all.
        for (Atom trak : moov.findAllByType(Atom.TYPE_trak)) {
            // Walks trak, then mdia, then minf, then stbl, each found as a direct child of the one
            // before.
            ContainerAtom stbl = (ContainerAtom) ((ContainerAtom) ((ContainerAtom) ((ContainerAtom) trak)
                    .findByType(Atom.TYPE_mdia)).findByType(Atom.TYPE_minf)).findByType(Atom.TYPE_stbl);
            Atom stss = stbl.findByType(Atom.TYPE_stss);
            if (stss != null) {
                // The stsz payload holds version and flags, then the default sample size, then the
                // sample count at byte offset 8.
                int samples = ByteBuffer.wrap(stbl.findByType(Atom.TYPE_stsz).getRemainingData()).getInt(8);
                ByteBuffer entries = ByteBuffer.wrap(stss.getRemainingData());
                // The stss payload holds version and flags at 0, the entry count at 4, and then
                // one 4-byte sample number per entry from offset 8.
                assertEquals("stss entries", samples, entries.getInt(4));
                for (int k = 0; k < samples; k++) {
                    // Entries must be 1, 2, ... in order: sample numbers start at 1, so a 3-sample
                    // track needs 1, 2 and 3 at offsets 8, 12 and 16.
                    assertEquals(k + 1, entries.getInt(8 + 4 * k));
                }
            }
        }
    }

    /** @return the movie's video sample count, video duration (ms) and movie duration (ms), from its atoms. */
    private static long[] videoTrack(File movie) throws IOException {
        ContainerAtom moov = (ContainerAtom) new AtomParser(movie.getPath()).parse().findByType(Atom.TYPE_moov);
        ByteBuffer mvhd = ByteBuffer.wrap(moov.findByType(Atom.TYPE_mvhd).getRemainingData());
        // Reads the timescale at offset 0 and the duration at offset 4 of mvhd's remaining data,
        // masking the duration as unsigned 32-bit: 90090 at timescale 30000 gives 90090 * 1000 /
        // 30000 = 3003 ms.
        long movieMs = (mvhd.getInt(4) & 0xFFFFFFFFL) * 1000 / mvhd.getInt(0);
        for (Atom trak : moov.findAllByType(Atom.TYPE_trak)) {
            ContainerAtom mdia = (ContainerAtom) ((ContainerAtom) trak).findByType(Atom.TYPE_mdia);
            ContainerAtom minf = (ContainerAtom) mdia.findByType(Atom.TYPE_minf);
            // The video track is the first trak whose minf holds a vmhd; other tracks are skipped.
            if (minf.findByType(Atom.TYPE_vmhd) != null) {
                MdhdAtom mdhd = (MdhdAtom) mdia.findByType(Atom.TYPE_mdhd);
                ContainerAtom stbl = (ContainerAtom) minf.findByType(Atom.TYPE_stbl);
                int samples = ByteBuffer.wrap(stbl.findByType(Atom.TYPE_stsz).getRemainingData()).getInt(8);
                // Converts the mdhd duration from its own timescale to ms, truncating: 12012 at
                // 30000 gives 400 ms.
                return new long[]{samples, mdhd.getDuration() * 1000 / mdhd.getTimeScale(), movieMs};
            }
        }
        throw new AssertionError("no video track in " + movie);
    }

    @Test
    public void playsTheMovAsItIs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), App.ALBUM_NAME_FOR_GOLF + "/100MOVIE");
        // A single MOV with MovMaker's defaults.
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
        // Item 1 of the action list is the "play as MOV" entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        runFor(100);
        DialogFragment videoView = (DialogFragment) mController.get().getFragmentManager()
                .findFragmentByTag(MediaBrowserActivity.VideoViewFragment.class.getSimpleName());
        VideoView player = (VideoView) videoView.getDialog().findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, player.getVisibility());
        // The VideoView plays the original MOV path, not a converted copy, and is in the started
        // state; in this mode the title view is hidden.
        assertEquals(mov.getPath(), shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.GONE, videoView.getDialog().findViewById(R.id.title).getVisibility());
    }

    private static Bitmap thumbnail(View cell) {
        Drawable drawable = ((ImageView) cell.findViewById(R.id.imageView)).getDrawable();
        // Returns null for any drawable that is not a BitmapDrawable, and for none at all, so a
        // cell without a loaded bitmap counts as not ready.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Runs the main looper (with real time passing for the service's and loaders' threads) until done. */
    static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling comes first so that a condition already met returns without any sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // Checked after the condition, so even a timeout of 0 evaluates the condition once.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // The real sleep gives background threads time to post results, and idleFor then
            // advances the main looper's clock by the same 10 ms so that delayed messages come
            // due.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static void runFor(long ms) throws Exception {
        // The condition is always false, so this just pumps the looper and lets time pass for ms,
        // and the false result is ignored.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, ms);
    }
}
