package jp.co.dradania.exilimconnectnext.ui;

/**
 * Progress of the MOV to MP4 transcoding of a received movie.
 */
public enum TranscodeStatus {
    /** The file is not a movie, or transcoding is not used. */
    NO_NEED,
    /** The file is a movie and transcoding has not started yet. */
    WILL_TRANSCODE,
    /** The transcode service is working on the file. */
    TRANSCODING,
    /** Transcoding finished successfully. */
    DID_TRANSCODE,
    /** Transcoding failed. */
    DID_FAIL;

    public boolean isTranscoding() {
        return this == TRANSCODING;
    }

    /**
     * True once transcoding has finished, whether it succeeded or failed.
     */
    public boolean isEnd() {
        return this == DID_TRANSCODE || this == DID_FAIL;
    }
}
