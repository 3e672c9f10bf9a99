package jp.co.dradania.exilimconnectnext.camera.liveview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;

import jp.co.dradania.exilimconnectnext.util.HandlerUtil;

/**
 * Decodes live view frames (one JPEG each) and draws them aspect-fit, centred, on the current
 * surface. When the frame size or the surface size changes, the callback gets the frame size and
 * the rectangle the frame occupies on the surface.
 */
public class FrameDrawer {
    private static final String TAG = FrameDrawer.class.getSimpleName();

    /**
     * Told about the frame size and where the frame is drawn, on the main thread.
     */
    public interface FrameAspectRatioChangedCallback {
        /**
         * @param frameSize   size of the camera frame, (0, 0, width, height)
         * @param throughRect area of the surface the frame is drawn into, in surface pixels
         */
        void onFrameAspectRatioChanged(Rect frameSize, RectF throughRect);
    }

    // === INSTANCE ===
    private final Object mSurfaceLock = new Object();
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private FrameAspectRatioChangedCallback mFrameAspectRatioChangedCallback;
    /**
     * Last frame size and surface size reported to the callback; null forces a report.
     */
    private Rect mNotifiedFrameSize;
    private RectF mNotifiedThroughRect;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

    public FrameDrawer() {
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Surface to draw on; null when the surface is gone.
     */
    public void setSurfaceHolder(SurfaceHolder surfaceHolder, int width, int height) {
        synchronized (mSurfaceLock) {
            mSurfaceHolder = surfaceHolder;
            mSurfaceWidth = width;
            mSurfaceHeight = height;
            mNotifiedFrameSize = null;
        }
    }

    /**
     * Clears the surface only if it is still the given one (an old screen's surface may be
     * destroyed after the new one was created).
     */
    public void clearSurfaceHolder(SurfaceHolder surfaceHolder) {
        synchronized (mSurfaceLock) {
            if (mSurfaceHolder == surfaceHolder) {
                mSurfaceHolder = null;
                mSurfaceWidth = 0;
                mSurfaceHeight = 0;
            }
        }
    }

    public void setFrameAspectRatioChangedCallback(FrameAspectRatioChangedCallback callback) {
        synchronized (mSurfaceLock) {
            mFrameAspectRatioChangedCallback = callback;
            // The new listener has not seen the current geometry yet.
            mNotifiedFrameSize = null;
        }
    }

    /**
     * Decodes one JPEG and draws it.
     *
     * @return true when the frame reached the surface
     */
    public boolean drawFrame(byte[] data, int offset, int length) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, offset, length, mOptions);
        } catch (Exception e) {
            Log.w(TAG, "decode failed: " + e);
            return false;
        }
        if (bitmap == null) {
            // Not a complete JPEG (e.g. a truncated datagram).
            return false;
        }
        try {
            return drawBitmap(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    private boolean drawBitmap(Bitmap bitmap) {
        synchronized (mSurfaceLock) {
            SurfaceHolder holder = mSurfaceHolder;
            if (holder == null || mSurfaceWidth <= 0 || mSurfaceHeight <= 0) {
                return false;
            }
            Rect frameSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF throughRect = fitRect(frameSize.width(), frameSize.height(), mSurfaceWidth, mSurfaceHeight);

            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                if (canvas == null) {
                    return false;
                }
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bitmap, frameSize, throughRect, mPaint);
            } catch (Exception e) {
                Log.w(TAG, "draw failed: " + e);
                return false;
            } finally {
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                        Log.w(TAG, "unlockCanvasAndPost failed: " + e);
                    }
                }
            }

            if (!frameSize.equals(mNotifiedFrameSize) || !throughRect.equals(mNotifiedThroughRect)) {
                mNotifiedFrameSize = frameSize;
                mNotifiedThroughRect = throughRect;
                notifyFrameAspectRatioChanged(new Rect(frameSize), new RectF(throughRect));
            }
            return true;
        }
    }

    private void notifyFrameAspectRatioChanged(final Rect frameSize, final RectF throughRect) {
        final FrameAspectRatioChangedCallback callback = mFrameAspectRatioChangedCallback;
        if (callback == null) {
            return;
        }
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                callback.onFrameAspectRatioChanged(frameSize, throughRect);
            }
        });
    }

    /**
     * Largest rectangle of the frame's aspect ratio that fits the surface, centred.
     */
    static RectF fitRect(int frameWidth, int frameHeight, int surfaceWidth, int surfaceHeight) {
        float scale = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
        float width = frameWidth * scale;
        float height = frameHeight * scale;
        float left = (surfaceWidth - width) / 2.0f;
        float top = (surfaceHeight - height) / 2.0f;
        return new RectF(left, top, left + width, top + height);
    }
}
