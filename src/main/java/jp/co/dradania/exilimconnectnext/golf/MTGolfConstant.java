/*
 * Collects the golf measurement enums for club type, handedness and gender. ClubType and Gender
 * pair an int from the swing analysis library with a short XML text, and their fromValue lookups
 * scan the constants and return a fixed default instead of null. Handedness has only the XML text
 * and is chosen from a lefty flag. ClubType can also look up a localized display name in two
 * parallel string-array resources.
 */
package jp.co.dradania.exilimconnectnext.golf;

import android.content.Context;
import android.content.res.Resources;

import ca.com.quaneza.GolfSwingParam;
import jp.co.dradania.exilimconnectnext.R;

/**
 * Constants of the golf measurement. The int values are the ones the swing analysis
 * ({@link GolfSwingParam}) uses; getXmlString() gives the text written to the relation/sync XML.
 */
public class MTGolfConstant {

    /**
     * Private, so no code outside this class can create an instance; the class only holds the
     * nested enums.
     */
    private MTGolfConstant() {
    }

    /**
     * Each constant keeps the analysis library's club int and its short XML text; fromValue maps
     * the int back to the constant.
     */
    public enum ClubType {
        CLUB_1W(GolfSwingParam.CLUB_TYPE_1W, "1W"),
        CLUB_3W(GolfSwingParam.CLUB_TYPE_3W, "3W"),
        CLUB_5W(GolfSwingParam.CLUB_TYPE_5W, "5W"),
        CLUB_3I(GolfSwingParam.CLUB_TYPE_3I, "3I"),
        CLUB_4I(GolfSwingParam.CLUB_TYPE_4I, "4I"),
        CLUB_5I(GolfSwingParam.CLUB_TYPE_5I, "5I"),
        CLUB_6I(GolfSwingParam.CLUB_TYPE_6I, "6I"),
        CLUB_7I(GolfSwingParam.CLUB_TYPE_7I, "7I"),
        CLUB_8I(GolfSwingParam.CLUB_TYPE_8I, "8I"),
        CLUB_9I(GolfSwingParam.CLUB_TYPE_9I, "9I"),
        CLUB_PW(GolfSwingParam.CLUB_TYPE_PW, "PW"),
        CLUB_AW(GolfSwingParam.CLUB_TYPE_AW, "AW"),
        CLUB_SW(GolfSwingParam.CLUB_TYPE_SW, "SW");

        private final int mValue;
        private final String mXmlString;

        ClubType(int value, String xmlString) {
            mValue = value;
            mXmlString = xmlString;
        }

        public int getValue() {
            return mValue;
        }

        public String getXmlString() {
            return mXmlString;
        }

        /**
         * Display name from the club list of the measure settings (measure_club_type_names, in step
         * with measure_club_type_values); the XML text when the list has no entry for this club.
         */
        public String getString(Context context) {
            try {
                Resources res = context.getResources();
                String[] values = res.getStringArray(R.array.measure_club_type_values);
                String[] names = res.getStringArray(R.array.measure_club_type_names);
                // The resource values are strings, so the int is compared as decimal text: a club
                // whose int were 3 would match the entry "3".
                String value = String.valueOf(mValue);
                // Bounded by both lengths, so a names array shorter than the values array cannot
                // throw out of range.
                for (int i = 0; i < values.length && i < names.length; i++) {
                    if (value.equals(values[i])) {
                        return names[i];
                    }
                }
            } catch (Resources.NotFoundException e) {
                // Fall through to the XML text.
            }
            return mXmlString;
        }

        /** Unknown values give CLUB_1W. */
        public static ClubType fromValue(int value) {
            // The first constant whose int matches wins; the scan is linear over the thirteen
            // clubs.
            for (ClubType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return CLUB_1W;
        }
    }

    public enum Handedness {
        RIGHT("right"),
        LEFT("left");

        private final String mXmlString;

        Handedness(String xmlString) {
            mXmlString = xmlString;
        }

        public String getXmlString() {
            return mXmlString;
        }

        /**
         * Overloads the generated valueOf(String), which still resolves by constant name; true
         * gives LEFT, false RIGHT.
         */
        public static Handedness valueOf(boolean isLefty) {
            return isLefty ? LEFT : RIGHT;
        }
    }

    public enum Gender {
        UNDEF(GolfSwingParam.GENDER_TYPE_UNDEF, "undefined"),
        MALE(GolfSwingParam.GENDER_TYPE_MALE, "male"),
        FEMALE(GolfSwingParam.GENDER_TYPE_FEMALE, "female");

        private final int mValue;
        private final String mXmlString;

        Gender(int value, String xmlString) {
            mValue = value;
            mXmlString = xmlString;
        }

        public int getValue() {
            return mValue;
        }

        public String getXmlString() {
            return mXmlString;
        }

        /** Unknown values give UNDEF. */
        public static Gender fromValue(int value) {
            // Same first-match scan as ClubType.fromValue, over the three genders.
            for (Gender gender : values()) {
                if (gender.mValue == value) {
                    return gender;
                }
            }
            return UNDEF;
        }
    }
}
