/*
 * Builds a full-window, title-less overlay on a clear background from the copying HUD layout and
 * configures it from its arguments Bundle. newInstance() supplies the Bundle, the chainable
 * setters write the message, indicator and cancel-button flags into it, and onCreateDialog reads
 * them back when the dialog is built. A tap on the cancel button, when it is shown, first notifies
 * the registered listener and then dismisses the dialog with state loss allowed.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Non-cancelable overlay shown while the motion tracker joins the camera's Wi-Fi. Create it with
 * newInstance(); the setters write into the arguments and take effect when the dialog is created.
 */
public class MTWLanWaitFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The setters and the private getters must use the same keys, so renaming one silently reverts
     * that option to its default.
     */
    private static final String KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING";
    private static final String KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON";
    private static final String KEY_SHOW_ACTIVITY_INDICATOR = "SHOW_ACTIVITY_INDICATOR";

    /**
     * Held only in a field, not in the arguments; when it is null, a cancel tap just closes the
     * dialog.
     */
    private OnCancelButtonListener mOnCancelButtonListener;

    public interface OnCancelButtonListener {
        void onCancelButton(MTWLanWaitFragment dialog);
    }

    /**
     * The empty Bundle is required: every setter and getter calls getArguments() without a null
     * check, so an instance made with the plain constructor would throw on first use.
     */
    public static MTWLanWaitFragment newInstance() {
        MTWLanWaitFragment f = new MTWLanWaitFragment();
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_copying_hud);
        // The transparent background and the full-size layout let the HUD layout alone make up the
        // whole visible window.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Only the cancel button (if any) or the owner closes it.
        setCancelable(false);

        // Each view is null-checked below, so the shared layout may lack any of them without a
        // crash.
        TextView title = (TextView) dialog.findViewById(R.id.title);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        ProgressBar activityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        if (title != null) {
            title.setVisibility(View.GONE);
        }
        if (message != null) {
            // Shows an empty text when setMessage was never called.
            message.setText(getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, ""));
        }
        // There is no progress to show; the indicator spins while waiting when asked for.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (activityIndicator != null) {
            // Defaults to visible, so the indicator shows unless setIsShowActivityIndicator(false)
            // was called.
            activityIndicator.setVisibility(getIsShowActivityIndicator() ? View.VISIBLE : View.GONE);
        }
        if (cancelButton != null) {
            // Defaults to hidden; only after setHasCancelButton(true) does the button appear and
            // send taps to onClick.
            if (getHasCancelButton()) {
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(this);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The listener runs before the dialog closes.
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(this);
        }
        // The check skips a dialog that the listener already closed, and dismissAllowingStateLoss
        // avoids an exception when the activity state has already been saved.
        if (getDialog() != null && getDialog().isShowing()) {
            dismissAllowingStateLoss();
        }
    }

    public void setOnCancelButtonListener(OnCancelButtonListener listener) {
        mOnCancelButtonListener = listener;
    }

    /**
     * Uses the simple class name as the tag, so the shown instance can be found with
     * findFragmentByTag; returns this for chaining.
     */
    public MTWLanWaitFragment show(Activity activity) {
        show(activity.getFragmentManager(), MTWLanWaitFragment.class.getSimpleName());
        return this;
    }

    /**
     * Setters only take effect when called before the dialog is created; a later call changes the
     * Bundle but not the views already shown.
     */
    public MTWLanWaitFragment setMessage(String message) {
        getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, message);
        return this;
    }

    public MTWLanWaitFragment setIsShowActivityIndicator(boolean isShowActivityIndicator) {
        getArguments().putBoolean(KEY_SHOW_ACTIVITY_INDICATOR, isShowActivityIndicator);
        return this;
    }

    public MTWLanWaitFragment setHasCancelButton(boolean hasCancelButton) {
        getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, hasCancelButton);
        return this;
    }

    private boolean getIsShowActivityIndicator() {
        return getArguments().getBoolean(KEY_SHOW_ACTIVITY_INDICATOR, true);
    }

    private boolean getHasCancelButton() {
        return getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, false);
    }
}
