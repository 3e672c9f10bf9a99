/*
 * Mirrors the state of the remote-capture screen controls into RemoteCaptureProvider, one row per
 * UIType other than NONE, keyed by the type's integer. prepareRecords must run first: it clears
 * the table and inserts a blank row for each type, after which the update methods change columns
 * of the row whose type matches, and an update for a type without a row writes nothing. Each write
 * goes through the ContentResolver, so the provider notifies observers of the table URI after
 * every call.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureProvider.RemoteCaptureProviderColumns;

public class RemoteCaptureUIController {

	private static final String TAG = "RemoteCaptureUIController";
	
	private static final Uri CONTENT_URI = RemoteCaptureProviderColumns.CONTENT_URI;
	
	/**
	 * Integer codes stored in the type column; fromInt searches the values in order, so
	 * fromInt(105) gives ONE_SHOT and an unlisted number such as 50 gives NONE.
	 */
	public static enum UIType {
		NONE(0),
		SELFTIMER(1),
		FLASH(2),
		REC_MODE(3),
		WIDE_MODE(4),
		INTERVAL_MODE(5),
		ZOOM(6),
		PAST(7),
		RECENT(8),
		SHUTTER(9),
		STILL_MOVIE_MODE(10),
		WAIT_MESSAGE(11),
		COUNTDOWN(12),
		MOTION_SHUTTER(13),
		BATTERY_LEVEL(14),
		POSSIBLE_SHOTS(15),
		POSSIBLE_REC_TIME(16),
		LINE_GUIDE(17),
		HUMAN_FORM_GUIDE(18),
		THROUGH(19),
		THROUGH_MASK(20),
		LONG_LEGS(21),
		HOME_AS_UP(100),
		SETTING(101),
		FULL_SCREEN(102),
		LOOKIN(103),
		ANALYZER_OR_ALBUM(104),
		ONE_SHOT(105),
		REAL_TIME(106),
		CALIBRATION(107)
		;
		private final int mValue;
		UIType(int value) {
			this.mValue = value;
		}
		public int intValue() {
			return this.mValue;
		}
		public static UIType fromInt(int val) {
			for (UIType type : UIType.values()) {
				if (val == type.mValue) {
					return type;
				}
			}
			return NONE;
		}
	}

	private Context mContext;

	private Context getContext() {
		return this.mContext;
	}

	public RemoteCaptureUIController(Context context) {
		this.mContext = context;
	}
	
	public static void removeAll(Context context) {
		context.getContentResolver().delete(CONTENT_URI, null, null);
	}

	/**
	 * Deletes every row, then inserts 29 rows, one per value except NONE, each hidden, disabled,
	 * with a null value and int_value 0.
	 */
	public void prepareRecords() {
		removeAll(getContext());

		for (UIType type : UIType.values()) {
			if (type != UIType.NONE) {
				insertRecord(type, false, false, null, 0);
			}
		}
	}

	/**
	 * Issues one update per type, 29 in all, each followed by its own change notification.
	 */
	public void disableAllItems() {
		for (UIType type : UIType.values()) {
			if (type != UIType.NONE) {
				updateEnabled(type, false);
			}
		}
	}

	public void update(
		UIType type,
		boolean visibility,
		boolean enabled,
		int int_value) {
		// Passing null leaves the stored value as it is, since the update then carries no value
		// column.
		update(type, visibility, enabled, null, int_value);
	}

	public void update(
		UIType type,
		boolean visibility,
		boolean enabled,
		String value,
		int int_value) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		values.put(RemoteCaptureProviderColumns.INT_VALUE, int_value);
		if (value != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, value);
		}
		updateRecord(type, values);
	}

	public void updateStringValue(UIType type, String value) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VALUE, value);
		updateRecord(type, values);
	}

	public void updateVisibilityAndEnabled(UIType type, boolean visibility, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		updateRecord(type, values);
	}

	public void updateVisibility(UIType type, boolean visibility) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		updateRecord(type, values);
	}

	public void updateEnabled(UIType type, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		updateRecord(type, values);
	}

	private void insertRecord(
		UIType type,
		boolean visibility,
		boolean enabled,
		String value,
		int int_value) {
		ContentValues values = new ContentValues();
		values.put(RemoteCaptureProviderColumns.TYPE, type.intValue());
		values.put(RemoteCaptureProviderColumns.VISIBILITY, visibility);
		values.put(RemoteCaptureProviderColumns.ENABLED, enabled);
		if (value != null) {
			values.put(RemoteCaptureProviderColumns.VALUE, value);
		}
		values.put(RemoteCaptureProviderColumns.INT_VALUE, int_value);
		getContext().getContentResolver().insert(CONTENT_URI, values);
	}

	private void updateRecord(UIType type, ContentValues values) {
		// Rows are matched by the type number bound as an argument, so FLASH gives 'type=?' with
		// argument "2"; the table URI carries no id.
		String where = RemoteCaptureProviderColumns.TYPE + "=?";
		String[] whereArgs = new String[] {
			String.valueOf(type.intValue())
		};
		getContext().getContentResolver().update(CONTENT_URI, values, where, whereArgs);
	}

}
