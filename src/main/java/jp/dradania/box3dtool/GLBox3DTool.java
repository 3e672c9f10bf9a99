/*
 * Draws a 3D box through a native rendering library into a translucent GLSurfaceView that renders
 * only on request. The public methods run on the caller's thread and only record the box type,
 * view type, full mode, pose and visibility in fields, some of them calling requestRender;
 * onDrawFrame, on the GL thread, pushes that state to the native side and renders. GetGLImage asks
 * the next frame to render a given pose, read it back into a Bitmap, call the listener and then
 * set the native pose back to the live values. Every native call carries the string form of the
 * view's hash code.
 */
package jp.dradania.box3dtool;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLBox3DTool implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    static {
        /* Load Native Library */
        System.loadLibrary("box-lib");
    }

    private final GLSurfaceView mglSurfaceView;
    /**
     * Key passed to every native call; set once in the constructor from the view's hash code.
     */
    private String glhashcode = null;
    private boolean showGL = true;

    /**
     * Frames cleared since the box was hidden; capped at maxEmpty, so hiding clears the view at
     * most 6 times.
     */
    private int emptycount = 0;
    final int maxEmpty = 6;

    private int m_boxtype = 0;
    private int m_viewtype = 0;
    private boolean m_isFull = false;

    /**
     * Chooses which native pose call the normal draw path uses; the capture path always uses the
     * Euler form.
     */
    private boolean is_Euler = true;
    private float newRotationX = 0.0f;
    private float newRotationY = 0.0f;
    private float newRotationZ = 0.0f;
    private float newX = 0.0f;
    private float newY = 0.0f;
    private float newZ = 0.0f;

    /**
     * Pose for the next capture requested by GetGLImage, kept apart from the live pose held in the
     * new* fields.
     */
    private float mnewRotationX = 0.0f;
    private float mnewRotationY = 0.0f;
    private float mnewRotationZ = 0.0f;
    private float mnewX = 0.0f;
    private float mnewY = 0.0f;
    private float mnewZ = 0.0f;

    /**
     * Set by GetGLImage, and reset by the pose setters and by onDrawFrame when the capture is
     * taken.
     */
    public Boolean isOutMode = false;
    /**
     * Result of the last capture: imagedata holds the raw read-back pixels and imagemap the
     * flipped, channel-swapped Bitmap.
     */
    public Bitmap imagemap = null;

    public int[] imagedata;
    private OnBox3DImageCompleteListener mlistener;

    private Surface surface;

    GLBox3DTool(final GLSurfaceView glView) {

        mlistener = null;
        glhashcode = String.valueOf(glView.hashCode());

        mglSurfaceView = glView;
        // Together with the 8-bit alpha config and the TRANSLUCENT format, this lets the cleared
        // parts of the view show what lies beneath it.
        mglSurfaceView.setZOrderOnTop(true);

        // GLSurfaceView requires the client version and config chooser before setRenderer and the
        // render mode after it; reordering these calls throws IllegalStateException.
        glView.setEGLContextClientVersion(2);
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(this);
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    /**
     * Both branches request a frame; hiding also resets emptycount so the following frames clear
     * the view.
     */
    public void setBoxShow(boolean isShow) {
        this.showGL = isShow;
        if (isShow) {
            mglSurfaceView.requestRender();
        } else {
            emptycount = 0;
            mglSurfaceView.requestRender();
        }
    }

    public void RemoveGL() {
        RemoveGL(glhashcode);
    }

    /**
     * These three setters only store the value; it reaches the native side on the next drawn
     * frame, which they do not request.
     */
    public void ChangeBoxType(int type) {
        this.m_boxtype = type;
    }

    public void SetViewType(int type) {
        this.m_viewtype = type;
    }

    public void SetFullMode(boolean ison) {
        this.m_isFull = ison;
    }

    public void EulerRotationWithTranslation(final float n_rotationX, final float n_rotationY, final float n_rotationZ, final float n_x, final float n_y, final float n_z) {
        // Resetting isOutMode drops a capture requested by GetGLImage that has not been drawn yet.
        isOutMode = false;
        is_Euler = true;
        newRotationX = n_rotationX;
        newRotationY = n_rotationY;
        newRotationZ = n_rotationZ;
        newX = n_x;
        newY = n_y;
        newZ = n_z;
        mglSurfaceView.requestRender();
    }

    public void RodriguesRotationWithTranslation(final float n_rotationX, final float n_rotationY, final float n_rotationZ, final float n_x, final float n_y, final float n_z) {
        isOutMode = false;
        is_Euler = false;
        newRotationX = n_rotationX;
        newRotationY = n_rotationY;
        newRotationZ = n_rotationZ;
        newX = n_x;
        newY = n_y;
        newZ = n_z;
        mglSurfaceView.requestRender();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.surface = new Surface(surfaceTexture);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Runs whenever the GL context is created, including when it is recreated after being
        // lost, so native setup, window size and the last pose are pushed again.
        this.Initialize(glhashcode);
        this.SetWinsize(mglSurfaceView.getWidth(),mglSurfaceView.getHeight(), glhashcode);
        this.EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Uses the view's current size rather than the width and height arguments.
        this.SetWinsize(mglSurfaceView.getWidth(),mglSurfaceView.getHeight(), glhashcode);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        if (glhashcode == null) {
            return;
        }

        // Capture path: draws the capture pose once and reads it back, then restores the live pose
        // so the next normal frame starts from it.
        if (isOutMode) {
            isOutMode = false;

            this.SetFullMode(m_isFull, glhashcode);
            this.ChangeBoxType(m_boxtype, glhashcode);
            this.ChangeViewType(m_viewtype,glhashcode);

            this.EulerRotationWithTranslation(mnewRotationX, mnewRotationY, mnewRotationZ, mnewX, mnewY, mnewZ, glhashcode);

            this.Render(glhashcode);
            // glReadPixels reads the frame just rendered, before GLSurfaceView swaps buffers after
            // this method returns.
            GLES20.glFlush();

            // One int per pixel; each holds the four RGBA bytes read back for that pixel.
            imagedata = new int[mglSurfaceView.getWidth() * mglSurfaceView.getHeight()];
            IntBuffer ib = IntBuffer.wrap(imagedata);
            ib.position(0);

            GLES20.glReadPixels(0, 0, mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

            imagemap = createBitmap(imagedata, mglSurfaceView.getWidth(), mglSurfaceView.getHeight(), Bitmap.Config.ARGB_8888);

            // The listener runs on the GL thread, after imagemap and imagedata are set.
            if (mlistener != null) {
                mlistener.OnBox3DImageComplete();
            }

            this.EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);

        } else {
            if (showGL) {
                this.SetFullMode(m_isFull, glhashcode);
                this.ChangeBoxType(m_boxtype, glhashcode);
                this.ChangeViewType(m_viewtype,glhashcode);

                if (is_Euler) {
                    this.EulerRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
                } else {
                    this.RodriguesRotationWithTranslation(newRotationX, newRotationY, newRotationZ, newX, newY, newZ, glhashcode);
                }
                this.Render(glhashcode);
                GLES20.glFinish();
            } else {
                // After maxEmpty clears, nothing is drawn until the box is shown, or hidden again.
                if (emptycount < maxEmpty) {
                    emptycount++;
                    this.ClearGLView(glhashcode);
                    GLES20.glFinish();
                }
            }
        }
    }

    /**
     * Stores the capture pose and marks the next frame as a capture. imagedata is set to null and
     * stays null until a frame is drawn on the GL thread and the listener is called.
     */
    public void GetGLImage(final float n_rotationX, final float n_rotationY, final float n_rotationZ, final float n_x, final float n_y, final float n_z) {
        isOutMode = true;
        imagedata = null;
        mnewRotationX = n_rotationX;
        mnewRotationY = n_rotationY;
        mnewRotationZ = n_rotationZ;
        mnewX = n_x;
        mnewY = n_y;
        mnewZ = n_z;
        mglSurfaceView.requestRender();
    }

    public void SetOnBox3DImageCompleteListener(OnBox3DImageCompleteListener listener) {
        mlistener = listener;
        mlistener = listener;
    }

    public static interface OnBox3DImageCompleteListener {
        void OnBox3DImageComplete();
    }

    /**
     * Flips the pixels vertically and swaps the red and blue channels.
     */
    public static final Bitmap createBitmap(
            int[] color, int width, int height, Bitmap.Config format) {

        // GL rows run bottom to top, so row h is written to row height-1-h: with height 4, row 0
        // becomes row 3.
        int[] buf = new int[width * height];
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < width; w++) {
                int rgba = color[(h * width) + w];
                int r = rgba & 0xff;
                int ag = rgba & 0xff00ff00;
                int b = rgba & 0xff0000;

                int v_rgba = 0;
                // Swaps the low byte and the third byte while keeping alpha and green. On a
                // little-endian device the bytes R=0x10, G=0x20, B=0x30, A=0xFF read back as
                // 0xFF302010; r is 0x10, ag is 0xFF002000 and b is 0x300000, giving 0xFF102030,
                // the ARGB value Bitmap expects.
                v_rgba = (r << 16) | ag | (b >> 16);

                buf[(((height -1) - h) * width) + w] =  v_rgba;
            }
        }

        return Bitmap.createBitmap(buf, width, height, format);
    }

    /**
     * Native entry points implemented in box-lib; each takes the key held in glhashcode.
     */
    private native void Initialize(String hashcode);

    private native void Render(String hashcode);

    private native void SetFullMode(boolean isfull, String hashcode);

    private native void ChangeBoxType(int type, String hashcode);

    private native void ChangeViewType(int type, String hashcode);

    private native void RemoveGL(String hashcode);

    private native void SetWinsize(int width, int height, String hashcode);

    private native void ClearGLView(String hashcode);

    private native void EulerRotationWithTranslation(float rotationX, float rotationY, float rotationZ, float nx, float ny, float nz, String hashcode);

    private native void RodriguesRotationWithTranslation(float rotationX, float rotationY, float rotationZ, float nx, float ny, float nz, String hashcode);
}
