/*
 * Decodes one analytics entry, given as an id string, an integer value and a format version, and
 * turns it into readable text. The constructor parses the id into an AnalyticsParamId and, for
 * large version-1 ids, into a major and minor mode packed into the low 32 bits. These fields are
 * set only there and only read afterwards. getAction, getLabel and getValue each switch on the
 * decoded id to give a Japanese category, a Japanese or numeric detail label and a reported
 * number, and toGAString joins those three. toString gives a debug form that shows the mode pair
 * only for ids whose isImageMode is true.
 */
package jp.co.dradania.exilimconnectnext.camera.params;

import java.math.BigInteger;

public class AnalyticsItem {

    private static final String TAG = AnalyticsItem.class.getSimpleName();

    private AnalyticsParamId mAnalyticsParamId;
    private int mValue;
    /**
     * Upper 16 bits of the low 32-bit half of a version-1 id at or above BIG_NUM. For every other
     * id it stays 0, which getLabel then prints as 0x0000 if the id is a mode id.
     */
    private int mMajorMode;
    private int mMinorMode;

    /**
     * Threshold for the packed form. A version-1 id whose numeric value is at least this is split
     * into an id part and a mode part, and any smaller id is taken whole.
     */
    private static final BigInteger BIG_NUM = new BigInteger("4000000000000000", 16);
    /**
     * Keeps only the low 32 bits of the id, the part that holds the major and minor mode.
     */
    private static final BigInteger LOWER_MASK = new BigInteger("00000000FFFFFFFF", 16);
    private static final int FORMAT_VERSION_1 = 1;
    private static final int HEX_RADIX = 16;

    /**
     * Version-1 ids are read as hexadecimal text, and any other version as decimal text. A string
     * that does not parse in the chosen radix makes the constructor throw NumberFormatException.
     * value is stored unchanged whatever the version.
     */
    public AnalyticsItem(String itemId, int value, int version) {
        if (version == FORMAT_VERSION_1) {
            BigInteger bigInt = new BigInteger(itemId, HEX_RADIX);
            // BigInteger.compareTo returns only -1, 0 or 1, so this condition is bigInt >=
            // BIG_NUM.
            if ((bigInt.compareTo(BIG_NUM) == 0) || (bigInt.compareTo(BIG_NUM) == 1)) {
                // xxmode.major.minor形式
                BigInteger upperBigInt = bigInt.shiftRight(32);
                // The shift above drops the low 32 bits and this mask keeps only them, so the two
                // halves never overlap. For example, id 4000000100020003 splits into 40000001 for
                // fromLong and 00020003 for the modes.
                BigInteger lowerBigInt = bigInt.and(LOWER_MASK);
                mAnalyticsParamId = AnalyticsParamId.fromLong(upperBigInt.longValue());
                long lower = lowerBigInt.longValue();
                // The top 16 bits of the lower half become the major mode and the bottom 16 bits
                // the minor mode, so 00020003 gives major 0x0002 and minor 0x0003. The int casts
                // lose nothing because each part is masked to 16 bits.
                mMajorMode = (int)((lower >> 16) & 0xFFFF);
                mMinorMode = (int)(lower & 0xFFFF);
            } else {
                // Below the threshold the whole value is the id, and both modes stay 0.
                mAnalyticsParamId = AnalyticsParamId.fromLong(bigInt.longValue());
            }
        } else {
            // Decimal path with no mode split, so mMajorMode and mMinorMode stay 0 even for mode
            // ids.
            mAnalyticsParamId = AnalyticsParamId.fromLong(Long.parseLong(itemId));
        }
        mValue = value;
    }

    @Override
    public String toString() {
        String str;
        // Only ids whose isImageMode is true print the mode pair, each as four lower-case hex
        // digits, e.g. "AnalyticsItem[ID.0002.0003, 5]".
        if (mAnalyticsParamId.isImageMode()) {
            str = getClass().getSimpleName() + "[" + mAnalyticsParamId
                    + "." + String.format("%04x", mMajorMode)
                    + "." + String.format("%04x", mMinorMode)
                    + ", " + mValue + "]";
        } else {
            str = getClass().getSimpleName() + "[" + mAnalyticsParamId + ", " + mValue + "]";
        }
        return str;
    }

    /**
     * Joins getAction, getLabel and getValue with ", ", so the result always has three fields. For
     * an id that none of the switches list, it reads "--, --, " followed by the stored value.
     */
    public String toGAString() {
        String action = getAction();
        String label = getLabel();
        int value = getValue();

        return action + ", " + label + ", " + value;
    }

    /**
     * Groups ids into a category. Several ids share one text, such as the four tilt counters or
     * the eight orientations, and getLabel tells them apart. Any id not listed gives "--".
     */
    public String getAction() {
        String action;
        switch (mAnalyticsParamId) {
            case MOVIE_MODE:
                action = "動画撮影モード";
                break;
            case STILL_MODE:
                action = "静止画撮影モード";
                break;
            case NUM_OF_SHOTS:   // Still shots
            case NUM_OF_RECS:
                action = "静止画・動画撮影数";
                break;
            case NUM_OF_TILT_SHOTS:
            case NUM_OF_TILT_FACE_DETECTION_SHOTS:
            case NUM_OF_NO_TILT_SHOTS:
            case NUM_OF_NO_TILT_FACE_DETECTION_SHOTS:
                action = "チルト撮影";
                break;
            case REC_TIME_1MIN:
            case REC_TIME_5MIN:
            case REC_TIME_30MIN:
            case REC_TIME_MAXLEN:
                action = "動画撮影時間";
                break;
            case FACE_DETECTION_0:
            case FACE_DETECTION_1:
            case FACE_DETECTION_2:
                action = "顔検出数";
                break;
            case COLOR_OF_SKIN:
                action = "メイクアップ";
                break;
            case ILLUMINATION:
                action = "イルミネーション設定";
                break;
            case AUTO_SEND:
                action = "自動送信設定";
                break;
            case xxxxx1: // Smoothness of skin
                action = "肌の滑らかさ";
                break;
            case xxxxx2: // Color of skin
                action = "肌の色";
                break;
            case xxxxx3: // Brightness of face
                action = "顔の明るさ";
                break;
            case xxxxx4: // Three-dimensional feel
                action = "立体感";
                break;
            case xxxxx5: // Dark circle removal
                action = "くま消し";
                break;
            case xxxxx6: // Small face
                action = "小顔";
                break;
            case RING_LIGHT:
                action = "リングライト";
                break;
            case CATCH_EYE:
                action = "キャッチアイ";
                break;
            case MAKEUP_ART:
                action = "メイクアップアート";
                break;
            case OFF_MOLE:
                action = "ほくろ消し";
                break;
            case ATMOSPHERE:
                action = "雰囲気";
                break;
            case ORIENTATION1:
            case ORIENTATION2:
            case ORIENTATION3:
            case ORIENTATION4:
            case ORIENTATION5:
            case ORIENTATION6:
            case ORIENTATION7:
            case ORIENTATION8:
                action = "画像方向";
                break;
            case SHOOT_VERTICAL_OR_HORIZONTAL1:
            case SHOOT_VERTICAL_OR_HORIZONTAL2:
                action = "縦撮り/横撮り";
                break;
            case SHOOT_FACTOR1:
            case SHOOT_FACTOR2:
            case SHOOT_FACTOR3:
            case SHOOT_FACTOR4:
            case SHOOT_FACTOR5:
            case SHOOT_FACTOR6:
                action = "撮影要因";
                break;
            case LEGS_GRID1:
            case LEGS_GRID2:
            case LEGS_GRID3:
                action = "美脚グリッド";
                break;
            default:
                action = "--";
                break;
        }

        return action;
    }

    public String getLabel() {
        String label;
        switch (mAnalyticsParamId) {
            case MOVIE_MODE:
            case STILL_MODE:
                // Mode ids are labelled by their major mode. 0x0002 and 0x0011 both give the
                // standard label, and an unlisted major code falls back to its own hex form.
                switch (mMajorMode) {
                    case 0x0002:
                    case 0x0011:
                        label = "標準";
                        break;
                    case 0x0003:
                        label = "S";
                        break;
                    case 0x0004:
                        label = "A";
                        break;
                    case 0x0005:
                        label = "M";
                        break;
                    case 0x0006:
                        label = "BS";
                        break;
                    case 0x0012:
                        label = "パストムービー";
                        break;
                    case 0x0019:
                        label = "インスタントムービー";
                        break;
                    case 0x001E:
                        label = "DSM";
                        break;
                    default:
                        label = String.format("0x%04x", mMajorMode);
                        break;
                }
                // The minor mode is always appended in hex. For example, major 0x0003 with minor
                // 0x0001 gives "S(0x0001)", and an unlisted major 0x0007 with minor 0 gives
                // "0x0007(0x0000)".
                label += "(" + String.format("0x%04x", mMinorMode) + ")";
                break;
            case NUM_OF_SHOTS: // Still shots
                label = "静止画撮影数";
                break;
            case NUM_OF_RECS:
                label = "動画撮影数";
                break;
            case NUM_OF_TILT_SHOTS:
                label = "チルト有り撮影数";
                break;
            case NUM_OF_TILT_FACE_DETECTION_SHOTS:
                label = "チルト有り(顔あり)撮影数";
                break;
            case NUM_OF_NO_TILT_SHOTS:
                label = "チルト無し撮影数";
                break;
            case NUM_OF_NO_TILT_FACE_DETECTION_SHOTS:
                label = "チルト無し(顔あり)撮影数";
                break;
            case REC_TIME_1MIN:
                label = "動画撮影時間1分未満";
                break;
            case REC_TIME_5MIN:
                label = "動画撮影時間5分未満";
                break;
            case REC_TIME_30MIN:
                label = "動画撮影時間30分未満";
                break;
            case REC_TIME_MAXLEN:
                label = "ファイルサイズ最大まで";
                break;
            case FACE_DETECTION_0:
                label = "顔検出数0";
                break;
            case FACE_DETECTION_1:
                label = "顔検出数1";
                break;
            case FACE_DETECTION_2:
                label = "顔検出数2以上";
                break;
            case COLOR_OF_SKIN:
                // For these setting ids the label carries the raw value, because getValue reports
                // a fixed 1 for them.
                label = String.valueOf(mValue);
                break;
            case xxxxx1: // Smoothness of skin
                label = String.valueOf(mValue);
                break;
            case xxxxx2: // Color of skin
                label = String.valueOf(mValue);
                break;
            case xxxxx3: // Brightness of face
                label = String.valueOf(mValue);
                break;
            case xxxxx4: // Three-dimensional feel
                label = String.valueOf(mValue);
                break;
            case xxxxx5: // Dark circle removal
                // Only a value of exactly 1 gives ON; 0, 2 or a negative value all give OFF.
                label = mValue == 1 ? "ON" : "OFF";
                break;
            case xxxxx6: // Small face
                label = mValue == 1 ? "ON" : "OFF";
                break;
            case RING_LIGHT:
                // Values 1 to 5 are the ON variants and 6 to 10 are the same five variants under
                // AUTO. Any value outside 0 to 10 gives "--".
                switch (mValue) {
                    case 0: label = "OFF"; break;
                    case 1: label = "ON_瑞々しい"; break;
                    case 2: label = "ON_彫り深"; break;
                    case 3: label = "ON_小顔"; break;
                    case 4: label = "ON_シャドー右"; break;
                    case 5: label = "ON_シャドー左"; break;
                    case 6: label = "AUTO_瑞々しい"; break;
                    case 7: label = "AUTO_彫り深"; break;
                    case 8: label = "AUTO_小顔"; break;
                    case 9: label = "AUTO_シャドー右"; break;
                    case 10: label = "AUTO_シャドー左"; break;
                    default: label = "--"; break;
                }
                break;
            case CATCH_EYE:
                // As with the other setting switches here, only the listed values get a name, and
                // any other value falls to "--" rather than to OFF.
                switch (mValue) {
                    case 0: label = "OFF"; break;
                    case 1: label = "ON"; break;
                    default: label = "--"; break;
                }
                break;
            case MAKEUP_ART:
                switch (mValue) {
                    case 0: label = "OFF"; break;
                    case 1: label = "HDR"; break;
                    case 2: label = "ビビッド"; break;
                    case 3: label = "ピンク"; break;
                    case 4: label = "ハイキー"; break;
                    case 5: label = "フォギー"; break;
                    case 6: label = "フェアリー"; break;
                    case 7: label = "ノスタルジー"; break;
                    default: label = "--"; break;
                }
                break;
            case OFF_MOLE:
                switch (mValue) {
                    case 0: label = "OFF"; break;
                    case 1: label = "ON"; break;
                    default: label = "--"; break;
                }
                break;
            case ATMOSPHERE:
                switch (mValue) {
                    case 0: label = "標準"; break;
                    case 1: label = "暖色1"; break;
                    case 2: label = "暖色2"; break;
                    case 3: label = "暖色3"; break;
                    case 4: label = "寒色1"; break;
                    case 5: label = "寒色2"; break;
                    case 6: label = "寒色3"; break;
                    default: label = "--"; break;
                }
                break;
            case ORIENTATION1:
                // The orientation, shooting-direction, shooting-factor and grid ids return fixed
                // text at once, which has the same effect as assigning and breaking. mValue plays
                // no part in their labels.
                return "静止画　0度";
            case ORIENTATION2:
                return "静止画　90度";
            case ORIENTATION3:
                return "静止画　180度";
            case ORIENTATION4:
                return "静止画　270度";
            case ORIENTATION5:
                return "動画　0度";
            case ORIENTATION6:
                return "動画　90度";
            case ORIENTATION7:
                return "動画　180度";
            case ORIENTATION8:
                return "動画　270度";
            case SHOOT_VERTICAL_OR_HORIZONTAL1:
                return "縦撮り";
            case SHOOT_VERTICAL_OR_HORIZONTAL2:
                return "横撮り";
            case SHOOT_FACTOR1:
                return "カメラ";
            case SHOOT_FACTOR2:
                return "コントローラ";
            case SHOOT_FACTOR3:
                return "スマートフォン";
            case SHOOT_FACTOR4:
                return "インターバル";
            case SHOOT_FACTOR5:
                return "MT撮影";
            case SHOOT_FACTOR6:
                return "モーションリモコン撮影";
            case LEGS_GRID1:
                return "OFF";
            case LEGS_GRID2:
                return "立ち姿";
            case LEGS_GRID3:
                return "座り姿";
            case ILLUMINATION:
                // Both the illumination and the auto-send settings map 0 to the off text, and any
                // unlisted value gives "--".
                switch (mValue) {
                    case 0: label = "切"; break;
                    case 1: label = "入"; break;
                    case 2: label = "起動のみ"; break;
                    case 3: label = "タイマーのみ"; break;
                    default: label = "--"; break;
                }
                break;
            case AUTO_SEND:
                switch (mValue) {
                    case 0: label = "切"; break;
                    case 1: label = "全送信"; break;
                    case 2: label = "確認しながら送信"; break;
                    default: label = "--"; break;
                }
                break;
            default:
                label = "--";
                break;
        }

        return label;
    }

    /**
     * For the listed setting ids, the chosen setting is already encoded in the label by getLabel,
     * so the number returned is fixed at 1. Every other id, including ids not known to any switch,
     * returns the stored value unchanged.
     */
    public int getValue() {
        int value;
        if ((mAnalyticsParamId == AnalyticsParamId.xxxxx1) // Smoothness of skin
                || (mAnalyticsParamId == AnalyticsParamId.AUTO_SEND)
                || (mAnalyticsParamId == AnalyticsParamId.COLOR_OF_SKIN)
                || (mAnalyticsParamId == AnalyticsParamId.xxxxx2) // Color of skin
                || (mAnalyticsParamId == AnalyticsParamId.xxxxx3) // Brightness of face
                || (mAnalyticsParamId == AnalyticsParamId.xxxxx4) // Three-dimensional feel
                || (mAnalyticsParamId == AnalyticsParamId.xxxxx5) // Dark circle removal
                || (mAnalyticsParamId == AnalyticsParamId.xxxxx6) // Small face
                || (mAnalyticsParamId == AnalyticsParamId.RING_LIGHT)
                || (mAnalyticsParamId == AnalyticsParamId.CATCH_EYE)
                || (mAnalyticsParamId == AnalyticsParamId.MAKEUP_ART)
                || (mAnalyticsParamId == AnalyticsParamId.OFF_MOLE)
                || (mAnalyticsParamId == AnalyticsParamId.ATMOSPHERE)
                || (mAnalyticsParamId == AnalyticsParamId.ILLUMINATION)) {
            value = 1;
        } else {
            value =mValue;
        }

        return value;
    }
}
