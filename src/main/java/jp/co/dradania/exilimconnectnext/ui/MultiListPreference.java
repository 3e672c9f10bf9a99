package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import jp.co.dradania.exilimconnectnext.R;

/**
 * A {@link Preference} that displays two single-choice lists in a dialog.
 * <p>
 * The value selected in the first list is stored under this preference's key,
 * the value selected in the second list is stored under a second key.
 */
public class MultiListPreference extends DialogPreference {
	private static final String TAG = MultiListPreference.class.getSimpleName();

	private CharSequence[] mEntries1;

	private CharSequence[] mEntryValues1;

	private CharSequence[] mEntries2;

	private CharSequence[] mEntryValues2;

	private String mValue1;

	private boolean mValueSet1;

	private String mValue2;

	private String mKey2;

	private boolean mValueSet2;

	private int mClickedDialogEntryIndex1;
	private ListView mListView1;

	private int mClickedDialogEntryIndex2;
	private ListView mListView2;

	private String mSummary;

	/**
	 * Both constructors read the same attributes, so the list arrays, second key and summary
	 * format are set however the preference is inflated.
	 */
	public MultiListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		Log.d(TAG, "MultiListPreference 1");

		fillWithAttrs(context, attrs, defStyleAttr);
	}

	public MultiListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		fillWithAttrs(context, attrs, 0);
	}

	public MultiListPreference(Context context) {
		this(context, null);
	}

	private void fillWithAttrs(Context context, AttributeSet attrs,
			int defStyleAttr) {
		// Arrays are copied out before recycle(); the TypedArray must not be read after it is
		// recycled.
		TypedArray atts = context.obtainStyledAttributes(attrs,
				R.styleable.MultiListPreference, defStyleAttr, 0);
		// Indices into R.styleable.MultiListPreference
		mEntries1 = atts.getTextArray(0);
		mEntryValues1 = atts
				.getTextArray(2);

		mEntries2 = atts.getTextArray(1);
		mEntryValues2 = atts
				.getTextArray(3);
		mKey2 = atts.getString(4);
		mSummary = atts.getString(5);

		atts.recycle();

		Log.d(TAG, "mEntries1: " + Arrays.toString(mEntries1));
		Log.d(TAG, "mEntryValues1: " + Arrays.toString(mEntryValues1));

		Log.d(TAG, "mEntries2: " + Arrays.toString(mEntries2));
		Log.d(TAG, "mEntryValues2: " + Arrays.toString(mEntryValues2));

		Log.d(TAG, "mKey2: " + mKey2);

		Log.d(TAG, "mSummary: " + mSummary);
	}

	/**
	 * The single default string is used for both lists when nothing is restored.
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/**
	 * The key is switched to mKey2 around the second read so getPersistedString looks up the
	 * second key. It is restored afterwards because every later persist of the first value relies
	 * on getKey().
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		setValue1(restoreValue ? getPersistedString(mValue1)
				: (String) defaultValue);
		String key = getKey();
		setKey(mKey2);
		setValue2(restoreValue ? getPersistedString(mValue2)
				: (String) defaultValue);
		setKey(key);
	}

	@Override
	public CharSequence getSummary() {
		CharSequence entry1 = getEntry1();
		CharSequence entry2 = getEntry2();
		if (mSummary == null) {
			return super.getSummary();
		} else {
			return String.format(mSummary, entry1 == null ? "" : entry1,
					entry2 == null ? "" : entry2);
		}
	}

	@Override
	public void setSummary(CharSequence summary) {
		super.setSummary(summary);
		if (summary == null && mSummary != null) {
			mSummary = null;
		} else if (summary != null && !summary.equals(mSummary)) {
			mSummary = summary.toString();
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		if (mEntries1 == null || mEntryValues1 == null || mEntries2 == null
				|| mEntryValues2 == null) {
			throw new IllegalStateException(
					"MultiListPreference requires an entries array and an entryValues array.");
		}

		mListView1 = (ListView) view.findViewById(R.id.select_dialog_listview_1);
		ListAdapter adapter = new CheckedItemAdapter(getContext(),
				R.layout.item_singlechoice, android.R.id.text1, mEntries1);
		mListView1.setAdapter(adapter);
		mListView1.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// -1 when the stored value is not among the entry values.
		mClickedDialogEntryIndex1 = getValueIndex1();
		mListView1.setItemChecked(mClickedDialogEntryIndex1, true);
		mListView1.setSelection(mClickedDialogEntryIndex1);
		mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which,
					long id) {
				mClickedDialogEntryIndex1 = which;
			}
		});


		mListView2 = (ListView) view.findViewById(R.id.select_dialog_listview_2);
		adapter = new CheckedItemAdapter(getContext(),
				R.layout.item_singlechoice, android.R.id.text1, mEntries2);
		mListView2.setAdapter(adapter);
		mListView2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mClickedDialogEntryIndex2 = getValueIndex2();
		mListView2.setItemChecked(mClickedDialogEntryIndex2, true);
		mListView2.setSelection(mClickedDialogEntryIndex2);
		mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which,
					long id) {
				mClickedDialogEntryIndex2 = which;
			}
		});
	}

	/**
	 * Item ids equal positions and are declared stable, so the list's checked state can be tracked
	 * by id.
	 */
	private static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {

		public CheckedItemAdapter(Context context, int resource,
				int textViewResourceId, CharSequence[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	/**
	 * Each list is offered to the change listener on its own: the first value, then the second.
	 * Rejecting one does not stop the other from being stored. An index of -1 (no match and no
	 * click) leaves that value unchanged.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			if (mClickedDialogEntryIndex1 >= 0 && mEntryValues1 != null) {
				String value = mEntryValues1[mClickedDialogEntryIndex1]
						.toString();
				if (callChangeListener(value)) {
					setValue1(value);
				}
			}

			if (mClickedDialogEntryIndex2 >= 0 && mEntryValues2 != null) {
				String value = mEntryValues2[mClickedDialogEntryIndex2]
						.toString();
				if (callChangeListener(value)) {
					setValue2(value);
				}
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.mValue1 = getValue1();
		myState.mValue2 = getValue2();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only the exact SavedState class is unpacked; any other state goes straight to the
		// superclass.
		if (state == null
				|| !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setValue1(myState.mValue1);
		setValue2(myState.mValue2);
	}

	private static class SavedState extends Preference.BaseSavedState {
		String mValue1;
		String mValue2;

		/**
		 * Fields are read in the order writeToParcel writes them, after the superclass state;
		 * changing one order requires changing the other.
		 */
		public SavedState(Parcel source) {
			super(source);
			mValue1 = source.readString();
			mValue2 = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(mValue1);
			dest.writeString(mValue2);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};
	}

	/**
	 * Sets the human-readable entries to be shown in the first list. This will
	 * be shown in subsequent dialogs.
	 * <p>
	 * Each entry must have a corresponding index in
	 * {@link #setEntryValues1(CharSequence[])}.
	 * 
	 * @param entriesResId
	 *            The entries array as a resource.
	 */
	public void setEntries1(int entriesResId) {
		setEntries1(getContext().getResources().getTextArray(entriesResId));
	}

	/**
	 * Sets the human-readable entries to be shown in the first list. This will
	 * be shown in subsequent dialogs.
	 * <p>
	 * Each entry must have a corresponding index in
	 * {@link #setEntryValues1(CharSequence[])}.
	 * 
	 * @param entries
	 *            The entries.
	 */
	public void setEntries1(CharSequence[] entries) {
		mEntries1 = entries;
	}

	/**
	 * The list of entry values that can be used to save the first value.
	 * <p>
	 * Each value must have a corresponding index in
	 * {@link #setEntries1(CharSequence[])}.
	 * 
	 * @param entryValuesResId
	 *            The entry values array as a resource.
	 */
	public void setEntryValues1(int entryValuesResId) {
		setEntryValues1(getContext().getResources().getTextArray(
				entryValuesResId));
	}

	/**
	 * The list of entry values that can be used to save the first value.
	 * <p>
	 * Each value must have a corresponding index in
	 * {@link #setEntries1(CharSequence[])}.
	 * 
	 * @param entryValues
	 *            The entry values.
	 */
	public void setEntryValues1(CharSequence[] entryValues) {
		mEntryValues1 = entryValues;
	}

	/**
	 * Returns the value selected in the first list.
	 * 
	 * @return The value, or {@code null} if none is set.
	 */
	public String getValue1() {
		return mValue1;
	}

	/**
	 * Sets the value of the key. This should contain entries in
	 * {@link #setEntryValues1(CharSequence[])}.
	 * 
	 * @param value
	 *            The value to set for the key.
	 */
	public void setValue1(String value) {
		Log.v(TAG, "setValue1(" + value + ")");
		// Always persist/notify the first time.
		final boolean changed = !TextUtils.equals(mValue1, value);
		if (changed || !mValueSet1) {
			mValue1 = value;
			mValueSet1 = true;
			persistString(value);
			if (changed) {
				notifyChanged();
			}
		}
	}

	/**
	 * Returns the entry of the first list that matches the current first value,
	 * or {@code null} if there is none.
	 */
	public CharSequence getEntry1() {
		int index = getValueIndex1();
		return index >= 0 && mEntries1 != null ? mEntries1[index] : null;
	}

	/**
	 * Returns -1 for a null value or when no entry value matches.
	 */
	private int getValueIndex1() {
		return findIndexOfValue1(mValue1);
	}

	/**
	 * Returns the index of the given value (in the entry values array).
	 * 
	 * @param value
	 *            The value whose index should be returned.
	 * @return The index of the value, or -1 if not found.
	 */
	public int findIndexOfValue1(String value) {
		if (value != null && mEntryValues1 != null) {
			for (int i = mEntryValues1.length - 1; i >= 0; i--) {
				if (mEntryValues1[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets the human-readable entries to be shown in the second list. This will
	 * be shown in subsequent dialogs.
	 * <p>
	 * Each entry must have a corresponding index in
	 * {@link #setEntryValues2(CharSequence[])}.
	 * 
	 * @param entriesResId
	 *            The entries array as a resource.
	 */
	public void setEntries2(int entriesResId) {
		setEntries2(getContext().getResources().getTextArray(entriesResId));
	}

	/**
	 * Sets the human-readable entries to be shown in the second list. This will
	 * be shown in subsequent dialogs.
	 * <p>
	 * Each entry must have a corresponding index in
	 * {@link #setEntryValues2(CharSequence[])}.
	 * 
	 * @param entries
	 *            The entries.
	 */
	public void setEntries2(CharSequence[] entries) {
		mEntries2 = entries;
	}

	/**
	 * The list of entry values that can be used to save the second value.
	 * <p>
	 * Each value must have a corresponding index in
	 * {@link #setEntries2(CharSequence[])}.
	 * 
	 * @param entryValuesResId
	 *            The entry values array as a resource.
	 */
	public void setEntryValues2(int entryValuesResId) {
		setEntryValues2(getContext().getResources().getTextArray(
				entryValuesResId));
	}

	/**
	 * The list of entry values that can be used to save the second value.
	 * <p>
	 * Each value must have a corresponding index in
	 * {@link #setEntries2(CharSequence[])}.
	 * 
	 * @param entryValues
	 *            The entry values.
	 */
	public void setEntryValues2(CharSequence[] entryValues) {
		mEntryValues2 = entryValues;
	}

	/**
	 * Returns the value selected in the second list.
	 * 
	 * @return The value, or {@code null} if none is set.
	 */
	public String getValue2() {
		return mValue2;
	}

	/**
	 * Sets the value of the second key. This should contain entries in
	 * {@link #setEntryValues2(CharSequence[])}.
	 * 
	 * @param value
	 *            The value to set for the key.
	 */
	public void setValue2(String value) {
		Log.v(TAG, "setValue2(" + value + ")");
		// Always persist/notify the first time.
		final boolean changed = !TextUtils.equals(mValue2, value);
		if (changed || !mValueSet2) {
			mValue2 = value;
			mValueSet2 = true;
			// persistString writes under getKey(), so the key is swapped to mKey2 for the write
			// and restored straight away to keep the first value's key intact.
			String key = getKey();
			setKey(mKey2);
			persistString(value);
			setKey(key);
			if (changed) {
				notifyChanged();
			}
		}
	}

	/**
	 * Returns the entry of the second list that matches the current second
	 * value, or {@code null} if there is none.
	 */
	public CharSequence getEntry2() {
		// Relies on the entries and entry values of the second list sharing the same indices.
		int index = getValueIndex2();
		return index >= 0 && mEntries2 != null ? mEntries2[index] : null;
	}

	private int getValueIndex2() {
		return findIndexOfValue2(mValue2);
	}

	/**
	 * Returns the index of the given value (in the entry values array).
	 * 
	 * @param value
	 *            The value whose index should be returned.
	 * @return The index of the value, or -1 if not found.
	 */
	public int findIndexOfValue2(String value) {
		if (value != null && mEntryValues2 != null) {
			for (int i = mEntryValues2.length - 1; i >= 0; i--) {
				if (mEntryValues2[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

}
