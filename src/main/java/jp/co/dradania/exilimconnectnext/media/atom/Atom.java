package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of every QuickTime / ISO-BMFF box ("atom").
 *
 * A box starts with a 32-bit size and a 32-bit type. A size of 1 means a 64-bit "largesize"
 * follows the type (16-byte header). The size always counts the whole box, header included.
 *
 * Subclasses read the fields they know in {@link #readData(InputStream)} (the parser hands them a
 * stream holding exactly the payload) and write the same fields back in
 * {@link #writeData(OutputStream)}. Payload bytes a subclass did not consume are kept as they are
 * and written after the known fields, so {@link #write(OutputStream)} reproduces the box.
 */
public abstract class Atom {

    public static final int TYPE_ftyp = 0x66747970;
    public static final int TYPE_moov = 0x6D6F6F76;
    public static final int TYPE_mvhd = 0x6D766864;
    public static final int TYPE_trak = 0x7472616B;
    public static final int TYPE_tkhd = 0x746B6864;
    public static final int TYPE_edts = 0x65647473;
    public static final int TYPE_mdia = 0x6D646961;
    public static final int TYPE_mdhd = 0x6D646864;
    public static final int TYPE_hdlr = 0x68646C72;
    public static final int TYPE_minf = 0x6D696E66;
    public static final int TYPE_vmhd = 0x766D6864;
    public static final int TYPE_smhd = 0x736D6864;
    public static final int TYPE_dinf = 0x64696E66;
    public static final int TYPE_stbl = 0x7374626C;
    public static final int TYPE_stsd = 0x73747364;
    public static final int TYPE_stts = 0x73747473;
    public static final int TYPE_stss = 0x73747373;
    public static final int TYPE_stsc = 0x73747363;
    public static final int TYPE_stsz = 0x7374737A;
    public static final int TYPE_stco = 0x7374636F;
    public static final int TYPE_co64 = 0x636F3634;
    public static final int TYPE_udta = 0x75647461;
    public static final int TYPE_mdat = 0x6D646174;
    public static final int TYPE_free = 0x66726565;
    public static final int TYPE_skip = 0x736B6970;
    public static final int TYPE_wide = 0x77696465;

    /**
     * Seconds from 1904-01-01T00:00:00Z (QuickTime / MP4 epoch) to 1970-01-01T00:00:00Z.
     */
    public static final long SECONDS_1904_TO_1970 = 2082844800L;

    /**
     * Makes the atom object for one box type.
     */
    public interface CreateInstance {
        int getType();

        Atom create(long size, int type, boolean longSize);
    }

    private long mSize;
    private final int mType;
    private boolean mLongSize;

    /**
     * File offset of the first header byte, -1 when unknown.
     */
    private long mOffset = -1;
    /**
     * Payload bytes that readData did not consume (all of them for atoms that know no fields).
     * null when the payload was not loaded (e.g. mdat).
     */
    private byte[] mRemainingData = new byte[0];
    private boolean mDataLoaded = true;

    public Atom(long size, int type, boolean longSize) {
        mSize = size;
        mType = type;
        mLongSize = longSize;
    }

    public long getSize() {
        return mSize;
    }

    public int getType() {
        return mType;
    }

    public String getTypeName() {
        return typeToString(mType);
    }

    public boolean isLongSize() {
        return mLongSize;
    }

    public int getHeaderSize() {
        return mLongSize ? 16 : 8;
    }

    public long getDataSize() {
        return mSize - getHeaderSize();
    }

    public long getOffset() {
        return mOffset;
    }

    public long getDataOffset() {
        return mOffset + getHeaderSize();
    }

    void setOffset(long offset) {
        mOffset = offset;
    }

    public boolean isEqualToType(int type) {
        return mType == type;
    }

    /**
     * @return false when the payload stayed on disk (mdat and other large boxes).
     */
    public boolean isDataLoaded() {
        return mDataLoaded;
    }

    void setDataNotLoaded() {
        mDataLoaded = false;
        mRemainingData = null;
    }

    /**
     * @return payload bytes after the fields this class reads (the whole payload for plain atoms).
     */
    public byte[] getRemainingData() {
        return mRemainingData;
    }

    public void setRemainingData(byte[] data) {
        mRemainingData = data != null ? data : new byte[0];
        mDataLoaded = true;
    }

    /**
     * Reads the fields this class knows from the payload.
     *
     * @return number of payload bytes consumed
     */
    public int readData(InputStream io) throws IOException {
        return 0;
    }

    /**
     * Writes the fields read by {@link #readData(InputStream)}, in the same order.
     */
    public void writeData(OutputStream io) throws IOException {
    }

    /**
     * Writes the whole box: header (size recomputed), known fields, then the remaining payload.
     */
    public void write(OutputStream io) throws IOException {
        io.write(toByteArray());
    }

    /**
     * @return the whole box as bytes, with the size field matching the content.
     */
    public byte[] toByteArray() throws IOException {
        if (!mDataLoaded) {
            throw new IOException("payload of " + getTypeName() + " is not loaded");
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        writeData(payload);
        if (mRemainingData != null) {
            payload.write(mRemainingData);
        }

        long size = payload.size() + 8L;
        boolean longSize = mLongSize || size > 0xFFFFFFFFL;
        if (longSize) {
            size += 8;
        }

        ByteArrayOutputStream box = new ByteArrayOutputStream((int) size);
        if (longSize) {
            writeInt(box, 1);
            writeInt(box, mType);
            writeLong(box, size);
        } else {
            writeUInt(box, size);
            writeInt(box, mType);
        }
        payload.writeTo(box);

        mSize = size;
        mLongSize = longSize;
        return box.toByteArray();
    }

    @Override
    public String toString() {
        return "type:" + getTypeName() + ", size:" + mSize + ", offset:" + mOffset;
    }

    /**
     * @return the four characters of a type, non-printable bytes as \xNN.
     */
    public static String typeToString(int type) {
        StringBuilder sb = new StringBuilder(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            int c = (type >>> shift) & 0xFF;
            if (c >= 0x20 && c < 0x7F) {
                sb.append((char) c);
            } else {
                sb.append(String.format("\\x%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     * @return the type value of a four-character code, e.g. "moov" -> 0x6D6F6F76.
     */
    public static int typeOf(String fourcc) {
        if (fourcc.length() != 4) {
            throw new IllegalArgumentException("fourcc must have 4 characters: " + fourcc);
        }
        return ((fourcc.charAt(0) & 0xFF) << 24) | ((fourcc.charAt(1) & 0xFF) << 16)
                | ((fourcc.charAt(2) & 0xFF) << 8) | (fourcc.charAt(3) & 0xFF);
    }

    // ---- big-endian helpers ----

    public static int readByte(InputStream io) throws IOException {
        int b = io.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public static short readShort(InputStream io) throws IOException {
        int b0 = readByte(io);
        int b1 = readByte(io);
        return (short) ((b0 << 8) | b1);
    }

    public static int readUShort(InputStream io) throws IOException {
        return readShort(io) & 0xFFFF;
    }

    public static int readInt(InputStream io) throws IOException {
        int b0 = readByte(io);
        int b1 = readByte(io);
        int b2 = readByte(io);
        int b3 = readByte(io);
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    public static long readUInt(InputStream io) throws IOException {
        return readInt(io) & 0xFFFFFFFFL;
    }

    public static long readLong(InputStream io) throws IOException {
        return (readUInt(io) << 32) | readUInt(io);
    }

    public static void writeByte(OutputStream io, int value) throws IOException {
        io.write(value & 0xFF);
    }

    public static void writeShort(OutputStream io, short value) throws IOException {
        io.write((value >> 8) & 0xFF);
        io.write(value & 0xFF);
    }

    public static void writeInt(OutputStream io, int value) throws IOException {
        io.write((value >>> 24) & 0xFF);
        io.write((value >>> 16) & 0xFF);
        io.write((value >>> 8) & 0xFF);
        io.write(value & 0xFF);
    }

    public static void writeUInt(OutputStream io, long value) throws IOException {
        writeInt(io, (int) value);
    }

    public static void writeLong(OutputStream io, long value) throws IOException {
        writeInt(io, (int) (value >>> 32));
        writeInt(io, (int) value);
    }
}
