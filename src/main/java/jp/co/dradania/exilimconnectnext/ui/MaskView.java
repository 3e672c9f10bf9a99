package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Translucent mask over everything outside the through rect (the live image area), so the area
 * that will be recorded stands out.
 */
public class MaskView extends View {

    private static final int MASK_COLOR = Color.argb(0x99, 0x00, 0x00, 0x00);

    private final Paint mPaint = new Paint();
    private RectF mThroughRect;

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(MASK_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param throughRect area left clear, in this view's coordinates; null masks nothing.
     */
    public void setThroughRect(RectF throughRect) {
        mThroughRect = (throughRect != null) ? new RectF(throughRect) : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final RectF r = mThroughRect;
        if (r == null) {
            return;
        }
        final float w = getWidth();
        final float h = getHeight();
        // top, bottom, left and right bands around the rect
        canvas.drawRect(0, 0, w, Math.max(0, r.top), mPaint);
        canvas.drawRect(0, Math.min(h, r.bottom), w, h, mPaint);
        canvas.drawRect(0, Math.max(0, r.top), Math.max(0, r.left), Math.min(h, r.bottom), mPaint);
        canvas.drawRect(Math.min(w, r.right), Math.max(0, r.top), w, Math.min(h, r.bottom), mPaint);
    }
}
