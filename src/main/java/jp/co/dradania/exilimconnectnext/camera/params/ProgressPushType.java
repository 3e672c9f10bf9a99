package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * "type" of progressPush: which stage of the push transfer the progress is about.
 */
public enum ProgressPushType {
    FILE_LIST(0),
    THUMBNAIL(1),
    IMAGE(2);

    private final int mNumber;

    ProgressPushType(int number) {
        mNumber = number;
    }

    public int getNumber() {
        return mNumber;
    }
}
