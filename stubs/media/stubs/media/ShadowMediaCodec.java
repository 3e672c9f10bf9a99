/*
 * ShadowMediaCodec: stand-in for Android's android.media.MediaCodec (the platform's encoders and
 * decoders), installed for every Robolectric run by src/test/resources/robolectric.properties in
 * place of Robolectric's own shadow.
 *
 * Every encoder or decoder the app asks for passes each input buffer through as its output, with
 * its time and flags (end of stream included); an encoder also marks each output a key frame, as
 * every frame it passes through stands alone. The output format, reported once before the first
 * output, is the configured one. Buffers hold the configured max input size, or a 4:2:0 picture
 * for a video format, and come as ByteBuffers only (no Image). Input buffer i comes back as output
 * buffer i and is free again once that output is released.
 */
package stubs.media;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(MediaCodec.class)
public class ShadowMediaCodec {

    private static final int BUFFER_COUNT = 4;
    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private MediaFormat mFormat;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private final MediaCodec.BufferInfo[] mInfos = new MediaCodec.BufferInfo[BUFFER_COUNT];
    private final ArrayDeque<Integer> mFreeInputs = new ArrayDeque<>();
    private final ArrayDeque<Integer> mOutputs = new ArrayDeque<>();
    private boolean mFormatReported;
    private boolean mEncoder;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // any type: the codec passes its input through
        mEncoder = encoder;
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mFormat = new MediaFormat(format);
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 0;
        if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
            size = Math.max(size, format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2);
        }
        if (size <= 0) {
            size = DEFAULT_BUFFER_SIZE;
        }
        mInputBuffers = new ByteBuffer[BUFFER_COUNT];
        mOutputBuffers = new ByteBuffer[BUFFER_COUNT];
        for (int i = 0; i < BUFFER_COUNT; i++) {
            mInputBuffers[i] = ByteBuffer.allocate(size);
            mOutputBuffers[i] = ByteBuffer.allocate(size);
            mInfos[i] = new MediaCodec.BufferInfo();
        }
    }

    @Implementation
    protected void start() {
        mFreeInputs.clear();
        mOutputs.clear();
        for (int i = 0; i < BUFFER_COUNT; i++) {
            mFreeInputs.add(i);
        }
        mFormatReported = false;
    }

    @Implementation
    protected void stop() {
        mFreeInputs.clear();
        mOutputs.clear();
    }

    @Implementation
    protected void release() {
        stop();
        mInputBuffers = null;
        mOutputBuffers = null;
    }

    @Implementation
    protected int dequeueInputBuffer(long timeoutUs) {
        Integer index = mFreeInputs.poll();
        return index != null ? index : MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    @Implementation
    protected ByteBuffer[] getInputBuffers() {
        return mInputBuffers;
    }

    @Implementation
    protected ByteBuffer getInputBuffer(int index) {
        ByteBuffer buffer = mInputBuffers[index];
        buffer.clear();
        return buffer;
    }

    @Implementation
    protected Image getInputImage(int index) {
        return null;
    }

    @Implementation
    protected MediaFormat getInputFormat() {
        return new MediaFormat(mFormat);
    }

    @Implementation
    protected void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        ByteBuffer in = mInputBuffers[index].duplicate();
        in.limit(offset + size);
        in.position(offset);
        ByteBuffer out = mOutputBuffers[index];
        out.clear();
        out.put(in);
        mInfos[index].set(0, size, presentationTimeUs, mEncoder ? flags | MediaCodec.BUFFER_FLAG_KEY_FRAME : flags);
        mOutputs.add(index);
    }

    @Implementation
    protected int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        if (mOutputs.isEmpty()) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        if (!mFormatReported) {
            mFormatReported = true;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        int index = mOutputs.poll();
        MediaCodec.BufferInfo done = mInfos[index];
        info.set(done.offset, done.size, done.presentationTimeUs, done.flags);
        mOutputBuffers[index].limit(done.offset + done.size);
        mOutputBuffers[index].position(done.offset);
        return index;
    }

    @Implementation
    protected ByteBuffer[] getOutputBuffers() {
        return mOutputBuffers;
    }

    @Implementation
    protected ByteBuffer getOutputBuffer(int index) {
        return mOutputBuffers[index];
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return new MediaFormat(mFormat);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        mFreeInputs.add(index);
    }
}
