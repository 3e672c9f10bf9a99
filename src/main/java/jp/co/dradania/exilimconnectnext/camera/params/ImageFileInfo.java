package jp.co.dradania.exilimconnectnext.camera.params;

import android.database.Cursor;

/**
 * One image file on the camera: name, size and attribute bits (as in getList / LookInProvider).
 */
public class ImageFileInfo {

    // === CONSTANT ===
    /**
     * Attribute bit of a protected (read-only) file, as in FAT.
     */
    private static final int ATTR_READ_ONLY = 0x01;

    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_ATTR = "attr";

    // === INSTANCE ===
    private String mName;
    private long mSize;
    private int mAttr;

    public ImageFileInfo(String name) {
        mName = name;
        mSize = 0;
        mAttr = 0;
    }

    /**
     * Reads the row the cursor is on. Missing or null columns keep 0 (or null for the name).
     */
    public ImageFileInfo(Cursor cursor) {
        int index = cursor.getColumnIndex(COLUMN_NAME);
        if (index >= 0 && !cursor.isNull(index)) {
            mName = cursor.getString(index);
        }
        index = cursor.getColumnIndex(COLUMN_SIZE);
        if (index >= 0 && !cursor.isNull(index)) {
            mSize = cursor.getLong(index);
        }
        index = cursor.getColumnIndex(COLUMN_ATTR);
        if (index >= 0 && !cursor.isNull(index)) {
            mAttr = cursor.getInt(index);
        }
    }

    public static boolean isReadOnly(int attr) {
        return (attr & ATTR_READ_ONLY) != 0;
    }

    public boolean isReadOnly() {
        return isReadOnly(mAttr);
    }

    public void setIsReadOnly(boolean isReadOnly) {
        if (isReadOnly) {
            mAttr |= ATTR_READ_ONLY;
        } else {
            mAttr &= ~ATTR_READ_ONLY;
        }
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }

    public int getAttr() {
        return mAttr;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + mName + ", " + mSize + ", 0x" + Integer.toHexString(mAttr) + "]";
    }
}
