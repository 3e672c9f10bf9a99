/*
 * Stand-in for the swing-analysis vendor library's BvhResult (the library is not available here).
 * What BVHManager.createBvhFileWithByte found in the motion tracker's swing data: the frame of the
 * address and the times of the five swing points, in microseconds from the first frame of the BVH
 * file written next to it. MTMeasureActivity and MTRemoteCaptureActivity copy them into the sync
 * XML (swg*.xml); BVHManager.getGolfSwingParamFromBvhFile reads the swing points from it.
 */
package ca.com.quaneza;

public class BvhResult {

    /** Value of a point that is not known (unreadable swing data). */
    static final long NOT_FOUND = -1L;

    private final int mStartPos;
    private final long mAddressTimeUs;
    private final long mTopTimeUs;
    private final long mDownTimeUs;
    private final long mImpactTimeUs;
    private final long mFollowTimeUs;
    private final boolean mLeftHanded;

    BvhResult(int startPos, long addressTimeUs, long topTimeUs, long downTimeUs, long impactTimeUs,
              long followTimeUs, boolean leftHanded) {
        mStartPos = startPos;
        mAddressTimeUs = addressTimeUs;
        mTopTimeUs = topTimeUs;
        mDownTimeUs = downTimeUs;
        mImpactTimeUs = impactTimeUs;
        mFollowTimeUs = followTimeUs;
        mLeftHanded = leftHanded;
    }

    /** Result for swing data that could not be read: every value is -1. */
    static BvhResult empty() {
        return new BvhResult(-1, NOT_FOUND, NOT_FOUND, NOT_FOUND, NOT_FOUND, NOT_FOUND, false);
    }

    /** BVH frame (0-based) of the address posture, where the swing starts; -1 when unknown. */
    public int getStartPos() {
        return mStartPos;
    }

    public long getAddressTimeUs() {
        return mAddressTimeUs;
    }

    public long getTopTimeUs() {
        return mTopTimeUs;
    }

    /** Half-way down: the hips have turned back half the way from the top to the impact. */
    public long getDownTimeUs() {
        return mDownTimeUs;
    }

    public long getImpactTimeUs() {
        return mImpactTimeUs;
    }

    /** End of the follow-through (finish). */
    public long getFollowTimeUs() {
        return mFollowTimeUs;
    }

    /** Handedness the MT was configured with when it recorded the swing. */
    boolean isLeftHanded() {
        return mLeftHanded;
    }

    /** True when all five points are known. */
    boolean isComplete() {
        return mAddressTimeUs >= 0 && mTopTimeUs >= 0 && mDownTimeUs >= 0 && mImpactTimeUs >= 0
                && mFollowTimeUs >= 0;
    }

    @Override
    public String toString() {
        return "BvhResult{startPos=" + mStartPos + ", address=" + mAddressTimeUs + ", top=" + mTopTimeUs
                + ", down=" + mDownTimeUs + ", impact=" + mImpactTimeUs + ", follow=" + mFollowTimeUs
                + ", left=" + mLeftHanded + "}";
    }
}
