/*
 * Reads and writes the decoding-time-to-sample table as a list of runs, each a sample count and
 * the one duration those samples share. readData replaces the list from the stream, writeData
 * writes the list back, and getSampleCount totals the runs. Creator builds an instance for the
 * stts type.
 */
package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents stts atom (decoding time to sample): version/flags, entry count, then
 * {sample count u32, sample duration u32} entries in media time-scale units.
 */
public class SttsAtom extends Atom {

    /**
     * One run of samples that share a duration.
     */
    public static class TimeToSample {
        public long sampleCount;
        public long sampleDuration;

        public TimeToSample(long sampleCount, long sampleDuration) {
            this.sampleCount = sampleCount;
            this.sampleDuration = sampleDuration;
        }

        @Override
        public String toString() {
            return "{count:" + sampleCount + ", duration:" + sampleDuration + "}";
        }
    }

    /**
     * Stored only so that writeData can write it back unchanged.
     */
    private int mVersionAndFlags;
    private final List<TimeToSample> mTimeToSamples = new ArrayList<>();

    public SttsAtom(long size, int type, boolean longSize) {
        super(size, type, longSize);
    }

    /**
     * Creator of the atom.
     */
    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_stts;
        }

        @Override
        public Atom create(long size, int type, boolean longSize) {
            return new SttsAtom(size, type, longSize);
        }
    };

    @Override
    public int readData(InputStream io) throws IOException {
        mVersionAndFlags = readInt(io);
        long count = readUInt(io);
        // Clearing first keeps a second read from adding to the entries of the first.
        mTimeToSamples.clear();
        for (long i = 0; i < count; i++) {
            long sampleCount = readUInt(io);
            long sampleDuration = readUInt(io);
            mTimeToSamples.add(new TimeToSample(sampleCount, sampleDuration));
        }
        // Bytes consumed: 4 for version/flags, 4 for the count, 8 per entry; for example, 3
        // entries give 8 + 24 = 32.
        return 8 + mTimeToSamples.size() * 8;
    }

    @Override
    public void writeData(OutputStream io) throws IOException {
        writeInt(io, mVersionAndFlags);
        // The count comes from the list size, so entries changed through getTimeToSamples stay
        // consistent with it.
        writeUInt(io, mTimeToSamples.size());
        for (TimeToSample entry : mTimeToSamples) {
            writeUInt(io, entry.sampleCount);
            writeUInt(io, entry.sampleDuration);
        }
    }

    /**
     * This is the live list, so changes made through it are what writeData emits.
     */
    public List<TimeToSample> getTimeToSamples() {
        return mTimeToSamples;
    }

    /**
     * @return number of samples the table covers.
     */
    public long getSampleCount() {
        // For example, runs {10, 1001} and {2, 500} total 12 samples.
        long total = 0;
        for (TimeToSample entry : mTimeToSamples) {
            total += entry.sampleCount;
        }
        return total;
    }

    @Override
    public String toString() {
        return super.toString() + ", entries:" + mTimeToSamples;
    }
}
