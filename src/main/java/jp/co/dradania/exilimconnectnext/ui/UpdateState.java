/*
 * Holds one control's UI state (visibility, enabled, a string value and an int value) and carries
 * it inside an Intent as a Parcelable. writeToParcel and the Parcel constructor must use the same
 * field order. The static helpers either read a state from an intent extra, optionally removing
 * it, or fall back to a state built from given values. equals(UpdateState) compares all four
 * fields and treats two null strings as equal.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class UpdateState implements Parcelable {
    private boolean visibility;
    private boolean enabled;
    private String stringValue;
    private int value;

    /**
     * Package-private; outside this package, instances come only from a parcel or from the
     * helpers.
     */
    UpdateState(boolean inVisibility, boolean inEnabled, String inStringValue, int inValue) {
        visibility = inVisibility;
        enabled = inEnabled;
        stringValue = inStringValue;
        value = inValue;
    }

    /**
     * Reads in the order writeToParcel writes: two bytes for the booleans, then the string, then
     * the int.
     */
    protected UpdateState(Parcel in) {
        // Any non-zero byte reads as true, which matches the 1 or 0 written below.
        visibility = in.readByte() != 0;
        enabled = in.readByte() != 0;
        stringValue = in.readString();
        value = in.readInt();
    }

    /**
     * Required by Parcelable so that getParcelableExtra can rebuild instances.
     */
    public static final Creator<UpdateState> CREATOR = new Creator<UpdateState>() {
        @Override
        public UpdateState createFromParcel(Parcel in) {
            return new UpdateState(in);
        }

        @Override
        public UpdateState[] newArray(int size) {
            return new UpdateState[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByte((byte) (visibility ? 1 : 0));
        parcel.writeByte((byte) (enabled ? 1 : 0));
        // A null string is written and read back as null.
        parcel.writeString(stringValue);
        parcel.writeInt(value);
    }

    /**
     * intent の extra から UpdateState を取得する。取得できなかった場合は null を返す
     *
     * @param aIntent   intent
     * @param aName     保管(parcel)したときの名前
     * @param aReplace  true: 取得できたら extra から削除する / false; 取得できても取り除かない
     * @return          取得できたら UpdateState / 取得できなかったら null
     */
    public static UpdateState getUpdateStateFromExtra(Intent aIntent, String aName, boolean aReplace) {
        UpdateState updateState = null;
        // An intent without an extras bundle is treated as not carrying the extra.
        if (aIntent.hasExtra(aName)) {
            // Removing the extra makes it one-shot: a second call with aReplace true on the same
            // intent returns null.
            updateState = aIntent.getParcelableExtra(aName);
            if (aReplace) {
                aIntent.removeExtra(aName);
            }
        }
        return updateState;
    }

    /**
     * intent の extra から UpdateState を取得する。取得できなかった場合はパラメータで UpdateState を作成して返す
     *
     * @param aIntent       intent
     * @param aName         保管(parcel)したときの名前
     * @param aVisibility   見つからなかった時に作成する場合の visibility
     * @param aEnabled      見つからなかった時に作成する場合の enabled
     * @param aStringValue  見つからなかった時に作成する場合の stringValue
     * @param aValue        見つからなかった時に作成する場合の value
     * @return              取得できたら UpdateState / 取得できなかったらパラメータで作成した UpdateState
     */
    public static UpdateState getUpdateStateFromExtra(Intent aIntent, String aName, boolean aVisibility, boolean aEnabled, String aStringValue, int aValue) {
        // A found extra is always removed here. For example, an intent without the extra gets a
        // fresh state built from the four arguments.
        UpdateState updateState = getUpdateStateFromExtra(aIntent, aName, true);
        if (updateState == null) {
            updateState = new UpdateState(aVisibility, aEnabled, aStringValue, aValue);
        }
        return updateState;
    }

    public boolean isVisibility() {
        return visibility;
    }

    public void setVisibility(boolean aVisibility) {
        visibility = aVisibility;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * 引数が自分と等しいかどうか
     *
     * @param aUpdateState  比較するステータス
     *
     * @return  true : 等しい / false : 等しくない
     */
    public boolean equals(UpdateState aUpdateState) {
        if (aUpdateState == null) {
            return false;
        }

        // A null string matches only another null string; one null and one non-null are unequal.
        if ((stringValue == null) && (aUpdateState.stringValue != null)) {
            return false;
        } else if ((stringValue != null) && (aUpdateState.stringValue == null)) {
            return false;
        }

        boolean result = true;
        if ((stringValue != null) && (aUpdateState.stringValue != null)) {
            result = stringValue.equals(aUpdateState.stringValue);
        }

        // Example: (true, false, "A", 1) equals (true, false, "A", 1) but not (true, true, "A",
        // 1).
        return result
                && (visibility == aUpdateState.visibility) && (enabled == aUpdateState.enabled)
                && (value == aUpdateState.value);
    }

    @Override
    public String toString() {
        String log = "visibility = " + visibility
                + " / enabled = " + enabled
                + " / stringValue = " + stringValue
                + " / value = " + value;
        return log;
    }

}
