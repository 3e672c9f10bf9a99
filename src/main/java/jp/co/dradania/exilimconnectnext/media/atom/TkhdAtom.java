package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Represents tkhd atom.
 */
public class TkhdAtom extends AtomWithCreationAndModificationTime {

	private static final java.lang.String TAG = "TkhdAtom";

	private int mTrackID;
	private long mDuration;
	private short mLayer;
	private short mAlternateGroup;
	private short mVolume;
	/**
	 * Nine 32-bit entries; the array length sets how many are read, written and counted.
	 */
	private int[] mMatrixStructure = new int[9];
	private long mTrackWidth;
	private long mTrackHeight;

	public TkhdAtom(long size, int type, boolean longSize) {
		super(size, type, longSize);
	}

	@Override
	public String toString() {
		return super.toString()
				+ ", trackID:" + mTrackID
				+ ", duration:" + mDuration
				+ ", layer:" + mLayer
				+ ", alternateGroup:" + mAlternateGroup
				+ ", volume:" + mVolume
				+ ", matrixStructure:" + Arrays.toString(mMatrixStructure)
				+ ", trackWidth:" + mTrackWidth
				+ ", trackHeight:" + mTrackHeight;
	}

	/**
	 * Creator of the atom.
	 */
	public static final Atom.CreateInstance Creator = new CreateInstance() {

		@Override
		public int getType() {
			return Atom.TYPE_tkhd;
		}

		@Override
		public Atom create(long size, int type, boolean longSize) {
			return new TkhdAtom(size, type, longSize);
		}
	};

	/**
	 * Reads the track fields in file order after the creation and modification times; writeData
	 * must emit the same fields in the same order.
	 */
	@Override
	public int readData(InputStream io) throws IOException {
		// Read time data
		int readed = super.readData(io);

		// Track ID [4]
		mTrackID = (int) readInt(io);

		// Skip Reserved [4]
		io.skip(4);

		// Duration [4]
		mDuration = readUInt(io);

		// Skip Reserved [8]
		io.skip(8);

		// Layers [2]
		mLayer = readShort(io);

		// Alternate Group [2]
		mAlternateGroup = readShort(io);

		// Volume [2]
		mVolume = readShort(io);

		// Skip Reserved [2]
		io.skip(2);

		// Bytes before the matrix: 4 + 4 + 4 + 8 + 2 + 2 + 2 + 2 = 28.
		final int dataLen = 4 + 4 + 4 + 8 + 2 + 2 + 2 + 2;

		// Matrix Structure [4 * 9]
		for (int i = 0; i < mMatrixStructure.length; i++) {
			mMatrixStructure[i] = (int) readInt(io);
		}

		// Track Width [4]
		mTrackWidth = readUInt(io);

		// Track Height [4]
		mTrackHeight = readUInt(io);

		// Matrix 9 * 4 = 36, plus width 4 and height 4, so the total is readed + 28 + 36 + 8 =
		// readed + 72.
		return readed + dataLen + mMatrixStructure.length * 4 + 4 + 4;
	}

	@Override
	public void writeData(OutputStream io) throws IOException {
		// Write creation time and modification time
		super.writeData(io);
		
		// Track ID [4]
		writeInt(io, mTrackID);

		// Reserved 4byte
		writeInt(io, 0);

		// Duration [4]
		writeUInt(io, mDuration);

		// Reserved 8byte
		writeInt(io, 0);
		// Second four bytes of the 8-byte reserved run.
		writeInt(io, 0);

		// Layers [2]
		writeShort(io, mLayer);

		// Alternate Group [2]
		writeShort(io, mAlternateGroup);

		// Volume [2]
		writeShort(io, mVolume);

		// Reserved 2byte
		writeShort(io, (short) 0);

		// Matrix Structure [4 * 9]
		for (int i = 0; i < mMatrixStructure.length; i++) {
			writeInt(io, mMatrixStructure[i]);
		}

		// Track Width [4]
		writeUInt(io, mTrackWidth);

		// Track Height [4]
		writeUInt(io, mTrackHeight);
	}
}
