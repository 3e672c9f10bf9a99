/*
 * ShadowMediaExtractor: stand-in for Android's android.media.MediaExtractor (the platform's MP4 /
 * QuickTime demuxer), installed for every Robolectric run by src/test/resources/robolectric.properties
 * in place of Robolectric's own shadow.
 *
 * Serves the video and sound tracks of the MOV or MP4 it is given (MovieFile): a format per track
 * (MIME type from the sample format, picture size or rate and channels, duration, largest sample
 * as max input size) and the samples of the selected tracks in time order, read from the file at
 * the offsets of the sample table, with their times and sync flags.
 */
package stubs.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {

    private MovieFile mMovie;
    private RandomAccessFile mFile;
    private boolean[] mSelected;
    /** Next sample of each track. */
    private int[] mNext;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        mMovie = MovieFile.read(path);
        mFile = new RandomAccessFile(path, "r");
        mSelected = new boolean[mMovie.tracks.size()];
        mNext = new int[mMovie.tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return mMovie.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MovieFile.Track track = mMovie.tracks.get(index);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, track.mime());
        if (track.isVideo()) {
            format.setInteger(MediaFormat.KEY_WIDTH, track.width);
            format.setInteger(MediaFormat.KEY_HEIGHT, track.height);
        } else {
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, track.sampleRate);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, track.channels);
        }
        format.setLong(MediaFormat.KEY_DURATION, track.durationUs());
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, track.maxSampleSize());
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        mSelected[index] = true;
    }

    @Implementation
    protected int readSampleData(ByteBuffer byteBuf, int offset) {
        int track = current();
        if (track < 0) {
            return -1;
        }
        MovieFile.Track t = mMovie.tracks.get(track);
        int sample = mNext[track];
        byte[] data = new byte[t.sizes[sample]];
        try {
            mFile.seek(t.offsets[sample]);
            mFile.readFully(data);
        } catch (IOException e) {
            return -1;
        }
        byteBuf.limit(offset + data.length);
        byteBuf.position(offset);
        byteBuf.put(data);
        byteBuf.position(offset);
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        int track = current();
        return track < 0 ? -1 : mMovie.tracks.get(track).timesUs[mNext[track]];
    }

    @Implementation
    protected int getSampleFlags() {
        int track = current();
        if (track < 0) {
            return -1;
        }
        return mMovie.tracks.get(track).sync[mNext[track]] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int track = current();
        if (track < 0) {
            return false;
        }
        mNext[track]++;
        return current() >= 0;
    }

    @Implementation
    protected void release() {
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            // nothing left to read
        }
        mFile = null;
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    private int current() {
        int best = -1;
        for (int i = 0; i < mNext.length; i++) {
            MovieFile.Track track = mMovie.tracks.get(i);
            if (mSelected[i] && mNext[i] < track.sizes.length
                    && (best < 0 || track.timesUs[mNext[i]] < mMovie.tracks.get(best).timesUs[mNext[best]])) {
                best = i;
            }
        }
        return best;
    }
}
