/*
 * Checks the MOV to mp4 pipeline piece by piece on movies built by MovMaker. The tests cover
 * Mp4MetaDataEditor rewriting times and atom order, AtomParser reading 64-bit and to-the-end box
 * sizes, ADPCMExtractor decoding sound, MovTranscoder keeping the sound length, and
 * MovTranscodeService refusing some formats. The decode helper collects ADPCMExtractor's callbacks
 * into one big-endian PCM stream, which is compared with the sound MovMaker reports it encoded.
 * Files live in a TemporaryFolder that is new for each test.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;
import jp.co.dradania.exilimconnectnext.media.atom.MdhdAtom;
import jp.co.dradania.exilimconnectnext.service.MovTranscodeService;
import stubs.media.MovMaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the MOV to mp4 conversion rests on: the atom parser, the creation time put back into the
 * mp4 (mvhd, tkhd, mdhd) with the moov moved before the media data, the ADPCM sound decoded as the
 * camera encoded it, and the movies the service refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MovTranscodeRulesTest {

    private static final Date SHOT = new Date(1420167845000L);   // 2015-01-02T03:04:05Z
    /**
     * The creation time written into the source movie; the editor must replace it with SHOT
     * everywhere.
     */
    private static final Date MUXED = new Date(1700000000000L);

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void editorWritesShootingTimeAndKeepsSamplesReachable() throws Exception {
        // Both layouts are covered: moov after the media data and moov before it.
        for (boolean moovFirst : new boolean[]{false, true}) {
            MovMaker maker = new MovMaker().setCreationTime(MUXED).setMoovFirst(moovFirst);
            File src = maker.write(mFolder.newFile());
            File dst = new File(mFolder.getRoot(), "out" + moovFirst + ".mp4");
            final List<Double> progress = new ArrayList<>();
            // The source path is passed twice and the result goes to dst. 500 is the size of the
            // free atom that must follow a moov moved to the front.
            new Mp4MetaDataEditor(src.getPath(), src.getPath(), dst.getPath(), SHOT, 500, new Mp4MetaDataEditor.ProgressCallback() {
                @Override
                public void onProgress(double p) {
                    progress.add(p);
                }
            }).edit();

            ContainerAtom root = new AtomParser(dst.getPath()).parse();
            List<String> order = new ArrayList<>();
            for (Atom atom : root.getChildren()) {
                order.add(atom.getTypeName());
            }
            // A moov after the media data moves before it, followed by 500 bytes of free space.
            assertEquals(moovFirst ? Arrays.asList("ftyp", "moov", "wide", "mdat") : Arrays.asList("ftyp", "wide", "moov", "free", "mdat"), order);
            if (!moovFirst) {
                // The free atom's size of 500 includes its own 8-byte header.
                assertEquals(500, root.findByType(Atom.TYPE_free).getSize());
            }
            ContainerAtom moov = (ContainerAtom) root.findByType(Atom.TYPE_moov);
            List<Atom> timed = new ArrayList<>();
            timed.add(moov.findByType(Atom.TYPE_mvhd));
            timed.addAll(moov.findAllByType(Atom.TYPE_tkhd));
            timed.addAll(moov.findAllByType(Atom.TYPE_mdhd));
            // The mvhd plus every tkhd and mdhd in the moov must add up to five atoms.
            assertEquals(5, timed.size());
            for (Atom atom : timed) {
                // Both creation and modification times must become SHOT, and none may keep MUXED.
                assertEquals(atom.getTypeName(), SHOT, ((AtomWithCreationAndModificationTime) atom).getCreationTime());
                assertEquals(atom.getTypeName(), SHOT, ((AtomWithCreationAndModificationTime) atom).getModificationTime());
            }
            // The last progress value reported is exactly 1.0.
            assertEquals(1.0, progress.get(progress.size() - 1), 0.0);

            // The chunk offsets still lead to the same picture and sound.
            assertArrayEquals(MovTranscoder.readFirstJpegFrame(src.getPath()), MovTranscoder.readFirstJpegFrame(dst.getPath()));
            assertArrayEquals(maker.getReconstructedPcm(), decode(dst));
            // The transcoder reads the time back from the result.
            assertEquals(SHOT, new MovTranscoder(dst.getPath(), null).getCreationTime());
        }
    }

    @Test
    public void parserReadsLargeSizeAndToEndBoxes() throws Exception {
        // ftyp, mdat with a 64-bit size, then a moov whose size 0 runs to the end of the file.
        byte[] movie = new MovMaker().setCreationTime(SHOT).setNoAudio().make();
        ContainerAtom made = new AtomParser(write(movie).getPath()).parse();
        byte[] mvhdBox = ((ContainerAtom) made.findByType(Atom.TYPE_moov)).findByType(Atom.TYPE_mvhd).toByteArray();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // ftyp box: size 16 = 8-byte header + brand "qt  " + minor version 0.
        out.writeInt(16);
        out.writeInt(Atom.TYPE_ftyp);
        out.writeInt(Atom.typeOf("qt  "));
        out.writeInt(0);
        // A size field of 1 means the real size follows the type as 64 bits: 116 = 16-byte header
        // + 100 data bytes.
        out.writeInt(1);
        out.writeInt(Atom.TYPE_mdat);
        out.writeLong(16 + 100);
        out.write(new byte[100]);
        // A size of 0 means the box runs to the end of the file, so the moov holds only the copied
        // mvhd box.
        out.writeInt(0);
        out.writeInt(Atom.TYPE_moov);
        out.write(mvhdBox);
        ContainerAtom root = new AtomParser(write(bytes.toByteArray()).getPath()).parse();

        assertEquals(3, root.getChildren().size());
        Atom mdat = root.findByType(Atom.TYPE_mdat);
        // The mdat starts at offset 16, right after ftyp. With its 16-byte large header, its data
        // starts at 32.
        assertEquals(116, mdat.getSize());
        assertEquals(32, mdat.getDataOffset());
        ContainerAtom moov = (ContainerAtom) root.findByType(Atom.TYPE_moov);
        // The moov size comes from the file end: an 8-byte header plus the mvhd box.
        assertEquals(8 + mvhdBox.length, moov.getSize());
        assertEquals(SHOT, ((AtomWithCreationAndModificationTime) moov.findByType(Atom.TYPE_mvhd)).getCreationTime());
    }

    @Test
    public void adpcmDecodesToTheCameraSound() throws Exception {
        // Apple 'ima4' stereo as the camera records it, and Microsoft IMA mono with a last block
        // only partly used.
        MovMaker[] makers = {
                new MovMaker(),
                new MovMaker().setAudio(MovMaker.AUDIO_MS_IMA, 8000, 1, 3000),
        };
        for (MovMaker maker : makers) {
            File mov = maker.write(mFolder.newFile());
            final int[] maxBytes = new int[1];
            final List<Integer> buffers = new ArrayList<>();
            short[] pcm = decode(mov, maxBytes, buffers);
            assertArrayEquals(maker.getReconstructedPcm(), pcm);
            // Every buffer fits the encoder's input size and holds whole frames.
            int channels = maker.getReconstructedPcm().length / maker.getAudioFramesWritten();
            for (int shorts : buffers) {
                // Each buffer, at 2 bytes per short, must fit the readFrameLength given to
                // onStartDecode. It must also hold whole frames, so no frame is split between
                // buffers.
                assertTrue(shorts * 2 <= maxBytes[0]);
                assertEquals(0, shorts % channels);
            }
        }
    }

    @Test
    public void transcodedSoundKeepsItsLength() throws Exception {
        // Microsoft IMA mono at 8 kHz, one second long.
        MovMaker maker = new MovMaker().setAudio(MovMaker.AUDIO_MS_IMA, 8000, 1, 8000);
        File mov = maker.write(new File(mFolder.getRoot(), "CIMG0001.MOV"));
        String mp4 = new MovTranscoder(mov.getPath(), null).transcode();

        ContainerAtom moov = (ContainerAtom) new AtomParser(mp4).parse().findByType(Atom.TYPE_moov);
        long soundMs = -1;
        for (Atom trak : moov.findAllByType(Atom.TYPE_trak)) {
            ContainerAtom mdia = (ContainerAtom) ((ContainerAtom) trak).findByType(Atom.TYPE_mdia);
            // The sound track is the one whose minf holds an smhd atom.
            if (((ContainerAtom) mdia.findByType(Atom.TYPE_minf)).findByType(Atom.TYPE_smhd) != null) {
                MdhdAtom mdhd = (MdhdAtom) mdia.findByType(Atom.TYPE_mdhd);
                // The duration is converted from timescale units to milliseconds; for example,
                // 8000 units at a timescale of 8000 is 1000 ms.
                soundMs = mdhd.getDuration() * 1000 / mdhd.getTimeScale();
            }
        }
        long movMs = (long) maker.getAudioFramesWritten() * 1000 / 8000;
        // The mp4 sound must be within 50 ms of the MOV sound in either direction.
        assertTrue("sound " + soundMs + " ms, MOV sound " + movMs + " ms", soundMs >= movMs - 50 && soundMs <= movMs + 50);
    }

    @Test
    public void serviceRefusesFhd60And4kAndKeepsTheMov() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<byte[]> frames = Collections.singletonList(MovMaker.jpeg(64, 36, 0));
        // 60000/1001 is about 59.94 frames per second at 1920×1080, and 30000/1001 is about 29.97
        // at 3840×2160.
        int[][] movies = {
                // width, height, time scale, frame duration
                {1920, 1080, 60000, 1001},
                {3840, 2160, 30000, 1001},
        };
        for (int[] movie : movies) {
            File mov = new MovMaker().setVideo(movie[0], movie[1], movie[2], movie[3], 1).setJpegFrames(frames)
                    .write(new File(mFolder.getRoot(), "CIMG" + movie[0] + ".MOV"));

            Intent intent = new Intent(app, MovTranscodeService.class)
                    .putExtra(MovTranscodeService.EXTRA_PATH, mov.getPath())
                    .putExtra(MovTranscodeService.EXTRA_DELETE_ORIGINAL_MOV, true);
            // startCommand is called with flags 0 and start id 1.
            Robolectric.buildService(MovTranscodeService.class, intent).create().startCommand(0, 1);
            Intent result = awaitBroadcast(mov.getPath());

            assertEquals(MovTranscodeService.MESSAGE_ERROR, result.getStringExtra(MovTranscodeService.EXTRA_MESSAGE));
            assertEquals(app.getString(R.string.this_movie_cannot_be_converted), result.getStringExtra(MovTranscodeService.EXTRA_ERROR));
            // The MOV is still there even though deleting the original was requested.
            assertTrue(mov.isFile());
        }
    }

    /** The service's first broadcast about path. */
    private static Intent awaitBroadcast(String path) throws InterruptedException {
        // Polls for up to 10 seconds. Each round idles the main looper for 10 ms so queued
        // broadcasts are delivered, scans every broadcast sent so far for ACTION_TRANSCODE with
        // this path, then sleeps so the service's work can progress. Broadcasts pile up, so the
        // earliest match is returned.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if (MovTranscodeService.ACTION_TRANSCODE.equals(intent.getAction())
                        && path.equals(intent.getStringExtra(MovTranscodeService.EXTRA_PATH))) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast for " + path);
    }

    private File write(byte[] bytes) throws IOException {
        File file = mFolder.newFile();
        // The stream is closed even when the write fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        return file;
    }

    private static short[] decode(File movie) throws Exception {
        return decode(movie, new int[1], new ArrayList<Integer>());
    }

    /** Decodes the sound of movie with ADPCMExtractor, as the transcoder and the player do. */
    private static short[] decode(File movie, final int[] maxBytes, final List<Integer> buffers) throws Exception {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(pcm);
        ADPCMExtractor extractor = new ADPCMExtractor(movie.getPath(), new ADPCMExtractor.DecodeHandler() {
            @Override
            public void onStartDecode(int sampleRate, int numChannels, int readFrameLength) {
                // readFrameLength is kept as the byte limit that each decoded buffer is checked
                // against.
                maxBytes[0] = readFrameLength;
            }

            @Override
            public boolean onDecoded(short[] data) {
                // Each buffer's length in shorts is recorded, and its samples are appended
                // big-endian by DataOutputStream.
                buffers.add(data.length);
                try {
                    for (short s : data) {
                        out.writeShort(s);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }

            @Override
            public void onEndDecode() {
            }
        });
        // parse runs first, then the extractor thread is started; join waits for decoding to end,
        // so the PCM stream is complete before it is read.
        extractor.parse();
        extractor.start();
        extractor.join();
        byte[] bytes = pcm.toByteArray();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Rebuilds each big-endian short. The high byte is shifted and the low byte masked so
            // its sign bit does not spread. For example, bytes 0xFF, 0x80 give (−1 << 8) | 0x80 =
            // −128.
            samples[i] = (short) ((bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xFF));
        }
        return samples;
    }
}
