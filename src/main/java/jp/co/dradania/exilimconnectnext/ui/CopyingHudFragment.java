/*
 * Shows a full-screen, non-cancelable overlay with a title, a message, either a progress bar or a
 * spinning indicator, and an optional cancel button. Callers create it with newInstance, chain the
 * setters that write title, message and flags into the arguments Bundle, then call show.
 * onCreateDialog reads those arguments back to set up the views. Once the dialog is shown,
 * setProgress, setVisibilityForActivityIndicator and setMessageAfterShow change the live views.
 * dismissAfterProgressComplete polls once per second on a Timer until the bar is full, then
 * dismisses on the UI thread; the timer is stopped on dismiss and on destroy.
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

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;

public class CopyingHudFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * Values the getters return when a key was never set; when onCreateDialog sees them it leaves
     * the layout's own text in place.
     */
    private static final int DEFAULT_INT_VALUE = 0;
    private static final String DEFAULT_STRING_VALUE = "DEFAULT_STRING_VALUE";
    /**
     * The int keys hold string resource ids and the _STRING keys hold literal text, for the same
     * two views.
     */
    private static final String KEY_DIALOG_TITLE = "DIALOG_TITLE";
    private static final String KEY_DIALOG_MESSAGE = "DIALOG_MESSAGE";
    private static final String KEY_DIALOG_TITLE_STRING = "DIALOG_TITLE_STRING";
    private static final String KEY_DIALOG_MESSAGE_STRING = "DIALOG_MESSAGE_STRING";
    private static final String KEY_HAS_CANCEL_BUTTON = "HAS_CANCEL_BUTTON";
    private static final String KEY_SHOW_ACTIVITY_INDICATOR = "SHOW_ACTIVITY_INDICATOR";


    private TextView mTitle;
    private TextView mMessage;
    private ProgressBar mProgressBar;
    private ProgressBar mActivityIndicator;
    private Button mCancelButton;

    /**
     * Called from onClick before the dialog dismisses itself; it may stay null.
     */
    private OnCancelButtonListener mOnCancelButtonListener;
    /**
     * Non-null only while a poll started by dismissAfterProgressComplete is live;
     * cancelDismissTimer sets it back to null.
     */
    private Timer mDismissTimer;

    /**
     * Attaches an empty Bundle so that the setters, which write through getArguments(), have a map
     * to fill before show.
     */
    public static CopyingHudFragment newInstance() {
        CopyingHudFragment f = new CopyingHudFragment();

        Bundle arguments = new Bundle();
        f.setArguments(arguments);

        return f;
    }

    /**
     * Takes the dialog from super and removes its title bar. It makes the window transparent and
     * full-screen, and setCancelable(false) stops back-press and outside touches from closing it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_copying_hud);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        setCancelable(false);

        // Only the cancel button is null-checked below; the other four views are used directly.
        mTitle = (TextView) dialog.findViewById(R.id.title);
        mMessage = (TextView) dialog.findViewById(R.id.message);
        mProgressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        mActivityIndicator = (ProgressBar) dialog.findViewById(R.id.activityIndicator);
        mCancelButton = (Button) dialog.findViewById(R.id.cancelButton);

        // A hidden cancel button is set to GONE so it takes no layout space; a shown one sends its
        // clicks to onClick.
        if (getHasCancelButton()) {
            if (mCancelButton != null) {
                mCancelButton.setOnClickListener(this);
            }
        } else {
            if (mCancelButton != null) {
                mCancelButton.setVisibility(View.GONE);
            }
        }

        // The max is 1000 and setProgress multiplies by 10, so callers pass a percentage: 50.0f
        // becomes 500 of 1000.
        mProgressBar.setMax((int) (1.0f * 1000));
        // setProgress(0) makes the bar visible first, and the next line may then hide it in favour
        // of the indicator, so this order matters.
        setProgress(0.0f);
        setVisibilityForActivityIndicator(getIsShowActivityIndicator());

        // A literal string wins over a resource id because it is applied second. If both
        // setTitle(R.string.x) and setTitle("Copying") were called, the title shows Copying.
        if (getTitle() != DEFAULT_INT_VALUE) {
            mTitle.setText(getTitle());
        }
        if (!(getTitleString().equals(DEFAULT_STRING_VALUE))) {
            mTitle.setText(getTitleString());
        }
        if (getMessage() != DEFAULT_INT_VALUE) {
            mMessage.setText(getMessage());
        }
        if (!(getMessageString().equals(DEFAULT_STRING_VALUE))) {
            mMessage.setText(getMessageString());
        }

        return dialog;
    }

    /**
     * Notifies the listener first, then dismisses, which also stops any dismiss timer.
     */
    @Override
    public void onClick(View v) {
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(this);
        }
        dismiss();
    }

    public void setOnCancelButtonListener(
            OnCancelButtonListener onCancelButtonListener) {
        mOnCancelButtonListener = onCancelButtonListener;
    }

    /**
     * Uses the class's simple name as the fragment tag and returns this, so it can end a chain of
     * setters.
     */
    public CopyingHudFragment show(Activity activity) {
        String tag = CopyingHudFragment.class.getSimpleName();
        show(activity.getFragmentManager(), tag);
        return this;
    }

    /**
     * Returns early if the views are not built yet or the bar is hidden, for example while the
     * indicator is shown. Otherwise it restarts the poll, which runs at once and then every 1000
     * ms on the Timer's background thread.
     */
    public void dismissAfterProgressComplete(final Activity inActivity) {
        if (mProgressBar == null) {
            return;
        }
        if (!(mProgressBar.isShown())) {
            return;
        }
        cancelDismissTimer();
        mDismissTimer = new Timer();
        mDismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once progress reaches max, the task cancels itself and hands dismiss to the UI
                // thread, since dialog calls must run there.
                if (mProgressBar.getProgress() >= mProgressBar.getMax()) {
                    cancel();
                    inActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            }

        }, 0, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelDismissTimer();
    }

    /**
     * Overridden so that every dismiss path, including onClick and the timer, also stops the poll.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        cancelDismissTimer();
    }

    private void cancelDismissTimer() {
        if (mDismissTimer != null) {
            mDismissTimer.cancel();
            mDismissTimer = null;
        }
    }

    /**
     * The setters write only to the arguments, so they take effect when onCreateDialog runs; after
     * show, use setMessageAfterShow or setProgress.
     */
    public CopyingHudFragment setTitle(int title) {
        getArguments().putInt(KEY_DIALOG_TITLE, title);
        return this;
    }

    public CopyingHudFragment setMessage(int message) {
        getArguments().putInt(KEY_DIALOG_MESSAGE, message);
        return this;
    }

    /**
     * Multiplies by 10 and truncates to reach the 0-1000 scale. A negative value hides the bar,
     * and zero or more shows it. Calls made before the dialog exists are ignored.
     */
    public void setProgress(float progress) {
        if (mProgressBar != null) {
            mProgressBar.setProgress((int) (progress * 10));
            mProgressBar.setVisibility(progress >= 0.0f ? View.VISIBLE
                    : View.GONE);
        }
    }

    /**
     * Shows exactly one of the two: true shows the spinner and hides the bar, false does the
     * opposite.
     */
    public void setVisibilityForActivityIndicator(boolean isShowActivityIndicator) {
        if (mActivityIndicator != null) {
            mActivityIndicator.setVisibility(isShowActivityIndicator ? View.VISIBLE
                    : View.GONE);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isShowActivityIndicator ? View.GONE
                    : View.VISIBLE);
        }
    }

    /**
     * Changes the live view but not the arguments, so the text is lost if the dialog is built
     * again.
     */
    public void setMessageAfterShow(CharSequence messageString) {
        if (mMessage != null) {
            mMessage.setText(messageString);
        }
    }



    private int getTitle() {
        return getArguments().getInt(KEY_DIALOG_TITLE, DEFAULT_INT_VALUE);
    }

    public CopyingHudFragment setTitle(CharSequence title) {
        getArguments().putCharSequence(KEY_DIALOG_TITLE_STRING, title);
        return this;
    }

    private CharSequence getTitleString() {
        return getArguments().getCharSequence(KEY_DIALOG_TITLE_STRING, DEFAULT_STRING_VALUE);
    }

    private int getMessage() {
        return getArguments().getInt(KEY_DIALOG_MESSAGE, DEFAULT_INT_VALUE);
    }

    public CopyingHudFragment setMessage(CharSequence message) {
        getArguments().putCharSequence(KEY_DIALOG_MESSAGE_STRING, message);
        return this;
    }

    private CharSequence getMessageString() {
        return getArguments().getCharSequence(KEY_DIALOG_MESSAGE_STRING, DEFAULT_STRING_VALUE);
    }

    /**
     * Defaults to true, so the cancel button shows unless setHasCancelButton(false) was called.
     */
    private boolean getHasCancelButton() {
        return getArguments().getBoolean(KEY_HAS_CANCEL_BUTTON, true);
    }

    public CopyingHudFragment setHasCancelButton(boolean hasCancelButton) {
        getArguments().putBoolean(KEY_HAS_CANCEL_BUTTON, hasCancelButton);
        return this;
    }

    /**
     * Defaults to false, so the progress bar rather than the spinner is shown.
     */
    private boolean getIsShowActivityIndicator() {
        return getArguments().getBoolean(KEY_SHOW_ACTIVITY_INDICATOR, false);
    }

    public CopyingHudFragment setIsShowActivityIndicator(boolean isShowActivityIndicator) {
        getArguments().putBoolean(KEY_SHOW_ACTIVITY_INDICATOR, isShowActivityIndicator);
        return this;
    }

    public void CopyingHudFragment() {}

    /**
     * Called with this fragment when the user taps cancel, just before the dialog is dismissed.
     */
    interface OnCancelButtonListener {
        void onCancelButton(CopyingHudFragment fragment);
    }

}
