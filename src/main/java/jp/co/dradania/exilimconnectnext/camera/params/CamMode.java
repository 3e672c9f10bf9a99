package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Still or movie shooting ("mode" of camMode).
 */
public enum CamMode {
    NONE(-1),
    STILL(0),
    MOVIE(1);

    private final int mValue;

    CamMode(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }
}
