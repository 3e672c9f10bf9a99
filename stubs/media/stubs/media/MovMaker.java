/*
 * MovMaker: a test and stand-in helper that makes camera MOV files.
 *
 * It writes a small but complete QuickTime movie the way a camera records one: ftyp, mdat and
 * moov (mvhd; a video trak with tkhd/mdia/mdhd/hdlr/minf/vmhd/dinf/stbl holding Photo-JPEG frames;
 * a sound trak with smhd and IMA-ADPCM sound, 'ima4' or 'ms\0\x11', encoded here from a generated
 * tone), with the creation and modification times set in mvhd, every tkhd and every mdhd.
 * The camera stand-in uses it to have movies to push, the tests to get MOVs with known content.
 * JDK only (javax.imageio for the JPEG frames).
 */
package stubs.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public final class MovMaker {

    /** Seconds from 1904-01-01 (QuickTime epoch) to 1970-01-01. */
    public static final long SECONDS_1904_TO_1970 = 2082844800L;

    public static final String AUDIO_IMA4 = "ima4";
    public static final String AUDIO_MS_IMA = "ms";

    private static final int MOVIE_TIME_SCALE = 1000;

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
            24623, 27086, 29794, 32767
    };
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};

    private int mWidth = 320;
    private int mHeight = 240;
    private int mVideoTimeScale = 30000;
    private int mFrameDuration = 1001;
    private int mFrameCount = 2;
    private List<byte[]> mJpegFrames;

    private String mAudioFormat = AUDIO_IMA4;
    private int mSampleRate = 44100;
    private int mChannels = 2;
    private int mAudioFrames = 44100;
    private short[] mPcm;

    private Date mCreationTime = new Date(1420167845000L); // 2015-01-02T03:04:05Z
    private boolean mMoovFirst = false;

    // results of the last make()
    private short[] mReconstructedPcm;
    private int mAudioFramesWritten;

    /** Video size, time scale, per-frame duration (in time-scale units) and number of frames. */
    public MovMaker setVideo(int width, int height, int timeScale, int frameDuration, int frameCount) {
        mWidth = width;
        mHeight = height;
        mVideoTimeScale = timeScale;
        mFrameDuration = frameDuration;
        mFrameCount = frameCount;
        return this;
    }

    /** Uses these JPEG files as the frames instead of generated ones. */
    public MovMaker setJpegFrames(List<byte[]> frames) {
        mJpegFrames = frames;
        mFrameCount = frames.size();
        return this;
    }

    /**
     * Sound track: format {@link #AUDIO_IMA4} or {@link #AUDIO_MS_IMA}, rate, channels and length in
     * frames (rounded up to whole packets). The content is a tone (440 Hz, 660 Hz on the second
     * channel) unless {@link #setPcm(short[])} gives the samples.
     */
    public MovMaker setAudio(String format, int sampleRate, int channels, int frames) {
        mAudioFormat = format;
        mSampleRate = sampleRate;
        mChannels = channels;
        mAudioFrames = frames;
        return this;
    }

    /** Interleaved PCM to encode (its length sets the audio length). */
    public MovMaker setPcm(short[] interleaved) {
        mPcm = interleaved;
        mAudioFrames = interleaved.length / mChannels;
        return this;
    }

    /** No sound track. */
    public MovMaker setNoAudio() {
        mAudioFormat = null;
        return this;
    }

    public MovMaker setCreationTime(Date date) {
        mCreationTime = date;
        return this;
    }

    /** Puts moov before mdat (default: after it, as a recorder writes it). */
    public MovMaker setMoovFirst(boolean moovFirst) {
        mMoovFirst = moovFirst;
        return this;
    }

    /**
     * @return the PCM a correct decoder gives for the sound of the last make() (interleaved,
     * padding of the last packet included).
     */
    public short[] getReconstructedPcm() {
        return mReconstructedPcm;
    }

    /** @return PCM frames in the sound track of the last make(). */
    public int getAudioFramesWritten() {
        return mAudioFramesWritten;
    }

    /** The source tone / PCM that gets encoded, interleaved. */
    public short[] getPcm() {
        if (mPcm != null) {
            return mPcm;
        }
        short[] pcm = new short[mAudioFrames * mChannels];
        for (int i = 0; i < mAudioFrames; i++) {
            for (int c = 0; c < mChannels; c++) {
                double freq = c == 0 ? 440.0 : 660.0;
                pcm[i * mChannels + c] = (short) Math.round(12000 * Math.sin(2 * Math.PI * freq * i / mSampleRate));
            }
        }
        return pcm;
    }

    public File write(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(make());
        } finally {
            out.close();
        }
        return file;
    }

    public byte[] make() throws IOException {
        // ---- media data ----
        List<byte[]> frames = mJpegFrames;
        if (frames == null) {
            frames = new ArrayList<>();
            for (int i = 0; i < mFrameCount; i++) {
                frames.add(jpeg(mWidth, mHeight, i));
            }
        }

        List<byte[]> audioChunks = new ArrayList<>();
        List<Integer> chunkFrames = new ArrayList<>();
        int samplesPerPacket = 0;
        int bytesPerPacket = 0; // all channels
        if (mAudioFormat != null) {
            short[] pcm = getPcm();
            boolean ima4 = AUDIO_IMA4.equals(mAudioFormat);
            samplesPerPacket = ima4 ? 64 : msSamplesPerBlock(512 * mChannels, mChannels);
            bytesPerPacket = ima4 ? 34 * mChannels : 512 * mChannels;
            int frameCount = pcm.length / mChannels;
            int packets = (frameCount + samplesPerPacket - 1) / samplesPerPacket;
            short[] padded = Arrays.copyOf(pcm, packets * samplesPerPacket * mChannels);
            mReconstructedPcm = new short[padded.length];
            mAudioFramesWritten = packets * samplesPerPacket;

            int[][] state = new int[mChannels][2];
            // about half a second of sound per chunk
            int packetsPerChunk = Math.max(1, mSampleRate / 2 / samplesPerPacket);
            for (int p = 0; p < packets; p += packetsPerChunk) {
                int n = Math.min(packetsPerChunk, packets - p);
                ByteArrayOutputStream chunk = new ByteArrayOutputStream(n * bytesPerPacket);
                for (int k = 0; k < n; k++) {
                    int frameOffset = (p + k) * samplesPerPacket;
                    if (ima4) {
                        encodeIma4Packet(padded, frameOffset, mChannels, state, chunk, mReconstructedPcm);
                    } else {
                        encodeMsImaBlock(padded, frameOffset, mChannels, samplesPerPacket, state, chunk,
                                mReconstructedPcm);
                    }
                }
                audioChunks.add(chunk.toByteArray());
                chunkFrames.add(n * samplesPerPacket);
            }
        }

        byte[] ftyp = box("ftyp", new Buf().fourcc("qt  ").u32(0x20050300).fourcc("qt  ").bytes());
        byte[] wide = box("wide", new byte[0]);

        // mdat payload: video frames, then sound chunks
        ByteArrayOutputStream mdatPayload = new ByteArrayOutputStream();
        long[] frameRel = new long[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            frameRel[i] = mdatPayload.size();
            mdatPayload.write(frames.get(i));
        }
        long[] chunkRel = new long[audioChunks.size()];
        for (int i = 0; i < audioChunks.size(); i++) {
            chunkRel[i] = mdatPayload.size();
            mdatPayload.write(audioChunks.get(i));
        }

        // moov size does not depend on the offsets, so build it once to learn its size
        byte[] moov = moov(frames, frameRel, chunkFrames, chunkRel, 0, samplesPerPacket, bytesPerPacket);
        long mdatDataStart = ftyp.length + wide.length + 8 + (mMoovFirst ? moov.length : 0);
        moov = moov(frames, frameRel, chunkFrames, chunkRel, mdatDataStart, samplesPerPacket, bytesPerPacket);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        if (mMoovFirst) {
            file.write(moov);
        }
        file.write(wide);
        Buf mdatHeader = new Buf().u32(8 + mdatPayload.size()).fourcc("mdat");
        file.write(mdatHeader.bytes());
        mdatPayload.writeTo(file);
        if (!mMoovFirst) {
            file.write(moov);
        }
        return file.toByteArray();
    }

    private byte[] moov(List<byte[]> frames, long[] frameRel, List<Integer> chunkFrames, long[] chunkRel,
                        long base, int samplesPerPacket, int bytesPerPacket) throws IOException {
        long t = mCreationTime.getTime() / 1000 + SECONDS_1904_TO_1970;

        long videoMediaDuration = (long) mFrameDuration * frames.size();
        long videoMovieDuration = videoMediaDuration * MOVIE_TIME_SCALE / mVideoTimeScale;
        long audioMediaDuration = 0;
        for (int f : chunkFrames) {
            audioMediaDuration += f;
        }
        long audioMovieDuration = mAudioFormat != null ? audioMediaDuration * MOVIE_TIME_SCALE / mSampleRate : 0;
        long movieDuration = Math.max(videoMovieDuration, audioMovieDuration);

        Buf mvhd = new Buf().u32(0).u32(t).u32(t).u32(MOVIE_TIME_SCALE).u32(movieDuration)
                .u32(0x00010000).u16(0x0100).zeros(10).matrix()
                .u32(0).u32(0).u32(0).u32(0).u32(0).u32(0).u32(mAudioFormat != null ? 3 : 2);

        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.write(box("mvhd", mvhd.bytes()));

        // ---- video track ----
        Buf stsdV = new Buf().u32(0).u32(1);
        Buf entry = new Buf().zeros(6).u16(1).u16(0).u16(0).u32(0)
                .u32(0).u32(0x200) // temporal, spatial quality
                .u16(mWidth).u16(mHeight).u32(0x00480000).u32(0x00480000).u32(0).u16(1)
                .pascal("Photo - JPEG", 32).u16(24).u16(0xFFFF);
        stsdV.raw(box("jpeg", entry.bytes()));
        Buf stts = new Buf().u32(0).u32(1).u32(frames.size()).u32(mFrameDuration);
        Buf stsc = new Buf().u32(0).u32(1).u32(1).u32(1).u32(1);
        Buf stsz = new Buf().u32(0).u32(0).u32(frames.size());
        Buf stco = new Buf().u32(0).u32(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            stsz.u32(frames.get(i).length);
            stco.u32(base + frameRel[i]);
        }
        byte[] stblV = box("stbl", box("stsd", stsdV.bytes()), box("stts", stts.bytes()),
                box("stsc", stsc.bytes()), box("stsz", stsz.bytes()), box("stco", stco.bytes()));
        byte[] vmhd = box("vmhd", new Buf().u32(1).u16(0x40).u16(0x8000).u16(0x8000).u16(0x8000).bytes());
        byte[] minfV = box("minf", vmhd, hdlr("dhlr", "alis", "DataHandler"), dinf(), stblV);
        byte[] mdiaV = box("mdia", mdhd(t, mVideoTimeScale, videoMediaDuration), hdlr("mhlr", "vide", "VideoHandler"), minfV);
        moov.write(box("trak", tkhd(t, 1, videoMovieDuration, 0, mWidth, mHeight), mdiaV));

        // ---- sound track ----
        if (mAudioFormat != null) {
            boolean ima4 = AUDIO_IMA4.equals(mAudioFormat);
            Buf stsdA = new Buf().u32(0).u32(1);
            Buf snd = new Buf().zeros(6).u16(1).u16(1).u16(0).u32(0)
                    .u16(mChannels).u16(16).u16(0xFFFE).u16(0).u32((long) mSampleRate << 16)
                    .u32(samplesPerPacket).u32(bytesPerPacket / mChannels).u32(bytesPerPacket).u32(2);
            stsdA.raw(box(ima4 ? "ima4" : "ms\0\u0011", snd.bytes()));
            Buf sttsA = new Buf().u32(0).u32(1).u32(audioMediaDuration).u32(1);
            // samples are PCM frames; one stsc entry per run of equal chunks
            Buf stscEntries = new Buf();
            int entries = 0;
            int prev = -1;
            for (int i = 0; i < chunkFrames.size(); i++) {
                if (chunkFrames.get(i) != prev) {
                    prev = chunkFrames.get(i);
                    stscEntries.u32(i + 1).u32(prev).u32(1);
                    entries++;
                }
            }
            Buf stscA = new Buf().u32(0).u32(entries).raw(stscEntries.bytes());
            Buf stszA = new Buf().u32(0).u32(1).u32(audioMediaDuration);
            Buf stcoA = new Buf().u32(0).u32(chunkRel.length);
            for (long rel : chunkRel) {
                stcoA.u32(base + rel);
            }
            byte[] stblA = box("stbl", box("stsd", stsdA.bytes()), box("stts", sttsA.bytes()),
                    box("stsc", stscA.bytes()), box("stsz", stszA.bytes()), box("stco", stcoA.bytes()));
            byte[] smhd = box("smhd", new Buf().u32(0).u16(0).u16(0).bytes());
            byte[] minfA = box("minf", smhd, hdlr("dhlr", "alis", "DataHandler"), dinf(), stblA);
            byte[] mdiaA = box("mdia", mdhd(t, mSampleRate, audioMediaDuration), hdlr("mhlr", "soun", "SoundHandler"), minfA);
            moov.write(box("trak", tkhd(t, 2, audioMovieDuration, 0x0100, 0, 0), mdiaA));
        }
        return box("moov", moov.toByteArray());
    }

    private static byte[] tkhd(long t, int trackId, long duration, int volume, int width, int height) throws IOException {
        return box("tkhd", new Buf().u32(0x0000000F).u32(t).u32(t).u32(trackId).u32(0).u32(duration)
                .zeros(8).u16(0).u16(0).u16(volume).u16(0).matrix()
                .u32((long) width << 16).u32((long) height << 16).bytes());
    }

    private static byte[] mdhd(long t, int timeScale, long duration) throws IOException {
        return box("mdhd", new Buf().u32(0).u32(t).u32(t).u32(timeScale).u32(duration).u16(0).u16(0).bytes());
    }

    private static byte[] hdlr(String componentType, String subType, String name) throws IOException {
        return box("hdlr", new Buf().u32(0).fourcc(componentType).fourcc(subType).u32(0).u32(0).u32(0)
                .pascal(name, name.length() + 1).bytes());
    }

    private static byte[] dinf() throws IOException {
        byte[] alis = box("alis", new Buf().u32(1).bytes()); // flags 1: data in this file
        return box("dinf", box("dref", new Buf().u32(0).u32(1).raw(alis).bytes()));
    }

    // ---- IMA ADPCM encoding ----

    /**
     * One Apple 'ima4' packet group: per channel a 2-byte header (predictor & 0xFF80 | step index)
     * and 64 samples in 32 bytes, low nibble first. The encoder's state runs on across packets at full
     * precision; the header carries its top 9 bits, which a decoder uses only to resynchronise.
     */
    private static void encodeIma4Packet(short[] pcm, int frameOffset, int channels, int[][] state,
                                         ByteArrayOutputStream out, short[] reconstructed) {
        for (int c = 0; c < channels; c++) {
            int[] s = state[c];
            int header = (s[0] & 0xFF80) | s[1];
            out.write(header >> 8);
            out.write(header);
            for (int i = 0; i < 64; i += 2) {
                int idx0 = (frameOffset + i) * channels + c;
                int idx1 = (frameOffset + i + 1) * channels + c;
                int lo = encodeSample(s, pcm[idx0]);
                reconstructed[idx0] = (short) s[0];
                int hi = encodeSample(s, pcm[idx1]);
                reconstructed[idx1] = (short) s[0];
                out.write(lo | (hi << 4));
            }
        }
    }

    /**
     * One Microsoft IMA ADPCM block: per channel header (first sample s16 LE, step index, 0), then
     * per channel 4-byte groups of 8 samples, low nibble first.
     */
    private static void encodeMsImaBlock(short[] pcm, int frameOffset, int channels, int samplesPerBlock,
                                         int[][] state, ByteArrayOutputStream out, short[] reconstructed) {
        for (int c = 0; c < channels; c++) {
            int idx = frameOffset * channels + c;
            state[c][0] = pcm[idx];
            reconstructed[idx] = pcm[idx];
            out.write(pcm[idx] & 0xFF);
            out.write((pcm[idx] >> 8) & 0xFF);
            out.write(state[c][1]);
            out.write(0);
        }
        int groups = (samplesPerBlock - 1) / 8;
        for (int g = 0; g < groups; g++) {
            for (int c = 0; c < channels; c++) {
                for (int j = 0; j < 4; j++) {
                    int f = frameOffset + 1 + g * 8 + j * 2;
                    int lo = encodeSample(state[c], pcm[f * channels + c]);
                    reconstructed[f * channels + c] = (short) state[c][0];
                    int hi = encodeSample(state[c], pcm[(f + 1) * channels + c]);
                    reconstructed[(f + 1) * channels + c] = (short) state[c][0];
                    out.write(lo | (hi << 4));
                }
            }
        }
    }

    private static int msSamplesPerBlock(int blockAlign, int channels) {
        return (blockAlign - 4 * channels) * 2 / channels + 1;
    }

    /** @param s {predictor, step index}, updated to the decoder's state after this code */
    private static int encodeSample(int[] s, int sample) {
        int step = STEP_TABLE[s[1]];
        int diff = sample - s[0];
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        int vpdiff = step >> 3;
        if (diff >= step) {
            code |= 4;
            diff -= step;
            vpdiff += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 2;
            diff -= step;
            vpdiff += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 1;
            vpdiff += step;
        }
        int predictor = (code & 8) != 0 ? s[0] - vpdiff : s[0] + vpdiff;
        s[0] = Math.max(-32768, Math.min(32767, predictor));
        s[1] = Math.max(0, Math.min(88, s[1] + INDEX_TABLE[code]));
        return code;
    }

    // ---- JPEG frames ----

    /** A baseline JPEG of the given size: a colour field with a moving bar, different per index. */
    public static byte[] jpeg(int width, int height, int index) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((index * 0.13f) % 1f, 0.6f, 0.9f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int barWidth = Math.max(1, width / 8);
        g.fillRect((index * barWidth) % Math.max(1, width), 0, barWidth, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpeg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    // ---- box writing (the muxer stand-in writes its MP4 with these too) ----

    static byte[] box(String type, byte[]... payloads) throws IOException {
        int size = 8;
        for (byte[] p : payloads) {
            size += p.length;
        }
        Buf b = new Buf().u32(size).fourcc(type);
        for (byte[] p : payloads) {
            b.raw(p);
        }
        return b.bytes();
    }

    /** Big-endian byte builder. */
    static final class Buf {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        Buf u16(int v) {
            mOut.write(v >> 8);
            mOut.write(v);
            return this;
        }

        Buf u32(long v) {
            mOut.write((int) (v >>> 24));
            mOut.write((int) (v >>> 16));
            mOut.write((int) (v >>> 8));
            mOut.write((int) v);
            return this;
        }

        Buf fourcc(String s) {
            for (int i = 0; i < 4; i++) {
                mOut.write(s.charAt(i));
            }
            return this;
        }

        Buf zeros(int n) {
            for (int i = 0; i < n; i++) {
                mOut.write(0);
            }
            return this;
        }

        Buf raw(byte[] b) {
            mOut.write(b, 0, b.length);
            return this;
        }

        /** Pascal string (length byte + chars) padded with zeros to fieldSize bytes. */
        Buf pascal(String s, int fieldSize) {
            int n = Math.min(s.length(), fieldSize - 1);
            mOut.write(n);
            for (int i = 0; i < n; i++) {
                mOut.write(s.charAt(i));
            }
            return zeros(fieldSize - 1 - n);
        }

        /** Identity transformation matrix. */
        Buf matrix() {
            return u32(0x00010000).u32(0).u32(0).u32(0).u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        byte[] bytes() {
            return mOut.toByteArray();
        }
    }
}
