package jp.co.dradania.exilimconnectnext.util;

import android.util.Log;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing helpers.
 */
public class DateFormatUtil {
    private static final String TAG = DateFormatUtil.class.getSimpleName();

    /**
     * Patterns tried in order. The first is what MediaMetadataRetriever reports for
     * METADATA_KEY_DATE ("20240131T235959.000Z"); the others are the common ISO 8601 forms.
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyyMMdd'T'HHmmss.SSS'Z'",
            "yyyyMMdd'T'HHmmss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
    };

    /**
     * Parses an ISO 8601 date (basic or extended form, UTC "Z" or a numeric offset).
     *
     * @return the date, or null when dateString is null or matches none of the forms
     */
    public static Date dateFromIso8601(String dateString) {
        if (dateString == null) {
            return null;
        }
        String text = dateString.trim();
        if (text.isEmpty()) {
            return null;
        }
        // "+09:00" is turned into "+0900" so that the 'Z' pattern letter accepts it.
        if (text.length() > 6 && (text.charAt(text.length() - 6) == '+' || text.charAt(text.length() - 6) == '-')
                && text.charAt(text.length() - 3) == ':') {
            text = text.substring(0, text.length() - 3) + text.substring(text.length() - 2);
        }
        for (String pattern : ISO8601_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        Log.w(TAG, "dateFromIso8601: unknown format \"" + dateString + "\"");
        return null;
    }
}
