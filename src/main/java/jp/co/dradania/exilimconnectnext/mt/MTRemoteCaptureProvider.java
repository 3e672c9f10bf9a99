/*
 * Static helpers that write and clear rows in the swing and waist content providers through the
 * caller's ContentResolver, each helper acting on one provider's base URI. Rows from one capture
 * request share a reqTime value, so a request's data can be removed as a group. The remove-all
 * helpers pass a null where clause, which deletes every row. The constructor only keeps a Context
 * that none of the static methods read.
 */
package jp.co.dradania.exilimconnectnext.mt;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider.SwingDataProviderColumns;
import jp.co.dradania.exilimconnectnext.mt.WaistDataProvider.WaistDataProviderProviderColumns;

public class MTRemoteCaptureProvider {
	private static final String TAG = MTRemoteCaptureProvider.class.getSimpleName();
	
	private static final Uri SWING_CONTENT_URI = SwingDataProviderColumns.CONTENT_URI;
	private static final Uri WAIST_CONTENT_URI = WaistDataProviderProviderColumns.CONTENT_URI;
	private Context mContext;
	
	public MTRemoteCaptureProvider(Context context) {
		mContext = context;
	}
	private Context getContext() {
		return mContext;
	}
	
	public static void removeWaistDataAll(Context context) {
		context.getContentResolver().delete(WAIST_CONTENT_URI, null, null);
	}
	
	public static void removeSwingDataAll(Context context) {
		context.getContentResolver().delete(SWING_CONTENT_URI, null, null);
	}
	
	public static void removeWaistDataReqTime(Context context, long reqTime) {
		// The clause is built by concatenating the long, so no selection arguments are needed; for
		// example, reqTime 1500 gives reqTime=1500.
		String where = WaistDataProviderProviderColumns.REQ_TIME + "=" + reqTime;
		context.getContentResolver().delete(WAIST_CONTENT_URI, where, null);
	}
	
	public static void removeSwingDataReqTime(Context context, long reqTime) {
		// The waist column constant holds the string reqTime, the same column name the swing table
		// uses, so this clause matches swing rows.
		String where = WaistDataProviderProviderColumns.REQ_TIME + "=" + reqTime;
		context.getContentResolver().delete(SWING_CONTENT_URI, where, null);
	}
	
	public static void insertWaistData(Context context, WaistAngleData data, long time) {
		ContentValues values = new ContentValues();
		values.put(WaistDataProviderProviderColumns.POINT_ID, data.getPointId());
		values.put(WaistDataProviderProviderColumns.ANGLE_X, data.getAngleX());
		values.put(WaistDataProviderProviderColumns.ANGLE_Y, data.getAngleY());
		values.put(WaistDataProviderProviderColumns.ANGLE_Z, data.getAngleZ());
		values.put(WaistDataProviderProviderColumns.OFFSET_TIME, data.getOffsetTime());
		values.put(WaistDataProviderProviderColumns.REQ_TIME, time);
		context.getContentResolver().insert(WAIST_CONTENT_URI, values);
	}

	/**
	 * isLastData goes into the table's integer flag column. createTime is stamped with the current
	 * wall-clock time at insert, separate from the request time passed in.
	 */
	public static void insertSwingData(Context context, byte[] data, Boolean isLastData, long reqTime) {
		ContentValues values = new ContentValues();
		values.put(SwingDataProviderColumns.SWING_DATA, data);
		values.put(SwingDataProviderColumns.IS_LAST_DATA, isLastData);
		values.put(SwingDataProviderColumns.REQ_TIME, reqTime);
		values.put(SwingDataProviderColumns.CREATE_TIME, System.currentTimeMillis());
		context.getContentResolver().insert(SWING_CONTENT_URI, values);
	}
	

}
