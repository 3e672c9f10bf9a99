/*
 * ShadowMediaMuxer: stand-in for Android's android.media.MediaMuxer (the platform's MP4 writer),
 * installed for every Robolectric run by src/test/resources/robolectric.properties in place of
 * Robolectric's own shadow.
 *
 * Writes a real MP4 from the formats and samples it is given: ftyp and mdat at start, each sample
 * appended to mdat as it comes, and at stop a moov (mvhd stamped with the time of muxing; one trak
 * per added track with tkhd, the orientation hint as the video's matrix, mdhd, hdlr, vmhd or smhd,
 * dinf, and a sample table: stsd avc1/hvc1/mp4v with the picture size or mp4a with channels and
 * rate, stts from the sample times, stss when not every sample is a key frame, stsc, stsz, stco).
 * Time scales: the sample rate for sound, 90 kHz for video. Boxes are written with MovMaker's.
 */
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects each track's samples as offset, size, time and flags while appending their bytes after
 * a placeholder mdat header, then at stop patches that header's size and builds moov from the
 * collected lists, so start must come before any writeSampleData and stop after the last sample.
 */
@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {

    private static final int MOVIE_TIME_SCALE = 1000;
    private static final int VIDEO_TIME_SCALE = 90000;

    private RandomAccessFile mFile;
    private long mMdatStart;
    private int mDegrees;
    private final List<Track> mTracks = new ArrayList<>();

    private static final class Track {
        final MediaFormat format;
        final boolean video;
        final int timeScale;
        final List<long[]> samples = new ArrayList<>(); // offset, size, time (us), flags

        Track(MediaFormat format) {
            this.format = format;
            video = format.getString(MediaFormat.KEY_MIME).startsWith("video/");
            timeScale = video ? VIDEO_TIME_SCALE : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The output format argument is ignored and an MP4 is always written, whereas Android's
        // MediaMuxer also writes WebM or 3GPP when asked for them.
        mFile = new RandomAccessFile(path, "rw");
        mFile.setLength(0);
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // Any value is kept without a check, even after start, where Android throws
        // IllegalArgumentException for degrees other than 0, 90, 180 or 270 and
        // IllegalStateException after start; here other values leave the identity matrix in tkhd.
        mDegrees = degrees;
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        fourcc(format.getString(MediaFormat.KEY_MIME)); // unsupported types are refused here
        // Tracks may still be added after start in this stub, where Android throws
        // IllegalStateException.
        mTracks.add(new Track(format));
        return mTracks.size() - 1;
    }

    @Implementation
    protected void start() {
        try {
            mFile.write(MovMaker.box("ftyp", new MovMaker.Buf().fourcc("mp42").u32(0).fourcc("isom").fourcc("mp42").bytes()));
            mMdatStart = mFile.getFilePointer();
            mFile.write(new MovMaker.Buf().u32(8).fourcc("mdat").bytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        byte[] data = new byte[bufferInfo.size];
        ByteBuffer in = byteBuf.duplicate();
        in.limit(bufferInfo.offset + bufferInfo.size);
        in.position(bufferInfo.offset);
        in.get(data);
        try {
            long offset = mFile.getFilePointer();
            mFile.write(data);
            mTracks.get(trackIndex).samples.add(new long[]{offset, data.length, bufferInfo.presentationTimeUs, bufferInfo.flags});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        try {
            long end = mFile.getFilePointer();
            mFile.seek(mMdatStart);
            mFile.writeInt((int) (end - mMdatStart));
            mFile.seek(end);
            mFile.write(moov());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            release();
        }
    }

    @Implementation
    protected void release() {
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            // the file is written or abandoned
        }
        mFile = null;
    }

    private byte[] moov() throws IOException {
        long now = System.currentTimeMillis() / 1000 + MovMaker.SECONDS_1904_TO_1970;
        ByteArrayOutputStream traks = new ByteArrayOutputStream();
        long movieDuration = 0;
        for (int i = 0; i < mTracks.size(); i++) {
            Track track = mTracks.get(i);
            int n = track.samples.size();
            long[] ticks = new long[n];
            for (int k = 0; k < n; k++) {
                ticks[k] = Math.round(track.samples.get(k)[2] * (double) track.timeScale / 1000000);
            }
            // the last sample lasts as long as the one before it
            long[] durations = new long[n];
            long mediaDuration = 0;
            for (int k = 0; k < n; k++) {
                durations[k] = k + 1 < n ? ticks[k + 1] - ticks[k] : (k > 0 ? durations[k - 1] : 0);
                mediaDuration += durations[k];
            }
            long trackDuration = mediaDuration * MOVIE_TIME_SCALE / track.timeScale;
            movieDuration = Math.max(movieDuration, trackDuration);
            traks.write(MovMaker.box("trak", tkhd(now, i + 1, trackDuration, track),
                    MovMaker.box("mdia", mdhd(now, track.timeScale, mediaDuration), hdlr(track),
                            MovMaker.box("minf", track.video
                                            ? MovMaker.box("vmhd", new MovMaker.Buf().u32(1).u16(0).u16(0).u16(0).u16(0).bytes())
                                            : MovMaker.box("smhd", new MovMaker.Buf().u32(0).u16(0).u16(0).bytes()),
                                    MovMaker.box("dinf", MovMaker.box("dref", new MovMaker.Buf().u32(0).u32(1)
                                            .raw(MovMaker.box("url ", new MovMaker.Buf().u32(1).bytes())).bytes())),
                                    stbl(track, durations)))));
        }
        MovMaker.Buf mvhd = new MovMaker.Buf().u32(0).u32(now).u32(now).u32(MOVIE_TIME_SCALE).u32(movieDuration)
                .u32(0x00010000).u16(0x0100).zeros(10).matrix().zeros(24).u32(mTracks.size() + 1);
        return MovMaker.box("moov", MovMaker.box("mvhd", mvhd.bytes()), traks.toByteArray());
    }

    private byte[] tkhd(long now, int trackId, long duration, Track track) throws IOException {
        MovMaker.Buf tkhd = new MovMaker.Buf().u32(0x00000007).u32(now).u32(now).u32(trackId).u32(0).u32(duration)
                .zeros(8).u16(0).u16(0).u16(track.video ? 0 : 0x0100).u16(0);
        int cos = 0x10000;
        int sin = 0;
        if (track.video && mDegrees == 90) {
            cos = 0;
            sin = 0x10000;
        } else if (track.video && mDegrees == 180) {
            cos = -0x10000;
        } else if (track.video && mDegrees == 270) {
            cos = 0;
            sin = -0x10000;
        }
        tkhd.u32(cos).u32(sin).u32(0).u32(-sin).u32(cos).u32(0).u32(0).u32(0).u32(0x40000000);
        if (track.video) {
            tkhd.u32((long) track.format.getInteger(MediaFormat.KEY_WIDTH) << 16)
                    .u32((long) track.format.getInteger(MediaFormat.KEY_HEIGHT) << 16);
        } else {
            tkhd.u32(0).u32(0);
        }
        return MovMaker.box("tkhd", tkhd.bytes());
    }

    private static byte[] mdhd(long now, int timeScale, long duration) throws IOException {
        return MovMaker.box("mdhd", new MovMaker.Buf().u32(0).u32(now).u32(now).u32(timeScale).u32(duration)
                .u16(0x55C4).u16(0).bytes()); // language "und"
    }

    private static byte[] hdlr(Track track) throws IOException {
        String name = track.video ? "VideoHandle" : "SoundHandle";
        return MovMaker.box("hdlr", new MovMaker.Buf().u32(0).u32(0).fourcc(track.video ? "vide" : "soun")
                .zeros(12).raw(name.getBytes("US-ASCII")).zeros(1).bytes());
    }

    private static byte[] stbl(Track track, long[] durations) throws IOException {
        MediaFormat format = track.format;
        MovMaker.Buf entry = new MovMaker.Buf().zeros(6).u16(1);
        if (track.video) {
            entry.zeros(16).u16(format.getInteger(MediaFormat.KEY_WIDTH)).u16(format.getInteger(MediaFormat.KEY_HEIGHT))
                    .u32(0x00480000).u32(0x00480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF);
        } else {
            entry.zeros(8).u16(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)).u16(16).u16(0).u16(0)
                    .u32((long) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) << 16);
        }
        // The sample entry carries no codec-specific data from the format (no avcC, hvcC or esds
        // built from csd-0), which Android's muxer writes into it.
        byte[] stsd = MovMaker.box("stsd", new MovMaker.Buf().u32(0).u32(1)
                .raw(MovMaker.box(fourcc(format.getString(MediaFormat.KEY_MIME)), entry.bytes())).bytes());

        MovMaker.Buf sttsEntries = new MovMaker.Buf();
        int runs = 0;
        for (int k = 0; k < durations.length; ) {
            int run = 1;
            while (k + run < durations.length && durations[k + run] == durations[k]) {
                run++;
            }
            sttsEntries.u32(run).u32(durations[k]);
            runs++;
            k += run;
        }
        byte[] stts = MovMaker.box("stts", new MovMaker.Buf().u32(0).u32(runs).raw(sttsEntries.bytes()).bytes());

        MovMaker.Buf stsz = new MovMaker.Buf().u32(0).u32(0).u32(track.samples.size());
        MovMaker.Buf stco = new MovMaker.Buf().u32(0).u32(track.samples.size());
        MovMaker.Buf keys = new MovMaker.Buf();
        int keyCount = 0;
        for (int k = 0; k < track.samples.size(); k++) {
            long[] sample = track.samples.get(k);
            stsz.u32(sample[1]);
            stco.u32(sample[0]);
            if ((sample[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                keys.u32(k + 1);
                keyCount++;
            }
        }
        List<byte[]> boxes = new ArrayList<>();
        boxes.add(stsd);
        boxes.add(stts);
        if (keyCount < track.samples.size()) {
            boxes.add(MovMaker.box("stss", new MovMaker.Buf().u32(0).u32(keyCount).raw(keys.bytes()).bytes()));
        }
        boxes.add(MovMaker.box("stsc", new MovMaker.Buf().u32(0).u32(1).u32(1).u32(1).u32(1).bytes()));
        boxes.add(MovMaker.box("stsz", stsz.bytes()));
        boxes.add(MovMaker.box("stco", stco.bytes()));
        return MovMaker.box("stbl", boxes.toArray(new byte[0][]));
    }

    /** The sample format for a MIME type. */
    private static String fourcc(String mime) {
        for (String[] type : MovieFile.MIME_TYPES) {
            if (type[1].equals(mime)) {
                return type[0];
            }
        }
        throw new IllegalArgumentException("unsupported mime type " + mime);
    }
}
