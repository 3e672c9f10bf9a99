package jp.co.dradania.exilimconnectnext.camera.liveview;

import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import jp.co.dradania.exilimconnectnext.camera.HeartBeatManager;

/**
 * Receives the camera's live view on a UDP port and draws it with a FrameDrawer. Each datagram
 * holds one complete JPEG frame; datagrams from any address other than the camera's are dropped.
 * A receive thread keeps only the newest frame and a draw thread draws it, so a slow phone skips
 * frames instead of falling behind. The frame rate the phone can draw is reported through the
 * heartbeat ("rate").
 */
public class LiveViewManager {
    private static final String TAG = LiveViewManager.class.getSimpleName();

    // === CONSTANT ===
    /**
     * Largest UDP payload.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;
    /**
     * Receive timeout, so the rate is re-evaluated even while no frame arrives.
     */
    private static final int RECEIVE_TIMEOUT_MILLISECONDS = 1000;
    /**
     * Period of the drawable frame rate report.
     */
    private static final long RATE_PERIOD_MILLISECONDS = 1000L;

    // === INSTANCE ===
    private final HeartBeatManager mHeartBeatManager;
    private final FrameDrawer mFrameDrawer = new FrameDrawer();
    private final SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Rect frame = holder.getSurfaceFrame();
            mFrameDrawer.setSurfaceHolder(holder, frame.width(), frame.height());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mFrameDrawer.setSurfaceHolder(holder, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mFrameDrawer.clearSurfaceHolder(holder);
        }
    };

    private final Object mLock = new Object();
    private DatagramSocket mSocket;
    private Thread mReceiveThread;
    private Thread mDrawThread;
    private int mMaxFrameRate;

    /**
     * Newest frame not drawn yet, guarded by mFrameLock.
     */
    private final Object mFrameLock = new Object();
    private byte[] mPendingFrame;
    private int mPendingFrameLength;
    private byte[] mSpareFrame;

    public LiveViewManager(HeartBeatManager heartBeatManager) {
        mHeartBeatManager = heartBeatManager;
    }

    public SurfaceHolder.Callback getSurfaceHolderCallback() {
        return mSurfaceHolderCallback;
    }

    public void setFrameAspectRatioChangedCallback(FrameDrawer.FrameAspectRatioChangedCallback callback) {
        mFrameDrawer.setFrameAspectRatioChangedCallback(callback);
    }

    /**
     * Starts receiving on udpPort. A running live view is ended first.
     *
     * @param udpPort  local UDP port the camera sends to
     * @param cameraIp address of the camera; datagrams from other addresses are dropped
     * @param maxFps   frame rate asked from the camera; the reported rate never exceeds it
     */
    public void startLive(int udpPort, String cameraIp, int maxFps) {
        endLive();

        DatagramSocket socket;
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.setSoTimeout(RECEIVE_TIMEOUT_MILLISECONDS);
            socket.bind(new InetSocketAddress(udpPort));
        } catch (IOException e) {
            Log.e(TAG, "Cannot open UDP port " + udpPort + ": " + e);
            return;
        }
        Log.i(TAG, "startLive(port=" + udpPort + ", camera=" + cameraIp + ", fps=" + maxFps + ")");

        synchronized (mLock) {
            mSocket = socket;
            mMaxFrameRate = (maxFps > 0) ? maxFps : 1;
            synchronized (mFrameLock) {
                mPendingFrame = null;
                mPendingFrameLength = 0;
            }
            setRequestFrameRate(mMaxFrameRate);

            mReceiveThread = new Thread(new ReceiveRunnable(socket, cameraIp), "LiveViewReceive");
            mDrawThread = new Thread(new DrawRunnable(socket), "LiveViewDraw");
            mReceiveThread.start();
            mDrawThread.start();
        }
    }

    /**
     * Stops receiving and drawing. Safe to call when not live.
     */
    public void endLive() {
        Thread receiveThread;
        Thread drawThread;
        synchronized (mLock) {
            if (mSocket == null) {
                return;
            }
            Log.i(TAG, "endLive()");
            mSocket.close();
            mSocket = null;
            receiveThread = mReceiveThread;
            drawThread = mDrawThread;
            mReceiveThread = null;
            mDrawThread = null;
            setRequestFrameRate(HeartBeatManager.FRAME_RATE_NONE);
        }
        synchronized (mFrameLock) {
            mFrameLock.notifyAll();
        }
        if (drawThread != null) {
            drawThread.interrupt();
        }
        joinQuietly(receiveThread);
        joinQuietly(drawThread);
    }

    private static void joinQuietly(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void setRequestFrameRate(int rate) {
        if (mHeartBeatManager != null) {
            mHeartBeatManager.setRequestFrameRate(rate);
        }
    }

    private boolean isCurrent(DatagramSocket socket) {
        synchronized (mLock) {
            return mSocket == socket;
        }
    }

    /**
     * Receives datagrams and keeps the newest one.
     */
    private class ReceiveRunnable implements Runnable {
        private final DatagramSocket mReceiveSocket;
        private final String mCameraIp;

        ReceiveRunnable(DatagramSocket socket, String cameraIp) {
            mReceiveSocket = socket;
            mCameraIp = cameraIp;
        }

        @Override
        public void run() {
            // Resolved here, off the caller's (main) thread.
            InetAddress cameraAddress = null;
            if (mCameraIp != null) {
                try {
                    cameraAddress = InetAddress.getByName(mCameraIp);
                } catch (IOException e) {
                    Log.w(TAG, "Unknown camera address " + mCameraIp + ": " + e);
                }
            }
            byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (isCurrent(mReceiveSocket)) {
                try {
                    packet.setData(buffer, 0, buffer.length);
                    mReceiveSocket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                } catch (SocketException e) {
                    // Closed by endLive.
                    break;
                } catch (IOException e) {
                    Log.w(TAG, "receive failed: " + e);
                    continue;
                }
                if (mCameraIp != null && (cameraAddress == null || !cameraAddress.equals(packet.getAddress()))) {
                    // Not from the camera.
                    continue;
                }
                int length = packet.getLength();
                if (length <= 0) {
                    continue;
                }
                synchronized (mFrameLock) {
                    // The frame goes into the spare buffer; a pending frame not drawn yet is
                    // dropped and its buffer becomes the spare one.
                    byte[] frame = (mSpareFrame != null) ? mSpareFrame : new byte[MAX_DATAGRAM_SIZE];
                    System.arraycopy(buffer, packet.getOffset(), frame, 0, length);
                    mSpareFrame = mPendingFrame;
                    mPendingFrame = frame;
                    mPendingFrameLength = length;
                    mFrameLock.notifyAll();
                }
            }
            Log.d(TAG, "receive thread ended");
        }
    }

    /**
     * Draws the newest frame and measures how many frames per second the phone can draw.
     */
    private class DrawRunnable implements Runnable {
        private final DatagramSocket mDrawSocket;

        DrawRunnable(DatagramSocket socket) {
            mDrawSocket = socket;
        }

        @Override
        public void run() {
            byte[] frame = null;
            long periodStart = SystemClock.elapsedRealtime();
            long drawTimeSum = 0;
            int drawCount = 0;

            while (isCurrent(mDrawSocket)) {
                int length = 0;
                synchronized (mFrameLock) {
                    if (mPendingFrame == null) {
                        try {
                            mFrameLock.wait(RATE_PERIOD_MILLISECONDS);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    if (mPendingFrame != null) {
                        byte[] pending = mPendingFrame;
                        length = mPendingFrameLength;
                        mPendingFrame = null;
                        // Hand the previous buffer back when the receiver has no spare one.
                        if (mSpareFrame == null && frame != null) {
                            mSpareFrame = frame;
                        }
                        frame = pending;
                    }
                }

                if (length > 0 && frame != null && isCurrent(mDrawSocket)) {
                    long start = SystemClock.elapsedRealtime();
                    if (mFrameDrawer.drawFrame(frame, 0, length)) {
                        drawTimeSum += SystemClock.elapsedRealtime() - start;
                        drawCount++;
                    }
                }

                long now = SystemClock.elapsedRealtime();
                if (now - periodStart >= RATE_PERIOD_MILLISECONDS) {
                    if (drawCount > 0 && isCurrent(mDrawSocket)) {
                        setRequestFrameRate(drawableFrameRate(drawTimeSum, drawCount));
                    }
                    periodStart = now;
                    drawTimeSum = 0;
                    drawCount = 0;
                }
            }
            Log.d(TAG, "draw thread ended");
        }

        /**
         * Frames per second the measured decode-and-draw time allows, between 1 and the maximum.
         */
        private int drawableFrameRate(long drawTimeSum, int drawCount) {
            int maxFrameRate;
            synchronized (mLock) {
                maxFrameRate = mMaxFrameRate;
            }
            double average = (double) drawTimeSum / drawCount;
            if (average <= 0) {
                return maxFrameRate;
            }
            int rate = (int) (1000.0 / average);
            return Math.max(1, Math.min(maxFrameRate, rate));
        }
    }
}
