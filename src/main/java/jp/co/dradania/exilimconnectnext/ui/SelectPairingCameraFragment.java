/*
 * Shows a picker dialog that lists paired cameras by display name and reports the chosen camera's
 * address to a listener set by the caller. Callers create it with newInstance, chain setters that
 * store title, message and cancel-button options in the fragment's arguments bundle, attach
 * listeners, and then call show. onCreateDialog reads those arguments back through the private
 * getters. It also styles the framework title bar so that tapping it dismisses the dialog, and
 * fills the list from the application's display name list. An item click looks up the address at
 * the same position in the application's address list.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;

public class SelectPairingCameraFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = SelectPairingCameraFragment.class.getSimpleName();

    /**
     * Title and message each have an int key for a resource id and a separate key for literal
     * text, so either kind can be given.
     */
    private static final String KEY_DIALOG_TITLE = "DIALOG_TITLE";
    private static final String KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING";
    private static final String KEY_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING";
    /**
     * The string getters return this sentinel when no text was set. onCreateDialog compares
     * against it with equals to tell an absent title or message from a given one.
     */
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
    private static final String KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON";
    /**
     * A resource id of 0 means no title or message resource was set, because Android never assigns
     * 0 to a resource.
     */
    private static final int DEFAULT_INT_VALUE        = 0;

    private ListView mListView;
    private TextView mMessage;
    private Button   mCancelButton;

    private App mApp;

    private OnItemSelectListener mOnItemSelectListener;
    private OnCancelButtonListener mOnCancelButtonListener;

    /**
     * Installs the empty arguments bundle that every setter writes to and every getter reads from.
     * If the fragment is created without it, those calls have no bundle to use.
     */
    public static SelectPairingCameraFragment newInstance() {
        SelectPairingCameraFragment fragment = new SelectPairingCameraFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void SelectPairingCameraFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style is set before super.onCreateDialog so that the dialog is built with the app
        // theme.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.fragment_select_paring_camera);

        // Looks up the framework's action bar title and up views by name. If a name is not found,
        // the id is 0 and findViewById returns null, so the null checks below skip that styling.
        final int theTitleTextViewId = getResources().getIdentifier("action_bar_title", "id", "android");
        final int theTitleImageViewId = getResources().getIdentifier("up", "id", "android");
        final TextView theTitleTextView = (TextView) dialog.findViewById(theTitleTextViewId);
        final ImageView theTitleImageView = (ImageView) dialog.findViewById(theTitleImageViewId);
        final int theActionBarBackgroundColor = getResources().getColor(R.color.primary_material_light);
        final TypedValue theActionBarSizeValue = new TypedValue();
        final int theActionBarSize;
        // Converts the theme's action bar height to pixels; for example, 56dp at density 3.0 gives
        // 168px. If the attribute does not resolve, the height is 0 and the minimum-height calls
        // have no effect.
        if (getActivity().getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, theActionBarSizeValue, true)) {
            theActionBarSize = TypedValue.complexToDimensionPixelSize(theActionBarSizeValue.data, getResources().getDisplayMetrics());
        }
        else {
            theActionBarSize = 0;
        }
        if (theTitleImageView != null) {
            theTitleImageView.setMinimumHeight(theActionBarSize);
            theTitleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            // Any touch gives both title views the action bar background color. Returning false
            // leaves the event unconsumed, so the click listener still fires and dismisses the
            // dialog.
            theTitleImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (theTitleTextView != null) {
                        theTitleTextView.setBackgroundColor(theActionBarBackgroundColor);
                    }
                    theTitleImageView.setBackgroundColor(theActionBarBackgroundColor);
                    return false;
                }
            });
        }

        if (theTitleTextView != null) {
            // The padding is in pixels. Together with vertical centering, it keeps the title text
            // aligned within the action bar height set on the next line.
            theTitleTextView.setPadding(0, 0, 50, 0);
            theTitleTextView.setMinHeight(theActionBarSize);
            theTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
            theTitleTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            theTitleTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    theTitleTextView.setBackgroundColor(theActionBarBackgroundColor);
                    if (theTitleImageView != null) {
                        theTitleImageView.setBackgroundColor(theActionBarBackgroundColor);
                    }
                    return false;
                }
            });
        }
        mMessage = (TextView) dialog.findViewById(R.id.message_label);
        mListView = (ListView) dialog.findViewById(R.id.camerasListView);
        mCancelButton = (Button)dialog.findViewById(R.id.cancelButton);

        // With the cancel button shown, back presses and outside taps no longer close the dialog.
        // It then closes only through the cancel button, the title bar or the item listener.
        if (getHasCancelButton()) {
            setCancelable(false);
            if( mCancelButton != null ){
                mCancelButton.setOnClickListener(this);
            }
        } else {
            if( mCancelButton != null ){
                mCancelButton.setVisibility(View.GONE);
            }
        }

        // A resource title is applied first and a string title after it, so when both are set the
        // string wins. The message below follows the same order.
        if( (getTitle() != DEFAULT_INT_VALUE)){
            dialog.setTitle(getTitle());
        }

        if (!(getTitleString().equals(DEFAULT_STRING_VALUE))) {
            dialog.setTitle(getTitleString());
        }

        if (getMessage() != DEFAULT_INT_VALUE) {
            mMessage.setText(getMessage());
        }

        if (!(getMessageString().equals(DEFAULT_STRING_VALUE))) {
            mMessage.setText(getMessageString());
        }

        // Each row shows a display name. onItemClick relies on the address list having the same
        // order and length, so that a position maps to the matching camera.
        mApp = App.getApp(getActivity());
        List<String> displayNames = mApp.getBleDisplayNameList();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, displayNames);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(this);
        }
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When a listener is set, the dialog stays open and the listener decides whether to
        // dismiss it. Without a listener, the click just closes the dialog. A null address list
        // passes a null address to the listener.
        if (mOnItemSelectListener != null) {
            List<String> addresses = mApp.getBleAddressList();
            String address = null;
            if (addresses != null) {
                address = addresses.get(position);
            }

            mOnItemSelectListener.onCameraSelect(this, address);
        } else {
            dismiss();
        }
    }

    /**
     * Uses the class's simple name as the fragment tag, and returns this so the call can end a
     * setter chain.
     */
    public SelectPairingCameraFragment show(Activity activity) {
        String simpleName = SelectPairingCameraFragment.class.getSimpleName();
        show(activity.getFragmentManager(), simpleName);
        return this;
    }

    public SelectPairingCameraFragment setOnItemSelectListener(OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
        return this;
    }

    public SelectPairingCameraFragment setOnCancelButtonListener(OnCancelButtonListener listener) {
        mOnCancelButtonListener = listener;
        return this;
    }

    /**
     * Each setter stores its value in the arguments bundle, which is read only in onCreateDialog.
     * The setters therefore take effect only if called before the dialog is shown.
     */
    public SelectPairingCameraFragment setTitle(int resId) {
        getArguments().putInt(KEY_DIALOG_TITLE, resId);
        return this;
    }

    public SelectPairingCameraFragment setTitle(CharSequence cs) {
        getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, cs);
        return this;
    }

    public SelectPairingCameraFragment setMessage(int resId) {
        getArguments().putInt(KEY_DIALOG_MESSAGE, resId);
        return this;
    }

    public SelectPairingCameraFragment setMessage(CharSequence cs) {
        getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, cs);
        return this;
    }

    public SelectPairingCameraFragment setHasCancelButton(boolean value) {
        getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, value);
        return this;
    }

    private int getTitle() {
        return getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }

    private CharSequence getTitleString() {
        return getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    private CharSequence getMessageString() {
        return getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    /**
     * A missing flag counts as true, so the cancel button appears unless it is turned off
     * explicitly.
     */
    private boolean getHasCancelButton() {
        return getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, true);
    }

    /**
     * Implementations receive the dialog itself so they can dismiss it once the choice is handled.
     * The address may be null.
     */
    interface OnItemSelectListener {
        void onCameraSelect(SelectPairingCameraFragment dlg, String address);
    }

    interface OnCancelButtonListener {
        void onCancelButton(SelectPairingCameraFragment dlg);
    }
}
