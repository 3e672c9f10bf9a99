/*
 * Converts orientation codes between their wire ints and named constants; for each listed code,
 * fromJson and jsonValue reverse each other.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Orientation of a camera image ("orientation" of getList), as EXIF orientation codes.
 */
public enum ImageOrientation {
    NONE(0),
    HORIZONTAL(1),
    ROTATE_90(6),
    ROTATE_180(3),
    ROTATE_270(8);

    private final int mValue;

    ImageOrientation(int value) {
        mValue = value;
    }

    /**
     * Linear search over all constants; any unlisted code, such as 2, gives NONE, never null.
     */
    public static ImageOrientation fromJson(int jsonValue) {
        for (ImageOrientation orientation : values()) {
            if (orientation.mValue == jsonValue) {
                return orientation;
            }
        }
        return NONE;
    }

    public int jsonValue() {
        return mValue;
    }
}
