package jp.co.dradania.exilimconnectnext.golf.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

/**
 * Small drawings for the golf result pages, drawn in code:
 * a line graph (rotation speed over the swing), a stacked bar (swing rhythm phases) and a level
 * meter (movement level 0 to 4, 2 is the ideal middle).
 */
public class GolfGraphView extends View {

    public static final int TYPE_LINE = 0;
    public static final int TYPE_STACKED_BAR = 1;
    public static final int TYPE_LEVEL = 2;

    private static final int LEVEL_COUNT = 5;
    private static final int[] BAR_COLORS = {0xFF2E7DD7, 0xFFE8A317, 0xFF4CAF50};

    private final int mType;
    private double[] mValues = new double[0];
    private int mLevel;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mRect = new RectF();

    public GolfGraphView(Context context, int type) {
        super(context);
        mType = type;
        float density = context.getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2.0f * density);
        mLinePaint.setColor(BAR_COLORS[0]);
        mFillPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mAxisPaint.setStrokeWidth(1.0f * density);
        mAxisPaint.setColor(Color.GRAY);
    }

    /** Samples of the line graph, or the phase lengths of the stacked bar. */
    public void setValues(double[] values) {
        mValues = (values == null) ? new double[0] : values.clone();
        invalidate();
    }

    public void setLevel(int level) {
        mLevel = level;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dp;
        if (mType == TYPE_LINE) {
            dp = 160;
        } else if (mType == TYPE_STACKED_BAR) {
            dp = 24;
        } else {
            dp = 12;
        }
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        switch (mType) {
            case TYPE_LINE:
                drawLine(canvas, left, top, right, bottom);
                break;
            case TYPE_STACKED_BAR:
                drawStackedBar(canvas, left, top, right, bottom);
                break;
            default:
                drawLevel(canvas, left, top, right, bottom);
                break;
        }
    }

    private void drawLine(Canvas canvas, float left, float top, float right, float bottom) {
        canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
        canvas.drawLine(left, top, left, bottom, mAxisPaint);
        if (mValues.length < 2) {
            return;
        }
        double min = 0.0;
        double max = 0.0;
        for (double v : mValues) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                continue;
            }
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (max - min <= 0.0) {
            max = min + 1.0;
        }
        if (min < 0.0) {
            float zeroY = (float) (bottom - (0.0 - min) / (max - min) * (bottom - top));
            canvas.drawLine(left, zeroY, right, zeroY, mAxisPaint);
        }
        mPath.reset();
        boolean started = false;
        for (int i = 0; i < mValues.length; i++) {
            double v = mValues[i];
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                continue;
            }
            float x = left + (right - left) * i / (mValues.length - 1);
            float y = (float) (bottom - (v - min) / (max - min) * (bottom - top));
            if (started) {
                mPath.lineTo(x, y);
            } else {
                mPath.moveTo(x, y);
                started = true;
            }
        }
        canvas.drawPath(mPath, mLinePaint);
    }

    private void drawStackedBar(Canvas canvas, float left, float top, float right, float bottom) {
        double total = 0.0;
        for (double v : mValues) {
            if (v > 0.0) {
                total += v;
            }
        }
        if (total <= 0.0) {
            mRect.set(left, top, right, bottom);
            canvas.drawRect(mRect, mAxisPaint);
            return;
        }
        float x = left;
        for (int i = 0; i < mValues.length; i++) {
            if (mValues[i] <= 0.0) {
                continue;
            }
            float w = (float) ((right - left) * mValues[i] / total);
            mFillPaint.setColor(BAR_COLORS[i % BAR_COLORS.length]);
            mRect.set(x, top, x + w, bottom);
            canvas.drawRect(mRect, mFillPaint);
            x += w;
        }
    }

    private void drawLevel(Canvas canvas, float left, float top, float right, float bottom) {
        float gap = 2.0f * getResources().getDisplayMetrics().density;
        float cell = (right - left - gap * (LEVEL_COUNT - 1)) / LEVEL_COUNT;
        for (int i = 0; i < LEVEL_COUNT; i++) {
            float x = left + i * (cell + gap);
            mRect.set(x, top, x + cell, bottom);
            if (i == mLevel) {
                // The middle level is the target range; the outer ones are the largest deviations.
                mFillPaint.setColor(i == LEVEL_COUNT / 2 ? BAR_COLORS[2] : BAR_COLORS[1]);
                canvas.drawRect(mRect, mFillPaint);
            } else {
                canvas.drawRect(mRect, mAxisPaint);
            }
        }
    }
}
