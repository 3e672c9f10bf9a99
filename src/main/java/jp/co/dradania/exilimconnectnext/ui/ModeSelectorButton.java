package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

/**
 * A ModeSelector bound to a switch button on the screen. Tapping the switch button opens the
 * popup below it, and the switch button always shows the background of the selected item
 * (mButtonBackgroundIds at the selected index).
 */
public class ModeSelectorButton extends ModeSelector {

    private final ImageButton mSwitchButton;

    public ModeSelectorButton(Context context,
                              View parent,
                              ImageButton switchButton,
                              int[] buttonBackgroundIds,
                              int contentViewId,
                              int[] imageButtonViewIds,
                              int[] values,
                              int[] normalDrawableResIds,
                              int[] selectedDrawableResIds) {
        this(context, parent, switchButton, buttonBackgroundIds, contentViewId, imageButtonViewIds,
                values, normalDrawableResIds, selectedDrawableResIds, null);
    }

    public ModeSelectorButton(Context context,
                              View parent,
                              ImageButton switchButton,
                              int[] buttonBackgroundIds,
                              int contentViewId,
                              int[] imageButtonViewIds,
                              int[] values,
                              int[] normalDrawableResIds,
                              int[] selectedDrawableResIds,
                              ModeSelector[] innerModeSelectors) {
        super(context, contentViewId, buttonBackgroundIds, imageButtonViewIds, null, values,
                normalDrawableResIds, selectedDrawableResIds, innerModeSelectors);

        // ModeSelector uses mParent to anchor the inner popups, but never sets it itself.
        mParent = parent;
        mSwitchButton = switchButton;

        if (mSwitchButton != null) {
            mSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParent != null && !isShown()) {
                        show(mParent, v);
                    }
                }
            });
        }
    }

    /**
     * Selects the item that has this value and shows its background on the switch button.
     * Unknown values leave the selection unchanged.
     */
    public void setValue(int value) {
        setSelectedViewIdWithValue(value);
        updateSwitchButton();
    }

    /**
     * Resets the selection to the given value. When the value belongs to an inner selector (a
     * sub-mode), that entry is copied into this selector's slot, so the switch button and the
     * popup show the sub-mode's icon.
     */
    public void initModeSelectorWithValue(int value) {
        mPrevSelectedViewId = NO_ID;

        if (mInnerModeSelector != null) {
            for (int index = 0; index < mInnerModeSelector.length; index++) {
                ModeSelector inner = mInnerModeSelector[index];
                if (inner == null) {
                    continue;
                }
                int innerViewId = inner.imageButtonViewIdFromValue(value);
                if (innerViewId == NO_ID) {
                    continue;
                }
                // A sub-mode: copy its entry into the slot that opens the inner selector.
                int innerIndex = inner.indexWithImageButtonViewIds(innerViewId);
                inner.setSelectedViewId(innerViewId);

                mValues[index] = inner.mValues[innerIndex];
                mNormalDrawableResIDs[index] = inner.mNormalDrawableResIDs[innerIndex];
                mSelectedDrawableResIDs[index] = inner.mSelectedDrawableResIDs[innerIndex];
                mButtonBackgroundIds[index] = inner.mButtonBackgroundIds[innerIndex];
                mImageButtonViewIds[index] = inner.mImageButtonViewIds[innerIndex];
                if (index < mImageButtons.size()) {
                    mImageButtons.get(index).setId(inner.mImageButtonViewIds[innerIndex]);
                }
                setSelectedViewId(inner.mImageButtonViewIds[innerIndex]);
                return;
            }
        }

        if (imageButtonViewIdFromValue(value) != NO_ID) {
            // One of our own items: nested selectors lose their selection.
            resetSelectedViewIdInbyInnerModeSelectors(mInnerModeSelector);
            setSelectedViewIdWithValue(value);
        }
    }

    @Override
    public void setSelectedViewId(int selectedViewId) {
        super.setSelectedViewId(selectedViewId);
        updateSwitchButton();
    }

    @Override
    protected void onUpdateParentModeSelector() {
        super.onUpdateParentModeSelector();
        updateSwitchButton();
    }

    @Override
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        if (mSwitchButton != null) {
            mSwitchButton.setEnabled(flag);
        }
    }

    private void updateSwitchButton() {
        if (mSwitchButton == null || mButtonBackgroundIds == null) {
            return;
        }
        int index = indexWithImageButtonViewIds(mSelectedViewId);
        if (index >= 0 && index < mButtonBackgroundIds.length) {
            mSwitchButton.setBackgroundResource(mButtonBackgroundIds[index]);
        }
    }
}
