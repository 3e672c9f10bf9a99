/*
 * Supplies the resource and value arrays for the interval popup and the make-up art popup through
 * static factories, and callers read them back through getters to build a ModeSelector. Each
 * factory chooses a layout and fills all six arrays to the same length. The interval factory
 * returns a three-item set or a two-item set, depending on whether the camera manager reports a
 * Kx1507 camera.
 */
package jp.co.dradania.exilimconnectnext.ui.mode_selector_params;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * The parallel arrays that describe one ModeSelector popup (layout, item view ids, clickable
 * labels, rec-mode values, icons and switch-button backgrounds). Position i of each array belongs
 * to the same item.
 */
public class ModeSelectorParams {

    /**
     * Arrays are stored as passed, without copies or length checks; parallel lengths hold only
     * because the factories build them that way.
     */
    private final int mLayoutResID;
    private final int[] mButtonBackgroundIds;
    private final int[] mViewIds;
    private final int[] mClickableViewIds;
    private final int[] mValues;
    private final int[] mNormalDrawableResIDs;
    private final int[] mSelectedDrawableResIDs;

    /**
     * Private, so every instance comes from one of the factories below.
     */
    private ModeSelectorParams(int layoutResID,
                               int[] buttonBackgroundIds,
                               int[] viewIds,
                               int[] clickableViewIds,
                               int[] values,
                               int[] normalDrawableResIDs,
                               int[] selectedDrawableResIDs) {
        mLayoutResID = layoutResID;
        mButtonBackgroundIds = buttonBackgroundIds;
        mViewIds = viewIds;
        mClickableViewIds = clickableViewIds;
        mValues = values;
        mNormalDrawableResIDs = normalDrawableResIDs;
        mSelectedDrawableResIDs = selectedDrawableResIDs;
    }

    /**
     * Interval sub-modes: interval and intelligent interval; Kx1507 cameras add the observation
     * (auto interval) item as index 2, whose label is R.id.text_observation.
     */
    public static ModeSelectorParams Interval(CameraManager cameraManager) {
        // A null camera manager gets the two-item set, the same as any camera that is not a
        // Kx1507.
        final boolean withObservation = cameraManager != null && cameraManager.isKx1507Camera();
        if (withObservation) {
            return new ModeSelectorParams(R.layout.btn_interval_observation_select,
                    new int[]{R.drawable.btn_remote_interval, R.drawable.btn_remote_interval, R.drawable.btn_remote_observation},
                    new int[]{R.id.buttonInterval, R.id.buttonIntelligent, R.id.buttonObservation},
                    new int[]{R.id.text_interval, R.id.text_intelligent, R.id.text_observation},
                    new int[]{RecMode.INTERVAL.jsonValue(), RecMode.INTELLIGENT.jsonValue(), RecMode.INTERVAL_AUTO.jsonValue()},
                    new int[]{R.drawable.ico_remote_interval, R.drawable.ico_remote_interval, R.drawable.ico_remote_observation},
                    new int[]{R.drawable.ico_remote_interval_select, R.drawable.ico_remote_interval_select, R.drawable.ico_remote_observation_select});
        }
        // Both items share one background and one icon pair; only the view id, the label id and
        // the rec-mode value tell them apart.
        return new ModeSelectorParams(R.layout.btn_interval_select,
                new int[]{R.drawable.btn_remote_interval, R.drawable.btn_remote_interval},
                new int[]{R.id.buttonInterval, R.id.buttonIntelligent},
                new int[]{R.id.text_interval, R.id.text_intelligent},
                new int[]{RecMode.INTERVAL.jsonValue(), RecMode.INTELLIGENT.jsonValue()},
                new int[]{R.drawable.ico_remote_interval, R.drawable.ico_remote_interval},
                new int[]{R.drawable.ico_remote_interval_select, R.drawable.ico_remote_interval_select});
    }

    /**
     * Make-up art sub-modes: HDR and vivid.
     */
    public static ModeSelectorParams MakeUp() {
        // Same shape as the two-item interval set: HDR at index 0 and vivid at index 1, sharing
        // one background and one icon pair.
        return new ModeSelectorParams(R.layout.btn_makeup_select,
                new int[]{R.drawable.btn_remote_makeupart, R.drawable.btn_remote_makeupart},
                new int[]{R.id.buttonMakeupHdr, R.id.buttonMakeupVivid},
                new int[]{R.id.text_makeup_hdr, R.id.text_makeup_vivid},
                new int[]{RecMode.MAKEUP_HDR.jsonValue(), RecMode.MAKEUP_VIVID.jsonValue()},
                new int[]{R.drawable.ico_remote_makeupart, R.drawable.ico_remote_makeupart},
                new int[]{R.drawable.ico_remote_makeupart_select, R.drawable.ico_remote_makeupart_select});
    }

    public int getLayoutResID() {
        return mLayoutResID;
    }

    /**
     * The getters return the stored arrays themselves, not copies, so writing into one changes it
     * for every holder of this instance.
     */
    public int[] getButtonBackgroundIds() {
        return mButtonBackgroundIds;
    }

    public int[] getViewIds() {
        return mViewIds;
    }

    public int[] getClickableViewIds() {
        return mClickableViewIds;
    }

    /**
     * Rec-mode JSON values, each matched to the item at the same index; for example, index 1 of
     * the interval set is RecMode.INTELLIGENT.
     */
    public int[] getValues() {
        return mValues;
    }

    public int[] getNormalDrawableResIDs() {
        return mNormalDrawableResIDs;
    }

    public int[] getSelectedDrawableResIDs() {
        return mSelectedDrawableResIDs;
    }
}
