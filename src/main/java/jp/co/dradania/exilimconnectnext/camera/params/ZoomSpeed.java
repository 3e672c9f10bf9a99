package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Zoom drive ("speed" of zoom): negative toward wide, positive toward tele, 0 stops.
 */
public enum ZoomSpeed {
    STOP(0),
    SLOWWIDE(-1),
    SLOWTELE(1);

    private final int mValue;

    ZoomSpeed(int value) {
        mValue = value;
    }

    public int jsonValue() {
        return mValue;
    }
}
