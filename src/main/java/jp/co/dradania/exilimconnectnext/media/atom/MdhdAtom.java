package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents mdhd atom (media header): after the times, time scale u32, duration (u32 in version 0,
 * u64 in version 1), language u16 and quality u16.
 */
public class MdhdAtom extends AtomWithCreationAndModificationTime {

    private int mTimeScale;
    private long mDuration;
    private short mLanguage;
    private short mQuality;

    public MdhdAtom(long size, int type, boolean longSize) {
        super(size, type, longSize);
    }

    /**
     * Creator of the atom.
     */
    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_mdhd;
        }

        @Override
        public Atom create(long size, int type, boolean longSize) {
            return new MdhdAtom(size, type, longSize);
        }
    };

    @Override
    public int readData(InputStream io) throws IOException {
        int readed = super.readData(io);

        // Time Scale [4]
        mTimeScale = readInt(io);

        // Duration [4] or [8]
        int durationLen;
        if (getVersion() == 1) {
            mDuration = readLong(io);
            durationLen = 8;
        } else {
            mDuration = readUInt(io);
            durationLen = 4;
        }

        // Language [2]
        mLanguage = readShort(io);

        // Quality [2]
        mQuality = readShort(io);

        return readed + 4 + durationLen + 2 + 2;
    }

    @Override
    public void writeData(OutputStream io) throws IOException {
        super.writeData(io);

        writeInt(io, mTimeScale);
        if (getVersion() == 1) {
            writeLong(io, mDuration);
        } else {
            writeUInt(io, mDuration);
        }
        writeShort(io, mLanguage);
        writeShort(io, mQuality);
    }

    /**
     * @return units per second of the media's time values.
     */
    public int getTimeScale() {
        return mTimeScale;
    }

    /**
     * @return media duration in time-scale units.
     */
    public long getDuration() {
        return mDuration;
    }

    @Override
    public String toString() {
        return super.toString()
                + ", timeScale:" + mTimeScale
                + ", duration:" + mDuration
                + ", language:" + mLanguage
                + ", quality:" + mQuality;
    }
}
