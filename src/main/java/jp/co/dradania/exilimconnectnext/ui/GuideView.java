package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.dradania.exilimconnectnext.camera.params.RecMode;

/**
 * Overlay drawn on the live image for golf shooting: alignment lines and/or a human silhouette
 * inside the through rect (the area of the live image). The shapes depend on the golf rec mode
 * (backward = down-the-line view, front = face-on view, front short = face-on, closer framing)
 * and are mirrored for left-handed players and for a mirrored live image. Nothing is drawn when
 * both guides are hidden or before the through rect is known.
 */
public class GuideView extends View {

    private static final int LINE_COLOR = Color.argb(0xC0, 0xFF, 0xFF, 0x00);
    private static final int FORM_COLOR = Color.argb(0xB0, 0xFF, 0xFF, 0xFF);

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFormPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private RectF mThroughRect;
    private RecMode mRecMode = RecMode.NONE;
    private boolean mLineGuideVisible;
    private boolean mHumanFormGuideVisible;
    private boolean mLefty;
    private boolean mMirror;

    public GuideView(Context context) {
        this(context, null);
    }

    public GuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;
        mLinePaint.setColor(LINE_COLOR);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2.0f * density);
        mLinePaint.setPathEffect(new DashPathEffect(new float[]{8.0f * density, 4.0f * density}, 0));

        mFormPaint.setColor(FORM_COLOR);
        mFormPaint.setStyle(Paint.Style.STROKE);
        mFormPaint.setStrokeWidth(2.5f * density);
        mFormPaint.setStrokeJoin(Paint.Join.ROUND);
        mFormPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param throughRect area of the live image in this view's coordinates; null before the first
     *                    frame (nothing is drawn then).
     */
    public void setThroughRect(RectF throughRect) {
        mThroughRect = (throughRect != null) ? new RectF(throughRect) : null;
    }

    public void setRecMode(RecMode recMode) {
        mRecMode = (recMode != null) ? recMode : RecMode.NONE;
    }

    public void setLineGuideVisibility(boolean visible) {
        mLineGuideVisible = visible;
    }

    public void setHumanFormGuideVisibility(boolean visible) {
        mHumanFormGuideVisible = visible;
    }

    public void setLefty(boolean lefty) {
        mLefty = lefty;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final RectF r = mThroughRect;
        if (r == null || r.width() <= 0 || r.height() <= 0) {
            return;
        }
        if (!mLineGuideVisible && !mHumanFormGuideVisible) {
            return;
        }

        canvas.save();
        canvas.clipRect(r);
        // Shapes are laid out for a right-handed player; a lefty or a mirrored image flips them
        // (both together cancel out).
        if (mLefty ^ mMirror) {
            canvas.scale(-1.0f, 1.0f, r.centerX(), r.centerY());
        }

        final boolean backward = isBackward(mRecMode);
        final float scale = isShort(mRecMode) ? 1.25f : 1.0f;

        if (mLineGuideVisible) {
            if (backward) {
                drawBackwardLines(canvas, r);
            } else {
                drawFrontLines(canvas, r, scale);
            }
        }
        if (mHumanFormGuideVisible) {
            if (backward) {
                drawBackwardForm(canvas, r);
            } else {
                drawFrontForm(canvas, r, scale);
            }
        }
        canvas.restore();
    }

    private static boolean isBackward(RecMode recMode) {
        return recMode == RecMode.GOLF_IB || recMode == RecMode.GOLF_OB;
    }

    private static boolean isShort(RecMode recMode) {
        return recMode == RecMode.GOLF_IF2 || recMode == RecMode.GOLF_OF2;
    }

    private static float x(RectF r, float fx) {
        return r.left + r.width() * fx;
    }

    private static float y(RectF r, float fy) {
        return r.top + r.height() * fy;
    }

    /**
     * Face-on view: head line, stance lines either side of the body centre, ball line.
     */
    private void drawFrontLines(Canvas canvas, RectF r, float scale) {
        final float half = 0.12f * scale;
        // vertical centre of the body
        canvas.drawLine(x(r, 0.5f), y(r, 0.05f), x(r, 0.5f), y(r, 0.95f), mLinePaint);
        // stance width
        canvas.drawLine(x(r, 0.5f - half), y(r, 0.35f), x(r, 0.5f - half), y(r, 0.95f), mLinePaint);
        canvas.drawLine(x(r, 0.5f + half), y(r, 0.35f), x(r, 0.5f + half), y(r, 0.95f), mLinePaint);
        // head height
        final float headY = Math.max(0.05f, 0.5f - 0.33f * scale);
        canvas.drawLine(x(r, 0.5f - 2 * half), y(r, headY), x(r, 0.5f + 2 * half), y(r, headY), mLinePaint);
        // ground line
        canvas.drawLine(x(r, 0.1f), y(r, 0.9f), x(r, 0.9f), y(r, 0.9f), mLinePaint);
    }

    /**
     * Down-the-line view: shaft plane from the ball through the hands, hip line, ground line.
     */
    private void drawBackwardLines(Canvas canvas, RectF r) {
        // shaft plane: from the ball (lower right) up through the address hands
        canvas.drawLine(x(r, 0.72f), y(r, 0.9f), x(r, 0.22f), y(r, 0.12f), mLinePaint);
        // hip (rear) line
        canvas.drawLine(x(r, 0.36f), y(r, 0.25f), x(r, 0.36f), y(r, 0.9f), mLinePaint);
        // head line
        canvas.drawLine(x(r, 0.3f), y(r, 0.2f), x(r, 0.7f), y(r, 0.2f), mLinePaint);
        // ground / target line
        canvas.drawLine(x(r, 0.05f), y(r, 0.9f), x(r, 0.95f), y(r, 0.9f), mLinePaint);
    }

    /**
     * Face-on address silhouette, centred.
     */
    private void drawFrontForm(Canvas canvas, RectF r, float scale) {
        final float cx = x(r, 0.5f);
        final float h = r.height() * 0.8f * scale;
        final float top = y(r, 0.9f) - h;
        final float unit = h / 8.0f; // head height

        // head
        canvas.drawCircle(cx, top + unit * 0.5f, unit * 0.5f, mFormPaint);

        mPath.reset();
        // shoulders and torso
        mPath.moveTo(cx - unit * 1.0f, top + unit * 1.5f);
        mPath.lineTo(cx + unit * 1.0f, top + unit * 1.5f);
        mPath.lineTo(cx + unit * 0.7f, top + unit * 4.0f);
        mPath.lineTo(cx - unit * 0.7f, top + unit * 4.0f);
        mPath.close();
        // arms hanging to the hands in front of the body
        mPath.moveTo(cx - unit * 1.0f, top + unit * 1.5f);
        mPath.lineTo(cx - unit * 0.15f, top + unit * 4.0f);
        mPath.moveTo(cx + unit * 1.0f, top + unit * 1.5f);
        mPath.lineTo(cx + unit * 0.15f, top + unit * 4.0f);
        // legs, slightly wider than the shoulders
        mPath.moveTo(cx - unit * 0.5f, top + unit * 4.0f);
        mPath.lineTo(cx - unit * 1.0f, top + unit * 8.0f);
        mPath.moveTo(cx + unit * 0.5f, top + unit * 4.0f);
        mPath.lineTo(cx + unit * 1.0f, top + unit * 8.0f);
        // club down to the ball
        mPath.moveTo(cx, top + unit * 4.0f);
        mPath.lineTo(cx - unit * 0.3f, top + unit * 8.0f);
        canvas.drawPath(mPath, mFormPaint);
    }

    /**
     * Down-the-line address silhouette: bent forward from the hips, facing the ball (right).
     */
    private void drawBackwardForm(Canvas canvas, RectF r) {
        final float h = r.height() * 0.8f;
        final float ground = y(r, 0.9f);
        final float unit = h / 8.0f;
        final float hipX = x(r, 0.38f);
        final float hipY = ground - unit * 4.0f;
        final float shoulderX = hipX + unit * 1.6f;
        final float shoulderY = hipY - unit * 2.6f;

        // head, in front of the shoulders
        canvas.drawCircle(shoulderX + unit * 0.5f, shoulderY - unit * 0.4f, unit * 0.5f, mFormPaint);

        mPath.reset();
        // back
        mPath.moveTo(hipX, hipY);
        mPath.lineTo(shoulderX, shoulderY);
        // arms hanging down to the hands
        final float handX = shoulderX + unit * 0.2f;
        final float handY = hipY + unit * 0.3f;
        mPath.moveTo(shoulderX, shoulderY);
        mPath.lineTo(handX, handY);
        // legs with flexed knees
        mPath.moveTo(hipX, hipY);
        mPath.lineTo(hipX + unit * 0.7f, hipY + unit * 2.0f);
        mPath.lineTo(hipX + unit * 0.4f, ground);
        // club to the ball
        mPath.moveTo(handX, handY);
        mPath.lineTo(x(r, 0.72f), ground);
        canvas.drawPath(mPath, mFormPaint);
    }
}
