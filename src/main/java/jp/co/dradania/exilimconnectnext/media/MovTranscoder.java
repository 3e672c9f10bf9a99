/*
 * Turns a camera MOV into an MPEG-4 file in stages that share the fields set by load(). load()
 * parses the atom tree once and records the creation time, duration, the first video track's
 * format, size and sample table, and whether a sound track exists; canTranscode and transcode both
 * start from it. transcode() first encodes the sound to a side m4a on the extractor's thread, then
 * opens a MediaMuxer and either copies compressed video samples or re-encodes each JPEG frame
 * through MediaCodec, interleaving audio by presentation time either way. Temporary outputs are
 * kept in fields so removeDstFile can delete them.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;
import jp.co.dradania.exilimconnectnext.media.atom.MdhdAtom;
import jp.co.dradania.exilimconnectnext.media.atom.SttsAtom;
import jp.co.dradania.exilimconnectnext.util.MediaMetadataRetrieverUtil;

/**
 * Converts a camera MOV (video + IMA-ADPCM sound) to an mp4 with AAC sound.
 *
 * Usage:
 *
 * MovTranscoder transcoder = new MovTranscoder(movPath, callback);
 * if (transcoder.canTranscode()) {
 *     String tmp = transcoder.transcode(); << a temporary mp4 next to the MOV
 *     ... (move / edit tmp to MovTranscoder.calcNewFile(movPath, "mp4"))
 *     transcoder.removeDstFile(); << deletes the temporary files
 * }
 *
 * Steps: the ADPCM sound is decoded (ADPCMExtractor) and encoded to AAC-LC by AACEncoder into
 * "&lt;base&gt;.m4a"; then a MediaMuxer writes the temporary mp4 from the MOV's video and the m4a's
 * audio, interleaved by time. H.264 / HEVC / MPEG-4 video is copied as it is; Photo-JPEG video is
 * decoded frame by frame and encoded to H.264.
 */
public class MovTranscoder {

    private static final String TAG = "MovTranscoder";

    public interface ProgressCallback {
        /**
         * @param progress 0 to 1
         */
        void onProgress(double progress);
    }

    /**
     * Share of the progress taken by the sound conversion when there is sound.
     */
    private static final double AUDIO_PROGRESS_RATIO = 0.3;

    /**
     * Wait of each dequeue call, 10 ms; VideoSink's 1000 idle tries at the end therefore amount to
     * about 10 s.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Video sample formats copied as they are.
     */
    private static final String[] COPY_VIDEO_FORMATS = {"avc1", "avc3", "hvc1", "hev1", "mp4v"};
    /**
     * Video sample format re-encoded to H.264.
     */
    private static final String JPEG_VIDEO_FORMAT = "jpeg";

    /**
     * Upper bound, in bits per second, for the re-encoded H.264 stream's KEY_BIT_RATE.
     */
    private static final int MAX_VIDEO_BIT_RATE = 20000000;

    private final String mInPath;
    private final ProgressCallback mCallback;

    /**
     * Set once load() has finished; the fields below are filled at most once per instance.
     */
    private boolean mLoaded;
    private Date mCreationTime;
    /**
     * Stays -1 unless an mvhd with a positive time scale is found.
     */
    private long mDurationUs = -1;
    private String mVideoFormat;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Sample table container of the chosen video track; used for Photo-JPEG re-encoding and
     * first-frame reads.
     */
    private ContainerAtom mVideoStbl;
    private int mVideoTimeScale;
    private boolean mHasSound;

    /**
     * Set by transcode(); until then removeDstFile has nothing to delete.
     */
    private File mTempFile;
    private File mM4aFile;

    /**
     * Starts below 0 so the first progress(0) passes the 0.01 step check.
     */
    private double mLastProgress = -1;

    public MovTranscoder(String inPath, ProgressCallback callback) {
        mInPath = inPath;
        mCallback = callback;
    }

    /**
     * @return true when the file is a readable movie whose video can be copied or re-encoded and
     * whose sound, if any, is 1- or 2-channel IMA-ADPCM.
     */
    public boolean canTranscode() {
        try {
            File file = new File(mInPath);
            if (!file.isFile() || !file.canRead()) {
                Log.w(TAG, "not readable: " + mInPath);
                return false;
            }
            // load() throws IOException for a file without moov, which ends below as false.
            load();
            if (mVideoFormat == null) {
                Log.w(TAG, "no video track: " + mInPath);
                return false;
            }
            if (!isCopyFormat(mVideoFormat) && !JPEG_VIDEO_FORMAT.equals(mVideoFormat)) {
                Log.w(TAG, "unsupported video format " + mVideoFormat + ": " + mInPath);
                return false;
            }
            if (mHasSound) {
                // Only parse() runs here, not start(), to learn the channel count; more than two
                // channels is refused.
                ADPCMExtractor extractor = new ADPCMExtractor(mInPath, null);
                extractor.parse();
                if (extractor.getNumChannels() > 2) {
                    Log.w(TAG, "too many sound channels: " + extractor.getNumChannels());
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "canTranscode(" + mInPath + "): " + e);
            return false;
        }
    }

    /**
     * Writes the temporary mp4.
     *
     * @return its path (never the path calcNewFile gives)
     */
    public String transcode() throws IOException {
        // Does nothing when canTranscode already ran on this instance.
        load();
        if (mVideoFormat == null) {
            throw new IOException("no video track in " + mInPath);
        }

        File in = new File(mInPath);
        String base = baseName(in.getName());
        // The leading dot keeps the temporary file out of the media browser's folder list, which
        // skips names starting with '.'; e.g. "CIMG0001.MOV" gives ".CIMG0001.transcoding.mp4" and
        // "CIMG0001.m4a" in the same folder.
        mTempFile = new File(in.getParentFile(), "." + base + ".transcoding.mp4");
        mM4aFile = new File(in.getParentFile(), base + ".m4a");
        mTempFile.delete();

        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        // Stays false on every exception path, so the finally block deletes the half-written mp4
        // and the m4a; after success both are left for the caller to remove.
        boolean done = false;
        try {
            progress(0);
            if (mHasSound) {
                // The sound must be fully encoded first, because the muxer reads the AAC samples
                // back from the m4a.
                encodeSound();
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(mM4aFile.getPath());
                if (selectTrack(audioExtractor, "audio/") < 0) {
                    throw new IOException("no audio in " + mM4aFile);
                }
            }

            muxer = new MediaMuxer(mTempFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only right angles are passed on; any other value, 0 included, leaves the muxer's
            // default.
            int degrees = MediaMetadataRetrieverUtil.getOrientationHint(mInPath);
            if (degrees == 90 || degrees == 180 || degrees == 270) {
                muxer.setOrientationHint(degrees);
            }

            // With sound the video stage covers 0.3 to 1.0 of the progress, without sound 0 to
            // 1.0.
            double start = mHasSound ? AUDIO_PROGRESS_RATIO : 0;
            if (JPEG_VIDEO_FORMAT.equals(mVideoFormat)) {
                encodeJpegVideo(muxer, audioExtractor, start);
            } else {
                copyVideo(muxer, audioExtractor, start);
            }
            // stop() finishes the mp4; done is set only after it returned.
            muxer.stop();
            done = true;
        } catch (RuntimeException e) {
            throw new IOException("transcode failed: " + e, e);
        } finally {
            // Release failures only log, so they neither hide the first exception nor skip the
            // cleanup below.
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException e) {
                    Log.w(TAG, "muxer release: " + e);
                }
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            if (!done) {
                removeDstFile();
            }
        }
        // Outside the try, so 1.0 is reported only when the mp4 was written.
        progress(1.0);
        return mTempFile.getPath();
    }

    /**
     * @return the file next to path with the extension replaced, e.g. (".../CIMG0001.MOV", "mp4")
     * gives ".../CIMG0001.mp4".
     */
    public static File calcNewFile(String path, String ext) {
        // Only the last extension is replaced: "a.b.MOV" with "mp4" gives "a.b.mp4".
        File file = new File(path);
        return new File(file.getParentFile(), baseName(file.getName()) + "." + ext);
    }

    /**
     * @return the creation time in the MOV's mvhd; the file's modification time when it has none.
     */
    public Date getCreationTime() {
        // A parse failure only logs; the fallback below then gives the value.
        try {
            load();
        } catch (IOException e) {
            Log.w(TAG, "getCreationTime(): " + e);
        }
        // load() leaves mCreationTime null when mvhd is missing or its raw creation time is 0.
        if (mCreationTime != null) {
            return mCreationTime;
        }
        return new Date(new File(mInPath).lastModified());
    }

    /**
     * @return the movie's duration from its mvhd, in microseconds (-1 if unknown).
     */
    public long getDurationUs() {
        try {
            load();
        } catch (IOException e) {
            Log.w(TAG, "getDurationUs(): " + e);
        }
        if (mDurationUs >= 0) {
            return mDurationUs;
        }
        // Falls back to the platform's media metadata when mvhd gave no usable duration.
        return MediaMetadataRetrieverUtil.findDurationUs(mInPath);
    }

    /**
     * Deletes the temporary mp4 and the intermediate m4a. Safe to call more than once.
     */
    public void removeDstFile() {
        // Each file is deleted only if it exists and failures only log, so repeated calls, or a
        // call before transcode, do nothing more.
        if (mTempFile != null && mTempFile.exists() && !mTempFile.delete()) {
            Log.w(TAG, "could not delete " + mTempFile);
        }
        if (mM4aFile != null && mM4aFile.exists() && !mM4aFile.delete()) {
            Log.w(TAG, "could not delete " + mM4aFile);
        }
    }

    // ---- MOV structure ----

    private void load() throws IOException {
        if (mLoaded) {
            return;
        }
        // Only moov and its descendants are used from the parsed tree.
        ContainerAtom root = new AtomParser(mInPath).parse();
        Atom moovAtom = root.findByType(Atom.TYPE_moov);
        if (!(moovAtom instanceof ContainerAtom)) {
            throw new IOException("no moov in " + mInPath);
        }
        ContainerAtom moov = (ContainerAtom) moovAtom;

        Atom mvhd = moov.findByType(Atom.TYPE_mvhd);
        if (mvhd instanceof AtomWithCreationAndModificationTime) {
            AtomWithCreationAndModificationTime header = (AtomWithCreationAndModificationTime) mvhd;
            // A raw value of 0 means no time was written; getCreationTime then uses the file's
            // modification time.
            if (header.getRawCreationTime() != 0) {
                mCreationTime = header.getCreationTime();
            }
            // after the times: time scale u32, duration u32 (u64 in version 1)
            InputStream rest = new ByteArrayInputStream(header.getRemainingData());
            // e.g. time scale 600 and duration 3000 give 3000 * 1000000 / 600 = 5,000,000 us.
            long timeScale = Atom.readUInt(rest);
            long duration = header.getVersion() == 1 ? Atom.readLong(rest) : Atom.readUInt(rest);
            // A zero time scale would divide by zero, so mDurationUs then stays -1.
            if (timeScale > 0) {
                mDurationUs = duration * 1000000L / timeScale;
            }
        }

        // Tracks are told apart by their media header: smhd marks sound, vmhd marks video; tracks
        // lacking mdia or minf are skipped.
        for (Atom atom : moov.getChildren()) {
            if (!atom.isEqualToType(Atom.TYPE_trak) || !(atom instanceof ContainerAtom)) {
                continue;
            }
            Atom mdia = ((ContainerAtom) atom).findByType(Atom.TYPE_mdia);
            if (!(mdia instanceof ContainerAtom)) {
                continue;
            }
            Atom minf = ((ContainerAtom) mdia).findByType(Atom.TYPE_minf);
            if (!(minf instanceof ContainerAtom)) {
                continue;
            }
            ContainerAtom minfContainer = (ContainerAtom) minf;
            if (minfContainer.findByType(Atom.TYPE_smhd) != null) {
                mHasSound = true;
            } else if (minfContainer.findByType(Atom.TYPE_vmhd) != null && mVideoFormat == null) {
                // mVideoFormat stays null when the stbl or mdhd check below fails, so a later
                // video track can still be taken; once set, further video tracks are ignored.
                Atom stbl = minfContainer.findByType(Atom.TYPE_stbl);
                Atom mdhd = ((ContainerAtom) mdia).findByType(Atom.TYPE_mdhd);
                // stbl holds the sample description and tables, mdhd the time scale the sample
                // times are counted in; both are needed.
                if (stbl instanceof ContainerAtom && mdhd instanceof MdhdAtom) {
                    readVideoSampleDescription((ContainerAtom) stbl);
                    mVideoStbl = (ContainerAtom) stbl;
                    mVideoTimeScale = ((MdhdAtom) mdhd).getTimeScale();
                }
            }
        }
        // Set only after a complete parse; an exception above leaves it false, so the next call
        // parses again.
        mLoaded = true;
        Log.d(TAG, "load(): " + mInPath + " video:" + mVideoFormat + " " + mVideoWidth + "x"
                + mVideoHeight + ", sound:" + mHasSound + ", duration:" + mDurationUs + "us, created:"
                + mCreationTime);
    }

    private void readVideoSampleDescription(ContainerAtom stbl) throws IOException {
        Atom stsd = stbl.findByType(Atom.TYPE_stsd);
        if (stsd == null || !stsd.isDataLoaded()) {
            throw new IOException("no stsd in the video track");
        }
        InputStream in = new ByteArrayInputStream(stsd.getRemainingData());
        // stsd payload: version/flags, entry count, then the first description entry, whose
        // four-character type names the video format, e.g. "jpeg" or "avc1".
        Atom.readInt(in); // version, flags
        if (Atom.readUInt(in) < 1) {
            throw new IOException("empty video stsd");
        }
        Atom.readUInt(in); // entry size
        mVideoFormat = Atom.typeToString(Atom.readInt(in));
        // reserved 6, data reference index 2, version 2, revision 2, vendor 4,
        // temporal quality 4, spatial quality 4
        skipFully(in, 24);
        // The 24 skipped bytes leave the stream at the first entry's 16-bit width and height.
        mVideoWidth = Atom.readUShort(in);
        mVideoHeight = Atom.readUShort(in);
    }

    private static boolean isCopyFormat(String format) {
        for (String copy : COPY_VIDEO_FORMATS) {
            if (copy.equals(format)) {
                return true;
            }
        }
        return false;
    }

    // ---- sound ----

    /**
     * ADPCM -> PCM -> AAC into mM4aFile, on the extractor's thread; waits for the end.
     */
    private void encodeSound() throws IOException {
        // The encoder is driven through the same handler calls the extractor makes, so each
        // decoded PCM block is handed straight on; transcode checks the m4a afterwards.
        final AACEncoder encoder = new AACEncoder(mInPath, null);
        // The handler needs the extractor it belongs to, which does not exist when the anonymous
        // class is created; the one-element array is filled right after construction.
        final ADPCMExtractor[] holder = new ADPCMExtractor[1];
        ADPCMExtractor extractor = new ADPCMExtractor(mInPath, new ADPCMExtractor.DecodeHandler() {
            private long mFrames;

            @Override
            public void onStartDecode(int sampleRate, int numChannels, int readFrameLength) {
                encoder.onStartDecode(sampleRate, numChannels, readFrameLength);
            }

            @Override
            public boolean onDecoded(short[] data) {
                boolean more = encoder.onDecoded(data);
                ADPCMExtractor extractor = holder[0];
                // data holds samples of all channels, so a 2048-value stereo block adds 1024
                // frames.
                mFrames += data.length / extractor.getNumChannels();
                long total = extractor.getTotalFrames();
                if (total > 0) {
                    // Sound progress runs from 0 to 0.3; e.g. half of the frames gives 0.15.
                    progress(AUDIO_PROGRESS_RATIO * Math.min(1.0, (double) mFrames / total));
                }
                // The encoder's answer is passed back, so it decides whether decoding goes on.
                return more;
            }

            @Override
            public void onEndDecode() {
                encoder.onEndDecode();
            }
        });
        holder[0] = extractor;
        extractor.parse();
        // start() runs the decode on the extractor's own thread and join() waits for it, so the
        // handler and its progress calls run on that thread.
        extractor.start();
        try {
            extractor.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption becomes an IOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while encoding sound");
        }
        // A missing or empty m4a means the encoder produced nothing usable.
        if (!mM4aFile.isFile() || mM4aFile.length() == 0) {
            throw new IOException("no AAC output " + mM4aFile);
        }
    }

    // ---- video: copy ----

    private void copyVideo(MediaMuxer muxer, MediaExtractor audioExtractor, double progressStart)
            throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(mInPath);
            // selectTrack also selects it, so readSampleData only returns video samples from this
            // extractor.
            int videoTrack = selectTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                throw new IOException("no video track readable in " + mInPath);
            }
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            // All tracks must be added before start(); the audio track follows when there is one.
            int muxVideo = muxer.addTrack(videoFormat);
            int muxAudio = -1;
            MediaFormat audioFormat = null;
            if (audioExtractor != null) {
                audioFormat = audioExtractor.getTrackFormat(selectedTrack(audioExtractor, "audio/"));
                muxAudio = muxer.addTrack(audioFormat);
            }
            muxer.start();

            // One buffer serves both tracks, sized for the larger need: the format's max input
            // size, or for 1920x1080 video 1920 * 1080 * 3 / 2 = 3,110,400 bytes, and at least 64
            // KiB when no max size is given.
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(bufferSize(videoFormat, mVideoWidth * mVideoHeight * 3 / 2),
                    audioFormat != null ? bufferSize(audioFormat, 64 * 1024) : 0));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean videoDone = false;
            boolean audioDone = audioExtractor == null;
            while (!videoDone || !audioDone) {
                boolean takeVideo;
                if (videoDone) {
                    takeVideo = false;
                } else if (audioDone) {
                    takeVideo = true;
                } else {
                    // The earlier next sample is written first, ties going to video. An extractor
                    // at its end reports -1: if audio ended, video is never at or before -1, so
                    // audio is taken, copySample returns false and audioDone is set; if video
                    // ended, its -1 wins and videoDone is set the same way.
                    takeVideo = videoExtractor.getSampleTime() <= audioExtractor.getSampleTime();
                }
                MediaExtractor extractor = takeVideo ? videoExtractor : audioExtractor;
                boolean more = copySample(extractor, muxer, takeVideo ? muxVideo : muxAudio, buffer, info);
                if (takeVideo) {
                    videoDone = !more;
                    // Progress follows the last video time against the mvhd duration; e.g. 2.5 s
                    // of 5 s with sound gives 0.3 + 0.7 * 0.5 = 0.65.
                    if (more && mDurationUs > 0) {
                        progress(progressStart + (1 - progressStart)
                                * Math.min(1.0, (double) info.presentationTimeUs / mDurationUs));
                    }
                } else {
                    audioDone = !more;
                }
            }
        } finally {
            videoExtractor.release();
        }
    }

    /**
     * Copies the extractor's current sample and advances.
     *
     * @return false when there was no sample left
     */
    private static boolean copySample(MediaExtractor extractor, MediaMuxer muxer, int track,
                                      ByteBuffer buffer, MediaCodec.BufferInfo info) {
        buffer.clear();
        // A negative size means the selected track has no samples left.
        int size = extractor.readSampleData(buffer, 0);
        if (size < 0) {
            return false;
        }
        int flags = 0;
        if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
            flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
        // Size, time and key-frame flag are what the muxer gets; negative sample times are written
        // as 0 and the offset is 0 because the buffer is read from its start.
        info.set(0, size, Math.max(0, extractor.getSampleTime()), flags);
        buffer.position(0);
        buffer.limit(size);
        muxer.writeSampleData(track, buffer, info);
        extractor.advance();
        return true;
    }

    /**
     * Writes audio samples up to (and including) timeUs.
     */
    private static void copyAudioUntil(MediaExtractor audioExtractor, MediaMuxer muxer, int track,
                                       long timeUs, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (audioExtractor == null) {
            return;
        }
        while (true) {
            long sampleTime = audioExtractor.getSampleTime();
            // Stops at the end of the audio (-1) or at the first sample after timeUs, leaving that
            // sample for the next call.
            if (sampleTime < 0 || sampleTime > timeUs) {
                return;
            }
            if (!copySample(audioExtractor, muxer, track, buffer, info)) {
                return;
            }
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        int track = selectedTrack(extractor, mimePrefix);
        if (track >= 0) {
            extractor.selectTrack(track);
        }
        // The index is returned whether or not a track was selected; -1 when none matches.
        return track;
    }

    /**
     * @return the first track of the kind, or -1.
     */
    private static int selectedTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            // Only looks the index up; nothing is selected, so it can query an extractor whose
            // track is already selected.
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static int bufferSize(MediaFormat format, int fallback) {
        // e.g. a max input size of 40,000 with a fallback of 65,536 gives 65,536; without the key,
        // a fallback below 64 KiB is raised to 64 KiB.
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            return Math.max(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), fallback);
        }
        return Math.max(fallback, 64 * 1024);
    }

    // ---- video: Photo-JPEG -> H.264 ----

    private void encodeJpegVideo(MediaMuxer muxer, MediaExtractor audioExtractor, double progressStart)
            throws IOException {
        // Frame offsets, sizes and times come from the MOV's own tables, because each frame is
        // read straight from the file as one JPEG.
        SampleTable samples = SampleTable.read(mVideoStbl, mVideoTimeScale);
        if (samples.count() == 0) {
            throw new IOException("no video frames in " + mInPath);
        }
        // Sizes are made even for 4:2:0 chroma: 641x481 becomes 640x480, and a 1-pixel side
        // becomes 2.
        int width = Math.max(2, mVideoWidth & ~1);
        int height = Math.max(2, mVideoHeight & ~1);
        int frameRate = samples.frameRate();

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // About 0.2 bits per pixel and frame: 640x480 at 30 fps gives 640 * 480 * 30 / 5 =
        // 1,843,200 bit/s, and large sizes are capped at 20,000,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE,
                (int) Math.min((long) width * height * frameRate / 5, MAX_VIDEO_BIT_RATE));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        int muxAudio = -1;
        ByteBuffer audioBuffer = null;
        // The audio track must be added now, because VideoSink starts the muxer as soon as it adds
        // the video track.
        if (audioExtractor != null) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(selectedTrack(audioExtractor, "audio/"));
            muxAudio = muxer.addTrack(audioFormat);
            audioBuffer = ByteBuffer.allocate(bufferSize(audioFormat, 64 * 1024));
        }

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        RandomAccessFile file = new RandomAccessFile(mInPath, "r");
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            VideoSink sink = new VideoSink(encoder, muxer, audioExtractor, muxAudio, audioBuffer);
            int[] pixels = new int[width * height];
            for (int i = 0; i < samples.count(); i++) {
                // Each frame is read from its recorded offset, so only the current JPEG is held in
                // memory.
                byte[] jpeg = new byte[samples.sizes[i]];
                file.seek(samples.offsets[i]);
                file.readFully(jpeg);

                int inIndex;
                // While the encoder has no free input buffer its output is drained, otherwise it
                // could stay full and never free one.
                while ((inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                    sink.drain(false);
                }
                decodeJpeg(jpeg, width, height, pixels);
                // getInputImage gives the planes with their strides; when it returns null, the raw
                // buffer is filled as I420 or NV12 chosen from the input format.
                Image image = encoder.getInputImage(inIndex);
                if (image != null) {
                    fillYuv420(image, pixels, width, height);
                } else {
                    // no Image access: the buffer in the codec's own 4:2:0 layout
                    ByteBuffer buffer = encoder.getInputBuffer(inIndex);
                    // The packed layout needs width * height * 3 / 2 bytes, e.g. 460,800 for
                    // 640x480.
                    if (buffer == null || buffer.capacity() < width * height * 3 / 2) {
                        throw new IOException("encoder input buffer too small");
                    }
                    fillYuv420(buffer, pixels, width, height, isSemiPlanar(encoder));
                }
                // Each frame keeps its MOV presentation time, so uneven frame timing carries over.
                encoder.queueInputBuffer(inIndex, 0, width * height * 3 / 2, samples.timesUs[i], 0);
                sink.drain(false);

                // Frame encoding fills at most 95 % of the remaining range, and transcode reports
                // 1.0 at the end; e.g. with sound and 10 frames, frame 5 gives 0.3 + 0.7 * 0.5 *
                // 0.95 = 0.6325.
                progress(progressStart + (1 - progressStart) * (i + 1) / samples.count() * 0.95);
            }

            int inIndex;
            while ((inIndex = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                sink.drain(false);
            }
            // The end-of-stream buffer carries no data and the time after the last frame's
            // duration.
            encoder.queueInputBuffer(inIndex, 0, 0, samples.endTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            sink.drain(true);
            // Without an output format the muxer was never started, so no video was written.
            if (!sink.mStarted) {
                throw new IOException("encoder gave no output format");
            }
            // Audio beyond the last video frame is written once the video has ended.
            copyAudioUntil(audioExtractor, muxer, muxAudio, Long.MAX_VALUE, audioBuffer, new MediaCodec.BufferInfo());
        } finally {
            // The file is closed and the encoder stopped and released in every case; a failing
            // stop() only logs so release still runs.
            file.close();
            try {
                encoder.stop();
            } catch (RuntimeException e) {
                Log.w(TAG, "encoder stop: " + e);
            }
            encoder.release();
        }
    }

    /**
     * Takes the encoder's output into the muxer, starting the muxer at the format change and
     * interleaving the audio by time.
     */
    private static final class VideoSink {
        private final MediaCodec mEncoder;
        private final MediaMuxer mMuxer;
        private final MediaExtractor mAudioExtractor;
        private final int mMuxAudio;
        private final ByteBuffer mAudioBuffer;
        private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
        private final MediaCodec.BufferInfo mAudioInfo = new MediaCodec.BufferInfo();
        /**
         * Muxer index of the video track, set at the format change.
         */
        private int mMuxVideo = -1;
        /**
         * Before the muxer has started, output buffers are released without being written.
         */
        private boolean mStarted;

        VideoSink(MediaCodec encoder, MediaMuxer muxer, MediaExtractor audioExtractor, int muxAudio,
                  ByteBuffer audioBuffer) {
            mEncoder = encoder;
            mMuxer = muxer;
            mAudioExtractor = audioExtractor;
            mMuxAudio = muxAudio;
            mAudioBuffer = audioBuffer;
        }

        /**
         * @param untilEnd wait for the end-of-stream buffer
         */
        void drain(boolean untilEnd) throws IOException {
            // Counts empty polls in a row; each output buffer resets it.
            int idleTries = 0;
            while (true) {
                int index = mEncoder.dequeueOutputBuffer(mInfo, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Without untilEnd the drain takes only what is ready and returns at the first
                    // empty poll.
                    if (!untilEnd) {
                        return;
                    }
                    // 10 s without output at the end is taken as a stuck encoder
                    if (++idleTries > 1000) {
                        throw new IOException("encoder did not finish");
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (mStarted) {
                        throw new IOException("encoder format changed twice");
                    }
                    // The output format carries the codec setup the muxer needs, so the video
                    // track can only be added now; the muxer starts right after, as any audio
                    // track was added earlier.
                    mMuxVideo = mMuxer.addTrack(mEncoder.getOutputFormat());
                    mMuxer.start();
                    mStarted = true;
                } else if (index >= 0) {
                    idleTries = 0;
                    ByteBuffer data = mEncoder.getOutputBuffer(index);
                    // Codec config buffers are not written as samples; their content reaches the
                    // muxer through the output format.
                    boolean config = (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && mInfo.size > 0 && mStarted && data != null) {
                        data.position(mInfo.offset);
                        data.limit(mInfo.offset + mInfo.size);
                        mMuxer.writeSampleData(mMuxVideo, data, mInfo);
                        // After each video sample, audio up to the same time follows, keeping the
                        // tracks interleaved.
                        copyAudioUntil(mAudioExtractor, mMuxer, mMuxAudio, mInfo.presentationTimeUs,
                                mAudioBuffer, mAudioInfo);
                    }
                    // Every buffer is released, written or not, so the encoder can reuse it.
                    mEncoder.releaseOutputBuffer(index, false);
                    if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Decodes a JPEG to ARGB pixels of exactly width x height.
     */
    private static void decodeJpeg(byte[] jpeg, int width, int height, int[] pixels) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (bitmap == null) {
            throw new IOException("undecodable JPEG frame");
        }
        // A frame whose size differs from the encoder size, e.g. an odd width trimmed by one, is
        // scaled with filtering to fit exactly.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            bitmap.recycle();
            bitmap = scaled;
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
    }

    /**
     * Writes ARGB pixels into a YUV 4:2:0 image (BT.601, limited range), honouring the planes'
     * row and pixel strides.
     */
    private static void fillYuv420(Image image, int[] pixels, int width, int height) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        ByteBuffer uBuffer = planes[1].getBuffer();
        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // e.g. white (255, 255, 255): (220 * 255 + 128) >> 8 = 219, plus 16 gives 235;
                // black gives 16.
                int luma = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yBuffer.put(y * yRowStride + x * yPixelStride, (byte) luma);
                // One chroma pair per 2x2 block, taken from its top-left pixel; white gives 128
                // for both.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    // Positions use each plane's own row and pixel stride, so planar and
                    // interleaved chroma layouts are both written.
                    uBuffer.put((y / 2) * uRowStride + (x / 2) * uPixelStride, (byte) u);
                    vBuffer.put((y / 2) * vRowStride + (x / 2) * vPixelStride, (byte) v);
                }
            }
        }
    }

    /**
     * @return true when the encoder takes NV12 (Y plane, then interleaved U/V), false for I420.
     */
    private static boolean isSemiPlanar(MediaCodec encoder) {
        MediaFormat input = encoder.getInputFormat();
        if (input != null && input.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
            int colorFormat = input.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            return colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
        }
        // Without a colour format key the packed path writes I420.
        return false;
    }

    /**
     * Writes ARGB pixels as tightly packed I420 or NV12 (BT.601, limited range).
     */
    private static void fillYuv420(ByteBuffer buffer, int[] pixels, int width, int height,
                                   boolean semiPlanar) {
        int ySize = width * height;
        int chromaWidth = width / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = pixels[y * width + x];
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // Same conversion as the Image variant, but rows are exactly width bytes with no
                // stride.
                buffer.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    // c counts chroma samples row by row: at 640x480, pixel (10, 4) maps to 2 *
                    // 320 + 5 = 645.
                    int c = (y / 2) * chromaWidth + x / 2;
                    if (semiPlanar) {
                        // NV12: U and V alternate after the Y plane.
                        buffer.put(ySize + c * 2, u);
                        buffer.put(ySize + c * 2 + 1, v);
                    } else {
                        // I420: a U plane of ySize / 4 bytes, then a V plane of the same size.
                        buffer.put(ySize + c, u);
                        buffer.put(ySize + ySize / 4 + c, v);
                    }
                }
            }
        }
    }

    /**
     * File offset, size and time of every sample of a track.
     */
    static final class SampleTable {
        /**
         * Parallel arrays indexed by sample number, all count() long after read().
         */
        long[] offsets;
        int[] sizes;
        long[] timesUs;
        long mEndTimeUs;
        /**
         * First non-zero stts sample duration, in track time units; used for the frame rate.
         */
        long mFirstDuration;
        int mTimeScale;

        int count() {
            return offsets.length;
        }

        long endTimeUs() {
            return mEndTimeUs;
        }

        /**
         * @return frames per second from the first stts entry, rounded (30 when unknown).
         */
        int frameRate() {
            if (mFirstDuration <= 0 || mTimeScale <= 0) {
                return 30;
            }
            // e.g. time scale 30000 and duration 1001 give 29.97, rounded to 30; 600 and 20 give
            // 30.
            return (int) Math.max(1, Math.round((double) mTimeScale / mFirstDuration));
        }

        static SampleTable read(ContainerAtom stbl, int timeScale) throws IOException {
            SampleTable table = new SampleTable();
            table.mTimeScale = timeScale;

            // sizes
            InputStream in = payload(stbl, Atom.TYPE_stsz);
            // stsz: version/flags, a constant size (0 when each sample lists its own), then the
            // sample count.
            Atom.readInt(in);
            long constantSize = Atom.readUInt(in);
            // With a constant size no table follows, so only the 10,000,000 limit applies;
            // otherwise each entry takes 4 bytes.
            int count = checkedCount(Atom.readUInt(in), in, constantSize != 0 ? 0 : 4);
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                sizes[i] = (int) (constantSize != 0 ? constantSize : Atom.readUInt(in));
            }

            // chunk offsets
            long[] chunkOffsets;
            Atom stco = stbl.findByType(Atom.TYPE_stco);
            // Without stco the 64-bit co64 table is read, and payload throws if it is missing too.
            boolean co64 = stco == null;
            in = payload(stbl, co64 ? Atom.TYPE_co64 : Atom.TYPE_stco);
            Atom.readInt(in);
            chunkOffsets = new long[checkedCount(Atom.readUInt(in), in, co64 ? 8 : 4)];
            for (int i = 0; i < chunkOffsets.length; i++) {
                chunkOffsets[i] = co64 ? Atom.readLong(in) : Atom.readUInt(in);
            }

            // samples per chunk
            in = payload(stbl, Atom.TYPE_stsc);
            Atom.readInt(in);
            // Each stsc entry is first chunk, samples per chunk and description index; the index
            // is skipped.
            int entries = checkedCount(Atom.readUInt(in), in, 12);
            long[] firstChunk = new long[entries];
            long[] perChunk = new long[entries];
            for (int i = 0; i < entries; i++) {
                firstChunk[i] = Atom.readUInt(in);
                perChunk[i] = Atom.readUInt(in);
                Atom.readUInt(in);
            }

            long[] offsets = new long[count];
            int sample = 0;
            int entry = 0;
            // Walks the chunks in order, placing each chunk's samples back to back from its
            // offset. stsc chunk numbers start at 1, hence chunk + 1: with entries (1, 2) and (3,
            // 1), chunks 1 and 2 hold two samples each and chunk 3 onward one each.
            for (int chunk = 0; chunk < chunkOffsets.length && sample < count; chunk++) {
                while (entry + 1 < entries && firstChunk[entry + 1] <= chunk + 1) {
                    entry++;
                }
                long offset = chunkOffsets[chunk];
                long n = entries > 0 ? perChunk[entry] : 0;
                for (long s = 0; s < n && sample < count; s++) {
                    offsets[sample] = offset;
                    offset += sizes[sample];
                    sample++;
                }
            }
            // The chunks hold fewer samples than stsz counts, so the tables disagree.
            if (sample < count) {
                throw new IOException("sample table covers " + sample + " of " + count + " samples");
            }

            // times
            long[] times = new long[count];
            Atom sttsAtom = stbl.findByType(Atom.TYPE_stts);
            long t = 0;
            int i = 0;
            if (sttsAtom instanceof SttsAtom) {
                for (SttsAtom.TimeToSample tts : ((SttsAtom) sttsAtom).getTimeToSamples()) {
                    if (table.mFirstDuration == 0) {
                        table.mFirstDuration = tts.sampleDuration;
                    }
                    for (long k = 0; k < tts.sampleCount && i < count; k++) {
                        // Times are the running sum of durations converted to microseconds; at
                        // time scale 600 each 20-unit frame adds about 33,333 us.
                        times[i++] = timeScale > 0 ? t * 1000000L / timeScale : 0;
                        t += tts.sampleDuration;
                    }
                }
            }
            // Samples not covered by stts all get the time reached so far.
            for (; i < count; i++) {
                times[i] = timeScale > 0 ? t * 1000000L / timeScale : 0;
            }

            table.offsets = offsets;
            table.sizes = sizes;
            table.timesUs = times;
            // Sum of all listed durations, i.e. after the last frame's duration; it stamps the
            // end-of-stream buffer.
            table.mEndTimeUs = timeScale > 0 ? t * 1000000L / timeScale : 0;
            return table;
        }

        /**
         * @param entrySize bytes per entry in the table (0: no table, only a sanity limit)
         */
        private static int checkedCount(long count, InputStream in, int entrySize) throws IOException {
            // available() is what remains of the atom payload, so a count needing more bytes than
            // the atom holds is refused before any array is allocated; e.g. 100 bytes left with
            // 4-byte entries allows at most 25.
            long limit = entrySize > 0 ? in.available() / entrySize : 10000000L;
            if (count < 0 || count > limit) {
                throw new IOException("sample table count " + count + " exceeds its atom");
            }
            return (int) count;
        }

        private static InputStream payload(ContainerAtom stbl, int type) throws IOException {
            Atom atom = stbl.findByType(type);
            // An atom whose data is not loaded counts as missing.
            if (atom == null || !atom.isDataLoaded()) {
                throw new IOException("no " + Atom.typeToString(type));
            }
            return new ByteArrayInputStream(atom.getRemainingData());
        }
    }

    /**
     * @return the first video frame of a Photo-JPEG movie, or null when the movie has other video.
     */
    static byte[] readFirstJpegFrame(String path) throws IOException {
        // A fresh instance without callback; only load() and the sample table are used, nothing is
        // written.
        MovTranscoder movie = new MovTranscoder(path, null);
        movie.load();
        // Any video other than Photo-JPEG gives null, so the thumbnail loader ends with no bitmap.
        if (!JPEG_VIDEO_FORMAT.equals(movie.mVideoFormat)) {
            return null;
        }
        SampleTable samples = SampleTable.read(movie.mVideoStbl, movie.mVideoTimeScale);
        if (samples.count() == 0) {
            return null;
        }
        byte[] jpeg = new byte[samples.sizes[0]];
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            file.seek(samples.offsets[0]);
            file.readFully(jpeg);
        } finally {
            file.close();
        }
        return jpeg;
    }

    // ---- helpers ----

    private synchronized void progress(double progress) {
        // Only rises of at least 0.01 pass, so smaller or falling values are dropped, while 1.0
        // and above always pass; synchronized because the sound stage reports from the extractor's
        // thread.
        if (mCallback != null && (progress >= 1.0 || progress - mLastProgress >= 0.01)) {
            mLastProgress = progress;
            mCallback.onProgress(progress);
        }
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name whole: ".hidden" stays ".hidden", "a.MOV" gives "a".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            // skip may move fewer bytes than asked, so it loops; a result of 0 or less means the
            // data ended.
            long skipped = in.skip(n);
            if (skipped <= 0) {
                throw new IOException("unexpected end of data");
            }
            n -= skipped;
        }
    }
}
