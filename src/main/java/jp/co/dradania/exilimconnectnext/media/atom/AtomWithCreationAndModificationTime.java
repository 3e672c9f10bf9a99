package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A full box (version u8, flags u24) that starts with a creation and a modification time:
 * mvhd, tkhd and mdhd. Version 0 stores both times as u32, version 1 as u64; they count seconds
 * since 1904-01-01 00:00:00 UTC.
 *
 * Used as is for mvhd (and for tkhd of version 1); the fields after the times stay in the remaining
 * payload.
 */
public class AtomWithCreationAndModificationTime extends Atom {

    private int mVersion;
    private int mFlags;
    private long mCreationTime;
    private long mModificationTime;

    public AtomWithCreationAndModificationTime(long size, int type, boolean longSize) {
        super(size, type, longSize);
    }

    /**
     * Creator for mvhd.
     */
    public static final Atom.CreateInstance Creator = new CreateInstance() {

        @Override
        public int getType() {
            return Atom.TYPE_mvhd;
        }

        @Override
        public Atom create(long size, int type, boolean longSize) {
            return new AtomWithCreationAndModificationTime(size, type, longSize);
        }
    };

    @Override
    public int readData(InputStream io) throws IOException {
        int versionAndFlags = readInt(io);
        mVersion = (versionAndFlags >>> 24) & 0xFF;
        mFlags = versionAndFlags & 0xFFFFFF;
        if (mVersion == 1) {
            mCreationTime = readLong(io);
            mModificationTime = readLong(io);
            return 4 + 8 + 8;
        } else {
            mCreationTime = readUInt(io);
            mModificationTime = readUInt(io);
            return 4 + 4 + 4;
        }
    }

    @Override
    public void writeData(OutputStream io) throws IOException {
        writeInt(io, (mVersion << 24) | (mFlags & 0xFFFFFF));
        if (mVersion == 1) {
            writeLong(io, mCreationTime);
            writeLong(io, mModificationTime);
        } else {
            writeUInt(io, mCreationTime);
            writeUInt(io, mModificationTime);
        }
    }

    public int getVersion() {
        return mVersion;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * @return creation time as seconds since 1904-01-01 UTC.
     */
    public long getRawCreationTime() {
        return mCreationTime;
    }

    public long getRawModificationTime() {
        return mModificationTime;
    }

    public Date getCreationTime() {
        return toDate(mCreationTime);
    }

    public Date getModificationTime() {
        return toDate(mModificationTime);
    }

    public void setCreationTime(Date date) {
        mCreationTime = toSeconds1904(date);
    }

    public void setModificationTime(Date date) {
        mModificationTime = toSeconds1904(date);
    }

    /**
     * Seconds since 1904 that a version-0 box cannot hold make it throw; the caller keeps the file
     * as it is.
     */
    private long toSeconds1904(Date date) {
        long seconds = Math.floorDiv(date.getTime(), 1000L) + SECONDS_1904_TO_1970;
        if (seconds < 0 || (mVersion == 0 && seconds > 0xFFFFFFFFL)) {
            throw new IllegalArgumentException("time out of range for " + getTypeName() + ": " + date);
        }
        return seconds;
    }

    public static Date toDate(long seconds1904) {
        return new Date((seconds1904 - SECONDS_1904_TO_1970) * 1000L);
    }

    @Override
    public String toString() {
        return super.toString()
                + ", version:" + mVersion
                + ", flags:" + mFlags
                + ", creationTime:" + getCreationTime()
                + ", modificationTime:" + getModificationTime();
    }
}
