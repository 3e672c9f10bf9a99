/*
 * Gives the rest of the app typed, static access to its settings, its paired-device lists and its
 * saved state. The class holds no instance and caches no fields, so every call looks up the
 * default SharedPreferences again through prefs(). Most reads go through getIntFromString,
 * getBoolean, parseLong or readJsonArray. These fall back to the declared defaults when a key is
 * absent, and when the stored type differs they recover the raw value from getAll() rather than
 * let ClassCastException escape. Each write takes a fresh Editor and calls apply(), and reset()
 * removes the keys in RESETTABLE_KEYS in a single edit.
 */
package jp.co.dradania.exilimconnectnext.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimconnectnext.camera.params.ContParam;
import jp.co.dradania.exilimconnectnext.camera.params.ISOSensitivity;
import jp.co.dradania.exilimconnectnext.camera.params.IntervalParam;
import jp.co.dradania.exilimconnectnext.camera.params.LongLegs;
import jp.co.dradania.exilimconnectnext.camera.params.MovieImageQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieRecTime;
import jp.co.dradania.exilimconnectnext.camera.params.PictSize;
import jp.co.dradania.exilimconnectnext.camera.params.SleepTime;
import jp.co.dradania.exilimconnectnext.camera.params.TransferSize;
import jp.co.dradania.exilimconnectnext.camera.params.VibrationReduction;
import jp.co.dradania.exilimconnectnext.camera.params.Volume;
import jp.co.dradania.exilimconnectnext.camera.params.Wsky_2Save;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.mt.params.APO;
import jp.co.dradania.exilimconnectnext.mt.params.MTVolume;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;

/**
 * The app's settings and saved state, kept in the default SharedPreferences (the file the
 * preference screens write).
 *
 * Values that a ListPreference edits are stored as Strings (the decimal int); the getters parse
 * them and also accept an int stored by mistake. Setters take (value, Context), except the three
 * that take (Context, value).
 */
public final class AppPreferences {
    /**
     * Log tag for the warnings and errors written when stored values cannot be read back or
     * serialized.
     */
    private static final String TAG = AppPreferences.class.getSimpleName();

    // ---- Saved devices (JSON arrays)
    private static final String KEY_BLE_DEVICE_INFOS = "BLE_DEVICE_INFOS";
    /**
     * Holds the MT device list as a JSON array string, kept apart from the camera list under
     * KEY_BLE_DEVICE_INFOS so the two lists never overwrite each other.
     */
    private static final String KEY_MT_BLE_DEVICE_INFOS = "MT_BLE_DEVICE_INFOS";
    /**
     * The same four field names are used for both device lists. MT entries write and read only
     * address and name.
     */
    private static final String JSON_ADDRESS = "address";
    private static final String JSON_NAME = "name";
    private static final String JSON_SSID = "ssid";
    private static final String JSON_PASSWORD = "password";

    // ---- General settings (preference screens)
    private static final String KEY_EMBED_GEO_TAG = "embed_geotag";
    /**
     * A boolean key, separate from KEY_AUTO_COPY_AFTER_SHOOTING, which holds an int stored as a
     * String; the two must not be confused.
     */
    private static final String KEY_AUTO_COPY_AFTER_SHUTTER = "auto_copy_after_shutter";

    // ---- Camera parameters (list preferences; the camera.params enums write the same keys)
    private static final String KEY_AUTO_COPY_AFTER_SHOOTING = "AUTO_COPY_AFTER_SHOOTING";
    /**
     * The key strings, not the constant names, are what is on disk. Changing any of these strings
     * orphans values that are already saved, and a preference XML that uses the same key must
     * change with it.
     */
    private static final String KEY_MOVIE_REC_TIME = "MOVIE_REC_TIME";
    private static final String KEY_MOVIE_QUALITY = "MOVIE_QUALITY";
    private static final String KEY_MOVIE_IMAGE_QUALITY = "MOVIE_IMAGE_QUALITY";
    private static final String KEY_VIBRATION_REDUCTION = "VIBRATION_REDUCTION";
    private static final String KEY_ISO_SENSITIVITY_LIMIT = "ISO_SENSITIVITY_LIMIT";
    private static final String KEY_PICT_SIZE = "PICT_SIZE";
    private static final String KEY_WSKY_2SAVE = "WSKY_2SAVE";
    private static final String KEY_LONG_LEGS = "LONG_LEGS";
    private static final String KEY_MOTION_SHUTTER = "MOTION_SHUTTER";
    /**
     * Key strings mix upper and lower case. They are matched exactly, so the case here must match
     * the preference screens that write them.
     */
    private static final String KEY_HIGH_SPEED_CS_FPS = "high_speed_cs_fps";
    private static final String KEY_MAX_CS_SHOTS = "max_cs_shots";
    private static final String KEY_PRE_RECORD_CS_SHOTS = "pre_record_cs_shots";
    private static final String KEY_PRE_RECORD_CS_SHOTS_FR = "pre_record_cs_shots_fr";
    /**
     * The stored string differs in spelling from the constant name. Saved values are found only
     * under this exact string, so it has to stay as it is.
     */
    private static final String KEY_PRE_RECORD_CS_SHOTS_SW = "PRE_RECODE_CS_SHOTS_SW";
    private static final String KEY_INTERVAL_SHOT_INTERVAL = "interval_shot_interval";
    private static final String KEY_INTERVAL_SHOT_PATTERN = "interval_shot_pattern";
    private static final String KEY_GOLF_LEFTY = "GOLF_LEFTY";
    private static final String KEY_GOLF_MIRROR = "GOLF_MIRROR";
    private static final String KEY_GOLF_GUIDE = "GOLF_GUIDE";
    private static final String KEY_GOLF_TRIM = "GOLF_TRIM";

    // ---- Camera setup (list preferences)
    private static final String KEY_CAMERA_VOLUME = "camera_volume";
    /**
     * Read through getIntFromString, so it is expected as a decimal String like the other list
     * preferences.
     */
    private static final String KEY_SLEEP_TIME = "sleep_time";
    private static final String KEY_TRANSFER_SIZE = "TRANSFER_SIZE";

    // ---- MT setup (list preferences) and MT state
    private static final String KEY_MT_VOLUME = "mt_volume";
    /**
     * Both MT list settings are written by their setters through putIntAsString, so they are
     * stored as Strings just as a ListPreference writes them.
     */
    private static final String KEY_MT_APO = "mt_apo";
    private static final String KEY_RT_COLOR = "RT_COLOR";
    private static final String KEY_RT_MODE = "RT_MODE";
    /**
     * Not in RESETTABLE_KEYS, so a reset() leaves the MT calibration progress in place.
     */
    private static final String KEY_CALIBRATION_STATUS = "MT_CALIBRATION_STATUS";

    // ---- Swing measurement (preference screens)
    private static final String KEY_MEASURE_SELECTED_DISPLAY = "MEASURE_SELECTED_DISPLAY";
    private static final String KEY_MEASURE_CLUB_TYPE = "MEASURE_CLUB_TYPE";
    private static final String KEY_MEASURE_GENDER = "MEASURE_GENDER";
    private static final String KEY_MEASURE_AGE = "MEASURE_AGE";
    private static final String KEY_MEASURE_HEIGHT = "MEASURE_HEIGHT";
    private static final String KEY_MEASURE_WEIGHT = "MEASURE_WEIGHT";
    private static final String KEY_MEASURE_TAG = "MEASURE_TAG";
    /**
     * Read with getBoolean; the other measurement keys except the tag are ints read through
     * getIntFromString.
     */
    private static final String KEY_MEASURE_SAVE_BVH = "MEASURE_SAVE_BVH";

    // ---- App state
    private static final String KEY_TERMS_OF_USE_ACCEPTED = "TERMS_OF_USE_ACCEPTED";
    private static final String KEY_INTRODUCTION_ACCEPTED = "INTRODUCTION_ACCEPTED";
    /**
     * Stored as a decimal String through putIntAsString even though nothing edits it on a
     * preference screen.
     */
    private static final String KEY_PARING_COUNT = "PARING_COUNT";
    /**
     * Unlike the int settings, this key is written with putLong, so getSelectedAlbumID reads it
     * with getLong first.
     */
    private static final String KEY_SELECTED_ALBUM_ID = "SELECTED_ALBUM_ID";
    private static final String KEY_AUTO_SORTING_TO_SCENE_ALBUM = "AUTO_SORTING_TO_SCENE_ALBUM";
    private static final String KEY_IS_LAUNCH_SCENE_APPLICATION = "IS_LAUNCH_SCENE_APPLICATION";
    /**
     * Written with putBoolean by setStillMovieSw, so getBoolean reads it without the fallback.
     */
    private static final String KEY_STILL_MOVIE_SW = "STILL_MOVIE_SW";

    // ---- Defaults (used while a key has never been written)
    private static final boolean DEFAULT_EMBED_GEO_TAG = false;
    private static final boolean DEFAULT_AUTO_COPY_AFTER_SHUTTER = true;
    /**
     * Each int default is the enum's intValue(), computed when the class is initialised, so it
     * follows the enum if that value changes.
     */
    private static final int DEFAULT_AUTO_COPY_AFTER_SHOOTING = AutoCopyAfterShooting.MANUAL.intValue();
    private static final int DEFAULT_MOVIE_REC_TIME = MovieRecTime.OFF.intValue();
    private static final int DEFAULT_MOVIE_QUALITY = MovieQuality.FHD.intValue();
    private static final int DEFAULT_MOVIE_IMAGE_QUALITY = MovieImageQuality.STANDARD.intValue();
    private static final int DEFAULT_VIBRATION_REDUCTION = VibrationReduction.ON.intValue();
    private static final int DEFAULT_ISO_SENSITIVITY_LIMIT = ISOSensitivity.ISO_51200.intValue();
    private static final int DEFAULT_PICT_SIZE = PictSize.SIZE_16M.intValue();
    private static final int DEFAULT_WSKY_2SAVE = Wsky_2Save.OFF.intValue();
    private static final int DEFAULT_LONG_LEGS = LongLegs.OFF.intValue();
    private static final boolean DEFAULT_MOTION_SHUTTER = false;
    /**
     * The continuous-shooting and interval defaults use jsonValue() instead of intValue(),
     * matching the codes their getters return and their setters store.
     */
    private static final int DEFAULT_HIGH_SPEED_CS_FPS = ContParam.HighSpeedCsFps.HIGH_SPEED_CS_FPS_30.jsonValue();
    private static final int DEFAULT_MAX_CS_SHOTS = ContParam.MaxCsShots.MAX_CS_SHOTS_30.jsonValue();
    private static final int DEFAULT_PRE_RECORD_CS_SHOTS = ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0.jsonValue();
    private static final boolean DEFAULT_PRE_RECORD_CS_SHOTS_FR = false;
    private static final boolean DEFAULT_PRE_RECORD_CS_SHOTS_SW = false;
    private static final int DEFAULT_INTERVAL_SHOT_INTERVAL = IntervalParam.Interval.I_1MIN.jsonValue();
    private static final int DEFAULT_INTERVAL_SHOT_PATTERN = IntervalParam.Pattern.STILL.jsonValue();
    private static final boolean DEFAULT_GOLF_LEFTY = false;
    private static final boolean DEFAULT_GOLF_MIRROR = true;
    private static final boolean DEFAULT_GOLF_GUIDE = true;
    private static final boolean DEFAULT_GOLF_TRIM = false;
    private static final int DEFAULT_CAMERA_VOLUME = Volume.LEVEL3.intValue();
    private static final int DEFAULT_SLEEP_TIME = SleepTime.MIN_1.intValue();
    private static final int DEFAULT_TRANSFER_SIZE = TransferSize.SIZE_2M.intValue();
    private static final int DEFAULT_MT_VOLUME = MTVolume.MIDDLE.intValue();
    private static final int DEFAULT_MT_APO = APO.FIFTEEN.intValue();
    /**
     * RT colour and mode defaults are kept as enum constants. Their getters turn them into
     * intValue() and jsonValue() respectively for the lookup, and return them directly when no
     * constant matches.
     */
    private static final RTColor DEFAULT_RT_COLOR = RTColor.RT_WHITE_COLOR;
    private static final RTMode DEFAULT_RT_MODE = RTMode.GOLF_RT_F;
    /**
     * Zero means no calibration step has been recorded.
     */
    private static final int DEFAULT_CALIBRATION_STATUS = 0;
    private static final int DEFAULT_MEASURE_SELECTED_DISPLAY = 0;
    private static final MTGolfConstant.ClubType DEFAULT_MEASURE_CLUB_TYPE = MTGolfConstant.ClubType.CLUB_1W;
    private static final MTGolfConstant.Gender DEFAULT_MEASURE_GENDER = MTGolfConstant.Gender.MALE;
    /**
     * Measurement body defaults, in years, cm and kg as documented on their getters.
     */
    private static final int DEFAULT_MEASURE_AGE = 30;
    private static final int DEFAULT_MEASURE_HEIGHT = 170;
    private static final int DEFAULT_MEASURE_WEIGHT = 65;
    /**
     * Empty default tag; getMeasureSelectTag also returns it after a ClassCastException or a null
     * read.
     */
    private static final String DEFAULT_MEASURE_TAG = "";
    private static final boolean DEFAULT_MEASURE_SAVE_BVH = false;
    /**
     * -1 marks that no album is chosen, the same value parseLong falls back to.
     */
    private static final long DEFAULT_SELECTED_ALBUM_ID = -1;
    private static final boolean DEFAULT_IS_LAUNCH_SCENE_APPLICATION = true;

    /**
     * Keys that reset() removes, so their defaults apply again. Pairings, the terms and
     * introduction flags, the pairing count and the MT calibration status are kept.
     */
    private static final String[] RESETTABLE_KEYS = {
            KEY_EMBED_GEO_TAG, KEY_AUTO_COPY_AFTER_SHUTTER,
            KEY_AUTO_COPY_AFTER_SHOOTING, KEY_MOVIE_REC_TIME, KEY_MOVIE_QUALITY, KEY_MOVIE_IMAGE_QUALITY,
            KEY_VIBRATION_REDUCTION, KEY_ISO_SENSITIVITY_LIMIT, KEY_PICT_SIZE, KEY_WSKY_2SAVE, KEY_LONG_LEGS,
            KEY_MOTION_SHUTTER, KEY_HIGH_SPEED_CS_FPS, KEY_MAX_CS_SHOTS, KEY_PRE_RECORD_CS_SHOTS,
            KEY_PRE_RECORD_CS_SHOTS_FR, KEY_PRE_RECORD_CS_SHOTS_SW, KEY_INTERVAL_SHOT_INTERVAL,
            KEY_INTERVAL_SHOT_PATTERN, KEY_GOLF_LEFTY, KEY_GOLF_MIRROR, KEY_GOLF_GUIDE, KEY_GOLF_TRIM,
            KEY_CAMERA_VOLUME, KEY_SLEEP_TIME, KEY_TRANSFER_SIZE,
            KEY_MT_VOLUME, KEY_MT_APO, KEY_RT_COLOR, KEY_RT_MODE,
            KEY_MEASURE_SELECTED_DISPLAY, KEY_MEASURE_CLUB_TYPE, KEY_MEASURE_GENDER, KEY_MEASURE_AGE,
            KEY_MEASURE_HEIGHT, KEY_MEASURE_WEIGHT, KEY_MEASURE_TAG, KEY_MEASURE_SAVE_BVH,
            KEY_SELECTED_ALBUM_ID, KEY_AUTO_SORTING_TO_SCENE_ALBUM, KEY_IS_LAUNCH_SCENE_APPLICATION,
            KEY_STILL_MOVIE_SW,
    };

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private AppPreferences() {
    }

    /*** Saved cameras ****************************************************************************/

    /**
     * The paired cameras; an empty list, never null, when there are none.
     */
    public static List<PeripheralInfo> getBleDeviceInfos(Context context) {
        List<PeripheralInfo> list = new ArrayList<>();
        // readJsonArray returns an empty array when the key is missing, empty or not valid JSON,
        // so the loop simply does not run in those cases.
        JSONArray array = readJsonArray(context, KEY_BLE_DEVICE_INFOS);
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, for example a bare
            // string in the array, and such elements are skipped.
            JSONObject json = array.optJSONObject(i);
            // An entry without an address is dropped. An entry with an address keeps going even if
            // name, SSID or password are absent, and those missing fields become "".
            if (json == null || !json.has(JSON_ADDRESS)) {
                continue;
            }
            // optString without a fallback turns a JSON null address into the text "null" rather
            // than skipping the entry.
            list.add(new PeripheralInfo(json.optString(JSON_ADDRESS),
                    json.optString(JSON_NAME, ""),
                    json.optString(JSON_SSID, ""),
                    json.optString(JSON_PASSWORD, "")));
        }
        return list;
    }

    /**
     * Replaces the whole stored camera list. A null list writes "[]", which reads back as an empty
     * list just like a cleared key. With org.json, putting a null value removes the field, so a
     * null address makes the entry unreadable (skipped on read) and a null name reads back as "".
     */
    public static void setBleDeviceInfos(List<PeripheralInfo> infos, Context context) {
        JSONArray array = new JSONArray();
        if (infos != null) {
            for (PeripheralInfo info : infos) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(JSON_ADDRESS, info.getDeviceAddress());
                    json.put(JSON_NAME, info.getName());
                    json.put(JSON_SSID, info.getSSID());
                    json.put(JSON_PASSWORD, info.getPassword());
                    array.put(json);
                } catch (JSONException e) {
                    Log.e(TAG, "setBleDeviceInfos: " + e);
                }
            }
        }
        // apply() updates the in-memory preferences at once, so a getBleDeviceInfos right after
        // sees the new list even before the disk write finishes.
        edit(context).putString(KEY_BLE_DEVICE_INFOS, array.toString()).apply();
    }

    /**
     * Removes the key instead of storing "[]"; getBleDeviceInfos returns an empty list in both
     * cases.
     */
    public static void clearBleDeviceInfos(Context context) {
        edit(context).remove(KEY_BLE_DEVICE_INFOS).apply();
    }

    /**
     * The paired MT devices; an empty list, never null, when there are none.
     */
    public static List<PeripheralInfoForMT> getMTBleDeviceInfos(Context context) {
        List<PeripheralInfoForMT> list = new ArrayList<>();
        // Same recovery as the camera list: a missing or broken key yields an empty array.
        JSONArray array = readJsonArray(context, KEY_MT_BLE_DEVICE_INFOS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null || !json.has(JSON_ADDRESS)) {
                continue;
            }
            // Only address and name are read for MT devices, and a missing name becomes "".
            list.add(new PeripheralInfoForMT(json.optString(JSON_ADDRESS), json.optString(JSON_NAME, "")));
        }
        return list;
    }

    /**
     * Replaces the whole MT list; a null list writes "[]". Null fields behave as in
     * setBleDeviceInfos.
     */
    public static void setMTBleDeviceInfos(List<PeripheralInfoForMT> infos, Context context) {
        JSONArray array = new JSONArray();
        if (infos != null) {
            for (PeripheralInfoForMT info : infos) {
                try {
                    JSONObject json = new JSONObject();
                    json.put(JSON_ADDRESS, info.getDeviceAddress());
                    json.put(JSON_NAME, info.getName());
                    array.put(json);
                } catch (JSONException e) {
                    Log.e(TAG, "setMTBleDeviceInfos: " + e);
                }
            }
        }
        // One apply() per call, so the list is written as a single string in one edit.
        edit(context).putString(KEY_MT_BLE_DEVICE_INFOS, array.toString()).apply();
    }

    /**
     * Afterwards getMTBleDeviceInfos returns an empty list.
     */
    public static void clearMTBleDeviceInfos(Context context) {
        edit(context).remove(KEY_MT_BLE_DEVICE_INFOS).apply();
    }

    /*** General ***********************************************************************************/

    public static boolean getEmbedGeoTag(Context context) {
        // No setter here; the value is read with a fallback that also accepts "true"/"false"
        // stored as a String.
        return getBoolean(context, KEY_EMBED_GEO_TAG, DEFAULT_EMBED_GEO_TAG);
    }

    public static boolean getAutoCopyAfterShutter(Context context) {
        return getBoolean(context, KEY_AUTO_COPY_AFTER_SHUTTER, DEFAULT_AUTO_COPY_AFTER_SHUTTER);
    }

    /**
     * Stored with putBoolean, so getAutoCopyAfterShutter reads it directly without the String
     * fallback.
     */
    public static void setAutoCopyAfterShutter(Context context, boolean value) {
        edit(context).putBoolean(KEY_AUTO_COPY_AFTER_SHUTTER, value).apply();
    }

    /*** Camera parameters *************************************************************************/

    /**
     * AutoCopyAfterShooting int value.
     */
    public static int getAutoCopyAfterShooting(Context context) {
        // Returns the raw int rather than an AutoCopyAfterShooting constant, so the caller does
        // the mapping.
        return getIntFromString(context, KEY_AUTO_COPY_AFTER_SHOOTING, DEFAULT_AUTO_COPY_AFTER_SHOOTING);
    }

    public static void setAutoCopyAfterShooting(Context context, int value) {
        // Written as a String so a ListPreference on the same key can display and edit it.
        putIntAsString(context, KEY_AUTO_COPY_AFTER_SHOOTING, value);
    }

    /**
     * MovieRecTime int value (seconds).
     */
    public static int getMovieRecTime(Context context) {
        // Returns the raw int; with no stored value it gives MovieRecTime.OFF.intValue().
        return getIntFromString(context, KEY_MOVIE_REC_TIME, DEFAULT_MOVIE_REC_TIME);
    }

    public static void setMovieRecTime(Context context, int value) {
        putIntAsString(context, KEY_MOVIE_REC_TIME, value);
    }

    public static MovieQuality getMovieQuality(Context context) {
        // The int is read first and then mapped by MovieQuality.fromInt; how an unknown int is
        // mapped depends on fromInt.
        return MovieQuality.fromInt(getIntFromString(context, KEY_MOVIE_QUALITY, DEFAULT_MOVIE_QUALITY));
    }

    public static MovieImageQuality getMovieImageQuality(Context context) {
        return MovieImageQuality.fromInt(getIntFromString(context, KEY_MOVIE_IMAGE_QUALITY, DEFAULT_MOVIE_IMAGE_QUALITY));
    }

    public static VibrationReduction getVibrationReduction(Context context) {
        // Same read-then-fromInt pattern as the other enum getters in this section; no setter
        // exists here, so the value is written elsewhere under this key.
        return VibrationReduction.fromInt(getIntFromString(context, KEY_VIBRATION_REDUCTION, DEFAULT_VIBRATION_REDUCTION));
    }

    public static ISOSensitivity getISOSensitivityLimit(Context context) {
        return ISOSensitivity.fromInt(getIntFromString(context, KEY_ISO_SENSITIVITY_LIMIT, DEFAULT_ISO_SENSITIVITY_LIMIT));
    }

    public static PictSize getPictSize(Context context) {
        return PictSize.fromInt(getIntFromString(context, KEY_PICT_SIZE, DEFAULT_PICT_SIZE));
    }

    public static Wsky_2Save getWsky2Save(Context context) {
        return Wsky_2Save.fromInt(getIntFromString(context, KEY_WSKY_2SAVE, DEFAULT_WSKY_2SAVE));
    }

    public static LongLegs getLongLegs(Context context) {
        return LongLegs.fromInt(getIntFromString(context, KEY_LONG_LEGS, DEFAULT_LONG_LEGS));
    }

    public static boolean getMotionShutter(Context context) {
        return getBoolean(context, KEY_MOTION_SHUTTER, DEFAULT_MOTION_SHUTTER);
    }

    /**
     * ContParam.HighSpeedCsFps json code.
     */
    public static int getHighSpeedCsFps(Context context) {
        // The stored value is a HighSpeedCsFps json code, not an intValue, so it must be compared
        // with jsonValue().
        return getIntFromString(context, KEY_HIGH_SPEED_CS_FPS, DEFAULT_HIGH_SPEED_CS_FPS);
    }

    /**
     * Value comes first and Context second, unlike setAutoCopyAfterShooting and setMovieRecTime.
     */
    public static void setHighSpeedCsFps(int value, Context context) {
        putIntAsString(context, KEY_HIGH_SPEED_CS_FPS, value);
    }

    /**
     * ContParam.MaxCsShots json code.
     */
    public static int getMaxCsShots(Context context) {
        return getIntFromString(context, KEY_MAX_CS_SHOTS, DEFAULT_MAX_CS_SHOTS);
    }

    public static void setMaxCsShots(int value, Context context) {
        putIntAsString(context, KEY_MAX_CS_SHOTS, value);
    }

    /**
     * ContParam.PreRecordCsShots json code.
     */
    public static int getPreRecordCsShots(Context context) {
        // Json code read as an int; the default corresponds to
        // PreRecordCsShots.PRE_RECORD_CS_SHOTS_0.
        return getIntFromString(context, KEY_PRE_RECORD_CS_SHOTS, DEFAULT_PRE_RECORD_CS_SHOTS);
    }

    public static void setPreRecordCsShots(int value, Context context) {
        putIntAsString(context, KEY_PRE_RECORD_CS_SHOTS, value);
    }

    public static boolean getPreRecordCsShotsFR(Context context) {
        return getBoolean(context, KEY_PRE_RECORD_CS_SHOTS_FR, DEFAULT_PRE_RECORD_CS_SHOTS_FR);
    }

    /**
     * Stored with putBoolean; a String stored by a preference screen is still read by getBoolean's
     * fallback.
     */
    public static void setPreRecordCsShotsFR(boolean value, Context context) {
        edit(context).putBoolean(KEY_PRE_RECORD_CS_SHOTS_FR, value).apply();
    }

    public static boolean getPreRecordCsShotsSw(Context context) {
        return getBoolean(context, KEY_PRE_RECORD_CS_SHOTS_SW, DEFAULT_PRE_RECORD_CS_SHOTS_SW);
    }

    public static void setPreRecordCsShotsSw(boolean value, Context context) {
        edit(context).putBoolean(KEY_PRE_RECORD_CS_SHOTS_SW, value).apply();
    }

    /**
     * IntervalParam.Interval json code.
     */
    public static int getIntervalShotInterval(Context context) {
        return getIntFromString(context, KEY_INTERVAL_SHOT_INTERVAL, DEFAULT_INTERVAL_SHOT_INTERVAL);
    }

    public static void setIntervalShotInterval(int value, Context context) {
        putIntAsString(context, KEY_INTERVAL_SHOT_INTERVAL, value);
    }

    /**
     * IntervalParam.Pattern json code.
     */
    public static int getIntervalShotPattern(Context context) {
        // Defaults to the STILL pattern's json code when nothing is stored.
        return getIntFromString(context, KEY_INTERVAL_SHOT_PATTERN, DEFAULT_INTERVAL_SHOT_PATTERN);
    }

    public static void setIntervalShotPattern(int value, Context context) {
        putIntAsString(context, KEY_INTERVAL_SHOT_PATTERN, value);
    }

    public static boolean getLefty(Context context) {
        return getBoolean(context, KEY_GOLF_LEFTY, DEFAULT_GOLF_LEFTY);
    }

    public static void setLefty(boolean value, Context context) {
        edit(context).putBoolean(KEY_GOLF_LEFTY, value).apply();
    }

    public static boolean getMirror(Context context) {
        // Mirror and guide default to true, so they are on until the user turns them off or until
        // reset() restores them.
        return getBoolean(context, KEY_GOLF_MIRROR, DEFAULT_GOLF_MIRROR);
    }

    public static void setMirror(boolean value, Context context) {
        edit(context).putBoolean(KEY_GOLF_MIRROR, value).apply();
    }

    public static boolean getGuide(Context context) {
        return getBoolean(context, KEY_GOLF_GUIDE, DEFAULT_GOLF_GUIDE);
    }

    public static void setGuide(boolean value, Context context) {
        edit(context).putBoolean(KEY_GOLF_GUIDE, value).apply();
    }

    public static boolean getTrim(Context context) {
        return getBoolean(context, KEY_GOLF_TRIM, DEFAULT_GOLF_TRIM);
    }

    public static void setTrim(boolean value, Context context) {
        edit(context).putBoolean(KEY_GOLF_TRIM, value).apply();
    }

    /*** Camera setup ******************************************************************************/

    public static Volume getCameraVolume(Context context) {
        // Defaults to Volume.LEVEL3 when the key is absent or unparsable.
        return Volume.fromInt(getIntFromString(context, KEY_CAMERA_VOLUME, DEFAULT_CAMERA_VOLUME));
    }

    public static SleepTime getSleepTime(Context context) {
        return SleepTime.fromInt(getIntFromString(context, KEY_SLEEP_TIME, DEFAULT_SLEEP_TIME));
    }

    public static TransferSize getTransferSize(Context context) {
        // TransferSize is mapped from the stored int by fromInt, with SIZE_2M's value as the
        // default.
        return TransferSize.fromInt(getIntFromString(context, KEY_TRANSFER_SIZE, DEFAULT_TRANSFER_SIZE));
    }

    /*** MT ****************************************************************************************/

    public static MTVolume getMTVolume(Context context) {
        return MTVolume.fromInt(getIntFromString(context, KEY_MT_VOLUME, DEFAULT_MT_VOLUME));
    }

    public static void setMTVolume(MTVolume volume, Context context) {
        // Stores volume.intValue() as a String; passing null throws NullPointerException before
        // anything is written.
        putIntAsString(context, KEY_MT_VOLUME, volume.intValue());
    }

    public static APO getMTAPO(Context context) {
        // Defaults to APO.FIFTEEN's int value when the key is absent.
        return APO.fromInt(getIntFromString(context, KEY_MT_APO, DEFAULT_MT_APO));
    }

    public static void setMTAPO(APO apo, Context context) {
        putIntAsString(context, KEY_MT_APO, apo.intValue());
    }

    public static RTColor getRTColor(Context context) {
        // Looks up the colour by linear search over RTColor.values(). A stored int that no
        // constant has, for example "99", falls through to RT_WHITE_COLOR instead of failing.
        int value = getIntFromString(context, KEY_RT_COLOR, DEFAULT_RT_COLOR.intValue());
        for (RTColor color : RTColor.values()) {
            if (color.intValue() == value) {
                return color;
            }
        }
        return DEFAULT_RT_COLOR;
    }

    public static void setRTColor(RTColor color, Context context) {
        putIntAsString(context, KEY_RT_COLOR, color.intValue());
    }

    public static RTMode getRTMode(Context context) {
        // The mode is matched by jsonValue(), not intValue(). setRTMode stores jsonValue() too,
        // and the two must stay the same or saved modes fall back to GOLF_RT_F.
        int value = getIntFromString(context, KEY_RT_MODE, DEFAULT_RT_MODE.jsonValue());
        for (RTMode mode : RTMode.values()) {
            if (mode.jsonValue() == value) {
                return mode;
            }
        }
        return DEFAULT_RT_MODE;
    }

    public static void setRTMode(RTMode mode, Context context) {
        putIntAsString(context, KEY_RT_MODE, mode.jsonValue());
    }

    /**
     * Bit mask of the MT calibration steps done (0x08 = calibrated); 0 when never calibrated.
     */
    public static int getCalibrationStatus(Context context) {
        // Stored as a String through putIntAsString. With no stored value it is 0, so no flag bit
        // is set.
        return getIntFromString(context, KEY_CALIBRATION_STATUS, DEFAULT_CALIBRATION_STATUS);
    }

    public static void setCalibrationStatus(int status, Context context) {
        // Overwrites the whole mask; a caller adding one step must OR it into the value read
        // first.
        putIntAsString(context, KEY_CALIBRATION_STATUS, status);
    }

    /*** Swing measurement *************************************************************************/

    /**
     * The result page shown first after a measurement.
     */
    public static int getMeasureSelectedDisplay(Context context) {
        // Index of the page shown first; 0 when never chosen.
        return getIntFromString(context, KEY_MEASURE_SELECTED_DISPLAY, DEFAULT_MEASURE_SELECTED_DISPLAY);
    }

    public static MTGolfConstant.ClubType getMeasureSelectClubType(Context context) {
        // The club type is stored as its getValue() int and mapped back by searching
        // ClubType.values(); an unknown int gives CLUB_1W.
        int value = getIntFromString(context, KEY_MEASURE_CLUB_TYPE, DEFAULT_MEASURE_CLUB_TYPE.getValue());
        for (MTGolfConstant.ClubType clubType : MTGolfConstant.ClubType.values()) {
            if (clubType.getValue() == value) {
                return clubType;
            }
        }
        return DEFAULT_MEASURE_CLUB_TYPE;
    }

    public static MTGolfConstant.Gender getMeasureSelectGender(Context context) {
        // Same search as the club type; an int with no matching Gender gives MALE.
        int value = getIntFromString(context, KEY_MEASURE_GENDER, DEFAULT_MEASURE_GENDER.getValue());
        for (MTGolfConstant.Gender gender : MTGolfConstant.Gender.values()) {
            if (gender.getValue() == value) {
                return gender;
            }
        }
        return DEFAULT_MEASURE_GENDER;
    }

    /**
     * Age in years.
     */
    public static int getMeasureSelectAge(Context context) {
        // Returned as stored, with no range check; only a missing or unparsable value gives 30.
        return getIntFromString(context, KEY_MEASURE_AGE, DEFAULT_MEASURE_AGE);
    }

    /**
     * Height in cm.
     */
    public static int getMeasureSelectHeight(Context context) {
        return getIntFromString(context, KEY_MEASURE_HEIGHT, DEFAULT_MEASURE_HEIGHT);
    }

    /**
     * Weight in kg.
     */
    public static int getMeasureSelectWeight(Context context) {
        return getIntFromString(context, KEY_MEASURE_WEIGHT, DEFAULT_MEASURE_WEIGHT);
    }

    /**
     * The free tag of the measurement; "" when there is none, never null.
     */
    public static String getMeasureSelectTag(Context context) {
        // No setter here; the tag is written elsewhere under KEY_MEASURE_TAG.
        String tag;
        try {
            tag = prefs(context).getString(KEY_MEASURE_TAG, DEFAULT_MEASURE_TAG);
        } catch (ClassCastException e) {
            tag = DEFAULT_MEASURE_TAG;
        }
        // Surrounding whitespace is removed, so "  swing A " becomes "swing A" and a blank tag
        // becomes "".
        return (tag != null) ? tag.trim() : DEFAULT_MEASURE_TAG;
    }

    public static boolean getMeasureSaveBvh(Context context) {
        return getBoolean(context, KEY_MEASURE_SAVE_BVH, DEFAULT_MEASURE_SAVE_BVH);
    }

    /*** App state *********************************************************************************/

    public static boolean getTermsOfUseAccepted(Context context) {
        // Not in RESETTABLE_KEYS, so acceptance survives reset(); the default false applies only
        // while the key has never been written.
        return getBoolean(context, KEY_TERMS_OF_USE_ACCEPTED, false);
    }

    public static void setTermsOfUseAccepted(boolean value, Context context) {
        edit(context).putBoolean(KEY_TERMS_OF_USE_ACCEPTED, value).apply();
    }

    public static boolean getIntroductionAccepted(Context context) {
        return getBoolean(context, KEY_INTRODUCTION_ACCEPTED, false);
    }

    public static void setIntroductionAccepted(boolean value, Context context) {
        edit(context).putBoolean(KEY_INTRODUCTION_ACCEPTED, value).apply();
    }

    /**
     * How many times a camera was paired.
     */
    public static int getParingCount(Context context) {
        // Defaults to 0 and is kept across reset().
        return getIntFromString(context, KEY_PARING_COUNT, 0);
    }

    public static void setParingCount(int count, Context context) {
        putIntAsString(context, KEY_PARING_COUNT, count);
    }

    /**
     * The SCENE album that received photos are sorted into; -1 when none is chosen.
     */
    public static long getSelectedAlbumID(Context context) {
        // The value is written with putLong, so getLong normally succeeds.
        SharedPreferences preferences = prefs(context);
        try {
            return preferences.getLong(KEY_SELECTED_ALBUM_ID, DEFAULT_SELECTED_ALBUM_ID);
        } catch (ClassCastException e) {
            // When another type is stored, parseLong recovers it from getAll(). For example, the
            // String "12" gives 12, the Integer 5 gives 5, and "abc" gives -1.
            return parseLong(preferences.getAll().get(KEY_SELECTED_ALBUM_ID), DEFAULT_SELECTED_ALBUM_ID);
        }
    }

    public static void setSelectedAlbumID(long albumId, Context context) {
        // Stored as a long, not as a String like the int settings.
        edit(context).putLong(KEY_SELECTED_ALBUM_ID, albumId).apply();
    }

    public static boolean getAutoSortingToSceneAlbumID(Context context) {
        // Defaults to false with no named constant; the key is in RESETTABLE_KEYS, so reset()
        // returns it to false.
        return getBoolean(context, KEY_AUTO_SORTING_TO_SCENE_ALBUM, false);
    }

    public static void setAutoSortingToSceneAlbumID(boolean value, Context context) {
        edit(context).putBoolean(KEY_AUTO_SORTING_TO_SCENE_ALBUM, value).apply();
    }

    /**
     * Whether the SCENE album app is offered after photos are received.
     */
    public static boolean getIsLaunchSceneApplication(Context context) {
        // Defaults to true, so the offer is shown until the user turns it off.
        return getBoolean(context, KEY_IS_LAUNCH_SCENE_APPLICATION, DEFAULT_IS_LAUNCH_SCENE_APPLICATION);
    }

    /**
     * Remote capture still/movie switch: true = movie.
     */
    public static boolean getStillMovieSw(Context context) {
        // false (still) until setStillMovieSw stores otherwise.
        return getBoolean(context, KEY_STILL_MOVIE_SW, false);
    }

    public static void setStillMovieSw(boolean isMovie, Context context) {
        edit(context).putBoolean(KEY_STILL_MOVIE_SW, isMovie).apply();
    }

    /**
     * Restores every setting to its default. Pairings, the terms and introduction flags, the
     * pairing count and the MT calibration status are kept.
     */
    public static void reset(Context context) {
        // One editor collects all removals, so they are applied together in a single apply().
        SharedPreferences.Editor editor = edit(context);
        for (String key : RESETTABLE_KEYS) {
            // Removing a key that was never written does nothing, so reset() can run on a fresh
            // install.
            editor.remove(key);
        }
        // After this, each getter for a removed key returns its declared default; pairings, the
        // terms and introduction flags, the pairing count and the calibration status are
        // untouched.
        editor.apply();
    }

    /*** Helpers ***********************************************************************************/

    private static SharedPreferences prefs(Context context) {
        // Every accessor goes through here, so all keys live in the same default file that
        // PreferenceManager-backed screens use.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SharedPreferences.Editor edit(Context context) {
        // A new Editor per call, so two separate setter calls are two separate edits with no
        // atomicity between them.
        return prefs(context).edit();
    }

    private static void putIntAsString(Context context, String key, int value) {
        // For example, 3 is stored as "3" and -1 as "-1", the same decimal form getIntFromString
        // parses and a ListPreference writes.
        edit(context).putString(key, String.valueOf(value)).apply();
    }

    /**
     * Reads an int stored as a decimal String (ListPreference style); an int or long stored
     * under the key is accepted too. Unparsable values give defaultValue.
     */
    private static int getIntFromString(Context context, String key, int defaultValue) {
        SharedPreferences preferences = prefs(context);
        try {
            // getString throws ClassCastException when a non-String is stored, which the second
            // catch handles.
            String text = preferences.getString(key, null);
            // A missing key returns the default without logging.
            if (text == null) {
                return defaultValue;
            }
            // Whitespace is trimmed first, so " 3 " gives 3, while "abc" or "3.5" throws
            // NumberFormatException and gives the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid value for " + key + ": " + e.getMessage());
            return defaultValue;
        } catch (ClassCastException e) {
            // Recovers the raw stored object after a type mismatch.
            Object value = preferences.getAll().get(key);
            if (value instanceof Number) {
                // Numbers are narrowed with intValue(). For example, an Integer 5 gives 5, a Float
                // 2.7 gives 2, and a Long 4294967297 gives 1.
                return ((Number) value).intValue();
            }
            // Any other type, such as a Boolean, is logged and the default is returned.
            Log.w(TAG, "Unexpected type for " + key + ": " + value);
            return defaultValue;
        }
    }

    /**
     * Reads a boolean; a String "true"/"false" stored under the key is accepted too.
     */
    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = prefs(context);
        try {
            // A missing key returns defaultValue; a stored non-boolean throws ClassCastException.
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            Object value = preferences.getAll().get(key);
            if (value instanceof String) {
                // Boolean.parseBoolean ignores case, so "TRUE" gives true, but any other text,
                // such as "yes" or "1", gives false rather than the default.
                return Boolean.parseBoolean(((String) value).trim());
            }
            // Numbers and other non-String types give the default.
            return defaultValue;
        }
    }

    /**
     * Used by getSelectedAlbumID for values stored under the wrong type. A Double 3.9 gives 3, "
     * 7" gives 7, and null or unparsable text gives defaultValue.
     */
    private static long parseLong(Object value, long defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns a new JSONArray on every path, so callers may change it freely.
     */
    private static JSONArray readJsonArray(Context context, String key) {
        String text;
        try {
            text = prefs(context).getString(key, null);
        } catch (ClassCastException e) {
            text = null;
        }
        // Missing and empty values both give an empty array without logging.
        if (text == null || text.isEmpty()) {
            return new JSONArray();
        }
        try {
            // Text that parses but is not an array, such as "{}", also throws JSONException and
            // ends in the catch.
            return new JSONArray(text);
        } catch (JSONException e) {
            // Broken JSON is logged and read as an empty list; the stored text stays until the
            // next set or clear call replaces it.
            Log.e(TAG, "Broken JSON in " + key + ": " + e);
            return new JSONArray();
        }
    }
}
