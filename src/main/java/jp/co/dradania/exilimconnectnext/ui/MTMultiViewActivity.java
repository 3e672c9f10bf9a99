/*
 * Shows the images on a connected camera as a thumbnail grid and lets the user copy, delete or
 * protect a multi-selection of them, or switch the camera into a capture mode. Three cursor
 * loaders feed the screen: one supplies the grid rows, one reports per-image transfer progress,
 * and one reports the overall transfer phase, which drives a progress HUD and the completion
 * handler stored when an operation starts. Scrolling asks the camera manager for list entries in
 * the visible range, and the action-mode flag decides whether a tap toggles a check or opens the
 * single-image screen. mNeedDisconnect starts true, is set by back and up, and is cleared only
 * before launching a child screen; onPause uses it to decide whether to stop remote capture and
 * the look-in session. Local broadcasts store calibration status, re-check the one-shot button on
 * a BLE disconnect, and, after an app-mode change, open the capture screen once the camera reports
 * live mode.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.LookInManager;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImageOrientation;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONObject;

public class MTMultiViewActivity extends Activity
									implements AbsListView.OnScrollListener, SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, LookInManager.InsertCompletionHandler {

	@SuppressWarnings("unused")
	private static final String TAG = MTMultiViewActivity.class.getSimpleName();
	
	/**
	 * Application object, used here for previous-activity tracking, BLE address lists, connection
	 * checks, calibration reads and camera lookups.
	 */
	private App mApplicationContext;
	
	/**
	 * Loader IDs shared by onCreateLoader, onLoadFinished and onLoaderReset to tell the three
	 * cursors apart.
	 */
	private static final int LOADER_ID_LOOKIN = 0;
	private static final int LOADER_ID_IMAGES = 1;
	private static final int LOADER_ID_PHASE = 2;
	
	/**
	 * Intent extra keys read in onCreate and also written when this screen launches the capture
	 * and single-view screens.
	 */
	public static final String EXTRA_FIRST = "FIRST";
	public static final String EXTRA_ADDRESS = "ADDRESS";
	
	/**
	 * Cap on checked grid items; onItemCheckedStateChanged unchecks any item that would push the
	 * count above it.
	 */
	private static final int ITEM_MAX_SELECT_COUNT = 100;
	/**
	 * Bundle key for the grid's first visible position, saved in onSaveInstanceState and scrolled
	 * back to in onCreate.
	 */
	private static final String KEY_FIRST_VISIBLE_POSITION = "FirstVisiblePosition";
	
	/**
	 * Request codes for startActivityForResult; only REQUEST_CODE_SINGLE_VIEW gets extra handling
	 * in onActivityResult.
	 */
	private static final int REQUEST_CODE_LIVE_VIEW = 1;
	private static final int REQUEST_CODE_SINGLE_VIEW = 2;
	/**
	 * Set in onCreate only when the intent carries EXTRA_ADDRESS; setupToolBar, called later in
	 * onCreate, calls it directly, so this screen expects to be started with that extra.
	 */
	private CameraManager mCameraManager;
	private GridView mGridView;
	/**
	 * Last scroll state reported by the grid; onScroll treats a change in the visible item count
	 * as a reason to reload only while this is idle.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Visible item count from the previous onScroll call, compared with the new count to decide
	 * whether list entries must be requested.
	 */
	private int mVisibleItemCount;
	/**
	 * True from onCreateActionMode until onDestroyActionMode; onItemClick reads it to choose
	 * between toggling a check and opening the single view.
	 */
	private boolean mIsActionMode; 
	
	
	private MultiChoiceModeListenerCallback mMultiChoiceModeListenerCallback;
	/**
	 * Files of the running copy, in transfer order; the byte totals for the HUD progress are
	 * summed from it. Delete and protect set it to null, which turns per-image byte progress off.
	 */
	private List<ImageFileInfo> mFileInfos;
	/**
	 * Count of images handled so far, taken from the phase row; the images loader reads the row at
	 * this count minus one. copyImage resets it to 0.
	 */
	private int mNumOfImagesInCopying;
	/**
	 * Non-null from showCopyingHud until dismissCopyingHud; MyCameraLostReceiver checks it to
	 * avoid finishing mid-transfer.
	 */
	private CopyingHudFragment mCopyingHud;
	/**
	 * Handler of the latest copy, delete or protect request, run when the phase loader reports
	 * COMPLETE, cancelled or not.
	 */
	private CopyCompletionHandler mCopyCompletionHandler;
	private BroadcastReceiverWithFilter mCameraLostReceiver;
	private BroadcastReceiver mMTGolfEventReceiver;
	private BroadcastReceiver mBleStatusReceiver;
	
	/**
	 * Panel shown after a copy that completed without cancellation on cameras that are not golf
	 * cameras.
	 */
	private PostReceiveActionPanel mActionPanel;
	
	/**
	 * Result code from a child screen that makes onActivityResult finish this screen.
	 */
	public static final int RESULT_WIFI_OFF = 2;
	
	/**
	 * Bar heights captured the first time each bar is shown or hidden, so a height set to 0 can be
	 * restored; 0 means not yet captured.
	 */
	private int mTabBarAreaOrignalHeight;
	private int mToolBarAreaOrignalHeight;
	
	/**
	 * Sent to the capture screen as the SWITCH_MODE extra: the one-shot button sets 2 and the
	 * real-time button sets 1.
	 */
	private byte mSwitchMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mt_multi_view);
		
		mApplicationContext = App.getApp(this);
		
		Log.i(TAG, "onCreate");
		
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// Records this screen as the previous activity; onPause records it again.
		mApplicationContext.setPrevActivity(MTMultiViewActivity.class.getSimpleName());
		
		mGridView = (GridView)findViewById(R.id.thumbnailsGridView);
		
		// While the adapter has no rows the grid shows this empty view; onInserted and
		// setupEmptyViewWhenNoImages write their progress and messages into it.
		mGridView.setEmptyView(findViewById(android.R.id.empty));
		
		mMultiChoiceModeListenerCallback = new MultiChoiceModeListenerCallback();
		
		// Receivers are only built here; they are registered in onResume and unregistered in
		// onPause.
		mCameraLostReceiver = new MyCameraLostReceiver(this);
		mMTGolfEventReceiver = new MTGolfEventReceiver(this);
		mBleStatusReceiver = new BleStatusReceiver();
		
		// Hides the copy tool bar at start and captures its layout height first; it reappears only
		// while action mode hides the tab bar.
		setVisibilityForToolBar( false );
		
		findViewById(R.id.buttonAnalyzer).setOnClickListener(this);
		findViewById(R.id.buttonOneShot).setOnClickListener(this);
		findViewById(R.id.buttonRealTime).setOnClickListener(this);
		
		Intent	theIntent = getIntent();
		if ( theIntent != null ) {
			boolean first = theIntent.getBooleanExtra(EXTRA_FIRST, false);
			// Without an address extra no camera manager is set and look-in never starts.
			// startLookIn gets !first, so a first launch passes false; this activity receives its
			// onInserted progress.
			CameraAddressInfo addressInfo = theIntent.getParcelableExtra(EXTRA_ADDRESS);
			if (addressInfo != null) {
				mCameraManager = App.getApp(this).cameraManagerFromAddress(addressInfo);
				mCameraManager.startLookIn(!first, this);
			}
		}
		
		// Must run after mCameraManager is set, because it asks the camera whether it supports
		// delete and protect.
		setupToolBar();
		
		// The Thumbnail column is bound twice, to the image view and to the loading indicator, and
		// attr goes to the protect icon; setViewValue does all three bindings.
		final String[] from = {
				"Thumbnail",
				"Thumbnail",
				"attr",
		};
		final int[]	to = {
				R.id.imageView,
				R.id.activityIndicator,
				R.id.protectIcon,
		};
		// The adapter starts with no cursor; the look-in loader swaps the real cursor in from
		// onLoadFinished.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.lookin_photo_item, null, from, to, 0);
		adapter.setViewBinder(this);
		mGridView.setAdapter(adapter);
		mGridView.setOnScrollListener(this);
		// Multiple-modal choice starts the action mode on long press; the select menu item can
		// also start it without one.
		mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mGridView.setMultiChoiceModeListener(mMultiChoiceModeListenerCallback);
		mGridView.setOnItemClickListener(this);
		
		// The restored position is scrolled to through a posted runnable, after the grid has been
		// laid out.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FIRST_VISIBLE_POSITION)) {
				scrolToVisible(savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION));
			}
		}
		
		// initLoader reuses a loader that already exists with the same ID, so a recreated activity
		// picks up the existing cursors instead of querying again.
		getLoaderManager().initLoader(LOADER_ID_LOOKIN, null, this);
		getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
		getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
		
		
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy:");
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		//calibration status received over BLE
		IntentFilter intentFilter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS");
		// The filter's action string matches the only handled case in
		// MTGolfEventReceiver.onReceive.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfEventReceiver, intentFilter);
		
		//ble disconnect
		LocalBroadcastManager.getInstance(this).registerReceiver(mBleStatusReceiver,new IntentFilter( "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED" ));
		
		// Keeps the screen on while this screen is in front; onPause clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mCameraLostReceiver.register(this);


		// Reports this screen view to analytics each time it resumes.
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d03_1);
		// Uses the app's first camera manager, not mCameraManager, to decide whether the one-shot
		// button must be disabled.
		updateOneShotModeButton( mApplicationContext.firstCameraManager() );
		
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		
		mApplicationContext.setPrevActivity(MTMultiViewActivity.class.getSimpleName());
		
		// Pairs with the registration done in the app-mode change's completion handler in
		// changeAppMode.
		mConnectionSeqenceReceiver.unregister(this);
		mCameraLostReceiver.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfEventReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBleStatusReceiver);
        // The camera session is stopped only when the flag is still set, i.e. no single-view or
        // capture screen was launched from here.
        if(mNeedDisconnect){
            mCameraManager.stopRemoteCapture();
            if (mCameraManager != null) {
                mCameraManager.stopLookIn(true);
            }
        }
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// When the app asks to return to the top on pause and the session was stopped, finish is
		// posted so it runs after onPause has returned.
		if ( mApplicationContext.isReturnToTopWhenPause() && mNeedDisconnect ) {
			HandlerUtil.postOnMainLooper(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			});
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Marks the session for disconnect so the following onPause stops remote capture and
		// look-in.
		mNeedDisconnect = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		
		// Read back in onCreate and scrolled to after recreation.
		outState.putInt(KEY_FIRST_VISIBLE_POSITION, mGridView.getFirstVisiblePosition());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.multi_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays true for items handled here; anything else takes the result from super.
		boolean	theResult = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation disconnects and closes just like back.
			mNeedDisconnect = true;
			finish();
			break;
			
		case R.id.select:
			// The same callback object serves both this explicit start and the long-press start.
			mGridView.startActionMode(mMultiChoiceModeListenerCallback);
			break;
			
		default:
			theResult = super.onOptionsItemSelected(item);
			break;
		}
		
		return theResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		

		// RESULT_WIFI_OFF from any child finishes this screen, but the single-view check below
		// still runs.
		if ( resultCode==RESULT_WIFI_OFF ) {
			finish();
		}
		
		// A single-view screen that deleted an image returns Operation.Delete, and the list is
		// re-requested from the first visible position to the end.
		if ( requestCode==REQUEST_CODE_SINGLE_VIEW && data!=null ) {
			MultiViewActivity.Operation operation = (MultiViewActivity.Operation) data.getSerializableExtra("OPERATION");
			Log.d(TAG, "Operation: " + operation);
			if ( operation==MultiViewActivity.Operation.Delete ) {
				reloadAll();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonAnalyzer:
			ExilimAnaLyzerLauncher.launch(this, null);
			break;
		// The one-shot and real-time buttons share changeAppMode and differ only in the
		// mSwitchMode value handed to the capture screen.
		case R.id.buttonOneShot: {
			mSwitchMode = 2;
			changeAppMode();
			break;
		}
		// Both copy controls, the labelled bar and the icon, trigger the action-mode copy;
		// performClickForActionItem does nothing when action mode is not active.
		case R.id.buttonPhoneCopy:
		case R.id.copyImageFromPhone:
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.copy_image);
			break;			
		case R.id.buttonRealTime:
			mSwitchMode = 1;
			changeAppMode();
			break;
			
		case R.id.deleteImageOnPhone:
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.delete_image);
			break;
		case R.id.protectImageOnPhone:
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.protect_image);
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In action mode a tap flips the item's check, which fires onItemCheckedStateChanged; only
		// Checkable item views such as CheckableLayout can be toggled. Outside action mode the tap
		// opens the single view.
		if (getIsActionMode()) {
			if(view instanceof Checkable)
			{
				Checkable   check = (Checkable)view;
				
				((GridView)parent).setItemChecked(position, !check.isChecked()); 
	        }
		}
		else {
			showSingleViewActivit(position);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once scrolling stops, the visible range is requested again so entries passed over during
		// the scroll get loaded.
		mScrollState = scrollState;
		
		if (scrollState == SCROLL_STATE_IDLE) {
			reloadVisibleArea();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Reload when the grid first shows items, or when idle and the visible count changes.
		// Example: previous count 0 and now 12 at first item 8 requests 12 entries from position
		// 8; count changes during a fling are skipped and covered by the idle reload.
		boolean needReload = ((mVisibleItemCount == 0) && (visibleItemCount > 0)) ||
				((mScrollState == SCROLL_STATE_IDLE) && (visibleItemCount != mVisibleItemCount));
		
		mVisibleItemCount = visibleItemCount;
		
		if (needReload) {
			requestGetList(firstVisibleItem, visibleItemCount);
		}
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		
		// Dispatches on column name rather than index, because the Thumbnail column feeds two
		// different views.
		final String	theColumnName = cursor.getColumnName(columnIndex);
		boolean	theResult = false;
		
		switch (theColumnName) {
		case "Thumbnail":
			if (view instanceof ImageView) {
				ImageView	theImageView = (ImageView) view;
				// Thumbnails are squares a quarter of the screen width minus 4 pixels; a
				// 1080-pixel-wide screen gives 1080 / 4 - 4 = 266.
				int theImageWidth = getResources().getDisplayMetrics().widthPixels / 4 - 4;
				android.widget.RelativeLayout.LayoutParams theLayoutParams = new RelativeLayout.LayoutParams(theImageWidth, theImageWidth);
				theImageView.setLayoutParams(theLayoutParams);
				
				// A null blob means the thumbnail has not arrived yet: the placeholder image
				// shows, and the progress bar bound to the same column stays visible.
				byte [] theBytes = cursor.getBlob(columnIndex);
				if (theBytes != null) {
					// The orientation column holds an int that ImageOrientation.fromJson maps to a
					// rotation applied to the decoded bitmap.
					int json = cursor.getInt(cursor.getColumnIndex("orientation"));
					ImageOrientation	dir = ImageOrientation.fromJson(json);
					theImageView.setImageBitmap(bitmapWithOrientation(BitmapFactory.decodeByteArray(theBytes, 0, theBytes.length), dir));
				} else {
					theImageView.setImageResource(R.drawable.thumbnail_tmp);
				}
			} else if(view instanceof ProgressBar) {
				// The loading indicator shows only while the thumbnail blob is still null.
				view.setVisibility(cursor.isNull(columnIndex) ? View.VISIBLE : View.GONE);
			}
			// Returning true tells the adapter this view is already bound, so its default text or
			// image binding is skipped.
			theResult = true;
			break;
			
		case "attr":
			// The protect icon shows when the attr flags mark the file read-only.
			view.setVisibility(ImageFileInfo.isReadOnly(cursor.getInt(columnIndex)) ? View.VISIBLE : View.GONE);
			theResult = true;
			break;
		}
		
		return	theResult;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Loader<Cursor>	theLoader = null;
		
		switch (id) {
		case LOADER_ID_LOOKIN:
			// The look-in and image-push rows are sorted by ui_index ascending; the phase query
			// has no order because only its first row is read.
			theLoader = new CursorLoader(this, LookInProvider.LookInProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
			break;
			
		case LOADER_ID_IMAGES:
			theLoader = new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
			break;
			
		case LOADER_ID_PHASE:
			theLoader = new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
			break;
		default:
			break;
		}
		
		// An unknown ID yields null.
		return (theLoader);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case LOADER_ID_LOOKIN:
			SimpleCursorAdapter	adapter = (SimpleCursorAdapter) mGridView.getAdapter();
			// The loader keeps ownership of the cursor it delivers; the adapter only displays it.
			adapter.swapCursor(cursor);
			break;
			
		case LOADER_ID_IMAGES:
			// Reads the row of the image currently in transfer, index mNumOfImagesInCopying - 1;
			// with 3 images counted that is row 2. With 0 counted, moveToPosition(-1) fails and
			// only a warning is logged.
			if (cursor.moveToPosition(mNumOfImagesInCopying - 1)) {
				onImagePushEachImagePhaseChanged(ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase"))), cursor);
			} else {
				Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
			}
			break;
			
		case LOADER_ID_PHASE:
			// Only the first phase row is read.
			if (cursor.moveToFirst()) {
				onImagePushPhaseChanged(ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase"))), cursor);
			} else {
				Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the look-in cursor is held by the adapter, so it is the only one released here.
		int	theLoaderID = loader.getId();
		
		if (theLoaderID == LOADER_ID_LOOKIN) {
			SimpleCursorAdapter	adapter = (SimpleCursorAdapter) mGridView.getAdapter();
			adapter.swapCursor(null);
		}
	}
	
	@Override
	public void onInserted(int numOfInserted, int totalOfLookIn) {
		// While look-in rows are being inserted, the empty view shows the inserted count out of
		// the total and a progress bar whose max is the total; a total of 0 switches to the
		// no-images message.
		if (totalOfLookIn > 0) {
			View	theEmptyView = mGridView.getEmptyView();
			((TextView) theEmptyView.findViewById(R.id.emptyMessage)).setText(String.format(getString(R.string.preparing_x_x_), numOfInserted, totalOfLookIn));
			
			ProgressBar	theProgressBar = (ProgressBar) theEmptyView.findViewById(R.id.progressBar);
			theProgressBar.setMax(totalOfLookIn);
			theProgressBar.setProgress(numOfInserted);
		} else {
			setupEmptyViewWhenNoImages();
		}
	}
	
	/**
	 * 画像が１枚もない時のメッセージ表示
	 */
	private void setupEmptyViewWhenNoImages() {
		// The progress bar is set INVISIBLE, so it keeps its space in the layout; requestGetList
		// also calls this when asked for a non-positive count.
		View	theEmptyView = mGridView.getEmptyView();
		((TextView) theEmptyView.findViewById(R.id.emptyMessage)).setText(R.string.no_images);
		
		ProgressBar	theProgressBar = (ProgressBar) theEmptyView.findViewById(R.id.progressBar);
		theProgressBar.setVisibility(View.INVISIBLE);
	}

	private void onImagePushPhaseChanged(final ImagePushManager.Phase inPhase, Cursor inCursor) {

		// All values are read from the cursor here and kept in finals, so the posted runnable
		// never touches the cursor.
		final int theNumInCopying = inCursor.getInt(inCursor.getColumnIndex("num_in_copying"));
		final int theNumToReceive = inCursor.getInt(inCursor.getColumnIndex("num_to_receive"));
		
		// Stored so the next images-loader result reads the row of the current image.
		mNumOfImagesInCopying = theNumInCopying;
		
		final ImagePushTransferType theTransferType = ImagePushTransferType.fromString(inCursor.getString(inCursor.getColumnIndex("transfer_type")));
		final Cause	theCause = Cause.fromInt(inCursor.getInt(inCursor.getColumnIndex("cancelled")));
		// A stored value of 1 means geotagged files were saved; anything else counts as false.
		final boolean isExistsFilesGeoTagSaved = (inCursor.getInt(inCursor.getColumnIndex("is_exists_files_geo_tag_saved")) == 1) ? true : false;
		final String theMessage;
		boolean	hasProgress;
		final int	theTitleResID;
		int	theMessageResID;
		
		// Delete and protect show count-based progress from this row; copy gets byte-based
		// progress from the images loader instead.
		switch (theTransferType) {
		case DELETE:
			theMessageResID = R.string.fmt_image_deleteing;
			theTitleResID = R.string.image_deletion_in_progress;
			hasProgress = true;
			break;
			
		case PROTECT:
			theMessageResID = R.string.fmt_image_protecting;
			theTitleResID = R.string.image_protection_in_progress;
			hasProgress = true;
			break;
			
		default:
			theMessageResID = R.string.fmt_image_push_copying;
			theTitleResID = R.string.receiving_images;
			hasProgress = false;
			break;
		}
		// The message is formatted with the handled count and the total, for example 3 and 10.
		theMessage = String.format(getString(theMessageResID), theNumInCopying, theNumToReceive);
		
		// HUD changes and completion steps run on the main looper. Any phase other than COMPLETE
		// shows the HUD, which does nothing if it is already showing.
		HandlerUtil.postOnMainLooper(new Runnable() {
					
					@Override
					public void run() {
						
						if (inPhase != ImagePushManager.Phase.COMPLETE) {
							showCopyingHud(theTitleResID, theMessage);
						} else {
							dismissCopyingHud();
							// After a delete the push status is cleared at once; a copy clears it
							// only after the panel items are prepared, and a cancelled run clears
							// it in the else branch.
							if (theTransferType == ImagePushTransferType.DELETE) {
								mCameraManager.clearImagePushStatus();
							}
							
							// The stored handler runs for completed and cancelled operations
							// alike, so the action mode always closes.
							if (mCopyCompletionHandler != null) {
								mCopyCompletionHandler.onCompleted();
							}
							
							// A copy that was not cancelled gathers the received images: golf
							// cameras get an alert with the image count, other cameras get the
							// action panel.
							if (!theCause.isCanceled()) {
								if (theTransferType == ImagePushTransferType.COPY) {
									PostReceiveActionPanel.Helper.prepareItems(getContentResolver(), MTMultiViewActivity.this, new PostReceiveActionPanel.ItemsPreparedHandler() {
										
										@Override
										public void onItemsPrepared(List<PostReceiveActionPanel.Image> inImages) {
											if (mCameraManager.isGolfCamera()) {
												//alert only
												AlertUtil.warningAlert(MTMultiViewActivity.this, getString(R.string.copy_to_smartphone), String.format(getString(R.string.fmt_image_push_complete), inImages.size()), null);
											}
											else {
											
											showActionPanel(inImages, isExistsFilesGeoTagSaved);
											}
											
											mCameraManager.clearImagePushStatus();
										}
									});
								}
							} else {
								// Only a stop caused by the camera shows the cancelled alert,
								// which finishes this screen when dismissed.
								if (theCause.isStopByCamera()) {
									showOperationCancelledAlert(true);
								}
								
								mCameraManager.clearImagePushStatus();
							}
						}
						
					}
		});
		
		// Runs at once on the calling thread, before the posted runnable; on the first phase event
		// the HUD may not exist yet, and both setters then do nothing.
		setMessageForCopyingHud(theMessage);
		if (hasProgress) {
			setProgressForCopyingHud(theNumInCopying, theNumToReceive);
		}
		
	}

	private void onImagePushEachImagePhaseChanged(final ImagePushManager.Phase phase, Cursor inCursor) {
		// Only copyImage sets mFileInfos, so delete and protect skip byte progress.
		if (mFileInfos != null) {
			float theLength = 0, theTotalLength = 0;
			int	columnIndex = inCursor.getColumnIndex("length");
			// A row without a length column leaves the progress as it was.
			if (columnIndex != -1) {
				theLength = inCursor.getLong(columnIndex);
				theTotalLength = inCursor.getLong(inCursor.getColumnIndex("total_length"));
				
				// Bytes done are the sizes of every file before the cursor position plus length *
				// total_length / total_length, which equals length whenever total_length is
				// non-zero. Example: at position 2 after files of 100 and 200 bytes, with 50 bytes
				// of the third done, this gives 350.
				long theTotalBytesToIndicateProgress = totalBytesToIndex(inCursor.getPosition()) + (long) (theLength * theTotalLength / (float) theTotalLength);
				// The sum of all file sizes is the denominator; setProgressForCopyingHud turns the
				// pair into a percentage.
				setProgressForCopyingHud(theTotalBytesToIndicateProgress, totalBytesToCopy());
			}
		}
	}
	
	private void showActionPanel(final List<PostReceiveActionPanel.Image> inImages, final boolean isExistsFilesGeoTagSaved) {
		// Posts to the UI thread so the panel is created there, whatever thread the prepare
		// callback runs on.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mActionPanel = new PostReceiveActionPanel(inImages, MTMultiViewActivity.this,false);
				mActionPanel.show(isExistsFilesGeoTagSaved, new PostReceiveActionPanel.ActionSelectedListener() {
					
					@Override
					public void onActionSelected(PostReceiveActionPanel.ActionType type) {
						
						// turn the camera's Wi-Fi off and close this screen
						switch(type){
                            // Each of these four share and preview actions turns the camera's
                            // Wi-Fi off; any other action type does nothing here.
                            case SHARE_BY_SCENE:
							case PREVIEW_BY_SCENE:
				        	case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
				            case SEND_TO_SNS:
				            	wifiOff();
				            	break;
						}
					}
				});
			}
		});
	}
	
	/**
	 * With isFinishActivity true, pressing the alert's button also closes this screen.
	 */
	private void showOperationCancelledAlert(final boolean isFinishActivity) {
		HandlerUtil.postOnMainLooper(new Runnable() {
			
			@Override
			public void run() {
				AlertUtil.warningAlert(MTMultiViewActivity.this, R.string.error, R.string.operation_cancelled, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isFinishActivity) {
							finish();
						}
					}
				});
			}
		});
	}
	private void wifiOff()  {
		// finish runs in the completion handler regardless of the response, JSON or error.
		mCameraManager.wifiOff(new CameraManager.CompletionHandler() {
			
			@Override
			public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
				finish();
			}
		});
	}
	
	private boolean isVisibleCopyingHud() {
		// Used by MyCameraLostReceiver to keep this screen open during a transfer.
		return (mCopyingHud != null);
	}
	
	private void showCopyingHud(int inTitleResID, String inMessage) {
		// Creates the HUD only once; later calls keep its title and message, which then change
		// only through setMessageForCopyingHud.
		if (mCopyingHud == null) {
			mCopyingHud = CopyingHudFragment.newInstance().setTitle(inTitleResID).setMessage(inMessage).show(this);
			mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
				
				@Override
				public void onCancelButton(CopyingHudFragment inDialogFragment) {
					// Cancel only asks the camera manager to cancel the push; the HUD is dismissed
					// by the phase handling on COMPLETE.
					mCameraManager.cancelImagePush();
				}
			});
		}
	}

	private void setMessageForCopyingHud(String inMessage) {
		if (mCopyingHud != null) {
			mCopyingHud.setMessageAfterShow(inMessage);
		}
	}
	
	private void setProgressForCopyingHud(long inNumInCopying, long inNumToReceive) {
		if (mCopyingHud != null) {
			// Percentage of the two values as a float: 3 of 12 gives 25.0.
			mCopyingHud.setProgress((float) inNumInCopying / inNumToReceive * 100);
		}
	}
	
	private void dismissCopyingHud() {
		if (mCopyingHud != null) {
			mCopyingHud.dismiss();
			// Clearing the field lets the next showCopyingHud build a fresh HUD and tells
			// isVisibleCopyingHud it is gone.
			mCopyingHud = null;
		}
	}

	private void changeAppMode() {
		String theBleAddress = null;
		// Requests the calibration status over BLE from the first MT address and blocks the
		// calling thread for 500 ms; MTGolfEventReceiver stores the reply in preferences, which
		// startRemoteCaptureActivity reads later.
		List<String> addressList = mApplicationContext.getMTBleAddressList();
		if( addressList != null ){
		    theBleAddress = addressList.get(0);
		}
		if( theBleAddress != null ){
			mApplicationContext.readCalibrationStatus( theBleAddress,500 );
			ThreadUtil.sleep(500);
		}
		
        if (mCameraManager != null) {
            // Look-in is stopped without the flag onPause passes, before the mode change is sent.
            mCameraManager.stopLookIn(false);
        }

		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d04_8);
		
        // On an OK response with a JSON body, the PHASE receiver is registered and a connect
        // sequence starts; its message 5 with LIVE mode opens the capture screen.
        mCameraManager.changeAppMode(AppMode.LIVEVIEW, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject json, Exception error) {
                if ((HttpURLConnectionResponse.isOK(response)) && (json != null)) {
                	mConnectionSeqenceReceiver.register(cameraManager.getContext());
                	mCameraManager.startConnect(AppMode.NONE);
                }
            }

        });
	}
	
	private void startRemoteCaptureActivity() {
		Log.d(TAG, "startRemoteCaptureActivity");
		
		// Clearing the flag keeps onPause from stopping capture and look-in when this screen gives
		// way to the capture screen.
		mNeedDisconnect = false;
		Intent startIntent ;
		
        if (mApplicationContext.isConnectMT()) {
    		final  int status  = AppPreferences.getCalibrationStatus(this);
        	// For an MT connection the stored calibration status decides the screen: with bit 8
        	// set (for example 12) the MT capture screen opens, otherwise (for example 4) the
        	// calibration information screen does.
        	if((status & 8) != 0 ){
                startIntent = new Intent(this, MTRemoteCaptureActivity.class);
                
            }else{
            	startIntent = new Intent(this, CalibrationInfomationActivity.class);
            }

            startIntent.putExtra("SWITCH_MODE", mSwitchMode);        	
        	
        	if(mCameraManager != null)
        		startIntent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
            startIntent.putExtra(EXTRA_FIRST, true);

            startActivityForResult(startIntent, REQUEST_CODE_LIVE_VIEW);
        } else {
        	// For other connections only the address is passed; there is no switch mode and no
        	// first flag.
        	startIntent = new Intent(this, RemoteCaptureActivity.class);
        	startIntent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        	startActivityForResult(startIntent, REQUEST_CODE_LIVE_VIEW);
        }
	}
	
	/**
	 * Starts true and is cleared only by the single-view and capture launches, so any other way of
	 * leaving stops the camera session.
	 */
	private boolean mNeedDisconnect = true;
	private void showSingleViewActivit(int inSelectedItemIndex) {
		mNeedDisconnect = false;
		
		Intent	theIntent = new Intent(this, SingleViewActivity.class);
		
		theIntent.putExtra("SELECTED_ITEM_NO", inSelectedItemIndex);
		// COUNT is the grid's current row count, passed along with the tapped position.
		theIntent.putExtra("COUNT", mGridView.getCount());
		theIntent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		
		startActivityForResult(theIntent, REQUEST_CODE_SINGLE_VIEW);
	}
	
	private boolean getIsActionMode() {
		return mIsActionMode;
	}
	
	private void setIsActionMode(boolean inMode) {
		mIsActionMode = inMode;
	}
	
	private void reloadVisibleArea() {
		int firstPosition = mGridView.getFirstVisiblePosition();
		// Counts from the first to the last visible position inclusive, so 8 to 19 gives 12; a
		// grid with no child views forces 0, which shows the no-images message.
		int viewCount = mGridView.getLastVisiblePosition() - firstPosition + 1;
		requestGetList(firstPosition, viewCount = mGridView.getChildCount() == 0 ? 0 : viewCount);
	}
	
	private void reloadAll() {
		int firstPosition = mGridView.getFirstVisiblePosition();
		// Requests from the first visible position to the end of the look-in total; with a total
		// of 50 and first position 10 that is 40 entries.
		int total = mCameraManager.getLookInManager().getTotal();
		requestGetList(firstPosition, total - firstPosition);
	}
	
	private void requestGetList(int pos, int num) {
		// A count of 0 or less makes no request and sets up the no-images empty view instead.
		if (num > 0) {
			if (mCameraManager != null) {
				mCameraManager.requestGetList(pos, num);
			}
		} else {
			Log.i(TAG, "requestGetList(pos: " + pos + ", num: " + num + ")");
			setupEmptyViewWhenNoImages();
		}
	}
	
	/**
	 * Run by the phase handling when a copy, delete or protect reaches COMPLETE.
	 */
	public interface CopyCompletionHandler {
		public void onCompleted();
	}
	
	private void copyImage(final List<ImageFileInfo> inFileInfos, final CopyCompletionHandler inCompletionHandler) {
		
		// A copy resets the current-image counter and keeps the file list for byte progress before
		// the transfer starts.
		mFileInfos = inFileInfos;
		mNumOfImagesInCopying = 0;
		mCopyCompletionHandler = inCompletionHandler;
		if (mCameraManager != null) {
			mCameraManager.startCopyImage(ImagePushManager.Client.MULTI_OR_SINGLE_VIEW, inFileInfos);
		}
	}
	
	private void deleteImage(final List<ImageFileInfo> inFileInfos, final CopyCompletionHandler inCompletionHandler) {
		
		// Delete and protect clear the file list, so the images loader shows no byte progress for
		// them.
		mFileInfos = null;
		mCopyCompletionHandler = inCompletionHandler;
		if (mCameraManager != null) {
			mCameraManager.startDeleteImage(inFileInfos);
		}
	}
	
	private void protectImage(final List<ImageFileInfo> inFileInfos, final CopyCompletionHandler inCompletionHandler) {
		
		mFileInfos = null;
		mCopyCompletionHandler = inCompletionHandler;
		if (mCameraManager != null) {
			mCameraManager.startProtectImage(inFileInfos);
		}
	}
	
	private long totalBytesToCopy() {
		// Sum of the sizes of every file in the copy list; 0 when there is no list.
		long theTotalLength = 0L; 
		
		if (mFileInfos != null) {
			for (ImageFileInfo theFileInfo : mFileInfos) {
				theTotalLength += theFileInfo.getSize();
			}
		}
		
		return theTotalLength;
	}
	
	private long totalBytesToIndex(int inIndex) {
		// Sum of the sizes of the files before inIndex, so index 2 gives the sizes of files 0 and
		// 1; 0 when inIndex is 0 or less or there is no list.
		long theTotalLength = 0L;
		
		if ((mFileInfos != null) && (inIndex > 0)) {
			int	theSize = inIndex;
			
			for (int i = 0; i < theSize; i++) {
				theTotalLength += mFileInfos.get(i).getSize();
			}
		}
		return theTotalLength;
	}
	
	/**
	 * Registered only after a successful app-mode change and unregistered in onPause.
	 */
	private BroadcastReceiverWithFilter	mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver(); 
	
	private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {

		@Override
		public IntentFilter filter() {
			// Listens for the PHASE action; a missing MESSAGE extra reads as 0, which
			// receiveConnectionSeqenceMessage ignores.
			return new IntentFilter("PHASE");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			switch (action) {
			case "PHASE":
				final int message = intent.getIntExtra("MESSAGE", 0);
				
				// Handled on the main looper because it may start an activity and finish this one.
				HandlerUtil.postOnMainLooper(new Runnable() {
					
					@Override
					public void run() {
						receiveConnectionSeqenceMessage(message, intent);
					}
				});
				break;
			default:
				break;
			}
		}
	}
	
	private void receiveConnectionSeqenceMessage(int inMessage, Intent inIntent){
		
		ConnectedCameraAppMode	theAppMode;
		
		switch (inMessage) {
		// Only message 5 is acted on; its MODE extra must be LIVE for the capture screen to open,
		// after which this screen finishes, and any other mode is only logged.
		case 5:
			theAppMode = (ConnectedCameraAppMode) inIntent.getSerializableExtra("MODE");
			
			switch (theAppMode) {
			case LIVE:
				startRemoteCaptureActivity();
				
				finish();
				break;
			default:
				Log.w(TAG, "Illegal mode \"" + theAppMode.getString() + "\" in changing to remote capture activity");
				break;
			}
			break;
			
		default:
			break;
		}
	}
	
	private Bitmap bitmapWithOrientation(final Bitmap bitmap, final ImageOrientation orientation) {
		// HORIZONTAL returns the same bitmap. Other orientations go through createBitmap with a
		// filtered matrix rotated by 90, 180 or 270 degrees; an orientation outside those keeps
		// deg at 0 and an identity matrix.
		if(orientation == ImageOrientation.HORIZONTAL )
			return bitmap;

		final Matrix matrix = new Matrix();
		
		float deg = 0 ;
		
		switch (orientation) {
		case ROTATE_90:
			deg = 90;
			break;
		case ROTATE_180:
			deg = 180;
			break;
		case ROTATE_270:
			deg = 270;
			break;
		default:
			break;
		}
		
		if ( deg > 0 ) {
				matrix.postRotate( deg );
		}
		
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return rotatedBitmap;
	}
	
	/**
	 * Grid cell layout that keeps its own checked flag so the grid's multi-choice mode can mark
	 * it; a checkIcon child shows the state.
	 */
	public static class CheckableLayout extends RelativeLayout implements Checkable {

		private boolean mChecked;

		public CheckableLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public CheckableLayout(Context context) {
			super(context);
		}


		@Override
		public boolean isChecked() {
			return (mChecked);
		}

		@Override
		public void setChecked(boolean checked) {
			// Only a real change touches the icon, and a layout without a checkIcon child just
			// keeps the flag.
			if (mChecked != checked) {
				mChecked = checked;
				View view = findViewById(R.id.checkIcon);
				if( view != null ) {
				    view.setVisibility(checked ? View.VISIBLE : View.GONE);
				}
			}
		}

		@Override
		public void toggle() {
			setChecked(!mChecked);
		}
	}
	
	/**
	 * Runs the contextual action mode: title and count subtitle, enabled state of menu items and
	 * tool bar, the selection cap, and starting copy, delete or protect for the checked items.
	 */
	private class MultiChoiceModeListenerCallback implements AbsListView.MultiChoiceModeListener {
		
		private ActionMode mActionMode;
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle(R.string.select_item);
			setSubtitle(mode, 0);
			
			mActionMode = mode;
			
			// The menu depends on whether the camera supports delete and protect; entering the
			// mode hides the tab bar, shows the tool bar and disables its buttons until something
			// is checked.
			mode.getMenuInflater().inflate(mCameraManager.hasDeleteAndProtectAtBrowser() ? R.menu.menu_multi_view_in_action_mode_has_delete_and_protect : R.menu.menu_multi_view_in_action_mode, menu);
			setIsActionMode(true);
			
			setVisibilityForTabBarAreaIfGolf(false);
			setEnabledForToolBar(false);
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			setIsActionMode(false);
			// Leaving the mode restores the tab bar and hides the tool bar; a null mActionMode
			// makes performClickForActionItem ignore tool bar clicks.
			setVisibilityForTabBarAreaIfGolf(true);
			
			mActionMode = null;
		}
		
		@Override
		public boolean onPrepareActionMode(ActionMode inMode, Menu inMenu) {
			// Copy, delete, protect and the tool bar are enabled only while at least one item is
			// checked; this runs again after each invalidate.
			boolean theHasItemChecked = false;
			
			if (mGridView.getCheckedItemCount() > 0) {
				theHasItemChecked = true;
			}
			
			for (int theIndex = 0; theIndex < inMenu.size(); theIndex++) {
				MenuItem theMenuItem = inMenu.getItem(theIndex);
				int	theMenuItemID = theMenuItem.getItemId();
				
				switch (theMenuItemID) {
				case R.id.copy_image:
				case R.id.delete_image:
				case R.id.protect_image:
					theMenuItem.setEnabled(theHasItemChecked);
					break;
				}
			}
			
			setEnabledForToolBar(theHasItemChecked);
			
			return true;
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Checking a 101st item unchecks it at once, which calls back here with the count back
			// at 100 and refreshes the subtitle normally.
			if (mGridView.getCheckedItemCount() <= ITEM_MAX_SELECT_COUNT) {
				setSubtitle(mode, mGridView.getCheckedItemCount());
				mode.invalidate();
			} else {
				mGridView.setItemChecked(position, false);
			}
			
		}

		@Override
		public boolean onActionItemClicked(final ActionMode inMode, MenuItem inMenuItem) {
			
			switch (inMenuItem.getItemId()) {
			case R.id.copy_image: 
				// Each action's completion handler closes the action mode and disables the tool
				// bar; delete also reloads the list.
				copyImage(getCheckedFileInfos(), new CopyCompletionHandler() {
					
					@Override
					public void onCompleted() {
						inMode.finish();
						setEnabledForToolBar(false);
					}
				});
				break;
				
			case R.id.delete_image: 
				// Delete asks for confirmation first, and the checked items are collected only
				// when the dialog listener runs.
				AlertUtil.showAlert(MTMultiViewActivity.this, 0, R.string.delete_image_ttile, R.string.delete_image_message, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteImage(getCheckedFileInfos(), new CopyCompletionHandler() {
							
							@Override
							public void onCompleted() {
								inMode.finish();
								reloadAll();
								setEnabledForToolBar(false);
							}
						});
					}
				});
				
				break;
				
			case R.id.protect_image: 
				protectImage(getCheckedFileInfos(), new CopyCompletionHandler() {
					
					@Override
					public void onCompleted() {
						inMode.finish();
						setEnabledForToolBar(false);
					}
				});
				break;
				
			default:
				Log.w(TAG, "Unknown menu item: " + inMenuItem.getTitle());
				// Unknown items return false so the framework can handle them.
				return false;
			}
			
			return true;
		}
		
		/**
		 * Lets the tool bar buttons outside the action bar run the same menu actions; ignored when
		 * no action mode is active.
		 */
		public void performClickForActionItem(int inID) {
			if (mActionMode != null) {
				onActionItemClicked(mActionMode, mActionMode.getMenu().findItem(inID));
			}
		}
		
		private void setSubtitle(ActionMode mode, int num) {
			// A count of 0 shows the select prompt, any other count the formatted number of
			// selected items.
			if (num == 0) {
				mode.setSubtitle(R.string.select_item);
			} else {
				mode.setSubtitle(String.format(getString(R.string.xx_item_selected), num));
			}
		}
		
		private List<ImageFileInfo> getCheckedFileInfos() {
			List<ImageFileInfo>	theFileInfos = new ArrayList<ImageFileInfo>();
			// The checked positions can include entries whose value is false for items that were
			// unchecked, so each value is tested.
			SparseBooleanArray	theItemPositions = mGridView.getCheckedItemPositions();
			
			for (int i = 0, l = theItemPositions.size(); i < l; i++) {
				int	pos = theItemPositions.keyAt(i);
				if (theItemPositions.get(pos)) {
					// Each adapter item is the shared cursor moved to that row, so an
					// ImageFileInfo is built from it before the next position moves it.
					Cursor theCursor = (Cursor) mGridView.getItemAtPosition(pos);
					
					if (theCursor != null) {
						ImageFileInfo	theFileInfo = new ImageFileInfo(theCursor);
						theFileInfos.add(theFileInfo);
					}
				}
			}
			return theFileInfos;
		}
	}
	
	private class MyCameraLostReceiver extends CameraLostReceiver {

		public MyCameraLostReceiver(Activity activity) {
			super(activity);
		}

		@Override
		protected void finishActivity(boolean fromStop) {
			// When the camera-lost event comes from a stop while the HUD is showing, this screen
			// stays open; every other case finishes as the parent class decides.
			MTMultiViewActivity	theActivity = (MTMultiViewActivity) mActivity;
			if (fromStop) {
				if (theActivity.isVisibleCopyingHud()) return;
			}
			super.finishActivity(fromStop);
		}
	}

	private void scrolToVisible(final int inPosition) {
		
		// Posted so the scroll runs after the current main-thread work, such as the grid's first
		// layout.
		HandlerUtil.postOnMainLooper(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "Will smoothScrollToPosition(" + inPosition + ")");
				mGridView.smoothScrollToPosition(inPosition);
			}
		});
	}
	
	private void setVisibilityForTabBarAreaIfGolf(boolean isVisible) {
		
		
		//Show buttonPhoneCopy(ToolBar) only while the tab bar is hidden
		setVisibilityForToolBar(!isVisible);
		
		//Show or hide TabBar
		setVisibilityForTabBar(isVisible);
		
		//Relayout(grid view) 
		RelativeLayout.LayoutParams theLayoutParams = (android.widget.RelativeLayout.LayoutParams) mGridView.getLayoutParams();
		// The grid's bottom is anchored to the tab bar while it shows, otherwise to the copy tool
		// bar.
		theLayoutParams.removeRule(RelativeLayout.ABOVE);
		theLayoutParams.addRule(RelativeLayout.ABOVE, isVisible ? R.id.tabBar : R.id.buttonPhoneCopy);
		mGridView.setLayoutParams(theLayoutParams);
	}
	
	private void setVisibilityForTabBar(boolean visible) {
		final LinearLayout theLinerLayout = (LinearLayout) findViewById(R.id.tabBar);
		final ViewGroup.LayoutParams	theLayoutParams = theLinerLayout.getLayoutParams();
		
		// The first call records the layout height, so a bar set to height 0 can later get its
		// original height back.
		if (mTabBarAreaOrignalHeight == 0) {
			mTabBarAreaOrignalHeight = theLayoutParams.height;
		}
		theLayoutParams.height = visible ? mTabBarAreaOrignalHeight : 0;
		
		theLinerLayout.setLayoutParams(theLayoutParams);
		theLinerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void setVisibilityForToolBar(boolean visible) {
		final LinearLayout theLinerLayout = (LinearLayout) findViewById(R.id.buttonPhoneCopy);
		final ViewGroup.LayoutParams	theLayoutParams = theLinerLayout.getLayoutParams();
		
		// Same capture-once rule as the tab bar, for the copy tool bar.
		if (mToolBarAreaOrignalHeight == 0) {
			mToolBarAreaOrignalHeight = theLayoutParams.height;
		}
		theLayoutParams.height = visible ? mToolBarAreaOrignalHeight : 0;
		
		theLinerLayout.setLayoutParams(theLayoutParams);
		theLinerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	 
	private void setEnabledForToolBar(boolean enable) {
		// Cameras with delete and protect use the three icon buttons; others use the single copy
		// bar and its label.
		if (mCameraManager.hasDeleteAndProtectAtBrowser()) {
			ImageView copyImageButton = (ImageView)findViewById(R.id.copyImageFromPhone);
			ImageView deleteImageButton = (ImageView)findViewById(R.id.deleteImageOnPhone);
			ImageView protectImageButton = (ImageView)findViewById(R.id.protectImageOnPhone);
			copyImageButton.setEnabled(enable);
			deleteImageButton.setEnabled(enable);
			protectImageButton.setEnabled(enable);
		}
		else {
			LinearLayout theLinerLayout = (LinearLayout) findViewById(R.id.buttonPhoneCopy);
			TextView copyTextView = (TextView)findViewById(R.id.textPhoneCopy);
			theLinerLayout.setEnabled(enable);
			copyTextView.setEnabled(enable);
		}
	}
	
	private void setupToolBar() {
		LinearLayout copyButton = (LinearLayout)findViewById(R.id.buttonPhoneCopy);
		TextView copyTextView =(TextView)findViewById(R.id.textPhoneCopy);
		ImageView copyImageButton = (ImageView)findViewById(R.id.copyImageFromPhone);
		ImageView deleteImageButton = (ImageView)findViewById(R.id.deleteImageOnPhone);
		ImageView protectImageButton = (ImageView)findViewById(R.id.protectImageOnPhone);
		// Listeners are set only on the controls that match the camera's abilities and cleared on
		// the rest, so only those controls reach onClick.
		if (mCameraManager.hasDeleteAndProtectAtBrowser()) {
			setVisibilityManipulateImageButtons(View.VISIBLE);

			copyButton.setOnClickListener(null);
			copyTextView.setVisibility(View.GONE);
			copyTextView.setText("");
			copyTextView.setOnClickListener(null);
			copyImageButton.setOnClickListener(this);
			deleteImageButton.setOnClickListener(this);
			protectImageButton.setOnClickListener(this);

			copyImageButton.setEnabled(false);
			deleteImageButton.setEnabled(false);
			protectImageButton.setEnabled(false);
		}
		else {
			setVisibilityManipulateImageButtons(View.GONE);

			copyButton.setOnClickListener(this);
			copyImageButton.setVisibility(View.VISIBLE) ; 
			copyTextView.setVisibility(View.VISIBLE);
			copyTextView.setText(R.string.copy_to_smartphone);
			copyImageButton.setOnClickListener(null);
			deleteImageButton.setOnClickListener(null);
			protectImageButton.setOnClickListener(null);
		}
	}
	
	private void setVisibilityManipulateImageButtons(int visibilityValue) {
		// Shows or hides the three icon buttons together with the four spacers placed around them.
		View flexibleSpace0 = (View)findViewById(R.id.flexibleSpace0);
		View flexibleSpace1 = (View)findViewById(R.id.flexibleSpace1);
		View flexibleSpace2 = (View)findViewById(R.id.flexibleSpace2);
		View flexibleSpace3 = (View)findViewById(R.id.flexibleSpace3);
		ImageView copyImageButton = (ImageView)findViewById(R.id.copyImageFromPhone);
		ImageView deleteImageButton = (ImageView)findViewById(R.id.deleteImageOnPhone);
		ImageView protectImageButton = (ImageView)findViewById(R.id.protectImageOnPhone);
		flexibleSpace0.setVisibility(visibilityValue);
		copyImageButton.setVisibility(visibilityValue);
		flexibleSpace1.setVisibility(visibilityValue);
		deleteImageButton.setVisibility(visibilityValue);
		flexibleSpace2.setVisibility(visibilityValue);
		protectImageButton.setVisibility(visibilityValue);
		flexibleSpace3.setVisibility(visibilityValue);
	}
	
	public void updateOneShotModeButton(CameraManager cameraManager){
		// BLE counts as active when the first address of getBleAddressList is CONNECTED. This
		// method only disables the one-shot button; it leaves it unchanged when every check
		// passes.
		boolean isBLEActive = false;
		if(mApplicationContext.getBleAddressList() != null && mApplicationContext.getBleAddressList().size() != 0 ){
			if( mApplicationContext.getBleAddressList().size() > 0 ){
				if( mApplicationContext.getConnectionState( (String)mApplicationContext.getBleAddressList().get(0)) == BluetoothLeClient.ConnectionState.CONNECTED ){
					isBLEActive = true;
				}
			}else{
				isBLEActive = true;
			}
		}
		
		// The button is disabled if there is no camera manager, the camera list is empty, Wi-Fi is
		// not connected or BLE is not active.
		if( cameraManager  == null ||
				mApplicationContext.isCameraListEmpty() ||
				mApplicationContext.isWiFiConnected() == false || 
				isBLEActive == false
				){
			findViewById(R.id.buttonOneShot).setEnabled(false);
		}		
	}
	
	private class MTGolfEventReceiver extends BroadcastReceiver {
		
		Activity	mAct;
	
		public MTGolfEventReceiver(Activity inAct) {
			mAct = inAct;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			switch (action) {
			case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_CALIBRATION_STATUS":{
				final int val = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.CALIBRATION_STATUS", 0);
				AppPreferences.setCalibrationStatus(val, mAct);
				Log.d(TAG, "calibration status="+val );
				break;
			}default:
				Log.w(TAG, "Unknown action: \"" + action + "\"");
				break;
			}
		}
	}
	
	private class BleStatusReceiver extends BroadcastReceiverWithFilter{

		@Override
		public void onReceive(Context context, Intent intent) {
			String	action = intent.getAction();
			
			switch (action) {
			case "jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED" :{
				CameraManager mt = mApplicationContext.firstCameraManager();
				updateOneShotModeButton(mt);
				break;
			}
			default:
				Log.w(TAG, "Unknown action: \"" + action + "\"");
				break;
			}
		}

		@Override
		public IntentFilter filter() {
			// onResume registers this receiver with its own IntentFilter for the same action
			// rather than with this filter.
			return filterWithActions("jp.co.dradania.exilimconnectforgolf.ble.ACTION_GATT_DISCONNECTED");
		}
	}
}
