/*
 * Lists stored geotags, newest first. A CursorLoader reads them from the geotag content provider,
 * and a SimpleCursorAdapter binds each row. setViewValue formats the two timestamp columns and
 * leaves latitude and longitude to the adapter's default text binding. Each load puts the row
 * count in the title and refreshes the menu, so the remove-all item is enabled only when rows
 * exist. That item asks for confirmation before deleting every geotag through the app's geotag
 * manager.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GeoTagProvider;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

public class GeoTagListActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = GeoTagListActivity.class.getSimpleName();

    /**
     * The application object, used to reach the geotag manager when deleting.
     */
    private App mApplicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_geo_tag_list);

        mApplicationContext = App.getApp(this);

        TextView emptyView = (TextView) getListView().getEmptyView();
        if (emptyView != null) {
            emptyView.setText("現在、ジオタグはありません。");
        }

        // どのカーソルアダプタを使うかを指定します。
        // 今回はシンプルなカーソルアダプタ (SimpleCursorAdapter) を使って行の表示を決定します。
        String[] from = new String[] { "RcvTime", "ImageCaptureTime", "Latitude", "Longitude" };
        int[] to = new int[] { R.id.rcv_time, R.id.imageCaptureTime, R.id.latitude, R.id.longitude };
        // The adapter starts with no cursor; onLoadFinished supplies one.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.item_geotag, null, from, to, 0);
        adapter.setViewBinder(this);
        setListAdapter(adapter);

        //カーソルローダーを初期化します。
        getLoaderManager().initLoader(0, null, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geo_tag_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each load through invalidateOptionsMenu, so the item's enabled state
        // follows the current row count.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
            case R.id.remove_all_geotag:
                item.setEnabled(!getListAdapter().isEmpty());
                break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.remove_all_geotag: {
                removeAllGeoTag();
                result = true;
            } break;

            default: {
                result = super.onOptionsItemSelected(item);
            } break;
        }
        return result;
    }

    /**
     * Returning true tells the adapter the view was bound here. Returning false falls back to its
     * default binding, which latitude and longitude use.
     */
    @Override
    public boolean setViewValue(View view, Cursor inCursor, int columnIndex) {
        String colName = inCursor.getColumnName(columnIndex);
        switch (colName) {
            case "ImageCaptureTime": {
                // ImageCaptureTime holds seconds, so it is multiplied by 1000 and shown in GMT
                // beside the raw value: 86400 displays as "86400, 1970/01/02 00:00:00".
                long report = inCursor.getLong(columnIndex);
                Date date = new Date(1000 * report);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                ((TextView) view).setText(String.format("%d, %s", report, formatter.format(date)));
            } return true;
            case "RcvTime": {
                // RcvTime is already in milliseconds and is formatted in the device's default time
                // zone.
                long report = inCursor.getLong(columnIndex);
                Date date = new Date(report);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                ((TextView) view).setText(formatter.format(date));
            } return true;
            default: {
            } return false;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The null projection, selection and arguments ask for every column of every row, sorted
        // by RcvTime descending.
        return new CursorLoader(
                this,
                GeoTagProvider.GeoTagColumns.CONTENT_URI,
                null,
                null,
                null,
                "RcvTime DESC");
    }

    /**
     * Gives the new cursor to the adapter, then logs every column of every row at debug level. An
     * empty result logs the failed moveToFirst instead.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> tLoader, Cursor inCursor) {
        ((SimpleCursorAdapter) getListAdapter()).swapCursor(inCursor);

        if (inCursor.moveToFirst()){
            do {
                for (int i = 0; i < inCursor.getColumnCount(); i++) {
                    Log.d(TAG, "[" + i + "] " + inCursor.getColumnName(i) + ": " + inCursor.getString(i));
                }
            } while (inCursor.moveToNext());
        } else {
            Log.i(TAG, "Fail inCursor.moveToFirst()");
        }

        // invalidateOptionsMenu re-runs onPrepareOptionsMenu so the remove-all item matches the
        // new count.
        setTitle("ジオタグ一覧 (" + inCursor.getCount() + "個)");
        invalidateOptionsMenu();
    }

    /**
     * Detaches the cursor the loader is releasing, so the adapter stops reading from it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> tLoader) {
        ((SimpleCursorAdapter) getListAdapter()).swapCursor(null);
    }

    /**
     * The listener given here deletes all geotags if the app's geotag manager exists; the activity
     * does not change its list directly.
     */
    private void removeAllGeoTag() {
        AlertUtil.showAlert(this, android.R.drawable.ic_dialog_alert, "ジオタグの削除", "全てのジオタグを削除してもよろしいですか?",
                android.R.string.ok, android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mApplicationContext.getGeoTagMgr() != null) {
                            mApplicationContext.getGeoTagMgr().removeAll();
                        }
                    }
                });
    }
}
