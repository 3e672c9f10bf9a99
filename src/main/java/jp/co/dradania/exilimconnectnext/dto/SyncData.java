package jp.co.dradania.exilimconnectnext.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The sync file (swg*.xml) saved beside each measured swing. It names the BVH motion file and
 * gives the frame where the swing starts and the time of each swing phase, in microseconds, so
 * the motion can be lined up with the photo or movie.
 *
 * <pre>
 * &lt;sync&gt;
 *   &lt;bvh&gt;…&lt;/bvh&gt; &lt;startPos&gt;…&lt;/startPos&gt;
 *   &lt;addressTimeUs&gt;…&lt;/addressTimeUs&gt; &lt;topTimeUs&gt;…&lt;/topTimeUs&gt; &lt;downTimeUs&gt;…&lt;/downTimeUs&gt;
 *   &lt;impactTimeUs&gt;…&lt;/impactTimeUs&gt; &lt;followTimeUs&gt;…&lt;/followTimeUs&gt;
 * &lt;/sync&gt;
 * </pre>
 */
@Root(name = "sync")
public class SyncData {

    @Element(name = "bvh", required = false)
    private String mBvhFile;

    @Element(name = "startPos", required = false)
    private String mStartPos;

    @Element(name = "addressTimeUs", required = false)
    private String mAddressTimeUs;

    @Element(name = "topTimeUs", required = false)
    private String mTopTimeUs;

    @Element(name = "downTimeUs", required = false)
    private String mDownTimeUs;

    @Element(name = "impactTimeUs", required = false)
    private String mImpactTimeUs;

    @Element(name = "followTimeUs", required = false)
    private String mFollowTimeUs;

    public SyncData(String bvhFile, String startPos, String addressTimeUs, String topTimeUs, String downTimeUs,
            String impactTimeUs, String followTimeUs) {
        mBvhFile = bvhFile;
        mStartPos = startPos;
        mAddressTimeUs = addressTimeUs;
        mTopTimeUs = topTimeUs;
        mDownTimeUs = downTimeUs;
        mImpactTimeUs = impactTimeUs;
        mFollowTimeUs = followTimeUs;
    }
}
