/*
 * Checks the camera parameter types the remote capture code relies on. CamSetting and CamStatus
 * are filled from JSON replies, Cause and CameraApiVersion are mapped to and from wire values,
 * GolfRecMode is sent over HTTP to a local CameraStub, and setting enums are written to
 * preferences and read back through AppPreferences. Most tests use the types alone. Only the golf
 * rec mode test needs the stub camera's port, and it pumps the main looper until the reply
 * arrives.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;

import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraServiceApi;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the remote capture jobs rest on: camSetting/camStatus parsing with the availability masks
 * (bit = 1 << wire value), Cause numbers, API version order, the golf rec mode on the wire and the
 * settings stored for the setting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraParamsRulesTest {

    @Test
    public void camSettingReadsValuesAndMasksAndKeepsWhatIsAbsent() throws Exception {
        // The top-level keys hold the current values. The "still" and "movie" objects hold
        // availability masks, which getModes(false) and getModes(true) return respectively.
        CamSetting setting = new CamSetting().fromJson(new JSONObject(
                "{\"resp\":0,\"rec_mode\":16,\"delay\":4,\"flash\":2,\"wide_mode\":1,\"liveview_type\":2,"
                        + "\"still\":{\"delay\":23,\"flash\":7},\"movie\":{\"delay\":1,\"flash\":1}}"));
        assertSame(RecMode.GOLF_OB, setting.getRecMode());
        assertSame(SelfTimer.ON_5SEC, setting.getSelfTimer());
        assertSame(Flash.ON, setting.getFlash());
        assertSame(WideMode.TRIM, setting.getWideMode());
        assertSame(CamSetting.LiveviewType.MOVIE, setting.getLiveviewType());

        // 23 = off, 10 s, 2 s and 5 s, no triple; 7 = off, auto, on, no red-eye reduction
        CamSetting.Modes still = setting.getModes(false);
        assertTrue(still.isEnableDelayOff() && still.isEnableDelay10Sec() && still.isEnableDelay2Sec());
        assertTrue(still.isEnableDelay5Sec() && still.isEnableWithDelay(SelfTimer.ON_5SEC));
        assertFalse(still.isEnableDelayTriple());
        assertTrue(still.isEnableFlashOff() && still.isEnableFlashAuto() && still.isEnableFlashOn());
        assertFalse(still.isEnableRedEyeReduction());
        // isEnableWithFlash(Flash.NONE) is false even though the still flash mask 7 enables off,
        // auto and on.
        assertFalse(still.isEnableWithFlash(Flash.NONE));
        CamSetting.Modes movie = setting.getModes(true);
        assertTrue(movie.isEnableDelayOff());
        // The movie masks are both 1, which enables only the lowest bit: delay off is allowed, but
        // 10 s and flash auto are not.
        assertFalse(movie.isEnableDelay10Sec() || movie.isEnableFlashAuto());

        // Worked mask: 23 is 16+4+2+1, and 5 s is the 16 bit because isEnable5Sec(15) is false.
        // Clearing 16 and setting the triple bit 8 gives 8+4+2+1 = 15.
        still.setEnabledForDelay5Sec(false);
        still.setEnabledForDelayTriple(true);
        assertEquals(15, still.getDelayMode());
        assertTrue(CamSetting.SelfTimerAvailability.isEnableTriple(8));
        assertFalse(CamSetting.SelfTimerAvailability.isEnable5Sec(15));
        // Red-eye reduction is the 8 bit, just above the three bits that make up the still flash
        // mask 7.
        assertTrue(CamSetting.FlashAvailability.isEnableRedEyeReduction(8));

        // A partial reply overwrites only the keys it contains. The delay turns off, while the rec
        // mode and the still mask edited above (15) stay as they were.
        setting.fromJson(new JSONObject("{\"delay\":0}"));
        assertSame(SelfTimer.OFF, setting.getSelfTimer());
        assertSame(RecMode.GOLF_OB, setting.getRecMode());
        assertEquals(15, setting.getModes(false).getDelayMode());
    }

    @Test
    public void camStatusReadsTheShotState() throws Exception {
        // wait_msg 1 maps to PROCESSING_IMAGE_IN_CAMERA and capture 0 turns capture off; latest
        // and cont_done are 1, so both read true.
        CamStatus status = new CamStatus().fromJson(new JSONObject(
                "{\"resp\":0,\"wait_msg\":1,\"capture\":0,\"latest\":1,\"cont_done\":1}"));
        assertSame(CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA, status.getWaitMsg());
        assertFalse(status.isEnableCapture());
        assertTrue(status.isEnableLatest() && status.isContDone());
        // This reply has no "latest" key, so isEnableLatest keeps the true value from the previous
        // reply.
        status.fromJson(new JSONObject("{\"wait_msg\":2,\"capture\":1}"));
        assertSame(CamStatus.WaitMsg.CAPTURING_VIDEO, status.getWaitMsg());
        assertTrue(status.isEnableCapture() && status.isEnableLatest());
        // An unknown wait_msg number such as 9 falls back to WaitMsg.NONE instead of failing.
        // fromJson returns the same status object, which lets the call be chained.
        assertSame(CamStatus.WaitMsg.NONE, status.fromJson(new JSONObject("{\"wait_msg\":9}")).getWaitMsg());
    }

    @Test
    public void causeNumbersAreTheWireNumbers() {
        // For every constant the wire number equals its declaration position, so inserting or
        // reordering constants would change the number each cause maps to.
        for (Cause cause : Cause.values()) {
            assertEquals(cause.ordinal(), cause.intValue());
            assertSame(cause, Cause.fromInt(cause.intValue()));
        }
        // the numbers the camera sends and RemoteCaptureManager switches on
        assertSame(Cause.FINISHED, Cause.fromInt(5));
        assertSame(Cause.OFF, Cause.fromInt(8));
        assertSame(Cause.OVERHEAT, Cause.fromInt(11));
        assertSame(Cause.MOVIE_TIMEOUT, Cause.fromInt(12));
        assertSame(Cause.MOVIE_TRIM_FAILED, Cause.fromInt(14));
        assertSame(Cause.SWING_FAILED, Cause.fromInt(15));
        assertSame(Cause.CANCEL, Cause.fromInt(99));
        assertFalse(Cause.MOVIE_TIMEOUT.isCanceled());
        // USER_CANCELLED counts as canceled but not as stopped by the camera, OFF counts as
        // stopped by the camera, and MOVIE_TIMEOUT is not a cancel.
        assertTrue(Cause.USER_CANCELLED.isCanceled() && !Cause.USER_CANCELLED.isStopByCamera());
        assertTrue(Cause.OFF.isStopByCamera());
    }

    @Test
    public void apiVersionsCompareInReleaseOrder() {
        CameraApiVersion previous = null;
        // The strings are listed in release order, and each version must compare greater than the
        // one before it. getString must also return the exact wire text that was parsed.
        for (String wire : new String[] {"1.00", "1.10", "3.00", "4.00", "6.00", "7.00", "8.00", "9.00", "9.01"}) {
            CameraApiVersion version = CameraApiVersion.fromString(wire);
            assertEquals(wire, version.getString());
            if (previous != null) {
                assertTrue(wire, version.compareTo(previous) > 0);
            }
            previous = version;
        }
        // fromString trims surrounding spaces and returns the shared constant. A number with no
        // constant (5.00) and null both give null.
        assertSame(CameraApiVersion.VERSION_800, CameraApiVersion.fromString(" 8.00 "));
        assertNull(CameraApiVersion.fromString("5.00"));
        assertNull(CameraApiVersion.fromString(null));
    }

    @Test
    public void golfRecModeGoesToTheCameraAsItsWireString() throws Exception {
        CameraStub camera = new CameraStub();
        // The stub is started with 0 and the port it actually uses is read back with getPort for
        // the API below.
        camera.start(0, Files.createTempDirectory("card").toFile());
        try {
            Context context = RuntimeEnvironment.getApplication();
            CameraServiceApi api = new CameraServiceApi("127.0.0.1", camera.getPort(), null, context, "album", new Object());
            final JSONObject[] reply = new JSONObject[1];
            // The reply is awaited by idling the Robolectric main looper in 20 ms steps, which
            // lets queued callbacks run. The sleep between steps gives the HTTP request time to
            // complete, and the wait gives up after 10 seconds.
            api.setGolfRecMode(GolfRecMode.REALTIME, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response, JSONObject json, Exception e) {
                    reply[0] = json;
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (reply[0] == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            assertEquals(0, reply[0].getInt("resp"));
            // The request log shows the enum posted as the string "realtime" in a JSON body, and
            // the stub keeps it under golf_rec_mode. The same string parses back to REALTIME.
            assertTrue(camera.getRequestLog().contains("POST golfRecMode {\"mode\":\"realtime\"}"));
            assertEquals("realtime", camera.getSettings().get("golf_rec_mode"));
            assertSame(GolfRecMode.REALTIME, GolfRecMode.fromString(GolfRecMode.REALTIME.toString()));
        } finally {
            // The stub is stopped even when an assertion above fails, so its port does not stay in
            // use.
            camera.stop();
        }
    }

    @Test
    public void cameraValuesWrittenForTheSettingScreenReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // Each constant is written and then read back at once, so each constant needs a stored
        // form of its own that maps back to it. The last constant of each enum stays in the
        // preferences after the loop.
        for (MovieQuality value : MovieQuality.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getMovieQuality(context));
        }
        for (MovieImageQuality value : MovieImageQuality.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getMovieImageQuality(context));
        }
        for (PictSize value : PictSize.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getPictSize(context));
        }
        for (ISOSensitivity value : ISOSensitivity.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getISOSensitivityLimit(context));
        }
        for (VibrationReduction value : VibrationReduction.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getVibrationReduction(context));
        }
        for (Wsky_2Save value : Wsky_2Save.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getWsky2Save(context));
        }
        for (LongLegs value : LongLegs.values()) {
            value.writeToPreferences(context);
            assertSame(value, AppPreferences.getLongLegs(context));
        }
        for (MotionShutter value : MotionShutter.values()) {
            value.writeToPreferences(context);
            // MotionShutter is read back as a boolean, so it is mapped to the enum with
            // fromBoolean before the comparison.
            assertSame(value, MotionShutter.fromBoolean(AppPreferences.getMotionShutter(context)));
        }
    }
}
