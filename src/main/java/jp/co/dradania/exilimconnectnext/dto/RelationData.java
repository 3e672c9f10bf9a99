package jp.co.dradania.exilimconnectnext.dto;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The relation file (rel*.xml) saved beside each measured swing. It links the swing's BVH motion
 * file, its sync file and its photo or movie, and records the golfer profile used for the
 * measurement.
 *
 * <pre>
 * &lt;relation&gt;
 *   &lt;bvh&gt;…/mtn….bvh&lt;/bvh&gt;
 *   &lt;sync&gt;…/swg….xml&lt;/sync&gt;
 *   &lt;media&gt;…/….jpg or .mp4&lt;/media&gt;
 *   &lt;handedness&gt;…&lt;/handedness&gt; &lt;gender&gt;…&lt;/gender&gt; &lt;age&gt;…&lt;/age&gt;
 *   &lt;height&gt;…&lt;/height&gt; &lt;weight&gt;…&lt;/weight&gt; &lt;club&gt;…&lt;/club&gt; &lt;tag&gt;…&lt;/tag&gt;
 * &lt;/relation&gt;
 * </pre>
 */
@Root(name = "relation")
public class RelationData {

    @Element(name = "bvh", required = false)
    private String mBvhPath;

    @Element(name = "sync", required = false)
    private String mSyncPath;

    @Element(name = "media", required = false)
    private String mMediaPath;

    @Element(name = "handedness", required = false)
    private String mHandedness;

    @Element(name = "gender", required = false)
    private String mGender;

    @Element(name = "age", required = false)
    private String mAge;

    @Element(name = "height", required = false)
    private String mHeight;

    @Element(name = "weight", required = false)
    private String mWeight;

    @Element(name = "club", required = false)
    private String mClubType;

    @Element(name = "tag", required = false)
    private String mTag;

    public RelationData(String bvhPath, String syncPath, String mediaPath, String handedness, String gender,
            String age, String height, String weight, String clubType, String tag) {
        mBvhPath = bvhPath;
        mSyncPath = syncPath;
        mMediaPath = mediaPath;
        mHandedness = handedness;
        mGender = gender;
        mAge = age;
        mHeight = height;
        mWeight = weight;
        mClubType = clubType;
        mTag = tag;
    }
}
