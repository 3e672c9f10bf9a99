/*
 * Shows connection status (Wi-Fi and Bluetooth LE) in one list and the operation history in the
 * activity's main list. Each list is fed by its own CursorLoader from a content provider. onCreate
 * builds two SimpleCursorAdapters with null cursors and starts both loaders. onLoadFinished uses
 * the loader id to swap each cursor into the matching adapter, and onLoaderReset swaps in null.
 * Custom view binders turn raw column values into display text. The delete button asks for
 * confirmation, then clears all history, and it is enabled only while the history has rows.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Date;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.ConnectionStatusMgr;
import jp.co.dradania.exilimconnectnext.app.ConnectionStatusProvider;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.app.OperationHistoryProvider;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;

public class StatusActivity extends ListActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "StatusActivity";

    /**
     * Separate from the ListActivity's own list, which holds the history.
     */
    private ListView mStatusList;
    private View mDeleteButton;
    private App mApplicationContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_status);

        mApplicationContext = App.getApp(this);

        mDeleteButton = findViewById(R.id.deleteHistoryButton);
        mDeleteButton.setOnClickListener(this);

        mStatusList = (ListView) findViewById(R.id.status_list);
        // Starts with a null cursor, so rows appear once the status loader delivers. The binder
        // reads the "status" column itself; it is not mapped to a view.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
                this,
                R.layout.item_connection_status,
                null,
                new String[]{"type", "name"},
                new int[]{R.id.title, R.id.status},
                0);
        adapter.setViewBinder(new StatusViewBinder());
        mStatusList.setAdapter(adapter);

        // Loader ids send each callback to the right adapter; initLoader reuses an existing loader
        // with the same id across configuration changes.
        getLoaderManager().initLoader(LOADER_ID_STATUS, null, this);

        SimpleCursorAdapter history_adapter = new SimpleCursorAdapter(
                this,
                R.layout.history_item,
                null,
                new String[]{"date", "type"},
                new int[]{R.id.dateTextView, R.id.eventTextView},
                0);

        history_adapter.setViewBinder(new HistoryViewBinder());
        // setListAdapter attaches the history to the ListActivity's own list, which is the adapter
        // getListAdapter returns later.
        setListAdapter(history_adapter);

        getLoaderManager().initLoader(LOADER_ID_HISTORY, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_j04_1);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For BLE, the type label and the not-connected text appear only on cursor row 0; later BLE
     * rows get an empty string in those cells.
     */
    class StatusViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int i) {
            boolean handled = false;
            // Any column other than "name" or "type" returns false and falls back to the adapter's
            // default binding.
            switch (cursor.getColumnName(i)) {
                case "name": {
                    String statusName = "";
                    // The name cell also needs the row's type and status, which are read from
                    // other columns of the same cursor row.
                    ConnectionStatusMgr.Type type = ConnectionStatusMgr.Type.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
                    String name = cursor.getString(i);
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    int color = 0;

                    switch (type) {
                        case WIFI:
                            // Wi-Fi shows the name only when the name is non-empty and the status
                            // is non-zero; an empty name or status 0 shows the not-connected text.
                            if (!name.isEmpty() && status != 0) {
                                statusName = name;
                            } else {
                                statusName = getString(R.string.not_connectted);
                            }
                            break;
                        case BLE:
                            switch (BluetoothLeClient.ConnectionState.fromInt(status)) {
                                // Only a connected BLE device sets a colour; every other case
                                // leaves color at 0.
                                case CONNECTED:
                                    color = Color.DKGRAY;
                                    statusName = name;
                                    break;
                                case NOT_PAIRING:
                                    // Not paired: the first cursor row shows not-connected, and
                                    // any later row is blank.
                                    statusName = (cursor.getPosition() == 0) ? getString(R.string.not_connectted) : "";
                                    break;
                                default:
                                    statusName = name;
                                    break;
                            }
                            break;
                        default:
                            statusName = name;
                            break;
                    }

                    TextView textView = (TextView) view;
                    textView.setText(statusName);
                    // Connected BLE rows get dark grey; all other rows get back the layout's
                    // text colour.
                    if (textView.getTag(R.id.status) == null) {
                        // Views are recycled, so the layout's colours are cached once per view
                        // before any override. A row that was dark grey and is later bound as not
                        // connected can then get them back.
                        textView.setTag(R.id.status, textView.getTextColors());
                    }
                    // Comparing with DKGRAY works because only the CONNECTED case assigns a
                    // colour.
                    if (color == Color.DKGRAY) {
                        textView.setTextColor(color);
                    } else {
                        textView.setTextColor((ColorStateList) textView.getTag(R.id.status));
                    }

                    handled = true;
                }
                break;

                case "type": {
                    ConnectionStatusMgr.Type type = ConnectionStatusMgr.Type.fromInt(cursor.getInt(i));
                    String typeName;
                    switch (type) {
                        case WIFI:
                            typeName = getString(R.string.wi_fi);
                            break;

                        case BLE:
                            typeName = (cursor.getPosition() == 0) ? getString(R.string.bluetooth_le) : "";
                            break;
                        default:
                            // Unknown types show "--".
                            typeName = "--";
                            break;
                    }

                    ((TextView) view).setText(typeName);
                    handled = true;
                }
                break;

            }
            return handled;
        }
    }


    private static final int LOADER_ID_STATUS = 0;
    private static final int LOADER_ID_HISTORY = 1;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Stays null for an unknown id.
        CursorLoader loader = null;
        switch (id) {
            case LOADER_ID_STATUS:
                // Null projection and selection return every column of every row, ordered by type
                // descending.
                loader = new CursorLoader(this,
                        ConnectionStatusProvider.Columns.CONTENT_URI,
                        null,
                        null,
                        null,
                        "type DESC"
                );

                break;

            case LOADER_ID_HISTORY:
                // Newest history entries first.
                loader = new CursorLoader(this,
                        OperationHistoryProvider.OperationHistoryColumns.CONTENT_URI,
                        null,
                        null,
                        null,
                        "date DESC"
                );

                break;
        }


        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_STATUS:
                ((CursorAdapter) mStatusList.getAdapter()).swapCursor(cursor);
                break;

            case LOADER_ID_HISTORY:
                ((CursorAdapter) getListAdapter()).swapCursor(cursor);
                // An empty history disables delete, so the confirm dialog is offered only when
                // there is something to remove.
                mDeleteButton.setEnabled(cursor.getCount() > 0);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_ID_STATUS:
                ((CursorAdapter) mStatusList.getAdapter()).swapCursor(null);
                break;

            case LOADER_ID_HISTORY:
                ((CursorAdapter) getListAdapter()).swapCursor(null);
                break;
        }
    }


    /**
     * Maps history rows: the date column becomes a localized long date plus a 24-hour time, and
     * the type column becomes a localized message that may include the image count.
     */
    class HistoryViewBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int i) {

            boolean res = false;
            switch (cursor.getColumnName(i)) {
                case "date":
                    // The "date" column holds epoch milliseconds. In Android DateFormat "kk" is
                    // the 0–23 hour, like "HH", so five past midnight shows as "00:05".
                    Date date = new Date(cursor.getLong(i));
                    // The long date follows the user's locale; the time is appended after a
                    // leading space.
                    StringBuilder dateString = new StringBuilder(DateFormat.getLongDateFormat(StatusActivity.this).format(date));
                    dateString.append(DateFormat.format(" kk:mm", date));
                    ((TextView) view).setText(dateString);
                    res = true;
                    break;

                case "type":
                    // The image count is read for every type but used only by the three receive
                    // formats.
                    int count = cursor.getInt(cursor.getColumnIndex("num_of_images"));
                    String typeText = "";
                    // Type strings are matched exactly; an unmatched type sets an empty text and
                    // still returns true.
                    switch (cursor.getString(i)) {
                        case "Paring":
                            typeText = getString(R.string.operation_history_paring);
                            break;

                        case "ReceiveImage":
                            // The format string takes the count; for example, a receive-image row
                            // with num_of_images 3 passes 3 into the placeholder.
                            typeText = String.format(getString(R.string.operation_history_receive_image), count);
                            break;

                        case "AutoReceive":
                            typeText = String.format(getString(R.string.operation_history_auto_receive), count);
                            break;

                        case "LiveView":
                            typeText = getString(R.string.operation_history_live_view);
                            break;

                        case "ReceiveInBrowser":
                            typeText = String.format(getString(R.string.operation_history_receive_in_browser), count);
                            break;
                    }
                    ((TextView) view).setText(typeText);
                    res = true;
                    break;
            }

            return res;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteHistoryButton:
                // Nothing here updates the list; it changes only when the history loader delivers
                // a new cursor.
                AlertUtil.showAlert(
                        this,
                        0,
                        R.string.delete_history,
                        R.string.delete_history_message,
                        R.string.delete_history_button_title,
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mApplicationContext.getOperationHistoryMgr().removeAllOperationHistory();
                            }
                        }
                );
                break;
        }
    }
}
