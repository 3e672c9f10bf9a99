/*
 * Drives RemoteCaptureActivity and FullScreenRemoteCaptureActivity against CameraStub through
 * CameraLink, which setUp starts and tearDown closes for each test. A test connects for remote
 * capture, opens the screen, waits for a button to become enabled, then clicks or touches it. It
 * checks both the requests in the camera's log and what the camera now holds, such as settings,
 * images and movies. Native graphics mode lets BitmapSurface, a SurfaceHolder backed by two
 * bitmaps, show whether live-view frames reach the screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote capture with live view against the camera stand-in: the app connects the camera, the
 * remote capture screen opens, and the user shoots, picks modes, zooms and goes full screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StubApp.class)
public class RemoteCaptureJobTest {

    /**
     * Owns the camera and the connection for one test; every wait and request count goes through
     * it.
     */
    private CameraLink mLink;

    @Before
    public void setUp() throws Exception {
        mLink = new CameraLink().start();
    }

    @After
    public void tearDown() {
        mLink.close();
    }

    @Test
    public void stillShotWithLiveView() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        final BitmapSurface surface = new BitmapSurface(640, 480);
        // Hands the fake surface to each callback registered on the live view's holder, as the
        // system would on surface creation, so that the app starts drawing frames onto it.
        for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) activity.findViewById(R.id.liveView))
                .getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface);
        }
        CameraLink.waitUntil("a live frame is on the screen", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both sides must have moved: the camera sent frames and the app posted at least
                // one to the surface.
                return mLink.camera.getLiveFramesSent() > 0 && surface.frames > 0;
            }
        });
        // The shown bitmap starts black, so a non-black centre pixel shows that a frame was drawn
        // and posted.
        assertNotEquals(Color.BLACK, surface.shownPixel(320, 240));

        CameraLink.waitEnabled(activity, R.id.shutterButton);
        // a golf camera has no flash and no wide modes: their buttons are not shown
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.ledLightToggleButton).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.wideButton).getVisibility());
        // The card's image count before the shot; exactly one more is expected afterwards.
        int before = mLink.camera.getImageNames().size();
        activity.findViewById(R.id.shutterButton).performClick();
        mLink.awaitRequests("shutter", 1);
        CameraLink.waitEnabled(activity, R.id.getRecentButton);
        assertEquals(before + 1, mLink.camera.getImageNames().size());
        // A still shot is sent to the camera as shutter action 1.
        assertTrue(mLink.camera.getRequestLog().contains("POST shutter {\"action\":1}"));
    }

    @Test
    public void golfModeMovieStartsAndStopsWithTheShutter() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        mLink.chooseGolfMode(activity, R.id.golfBsIndoorBackward);
        // Choosing the golf mode sends its rec mode and also switches the camera to cam mode 1.
        assertTrue(mLink.camera.getRequestLog().contains("POST recMode {\"mode\":\"GOLF_IB\"}"));
        assertTrue(mLink.camera.getRequestLog().contains("POST camMode {\"mode\":1}"));

        // Records for 1000 ms; exactly one startRecMovie must have been sent.
        mLink.recordMovie(activity, 1000);
        assertEquals(1, mLink.camera.countRequests("startRecMovie"));
        CameraLink.waitUntil("the movie is on the card", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Recording has stopped and a movie exists on the card.
                return mLink.camera.getLatestMovie() != null && !mLink.camera.isRecording();
            }
        });
        // After recording the mode and shutter controls are usable again.
        CameraLink.waitEnabled(activity, R.id.photoModeButton);
        assertTrue(activity.findViewById(R.id.shutterButton).isEnabled());
    }

    @Test
    public void stillMovieSwitchTurnsPremiumAutoProToMovie() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        CameraLink.waitEnabled(activity, R.id.photoModeButton);
        activity.findViewById(R.id.photoModeButton).performClick();
        // Picks the premium auto pro item in the mode popup, which is sent as rec mode PAP.
        CameraLink.clickInPopup(R.id.icon_premium_auto_pro);
        mLink.awaitRequests("recMode", 1);
        assertTrue(mLink.camera.getRequestLog().contains("POST recMode {\"mode\":\"PAP\"}"));

        CameraLink.waitEnabled(activity, R.id.stillMovieSwitch);
        ToggleButton stillMovie = (ToggleButton) activity.findViewById(R.id.stillMovieSwitch);
        assertFalse(stillMovie.isChecked());
        // The toggle is driven by a down and up touch pair rather than performClick.
        stillMovie.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        stillMovie.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        mLink.awaitRequests("camMode", 1);
        CameraLink.waitEnabled(activity, R.id.stillMovieSwitch);
        assertTrue(stillMovie.isChecked());
        assertTrue(mLink.camera.getRequestLog().contains("POST camMode {\"mode\":1}"));
        // The camera's setting now holds cam mode 1, matching the checked switch.
        assertEquals(1, mLink.camera.getSettings().get("cam_mode"));

        // the shutter is usable after each switch and shoots what the switch chose
        CameraLink.waitEnabled(activity, R.id.shutterButton);
        mLink.recordMovie(activity, 500);
        assertEquals(1, mLink.camera.countRequests("startRecMovie"));
        CameraLink.waitEnabled(activity, R.id.stillMovieSwitch);
        stillMovie.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        stillMovie.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        mLink.awaitRequests("camMode", 2);
        // The second switch returns the camera to cam mode 0.
        assertEquals(0, mLink.camera.getSettings().get("cam_mode"));
        CameraLink.waitEnabled(activity, R.id.shutterButton);
        int before = mLink.camera.getImageNames().size();
        activity.findViewById(R.id.shutterButton).performClick();
        mLink.awaitRequests("shutter", 1);
        CameraLink.waitUntil("the still is on the card", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // before is read inside the anonymous class, so it must stay effectively final.
                return mLink.camera.getImageNames().size() == before + 1;
            }
        });
        // Still one startRecMovie: the shot after switching back took a still, not a movie.
        assertEquals(1, mLink.camera.countRequests("startRecMovie"));
    }

    @Test
    public void movieCanBeStoppedWhenTheCameraWasAlreadyInGolfMode() throws Exception {
        // The camera is put into golf movie mode before the app connects; the test then waits for
        // the app's first camStatus request and 300 ms more before recording.
        mLink.cameraMenu("recMode", "{\"mode\":\"GOLF_IB\"}");
        mLink.cameraMenu("camMode", "{\"mode\":1}");
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        mLink.awaitRequests("camStatus", 1);
        CameraLink.runFor(300);
        mLink.recordMovie(activity, 1000);
        CameraLink.waitUntil("the movie is on the card", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mLink.camera.getLatestMovie() != null;
            }
        });
    }

    @Test
    public void failedMovieTrimIsToldAndLocksTheShutterForAWhile() {
        // The camera's next movie will end with the trim-failed cause.
        mLink.camera.failNextMovie(CameraStub.CAUSE_MOVIE_TRIM_FAILED);
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        mLink.chooseGolfMode(activity, R.id.golfBsIndoorBackward);
        mLink.recordMovie(activity, 500);
        CameraLink.waitAlert(activity.getString(R.string.cannot_trim_movie));
        // The camera's stop call is handled on the app's server thread: its UI update may follow the alert.
        CameraLink.runFor(300);
        // Right after the alert the shutter is locked; waitEnabled next shows that the lock lifts
        // on its own.
        assertFalse(activity.findViewById(R.id.shutterButton).isEnabled());
        CameraLink.waitEnabled(activity, R.id.shutterButton);
        // No movie is left on the card after the failed trim.
        assertNull(mLink.camera.getLatestMovie());
    }

    @Test
    public void fullCardIsToldInsteadOfShooting() {
        // The card's capacity is set to 1; the test expects the app to refuse to shoot.
        mLink.camera.setCardCapacity(1);
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        // Waits for the app's first status request and lets it settle, so that the card state is
        // known before the shutter press.
        mLink.awaitRequests("camStatus", 1);
        CameraLink.runFor(300);
        CameraLink.waitEnabled(activity, R.id.shutterButton);
        activity.findViewById(R.id.shutterButton).performClick();
        CameraLink.waitAlert(activity.getString(R.string.cant_take_a_picture_confirm_camera));
        CameraLink.runFor(300);
        // The app told the user and sent no shutter request at all.
        assertEquals(0, mLink.camera.countRequests("shutter"));
    }

    @Test
    public void selfTimerCountdownIsShownAndTheShutterCancelsIt() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        CameraLink.waitEnabled(activity, R.id.selfTimerSwitchButton);
        activity.findViewById(R.id.selfTimerSwitchButton).performClick();
        // the golf app offers off, 10 s and 5 s, all of which a still camera allows
        assertEquals(Arrays.asList(R.id.buttonSelftimerOff, R.id.buttonSelftimer10s, R.id.buttonSelftimer5s),
                enabledPopupItems());
        CameraLink.clickInPopup(R.id.buttonSelftimer5s);
        mLink.awaitRequests("timer", 1);
        // The 5 s choice reaches the camera as delay 4.
        assertTrue(mLink.camera.getRequestLog().contains("POST timer {\"delay\":4}"));

        int before = mLink.camera.getImageNames().size();
        CameraLink.waitEnabled(activity, R.id.shutterButton);
        activity.findViewById(R.id.shutterButton).performClick();
        final TextView countdown = (TextView) activity.findViewById(R.id.onScreenTextView);
        CameraLink.waitUntil("the countdown is shown", CameraLink.WAIT_MS, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countdown.getVisibility() == View.VISIBLE;
            }
        });
        // The countdown shows a number no higher than the chosen 5 s.
        assertTrue(Integer.parseInt(countdown.getText().toString()) <= 5);

        // The shutter stays enabled during the countdown, and a second press sends shutter action
        // 0.
        assertTrue(activity.findViewById(R.id.shutterButton).isEnabled());
        activity.findViewById(R.id.shutterButton).performClick();
        mLink.awaitRequests("shutter", 2);
        assertTrue(mLink.camera.getRequestLog().contains("POST shutter {\"action\":0}"));
        // Waits past the 5 s countdown so that a shot which was not cancelled would have reached
        // the card.
        CameraLink.runFor(6000);
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(before, mLink.camera.getImageNames().size());
    }

    @Test
    public void zoomRunsWhileTheTeleButtonIsHeld() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        CameraLink.waitEnabled(activity, R.id.t_button);
        View tele = activity.findViewById(R.id.t_button);
        // Holding tele sends zoom speed 1 at once; releasing sends speed 0, which must be the last
        // zoom request logged.
        tele.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        mLink.awaitRequests("zoom", 1);
        CameraLink.runFor(500);
        tele.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        mLink.awaitRequests("zoom", 2);
        List<String> log = mLink.camera.getRequestLog();
        assertTrue(log.contains("POST zoom {\"speed\":1}"));
        assertEquals("POST zoom {\"speed\":0}", lastOf(log, "POST zoom"));
        // After the hold the camera's zoom setting has moved above 1.0.
        assertTrue(((Number) mLink.camera.getSettings().get("zoom")).doubleValue() > 1.0);
    }

    @Test
    public void fullScreenKeepsTheCameraAndGoesBack() {
        final RemoteCaptureActivity activity = open(RemoteCaptureActivity.class, mLink.connectForRemoteCapture());
        mLink.awaitRequests("startLive", 1);
        CameraLink.waitEnabled(activity, R.id.fullScreenButton);
        activity.findViewById(R.id.fullScreenButton).performClick();
        // Robolectric records startActivity; the intent is taken here and opened by hand below.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenRemoteCaptureActivity.class.getName(), full.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Ends the first screen through the link before the full-screen one opens.
        mLink.end(activity);

        FullScreenRemoteCaptureActivity fullScreen = open(FullScreenRemoteCaptureActivity.class, full);
        // Live view is started again for the second screen, with no disconnect in between.
        mLink.awaitRequests("startLive", 2);
        assertEquals(0, mLink.camera.countRequests("disconnect"));
        assertTrue(mLink.camera.isConnected());

        CameraLink.waitEnabled(fullScreen, R.id.shutterButton);
        fullScreen.onBackPressed();
        // Back from full screen starts RemoteCaptureActivity again rather than simply closing.
        Intent back = shadowOf(fullScreen).getNextStartedActivity();
        assertEquals(RemoteCaptureActivity.class.getName(), back.getComponent().getClassName());
    }

    private <T extends RemoteCaptureActivity> T open(Class<T> cls, Intent intent) {
        return mLink.open(cls, intent);
    }

    /** The ids of the items shown and enabled in the open popup, in their order. */
    private static List<Integer> enabledPopupItems() {
        // Reads the direct children of the latest popup's content view, in layout order.
        ViewGroup items = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (item.getVisibility() == View.VISIBLE && item.isEnabled()) {
                ids.add(item.getId());
            }
        }
        return ids;
    }

    private static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, at point (10, 10) in the view with no
        // meta state.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private static String lastOf(List<String> log, String prefix) {
        // Stays null when no entry starts with the prefix.
        String last = null;
        for (String s : log) {
            if (s.startsWith(prefix)) {
                last = s;
            }
        }
        return last;
    }

    /** The phone's live-view surface: a posted frame is what the screen shows. */
    static final class BitmapSurface implements SurfaceHolder {
        /**
         * The app paints into mDrawing between lock and unlock; mShown is what the screen shows,
         * and it changes only when a frame is posted.
         */
        private final Bitmap mDrawing;
        private final Bitmap mShown;
        /**
         * Volatile because the app's drawing thread increments it while the test thread reads it.
         */
        volatile int frames;

        BitmapSurface(int w, int h) {
            mDrawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mShown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Starts black so that any posted frame can be told apart from an empty screen.
            mShown.eraseColor(Color.BLACK);
        }

        /**
         * Synchronized with unlockCanvasAndPost so a read never sees a copy in progress.
         */
        synchronized int shownPixel(int x, int y) {
            return mShown.getPixel(x, y);
        }

        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Each lock returns a new canvas over the same drawing bitmap, and the dirty rectangle is
         * ignored.
         */
        @Override public Canvas lockCanvas() { return new Canvas(mDrawing); }
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(mDrawing); }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, mDrawing.getWidth(), mDrawing.getHeight()); }
        @Override public Surface getSurface() { return null; }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Copies the whole drawing into the shown bitmap and counts the frame.
            new Canvas(mShown).drawBitmap(mDrawing, 0, 0, null);
            frames++;
        }
    }
}
