/*
 * Encodes decoded 16-bit PCM samples to AAC-LC and writes them into an MPEG-4 .m4a file created
 * beside the source file. As the extractor's decode handler, it needs onStartDecode first, which
 * builds and starts the MediaCodec encoder from the sample rate and channel count. Each onDecoded
 * call then queues one block of samples and drains any encoded output into the muxer. onEndDecode
 * signals end of stream, drains the remainder and releases the muxer and encoder. The muxer track
 * is added and started only when the encoder reports its output format, so no sample is written
 * before that.
 */
package jp.co.dradania.exilimconnectnext.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import jp.co.dradania.exilimconnectnext.util.FileUtil;

/**
 * Usage:
 *
 * AACEncoder aac = new AACEncoder(path, muxer);
 * aac.parse(); << parse IMA-ADPCM data and encode it to a .m4a file next to the source
 */
public class AACEncoder implements ADPCMExtractor.DecodeHandler {

    private static final String TAG = "AACEncoder";

    /**
     * Microseconds each dequeueOutputBuffer call waits before returning INFO_TRY_AGAIN_LATER.
     */
    private static final int TIMEOUT_USEC = 10000;
    /**
     * Target AAC bit rate in bits per second (64 kbps).
     */
    private static final int AAC_BIT_TATE = 64000;

    private ADPCMExtractor mADPCMExtractor;
    private final MediaMuxer mMediaMuxer;
    private int mTrackIndex;
    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Presentation time in microseconds given to the next input block, advanced by each block's
     * duration.
     */
    private long mPrevOutputPTSUs = 0;
    private MediaCodec mEncoder;
    private int mSampleRate;
    private int mNumChannels;

    /**
     * The output path is the name returned by FileUtil.stringByDeletingPathExtension with ".m4a"
     * appended, in the source file's directory.
     */
    public AACEncoder(String filePath, MediaMuxer mediaMuxer) throws IOException {
        mADPCMExtractor = new ADPCMExtractor(filePath, this);

        String name = FileUtil.stringByDeletingPathExtension(new File(filePath));
        String aacName = name + ".m4a";
        File file = new File(new File(filePath).getParent(), aacName);
        // Any earlier output is removed first; the result of delete is not checked, so a missing
        // file is not an error.
        file.delete();

        Log.i(TAG, file.getPath() + "");
        mMediaMuxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public void onStartDecode(int sampleRate, int numChannels, int readFrameLength) {
        Log.d(TAG, "start");
        mSampleRate = sampleRate;
        mNumChannels = numChannels;
        try {
            // create the AAC format
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_TATE);
            // The input buffer limit is readFrameLength, so one decoded block is expected to fit
            // into one codec input buffer.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, readFrameLength);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            // create encoder
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncoder.start();

            mBufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException e) {
            // A failure to create the encoder is only printed here; mEncoder stays unset.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onDecoded(short[] data) {
        // feed data
        int inputFrameSize = data.length * 2;
        ByteBuffer inputFrameData = ByteBuffer.allocate(inputFrameSize);

        // WRANING!
        // ByteBufferと同時に扱う場合は、Endianを統一しないと、おかしな値になる。
        // NOTE: asShortBuffer()はByteBufferのビューであり、内部データは共有されている
        ShortBuffer shortBuffer = inputFrameData.order(ByteOrder.nativeOrder()).asShortBuffer();
        shortBuffer.put(data);

        ByteBuffer[] inputBuffers = mEncoder.getInputBuffers();

        // A timeout of -1 blocks until the encoder frees an input buffer.
        int index = mEncoder.dequeueInputBuffer(-1);
        if (index >= 0) {
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            if (inputFrameData != null) {
                // shortBuffer.put moved only the view's position, so inputFrameData is still at
                // position 0 and all its bytes are copied.
                buffer.put(inputFrameData);
            }
            mEncoder.queueInputBuffer(index, 0, inputFrameSize, mPrevOutputPTSUs, 0);

            // pts
            mPrevOutputPTSUs += ((long) data.length / mNumChannels * 1000000L / mSampleRate);
        }

        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
        int encoderStatus = 0;
        // The loop starts with status 0, so it drains at least once and stops when no output is
        // ready within TIMEOUT_USEC.
        while (encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) {
            encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus >= 0) {

                ByteBuffer encodedData = outputBuffers[encoderStatus];
                if (mBufferInfo.size != 0) {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                }
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && mBufferInfo.size != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                } else {
                    // 書き込み
                    mMediaMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    // 解放
                    mEncoder.releaseOutputBuffer(encoderStatus, false);
                }

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once

                MediaFormat newFormat = mEncoder.getOutputFormat();

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMediaMuxer.addTrack(newFormat);
                mMediaMuxer.start();

            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                Log.e(TAG, "Output buffers changed during encode!");
                outputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
            } else {
                Log.e(TAG, "Unknown return code from dequeueOutputBuffer - " + encoderStatus);
            }
        }

        // Always reports success to the extractor.
        return true;
    }

    @Override
    public void onEndDecode() {
        // An empty input buffer carrying END_OF_STREAM, stamped with the current time, tells the
        // encoder to flush.
        int index = mEncoder.dequeueInputBuffer(-1);
        if (index >= 0) {
            mEncoder.queueInputBuffer(index, 0, 0, mPrevOutputPTSUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        ByteBuffer[] outputBuffers = mEncoder.getOutputBuffers();
        // Unlike onDecoded, INFO_TRY_AGAIN_LATER does not end this loop; it ends only when a
        // buffer with END_OF_STREAM comes out.
        while (true) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (encoderStatus >= 0) {
                ByteBuffer encodedData = outputBuffers[encoderStatus];
                // Codec config buffers are skipped because their data already reached the muxer
                // through the output format.
                if (mBufferInfo.size != 0 && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMediaMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMediaMuxer.addTrack(mEncoder.getOutputFormat());
                mMediaMuxer.start();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mEncoder.getOutputBuffers();
            }
        }

        // The muxer is stopped only after every encoded buffer has been written, which completes
        // the .m4a file; the encoder is released afterwards.
        mMediaMuxer.stop();
        mMediaMuxer.release();
        mEncoder.stop();
        mEncoder.release();
        Log.d(TAG, "end");
    }

    /**
     * Runs the extractor's parse before its start; decoding results arrive through this object's
     * DecodeHandler methods.
     */
    public void parse() throws IOException {
        mADPCMExtractor.parse();
        mADPCMExtractor.start();
    }
}
