/*
 * Extends a ListPreference with a second text array, taken from the first attribute of the
 * R.styleable.MTMeasureSettingListPreference set, and returns the item of that array at the
 * position of the current value.
 */
package jp.co.dradania.exilimconnectnext.golf.view.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import jp.co.dradania.exilimconnectnext.R;

public class MTMeasureSettingListPreference extends ListPreference {

    private CharSequence[] mEntryDisplays;

    public MTMeasureSettingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MTMeasureSettingListPreference);
        mEntryDisplays = typedArray.getTextArray(0);
        typedArray.recycle();
    }

    private int getValueIndex() {
        return findIndexOfValue(this.getValue());
    }

    public CharSequence getEntryDisplays() {
        int index = getValueIndex();
        // Returns null when the current value matches no entry (index -1) or no array was given;
        // the array is read at the entry's position, so it needs at least as many items as the
        // entries.
        return index >= 0 && mEntryDisplays != null ? mEntryDisplays[index] : null;
    }
}
