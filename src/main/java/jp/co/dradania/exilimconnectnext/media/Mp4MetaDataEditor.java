package jp.co.dradania.exilimconnectnext.media;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.dradania.exilimconnectnext.media.atom.Atom;
import jp.co.dradania.exilimconnectnext.media.atom.AtomParser;
import jp.co.dradania.exilimconnectnext.media.atom.AtomWithCreationAndModificationTime;
import jp.co.dradania.exilimconnectnext.media.atom.ContainerAtom;

/**
 * Writes a copy of an mp4 whose mvhd, tkhd and mdhd carry the given creation time (as creation and
 * modification time). MediaMuxer stamps the time of muxing; this puts the shooting time of the
 * source MOV back.
 *
 * When the mp4's moov comes after its media data (as a muxer writes it at stop), the copy gets the
 * moov in front of the media data, followed by a 'free' atom of moovOffset bytes (room for later
 * metadata), and every chunk offset (stco/co64) moves accordingly. Otherwise the layout stays as
 * it is.
 */
public class Mp4MetaDataEditor {

    private static final String TAG = "Mp4MetaDataEditor";

    private static final int COPY_BUFFER_SIZE = 256 * 1024;

    public interface ProgressCallback {
        /**
         * @param progress 0 to 1
         */
        void onProgress(double progress);
    }

    private final String mSrcMovPath;
    private final String mSrcMp4Path;
    private final String mDstPath;
    private final Date mCreationTime;
    private final long mMoovOffset;
    private final ProgressCallback mCallback;

    /**
     * @param srcMovPath   the MOV the mp4 was made from (for the log)
     * @param srcMp4Path   the mp4 to copy
     * @param dstPath      the file to write
     * @param creationTime time to set
     * @param moovOffset   bytes of free space to put after a moov moved in front of the media data
     *                     (less than 8: none)
     */
    public Mp4MetaDataEditor(String srcMovPath, String srcMp4Path, String dstPath, Date creationTime,
                             long moovOffset, ProgressCallback callback) {
        mSrcMovPath = srcMovPath;
        mSrcMp4Path = srcMp4Path;
        mDstPath = dstPath;
        mCreationTime = creationTime;
        mMoovOffset = moovOffset;
        mCallback = callback;
    }

    /**
     * Writes dstPath. On failure nothing is left at dstPath and the exception is thrown.
     */
    public void edit() throws IOException {
        if (mCreationTime == null) {
            throw new IOException("no creation time");
        }
        Log.d(TAG, "edit(): " + mSrcMp4Path + " -> " + mDstPath + ", time:" + mCreationTime
                + " (from " + mSrcMovPath + ")");
        progress(0);

        ContainerAtom root = new AtomParser(mSrcMp4Path).parse();
        Atom moovAtom = root.findByType(Atom.TYPE_moov);
        if (!(moovAtom instanceof ContainerAtom)) {
            throw new IOException("no moov in " + mSrcMp4Path);
        }
        ContainerAtom moov = (ContainerAtom) moovAtom;

        setTimes(moov);

        byte[] moovBytes = moov.toByteArray();
        List<Atom> atoms = root.getChildren();

        // Layout: moov moves in front of the first mdat when it follows every mdat.
        int moovIndex = atoms.indexOf(moov);
        int firstMdat = -1;
        int lastMdat = -1;
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i).isEqualToType(Atom.TYPE_mdat)) {
                if (firstMdat < 0) {
                    firstMdat = i;
                }
                lastMdat = i;
            }
        }
        int padSize = mMoovOffset >= 8 ? (int) Math.min(mMoovOffset, Integer.MAX_VALUE) : 0;
        boolean moveMoov = firstMdat >= 0 && moovIndex > lastMdat;

        List<Object> layout = layout(atoms, moov, firstMdat, moveMoov, padSize);
        if (!shiftChunkOffsets(moov, atoms, layout, moovBytes.length, true)) {
            // an offset would not fit in 32 bits: keep the original order
            Log.w(TAG, "moov not moved: chunk offsets would overflow");
            moveMoov = false;
            layout = layout(atoms, moov, firstMdat, false, padSize);
        }
        shiftChunkOffsets(moov, atoms, layout, moovBytes.length, false);
        moovBytes = moov.toByteArray();

        write(layout, moov, moovBytes);
        progress(1.0);
        Log.d(TAG, "edit() done, moov " + (moveMoov ? "moved before mdat" : "kept in place"));
    }

    private void setTimes(ContainerAtom moov) throws IOException {
        Atom mvhd = moov.findByType(Atom.TYPE_mvhd);
        if (!(mvhd instanceof AtomWithCreationAndModificationTime)) {
            throw new IOException("no mvhd");
        }
        List<Atom> targets = new ArrayList<>();
        targets.add(mvhd);
        targets.addAll(moov.findAllByType(Atom.TYPE_tkhd));
        targets.addAll(moov.findAllByType(Atom.TYPE_mdhd));
        for (Atom atom : targets) {
            if (atom instanceof AtomWithCreationAndModificationTime) {
                AtomWithCreationAndModificationTime timed = (AtomWithCreationAndModificationTime) atom;
                timed.setCreationTime(mCreationTime);
                timed.setModificationTime(mCreationTime);
            } else {
                Log.w(TAG, "cannot set the time of " + atom);
            }
        }
    }

    /**
     * @return the output order: Atom objects, and an Integer for the free padding.
     */
    private static List<Object> layout(List<Atom> atoms, ContainerAtom moov, int firstMdat,
                                       boolean moveMoov, int padSize) {
        List<Object> layout = new ArrayList<>();
        for (int i = 0; i < atoms.size(); i++) {
            Atom atom = atoms.get(i);
            if (moveMoov && i == firstMdat) {
                layout.add(moov);
                if (padSize > 0) {
                    layout.add(padSize);
                }
            }
            if (moveMoov && atom == moov) {
                continue;
            }
            layout.add(atom);
        }
        return layout;
    }

    /**
     * Moves every chunk offset by how far the top-level atom holding it moves in the new layout.
     *
     * @param check only test whether all stco values still fit
     * @return false when a 32-bit offset would overflow
     */
    private static boolean shiftChunkOffsets(ContainerAtom moov, List<Atom> atoms, List<Object> layout,
                                             long moovSize, boolean check) {
        // old start, old end, delta per top-level atom
        List<long[]> moves = new ArrayList<>();
        long pos = 0;
        for (Object item : layout) {
            long size;
            if (item instanceof Integer) {
                size = (Integer) item;
            } else {
                Atom atom = (Atom) item;
                size = atom == moov ? moovSize : atom.getSize();
                moves.add(new long[]{atom.getOffset(), atom.getOffset() + atom.getSize(), pos - atom.getOffset()});
            }
            pos += size;
        }

        for (Atom atom : moov.findAllByType(Atom.TYPE_stco)) {
            byte[] data = atom.getRemainingData();
            long count = data.length >= 8 ? getU32(data, 4) : 0;
            for (int i = 0; i < count && 8 + i * 4 + 4 <= data.length; i++) {
                long offset = getU32(data, 8 + i * 4);
                long moved = offset + deltaOf(moves, offset);
                if (moved < 0 || moved > 0xFFFFFFFFL) {
                    return false;
                }
                if (!check) {
                    putU32(data, 8 + i * 4, moved);
                }
            }
        }
        if (!check) {
            for (Atom atom : moov.findAllByType(Atom.TYPE_co64)) {
                byte[] data = atom.getRemainingData();
                long count = data.length >= 8 ? getU32(data, 4) : 0;
                for (int i = 0; i < count && 8 + i * 8 + 8 <= data.length; i++) {
                    long offset = (getU32(data, 8 + i * 8) << 32) | getU32(data, 12 + i * 8);
                    long moved = offset + deltaOf(moves, offset);
                    putU32(data, 8 + i * 8, moved >>> 32);
                    putU32(data, 12 + i * 8, moved);
                }
            }
        }
        return true;
    }

    private static long deltaOf(List<long[]> moves, long offset) {
        for (long[] move : moves) {
            if (offset >= move[0] && offset < move[1]) {
                return move[2];
            }
        }
        return 0;
    }

    private void write(List<Object> layout, ContainerAtom moov, byte[] moovBytes) throws IOException {
        long total = 0;
        for (Object item : layout) {
            total += item instanceof Integer ? (Integer) item
                    : (item == moov ? moovBytes.length : ((Atom) item).getSize());
        }

        File dst = new File(mDstPath);
        boolean done = false;
        RandomAccessFile src = new RandomAccessFile(mSrcMp4Path, "r");
        OutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            src.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            long written = 0;
            for (Object item : layout) {
                if (item instanceof Integer) {
                    int size = (Integer) item;
                    Atom.writeUInt(out, size);
                    Atom.writeInt(out, Atom.TYPE_free);
                    out.write(new byte[size - 8]);
                    written += size;
                } else if (item == moov) {
                    out.write(moovBytes);
                    written += moovBytes.length;
                } else {
                    Atom atom = (Atom) item;
                    src.seek(atom.getOffset());
                    long left = atom.getSize();
                    while (left > 0) {
                        int n = (int) Math.min(buffer.length, left);
                        src.readFully(buffer, 0, n);
                        out.write(buffer, 0, n);
                        left -= n;
                        written += n;
                        progress(total > 0 ? (double) written / total * 0.99 : 0);
                    }
                }
            }
            out.flush();
            done = true;
        } finally {
            try {
                out.close();
            } finally {
                src.close();
                if (!done) {
                    dst.delete();
                }
            }
        }
    }

    private double mLastProgress = -1;

    /**
     * Reports in steps of at least 1%.
     */
    private void progress(double progress) {
        if (mCallback != null && (progress >= 1.0 || progress - mLastProgress >= 0.01)) {
            mLastProgress = progress;
            mCallback.onProgress(progress);
        }
    }

    private static long getU32(byte[] data, int pos) {
        return ((data[pos] & 0xFFL) << 24) | ((data[pos + 1] & 0xFFL) << 16)
                | ((data[pos + 2] & 0xFFL) << 8) | (data[pos + 3] & 0xFFL);
    }

    private static void putU32(byte[] data, int pos, long value) {
        data[pos] = (byte) (value >>> 24);
        data[pos + 1] = (byte) (value >>> 16);
        data[pos + 2] = (byte) (value >>> 8);
        data[pos + 3] = (byte) value;
    }
}
