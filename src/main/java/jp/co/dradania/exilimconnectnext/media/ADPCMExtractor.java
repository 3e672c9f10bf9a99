package jp.co.dradania.exilimconnectnext.media;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;
import jp.co.dradania.exilimconnectnext.media.atom.MdhdAtom;

/**
 * Decodes the IMA-ADPCM sound track of a QuickTime movie to interleaved 16-bit PCM.
 *
 * Usage:
 *
 * ADPCMExtractor extractor = new ADPCMExtractor(path, handler);
 * extractor.parse(); << finds the sound track and its chunks (throws IOException if there is none
 *                       or it is not IMA-ADPCM)
 * extractor.start(); << decodes on a worker thread: onStartDecode, onDecoded..., onEndDecode
 * extractor.join();  << (optional) waits for the end; rethrows a read error
 *
 * Two sample formats are known: 'ima4' (Apple IMA 4:1, packets of 64 samples in 34 bytes per
 * channel) and 'ms\0\x11' (Microsoft/DVI IMA ADPCM blocks).
 */
public class ADPCMExtractor {

    private static final String TAG = "ADPCMExtractor";

    /**
     * Apple IMA 4:1 'ima4'.
     */
    public static final int FORMAT_IMA4 = 0x696D6134;
    /**
     * Microsoft IMA ADPCM (WAVE format tag 0x0011) as a QuickTime sample format 'ms\0\x11'.
     */
    public static final int FORMAT_MS_IMA = 0x6D730011;

    /**
     * Upper bound of one onDecoded buffer, in shorts.
     */
    private static final int MAX_SHORTS_PER_BUFFER = 4096;

    private static final int IMA4_SAMPLES_PER_PACKET = 64;
    private static final int IMA4_BYTES_PER_PACKET = 34;

    /**
     * A chunk larger than this is taken as a broken table.
     */
    private static final long MAX_CHUNK_BYTES = 16 * 1024 * 1024;

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
            24623, 27086, 29794, 32767
    };

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    public interface DecodeHandler {
        /**
         * Called first, on the decoding thread.
         *
         * @param readFrameLength the most bytes of PCM one onDecoded call carries
         */
        void onStartDecode(int sampleRate, int numChannels, int readFrameLength);

        /**
         * @param data interleaved 16-bit PCM, a whole number of frames
         * @return false to stop decoding
         */
        boolean onDecoded(short[] data);

        /**
         * Called last, also after a stop or an error.
         */
        void onEndDecode();
    }

    private final String mPath;
    private final DecodeHandler mHandler;

    private boolean mParsed;
    private int mFormat;
    private int mSampleRate;
    private int mNumChannels;
    /**
     * PCM frames one packet (ima4: one 34-byte packet per channel; ms: one block) decodes to.
     */
    private int mSamplesPerPacket;
    /**
     * Bytes of one packet for all channels.
     */
    private int mBytesPerPacket;

    private long[] mChunkOffsets;
    private long[] mChunkBytes;
    /**
     * Frames to keep from each chunk, -1 for all decoded frames.
     */
    private long[] mChunkFrames;
    private long mTotalFrames;

    private Thread mThread;
    private volatile IOException mError;

    public ADPCMExtractor(String path, DecodeHandler handler) {
        mPath = path;
        mHandler = handler;
    }

    /**
     * Finds the sound track and reads its sample description and chunk tables.
     *
     * @throws IOException when the file cannot be read, has no sound track or its sound is not
     *                     IMA-ADPCM.
     */
    public void parse() throws IOException {
        ContainerAtom root = new AtomParser(mPath).parse();
        Atom moov = root.findByType(Atom.TYPE_moov);
        if (!(moov instanceof ContainerAtom)) {
            throw new IOException("no moov in " + mPath);
        }

        ContainerAtom soundTrak = findSoundTrack((ContainerAtom) moov);
        if (soundTrak == null) {
            throw new IOException("no sound track in " + mPath);
        }
        ContainerAtom mdia = (ContainerAtom) soundTrak.findByType(Atom.TYPE_mdia);
        ContainerAtom minf = (ContainerAtom) mdia.findByType(Atom.TYPE_minf);
        Atom stblAtom = minf.findByType(Atom.TYPE_stbl);
        if (!(stblAtom instanceof ContainerAtom)) {
            throw new IOException("no stbl in the sound track");
        }
        ContainerAtom stbl = (ContainerAtom) stblAtom;

        int timeScale = 0;
        Atom mdhd = mdia.findByType(Atom.TYPE_mdhd);
        if (mdhd instanceof MdhdAtom) {
            timeScale = ((MdhdAtom) mdhd).getTimeScale();
        }

        parseSoundDescription(payloadOf(stbl, Atom.TYPE_stsd));
        if (mSampleRate <= 0) {
            mSampleRate = timeScale;
        }
        if (mSampleRate <= 0) {
            throw new IOException("unknown sample rate");
        }

        parseChunks(stbl);
        mParsed = true;

        Log.d(TAG, "parse(): " + mPath + " format:" + Atom.typeToString(mFormat)
                + ", sampleRate:" + mSampleRate + ", channels:" + mNumChannels
                + ", samplesPerPacket:" + mSamplesPerPacket + ", bytesPerPacket:" + mBytesPerPacket
                + ", chunks:" + mChunkOffsets.length + ", frames:" + mTotalFrames);
    }

    /**
     * Starts decoding on a worker thread. parse() must have succeeded.
     */
    public synchronized void start() {
        if (!mParsed) {
            throw new IllegalStateException("parse() first");
        }
        if (mThread != null) {
            throw new IllegalStateException("already started");
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Waits for the decoding thread to end.
     *
     * @throws IOException the error that ended decoding early, if any
     */
    public void join() throws InterruptedException, IOException {
        Thread thread;
        synchronized (this) {
            thread = mThread;
        }
        if (thread != null) {
            thread.join();
        }
        if (mError != null) {
            throw mError;
        }
    }

    public int getFormat() {
        return mFormat;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    /**
     * @return PCM frames (samples per channel) the track decodes to.
     */
    public long getTotalFrames() {
        return mTotalFrames;
    }

    // ---- decoding ----

    private void decode() {
        int sliceShorts = Math.max(mNumChannels, (MAX_SHORTS_PER_BUFFER / mNumChannels) * mNumChannels);
        RandomAccessFile file = null;
        try {
            mHandler.onStartDecode(mSampleRate, mNumChannels, sliceShorts * 2);

            file = new RandomAccessFile(mPath, "r");
            long fileLength = file.length();

            short[] packetPcm = new short[mSamplesPerPacket * mNumChannels];
            int[][] ima4States = new int[mNumChannels][2];
            short[] out = new short[sliceShorts];
            int outPos = 0;
            boolean go = true;

            for (int chunk = 0; chunk < mChunkOffsets.length && go; chunk++) {
                long offset = mChunkOffsets[chunk];
                long bytes = Math.min(mChunkBytes[chunk], fileLength - offset);
                if (offset < 0 || bytes < mBytesPerPacket) {
                    continue;
                }
                byte[] data = new byte[(int) bytes];
                file.seek(offset);
                file.readFully(data);

                long framesLeft = mChunkFrames[chunk] >= 0 ? mChunkFrames[chunk] : Long.MAX_VALUE;
                int packets = data.length / mBytesPerPacket;
                for (int p = 0; p < packets && framesLeft > 0 && go; p++) {
                    if (mFormat == FORMAT_IMA4) {
                        decodeIma4Packet(data, p * mBytesPerPacket, mNumChannels, ima4States, packetPcm);
                    } else {
                        decodeMsImaBlock(data, p * mBytesPerPacket, mNumChannels, mSamplesPerPacket,
                                packetPcm);
                    }
                    int frames = (int) Math.min(mSamplesPerPacket, framesLeft);
                    framesLeft -= frames;

                    int shorts = frames * mNumChannels;
                    int pos = 0;
                    while (pos < shorts && go) {
                        int n = Math.min(shorts - pos, out.length - outPos);
                        System.arraycopy(packetPcm, pos, out, outPos, n);
                        pos += n;
                        outPos += n;
                        if (outPos == out.length) {
                            go = mHandler.onDecoded(out);
                            out = new short[sliceShorts];
                            outPos = 0;
                        }
                    }
                }
            }
            if (go && outPos > 0) {
                mHandler.onDecoded(Arrays.copyOf(out, outPos));
            }
        } catch (IOException e) {
            Log.e(TAG, "decode failed: " + e);
            mError = e;
        } catch (RuntimeException e) {
            Log.e(TAG, "decode failed: " + e);
            mError = new IOException(e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            try {
                mHandler.onEndDecode();
            } catch (RuntimeException e) {
                Log.e(TAG, "onEndDecode failed: " + e);
                if (mError == null) {
                    mError = new IOException(e);
                }
            }
        }
    }

    /**
     * Decodes one Apple IMA 4:1 packet group: for each channel 2 header bytes (top 9 bits of the
     * predictor, 7-bit step index, big-endian) and 32 bytes of 4-bit codes, low nibble first.
     *
     * The header predictor is only the top 9 bits of the encoder's state: when the step index is
     * the same and the predictor left by the previous packet is within that precision, decoding
     * goes on from the previous packet's full predictor; otherwise it restarts from the header.
     *
     * @param states per channel {predictor, step index}, carried from packet to packet
     * @param out    receives 64 frames, interleaved
     */
    static void decodeIma4Packet(byte[] data, int offset, int channels, int[][] states, short[] out) {
        for (int c = 0; c < channels; c++) {
            int base = offset + c * IMA4_BYTES_PER_PACKET;
            int header = ((data[base] & 0xFF) << 8) | (data[base + 1] & 0xFF);
            int predictor = (short) (header & 0xFF80);
            int stepIndex = Math.min(header & 0x7F, 88);
            int[] state = states[c];
            if (state[1] != stepIndex || Math.abs(predictor - state[0]) > 0x7F) {
                state[0] = predictor;
                state[1] = stepIndex;
            }
            for (int i = 0; i < 32; i++) {
                int b = data[base + 2 + i] & 0xFF;
                out[(2 * i) * channels + c] = decodeNibble(state, b & 0x0F);
                out[(2 * i + 1) * channels + c] = decodeNibble(state, b >> 4);
            }
        }
    }

    /**
     * Decodes one Microsoft IMA ADPCM block: for each channel a 4-byte header (predictor s16 LE,
     * step index, reserved), the predictor being the first sample; then per channel 4-byte groups
     * of 8 codes, low nibble first.
     *
     * @param out receives samplesPerBlock frames, interleaved
     */
    static void decodeMsImaBlock(byte[] data, int offset, int channels, int samplesPerBlock,
                                 short[] out) {
        int[][] states = new int[channels][];
        for (int c = 0; c < channels; c++) {
            int base = offset + c * 4;
            short predictor = (short) ((data[base] & 0xFF) | ((data[base + 1] & 0xFF) << 8));
            states[c] = new int[]{predictor, Math.min(data[base + 2] & 0xFF, 88)};
            out[c] = predictor;
        }
        int pos = offset + 4 * channels;
        int groups = (samplesPerBlock - 1) / 8;
        for (int g = 0; g < groups; g++) {
            for (int c = 0; c < channels; c++) {
                for (int j = 0; j < 4; j++) {
                    int b = data[pos++] & 0xFF;
                    int frame = 1 + g * 8 + j * 2;
                    out[frame * channels + c] = decodeNibble(states[c], b & 0x0F);
                    out[(frame + 1) * channels + c] = decodeNibble(states[c], b >> 4);
                }
            }
        }
    }

    /**
     * @param state {predictor, step index}, updated
     */
    private static short decodeNibble(int[] state, int nibble) {
        int step = STEP_TABLE[state[1]];
        int diff = step >> 3;
        if ((nibble & 1) != 0) {
            diff += step >> 2;
        }
        if ((nibble & 2) != 0) {
            diff += step >> 1;
        }
        if ((nibble & 4) != 0) {
            diff += step;
        }
        int predictor = state[0];
        if ((nibble & 8) != 0) {
            predictor -= diff;
        } else {
            predictor += diff;
        }
        if (predictor > 32767) {
            predictor = 32767;
        } else if (predictor < -32768) {
            predictor = -32768;
        }
        int index = state[1] + INDEX_TABLE[nibble];
        if (index < 0) {
            index = 0;
        } else if (index > 88) {
            index = 88;
        }
        state[0] = predictor;
        state[1] = index;
        return (short) predictor;
    }

    // ---- parsing ----

    /**
     * @return the first trak whose minf holds an smhd (sound media header).
     */
    static ContainerAtom findSoundTrack(ContainerAtom moov) {
        for (Atom atom : moov.getChildren()) {
            if (atom.isEqualToType(Atom.TYPE_trak) && atom instanceof ContainerAtom) {
                Atom mdia = ((ContainerAtom) atom).findByType(Atom.TYPE_mdia);
                if (mdia instanceof ContainerAtom) {
                    Atom minf = ((ContainerAtom) mdia).findByType(Atom.TYPE_minf);
                    if (minf instanceof ContainerAtom
                            && ((ContainerAtom) minf).findByType(Atom.TYPE_smhd) != null) {
                        return (ContainerAtom) atom;
                    }
                }
            }
        }
        return null;
    }

    private static byte[] payloadOf(ContainerAtom parent, int type) throws IOException {
        Atom atom = parent.findByType(type);
        if (atom == null || !atom.isDataLoaded()) {
            throw new IOException("no " + Atom.typeToString(type));
        }
        return atom.getRemainingData();
    }

    private static byte[] optionalPayloadOf(ContainerAtom parent, int type) {
        Atom atom = parent.findByType(type);
        if (atom == null || !atom.isDataLoaded()) {
            return null;
        }
        return atom.getRemainingData();
    }

    /**
     * Reads the first entry of a QuickTime sound sample description (versions 0, 1 and 2).
     */
    private void parseSoundDescription(byte[] stsd) throws IOException {
        InputStream in = new ByteArrayInputStream(stsd);
        Atom.readInt(in); // version, flags
        long count = Atom.readUInt(in);
        if (count < 1) {
            throw new IOException("empty stsd");
        }
        long entrySize = Atom.readUInt(in);
        mFormat = Atom.readInt(in);
        in.skip(6); // reserved
        Atom.readUShort(in); // data reference index
        int version = Atom.readUShort(in);
        Atom.readUShort(in); // revision
        Atom.readInt(in); // vendor
        int channels = Atom.readUShort(in);
        Atom.readUShort(in); // sample size
        Atom.readShort(in); // compression id
        Atom.readUShort(in); // packet size
        long rate = Atom.readUInt(in); // 16.16
        int fixedSize = 36;

        int bytesPerFrame = 0;
        int sampleRate = (int) (rate >>> 16);
        if (version == 1) {
            Atom.readUInt(in); // samples per packet
            Atom.readUInt(in); // bytes per packet
            bytesPerFrame = (int) Atom.readUInt(in);
            Atom.readUInt(in); // bytes per sample
            fixedSize += 16;
        } else if (version == 2) {
            Atom.readUInt(in); // size of struct only
            sampleRate = (int) Math.round(Double.longBitsToDouble(Atom.readLong(in)));
            channels = (int) Atom.readUInt(in);
            Atom.readInt(in); // always 0x7F000000
            Atom.readUInt(in); // bits per channel
            Atom.readUInt(in); // format specific flags
            bytesPerFrame = (int) Atom.readUInt(in); // bytes per audio packet
            Atom.readUInt(in); // LPCM frames per audio packet
            fixedSize += 36;
        }
        mSampleRate = sampleRate;
        mNumChannels = channels;
        if (channels < 1 || channels > 8) {
            throw new IOException("unsupported channel count " + channels);
        }

        if (mFormat == FORMAT_IMA4) {
            mSamplesPerPacket = IMA4_SAMPLES_PER_PACKET;
            mBytesPerPacket = IMA4_BYTES_PER_PACKET * channels;
        } else if (mFormat == FORMAT_MS_IMA) {
            int blockAlign = bytesPerFrame;
            if (blockAlign <= 0) {
                int extStart = 8 + fixedSize;
                int extEnd = (int) Math.min(stsd.length, 8 + entrySize);
                blockAlign = findWaveFormatBlockAlign(stsd, extStart, extEnd);
            }
            if (blockAlign <= 4 * channels || (blockAlign - 4 * channels) % (4 * channels) != 0) {
                throw new IOException("bad IMA ADPCM block size " + blockAlign);
            }
            mBytesPerPacket = blockAlign;
            mSamplesPerPacket = (blockAlign - 4 * channels) * 2 / channels + 1;
        } else {
            throw new IOException("not IMA-ADPCM: " + Atom.typeToString(mFormat));
        }
    }

    /**
     * Looks for a WAVEFORMATEX (in a 'wave' extension, inside an atom named like the format) and
     * returns its nBlockAlign, or 0.
     */
    private int findWaveFormatBlockAlign(byte[] data, int start, int end) {
        int pos = start;
        while (pos + 8 <= end) {
            int size = ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16)
                    | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            int type = ((data[pos + 4] & 0xFF) << 24) | ((data[pos + 5] & 0xFF) << 16)
                    | ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
            if (size < 8 || pos + size > end) {
                break;
            }
            if (type == Atom.typeOf("wave")) {
                int found = findWaveFormatBlockAlign(data, pos + 8, pos + size);
                if (found > 0) {
                    return found;
                }
            } else if (type == FORMAT_MS_IMA && size >= 8 + 14) {
                // WAVEFORMATEX, little-endian: tag 2, channels 2, rate 4, bytes/s 4, block align 2
                int blockAlign = (data[pos + 8 + 12] & 0xFF) | ((data[pos + 8 + 13] & 0xFF) << 8);
                if (blockAlign > 0) {
                    return blockAlign;
                }
            }
            pos += size;
        }
        return 0;
    }

    /**
     * Builds the chunk list from stco/co64, stsc and stsz.
     *
     * Two sample conventions are in use for compressed sound: a "sample" is one PCM frame (stsz
     * sample size 1, classic QuickTime) or one packet (stsz gives the packet's bytes).
     */
    private void parseChunks(ContainerAtom stbl) throws IOException {
        // chunk offsets
        byte[] co = optionalPayloadOf(stbl, Atom.TYPE_stco);
        boolean co64 = false;
        if (co == null) {
            co = payloadOf(stbl, Atom.TYPE_co64);
            co64 = true;
        }
        InputStream in = new ByteArrayInputStream(co);
        Atom.readInt(in);
        int chunkCount = checkedCount(Atom.readUInt(in), co.length - 8, co64 ? 8 : 4);
        long[] offsets = new long[chunkCount];
        for (int i = 0; i < chunkCount; i++) {
            offsets[i] = co64 ? Atom.readLong(in) : Atom.readUInt(in);
        }

        // samples per chunk
        byte[] stsc = payloadOf(stbl, Atom.TYPE_stsc);
        in = new ByteArrayInputStream(stsc);
        Atom.readInt(in);
        int stscCount = checkedCount(Atom.readUInt(in), stsc.length - 8, 12);
        long[] firstChunks = new long[stscCount];
        long[] samplesPerChunk = new long[stscCount];
        for (int i = 0; i < stscCount; i++) {
            firstChunks[i] = Atom.readUInt(in);
            samplesPerChunk[i] = Atom.readUInt(in);
            Atom.readUInt(in); // sample description index
        }

        // sample sizes
        long sampleSize = 1;
        long[] sampleSizes = null;
        byte[] stsz = optionalPayloadOf(stbl, Atom.TYPE_stsz);
        if (stsz != null) {
            in = new ByteArrayInputStream(stsz);
            Atom.readInt(in);
            sampleSize = Atom.readUInt(in);
            long count = Atom.readUInt(in);
            if (sampleSize == 0) {
                int n = checkedCount(count, stsz.length - 12, 4);
                sampleSizes = new long[n];
                for (int i = 0; i < n; i++) {
                    sampleSizes[i] = Atom.readUInt(in);
                }
            }
        }
        boolean packetSamples = sampleSizes != null || sampleSize > 1;

        mChunkOffsets = offsets;
        mChunkBytes = new long[chunkCount];
        mChunkFrames = new long[chunkCount];
        mTotalFrames = 0;
        int stscIndex = 0;
        int sampleIndex = 0;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            long chunkNumber = chunk + 1;
            while (stscIndex + 1 < stscCount && firstChunks[stscIndex + 1] <= chunkNumber) {
                stscIndex++;
            }
            long samples = stscCount > 0 ? samplesPerChunk[stscIndex] : 0;

            long bytes;
            long frames;
            if (packetSamples) {
                if (sampleSizes != null) {
                    bytes = 0;
                    for (long s = 0; s < samples && sampleIndex < sampleSizes.length; s++) {
                        bytes += sampleSizes[sampleIndex++];
                    }
                } else {
                    bytes = samples * sampleSize;
                }
                frames = -1;
                mTotalFrames += (bytes / mBytesPerPacket) * mSamplesPerPacket;
            } else {
                long packets = (samples + mSamplesPerPacket - 1) / mSamplesPerPacket;
                bytes = packets * mBytesPerPacket;
                frames = samples;
                mTotalFrames += samples;
            }
            if (bytes > MAX_CHUNK_BYTES) {
                throw new IOException("chunk " + chunkNumber + " too large: " + bytes);
            }
            mChunkBytes[chunk] = bytes;
            mChunkFrames[chunk] = frames;
        }
    }

    private static int checkedCount(long count, int available, int entrySize) throws IOException {
        if (count < 0 || count * entrySize > available) {
            throw new IOException("table count " + count + " exceeds its atom");
        }
        return (int) count;
    }
}
