package jp.co.dradania.exilimconnectnext.media.atom;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the atom tree of a QuickTime (.MOV) or MP4 file.
 *
 * Usage:
 *
 * ContainerAtom root = new AtomParser(path).parse();
 * ContainerAtom moov = (ContainerAtom) root.findByType(Atom.TYPE_moov);
 *
 * Container atoms are descended into; mvhd, tkhd (version 0), mdhd and stts become their own
 * classes; other leaves keep their payload as bytes. The payload of mdat (and of any leaf larger
 * than {@link #MAX_LOADED_PAYLOAD}) stays on disk: only its offset and size are recorded.
 */
public class AtomParser {

    private static final String TAG = "AtomParser";

    /**
     * Leaves bigger than this are not read into memory.
     */
    private static final long MAX_LOADED_PAYLOAD = 16 * 1024 * 1024;

    private static final int MAX_DEPTH = 16;

    private static final int[] CONTAINER_TYPES = {
            Atom.TYPE_moov, Atom.TYPE_trak, Atom.TYPE_mdia, Atom.TYPE_minf, Atom.TYPE_stbl,
            Atom.TYPE_dinf, Atom.TYPE_edts, Atom.TYPE_udta,
    };

    private static final Map<Integer, Atom.CreateInstance> CREATORS = new HashMap<>();

    static {
        register(AtomWithCreationAndModificationTime.Creator);
        register(TkhdAtom.Creator);
        register(MdhdAtom.Creator);
        register(SttsAtom.Creator);
    }

    private static void register(Atom.CreateInstance creator) {
        CREATORS.put(creator.getType(), creator);
    }

    private final String mPath;

    public AtomParser(String path) {
        mPath = path;
    }

    /**
     * @return a root container (type 0) holding the top-level atoms of the file.
     * @throws IOException when the file cannot be read or holds no atom.
     */
    public ContainerAtom parse() throws IOException {
        if (mPath == null) {
            throw new IOException("no path");
        }
        RandomAccessFile file = new RandomAccessFile(mPath, "r");
        try {
            long length = file.length();
            ContainerAtom root = new ContainerAtom(length, 0, false);
            root.setOffset(0);
            parseChildren(file, root, 0, length, 0);
            if (root.getChildren().isEmpty()) {
                throw new IOException("no atom in " + mPath);
            }
            log(root, 0);
            return root;
        } finally {
            file.close();
        }
    }

    private void parseChildren(RandomAccessFile file, ContainerAtom parent, long start, long end,
                               int depth) throws IOException {
        long pos = start;
        while (end - pos >= 8) {
            file.seek(pos);
            long size = file.readInt() & 0xFFFFFFFFL;
            int type = file.readInt();
            boolean longSize = false;
            int headerSize = 8;
            if (size == 1) {
                if (end - pos < 16) {
                    break;
                }
                size = file.readLong();
                longSize = true;
                headerSize = 16;
            } else if (size == 0) {
                // Extends to the end of the enclosing box (or of the file).
                size = end - pos;
            }

            if (size < headerSize) {
                break;
            }
            if (size > end - pos) {
                if (depth == 0 && type == Atom.TYPE_mdat) {
                    // A cut-off mdat at the end of the file: keep what is there.
                    Log.w(TAG, "mdat truncated: " + size + " > " + (end - pos));
                    size = end - pos;
                } else {
                    break;
                }
            }

            parent.addChild(createAtom(file, type, size, longSize, pos, headerSize, depth));
            pos += size;
        }

        if (pos < end && depth > 0) {
            // Trailing bytes that are no whole atom stay with the parent.
            long rest = end - pos;
            if (rest <= MAX_LOADED_PAYLOAD) {
                byte[] data = new byte[(int) rest];
                file.seek(pos);
                file.readFully(data);
                parent.setRemainingData(data);
            }
        } else if (pos < end) {
            Log.w(TAG, (end - pos) + " bytes after the last atom ignored");
        }
    }

    private Atom createAtom(RandomAccessFile file, int type, long size, boolean longSize, long pos,
                            int headerSize, int depth) throws IOException {
        long payloadSize = size - headerSize;

        if (isContainer(type) && depth < MAX_DEPTH) {
            ContainerAtom container = new ContainerAtom(size, type, longSize);
            container.setOffset(pos);
            parseChildren(file, container, pos + headerSize, pos + size, depth + 1);
            return container;
        }

        if (type == Atom.TYPE_mdat || payloadSize > MAX_LOADED_PAYLOAD) {
            Atom atom = new RawAtom(size, type, longSize);
            atom.setOffset(pos);
            atom.setDataNotLoaded();
            return atom;
        }

        byte[] payload = new byte[(int) payloadSize];
        file.seek(pos + headerSize);
        file.readFully(payload);

        Atom.CreateInstance creator = CREATORS.get(type);
        if (type == Atom.TYPE_tkhd && payload.length > 0 && payload[0] != 0) {
            // TkhdAtom knows only the version-0 layout; a version-1 tkhd keeps its track fields raw.
            creator = AtomWithCreationAndModificationTime.Creator;
        }
        if (creator != null) {
            Atom atom = creator.create(size, type, longSize);
            ByteArrayInputStream in = new ByteArrayInputStream(payload);
            try {
                atom.readData(in);
                int consumed = payload.length - in.available();
                byte[] rest = new byte[payload.length - consumed];
                System.arraycopy(payload, consumed, rest, 0, rest.length);
                atom.setRemainingData(rest);
                atom.setOffset(pos);
                return atom;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "malformed " + Atom.typeToString(type) + " at " + pos + ": " + e);
            }
        }

        Atom atom = new RawAtom(size, type, longSize);
        atom.setRemainingData(payload);
        atom.setOffset(pos);
        return atom;
    }

    private static boolean isContainer(int type) {
        for (int containerType : CONTAINER_TYPES) {
            if (containerType == type) {
                return true;
            }
        }
        return false;
    }

    private void log(ContainerAtom container, int depth) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            indent.append("  ");
        }
        for (Atom atom : container.getChildren()) {
            Log.d(TAG, indent + atom.toString());
            if (atom instanceof ContainerAtom) {
                log((ContainerAtom) atom, depth + 1);
            }
        }
    }

    /**
     * A leaf this parser knows no fields of; the whole payload is its remaining data.
     */
    private static final class RawAtom extends Atom {
        RawAtom(long size, int type, boolean longSize) {
            super(size, type, longSize);
        }
    }
}
