/*
 * Keeps a single-line label inside its width by stepping the pixel text size down from the size it
 * was created with. It re-measures on every text change and every width change. Both callbacks go
 * through one shrink routine that measures with a private copy of the view's paint, so trial sizes
 * never touch what is drawn.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line TextView that lowers its text size until the text fits its width. The size from
 * the layout is the upper limit.
 */
public class AutoshrinkTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 6.0f;

    /**
     * Pixel size read once in the constructor. Every pass starts from it, so text that shrank can
     * grow back when the width or the text allows.
     */
    private float mMaxTextSize;
    private final Paint mMeasurePaint = new Paint();

    public AutoshrinkTextView(Context context) {
        this(context, null);
    }

    public AutoshrinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoshrinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            shrinkToFit(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        shrinkToFit(getWidth());
    }

    private void shrinkToFit(int viewWidth) {
        if (mMaxTextSize <= 0) {
            // called from the super constructor, before the fields are set
            return;
        }
        // Width left for glyphs after padding and compound drawables. Zero or less skips the pass,
        // as before the first layout when getWidth() is 0.
        final int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return;
        }
        final String text = getText() == null ? "" : getText().toString();
        final float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());

        float size = mMaxTextSize;
        mMeasurePaint.set(getPaint());
        mMeasurePaint.setTextSize(size);
        // Steps down 1px at a time. With a 20px maximum and a 12px floor, text too wide at 20 is
        // tried at 19, 18 and so on, stopping at the first size that fits or at the floor even if
        // it still overflows.
        while (size > minSize && mMeasurePaint.measureText(text) > available) {
            size -= 1.0f;
            mMeasurePaint.setTextSize(size);
        }
        if (getTextSize() != size) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
