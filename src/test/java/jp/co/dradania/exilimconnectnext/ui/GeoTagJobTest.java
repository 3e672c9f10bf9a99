package jp.co.dradania.exilimconnectnext.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider;
import jp.co.dradania.exilimconnectnext.testing.StandInCameraRig;
import jp.co.dradania.exilimconnectnext.util.GeoTagUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: geotags. The location at a capture time is logged, a picture with that capture time gets
 * the location written into its EXIF, and the geotag list (from the settings) shows and deletes
 * the log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class GeoTagJobTest {

    /**
     * Every fix carries the same time, so the GPS date and time stamps written from it are
     * predictable.
     */
    static Location fix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(1700000000000L); // 2023-11-14 22:13:20 UTC
        return loc;
    }

    /** The camera's capture time as it reports it: its local wall clock read as GMT seconds. */
    static long captureTimeOf(File picture) throws Exception {
        String stamp = new ExifInterface(picture.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT);
        // Parsing in GMT keeps the wall-clock digits independent of the test machine's zone:
        // "1970:01:01 00:01:40" gives 100000 ms, returned as 100.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.parse(stamp).getTime() / 1000;
    }

    /** "d/1,m/1,s/n" as degrees. */
    static double degrees(String dms) {
        String[] parts = dms.split(",");
        double value = 0;
        for (int i = 0; i < 3; i++) {
            String[] r = parts[i].split("/");
            // Adds each of three rationals divided by 60 to the power of its index:
            // "35/1,40/1,5304/100" gives 35 + 40/60 + 53.04/3600 ≈ 35.6814. The sign is not
            // encoded; it comes from the ref tags.
            value += Double.parseDouble(r[0]) / Double.parseDouble(r[1]) / Math.pow(60, i);
        }
        return value;
    }

    @Test
    public void pictureGetsTheLocationLoggedAtItsCaptureTime() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        CameraStub camera = new CameraStub();
        // The camera only has to shoot one still into a temporary card; it is stopped before
        // geotagging, which works on the file itself.
        camera.start(0, Files.createTempDirectory("card").toFile());
        File picture = camera.shootStill();
        camera.stop();

        Location there = fix(35.681236, -139.767125);
        there.setAltitude(40.5);
        there.setSpeed(12.5f);
        there.setBearing(271.25f);
        // A decoy one minute earlier with other coordinates: the lookup must pick the entry at the
        // exact capture time.
        app.getGeoTagMgr().insert(captureTimeOf(picture) - 60, fix(1, 1));
        app.getGeoTagMgr().insert(captureTimeOf(picture), there);

        // what the receive step does with a saved still
        Location matched = app.getGeoTagMgr().getLocationWithImageCaptureTime(GeoTagUtil.getDateTimeOriginal(picture.getPath()));
        // Null here would mean no logged entry matched the capture time.
        assertNotNull(matched);
        assertTrue(GeoTagUtil.appendGeoTag(picture.getPath(), matched));

        ExifInterface exif = new ExifInterface(picture.getPath());
        assertEquals(35.681236, degrees(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)), 1e-6);
        // The negative longitude is stored as positive degrees with ref "W"; the positive latitude
        // gets "N".
        assertEquals(139.767125, degrees(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)), 1e-6);
        assertArrayEquals(new byte[] {2, 2, 0, 0}, exif.getAttributeBytes(ExifInterface.TAG_GPS_VERSION_ID));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals(40.5, exif.getAltitude(0), 1e-3);
        assertEquals("K", exif.getAttribute(ExifInterface.TAG_GPS_SPEED_REF));
        // Speed is set in metres per second and written in km/h under ref "K": 12.5 × 3.6 = 45.
        assertEquals(12.5 * 3.6, exif.getAttributeDouble(ExifInterface.TAG_GPS_SPEED, 0), 1e-3);
        assertEquals(271.25, exif.getAttributeDouble(ExifInterface.TAG_GPS_TRACK, 0), 1e-3);
        assertEquals("WGS-84", exif.getAttribute(ExifInterface.TAG_GPS_MAP_DATUM));
        // The date and time stamps come from the fix's time in UTC, not from the picture's capture
        // time.
        assertEquals("2023:11:14", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
        assertEquals("22:13:20", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        // Tags already in the file, such as the make, survive the rewrite.
        assertEquals("STUB CAMERA", exif.getAttribute(ExifInterface.TAG_MAKE));
    }

    @Test
    public void geotagListFromSettingsShowsAndDeletesTheLog() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        app.getGeoTagMgr().insert(1797506544L, fix(35.5, 139.25));
        Thread.sleep(5); // the list is ordered by receive time in milliseconds
        app.getGeoTagMgr().insert(1797506600L, fix(-33.75, 151.5));

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentByTag(SettingActivity.SettingFragment.class.getSimpleName());
        // Opens the list the way a user does, through the preference key, and builds the list
        // screen from the intent the settings actually started.
        StandInCameraRig.clickPreference(fragment, "geo_tag_list");
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(GeoTagListActivity.class.getName(), next.getComponent().getClassName());

        final GeoTagListActivity list = Robolectric.buildActivity(GeoTagListActivity.class, next).setup().get();
        // The list fills asynchronously, so this waits up to 5000 ms for both rows.
        StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListView().getChildCount() == 2;
            }
        }, 5000);
        // The title carries the row count: two here, zero after the removal.
        assertEquals("ジオタグ一覧 (2個)", list.getTitle().toString());
        // Row 0 holds the later insertion, so newest entries come first; its text shows the raw
        // capture seconds before the formatted time.
        View newest = list.getListView().getChildAt(0);
        assertEquals("1797506600, 2026/12/17 11:23:20", ((TextView) newest.findViewById(R.id.imageCaptureTime)).getText().toString());
        assertEquals("-33.75", ((TextView) newest.findViewById(R.id.latitude)).getText().toString());

        assertTrue(shadowOf(list).clickMenuItem(R.id.remove_all_geotag));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Removal needs confirmation; the positive button runs it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInCameraRig.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListView().getCount() == 0;
            }
        }, 5000);
        assertEquals("ジオタグ一覧 (0個)", list.getTitle().toString());
        // Querying the content provider directly checks that the rows left storage, not only the
        // list view.
        assertEquals(0, app.getContentResolver().query(GeoTagProvider.GeoTagColumns.CONTENT_URI, null, null, null, null).getCount());
    }
}
