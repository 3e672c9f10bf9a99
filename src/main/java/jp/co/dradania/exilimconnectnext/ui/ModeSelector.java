/*
 * Shows a popup of image buttons and tracks one selected view id, which maps to a parallel int
 * value and is marked by swapping each button's background drawable. Selectors can nest: clicking
 * a button whose slot holds an inner selector opens that child popup, and a pick in a leaf copies
 * its value, drawables and id into the selected slot of each ancestor, then calls
 * onUpdateParentModeSelector on the top-most one. The static isUpdateCancel flag, shared by all
 * instances, lets a child popup that closes without a pick restore its ancestors' previous
 * selections.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public class ModeSelector implements View.OnClickListener {
	public interface OnDismissListener {
		public boolean onDismiss(ModeSelector modeSelector, int selectedViewId);
	}
	public interface OnFinallyListener {
		public void onFinally();
	}
	
	/**
	 * Both sentinels equal the -1 that the index lookups return, so results are compared against
	 * them.
	 */
	public static final int NO_ID = -1;
	public static final int NO_VALUE = -1;
	
	
	/**
	 * These arrays are indexed in parallel with mImageButtonViewIds, and updateParentModeSelectors
	 * overwrites their entries in place.
	 */
	protected int[] mButtonBackgroundIds;
	protected int[] mImageButtonViewIds;
	protected int[] mClickableViewIds;
	protected int[] mValues;
	protected int[] mNormalDrawableResIDs;
	protected int[] mSelectedDrawableResIDs;
	/**
	 * Only ids that resolve to an ImageButton are added, and updateIcons reads the drawable arrays
	 * by position in this list.
	 */
	protected List<ImageButton> mImageButtons = new ArrayList<ImageButton>();

	protected PopupWindow mPopupWindow;

	protected ModeSelector[] mInnerModeSelector;
	protected ModeSelector mParentModeSelector;
	protected int mSelectedViewId;
	protected int mPrevSelectedViewId;
	protected Integer mInnerModeSelectorIndex;
	/**
	 * Static, so one flag is shared by every selector: it is set when a child popup opens and read
	 * in the dismiss callback.
	 */
	protected static boolean isUpdateCancel;
	protected View mParent;
	protected OnDismissListener mDismissListener;
	protected OnFinallyListener mFinallyListener;
	/**
	 * Set once the dismiss listener has run for a click, so the following popup dismissal is not
	 * treated as a cancel.
	 */
	protected boolean mIsCalledDismissListener;
	protected int mIndex;
	
	public ModeSelector(Context context,
						int contentViewId,
						int[] buttonBackgroundIds,
						int[] imageButtonViewIds,
						int[] clickableViewIds,
						int[] values,
						int[] normalDrawableResId,
						int[] selectedDrawableResId) {
		this(context, contentViewId, buttonBackgroundIds, imageButtonViewIds,
			 clickableViewIds, values, normalDrawableResId, selectedDrawableResId, null);
	}
	
	public ModeSelector(Context context,
			int contentViewId,
			int[] buttonBackgroundIds,
			int[] imageButtonViewIds,
			int[] clickableViewIds,
			int[] values,
			int[] normalDrawableResIds,
			int[] selectedDrawableResIds,
			ModeSelector[] innerModeSelector) {

		// The caller's arrays are stored without copying, so later writes from child selectors
		// change them.
		this.mButtonBackgroundIds = buttonBackgroundIds;
		this.mImageButtonViewIds = imageButtonViewIds;
		this.mClickableViewIds = clickableViewIds;
		this.mValues = values;
		this.mNormalDrawableResIDs = normalDrawableResIds;
		this.mSelectedDrawableResIDs = selectedDrawableResIds;
		this.mInnerModeSelector = innerModeSelector;
		
		// The count advances for null entries too, so a child's index matches its button position;
		// for {null, child} the child gets index 1.
		int count = 0;
		if (mInnerModeSelector != null) {
			for (ModeSelector MS : mInnerModeSelector) {
				if (MS != null) {
					MS.mParentModeSelector = this;
					MS.mInnerModeSelectorIndex = count;
				}
				count++;
			}
		}
		
		this.mPopupWindow = new PopupWindow(context); 
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(contentViewId, null);
		mPopupWindow.setContentView(view);
		
        mPopupWindow.setBackgroundDrawable(
        		new ColorDrawable(
        			context.getResources().getColor(android.R.color.transparent)));
        
		mPopupWindow.setTouchable(true);
		// With the background drawable set above, touches outside the popup close it.
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// Unlike mClickableViewIds, this array must not be null.
		for (int viewId : mImageButtonViewIds) {
			View btn = mPopupWindow.getContentView().findViewById(viewId);
			if (btn instanceof ImageButton) {
				btn.setOnClickListener(this);
				mImageButtons.add((ImageButton)btn);
			}
		}
		
		// Clickable views act as extra hit areas, and onClick maps each one to the image button at
		// the same index.
		if (mClickableViewIds != null) {
			for (int viewId : mClickableViewIds) {
				View btn = mPopupWindow.getContentView().findViewById(viewId);
				if (btn != null)
					btn.setOnClickListener(this);
			}
		}
		
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// After a click, the flag is consumed and nothing is restored.
				if (mIsCalledDismissListener) {
					mIsCalledDismissListener = false;
				}
				else if (isUpdateCancel && !mIsCalledDismissListener) {
					isUpdateCancel = false;
					ModeSelector parentModeSelector = mParentModeSelector;
					while (parentModeSelector != null) {
						parentModeSelector.mSelectedViewId = parentModeSelector.mPrevSelectedViewId;
						parentModeSelector.setSelectedViewId(parentModeSelector.mSelectedViewId);
						parentModeSelector = parentModeSelector.mParentModeSelector;
					}
				}
				
				// Runs on every dismissal, whatever the cause.
				if (mFinallyListener != null) {
					mFinallyListener.onFinally();
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		// Saved so that a cancelled child popup can restore this selection.
		mPrevSelectedViewId = mSelectedViewId;
		mSelectedViewId = v.getId();
		
		int idx = indexWithImageButtonViewIds(v.getId());
		// A clickable view at index 2 selects mImageButtonViewIds[2], and idx stays 2 for the
		// inner selector lookup below.
		if (mClickableViewIds != null && idx == NO_ID) {
			idx = indexWithClickableViewIds(v.getId());
			if (idx != NO_ID) {
				mSelectedViewId = mImageButtonViewIds[idx];
			}
		}
		
		boolean isDismiss = false;
		if (mDismissListener != null) {
			// The listener's answer only decides whether to close; the dismiss happens last, after
			// any child popup is shown.
			isDismiss = mDismissListener.onDismiss(this, mSelectedViewId);
			mIsCalledDismissListener = true;
		}
		
		if (mInnerModeSelector != null) {
			if (idx != NO_ID) {
				ModeSelector ims;
				if ((ims = mInnerModeSelector[idx]) != null) {
					// Stays true unless the child's own pick clears it, so closing the child
					// restores the ancestors.
					isUpdateCancel = true;
					ims.show(mParent, Gravity.CENTER, 0, 0, true);
				}
				else {
					isUpdateCancel = false;
					// A plain item in a parent clears the selections in every nested selector,
					// recursively.
					resetSelectedViewIdInbyInnerModeSelectors(mInnerModeSelector);

					if (mParentModeSelector != null) {
						updateParentModeSelectors(this);
					}
					else {
						onUpdateParentModeSelector();
					}
				}
			}
		}
		else {
			// A selector with no children passes its pick up, or notifies itself when it has no
			// parent.
			if (mParentModeSelector != null) {
				isUpdateCancel = false;
				updateParentModeSelectors(this);
			}
			else {
				onUpdateParentModeSelector();
			}
		}
		if (isDismiss) {
			dismiss();
		}
	}

	public void setOnDismissListener(OnDismissListener dismissListener) {
		mDismissListener = dismissListener;
	}
	
	public void setOnFinallyListener(OnFinallyListener finallyListener) {
		mFinallyListener = finallyListener;
	}
	
	/**
	 * A value that is not found leaves the selection unchanged.
	 */
	public void setSelectedViewIdWithValue(int value) {
		int viewId = imageButtonViewIdFromValue(value);
		if (viewId != NO_ID)
			setSelectedViewId(viewId);
	}
	
	public void setSelectedViewId(int selectedViewId) {
		mSelectedViewId = selectedViewId;
		updateIcons(selectedViewId);
	}
	
	/**
	 * Returns the value at the selected button's index, or NO_VALUE if there is no match or no
	 * values.
	 */
	public int getSelectedValue() {
		int ret = NO_VALUE;
		if (mValues != null) {
			int index=0;
			for (int viewId : mImageButtonViewIds) {
				if (viewId == mSelectedViewId) {
					return mValues[index];
				}
				++index;
			}
		}
		return ret;
	}
	
	public void show(final View parent, final View anchor) {

		int [] anchor_location = new int[2];
		// Only the anchor's y is used: the popup is placed at that height across the top.
		anchor.getLocationInWindow(anchor_location);
		show(parent, Gravity.TOP|Gravity.FILL_HORIZONTAL, 0, anchor_location[1], true);
	}
	
	public void show(final View parent, int gravity, int x, int y, boolean updateIcons) {		
		if (updateIcons) {
			updateIcons(mSelectedViewId);
		}
		mPopupWindow.showAtLocation(parent, gravity, x, y);
	}
	

	
	public void dismiss() {
		mPopupWindow.dismiss();		
	}
	
	public boolean isShown() {
		// Reports whether the popup's content view is showing.
		return mPopupWindow.getContentView().isShown();
	}

	public void setEnabled(boolean flag) {
		for (ImageButton btn : mImageButtons) {
			btn.setEnabled(flag);
		}
	}
	
	/**
	 * Indexes outside the list are ignored.
	 */
	public void setEnabledWithItemIndex(int index, boolean flag) {
		if (index < 0 || index >= mImageButtons.size()) {
			return;
		}
		ImageButton btn = mImageButtons.get(index);
		if (btn != null) {
			btn.setEnabled(flag);
		}
	}
	
	public void setClickableWithItemIndex(int index, boolean flag) {
		if (mClickableViewIds != null) {
			// Acts on the clickable view at that position, not on the image button.
			View view = mPopupWindow.getContentView().findViewById(mClickableViewIds[index]);
			if (view != null) {
				view.setEnabled(flag);
			}
		}
	}
	
	/**
	 * The argument is used as a view id to look up inside the popup's content.
	 */
	public View getClickableWithItemIndex(final int id) {
		View view = null;
		if (mPopupWindow != null) {
			view = mPopupWindow.getContentView().findViewById(id);
		}
		return view;
	}
	
	/**
	 * Hook for subclasses, called on the top-most selector once a selection is finished; it does
	 * nothing by default.
	 */
	protected void onUpdateParentModeSelector() {
		
	}
	
	/**
	 * An id that matches no button, such as NO_ID, sets every button to its normal drawable.
	 */
	protected void updateIcons(int selectedViewId) {
		int index=0;
		for (ImageButton btn : mImageButtons) {
			if (btn.getId() == selectedViewId) {
				btn.setBackgroundResource(mSelectedDrawableResIDs[index]);
			}
			else {
				btn.setBackgroundResource(mNormalDrawableResIDs[index]);
			}
			++index;
		}
	}
	
	// Copies the selected item of the given selector into each ancestor, then notifies the top-most one.
	protected void updateParentModeSelectors(ModeSelector modeSelector) {
		ModeSelector parentModeSelector = modeSelector.mParentModeSelector;
		int sub_index = indexWithImageButtonViewIds(modeSelector.mSelectedViewId);
		ModeSelector topModeSelector = null;
		
		int index = 0;
		while (parentModeSelector != null) {
			// The slot written at each level is the ancestor's current selection, which is the
			// button that opened the child.
			index = parentModeSelector.indexWithImageButtonViewIds(parentModeSelector.mSelectedViewId);
			parentModeSelector.mValues[index] = modeSelector.mValues[sub_index];

			parentModeSelector.mNormalDrawableResIDs[index] = modeSelector.mNormalDrawableResIDs[sub_index];
			parentModeSelector.mSelectedDrawableResIDs[index] = modeSelector.mSelectedDrawableResIDs[sub_index];
			parentModeSelector.mButtonBackgroundIds[index] = modeSelector.mButtonBackgroundIds[sub_index];
			parentModeSelector.mImageButtonViewIds[index] = modeSelector.mImageButtonViewIds[sub_index];
			// The button takes the child's id, so later lookups by that id find this slot.
			parentModeSelector.mImageButtons.get(index).setId(modeSelector.mImageButtonViewIds[sub_index]);
			
			parentModeSelector.setSelectedViewId(modeSelector.mImageButtonViewIds[sub_index]);
			// Previous and current become the same id, so a later cancel keeps this pick.
			parentModeSelector.mPrevSelectedViewId = modeSelector.mSelectedViewId;

			// For example, a child pick at sub_index 1 fills the parent's slot 0, and slot 0 then
			// becomes the source for the grandparent.
			modeSelector = parentModeSelector;
			sub_index = index;
			topModeSelector = parentModeSelector;
			parentModeSelector = parentModeSelector.mParentModeSelector;
		}
		
		if (topModeSelector != null) {
			topModeSelector.onUpdateParentModeSelector();
		} 
		else {
			// With no ancestors, the hook runs on this selector.
			onUpdateParentModeSelector();
		}
	}
	
	protected void resetSelectedViewIdInbyInnerModeSelectors(ModeSelector[] modeSelectors) {

		if (modeSelectors == null)
			return;
		
		// NO_ID matches no button, so every icon goes back to normal.
		int viewId = NO_ID;
		for (ModeSelector ms: modeSelectors) {
			if (ms != null) {
				ms.mPrevSelectedViewId = NO_ID;
				ms.setSelectedViewId(viewId);
				resetSelectedViewIdInbyInnerModeSelectors(ms.mInnerModeSelector);
			}
		}
	}

	public boolean isExistInnerModeSelector(ModeSelector modeSelector, int viewId) {
		boolean ret = false;
		if (modeSelector.mInnerModeSelector != null) {
			int idx = modeSelector.indexWithImageButtonViewIds(viewId);
			// True only when viewId is one of that selector's buttons and its slot has a child.
			ret = (idx != NO_ID && modeSelector.mInnerModeSelector[idx] != null) ? true : false;
		}
		return ret;
	}
	
	/**
	 * Linear search that returns the first matching position, or -1.
	 */
	protected int indexWithClickableViewIds(int viewId) {
		
		int index=0;
		for (int id : mClickableViewIds) {
			if (id == viewId)
				return index;
			++index;
		}
		return -1;
	}
	
	protected int indexWithImageButtonViewIds(int viewId) {
		int index=0;
		for (int id : mImageButtonViewIds) {
			if (id == viewId)
				return index;
			++index;
		}
		return -1;
	}
	
	/**
	 * Returns the button id at the first index whose value matches.
	 */
	protected int imageButtonViewIdFromValue(int value) {
		int ret = NO_ID;
		if (mValues != null) {
			int index=0;
			for (int cur : mValues) {
				if (cur == value) {
					return mImageButtonViewIds[index];
				}
				++index;
			}
		}
		return ret;
	}
}
