/*
 * Keeps the message, maximum, progress, ring value and cancel-button state in fields; each setter
 * stores its value and calls an apply method that writes it to the view only when that view
 * exists. onCreateDialog builds the views and runs all four apply methods, and onDestroyView drops
 * the view references so later setters only store. The bar and the ring share one maximum, so
 * setMax refreshes both. dismiss waits for onStart when the fragment has no manager yet, and the
 * cancel button either hands the overlay to a listener or dismisses it.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen, non-cancelable overlay shown while the MT measures and sends a swing: a progress ring
 * (its filled segments follow setImageForProgressValue), a message, a progress bar and a cancel
 * button. The views are built in code. Every setter may be called before the dialog exists; the
 * values are kept and applied when it is created. A maximum of 0 shows the bar as indeterminate.
 */
public class MTAnalysisHudFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Both the fill computation in applyImage and the drawing in ProgressRingView divide by this
     * count, so changing it changes both together.
     */
    private static final int RING_SEGMENTS = 8;

    /**
     * When a listener is set, the cancel button does not close the overlay; the listener decides
     * what to stop and when to call dismiss.
     */
    public interface OnCancelButtonListener {
        void onCancelButton(MTAnalysisHudFragment hud);
    }

    private TextView mMessageView;
    private ProgressBar mProgressBar;
    private ProgressRingView mRingView;
    private Button mCancelButton;

    private OnCancelButtonListener mOnCancelButtonListener;
    /**
     * Starts enabled; only setCancelButtonEnabled(false) disables the button.
     */
    private boolean mIsCancelButtonEnabled = true;
    private String mMessage;
    /**
     * Defaults to 0, which shows an indeterminate bar and an empty ring until setMax gives a
     * positive value.
     */
    private int mMax;
    private int mProgress;
    private int mImageProgressValue;
    /**
     * Set by dismiss when there is no fragment manager yet and consumed once in onStart.
     */
    private boolean mIsDismissPending;

    public static MTAnalysisHudFragment newInstance() {
        MTAnalysisHudFragment f = new MTAnalysisHudFragment();
        // The arguments are empty; values live only in fields, which are not saved, so a recreated
        // instance starts from the defaults.
        f.setArguments(new Bundle());
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before setContentView, so this call comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createContentView(dialog.getContext()));
        // A transparent window background plus MATCH_PARENT size leaves the root's translucent
        // fill as the only backdrop across the whole screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        // Only the cancel button or dismiss() closes the overlay.
        setCancelable(false);

        // Applies values set before the dialog existed, since the setters skipped the views while
        // they were null.
        applyMessage();
        applyProgress();
        applyImage();
        applyCancelButton();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before dismissing so a later onStart does not dismiss again.
        if (mIsDismissPending) {
            mIsDismissPending = false;
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onDestroyView() {
        // With the references null, the apply methods skip their views until the next
        // onCreateDialog builds new ones.
        mMessageView = null;
        mProgressBar = null;
        mRingView = null;
        mCancelButton = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // With a listener set, nothing is dismissed here; otherwise the button closes the overlay
        // itself.
        if (mOnCancelButtonListener != null) {
            mOnCancelButtonListener.onCancelButton(this);
        } else {
            dismiss();
        }
    }

    /**
     * Safe right after show() (before the fragment is attached) and after the activity saved its
     * state.
     */
    @Override
    public void dismiss() {
        // Before the fragment is attached, for example straight after show(), there is no manager;
        // the request is remembered and carried out in onStart.
        if (getFragmentManager() == null) {
            mIsDismissPending = true;
            return;
        }
        // dismissAllowingStateLoss does not throw when the activity has already saved its state.
        dismissAllowingStateLoss();
    }

    public void setOnCancelButtonListener(OnCancelButtonListener listener) {
        mOnCancelButtonListener = listener;
    }

    public void setCancelButtonEnabled(boolean isEnabled) {
        mIsCancelButtonEnabled = isEnabled;
        applyCancelButton();
    }

    public void setMessage(String message) {
        mMessage = message;
        applyMessage();
    }

    public void setMax(int max) {
        // One maximum serves both the bar and the ring, so both are refreshed.
        mMax = max;
        applyProgress();
        applyImage();
    }

    public void setProgress(int progress) {
        // Only the bar follows this value; the ring moves only through setImageForProgressValue.
        mProgress = progress;
        applyProgress();
    }

    /** Fills the ring in RING_SEGMENTS steps for progressValue out of the maximum. */
    public void setImageForProgressValue(int progressValue) {
        mImageProgressValue = progressValue;
        applyImage();
    }

    private void applyMessage() {
        if (mMessageView != null) {
            // A null message is shown as empty text, and a null or empty one hides the view.
            mMessageView.setText(mMessage == null ? "" : mMessage);
            mMessageView.setVisibility(mMessage == null || mMessage.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void applyProgress() {
        if (mProgressBar != null) {
            // With no positive maximum the bar only spins; the previous max and progress stay in
            // the view unchanged.
            if (mMax <= 0) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(mMax);
                // Progress is clamped to 0..max: with max 100, 130 shows as 100 and -5 as 0.
                mProgressBar.setProgress(Math.max(0, Math.min(mProgress, mMax)));
            }
        }
    }

    private void applyImage() {
        if (mRingView != null) {
            int segments = 0;
            if (mMax > 0 && mImageProgressValue > 0) {
                // Integer division rounds down: max 100 and value 40 give 320 / 100 = 3 segments,
                // value 100 gives 8, and 150 gives 12, capped to 8. The long cast keeps the
                // product from overflowing an int.
                segments = (int) Math.min(RING_SEGMENTS, (long) mImageProgressValue * RING_SEGMENTS / mMax);
            }
            mRingView.setSegments(segments);
        }
    }

    private void applyCancelButton() {
        if (mCancelButton != null) {
            mCancelButton.setEnabled(mIsCancelButtonEnabled);
        }
    }

    private View createContentView(Context context) {
        FrameLayout root = new FrameLayout(context);
        // Translucent black scrim behind the centred panel.
        root.setBackgroundColor(0xB0000000);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(context, 24);
        panel.setPadding(padding, padding, padding, padding);

        mRingView = new ProgressRingView(context);
        int ring = dp(context, 96);
        panel.addView(mRingView, new LinearLayout.LayoutParams(ring, ring));

        mMessageView = new TextView(context);
        mMessageView.setTextColor(Color.WHITE);
        mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mMessageView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(context, 16);
        panel.addView(mMessageView, messageParams);

        // The horizontal style makes a bar rather than a spinner, which the determinate mode in
        // applyProgress needs.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                dp(context, 240), ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.topMargin = dp(context, 16);
        panel.addView(mProgressBar, barParams);

        mCancelButton = new Button(context);
        mCancelButton.setText(android.R.string.cancel);
        // This fragment's onClick handles only this button, so it needs no view id check.
        mCancelButton.setOnClickListener(this);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(context, 24);
        panel.addView(mCancelButton, buttonParams);

        root.addView(panel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /**
     * Converts density-independent pixels to pixels, truncating the fraction.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Ring of RING_SEGMENTS segments; the first n are drawn filled.
     */
    private static class ProgressRingView extends View {
        private final Paint mOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mOval = new RectF();
        private int mSegments;

        ProgressRingView(Context context) {
            super(context);
            // An 8 dp stroke shared by the filled and unfilled paints.
            float stroke = 8.0f * context.getResources().getDisplayMetrics().density;
            mOnPaint.setStyle(Paint.Style.STROKE);
            mOnPaint.setStrokeWidth(stroke);
            mOnPaint.setColor(Color.WHITE);
            mOffPaint.setStyle(Paint.Style.STROKE);
            mOffPaint.setStrokeWidth(stroke);
            // Faint white for the segments that are not yet filled.
            mOffPaint.setColor(0x40FFFFFF);
        }

        void setSegments(int segments) {
            // Redraws only when the count actually changes.
            if (mSegments != segments) {
                mSegments = segments;
                invalidate();
            }
        }

        int getSegments() {
            return mSegments;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Insetting the oval by the stroke width keeps the arcs' strokes inside the view
            // bounds.
            float inset = mOnPaint.getStrokeWidth();
            mOval.set(inset, inset, getWidth() - inset, getHeight() - inset);
            // With 8 segments each slot is 45°; each arc starts 2° into its slot and spans 41°,
            // leaving a 4° gap. drawArc measures angles clockwise from 3 o'clock, so -90 starts at
            // 12 o'clock.
            float sweep = 360.0f / RING_SEGMENTS;
            for (int i = 0; i < RING_SEGMENTS; i++) {
                // Starts at 12 o'clock, clockwise, with a small gap between the segments.
                canvas.drawArc(mOval, -90.0f + i * sweep + 2.0f, sweep - 4.0f, false,
                        i < mSegments ? mOnPaint : mOffPaint);
            }
        }
    }
}
