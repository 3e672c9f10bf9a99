package jp.dradania.box3dtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Comparator;

/**
 * View showing the motion tracker's waist as a 3D box, for layouts (inflated with
 * (Context, AttributeSet)). It wraps {@link GLBox3DTool}, the OpenGL renderer of the native
 * "box-lib" library, on a GLSurfaceView. When that library cannot be loaded the box is drawn in
 * Java on a Canvas instead, with the same settings.
 * <p>
 * Angles (RodriguesRotationWithTranslation) are radians about X (forward tilt), Y (rotation about
 * the vertical) and Z (side tilt), applied as R = Ry * Rx * Rz; the box's X axis points to the
 * golfer's left, Y up and Z to the golfer's front. The call with (1, 0, 0, 0, 0, 0) puts the box back
 * to its starting orientation.
 * <p>
 * OnBoxInitFinished is called on the main thread once the view has been laid out (the renderer
 * accepts settings from then on), or soon after SetOnBox3DToolListener when that has already
 * happened.
 */
public class Box3DTool extends FrameLayout {

    private static final String TAG = Box3DTool.class.getSimpleName();

    /** Direction the box is viewed from. The ordinal is the renderer's view type. */
    public enum ViewType {
        FRONTDIR,
        LEFTDIR,
        RIGHTDIR,
        TOPDIR
    }

    /** Colouring of the box. The ordinal is the renderer's box type. */
    public enum BoxType {
        WHITEBOX,
        BLACKBOX,
        COLORBOX
    }

    public interface OnBox3DToolListener {
        void OnBoxInitFinished();

        void OnBoxImageFinished();
    }

    /** null until checked; whether GLBox3DTool (and its native library) could be loaded. */
    private static Boolean sNativeAvailable;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GLSurfaceView mGLSurfaceView;
    private GLBox3DTool mGLBox3DTool;
    private BoxCanvasView mCanvasView;

    private OnBox3DToolListener mListener;
    private boolean mIsReady;
    private boolean mIsBoxVisible = true;

    private ViewType mViewType = ViewType.FRONTDIR;
    private BoxType mBoxType = BoxType.WHITEBOX;
    private boolean mIsFullMode;
    private final float[] mPose = new float[6];

    public Box3DTool(Context context) {
        super(context);
        init(context);
    }

    public Box3DTool(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Box3DTool(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (!isInEditMode() && isNativeAvailable()) {
            BoxGLSurfaceView glView = new BoxGLSurfaceView(context);
            mGLSurfaceView = glView;
            addView(mGLSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mGLBox3DTool = new GLBox3DTool(mGLSurfaceView);
            glView.mRenderer = mGLBox3DTool;
            mGLBox3DTool.SetOnBox3DImageCompleteListener(new GLBox3DTool.OnBox3DImageCompleteListener() {
                @Override
                public void OnBox3DImageComplete() {
                    // Called on the GL thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.OnBoxImageFinished();
                            }
                        }
                    });
                }
            });
        } else {
            mCanvasView = new BoxCanvasView(context);
            addView(mCanvasView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private static synchronized boolean isNativeAvailable() {
        if (sNativeAvailable == null) {
            try {
                // Runs GLBox3DTool's static initializer, which loads the native library.
                Class.forName(GLBox3DTool.class.getName(), true, Box3DTool.class.getClassLoader());
                sNativeAvailable = true;
            } catch (LinkageError | ClassNotFoundException e) {
                Log.w(TAG, "box-lib not available, drawing in Java: " + e);
                sNativeAvailable = false;
            }
        }
        return sNativeAvailable;
    }

    // ---- listener ----

    public void SetOnBox3DToolListener(OnBox3DToolListener listener) {
        mListener = listener;
        if (mIsReady) {
            postInitFinished();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!mIsReady && w > 0 && h > 0) {
            mIsReady = true;
            postInitFinished();
        }
    }

    private void postInitFinished() {
        final OnBox3DToolListener listener = mListener;
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A listener replaced in the meantime gets its own call.
                if (mListener == listener) {
                    listener.OnBoxInitFinished();
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacksAndMessages(null);
        mIsReady = false;
        super.onDetachedFromWindow();
    }

    // ---- settings ----

    public void setBoxVisibility(boolean isVisible) {
        mIsBoxVisible = isVisible;
        // INVISIBLE (not GONE) keeps the view in the layout, so it still gets its size.
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        if (mGLBox3DTool != null) {
            mGLBox3DTool.setBoxShow(isVisible);
        } else if (mCanvasView != null) {
            mCanvasView.invalidate();
        }
    }

    public boolean isBoxVisible() {
        return mIsBoxVisible;
    }

    public void ChangeBoxType(BoxType type) {
        mBoxType = (type == null) ? BoxType.WHITEBOX : type;
        if (mGLBox3DTool != null) {
            mGLBox3DTool.ChangeBoxType(mBoxType.ordinal());
            mGLSurfaceView.requestRender();
        } else if (mCanvasView != null) {
            mCanvasView.invalidate();
        }
    }

    public void SetViewType(ViewType type) {
        mViewType = (type == null) ? ViewType.FRONTDIR : type;
        if (mGLBox3DTool != null) {
            mGLBox3DTool.SetViewType(mViewType.ordinal());
            mGLSurfaceView.requestRender();
        } else if (mCanvasView != null) {
            mCanvasView.invalidate();
        }
    }

    /** Full mode draws the box large, filling the view; otherwise it is drawn small. */
    public void SetFullMode(boolean isFull) {
        mIsFullMode = isFull;
        if (mGLBox3DTool != null) {
            mGLBox3DTool.SetFullMode(isFull);
            mGLSurfaceView.requestRender();
        } else if (mCanvasView != null) {
            mCanvasView.invalidate();
        }
    }

    public void RodriguesRotationWithTranslation(float rotationX, float rotationY, float rotationZ, float x, float y, float z) {
        if (mGLBox3DTool != null) {
            // The native renderer takes the values as they are.
            mGLBox3DTool.RodriguesRotationWithTranslation(rotationX, rotationY, rotationZ, x, y, z);
        }
        boolean isReset = rotationX == 1.0f && rotationY == 0.0f && rotationZ == 0.0f
                && x == 0.0f && y == 0.0f && z == 0.0f;
        synchronized (mPose) {
            if (isReset) {
                Arrays.fill(mPose, 0.0f);
            } else {
                mPose[0] = rotationX;
                mPose[1] = rotationY;
                mPose[2] = rotationZ;
                mPose[3] = x;
                mPose[4] = y;
                mPose[5] = z;
            }
        }
        if (mCanvasView != null) {
            // May be called off the main thread.
            mCanvasView.postInvalidate();
        }
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public BoxType getBoxType() {
        return mBoxType;
    }

    public boolean isFullMode() {
        return mIsFullMode;
    }

    /** Copy of the current pose: rotation X, Y, Z (radians) and translation X, Y, Z. */
    public float[] getPose() {
        synchronized (mPose) {
            return mPose.clone();
        }
    }

    /**
     * Frees the renderer's native state while its GL context still exists: the event queued before
     * the surface goes runs on the GL thread ahead of the surface loss. onSurfaceCreated initializes
     * the state again when a new surface comes.
     */
    private static class BoxGLSurfaceView extends GLSurfaceView {
        GLBox3DTool mRenderer;

        BoxGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            final GLBox3DTool renderer = mRenderer;
            if (renderer != null) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.RemoveGL();
                    }
                });
            }
            super.surfaceDestroyed(holder);
        }
    }

    // ---- Java renderer ----

    /**
     * Draws the box with a simple perspective projection and painter's algorithm. The box is wider
     * (X) than high (Y) and deep (Z), like a waist; its front face (+Z) is marked.
     */
    private class BoxCanvasView extends View {

        private static final float HALF_W = 1.0f;
        private static final float HALF_H = 0.5f;
        private static final float HALF_D = 0.35f;
        private static final float EYE_DISTANCE = 6.0f;

        /** Corners of the box as signs of the half sizes (X, Y, Z). */
        private final int[][] CORNER_SIGNS = {
                {-1, -1, -1}, {1, -1, -1}, {1, 1, -1}, {-1, 1, -1},
                {-1, -1, 1}, {1, -1, 1}, {1, 1, 1}, {-1, 1, 1},
        };
        /** Corner indices of the six faces, in order around each face. */
        private final int[][] FACES = {
                {4, 5, 6, 7}, // +Z front
                {1, 0, 3, 2}, // -Z back
                {5, 1, 2, 6}, // +X left side of the golfer
                {0, 4, 7, 3}, // -X right side of the golfer
                {7, 6, 2, 3}, // +Y top
                {0, 1, 5, 4}, // -Y bottom
        };
        private final float[][] FACE_NORMALS = {
                {0, 0, 1}, {0, 0, -1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
        };
        private final int[] COLOR_FACES = {
                0xFFFFD200, 0xFF8A6D00, 0xFFE84C3D, 0xFF2E86DE, 0xFF27AE60, 0xFF6C5CE7,
        };

        private final float[][] mCorners = new float[8][3];
        private final float[][] mProjected = new float[8][3];
        private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mEdgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        BoxCanvasView(Context context) {
            super(context);
            mFacePaint.setStyle(Paint.Style.FILL);
            mEdgePaint.setStyle(Paint.Style.STROKE);
            mEdgePaint.setStrokeWidth(2.0f * context.getResources().getDisplayMetrics().density);
            mEdgePaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!mIsBoxVisible || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            float[] pose = getPose();
            float[][] r = rotation(pose[0], pose[1], pose[2]);

            // Box corners in the box frame, rotated and moved into the world.
            for (int i = 0; i < 8; i++) {
                float[] w = apply(r, CORNER_SIGNS[i][0] * HALF_W, CORNER_SIGNS[i][1] * HALF_H, CORNER_SIGNS[i][2] * HALF_D);
                mCorners[i][0] = w[0] + pose[3];
                mCorners[i][1] = w[1] + pose[4];
                mCorners[i][2] = w[2] + pose[5];
            }

            float size = Math.min(getWidth(), getHeight()) * (mIsFullMode ? 0.30f : 0.18f);
            float cx = getWidth() / 2.0f;
            float cy = getHeight() / 2.0f;
            for (int i = 0; i < 8; i++) {
                float[] v = toView(mCorners[i]);
                float scale = EYE_DISTANCE / (EYE_DISTANCE - v[2]);
                mProjected[i][0] = cx + v[0] * scale * size;
                mProjected[i][1] = cy - v[1] * scale * size;
                mProjected[i][2] = v[2];
            }

            // Farthest faces first.
            Integer[] order = {0, 1, 2, 3, 4, 5};
            final float[] depth = new float[6];
            for (int f = 0; f < 6; f++) {
                float sum = 0.0f;
                for (int c : FACES[f]) {
                    sum += mProjected[c][2];
                }
                depth[f] = sum / 4.0f;
            }
            Arrays.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    return Float.compare(depth[a], depth[b]);
                }
            });

            for (int f : order) {
                float[] n = toView(apply(r, FACE_NORMALS[f][0], FACE_NORMALS[f][1], FACE_NORMALS[f][2]));
                if (n[2] <= 0.0f) {
                    // Faces turned away are hidden by the others.
                    continue;
                }
                mPath.reset();
                int[] face = FACES[f];
                mPath.moveTo(mProjected[face[0]][0], mProjected[face[0]][1]);
                for (int k = 1; k < face.length; k++) {
                    mPath.lineTo(mProjected[face[k]][0], mProjected[face[k]][1]);
                }
                mPath.close();
                mFacePaint.setColor(shade(faceColor(f), 0.55f + 0.45f * n[2]));
                canvas.drawPath(mPath, mFacePaint);
                mEdgePaint.setColor(edgeColor());
                canvas.drawPath(mPath, mEdgePaint);
            }
        }

        private int faceColor(int face) {
            switch (mBoxType) {
                case BLACKBOX:
                    return face == 0 ? 0xFF404040 : 0xFF1A1A1A;
                case COLORBOX:
                    return COLOR_FACES[face];
                case WHITEBOX:
                default:
                    return face == 0 ? 0xFFFFFFFF : 0xFFE6E6E6;
            }
        }

        private int edgeColor() {
            return mBoxType == BoxType.BLACKBOX ? 0xFFBDBDBD : 0xFF424242;
        }

        /** World (X left, Y up, Z front of the golfer) to view (x right, y up, z toward the eye). */
        private float[] toView(float[] p) {
            switch (mViewType) {
                case LEFTDIR:
                    // Eye on the golfer's left looking to his right.
                    return new float[]{-p[2], p[1], p[0]};
                case RIGHTDIR:
                    // Eye on the golfer's right looking to his left.
                    return new float[]{p[2], p[1], -p[0]};
                case TOPDIR:
                    // Eye above, the golfer's front at the top.
                    return new float[]{-p[0], p[2], p[1]};
                case FRONTDIR:
                default:
                    // Eye in front of the golfer.
                    return new float[]{p[0], p[1], p[2]};
            }
        }

        private int shade(int color, float factor) {
            if (factor > 1.0f) {
                factor = 1.0f;
            }
            return Color.argb(Color.alpha(color),
                    (int) (Color.red(color) * factor),
                    (int) (Color.green(color) * factor),
                    (int) (Color.blue(color) * factor));
        }
    }

    /** R = Ry(ry) * Rx(rx) * Rz(rz), row-major. */
    private static float[][] rotation(float rx, float ry, float rz) {
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double cy = Math.cos(ry), sy = Math.sin(ry);
        double cz = Math.cos(rz), sz = Math.sin(rz);
        return new float[][]{
                {(float) (cy * cz + sy * sx * sz), (float) (-cy * sz + sy * sx * cz), (float) (sy * cx)},
                {(float) (cx * sz), (float) (cx * cz), (float) (-sx)},
                {(float) (-sy * cz + cy * sx * sz), (float) (sy * sz + cy * sx * cz), (float) (cy * cx)},
        };
    }

    private static float[] apply(float[][] r, float x, float y, float z) {
        return new float[]{
                r[0][0] * x + r[0][1] * y + r[0][2] * z,
                r[1][0] * x + r[1][1] * y + r[1][2] * z,
                r[2][0] * x + r[2][1] * y + r[2][2] * z,
        };
    }
}
