/*
 * A TextView that can draw an outline around its text. The stroke width, colour and on/off flag
 * come from the StrokeTextView styleable attributes in the XML constructors; the one-argument
 * constructor leaves the flag false. When the flag is set, onDraw first paints the normal text. It
 * then draws the text again as an outline in the stroke colour, and once more filled with the
 * current text colour, so the fill sits on top of the outline.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

public class StrokeTextView extends TextView {

	private float mStrokeWidth;
	private int mStrokeColor;
	private boolean mStrokeFlag;

	public StrokeTextView(Context context) {
		// The flag stays false here, so only the standard text is drawn.
		super(context);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// styleable indices: 0 = stroke color, 1 = stroke flag, 2 = stroke width
		TypedArray typed = context.obtainStyledAttributes(attrs,
				R.styleable.StrokeTextView);
		mStrokeWidth = typed.getDimension(
				2, 0);
		mStrokeColor = typed.getColor(
				0, 0xFF000000);
		mStrokeFlag = typed.getBoolean(
				1, false);
		// A TypedArray must be recycled after its values are read.
		typed.recycle();
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typed = context.obtainStyledAttributes(attrs,
				R.styleable.StrokeTextView, defStyle, 0);
		mStrokeWidth = typed.getDimension(
				2, 0);
		mStrokeColor = typed.getColor(
				0, 0xff000000);
		mStrokeFlag = typed.getBoolean(
				1, false);
		typed.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
		if (mStrokeFlag) {
			Paint strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setTextSize(this.getTextSize());
			strokePaint.setTextAlign(Paint.Align.LEFT);
			strokePaint.setStrokeWidth(mStrokeWidth);
			strokePaint.setColor(mStrokeColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			// Drawn at x 0 with its baseline at y equal to the text size, so 20 px text has its
			// baseline 20 px below the top, whatever the padding or gravity.
			canvas.drawText(this.getText().toString(), 0, this.getTextSize(),
					strokePaint);

			Paint textPaint = new Paint();
			textPaint.setAntiAlias(true);
			textPaint.setStrokeWidth(mStrokeWidth);
			textPaint.setTextAlign(Paint.Align.LEFT);
			textPaint.setTextSize(this.getTextSize());
			textPaint.setStyle(Paint.Style.FILL);
			// The fill is drawn over the stroke, so the outline shows only around the outside of
			// the glyphs.
			textPaint.setColor(this.getCurrentTextColor());
			canvas.drawText(this.getText().toString(), 0, this.getTextSize(),
					textPaint);
		}
	}

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public boolean isStrokeFlag() {
        return mStrokeFlag;
    }
}
