package jp.co.dradania.exilimconnectnext.media.atom;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An atom whose payload is a sequence of atoms (moov, trak, mdia, minf, stbl, dinf, edts, udta).
 * The parser also returns one with type 0 as the root, holding the top-level atoms of a file.
 *
 * Bytes after the last whole child (e.g. the 4-byte zero terminator QuickTime puts at the end of
 * udta) are kept as the remaining payload and written back after the children.
 */
public class ContainerAtom extends Atom {

    private final List<Atom> mChildren = new ArrayList<>();

    public ContainerAtom(long size, int type, boolean longSize) {
        super(size, type, longSize);
    }

    public List<Atom> getChildren() {
        return mChildren;
    }

    public void addChild(Atom atom) {
        mChildren.add(atom);
    }

    /**
     * @return the first direct child of the type, or null.
     */
    public Atom findByType(int type) {
        for (Atom atom : mChildren) {
            if (atom.isEqualToType(type)) {
                return atom;
            }
        }
        return null;
    }

    /**
     * @return every atom of the type below this one, depth first, in file order.
     */
    public List<Atom> findAllByType(int type) {
        List<Atom> found = new ArrayList<>();
        collect(type, found);
        return found;
    }

    private void collect(int type, List<Atom> found) {
        for (Atom atom : mChildren) {
            if (atom.isEqualToType(type)) {
                found.add(atom);
            }
            if (atom instanceof ContainerAtom) {
                ((ContainerAtom) atom).collect(type, found);
            }
        }
    }

    @Override
    public void writeData(OutputStream io) throws IOException {
        for (Atom atom : mChildren) {
            atom.write(io);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", children:" + mChildren.size();
    }
}
