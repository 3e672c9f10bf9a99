package jp.co.dradania.exilimconnectnext.util;

import android.location.Location;
import android.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ble.StubApp;
import stubs.camera.CameraStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = StubApp.class)
public class GeoTagUtilRulesTest {
    @Test
    public void probe() throws Exception {
        CameraStub cam = new CameraStub();
        File dir = Files.createTempDirectory("gt").toFile();
        cam.start(0, dir);
        File f = cam.shootStill();
        cam.stop();
        Location loc = new Location("gps");
        loc.setLatitude(35.681236);
        loc.setLongitude(-139.767125);
        loc.setAltitude(40.5);
        loc.setSpeed(12.5f);
        loc.setBearing(271.25f);
        loc.setTime(1700000000000L);
        System.out.println("APPEND " + GeoTagUtil.appendGeoTag(f.getPath(), loc));
        ExifInterface e = new ExifInterface(f.getPath());
        String[] tags = {ExifInterface.TAG_GPS_VERSION_ID, ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_SPEED_REF, ExifInterface.TAG_GPS_SPEED, ExifInterface.TAG_GPS_TRACK_REF, ExifInterface.TAG_GPS_TRACK, ExifInterface.TAG_GPS_MAP_DATUM, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_MAKE};
        for (String t : tags) System.out.println("EXIF " + t + " = " + e.getAttribute(t));
        float[] ll = new float[2];
        System.out.println("EXIF latlong " + e.getLatLong(ll) + " " + ll[0] + "," + ll[1] + " alt " + e.getAltitude(-1));
        System.out.println("DTO " + GeoTagUtil.getDateTimeOriginal(f.getPath()));
    }
}
