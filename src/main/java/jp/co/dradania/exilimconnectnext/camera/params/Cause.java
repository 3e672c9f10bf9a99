package jp.co.dradania.exilimconnectnext.camera.params;

/**
 * Why a shot, a recording, a transfer or a session ended ("cause" on the wire, and the
 * "cancelled" column of the providers). The int value is the ordinal: RemoteCaptureManager
 * switches on ordinal(), so never reorder the constants.
 */
public enum Cause {
    /** 0: finished normally. */
    NORMAL,
    /** 1: cancelled by the camera or on request. */
    CANCEL,
    /** 2: the requested file does not exist. */
    FILE_NOTEXIST,
    /** 3: finished to share the images. */
    SNS,
    /** 4: the camera's memory is full. */
    MEMORY_FULL,
    /** 5: biz cameras: shooting finished. */
    FINISHED,
    /** 6: no more folders can be made on the card. */
    DCIM_FOLDER_OVERFLOW,
    /** 7: the flash could not fire. */
    FAIL_FLASH,
    /** 8: the camera is being turned off. */
    OFF,
    /** 9: app only: the user cancelled on the phone. */
    USER_CANCELLED,
    /** 10: app only: the camera ended the session (terminate). */
    TERMINATE_BY_CAMERA,
    /** 11: the camera is too hot to go on. */
    OVERHEAT,
    /** 12: the movie reached its set length (a normal end). */
    MOVIE_TIMEOUT,
    /** 13: app only: the camera stopped answering heartbeats. */
    HEART_BEAT_ERROR,
    /** 14: the camera could not trim the movie. */
    MOVIE_TRIM_FAILED,
    /** 15: the swing was not detected. */
    SWING_FAILED;

    /**
     * Unmatched codes give CANCEL, never null.
     */
    public static Cause fromInt(int value) {
        Cause[] causes = values();
        if (value >= 0 && value < causes.length) {
            return causes[value];
        }
        return CANCEL;
    }

    public int intValue() {
        return ordinal();
    }

    public boolean isOk() {
        return this == NORMAL;
    }

    /**
     * True when the operation did not end normally. NORMAL, SNS, FILE_NOTEXIST, FINISHED and
     * MOVIE_TIMEOUT are not cancellations.
     */
    public boolean isCanceled() {
        switch (this) {
            case NORMAL:
            case SNS:
            case FILE_NOTEXIST:
            case FINISHED:
            case MOVIE_TIMEOUT:
                return false;
            default:
                return true;
        }
    }

    /**
     * True when the camera side (not the phone's user) stopped the operation.
     */
    public boolean isStopByCamera() {
        switch (this) {
            case CANCEL:
            case OFF:
            case MEMORY_FULL:
            case DCIM_FOLDER_OVERFLOW:
            case OVERHEAT:
            case TERMINATE_BY_CAMERA:
            case HEART_BEAT_ERROR:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when a push transfer was stopped from the camera side, so the phone only disconnects
     * instead of ending the push.
     */
    public boolean isStopPush() {
        return isStopByCamera();
    }

    public boolean isSwingFailed() {
        return this == SWING_FAILED;
    }
}
