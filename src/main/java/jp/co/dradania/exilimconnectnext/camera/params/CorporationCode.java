package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Corporation code ("CO" of getApiVersion) of biz cameras. Real codes are 0 or greater.
 */
public enum CorporationCode {
    NONE(-1);

    private final int mValue;

    CorporationCode(int value) {
        mValue = value;
    }

    public int intValue() {
        return mValue;
    }

    public static boolean isValid(int code) {
        return code >= 0;
    }
}
