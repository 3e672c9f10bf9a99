/*
 * Shows the camera's images as a thumbnail grid and lets the user copy, delete or protect a
 * multi-selection of them on the camera. onCreate resolves a CameraManager from the address extra,
 * starts the look-in listing and binds the look-in cursor through a SimpleCursorAdapter whose
 * cells setViewValue fills; scrolling asks the manager to fetch the rows now on screen. Selection
 * runs in a modal action mode whose items pass the checked rows to copyImage, deleteImage or
 * protectImage, which store the file list and completion handler that later callbacks read.
 * Progress arrives as reloads of the image-push and phase providers, which drive a copying HUD
 * until the phase reaches COMPLETE; a background task may then wait on transcode broadcasts before
 * onImagePushCompleted shows the result. mNeedDisconnect decides whether onPause stops look-in and
 * remote capture, and it is cleared only just before a child screen is started.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.LoaderManager.LoaderCallbacks;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.LookInManager.InsertCompletionHandler;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImageOrientation;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONObject;

/**
 * マルチ表示画面の Activity．
 */
public class MultiViewActivity extends Activity
implements
OnScrollListener,
ViewBinder,
LoaderCallbacks<Cursor>,
OnClickListener,
AdapterView.OnItemClickListener,
InsertCompletionHandler {
	
	/** ログ出力用タグ */
	private static final String TAG = "MultiViewActivity";
	
	/**
	 * Intent extra keys: EXTRA_FIRST is a boolean read in onCreate, EXTRA_ADDRESS carries the
	 * CameraAddressInfo parcelable into this screen and on to child screens, and EXTRA_OPERATION
	 * holds the Operation that the single view returns.
	 */
	public static final String EXTRA_FIRST = "FIRST";
	public static final String EXTRA_ADDRESS = "ADDRESS";
	public static final String EXTRA_OPERATION = "OPERATION";

	/** 写真 1 回あたりの最大選択可能数 */
	private static final int ITEM_MAX_SELECT_COUNT = 100;

	/** startActivityForResult のリクエストコード．
	 * ライブビュー／リモートキャプチャ画面へ移動する． */
	private static final int REQUEST_CODE_LIVE_VIEW = 1;
	
	/** startActivityForResult のリクエストコード． 
	 * 画像／詳細（≒シングル表示）画面へ移動する． */
	private static final int REQUEST_CODE_SINGLE_VIEW = 2;
	
	/** onActivityResult の resultCode．この値を受け取ると画面を終了する．*/
	public static final int RESULT_WIFI_OFF = 2;

	/**
	 * Resolved from the EXTRA_ADDRESS extra in onCreate; it stays null when the intent carries no
	 * address.
	 */
	private CameraManager mCameraManager;
	
	/** 接続シーケンスの通知を受け取るレシーバ */
	private BroadcastReceiverWithFilter mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver();
	/**
	 * Registered in onResume and unregistered in onPause, so camera loss only closes the screen
	 * while it is in front.
	 */
	private BroadcastReceiverWithFilter mCameraLostReceiver;
	/**
	 * When true, onPause stops remote capture and look-in and may finish the screen. It is set to
	 * false just before the single-view or remote-capture screen is launched, so the connection
	 * survives the hand-off, and set back to true on back or home.
	 */
	private boolean mNeedDisconnect = true;

	/**
	 * Grid shown in four columns, with cell size set in setViewValue; its adapter is the
	 * SimpleCursorAdapter built in onCreate.
	 */
	private GridView mGridView;
	/**
	 * Mirrors whether the modal action mode is open; onItemClick reads it to toggle a check
	 * instead of opening the single view.
	 */
	private boolean mIsActionMode;
	
	/** 現在のスクロール状態 */
	private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	/** 画面に表示しているアイテム数 */
	private int mVisibleItemCount;
	
	/** コピー中表示用の HUD Fragment */
	private CopyingHudFragment mCopyingHud;
	
	/** 動画タイプかどうか */
	private boolean mIsVideo;
	
	/** トランスコード 状態辞書 */
	private HashMap<String, TranscodeStatus> mTranscodeStatusDict = new HashMap<String, TranscodeStatus>();
	
	/** 動画トランスコード完了待ち */
	private boolean mIsWaitingImagePushCompleted = false;
	/**
	 * Started when the push phase reaches COMPLETE. It waits on a worker thread for transcoding,
	 * then calls onImagePushCompleted on the main thread; onDestroy cancels it.
	 */
	private AsyncTask<Void, Integer, Void> mImagePushCompletedTask;
	/**
	 * Non-null only between startWatchTranscode and stopWatchTranscode.
	 */
	private  BroadcastReceiverWithFilter mTranscodeWatchReceiver;
	
	/** 転送操作毎の完了ブロック */
	private CopyCompletionHandler mCopyCompletionHandler;
	/**
	 * Called from onImagePushCompleted before the cancel check, so it also runs for cancelled
	 * transfers; each action-mode item supplies one that closes the action mode.
	 */
	public interface CopyCompletionHandler {
		public abstract void onCompleted ();
	}

	/** コピー中の枚数 */
	private int mNumOfImagesInCopying;
	
	/** コピー対象のメディア情報 */
	private List<ImageFileInfo> mFileInfos;
	/**
	 * One listener shared by the grid and by onClick, which forwards tool bar taps to it through
	 * performClickForActionItem.
	 */
	private MultiChoiceModeListenerCallback mMultiChoiceModeListenerCallback;
	
	/**
	 * Tab bar layout height captured the first time the bar is shown or hidden, so it can be
	 * restored after being set to 0; 0 means it has not been captured yet.
	 */
	private int mTabBarAreaOrignalHeight;
	
	/**
	 * Same role as mTabBarAreaOrignalHeight, for the tool bar view R.id.buttonPhoneCopy.
	 */
	private int mToolBarAreaOrignalHeight;
	
	/** ActionPanel */
	private PostReceiveActionPanel mActionPanel;
	
	/**
	 * Bundle key written in onSaveInstanceState and read back in onCreate to scroll to the same
	 * row.
	 */
	private static final String KEY_FIRST_VISIBLE_POSITION = "FirstVisiblePosition";
	
	/**
	 * Application object, queried for the variant flags (golf, biz, explicit transcode progress,
	 * return to top on pause).
	 */
	private App mApplicationContext;
	
	/*==========================================================================
	 * onCreate
	 *=========================================================================*/
	/**
	 * コンストラクト時の処理
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_view);
		// Cached before the variant checks below, all of which read it.
		mApplicationContext = App.getApp(this);
		Log.i(TAG, "onCreate");
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		mGridView = (GridView)findViewById(R.id.thumbnailsGridView);
		// The empty view holds the preparing message and progress bar that onInserted updates
		// while the list is being fetched.
		mGridView.setEmptyView(findViewById(android.R.id.empty));
		mMultiChoiceModeListenerCallback = new MultiChoiceModeListenerCallback();
		
		/* RECEIVER */
		mCameraLostReceiver = new MyCameraLostReceiver(this);
		
		/* UI */
		if (mApplicationContext.isGolfApp()) {
			// In the golf and biz variants the copy tool bar starts hidden and appears only in
			// action mode, through setVisibilityForTabBarArea; each variant wires its own extra
			// tab bar button.
			setVisibilityForToolBar(false);
			findViewById(R.id.buttonAnalyzer).setOnClickListener(this);
		}
		else
		if (mApplicationContext.isBizApp()) {
			setVisibilityForToolBar(false);
			findViewById(R.id.buttonScene).setOnClickListener(this);
		}
		findViewById(R.id.buttonRemote).setOnClickListener(this);
		
		/* START LOOK IN */
		Intent intent = getIntent();
		if (intent != null) {
			boolean isFirst = intent.getBooleanExtra(EXTRA_FIRST, false);
			CameraAddressInfo cameraAddressInfo =  (CameraAddressInfo)intent.getParcelableExtra(EXTRA_ADDRESS);
			// startLookIn receives this activity as InsertCompletionHandler, so onInserted gets
			// the fetch progress; its first argument is the negated EXTRA_FIRST flag.
			if (cameraAddressInfo != null) {
				mCameraManager = App.getApp(this).cameraManagerFromAddress(cameraAddressInfo);
				mCameraManager.startLookIn(!isFirst, this);
			}
		}
		
		/* GRID VIEW SETTINGS */
		final String[] from = {
				"Thumbnail", "Thumbnail", "attr"
		};
		// The ImageView and the ProgressBar are both bound to the Thumbnail column; setViewValue
		// shows one or the other depending on whether the blob is null.
		final int[] to = {
				R.id.imageView,
				R.id.activityIndicator,
				R.id.protectIcon
		};
		// setupToolBar calls mCameraManager.hasDeleteAndProtectAtBrowser, so it runs after the
		// manager has been resolved above.
		setupToolBar();
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.lookin_photo_item, null, from, to, 0);
		cursorAdapter.setViewBinder(this);
		mGridView.setAdapter(cursorAdapter);
		mGridView.setOnScrollListener(this);
		// Multiple-modal mode opens the action mode on long press and sends every check change to
		// mMultiChoiceModeListenerCallback.
		mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		mGridView.setMultiChoiceModeListener(mMultiChoiceModeListenerCallback);
		mGridView.setOnItemClickListener(this);
		
		// The saved position is restored through a posted scroll, which runs after onCreate
		// returns and the adapter is attached.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FIRST_VISIBLE_POSITION)) {
				int position = savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION);
				scrolToVisible(position);
			}
		}
		
		/* START CURSOR LOADER  */
		getLoaderManager().initLoader(LOADER_ID_LOOKIN, null, this);
		// The look-in loader feeds the grid; the image-push and phase loaders carry transfer
		// progress that onLoadFinished turns into HUD updates.
		getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
		getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy:");
		// cancel(false) lets the waiting loops see isCancelled and exit, and a cancelled AsyncTask
		// does not run onPostExecute, so no completion UI appears after destroy.
		if (mImagePushCompletedTask != null) {
			mImagePushCompletedTask.cancel(false);
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume () {
		super.onResume();
		Log.i(TAG, "onResume");
		// Keeps the display awake while the camera session is shown; the flag is cleared again in
		// onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mCameraLostReceiver.register(this);
		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			// A new receiver is registered on each resume and removed on pause, so transcode
			// status is tracked only while this screen is in front.
			startWatchTranscode(); // トランスコードの監視開始
		}
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d03_1);
	}
	
	@Override
	public void onPause () {
		Log.i(TAG, "onPause");
		// mConnectionSeqenceReceiver is registered only by changeAppMode; it is unregistered here
		// together with the camera-loss receiver whenever the screen leaves the foreground.
		mConnectionSeqenceReceiver.unregister(this);
		mCameraLostReceiver.unregister(this);
		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			stopWatchTranscode(); // トランスコードの監視停止
		}
		// Skipped right after a child screen is launched, so the camera session carries over to
		// it.
		if (mNeedDisconnect) {
			mCameraManager.stopRemoteCapture();
			if (mCameraManager != null) {
				mCameraManager.stopLookIn(true);
			}
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mApplicationContext.isReturnToTopWhenPause() && mNeedDisconnect) {
			// finish is posted rather than called directly, so it runs after onPause has returned.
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
	public void onBackPressed () {
		Log.i(TAG, "onBackPressed");
		// Leaving by back always disconnects in onPause, even if an earlier child launch had
		// cleared the flag.
		mNeedDisconnect = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "onSaveInstanceState");
		// Only the first visible position is saved; onCreate scrolls back to it.
		outState.putInt(KEY_FIRST_VISIBLE_POSITION, mGridView.getFirstVisiblePosition());
	}
	
	
	/*==============================================================
	 *==============================================================
	 * OPTIONS
	 *==============================================================
	 *============================================================*/
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.multi_view, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.select:
			// Opens the same action mode that a long press on a cell would open.
			mGridView.startActionMode(mMultiChoiceModeListenerCallback);
			break;
		case android.R.id.home:
			// Home leaves with a disconnect, in the same way as back.
			mNeedDisconnect = true;
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, "onActivityResult("+requestCode+", "+resultCode+", "+intent+")");
		
		// RESULT_WIFI_OFF from any child finishes this screen; the request-specific handling below
		// still runs afterwards.
		if (resultCode == RESULT_WIFI_OFF) {
			finish();
		}
		if (requestCode == REQUEST_CODE_SINGLE_VIEW) {
			if (intent != null) {
				/* 行われた処理に応じて一覧を更新 */
				Operation operation = (Operation)intent.getSerializableExtra(EXTRA_OPERATION);
				Log.d(TAG, "Operation: " + operation);
				// Only Delete reloads the grid, since rows were removed on the camera; any other
				// operation leaves the list as it is.
				if (operation == Operation.Delete) {
					reloadAll();
				}
			}
		}
	}

	/*==============================================================
	 *==============================================================
	 * OnClickListener<br>
	 * ボタン操作
	 *==============================================================
	 *============================================================*/
	@Override
	public void onClick (View view) {
		switch (view.getId()) {
		case R.id.buttonAnalyzer:
			/* 解析アプリを起動 */
			ExilimAnaLyzerLauncher.launch(MultiViewActivity.this, null);
			break;
		case R.id.buttonPhoneCopy:
		case R.id.copyImageFromPhone:
			// Tool bar buttons reuse the action-mode menu handlers; performClickForActionItem does
			// nothing when no action mode is open.
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.copy_image);
			break;
		case R.id.buttonRemote:
			if (mApplicationContext.isGolfApp() || mApplicationContext.isBizApp()) {
				// Golf and biz variants switch to live view at once; other variants first ask for
				// confirmation in a dialog.
				changeAppMode();
			} else {
				AlertUtil.showAlert(MultiViewActivity.this, 0, R.string.operation_history_live_view,
						R.string.start_remote_capture_warning,									
						R.string.ok, R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								changeAppMode();
							}
						});
			}
			break;
		case R.id.buttonScene:
			SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
			break;
		case R.id.deleteImageOnPhone:
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.delete_image);
			break;
		case R.id.protectImageOnPhone:
			mMultiChoiceModeListenerCallback.performClickForActionItem(R.id.protect_image);
			break;
		}
	}
	
	
	/*==============================================================
	 *==============================================================
	 * OnItemClicklistener
	 *==============================================================
	 *============================================================*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In action mode a tap flips the cell's check state; outside it a tap opens the single
		// view at that position.
		if (getIsActionMode()) {
			/* アクションモード中はタップで選択状態を切り替える */
			if (view instanceof Checkable) {
				// Only a Checkable cell can report its current state, so taps on other view types
				// leave the check unchanged.
				Checkable checkable = (Checkable)view;
				((GridView)parent).setItemChecked(position, !checkable.isChecked());
			}
		}
		else {
			showSingleViewActivit(position);
		}
	}
	
	
	/* ===========================================================================
	 * OnScrollListener
	 *=========================================================================*/
	@Override
	public void onScrollStateChanged (AbsListView view, int scrollState) {
		mScrollState = scrollState;
		// Fetching waits until scrolling stops, then the whole visible range is requested.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			reloadVisibleArea();
		}
	}
	
	@Override
	public void onScroll (AbsListView view,
	                      int firstVisibleItem,
	                      int visibleItemCount,
	                      int totalItemCount) {
		// True the first time cells appear, for example mVisibleItemCount 0 and visibleItemCount
		// 12.
		boolean isFullViewAppeared = (mVisibleItemCount==0 && visibleItemCount>0);
		
		// While idle, a change in how many cells fit, for example 12 to 16 after a layout change,
		// also triggers a fetch; changes during a scroll are left to onScrollStateChanged.
		boolean isFullViewScrolled = (mScrollState==OnScrollListener.SCROLL_STATE_IDLE &&
		                              visibleItemCount!=mVisibleItemCount);
		
		// Updated before the request so that the next callback compares against this count.
		mVisibleItemCount = visibleItemCount;

		if (isFullViewAppeared || isFullViewScrolled ) {
			requestGetList(firstVisibleItem, visibleItemCount);
		}
	}
	
	
	/*==============================================================
	 *==============================================================
	 * ViewBinder
	 *==============================================================
	 *==============================================================*/
	 @Override
	 public boolean setViewValue (View view, Cursor cursor, int columnIndex) {
		 boolean result = true;
		 // Dispatch is by column name; Thumbnail is bound to two views, so the branch checks the
		 // view type to pick the image or the spinner.
		 final String viewColumn = cursor.getColumnName(columnIndex);
		 switch (viewColumn) {
		 case "Thumbnail":
			 /* サムネイル */
			 if (view instanceof ImageView) {
				ImageView imageView = (ImageView)view;
				
				/* サムネイルの正方形レイアウトの為，ここで幅／高さを指定． */
				int thumbnailCellWidth =
						getResources().getDisplayMetrics().widthPixels / 4
						- 4;
				RelativeLayout.LayoutParams lp =
						new RelativeLayout.LayoutParams(
								thumbnailCellWidth,
								thumbnailCellWidth);
				imageView.setLayoutParams(lp);
				
				 // A null blob means the thumbnail has not arrived yet, so a placeholder is shown
				 // until a later cursor swap supplies it.
				 byte[] blob = cursor.getBlob(columnIndex);
				 if (blob != null) {
					 // The orientation column is read by name from the same row and turned into
					 // the rotation that bitmapWithOrientation applies.
					 ImageOrientation orientation =
							 ImageOrientation.fromJson(
									 cursor.getInt(
											 cursor.getColumnIndex("orientation")));
					 Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					 Bitmap orientedBitmap = bitmapWithOrientation(bitmap, orientation);
					 
					 imageView.setImageBitmap(orientedBitmap);
				 }
				 else {
					 imageView.setImageResource(R.drawable.thumbnail_tmp);
				 }
			 }
			 else if (view instanceof ProgressBar) {
				 /* サムネイル取得中はインジケータを表示 */
				 final boolean isValid = ! cursor.isNull(columnIndex);
				 view.setVisibility(isValid ? View.GONE: View.VISIBLE);
			 }
			 break;
		 
		 case "attr":
			 // The protect icon follows the read-only bit of the attr column.
			 final boolean isProtected = ImageFileInfo.isReadOnly(cursor.getInt(columnIndex));
			 view.setVisibility(isProtected ? View.VISIBLE: View.GONE);
			 break;
		 
		 default:
			 // Returning false lets SimpleCursorAdapter bind any other column in its default way.
			 result = false;
			 break;
		 }
		 return result;
	 }
	
	 
	 
	/*==============================================================
	 * 
	 * Loader
	 * 
	 *============================================================*/

	/** LOADER ID */
	private static final int LOADER_ID_LOOKIN = 0;
	/**
	 * Loader IDs passed to initLoader in onCreate and switched on in the callbacks: look-in list,
	 * per-image push rows and the push-phase row.
	 */
	private static final int LOADER_ID_IMAGES = 1;
	private static final int LOADER_ID_PHASE = 2;
	
	@Override
	public Loader<Cursor> onCreateLoader (int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_ID_LOOKIN:
			// Sorted by ui_index, so grid positions follow ui_index order.
			loader = new CursorLoader(
						this,
						LookInProvider.LookInProviderColumns.CONTENT_URI,
						null,
						null,
						null,
						"ui_index ASC");
			break;
			
		case LOADER_ID_IMAGES:
			// Also sorted by ui_index. onLoadFinished reads the row at mNumOfImagesInCopying - 1,
			// and totalBytesToIndex uses that row's position as an index into mFileInfos, so both
			// must list the files in the same order.
			loader = new CursorLoader(
						this,
						ImagePushProvider.ImagePushProviderColumns.CONTENT_URI,
						null,
						null,
						null,
						"ui_index ASC");
			break;
			
		case LOADER_ID_PHASE:
			// Only the first row of the phase provider is ever read.
			loader = new CursorLoader(
					this,
					ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI,
					null,
					null,
					null,
					null);
		default:
			break;
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished (Loader<Cursor> loader, Cursor cursor) {
		final int id = loader.getId();
		switch (id) {
		case LOADER_ID_LOOKIN:
			SimpleCursorAdapter sca = (SimpleCursorAdapter)mGridView.getAdapter();
			// swapCursor leaves closing the old cursor to the loader, which owns it.
			sca.swapCursor(cursor);
			break;
			
		case LOADER_ID_IMAGES:
			// mNumOfImagesInCopying is treated as 1-based, so 3 selects position 2; while it is 0,
			// moveToPosition(-1) returns false and only a warning is logged.
			if (cursor.moveToPosition(mNumOfImagesInCopying - 1)) {
				ImagePushManager.Phase phase =
						ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));
				onImagePushEachImagePhaseChanged(phase, cursor);
			}
			else {
				Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished("+ loader.getId()+ ")");
			}
			break;
			
		case LOADER_ID_PHASE:
			// The phase row carries the phase, counts, transfer type, cause and error that
			// onImagePushPhaseChanged reads.
			if (cursor.moveToFirst()) {
				ImagePushManager.Phase inPhase =
						ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));
				onImagePushPhaseChanged(inPhase, cursor);
			}
			else {
				Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished("+ loader.getId()+ ")");
			}
			
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset (Loader<Cursor> loader) {
		// Only the look-in cursor is held by the adapter; the other cursors are read only inside
		// onLoadFinished.
		if (loader.getId() == LOADER_ID_LOOKIN) {
			SimpleCursorAdapter sca = (SimpleCursorAdapter)mGridView.getAdapter();
			sca.swapCursor(null);
		}
	}

    /*==============================================================
     *==============================================================
     * InsertCompletionHandler
     *==============================================================
     *============================================================*/
	@Override
	public void onInserted (int rest, int length) {
		// While the list is still empty the message and bar show fetch progress, for example rest
		// 3 of length 10 sets the bar to 3 of 10; a length of 0 means there is nothing to fetch,
		// so the preparing state is cleared instead.
		if (length > 0) {
			final View emptyView = mGridView.getEmptyView();
			final TextView emptyMessage = (TextView)emptyView.findViewById(R.id.emptyMessage);
			emptyMessage.setText(String.format(getString(R.string.preparing_x_x_), rest, length));
			final ProgressBar progressBar = (ProgressBar)emptyView.findViewById(R.id.progressBar);
			progressBar.setMax(length);
			progressBar.setProgress(rest);
		}
		else {
			setupEmptyViewWhenNoImages();
		}
	}
	
	/** 画像がない場合のempty viewの状態を設定する．
	 * メッセージを消してプログレスバーを非表示にする． */
	private void setupEmptyViewWhenNoImages() {
		// Also called from requestGetList whenever a request has no rows to ask for.
		final View emptyView = mGridView.getEmptyView();
		final TextView emptyMessage = (TextView)emptyView.findViewById(R.id.emptyMessage);
		emptyMessage.setText("");
		final ProgressBar progressBar = (ProgressBar)emptyView.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
	}
	
    /*==============================================================
     *==============================================================
     * IMAGE PUSH
     *==============================================================
     *============================================================*/
	private void onImagePushPhaseChanged (final ImagePushManager.Phase inPhase, Cursor cursor) {
		// The count in copying is stored so the next per-image cursor load can find the row in
		// flight.
		final int columnIndexOfNumInCopying = cursor.getColumnIndex("num_in_copying");
		final int columnIndexOfNumToReceive = cursor.getColumnIndex("num_to_receive");
		final int inNumOfImagesInCopying = cursor.getInt(columnIndexOfNumInCopying);
		final int inNumToReceive = cursor.getInt(columnIndexOfNumToReceive);
		
		mNumOfImagesInCopying = inNumOfImagesInCopying;
		
		final String inTransferType = cursor.getString(cursor.getColumnIndex("transfer_type"));
		
		final ImagePushTransferType theTransferType;
		theTransferType = ImagePushTransferType.fromString(inTransferType);
		final int theTitleResID;
		final String messageForHud;
		final int messageResId;
		final boolean hasProgress;
		// Delete and protect show count progress from this row; copy and saved leave progress to
		// the per-byte updates in onImagePushEachImagePhaseChanged.
		switch (theTransferType) {
		case DELETE:
			theTitleResID = R.string.image_deletion_in_progress;
			messageResId = R.string.fmt_image_deleteing;
			hasProgress = true;
			break;
		case PROTECT:
			theTitleResID = R.string.image_protection_in_progress;
			messageResId = R.string.fmt_image_protecting;
			hasProgress = true;
			break;
		case SAVED:
			theTitleResID = R.string.receiving_images;
			messageResId = R.string.fmt_image_push_save;
			hasProgress = false;
			break;
		case COPY:
		default:
			theTitleResID = R.string.receiving_images;
			messageResId = R.string.fmt_image_push_copying;
			hasProgress = false;
			break;
		}
		// The format receives the count in copying and the count to receive, for example 3 and 10.
		messageForHud =
			String.format(getString(messageResId),
			              inNumOfImagesInCopying,
			              inNumToReceive);
		final String theMessage = messageForHud;
		
		/* Runnable 内で使う値は予め cursor から取得しておく */
		int columnIndexOfCause = cursor.getColumnIndex("cancelled");
		int columnIndexOfGeoSaved = cursor.getColumnIndex("is_exists_files_geo_tag_saved");
		int columnIndexOfError = cursor.getColumnIndex("error_code");
		final ImagePushManager.Error theError = ImagePushManager.Error.fromInt(cursor.getInt(columnIndexOfError));
		final Cause theCause = Cause.fromInt(cursor.getInt(columnIndexOfCause));
		// The geo-tag flag is stored as the integer 1 for true.
		final boolean isExistsFilesGeoTagSaved = (1 == cursor.getInt(columnIndexOfGeoSaved));
		
		// Every phase other than COMPLETE shows the HUD, and showCopyingHud builds it only once
		// per transfer.
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				if (inPhase == ImagePushManager.Phase.COMPLETE) {
					if (theError.equals(ImagePushManager.Error.IMAGE_NO_DATE)) {
						/* 画像登録エラー */
						dismissCopyingHud();
						showOperationErrorAlert(false);
						return;
					}
					/* 動画がある場合、 トランスコード完了まで待つ． */
					mImagePushCompletedTask = new AsyncTask<Void, Integer, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// A cancelled transfer, or one with no video to transcode, returns at
							// once, so onPostExecute reports completion without waiting.
							if (theCause.isCanceled()) {
								return null;
							}
							if (isNeedTranscode() == false) {
								return null;
							}
							// Set on the worker thread; onTranscodeProgress reads it to switch the
							// HUD to the transcode message.
							mIsWaitingImagePushCompleted = true;
							/* 開始待ち */
							if (mIsVideo) {
								while (isTranscoding() == false &&
								       isTranscodingEndOrFail() == false && isCancelled() == false) {
									ThreadUtil.sleep(250);		
								}
							}
							/* 終了待ち */
							while (isTranscoding() && isCancelled() == false) {
								ThreadUtil.sleep(1000);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							// onPostExecute runs on the main thread, so the completion UI can be
							// shown directly from here.
							mIsWaitingImagePushCompleted = false;
							onImagePushCompleted(theTransferType, theCause, isExistsFilesGeoTagSaved);
						}
					}.execute();
					return;
				}
				showCopyingHud(theTitleResID, theMessage);
			}
		});
				
		// On the first phase row the posted runnable has not built the HUD yet, so these calls do
		// nothing and the HUD is created with this message instead; later rows update the existing
		// HUD.
		final boolean isSetProgress = hasProgress;
		setMessageForCopyingHud(messageForHud);
		if (isSetProgress) {
			// Count progress becomes a percentage, for example 3 of 10 gives 30.
			setProgressForCopyingHud(inNumOfImagesInCopying, inNumToReceive);
		}
	}
	
	private void onImagePushEachImagePhaseChanged (ImagePushManager.Phase phase, Cursor cursor) {
		if (mFileInfos == null) {
			return; // 削除／保護の場合は mFileInfos が null
		}
		final int lengthColumnIndex = cursor.getColumnIndex("length");
		// The length column is looked up by name, and a row without it (index -1) is skipped.
		if (lengthColumnIndex != -1) {
			final long length = cursor.getLong(lengthColumnIndex);
			final long totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
			// Bytes of the files before this row: with sizes 100, 200 and 300 and the cursor at
			// position 2, this is 300.
			final long allAccumulatedLength = totalBytesToIndex(cursor.getPosition());
			final long allTotalLength = totalBytesToCopy();
			// Adds the current file's transferred length to the earlier files' bytes, for example
			// 300 + 50 = 350 of 600; if total_length is 0 the float quotient is NaN, which casts
			// to 0.
			long progressLength = allAccumulatedLength + (long)( (float) length*totalLength/totalLength );
			setProgressForCopyingHud(progressLength, allTotalLength);
			final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
			// Follows the mime type of the latest row and decides whether the completion task
			// waits for transcoding.
			mIsVideo = MediaStoreUtil.isVideoType(mimeType);
		}
	}
	
	private void onImagePushCompleted (
			final ImagePushTransferType type,
			final Cause cause,
			final boolean isExistsFilesGeoTagSaved) {
		Log.v(TAG, "onImagePushCompleted("+type+", "+cause+", "+ isExistsFilesGeoTagSaved + ")");
		
		// The HUD is dismissed first, so from here on MyCameraLostReceiver no longer holds back
		// its default finish.
		dismissCopyingHud();
		
		// Delete clears the push status here; a completed copy clears it in the prepared callback,
		// and any cancelled transfer clears it in the else branch.
		if (type == ImagePushTransferType.DELETE) {
			mCameraManager.clearImagePushStatus();
		}
		
		if (mCopyCompletionHandler != null) {
			mCopyCompletionHandler.onCompleted();
		}
		
		// Only a COPY that was not cancelled gets a result UI; other types end after the
		// completion handler.
		if (! cause.isCanceled()) {
			switch (type) {
			case COPY:
				PostReceiveActionPanel.Helper.prepareItems(getContentResolver(), this,
				        new PostReceiveActionPanel.ItemsPreparedHandler() {
					@Override
					public void onItemsPrepared(
					        List<PostReceiveActionPanel.Image> inImages) {
						// A golf camera gets a count alert, the biz app a generic completion
						// alert, and every other case the post-receive action panel.
						if (mCameraManager.isGolfCamera()) {
							AlertUtil.warningAlert(
									MultiViewActivity.this,
									getString(R.string.copy_to_smartphone),
									String.format(
											getString(
													R.string.fmt_image_push_complete),
											inImages.size()),
									null);
						} else
						if (mApplicationContext.isBizApp()) {
							AlertUtil.infoAlert(MultiViewActivity.this,
									R.string.transfer_complete,
									R.string.transfer_complete);
						} else {
							showActionPanel(inImages, isExistsFilesGeoTagSaved);
						}
						mCameraManager.clearImagePushStatus();
					}
				});
				break;
			default:
				break;
			}
		}
		else {
			// A cancel that the camera stopped shows a warning that finishes the screen on OK;
			// other cancels end without a message.
			if (cause.isStopByCamera()) {
				showOperationCancelledAlert(true);
			}
			mCameraManager.clearImagePushStatus();
		}
	}
	
	private void showActionPanel (List<PostReceiveActionPanel.Image> inImages, boolean isExistsFilesGeoTagSaved) {
		final List<PostReceiveActionPanel.Image> images = inImages;
		final boolean isGeoTagSaved = isExistsFilesGeoTagSaved;
		
		// The panel is built on the UI thread, whichever thread delivered the prepared items.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActionPanel = new  PostReceiveActionPanel(images, MultiViewActivity.this, false);
				mActionPanel.show(isGeoTagSaved, new PostReceiveActionPanel.ActionSelectedListener() {
                    @Override
                    public void onActionSelected(PostReceiveActionPanel.ActionType inType) {
                    	// The scene and SNS actions turn the camera's Wi-Fi off, and wifiOff then
                    	// finishes this screen; other actions keep the connection up.
                    	switch (inType) {
                    	case SHARE_BY_SCENE:
                    	case PREVIEW_BY_SCENE:
                    	case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                    	case SEND_TO_SNS:
                    		wifiOff();
                    	default:
                    		break;
                    	}
                    }
				});
            }
            
        });
	}

	private void showOperationCancelledAlert (final boolean isFinishActivity) {
		// Posted to the main looper so it can be called from any thread; isFinishActivity decides
		// whether OK also closes the screen.
		HandlerUtil.postOnMainLooper(new Runnable() {

			@Override
			public void run() {
				AlertUtil.warningAlert(MultiViewActivity.this, 
						R.string.error,
						R.string.operation_cancelled, 
						new DialogInterface.OnClickListener() {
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
	
	private void showOperationErrorAlert (final boolean isFinishActivity) {
		// Used for the IMAGE_NO_DATE error at completion, with false, so the screen stays open
		// after OK.
		HandlerUtil.postOnMainLooper(new Runnable() {

			@Override
			public void run() {
				AlertUtil.warningAlert(MultiViewActivity.this, R.string.error,
						R.string.cannot_regist_image,
						new DialogInterface.OnClickListener() {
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
	
	private void wifiOff () {
		// finish runs on completion whatever the response or error.
		mCameraManager.wifiOff(new CameraManager.CompletionHandler() {
			@Override
			public void onCompletion (CameraManager inManager,
			                          HttpURLConnectionResponse inResponse,
			                          JSONObject inData,
			                          Exception inError) {
				finish();
			}
		});
	}

	private void showCopyingHud (int inTitleResID, String inMessage) {
		// Created once per transfer; later phases only update it, and dismissCopyingHud resets the
		// field so the next transfer builds a new HUD.
		if (mCopyingHud == null) {
			mCopyingHud = CopyingHudFragment.newInstance()
						.setTitle(inTitleResID)
						.setMessage(inMessage)
						.show(this);
			mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
				@Override
				public void onCancelButton (CopyingHudFragment inFragment) {
					// The cancel button only asks the manager to cancel; the HUD is not dismissed
					// here.
					mCameraManager.cancelImagePush();
				}
			});
		}
	}
	
	private void setMessageForCopyingHud (String inMessage) {
		if (mCopyingHud != null) {
			mCopyingHud.setMessageAfterShow(inMessage);
		}
	}
	
	private void setProgressForCopyingHud (long inValue, long inAllValue) {
		if (mCopyingHud != null) {
			// Converts to a percentage, for example 350 of 600 gives about 58.3.
			mCopyingHud.setProgress( ((float)inValue)/inAllValue*100 );
		}
	}
	
	private void dismissCopyingHud () {
		if (mCopyingHud != null) {
			mCopyingHud.dismiss();
			mCopyingHud = null;
		}
	}
	
	private boolean isVisibleCopyingHud () {
		// A non-null HUD marks a transfer in progress for MyCameraLostReceiver.
		return (mCopyingHud != null);
	}

	/*==============================================================
	 *  ToolBar
	 *=============================================================*/
	private class MultiChoiceModeListenerCallback implements AbsListView.MultiChoiceModeListener {
		/**
		 * The open action mode, kept so tool bar taps can run its menu items; null outside action
		 * mode.
		 */
		private ActionMode mActionMode;
		
		@Override
		public boolean onCreateActionMode (ActionMode actionMode, Menu menu) {
			actionMode.setTitle(R.string.select_item);
			setSubtitle(actionMode, 0);
			mActionMode = actionMode;
			// The menu depends on whether the camera supports delete and protect from the browser,
			// matching the tool bar that setupToolBar built.
			actionMode.getMenuInflater().inflate(
					mCameraManager.hasDeleteAndProtectAtBrowser()
					?	R.menu.menu_multi_view_in_action_mode_has_delete_and_protect
					:	R.menu.menu_multi_view_in_action_mode,
					menu);
			setIsActionMode(true);
			setVisibilityForTabBarArea(false);
			// The tool bar stays disabled until onPrepareActionMode sees at least one checked
			// cell.
			setEnabledForToolBar(false);
			return true;
		}

		@Override
		public boolean onActionItemClicked (final ActionMode actionMode, MenuItem menuItem) {
			final int itemId = menuItem.getItemId();
			switch (itemId) {
			// Each item passes the checked rows and a handler that closes the action mode once
			// onImagePushCompleted runs; delete also reloads the grid because rows were removed.
			case R.id.copy_image:
				copyImage(getCheckedFileInfos(),
						new CopyCompletionHandler() {
							@Override
							public void onCompleted() {
								actionMode.finish();
								setEnabledForToolBar(false);
							}
				});
				break;
			case R.id.delete_image:
				// Delete asks for confirmation first, and the checked rows are read when OK is
				// pressed, not when the menu item was tapped.
				AlertUtil.showAlert(MultiViewActivity.this, 0, R.string.delete_image_ttile, R.string.delete_image_message, R.string.ok, R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteImage(getCheckedFileInfos(),
										new CopyCompletionHandler() {
											@Override
											public void onCompleted() {
												actionMode.finish();
												reloadAll();
												setEnabledForToolBar(false);
											}
								});
							}
						});
				break;
			case R.id.protect_image:
				protectImage(getCheckedFileInfos(),
						new CopyCompletionHandler() {
							@Override
							public void onCompleted() {
								actionMode.finish();
								setEnabledForToolBar(false);
							}
				});
				break;
			default:
				Log.w(TAG, "Unknown menu item: " + menuItem.getTitle());
				return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode (ActionMode actionMode) {
			// Ending the modal action mode also clears the grid's checks, and the tab bar comes
			// back.
			setIsActionMode(false);
			setVisibilityForTabBarArea(true);
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode (ActionMode actionMode, Menu menu) {
			// Copy, delete and protect are enabled only while at least one cell is checked;
			// invalidate in onItemCheckedStateChanged runs this again after each change.
			boolean isEnabled = (mGridView.getCheckedItemCount() > 0);
			
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				final int itemId = item.getItemId();
				switch (itemId) {
				case R.id.copy_image:
				case R.id.delete_image:
				case R.id.protect_image:
					item.setEnabled(isEnabled);
					break;
				default:
					break;
				}
			}
			setEnabledForToolBar(isEnabled);
			return true;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode actionMode,
												int position,
												long id,
												boolean checked) {
			// Caps the selection at ITEM_MAX_SELECT_COUNT: checking a 101st cell unchecks it
			// again, which calls this method once more with the count back at 100 and refreshes
			// the subtitle.
			if (mGridView.getCheckedItemCount() <= ITEM_MAX_SELECT_COUNT) {
				setSubtitle(actionMode, mGridView.getCheckedItemCount());
				actionMode.invalidate();
			}
			else {
				mGridView.setItemChecked(position, false);
			}
		}
		
		/* ==============================================================
		 * Helper */
		private void setSubtitle (ActionMode actionMode, int inCount) {
			// Zero shows the select prompt; any other count is formatted into the subtitle, for
			// example 5.
			if (inCount == 0) {
				actionMode.setSubtitle(R.string.select_item);
			}
			else {
				actionMode.setSubtitle(String.format( getString( R.string.xx_item_selected), inCount));
			}
		}
		
		private List<ImageFileInfo> getCheckedFileInfos () {
			List<ImageFileInfo> infos = new ArrayList<ImageFileInfo>();
			SparseBooleanArray checkedItemPositions = mGridView.getCheckedItemPositions();
			// Positions whose value has gone back to false can stay in the array after unchecking,
			// so each one is tested; keys come in ascending position order.
			for (int i = 0; i < checkedItemPositions.size(); i++) {
				final int position = checkedItemPositions.keyAt(i);
				if (checkedItemPositions.get(position)) {
					// The adapter returns its cursor moved to this position, so an ImageFileInfo
					// is built from the row at once, before the cursor moves on.
					Cursor cursor = (Cursor)mGridView.getItemAtPosition(position);
					if (cursor != null) {
						ImageFileInfo imageFileInfo = new ImageFileInfo(cursor);
						infos.add(imageFileInfo);
					}
				}
			}
			return infos;
		}
		
		public void performClickForActionItem (int resId) {
			// Without an open action mode, tool bar taps are ignored.
			if (mActionMode != null) {
				mMultiChoiceModeListenerCallback
				.onActionItemClicked(mActionMode,
						mActionMode.getMenu().findItem(resId));
			}
		}
	}

	private void changeAppMode () {
		
		// Look-in is stopped first, with false where onPause passes true, before the camera is
		// asked to switch to live view.
		if (mCameraManager != null) {
			mCameraManager.stopLookIn(false);
		}
		
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d04_8);
		mCameraManager.changeAppMode(AppMode.LIVEVIEW, new CameraManager.CompletionHandler() {
			@Override
			public void onCompletion (CameraManager inManager,
			                          HttpURLConnectionResponse inResponse,
			                          JSONObject inData,
			                          Exception inError) {
				// On a good response with data, this listens for connection-phase broadcasts and
				// reconnects, and receiveConnectionSeqenceMessage then opens remote capture; on
				// any other response nothing else happens and look-in stays stopped.
				if (HttpURLConnectionResponse.isOK(inResponse) &&
				    inData != null) {
					/* ConnectionSeqenceReceiver を登録して接続を開始 */
					mConnectionSeqenceReceiver.register(inManager.getContext());
					mCameraManager.startConnect(AppMode.NONE);
				}
			}
		});
	}
	
	private void startRemoteCaptureActivity() {
		/* onPause で切断しないようにする */
		mNeedDisconnect = false;
		// The same camera address is passed on to the remote capture screen.
		Intent intent = new Intent(this, RemoteCaptureActivity.class);
		intent.putExtra(EXTRA_ADDRESS,
						mCameraManager.getCameraAddressInfo());
		startActivityForResult(intent, REQUEST_CODE_LIVE_VIEW);
	}
	
	private void showSingleViewActivit (int selectedItemNo) {
		
		/* onPause で切断しないようにする */
		mNeedDisconnect = false;
		
		Intent intent = new Intent(MultiViewActivity.this, SingleViewActivity.class);
		// Passes the tapped position, the grid count and the camera address; the single view's
		// Operation result comes back through onActivityResult.
		intent.putExtra("SELECTED_ITEM_NO", selectedItemNo);
		intent.putExtra("COUNT", mGridView.getCount());
		intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		startActivityForResult(intent, REQUEST_CODE_SINGLE_VIEW);
	}

	 
	/*==============================================================
	 *==============================================================
	 * ACTION MODE
	 *==============================================================
	 *============================================================*/
	private boolean getIsActionMode () {
		return mIsActionMode;
	}
	private void setIsActionMode (boolean inFlag) {
		mIsActionMode = inFlag;
	}

	/*==============================================================
	 *==============================================================
	 * RELOAD
	 *==============================================================
	 *============================================================*/
	private void reloadVisibleArea () {
		// For example first 8 and last 19 give a length of 12; with no child views the length is
		// forced to 0, which resets the empty view instead of fetching.
		final int start = mGridView.getFirstVisiblePosition();
		final int length = mGridView.getLastVisiblePosition() - start + 1;
		requestGetList(start,
		               (mGridView.getChildCount() == 0) ? 0 : length);
	}
	
	private void reloadAll () {
		final int start = mGridView.getFirstVisiblePosition();
		// Requests from the first visible row to the end of the list, for example 50 in total with
		// first 8 gives 42 rows.
		final int length = mCameraManager.getLookInManager().getTotal() - start;
		requestGetList(start, length);
	}
	
	private void requestGetList (int inPosition, int inNumberOfRequestItems) {
		// Counts of zero or less never reach the manager; they reset the empty view instead.
		if (inNumberOfRequestItems > 0) {
			if (mCameraManager != null) {
				mCameraManager.requestGetList(inPosition, inNumberOfRequestItems);
			}
		}
		else {
			Log.i(TAG, "requestGetList(pos: " + inPosition + ", num: " + inNumberOfRequestItems + ")");
			setupEmptyViewWhenNoImages();
		}
	}
		
	/*==============================================================
	 *==============================================================
	 * コピー
	 *==============================================================
	 *============================================================*/
	private void copyImage (List<ImageFileInfo> inFileInfos, CopyCompletionHandler completion) {
		// The map is cleared under the same lock as the transcode callbacks, so the completion
		// wait sees only this copy's files.
		synchronized (this) { mTranscodeStatusDict.clear(); }
		// The order and sizes of this list drive byte progress, indexed by the per-image cursor
		// position.
		mFileInfos = inFileInfos;
		// Reset so per-image loads that arrive before the first phase row find no row.
		mNumOfImagesInCopying = 0;
		mCopyCompletionHandler = completion;
		if (mCameraManager != null) {
			mCameraManager.startCopyImage(ImagePushManager.Client.MULTI_OR_SINGLE_VIEW, inFileInfos);
		}
	}

	private void deleteImage (List<ImageFileInfo> inFileInfos, CopyCompletionHandler completion) {
		// A null list turns off per-byte progress, so delete and protect rely on count progress
		// from the phase row.
		mFileInfos = null;
		mCopyCompletionHandler = completion;
		if (mCameraManager != null) {
			mCameraManager.startDeleteImage(inFileInfos);
		}
	}
	
	private void protectImage (List<ImageFileInfo> inFileInfos, CopyCompletionHandler completion) {
		mFileInfos = null;
		mCopyCompletionHandler = completion;
		if (mCameraManager != null) {
			mCameraManager.startProtectImage(inFileInfos);
		}
	}
	
	private long totalBytesToCopy () {
		// Sum of all selected sizes, for example 100 + 200 + 300 = 600; 0 when no copy list is
		// set.
		long totalLength = 0;
		if (mFileInfos != null) {
			for (ImageFileInfo fileInfo: mFileInfos) {
				totalLength += fileInfo.getSize();
			}
		}
		return totalLength;
	}
	
	private long totalBytesToIndex (int inIndex) {
		// Sums the sizes of entries before inIndex; 0 for index 0 or a null list.
		long totalLength = 0;
		if (mFileInfos != null && (inIndex) > 0) {
			for (int i = 0; i < (inIndex) ; i++) {
				totalLength += mFileInfos.get(i).getSize();
			}
		}
		return totalLength;
	}

    /** チェック状態を持つ RelativeLayout．
     * チェック時に checkIcon を表示する．
     */
    public static class CheckableLayout extends RelativeLayout implements Checkable {
        /**
         * Checked state that the grid sets through setChecked in multiple choice mode.
         */
        private boolean mChecked;

        public CheckableLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        public CheckableLayout (Context context) {
    		super(context);
    	}

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void setChecked(boolean checked) {
        	// The icon changes only on a real change; findViewById searches this cell's own
        	// children, so each cell drives its own icon.
        	if (mChecked != checked) {
	        	mChecked = checked;
	        	View checkIcon = findViewById(R.id.checkIcon);
	            if (checkIcon != null) {
	            	checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
	            }
        	}
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }
    }

	/* ==============================================================
	 * 
	 * ConnectionSeqenceReceiver
	 */

	private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive (Context inContext, final Intent inIntent) {
			// filter() lets only PHASE actions through; the message defaults to 0, which
			// receiveConnectionSeqenceMessage ignores.
			final String action = inIntent.getAction();
			switch (action) {
			case "PHASE":
				final int theMessage = inIntent.getIntExtra("MESSAGE",
				                                            0);
				// Handled on the main looper, because it starts an activity and finishes this one.
				HandlerUtil.postOnMainLooper(new Runnable() {
					@Override
					public void run() {
						receiveConnectionSeqenceMessage(theMessage, inIntent);
					}
				});
				break;
			}
		}
		
		@Override
		public IntentFilter filter() {
			return new IntentFilter("PHASE");
		}
	}
	
	private void receiveConnectionSeqenceMessage (int inMessage, Intent inIntent) {
		// Acts on one message value only; for it the MODE extra decides: LIVE opens remote capture
		// and closes this screen, and any other mode is logged.
		switch (inMessage) {
		case 5:
			ConnectedCameraAppMode mode =
				(ConnectedCameraAppMode)
				inIntent.getSerializableExtra("MODE");
			
			switch (mode) {
			case LIVE:
				// startRemoteCaptureActivity clears mNeedDisconnect before finish, so the
				// resulting onPause keeps the camera connected for the new screen.
				startRemoteCaptureActivity();
				finish();
				break;
			default:
				Log.w(TAG, "Illegal mode " +
				                "\"" + mode.getString() + "\"" +
				           " in changing to remote capture activity");
				break;
			}
			break;
		default:
			break;
		}
	}
	/* ==============================================================
	 * End of ConnectionSeqenceReceiver
	 */

	/** 縦位置の画像の場合に引数で指定された角度ぶん回転した Bitmap を返す　*/
	private Bitmap bitmapWithOrientation (Bitmap inBitmap, ImageOrientation inOrientation) {
		Bitmap outBitmap;
		// HORIZONTAL returns the input as is; ROTATE_90 turns it 90 degrees clockwise, so a
		// 160x120 thumbnail becomes 120x160, and an orientation matching none of the three
		// rotations goes through createBitmap with an identity matrix.
		if (inOrientation == ImageOrientation.HORIZONTAL) {
			outBitmap = inBitmap;
		}
		else {
			/* Create new Bitmap matrix */
			Matrix matrix = new Matrix();
			float rotate =
					inOrientation == ImageOrientation.ROTATE_90 ?    90.0f :
					inOrientation == ImageOrientation.ROTATE_180 ? 180.0f :
					inOrientation == ImageOrientation.ROTATE_270 ? 270.0f : 0;
			if (rotate > 0.0f) {
				matrix.postRotate(rotate);
			}
			// Filtering is on, so rotated pixels are smoothed.
			outBitmap = Bitmap.createBitmap(inBitmap,
			                                0,
			                                0,
			                                inBitmap.getWidth(),
			                                inBitmap.getHeight(),
			                                matrix,
			                                true);
		}
		return outBitmap;
	}
	
	/** カメラとの接続が失われた際に画面を終了するレシーバ */
	private class MyCameraLostReceiver extends CameraLostReceiver {
		public MyCameraLostReceiver (Activity inActivity) {
			super(inActivity);
		}
		
		@Override
		protected void finishActivity (boolean inFromLocal) {
			// mActivity is the activity given to the constructor, which is always this
			// MultiViewActivity.
			MultiViewActivity activity = (MultiViewActivity)mActivity;
			// A loss reported with inFromLocal false still takes the default path, even while a
			// transfer is running.
			if (inFromLocal && activity.isVisibleCopyingHud()) {
				/* 転送中である場合，マニュアルでハンドリングを行っているため
				 * super (デフォルト処理) を行わない */
			}
			else {
				super.finishActivity(inFromLocal);
			}
		}
	}

	/* ==============================================================
	 * 
	 * SCROLL STATE
	 * 
	 */
	private void scrolToVisible (final int inPosition) {
		// Posted so the scroll runs after onCreate has returned and the grid has its adapter.
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Will smoothScrollToPosition(" + inPosition + ")");
				mGridView.smoothScrollToPosition(inPosition);
			}
		});
	}

	/*-----------------------------------------------------------
	 * 	 ACTION BAR
	 *-----------------------------------------------------------*/
	private void setVisibilityForTabBarArea (boolean inFlag) {
		// Only the golf and biz variants swap bars; the grid is anchored above whichever bar is
		// showing, for example inFlag false hides the tab bar, shows the tool bar and puts the
		// grid above it.
		if (mApplicationContext.isGolfApp() || mApplicationContext.isBizApp()) {
			setVisibilityForToolBar(! inFlag);
			setVisibilityForTabBar(inFlag);
			RelativeLayout.LayoutParams layoutParams =
					(RelativeLayout.LayoutParams) mGridView.getLayoutParams();
			layoutParams.removeRule(RelativeLayout.ABOVE);
			layoutParams.addRule(RelativeLayout.ABOVE,
				inFlag ? R.id.tabBar : R.id.buttonPhoneCopy);
			mGridView.setLayoutParams(layoutParams);
		}
	}

	private void setVisibilityForTabBar (boolean inFlag) {
		final LinearLayout tabBar = (LinearLayout)findViewById(R.id.tabBar);
		final ViewGroup.LayoutParams lp = tabBar.getLayoutParams();
		// The height is captured before it is first set to 0, so showing the bar restores the
		// layout value; height and visibility are both set so a hidden bar takes no space.
		if (mTabBarAreaOrignalHeight == 0) {
			mTabBarAreaOrignalHeight = lp.height;
		}
		lp.height = inFlag ? mTabBarAreaOrignalHeight : 0;
		tabBar.setLayoutParams(lp);
		tabBar.setVisibility(! inFlag ? View.GONE: View.VISIBLE);
	}
	
	private void setVisibilityForToolBar (boolean inFlag) {
		// The tool bar is the R.id.buttonPhoneCopy layout, the same view onClick handles as the
		// copy button.
		final LinearLayout toolBar = (LinearLayout)findViewById(R.id.buttonPhoneCopy);
		final ViewGroup.LayoutParams lp = toolBar.getLayoutParams();
		if (mToolBarAreaOrignalHeight == 0) {
			mToolBarAreaOrignalHeight = lp.height;
		}
		lp.height = inFlag ? mToolBarAreaOrignalHeight : 0;
		toolBar.setLayoutParams(lp);
		toolBar.setVisibility(! inFlag ? View.GONE: View.VISIBLE);
	}
	
	private void setEnabledForToolBar (boolean inFlag) {
		// Enables the three icon buttons when the camera supports delete and protect, otherwise
		// the single copy button and its label.
		if (mCameraManager.hasDeleteAndProtectAtBrowser()) {
			ImageView copy = (ImageView)findViewById(R.id.copyImageFromPhone);
			ImageView delete = (ImageView)findViewById(R.id.deleteImageOnPhone);
			ImageView protect = (ImageView)findViewById(R.id.protectImageOnPhone);
			copy.setEnabled(inFlag);
			delete.setEnabled(inFlag);
			protect.setEnabled(inFlag);
		}
		else {
			View view = (LinearLayout)findViewById(R.id.buttonPhoneCopy);
			TextView textView = (TextView)findViewById(R.id.textPhoneCopy);
			view.setEnabled(inFlag);
			textView.setEnabled(inFlag);
		}
	}
	
	private void setupToolBar () {
		LinearLayout buttonCopy = (LinearLayout)findViewById(R.id.buttonPhoneCopy);
		TextView textCopy = (TextView)findViewById(R.id.textPhoneCopy);
		ImageView copy = (ImageView)findViewById(R.id.copyImageFromPhone);
		ImageView delete = (ImageView)findViewById(R.id.deleteImageOnPhone);
		ImageView protect = (ImageView)findViewById(R.id.protectImageOnPhone);
		// One bar, two layouts: three icon buttons with spacers that start disabled, or one
		// labelled copy button; listeners are set on one set and cleared on the other, so only the
		// visible controls respond.
		if (mCameraManager.hasDeleteAndProtectAtBrowser()) {
			setVisibilityManipulateImageButtons(View.VISIBLE);
			buttonCopy.setOnClickListener(null);
			textCopy.setVisibility(View.GONE);
			textCopy.setText("");
			textCopy.setOnClickListener(null);
			copy.setOnClickListener(this);
			delete.setOnClickListener(this);
			protect.setOnClickListener(this);
			copy.setEnabled(false);
			delete.setEnabled(false);
			protect.setEnabled(false);
		}
		else {
			setVisibilityManipulateImageButtons(View.GONE);
			buttonCopy.setOnClickListener(this);
			copy.setVisibility(View.VISIBLE);
			textCopy.setVisibility(View.VISIBLE);
			textCopy.setText(R.string.copy_to_smartphone);
			copy.setOnClickListener(null);
			delete.setOnClickListener(null);
			protect.setOnClickListener(null);
		}
	}
	
	private void setVisibilityManipulateImageButtons (int /* View.VISIBLE / View.GONE */ inVisibility) {
		View flexSpace0 = (View)findViewById(R.id.flexibleSpace0);
		View flexSpace1 = (View)findViewById(R.id.flexibleSpace1);
		View flexSpace2 = (View)findViewById(R.id.flexibleSpace2);
		View flexSpace3 = (View)findViewById(R.id.flexibleSpace3);
		ImageView copy = (ImageView)findViewById(R.id.copyImageFromPhone);
		ImageView delete = (ImageView)findViewById(R.id.deleteImageOnPhone);
		ImageView protect = (ImageView)findViewById(R.id.protectImageOnPhone);
		// Spacers and icons alternate, so hiding them together leaves no gaps.
		flexSpace0.setVisibility(inVisibility);
		copy.setVisibility(inVisibility);
		flexSpace1.setVisibility(inVisibility);
		delete.setVisibility(inVisibility);
		flexSpace2.setVisibility(inVisibility);
		protect.setVisibility(inVisibility);
		flexSpace3.setVisibility(inVisibility);
	}
	
	
	/*==============================================================
	 * 
	 * トランスコード対応
	 * 
	 *============================================================*/
	private synchronized void onTranscodeStart (String inPath) {
		// The map is keyed by source path and synchronized, because the completion task polls it
		// from a worker thread.
		Log.v(TAG, "onTranscodeStart("+inPath+")");
		mTranscodeStatusDict.put(inPath, TranscodeStatus.TRANSCODING);
	}
	
	private void onTranscodeProgress (String inPath, double inProgress) {
		Log.v(TAG, "onTranscodeProgress("+inPath+", "+inProgress+")");
		// Progress changes the HUD only while the completion task is waiting, switching it to the
		// transcode message and spinner; the numeric value is only logged.
		if (mIsWaitingImagePushCompleted) {
			setMessageForCopyingHud(getString(R.string.transcode_progress_title));
			if (mCopyingHud != null) {
				mCopyingHud.setVisibilityForActivityIndicator(true);
			}
		}
	}
	
	private synchronized void onTranscodeComplete (String inPath, String inDstPath, long inDuration) {
		Log.v(TAG, "onTranscodeComplete("+inPath+", "+inDstPath+")");
		// A completed path no longer counts as TRANSCODING, so the end-wait can finish.
		mTranscodeStatusDict.put(inPath, TranscodeStatus.DID_TRANSCODE);
	}
	
	private synchronized void onTranscodeError (String inPath, String inError) {
		Log.w(TAG, "onTranscodeError("+inPath+", "+inError+")");
		// A failed path is recorded as DID_FAIL, so it no longer counts as TRANSCODING and the
		// end-wait can finish.
		mTranscodeStatusDict.put(inPath, TranscodeStatus.DID_FAIL);
	}
	
	private void startWatchTranscode () {
		mTranscodeWatchReceiver = new TranscodeWatchReceiver();
		// Registered against the application object; stopWatchTranscode unregisters it from the
		// same object.
		mTranscodeWatchReceiver.registerFormal(mApplicationContext);
	}
	
	private void stopWatchTranscode () {
		if (mTranscodeWatchReceiver != null) {
			mTranscodeWatchReceiver.unregisterFormal(mApplicationContext);
			mTranscodeWatchReceiver = null;
		}
	}
	
	private boolean isNeedTranscode () {
		// The golf variant never waits for transcoding; other variants wait only when the latest
		// pushed row was a video.
		return ((mApplicationContext.isGolfApp() == false) && mIsVideo);
	}
	
	private synchronized boolean isTranscoding () {
		// True while any path is still marked TRANSCODING.
		return (mTranscodeStatusDict.containsValue(TranscodeStatus.TRANSCODING) == true);
	}
	
	private synchronized boolean isTranscodingEndOrFail () {
		// An empty map gives false; otherwise the result is true only if isEnd() is true for every
		// status, and the first false entry stops the scan.
		boolean outFlag = ! mTranscodeStatusDict.isEmpty();
		for (TranscodeStatus status : mTranscodeStatusDict.values()) {
			if (status.isEnd() == false) {
				outFlag = false;
				break ;
			}
		}
		return outFlag;
	}
	
	
	private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive (Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
			// This action carries a PATH and a MESSAGE of START, PROGRESS, ERROR or COMPLETE; any
			// other message is ignored.
			case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE":
				final String path = intent.getStringExtra("PATH");
				final String message = intent.getStringExtra("MESSAGE");
				switch (message) {
				case "START":
					onTranscodeStart(path);
					break;
				case "PROGRESS":
					double progress = intent.getDoubleExtra("PROGRESS", 0);
					onTranscodeProgress(path, progress);
					break;
				case "ERROR":
					String error = intent.getStringExtra("ERROR");
					onTranscodeError(path, error);
					break;
				case "COMPLETE":
					String dstPath = intent.getStringExtra("DST_PATH");
					long duration = intent.getLongExtra("DURATION", 0);
					onTranscodeComplete(path, dstPath, duration);
					break;
				}
				break;
			default:
				Log.w(TAG, "Unknown action: \"" + action + "\"");
				break;
			}
		}
		
		@Override
		public IntentFilter filter () {
			// The only action that onReceive handles.
			return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
		}
	}

	/** onActivityResult した際に，どの処理を行ったかわかるようにするためのキー */
	public enum Operation {
		/** Copy は onActivityResult で参照しない． */
		Copy,
		/**
		 * Delete is the only value that onActivityResult acts on.
		 */
		Delete,
		Protect;

	}
}
