/*
 * Tests the geotag log in GeoTagMgr and its content provider, and GPS EXIF writing in GeoTagUtil,
 * under Robolectric with StubApp. Log tests insert Locations under a capture time, then read them
 * back by that time or count provider rows through the content resolver. EXIF tests write GPS tags
 * into a JPEG shot by the camera stub and read them back with ExifInterface. fix() gives every
 * location the same time, so only latitude, longitude and whatever a test sets on top differ.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;

import jp.co.dradania.exilimconnectnext.util.GeoTagUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the geotag log (one location per capture time, a capped log) and of the GPS EXIF
 * writing (hemispheres, below sea level, a full-circle track, values a fix lacks, non-JPEG files).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class GeoTagRulesTest {

    private static Location fix(double lat, double lon) {
        // Sets only provider, position and time; altitude, speed, bearing and accuracy stay unset,
        // so their has...() checks are false.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(1700000000000L);
        return loc;
    }

    private static File cameraStill() throws Exception {
        CameraStub camera = new CameraStub();
        camera.start(0, Files.createTempDirectory("card").toFile());
        // The stub is stopped in finally even if shooting throws, leaving only the picture file in
        // the temp card directory.
        try {
            return camera.shootStill();
        } finally {
            camera.stop();
        }
    }

    private static int rows(App app) {
        // Null projection, selection and sort ask for every column of every row; the cursor is
        // closed after counting.
        android.database.Cursor c = app.getContentResolver().query(GeoTagProvider.GeoTagColumns.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void logKeepsOneLocationPerCaptureTimeAndDropsTheOldestBeyondItsSize() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A log of size 2: after three capture times only two remain.
        GeoTagMgr log = new GeoTagMgr(app, 2);
        log.insert(100, fix(1, 1));
        // A second location for capture time 100 replaces the first, so one row remains and it
        // reads latitude 2.
        log.insert(100, fix(2, 2));
        assertEquals(1, rows(app));
        assertEquals(2, log.getLocationWithImageCaptureTime(100).getLatitude(), 0);
        Thread.sleep(5); // rows are trimmed by receive time in milliseconds

        // With 100, 200 and 300 in a log of size 2, the first-received time 100 is dropped and 300
        // is kept.
        log.insert(200, fix(3, 3));
        log.insert(300, fix(4, 4));
        assertEquals(2, rows(app));
        assertNull(log.getLocationWithImageCaptureTime(100));
        assertEquals(4, log.getLocationWithImageCaptureTime(300).getLatitude(), 0);
    }

    @Test
    public void deletingALoggedLocationByItsUriKeepsTheOthers() {
        App app = (App) RuntimeEnvironment.getApplication();
        // insert returns the row's Uri, which the resolver's delete takes directly and reports as
        // one row.
        android.net.Uri first = app.getGeoTagMgr().insert(10, fix(1, 1));
        app.getGeoTagMgr().insert(20, fix(2, 2));

        assertEquals(1, app.getContentResolver().delete(first, null, null));
        assertEquals(1, rows(app));
        assertEquals(2, app.getGeoTagMgr().getLocationWithImageCaptureTime(20).getLatitude(), 0);
    }

    @Test
    public void loggedLocationComesBackWithOnlyTheValuesItHad() {
        App app = (App) RuntimeEnvironment.getApplication();
        Location full = fix(35.5, 139.25);
        // Negative altitude and fractional speed, bearing and accuracy must come back exactly
        // (delta 0).
        full.setAltitude(-12.5);
        full.setSpeed(3.5f);
        full.setBearing(90.5f);
        full.setAccuracy(8f);
        app.getGeoTagMgr().insert(10, full);
        // A bare fix in the south-west, with no extras.
        app.getGeoTagMgr().insert(20, fix(-1.5, -2.5));

        Location back = app.getGeoTagMgr().getLocationWithImageCaptureTime(10);
        assertEquals(LocationManager.GPS_PROVIDER, back.getProvider());
        assertEquals(1700000000000L, back.getTime());
        assertEquals(-12.5, back.getAltitude(), 0);
        assertEquals(3.5f, back.getSpeed(), 0);
        assertEquals(90.5f, back.getBearing(), 0);
        assertEquals(8f, back.getAccuracy(), 0);
        Location bare = app.getGeoTagMgr().getLocationWithImageCaptureTime(20);
        assertEquals(-2.5, bare.getLongitude(), 0);
        // Values the stored fix lacked come back unset rather than as zero.
        assertFalse(bare.hasAltitude() || bare.hasSpeed() || bare.hasBearing() || bare.hasAccuracy());
    }

    @Test
    public void southEastBelowSeaLevelAndFullCircleTrackAreWrittenAsSuch() throws Exception {
        File picture = cameraStill();
        // Negative latitude should give ref "S" and positive longitude ref "E".
        Location loc = fix(-33.856784, 151.215297);
        // Below sea level is written as altitude ref 1 with a positive magnitude; getAltitude
        // combines the two back into -28.25.
        loc.setAltitude(-28.25);
        // A bearing of 360 is the same heading as 0 and is read back as track 0.
        loc.setBearing(360f);
        assertTrue(GeoTagUtil.appendGeoTag(picture.getPath(), loc));

        ExifInterface exif = new ExifInterface(picture.getPath());
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals(1, exif.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, -1));
        // The 1e-3 tolerance allows for EXIF's rational encoding of the altitude.
        assertEquals(-28.25, exif.getAltitude(0), 1e-3);
        assertEquals(0, exif.getAttributeDouble(ExifInterface.TAG_GPS_TRACK, -1), 0);
    }

    @Test
    public void valuesTheFixLacksAreNotWritten() throws Exception {
        File picture = cameraStill();
        // Latitude 10 gives "N"; the fix sets no altitude, speed or bearing.
        assertTrue(GeoTagUtil.appendGeoTag(picture.getPath(), fix(10, 20)));

        ExifInterface exif = new ExifInterface(picture.getPath());
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_SPEED));
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_TRACK));
        // the camera's own tags stay
        assertEquals("SA10G", exif.getAttribute(ExifInterface.TAG_MODEL));
    }

    @Test
    public void fileThatIsNotAJpegIsLeftAloneAndHasNoCaptureTime() throws Exception {
        // A .MOV file holding plain text, so it has no JPEG structure.
        File movie = Files.createTempFile("CIMG0001", ".MOV").toFile();
        byte[] content = "not a picture".getBytes("US-ASCII");
        Files.write(movie.toPath(), content);

        // appendGeoTag reports false and the bytes stay identical; getDateTimeOriginal gives 0 for
        // a file without EXIF.
        assertFalse(GeoTagUtil.appendGeoTag(movie.getPath(), fix(1, 2)));
        assertArrayEquals(content, Files.readAllBytes(movie.toPath()));
        assertEquals(0, GeoTagUtil.getDateTimeOriginal(movie.getPath()));
    }
}
