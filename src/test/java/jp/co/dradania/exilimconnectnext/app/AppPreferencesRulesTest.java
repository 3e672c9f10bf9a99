/*
 * Checks under Robolectric that the preference screens in res/xml and the AppPreferences getters
 * agree on the strings stored under each key. screens() finds every R.xml field whose name starts
 * with "pref_" by reflection, and the list and default tests walk each screen's XML with an
 * XmlResourceParser, reading android:key and android:entryValues. read() is the bridge: it calls
 * the getter for a key and renders the result as the string a screen would store, or returns null
 * for keys outside its switch. keys() uses that null to skip keys the getters do not cover. Each
 * check clears the default SharedPreferences first, so no stored value carries over into the next
 * one.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.dradania.exilimconnectnext.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The preference screens (res/xml) write values under keys; AppPreferences reads them back. Every
 * value a list offers must read back as itself, a screen's default must be what AppPreferences
 * assumes while nothing is stored, and reset keeps what it promises to keep.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesRulesTest {

    /**
     * The android namespace URI that every attribute lookup passes; without it the parser looks
     * for un-namespaced attributes and finds none.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * The one application context behind both prefs() and read(), so what the tests store and what
     * the getters read is the same default SharedPreferences file.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void everyListValueReadsBack() throws Exception {
        // Counts every list value tried; the closing check of more than 50 stops the test passing
        // when no screen or entryValues attribute was found at all.
        int checked = 0;
        for (Map.Entry<String, Integer> screen : screens().entrySet()) {
            XmlResourceParser parser = mContext.getResources().getXml(screen.getValue());
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // getAttributeResourceValue gives its default 0 for end tags, text and tags
                // without an android:entryValues reference, so only list preferences go on.
                int values = event == XmlPullParser.START_TAG ? parser.getAttributeResourceValue(ANDROID, "entryValues", 0) : 0;
                if (values == 0) {
                    continue;
                }
                String key = parser.getAttributeValue(ANDROID, "key");
                for (String value : mContext.getResources().getStringArray(values)) {
                    // Clearing before each put leaves only this key stored, and commit() writes
                    // synchronously, so read() sees the value at once.
                    prefs().edit().clear().putString(key, value).commit();
                    // read() returns null for a key outside its switch, so this also fails for any
                    // list preference whose key read() does not cover; the message names the
                    // screen and key.
                    assertEquals(screen.getKey() + " " + key, value, read(key));
                    checked++;
                }
            }
        }
        assertTrue(checked > 50);
    }

    @Test
    public void screenDefaultsAreTheUnsetValues() throws Exception {
        for (Map.Entry<String, Integer> screen : screens().entrySet()) {
            // Empty preferences for each screen, so read() gives the getters' fallbacks for unset
            // keys.
            prefs().edit().clear().commit();
            Map<String, String> unset = new LinkedHashMap<>();
            for (String key : keys(screen.getValue())) {
                // Records each getter's unset value before setDefaultValues stores anything.
                unset.put(key, read(key));
            }
            // What opening the screen stores.
            PreferenceManager.setDefaultValues(mContext, screen.getValue(), true);
            for (Map.Entry<String, String> key : unset.entrySet()) {
                // Only preferences that declare android:defaultValue get stored, so keys without a
                // default stay absent and are not compared.
                if (prefs().contains(key.getKey())) {
                    // A screen default that differs from the getter's fallback fails here, for
                    // example a stored "1" where the getter reads 2 while unset.
                    assertEquals(screen.getKey() + " " + key.getKey(), key.getValue(), read(key.getKey()));
                }
            }
        }
    }

    @Test
    public void resetRestoresSettingsAndKeepsPairingsAndCalibration() {
        // Starts from empty preferences, so only what this test sets is present before reset.
        prefs().edit().clear().commit();
        List<PeripheralInfoForMT> mts = new ArrayList<>();
        mts.add(new PeripheralInfoForMT("00:11:22:33:44:02", "CMT01"));
        // One paired MT device, calibration status 0x0F and accepted terms are what reset must
        // leave alone.
        AppPreferences.setMTBleDeviceInfos(mts, mContext);
        AppPreferences.setCalibrationStatus(0x0F, mContext);
        AppPreferences.setTermsOfUseAccepted(true, mContext);
        // Lefty, MT volume HIGH, club type "7" and save-BVH true move these settings off their
        // unset values, so reset has something to restore.
        AppPreferences.setLefty(true, mContext);
        AppPreferences.setMTVolume(jp.co.dradania.exilimconnectnext.mt.params.MTVolume.HIGH, mContext);
        prefs().edit().putString("MEASURE_CLUB_TYPE", "7").putBoolean("MEASURE_SAVE_BVH", true).commit();

        AppPreferences.reset(mContext);

        // Restored settings read back in read()'s stored form: "false", "2", "0" and "false".
        assertEquals("false", read("GOLF_LEFTY"));
        assertEquals("2", read("mt_volume"));
        assertEquals("0", read("MEASURE_CLUB_TYPE"));
        assertEquals("false", read("MEASURE_SAVE_BVH"));
        // Kept: the single MT pairing, the 0x0F calibration status and the accepted terms.
        assertEquals(1, AppPreferences.getMTBleDeviceInfos(mContext).size());
        assertEquals(0x0F, AppPreferences.getCalibrationStatus(mContext));
        assertTrue(AppPreferences.getTermsOfUseAccepted(mContext));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** Every preference screen of res/xml, by name. */
    private static Map<String, Integer> screens() throws IllegalAccessException {
        Map<String, Integer> screens = new LinkedHashMap<>();
        // getInt(null) reads each static resource id.
        for (Field field : R.xml.class.getFields()) {
            if (field.getName().startsWith("pref_")) {
                screens.put(field.getName(), field.getInt(null));
            }
        }
        // More than 20 screens are expected, which fails if the reflection matched too few fields.
        assertTrue(screens.size() > 20);
        return screens;
    }

    /** Keys of a screen that AppPreferences reads. */
    private List<String> keys(int xml) throws Exception {
        List<String> keys = new ArrayList<>();
        XmlResourceParser parser = mContext.getResources().getXml(xml);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(ANDROID, "key") : null;
            // read() is called on whatever is stored at that moment and only tested for null. A
            // MEASURE_TAG getter that returns null also drops that key, because its value is
            // returned unconverted.
            if (key != null && read(key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The value AppPreferences gives for key, as the screens store it; null for keys it does not read. */
    private String read(String key) {
        Context c = mContext;
        // Each case turns the getter's type into the stored string: String.valueOf for booleans
        // and numbers, intValue() or getValue() for the wrapped types, so for example getLefty
        // false becomes "false". String.valueOf of an object is never null, so only the default
        // branch and MEASURE_TAG can give null.
        switch (key) {
            case "embed_geotag": return String.valueOf(AppPreferences.getEmbedGeoTag(c));
            case "auto_copy_after_shutter": return String.valueOf(AppPreferences.getAutoCopyAfterShutter(c));
            case "AUTO_COPY_AFTER_SHOOTING": return String.valueOf(AppPreferences.getAutoCopyAfterShooting(c));
            case "MOVIE_REC_TIME": return String.valueOf(AppPreferences.getMovieRecTime(c));
            case "MOVIE_QUALITY": return String.valueOf(AppPreferences.getMovieQuality(c).intValue());
            case "MOVIE_IMAGE_QUALITY": return String.valueOf(AppPreferences.getMovieImageQuality(c).intValue());
            case "VIBRATION_REDUCTION": return String.valueOf(AppPreferences.getVibrationReduction(c).intValue());
            case "ISO_SENSITIVITY_LIMIT": return String.valueOf(AppPreferences.getISOSensitivityLimit(c).intValue());
            case "PICT_SIZE": return String.valueOf(AppPreferences.getPictSize(c).intValue());
            case "WSKY_2SAVE": return String.valueOf(AppPreferences.getWsky2Save(c).intValue());
            case "LONG_LEGS": return String.valueOf(AppPreferences.getLongLegs(c).intValue());
            case "MOTION_SHUTTER": return String.valueOf(AppPreferences.getMotionShutter(c));
            case "high_speed_cs_fps": return String.valueOf(AppPreferences.getHighSpeedCsFps(c));
            case "max_cs_shots": return String.valueOf(AppPreferences.getMaxCsShots(c));
            case "pre_record_cs_shots": return String.valueOf(AppPreferences.getPreRecordCsShots(c));
            case "pre_record_cs_shots_fr": return String.valueOf(AppPreferences.getPreRecordCsShotsFR(c));
            case "PRE_RECODE_CS_SHOTS_SW": return String.valueOf(AppPreferences.getPreRecordCsShotsSw(c));
            case "interval_shot_interval": return String.valueOf(AppPreferences.getIntervalShotInterval(c));
            case "interval_shot_pattern": return String.valueOf(AppPreferences.getIntervalShotPattern(c));
            case "GOLF_LEFTY": return String.valueOf(AppPreferences.getLefty(c));
            case "GOLF_MIRROR": return String.valueOf(AppPreferences.getMirror(c));
            case "GOLF_GUIDE": return String.valueOf(AppPreferences.getGuide(c));
            case "GOLF_TRIM": return String.valueOf(AppPreferences.getTrim(c));
            case "camera_volume": return String.valueOf(AppPreferences.getCameraVolume(c).intValue());
            case "sleep_time": return String.valueOf(AppPreferences.getSleepTime(c).intValue());
            case "TRANSFER_SIZE": return String.valueOf(AppPreferences.getTransferSize(c).intValue());
            case "mt_volume": return String.valueOf(AppPreferences.getMTVolume(c).intValue());
            case "mt_apo": return String.valueOf(AppPreferences.getMTAPO(c).intValue());
            case "MEASURE_SELECTED_DISPLAY": return String.valueOf(AppPreferences.getMeasureSelectedDisplay(c));
            case "MEASURE_CLUB_TYPE": return String.valueOf(AppPreferences.getMeasureSelectClubType(c).getValue());
            case "MEASURE_GENDER": return String.valueOf(AppPreferences.getMeasureSelectGender(c).getValue());
            case "MEASURE_AGE": return String.valueOf(AppPreferences.getMeasureSelectAge(c));
            case "MEASURE_HEIGHT": return String.valueOf(AppPreferences.getMeasureSelectHeight(c));
            case "MEASURE_WEIGHT": return String.valueOf(AppPreferences.getMeasureSelectWeight(c));
            case "MEASURE_TAG": return AppPreferences.getMeasureSelectTag(c);
            case "MEASURE_SAVE_BVH": return String.valueOf(AppPreferences.getMeasureSaveBvh(c));
            default: return null;
        }
    }
}
