package jp.dradania.box3dtool;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

/**
 * View showing the motion tracker's waist as a 3D box, for layouts (inflated with
 * (Context, AttributeSet)). It wraps {@link GLBox3DTool}, the OpenGL renderer of the native
 * "box-lib" library, on a GLSurfaceView.
 * <p>
 * Angles (RodriguesRotationWithTranslation) are radians about X (forward tilt), Y (rotation about
 * the vertical) and Z (side tilt), applied as R = Ry * Rx * Rz; the box's X axis points to the
 * golfer's left, Y up and Z to the golfer's front. The values go to the renderer as they are.
 * <p>
 * OnBoxInitFinished is called on the main thread once the view has been laid out (the renderer
 * accepts settings from then on), or soon after SetOnBox3DToolListener when that has already
 * happened.
 */
public class Box3DTool extends FrameLayout {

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

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private GLSurfaceView mGLSurfaceView;
    private GLBox3DTool mGLBox3DTool;

    private OnBox3DToolListener mListener;
    private boolean mIsReady;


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
        if (!isInEditMode()) {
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
        }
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
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mIsReady && getWidth() > 0 && getHeight() > 0) {
            mIsReady = true;
            postInitFinished();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacksAndMessages(null);
        mIsReady = false;
        super.onDetachedFromWindow();
    }

    // ---- settings ----

    public void setBoxVisibility(boolean isVisible) {
        // INVISIBLE (not GONE) keeps the view in the layout, so it still gets its size.
        setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        if (mGLBox3DTool != null) {
            mGLBox3DTool.setBoxShow(isVisible);
        }
    }

    public void ChangeBoxType(BoxType type) {
        if (mGLBox3DTool != null) {
            mGLBox3DTool.ChangeBoxType(type.ordinal());
            mGLSurfaceView.requestRender();
        }
    }

    public void SetViewType(ViewType type) {
        if (mGLBox3DTool != null) {
            mGLBox3DTool.SetViewType(type.ordinal());
            mGLSurfaceView.requestRender();
        }
    }

    /** Full mode draws the box large, filling the view; otherwise it is drawn small. */
    public void SetFullMode(boolean isFull) {
        if (mGLBox3DTool != null) {
            mGLBox3DTool.SetFullMode(isFull);
            mGLSurfaceView.requestRender();
        }
    }

    public void RodriguesRotationWithTranslation(float rotationX, float rotationY, float rotationZ, float x, float y, float z) {
        if (mGLBox3DTool != null) {
            // The native renderer takes the values as they are.
            mGLBox3DTool.RodriguesRotationWithTranslation(rotationX, rotationY, rotationZ, x, y, z);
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
}
