/*
 * Shows camera pictures one per page in a swipeable pager and lets the user copy, delete or
 * protect the shown picture on the camera. Three cursor loaders feed it: the look-in table fills
 * the pager pages, the per-image push table drives the progress HUD, and the push phase table
 * decides when a transfer's HUD appears and when it ends. On COMPLETE an AsyncTask may poll the
 * volatile mTranscodeStatus, which a broadcast receiver updates, before onImagePushCompleted
 * closes the HUD and shows an alert or the action panel. The full-screen button opens a retained
 * dialog fragment that draws the current bitmap rotated and fitted with a matrix. A user-initiated
 * leave sets a flag, and the next resume stops camera work and returns to MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.LookInProvider;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.ImageOrientation;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONObject;

/**
 * 画像を単表示するアクティビティ。
 */
public class SingleViewActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
	private static final String TAG = "SingleViewActivity";

	/** 選択されたアイテムのID. */
	public static final String EXTRA_SELECTED_ITEM_NO = "SELECTED_ITEM_NO";
	/** 表示するアイテムの数. */
	public static final String EXTRA_COUNT = "COUNT";
	/** カメラのアドレス情報 */
	public static final String EXTRA_ADDRESS = "ADDRESS";

	/** LOOK IN画像情報群読み込み用のLoaderID. */
	private static final int LOADER_ID_LOOKIN = 0;
	/** 受信画像情報群読み込み用のLoaderID. */
	private static final int LOADER_ID_IMAGES = 1;
	/** 受信画像のPhase情報読み込み用のLoaderID. */
	private static final int LOADER_ID_PHASE = 2;
	/** 1リクエスト毎にリストで持ってくるアイテム数. */
	private static final int NUM_OF_ITEMS_PER_REQUEST = 10;
	/** 操作ボタンのマージン*/
	private static final int ICON_LAYOUT_MARGIN = 8;

	/** カメラマネージャ. */
	private CameraManager mCameraManager;
	/** ユーザー操作でアクティビティを離れたかを示す． */
	private boolean mShouldReturnTopActivity;
	/** アプリケーションコンテキスト. */
	private App mApplicationContext;
	/** ViewPager. */
	private ViewPager mViewPager;
	/** 表示するアイテム数. */
	private int mItemCount = 1;
	/** アクションパネルクラス. */
	private PostReceiveActionPanel mActionPanel;
	/** CameraLostReceiver. */
	private BroadcastReceiverWithFilter mCameraLostReceiver;
	/** 送信HUDフラグメント */
	private CopyingHudFragment mCopyingHud;
	/** 端末からのコピーボタン. */
	private LinearLayout mButtonPhoneCopy;
	/** 端末からのコピーテキスト. */
	private TextView mTextPhoneCopy;
	/** 端末から画像をコピーするボタン. */
	private ImageView mCopyImageFromPhone;
	/** 画像を削除するボタン. */
	private ImageView mDeleteImageOnPhone;
	/** 画像に対してプロテクトするボタン. */
	private ImageView mProtectImageOnPhone;
	/** プレビュー済みの{@link LookInProvider}位置. */
	private int mAlreadyRequestPreviewPosition = -1;

	/** 非同期で実行される動画VH軽減処理の状態
	 * @see TranscodeStatus
	 */
	private volatile TranscodeStatus mTranscodeStatus = TranscodeStatus.NO_NEED;

	/** 動画VH軽減処理の待ち受け */
	private BroadcastReceiverWithFilter mTranscodeWatchReceiver;

	/** イメージプッシュ完了後、動画VH軽減処理の完了を待ち受けているかのフラグ */
	private boolean mIsWaitingImagePushCompleted = false;
	/**
	 * Background wait started when the overall phase reaches COMPLETE. It is kept so onDestroy can
	 * cancel it, and its polling loops check isCancelled() on every pass.
	 */
	private AsyncTask<Void, Integer, Void> mImagePushCompletedTask;

	/** ウィンドウが表示されている領域。FullScreenImageViewの表示位置を決めるのに利用。 */
	private Rect mWindowVisibleDisplayFrame = new Rect();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_view);
		mApplicationContext = App.getApp(this);

		Log.i(TAG, "onCreate");
		getActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras the pager starts on page 0 with one page. mItemCount is set only here and
        // fixes the pager's page count for the activity's lifetime.
        int selectedPosition = 0;
        final Intent extras = getIntent();
        if (extras != null) {
            selectedPosition = extras.getIntExtra(SingleViewActivity.EXTRA_SELECTED_ITEM_NO, 0);
            mItemCount = extras.getIntExtra(SingleViewActivity.EXTRA_COUNT, 1);
            // mCameraManager stays null without an address. setupManipulateImageButtonsArea at the
            // end of onCreate and the button handlers call it directly, so the address extra is a
            // precondition.
            final CameraAddressInfo address = extras.getParcelableExtra(EXTRA_ADDRESS);
            if (address != null) {
            	mCameraManager = App.getApp(this).cameraManagerFromAddress(address);
            }
        }

        mCameraLostReceiver = new MyCameraLostReceiver(this);

		mButtonPhoneCopy = (LinearLayout) findViewById(R.id.buttonPhoneCopy);
		mTextPhoneCopy = (TextView) findViewById(R.id.textPhoneCopy);
		mCopyImageFromPhone = (ImageView) findViewById(R.id.copyImageFromPhone);
		mDeleteImageOnPhone = (ImageView) findViewById(R.id.deleteImageOnPhone);
		mProtectImageOnPhone = (ImageView) findViewById(R.id.protectImageOnPhone);

        // create the pager
        mViewPager = (ViewPager)findViewById(R.id.viewpager);
        // Keeps one page on each side alive. Pages outside that window go through destroyItem,
        // which drops their bitmaps.
        mViewPager.setOffscreenPageLimit(1);
        // The adapter has no cursor yet, so the first pages are inflated blank. They are filled
        // once the look-in loader delivers and swapCursor rebinds the current page.
        mViewPager.setAdapter(new MyPagerAdapter());
        mViewPager.setCurrentItem(selectedPosition);

        // create/init the loader
        getLoaderManager().initLoader(LOADER_ID_LOOKIN, null, this);
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
        // Starts in the non-manipulating state: on cameras with delete/protect the icon buttons
        // are enabled and the cancel text is hidden.
        setupManipulateImageButtonsArea(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set by onUserLeaveHint when the user left, for example with Home. On return, camera
		// remote capture and look-in are stopped and the task is cleared back to MainActivity
		// instead of staying on this screen.
		if (mShouldReturnTopActivity) {
			if (mCameraManager != null) {
				mCameraManager.stopRemoteCapture();
				mCameraManager.stopLookIn(true);
			}
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		Log.i(TAG, "onResume");
		// Registered here and unregistered in onPause, so camera-loss broadcasts are handled only
		// while this screen is in front.
		mCameraLostReceiver.register(this);
		// Paired with stopWatchTranscode in onPause under the same condition. While the receiver
		// is not registered, the onTranscode callbacks do not run, and only the image-phase loader
		// changes mTranscodeStatus.
		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			startWatchTranscode();
		}
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d05_1);
		// The screen stays on while this activity is resumed; onPause clears the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		mCameraLostReceiver.unregister(this);
		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			stopWatchTranscode();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// cancel(false) does not interrupt the worker. The polling loops see isCancelled() at
		// their next check and return, and AsyncTask then calls onCancelled instead of
		// onPostExecute, so no completion alert is shown.
		if (mImagePushCompletedTask != null) {
			mImagePushCompletedTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// The Up arrow enabled in onCreate only finishes this activity. Other items get the
		// default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

    	return ret;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Refreshed on every focus change. showFullScreenImageView passes this rectangle to the
		// dialog, which subtracts frame.top from the display height to size the image area.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(mWindowVisibleDisplayFrame);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.fullScreenButton: {
				// Full-screen reuses the bitmap already decoded into the current page. If that
				// page holds no BitmapDrawable yet, the bitmap is null and showFullScreenImageView
				// opens nothing.
				MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
				Bitmap bitmap = adapter.getCurrentPageBitmap();
				ImageOrientation orientation = adapter.getCurrentPageOrientation();
				showFullScreenImageView(bitmap, orientation);
				break;
			}
			// The copy row, its text and the copy icon all start a copy of the current item.
			// setupManipulateImageButtonsArea decides which of these views has this listener at a
			// given time.
			case R.id.buttonPhoneCopy:
			case R.id.textPhoneCopy:
			case R.id.copyImageFromPhone: {
				ImageFileInfo fileInfo = ((MyPagerAdapter) mViewPager.getAdapter()).getCurrentFileInfo();
				copyImage(fileInfo);
				break;
			}
			case R.id.deleteImageOnPhone:
				// Delete asks for confirmation first. The item is read inside the OK callback, so
				// it is the page shown when OK is tapped, not when the icon was pressed.
				AlertUtil.showAlert(this, 0, R.string.delete_image_ttile, R.string.delete_image_message,
						R.string.ok, android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ImageFileInfo fileInfo = ((MyPagerAdapter) mViewPager.getAdapter()).getCurrentFileInfo();
								deleteImage(fileInfo);
							}
						});
				break;
			case R.id.protectImageOnPhone: {
				ImageFileInfo fileInfo = ((MyPagerAdapter) mViewPager.getAdapter()).getCurrentFileInfo();
				protectImage(fileInfo);
				break;
			}
		}
	}

    /**
     * アクティビティが一旦終了する時に呼ばれ、「一旦終了」をフラグを立てる
     */
    @Override
    public void onUserLeaveHint() {
    	mShouldReturnTopActivity = true;
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// Look-in and image rows are sorted by ui_index, so a cursor position equals a pager
		// position. The phase table has no sort order because only its first row is read.
		switch(id) {
		case LOADER_ID_LOOKIN:
			loader = new CursorLoader(this, LookInProvider.LookInProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
			break;
		case LOADER_ID_IMAGES:
			loader = new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
			break;
		case LOADER_ID_PHASE:
			loader = new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// CursorLoader calls this on the main thread after the first load and again after each
		// content change of the provider, so each case can run many times per transfer.
		switch (loader.getId()) {
			case LOADER_ID_LOOKIN: {
				final MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
				adapter.swapCursor(cursor);
				break;
			}
			case LOADER_ID_IMAGES: {
				// Only the first row of the push table is read. An empty table is logged and
				// ignored, so the HUD progress and transcode status stay as they were.
				if (cursor.moveToFirst()) {
					final ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(
							cursor.getInt(cursor.getColumnIndex("phase")));
					onImagePushEachImagePhaseChanged(phase, cursor);
				} else {
					Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
				}
				break;
			}
			case LOADER_ID_PHASE: {
				// An empty phase table is logged and ignored, so neither the HUD nor completion
				// handling happens for that load.
				if (cursor.moveToFirst()) {
					final ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(
							cursor.getInt(cursor.getColumnIndex("phase")));
					onImagePushPhaseChanged(phase, cursor);
				} else {
					Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
				}
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the look-in cursor is kept, by the adapter, so only it must be released here. The
		// other two cursors are read during onLoadFinished and not held.
		switch (loader.getId()) {
		case LOADER_ID_LOOKIN:
			MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
			adapter.swapCursor(null);
			break;
		}
	}

	/** 受信処理の状態遷移に応じたイベント (全て) */
	private void onImagePushPhaseChanged(final ImagePushManager.Phase inPhase, final Cursor cursor) {
		// Columns are read now, while the loader's cursor is valid. The posted runnable runs
		// later, when the cursor may already be swapped out.
		final ImagePushTransferType theTransferType =
				ImagePushTransferType.fromString(cursor.getString(cursor.getColumnIndex("transfer_type")));
		final boolean isExistsFilesGeoTagSaved =
				1 == cursor.getInt(cursor.getColumnIndex("is_exists_files_geo_tag_saved"));
		final Cause theCause = Cause.fromInt(cursor.getInt(cursor.getColumnIndex("cancelled")));

		// Posting defers the HUD and AsyncTask work until after this loader callback returns. The
		// runnable then runs on the main thread.
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				// Every phase other than COMPLETE asks for the HUD, with title and message chosen
				// by transfer type. showCopyingHud does nothing while a HUD exists, so repeated
				// updates neither stack dialogs nor change the text.
				if (inPhase != ImagePushManager.Phase.COMPLETE) {
					MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
					ImageFileInfo imageName = adapter.getCurrentFileInfo();

					int title = R.string.receiving_images;
					int text = R.string.fmt_recent_image_copying;
					switch (theTransferType) {
						case COPY:
							break;
						case DELETE:
							title = R.string.image_deletion_in_progress;
							text = R.string.fmt_one_image_deleteing;
							break;
						case PROTECT:
							title = R.string.image_protection_in_progress;
							text = R.string.fmt_one_image_protecting;
							break;
					}

					showCopyingHud(title, String.format(getString(text), imageName.getName()));
				} else {
					// On COMPLETE the transcode wait runs off the main thread. For a cancelled
					// transfer, or when no transcode wait is needed, doInBackground returns at
					// once and onPostExecute follows immediately.
					mImagePushCompletedTask = new AsyncTask<Void, Integer, Void>() {
						@Override
						protected Void doInBackground(Void... voids) {
							if (theCause.isCanceled()) {
								return null;
							}
							// 動画VH軽減処理の待ち受け
							if (!isNeedTranscode()) {
								return null;
							}

							// While this flag is set, onTranscodeProgress switches the HUD to the
							// conversion message.
							mIsWaitingImagePushCompleted = true;
							// The first loop polls every 250 ms until isTranscoding() or isEnd()
							// holds. The second polls every 1 s while isTranscoding() holds. The
							// receiver's START, COMPLETE and ERROR broadcasts move the status
							// through these states.
							if (mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE) {
								while (!mTranscodeStatus.isTranscoding() && !mTranscodeStatus.isEnd() && !isCancelled()) {
									ThreadUtil.sleep(250);
								}
							}
							while (mTranscodeStatus.isTranscoding() && !isCancelled()) {
								ThreadUtil.sleep(1000);
							}

							return null;
						}

						@Override
						protected void onProgressUpdate(Integer... values) { }

						@Override
						protected void onPostExecute(Void aVoid) {
							// Runs on the main thread once the wait ends, clearing the flag before
							// the HUD is dismissed.
							mIsWaitingImagePushCompleted = false;
							onImagePushCompleted(theTransferType, theCause, isExistsFilesGeoTagSaved);
						}

					}.execute();
				}
			}
		});
	}

	/** 受信処理の状態遷移に応じたイベント (個別) */
	private void onImagePushEachImagePhaseChanged(ImagePushManager.Phase phase, final Cursor cursor) {
		// Rows without a length column carry no progress and leave mTranscodeStatus unchanged.
		final int lengthIndex = cursor.getColumnIndex("length");
		if (lengthIndex != -1) {
			final long position = cursor.getLong(lengthIndex);
			final long size = cursor.getLong(cursor.getColumnIndex("total_length"));
			// For example, length 2,500,000 of total_length 10,000,000 gives 2.5e6 / 1e7 × 100 =
			// 25 on the HUD.
			setProgressForCopyingHud(position, size);

			String id = cursor.getString(cursor.getColumnIndex("mime_type"));
			// Each progress row re-derives the status from its MIME type. A video row arms the
			// wait in the COMPLETE handler; any other row disarms it.
			mTranscodeStatus = MediaStoreUtil.isVideoType(id) ? TranscodeStatus.WILL_TRANSCODE : TranscodeStatus.NO_NEED;
		}
	}

	/** 受信処理が完了時のイベント */
	private void onImagePushCompleted(final ImagePushTransferType inTransferType,
									  final Cause theCause, final boolean isExistsFilesGeoTagSaved) {
		Log.v(TAG, "onImagePushCompleted("
				+ inTransferType + ", " + theCause + ", " + isExistsFilesGeoTagSaved + ")");

		// The HUD is closed for every outcome, before any alert or panel appears.
		dismissCopyingHud();

		// finish() does not return. A cancelled delete still reaches the cancel branch below, so
		// it may show the camera-stop alert and clear the status once more.
		if (inTransferType == ImagePushTransferType.DELETE) {
			mCameraManager.clearImagePushStatus();
			finish();
		}

		// Only an uncancelled copy gets a follow-up: a count alert on a golf camera, a plain alert
		// in the business app, otherwise the action panel. An uncancelled protect only has its HUD
		// dismissed here.
		if (!theCause.isCanceled()) {
			if (inTransferType == ImagePushTransferType.COPY) {
				PostReceiveActionPanel.Helper.prepareItems(getContentResolver(),
						this,
						new PostReceiveActionPanel.ItemsPreparedHandler() {
							@Override
							public void onItemsPrepared(List<PostReceiveActionPanel.Image> items) {
								if (mCameraManager.isGolfCamera()) {
									AlertUtil.warningAlert(SingleViewActivity.this,
											getString(R.string.copy_to_smartphone), String.format(
													getString(R.string.fmt_image_push_complete),
													items.size()), null);
								} else if (mApplicationContext.isBizApp()) {
									AlertUtil.infoAlert(SingleViewActivity.this, R.string.transfer_complete, R.string.transfer_complete);
								} else {
									showActionPanel(items, isExistsFilesGeoTagSaved);
								}

								// Cleared inside the callback, so the push status is reset only
								// after the received items have been prepared and the follow-up
								// chosen.
								mCameraManager.clearImagePushStatus();
							}
						}
				);
			}
		} else {
			// Only a stop started by the camera is reported, and dismissing that alert finishes
			// the activity. A cancel from the HUD's button just clears the status without an
			// alert.
			if (theCause.isStopByCamera()) {
				showOperationCancelledAlert(true);
			}
			mCameraManager.clearImagePushStatus();
		}
	}

	/**
	 * Copy, delete and protect each pass the single current item to the camera manager. The
	 * operation is recorded as the activity result when the request starts, not when the transfer
	 * completes.
	 */
	private void copyImage(ImageFileInfo imageName)  {
		mCameraManager.startCopyImage(ImagePushManager.Client.MULTI_OR_SINGLE_VIEW, Collections.singletonList(imageName));
		setResult(MultiViewActivity.Operation.Copy);
	}

	private void deleteImage(ImageFileInfo fileInfo)  {
		mCameraManager.startDeleteImage(Collections.singletonList(fileInfo));
		setResult(MultiViewActivity.Operation.Delete);
	}

	private void protectImage(ImageFileInfo fileInfo)  {
		mCameraManager.startProtectImage(Collections.singletonList(fileInfo));
		setResult(MultiViewActivity.Operation.Protect);
	}

	/**
	 * Wraps Activity.setResult with RESULT_OK and puts the operation under the OPERATION extra for
	 * the calling activity.
	 */
	private void setResult(MultiViewActivity.Operation operation) {
		Intent intent = new Intent();
		intent.putExtra("OPERATION", operation);
		this.setResult(RESULT_OK, intent);
	}

	// アクションパネルを表示する
	private void showActionPanel(final List<PostReceiveActionPanel.Image> inImages, final boolean isExistsFilesGeoTagSaved) {
		// runOnUiThread runs the block at once when already on the main thread; otherwise it posts
		// it there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActionPanel = new PostReceiveActionPanel(inImages, SingleViewActivity.this, false);
				mActionPanel.show(isExistsFilesGeoTagSaved, new PostReceiveActionPanel.ActionSelectedListener() {
					@Override
					public void onActionSelected(PostReceiveActionPanel.ActionType actionType) {
						// Actions that share the image or hand it to another app turn the camera's
						// Wi-Fi off, which also ends this screen. Other action types keep the
						// connection.
						switch (actionType) {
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

	private void showOperationCancelledAlert(final boolean isFinishActivity) {
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				AlertUtil.warningAlert(SingleViewActivity.this, R.string.error, R.string.operation_cancelled,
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

	private void wifiOff() {
		// The completion ignores the response and error arguments. Any outcome sets
		// RESULT_WIFI_OFF and finishes the activity.
		mCameraManager.wifiOff(new CameraManager.CompletionHandler() {
			@Override
			public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject responseJSON, Exception error) {
				setResult(MultiViewActivity.RESULT_WIFI_OFF);
				finish();
			}
		});
	}

	/**
	 * Returns true only when it creates a new HUD; while one exists, title and message stay as
	 * first set. The cancel button only asks the camera manager to cancel the push, and the HUD is
	 * closed later by the completion path.
	 */
	private boolean showCopyingHud(int title, String message) {
		if (mCopyingHud == null) {
			mCopyingHud = CopyingHudFragment.newInstance()
					.setTitle(title)
					.setMessage(message)
					.show(this);
			mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
				@Override
				public void onCancelButton(CopyingHudFragment dialog) {
					mCameraManager.cancelImagePush();
				}
			});
			return true;
		}
		return false;
	}

	private void setProgressForCopyingHud(long position, long lenght) {
		if (mCopyingHud != null) {
			mCopyingHud.setProgress(((float) position) / ((float) lenght) * 100.0f);
		}
	}

	private void dismissCopyingHud() {
		if (mCopyingHud != null) {
			mCopyingHud.dismiss();
			// Nulling the field lets the next transfer create a fresh HUD and makes
			// isVisibleCopyingHud return false.
			mCopyingHud = null;
		}
	}

	/** 動画軽減処理待ちを開始 */
	private void startWatchTranscode() {
		// A new receiver is made on each resume and registered with the application context.
		// stopWatchTranscode, called from onPause under the same condition, removes it.
		mTranscodeWatchReceiver = new TranscodeWatchReceiver();
		mTranscodeWatchReceiver.registerFormal(mApplicationContext);
	}

	/** 動画軽減処理待ちを停止 */
	private void stopWatchTranscode() {
		if (mTranscodeWatchReceiver != null) {
			mTranscodeWatchReceiver.unregisterFormal(mApplicationContext);
			mTranscodeWatchReceiver = null;
		}
	}

	/** 動画VH軽減処理の完了を待つ必要があるかどうか */
	private boolean isNeedTranscode() {
		// The golf app never waits. Otherwise the wait happens only when the status is exactly
		// WILL_TRANSCODE when the push completes.
		return !mApplicationContext.isGolfApp() && mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE;
	}

	/** VH軽減処理開始
	 * @param dstPath VH軽減処理中の動画のパス
	 */
	private void onTranscodeStart(String dstPath) {
		Log.v(TAG, "onTranscodeStart(" + dstPath + ")");
		mTranscodeStatus = TranscodeStatus.TRANSCODING;
	}

	/** VH軽減処理の進捗
	 * @param dstPath VH軽減処理中の動画のパス
	 * @param progress 進捗
	 */
	private void onTranscodeProgress(String dstPath, double progress) {
		Log.v(TAG, "onTranscodeProgress(" + dstPath + ", " + progress + ")");
		// The HUD changes only while the completion task is waiting and a HUD exists. It then
		// shows its activity indicator and the conversion message with the current item's name.
		if (mIsWaitingImagePushCompleted) {
			if (mCopyingHud != null) {
				mCopyingHud.setVisibilityForActivityIndicator(true);
				MyPagerAdapter adapter = (MyPagerAdapter) mViewPager.getAdapter();
				ImageFileInfo name = adapter.getCurrentFileInfo();
				mCopyingHud.setMessageAfterShow(String.format(
						getString(R.string.change_of_xx_in_progress), name.getName()));
			}
		}
	}

	/** VH軽減処理完了
	 * @param srcPath VH軽減処理中の動画のパス
	 * @param dstPath VH軽減処理後の動画のパス
	 * @param duration 軽減処理された動画の長さ
	 */
	private void onTranscodeComplete(String srcPath, String dstPath, long duration) {
		Log.v(TAG, "onTranscodeComplete(" + srcPath + ", " + dstPath + ")");
		mTranscodeStatus = TranscodeStatus.DID_TRANSCODE;
	}

	/** VH軽減処理動画処理 エラー
	 * @param srcPath VH軽減処理中の動画のパス
	 * @param error エラーメッセージ
	 */
	private void onTranscodeError(String srcPath, String error) {
		Log.w(TAG, "onTranscodeError(" + srcPath + ", " + error + ")");
		mTranscodeStatus = TranscodeStatus.DID_FAIL;
	}

	/** 動画軽減処理待ちのための受信 */
	private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the transcode action is in the filter. Within it, the MESSAGE extra selects the
			// callback, and MESSAGE values other than the four listed are ignored.
			String action = intent.getAction();
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE": {
					String srcPath = intent.getStringExtra("PATH");
					String message = intent.getStringExtra("MESSAGE");
					switch (message) {
						case "START":
							onTranscodeStart(srcPath);
							break;
						case "PROGRESS":
							double percentage = intent.getDoubleExtra("PROGRESS", 0.0);
							onTranscodeProgress(srcPath, percentage);
							break;
						case "ERROR":
							String error = intent.getStringExtra("ERROR");
							onTranscodeError(srcPath, error);
							break;
						case "COMPLETE":
							String dstPath = intent.getStringExtra("DST_PATH");
							long duration = intent.getLongExtra("DURATION", 0L);
							onTranscodeComplete(srcPath, dstPath, duration);
							break;
					}
					break;
				}
				default: {
					Log.w(TAG, "Unknown action: \"" + action + "\"");
					break;
				}
			}
		}

		@Override
		public IntentFilter filter() {
			return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
		}
	}

	/**
	 * Pages are views inflated from single_view_item and bound to cursor rows by position.
	 * mCurrentPage tracks the primary page and serves the getters and swapCursor.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		private Cursor mCursor;
		private View mCurrentPage;

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	Log.d(TAG, "instantiateItem(" + position + ")");
	    	final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        // inflate a new layout from our resources
	        final View layout = inflater.inflate(R.layout.single_view_item, null);

	        // add the view to the viewpager
	        container.addView(layout);

	        // Binds now if a cursor is present. Otherwise the page stays blank until
	        // setPrimaryItem or swapCursor binds it.
	        populateToView(layout, position);

	        return layout;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object layout) {
	    	Log.d(TAG, "destroyItem(" + position + ")");
	    	final View theView = (View)layout;
	    	// imageview が持つbitmapを解放する。
	    	final ImageView imageView = (ImageView)theView.findViewById(R.id.singleImageView);
	    	// Dropping the bitmap lets it be collected once the page leaves the offscreen window.
	    	imageView.setImageBitmap(null);
	    	//他でクリック時の処理が行われるので、イベントは解除する
	    	imageView.setClickable(false);
	    	imageView.setOnClickListener(null);
	    	container.removeView(theView);
	    }

	    @Override
	    public int getCount() {
	    	// The page count comes from EXTRA_COUNT, not from the cursor. A position with no
	    	// cursor row fails moveToPosition in populateToView and is only logged.
	    	return mItemCount;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view.equals(object);
	    }

	    @Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	    	Log.d(TAG, "setPrimaryItem(" + position + ")");
	        final View theView;
	        // Objects that are not a RelativeLayout are ignored, so the page layout's root view
	        // must be a RelativeLayout for binding and the full-screen button to work.
	        if (object instanceof RelativeLayout) {
	            theView = (View)object;
	        } else {
	            return;
	        }
	        mCurrentPage = theView;
	        // The pager calls this repeatedly for the same page, so binding repeats.
	        // mAlreadyRequestPreviewPosition keeps the same preview from being requested again.
	        populateToView(theView, position);
	        View fullScreenButton = theView.findViewById(R.id.fullScreenButton);
	        if (fullScreenButton != null) {
	        	fullScreenButton.setOnClickListener(SingleViewActivity.this);
	        }
	    }

	    /** カーソルを切り替える
	     * @param cursor カーソル
	     */
		public void swapCursor(Cursor cursor) {
			// A null cursor from a loader reset is stored without rebinding. populateToView then
			// logs and returns until a new cursor arrives.
			mCursor = cursor;
			if (null != cursor) {
				notifyDataSetChanged();
				// mCurrentPage can still be null before the first setPrimaryItem; populateToView
				// logs that case instead of binding.
				populateToView(mCurrentPage, mViewPager.getCurrentItem());
			}
		}

		public Bitmap getCurrentPageBitmap() {
			ImageView imageView = (ImageView) mCurrentPage.findViewById(R.id.singleImageView);
			// Returns null when the ImageView holds no BitmapDrawable, for example before any
			// image has been bound.
			if (imageView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
				return bitmapDrawable.getBitmap();
			}
			return null;
		}

		/**
		 * Falls back to NONE when there is no cursor or no row at the current position.
		 */
		public ImageOrientation getCurrentPageOrientation() {
			if (moveCursorToCurrentPosition()) {
				return ImageOrientation.fromJson(mCursor.getInt(
						mCursor.getColumnIndex("orientation")));
			}
			return ImageOrientation.NONE;
		}

		public ImageFileInfo getCurrentFileInfo() {
			if (moveCursorToCurrentPosition()) {
				return new ImageFileInfo(mCursor);
			}
			return null;
		}

		/**
		 * A row whose _data is null shows its thumbnail blob, requests a preview once per
		 * position, and fetches more list items when the position is past the look-in range. A row
		 * with _data is read through the provider URI and drawn by setBitmap.
		 */
		private void populateToView(View inView, int position) {
			if (mCursor == null) {
				Log.w(TAG, "Cursor is null.");
				return;
			}
			if (mCursor.moveToPosition(position)) {
				if (inView != null) {
					final int colData = mCursor.getColumnIndex("_data");
					final ImageOrientation imageOrientation = ImageOrientation.fromJson(
							mCursor.getInt(mCursor.getColumnIndex("orientation")));
					final boolean isReadOnly = ImageFileInfo.isReadOnly(
							mCursor.getInt(mCursor.getColumnIndex("attr")));
					ImageView protectIcon = (ImageView) inView.findViewById(R.id.protectIcon);
					protectIcon.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
					if (mCursor.isNull(colData)) {
						final byte thumbnailsArray[] =
								mCursor.getBlob(mCursor.getColumnIndex("Thumbnail"));
						if (thumbnailsArray != null) {
							ImageView imageView = (ImageView)inView.findViewById(R.id.singleImageView);
							Bitmap theBitmap = BitmapFactory.decodeByteArray(thumbnailsArray, 0, thumbnailsArray.length);
							imageView.setImageBitmap(theBitmap);
						}
						final String name = mCursor.getString(mCursor.getColumnIndex("name"));
						// For example, reaching page 3 requests its preview once, and rebinding
						// page 3 skips the request. Returning to page 3 after viewing another page
						// requests it again, because the field holds only the last position.
						if (position != mAlreadyRequestPreviewPosition) {
							mCameraManager.requestPreview(name);
							mAlreadyRequestPreviewPosition = position;
						}
						// アイテムがLookInManagerの使用するリスト範囲外なら、新たにリストを取得する。
						if (position >= mCameraManager.getLookInManager().getListRange()) {
							// For example, with a list range of 20, position 20 calls
							// requestGetList(20, 10), while position 19 makes no request.
							mCameraManager.requestGetList(position, NUM_OF_ITEMS_PER_REQUEST);
						}
					} else {
						// Column 0 is taken as the row id and appended to the look-in URI to open
						// that row's file.
						final long id = mCursor.getLong(0);
						final Uri imageUri = ContentUris.withAppendedId(
								LookInProvider.LookInProviderColumns.CONTENT_URI, id);

						try {
							// If the bitmap cannot be decoded it is logged, and if the stream
							// cannot be opened the exception is printed. In both cases the page
							// keeps whatever image it had.
							final InputStream fileInputStream = getContentResolver().openInputStream(imageUri);
							final Bitmap theBitmap = BitmapFactory.decodeStream(fileInputStream);
							fileInputStream.close();

							if (theBitmap != null) {
								setBitmap(
										(ImageView) inView.findViewById(R.id.singleImageView),
										protectIcon,
										(ImageButton) inView.findViewById(R.id.fullScreenButton),
										theBitmap,
										imageOrientation);
							} else {
								Log.w(TAG, "theBitmap is null");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else {
					Log.w(TAG, "Layout is null (position=" + position + ")");
				}
			} else {
				Log.w(TAG, "Fail to moveToPosition(" + position + ")");
			}
		}

		public boolean moveCursorToCurrentPosition() {
			// The cursor is shared with populateToView, so callers must read columns right after
			// this returns true, before any other move.
			if (mCursor != null) {
				final int cur = mViewPager.getCurrentItem();
				if (mCursor.moveToPosition(cur)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * There are two layouts. Cameras with delete/protect in the browser show three icon buttons,
	 * which are hidden and replaced by a cancel text while manipulating. Other cameras show only
	 * the copy row with a text label. The listeners are moved to match, so only the visible set
	 * responds.
	 */
	private void setupManipulateImageButtonsArea(boolean isManipulating) {
		final boolean hasDeleteAndProtect = mCameraManager.hasDeleteAndProtectAtBrowser();
		setVisibilityManipulateImageButtons(hasDeleteAndProtect ? View.VISIBLE : View.GONE);
		if (hasDeleteAndProtect) {
			if (isManipulating) {
				mTextPhoneCopy.setVisibility(View.VISIBLE);
				mTextPhoneCopy.setText(R.string.cancel);
				mTextPhoneCopy.setOnClickListener(this);

			} else {
				mTextPhoneCopy.setVisibility(View.GONE);
				mTextPhoneCopy.setText("");
				mTextPhoneCopy.setOnClickListener(null);
			}
			setVisibilityManipulateImageButtons(isManipulating ? View.GONE : View.VISIBLE);
			mButtonPhoneCopy.setOnClickListener(null);
			mCopyImageFromPhone.setOnClickListener(this);
			mDeleteImageOnPhone.setOnClickListener(this);
			mProtectImageOnPhone.setOnClickListener(this);
			setEnabledManipulateImageButtons(!isManipulating);
		} else {
			mTextPhoneCopy.setVisibility(View.VISIBLE);
			mTextPhoneCopy.setText(isManipulating ? R.string.cancel : R.string.copy_to_smartphone);
			setVisibilityManipulateImageButtons(View.GONE);
			// The copy icon is made visible again after setVisibilityManipulateImageButtons hid
			// it, leaving it as the only visible icon in this layout.
			mCopyImageFromPhone.setVisibility(View.VISIBLE);
			mButtonPhoneCopy.setOnClickListener(this);
			mCopyImageFromPhone.setOnClickListener(null);
			mDeleteImageOnPhone.setOnClickListener(null);
			mProtectImageOnPhone.setOnClickListener(null);
		}
	}

	private void setVisibilityManipulateImageButtons(int visible) {
		// The four flexible spaces between the icons take the same visibility as the icons.
		View v1 = findViewById(R.id.flexibleSpace0);
		View v2 = findViewById(R.id.flexibleSpace1);
		View v3 = findViewById(R.id.flexibleSpace2);
		View v4 = findViewById(R.id.flexibleSpace3);

		v1.setVisibility(visible);
		mCopyImageFromPhone.setVisibility(visible);
		v2.setVisibility(visible);
		mDeleteImageOnPhone.setVisibility(visible);
		v3.setVisibility(visible);
		mProtectImageOnPhone.setVisibility(visible);
		v4.setVisibility(visible);
	}

	private void setEnabledManipulateImageButtons(boolean isEnabled) {
		mCopyImageFromPhone.setEnabled(isEnabled);
		mDeleteImageOnPhone.setEnabled(isEnabled);
		mProtectImageOnPhone.setEnabled(isEnabled);
	}

	/**
	 * Read by MyCameraLostReceiver to hold off leaving this screen while a transfer HUD is shown.
	 */
	private boolean isVisibleCopyingHud() {
		return mCopyingHud != null;
	}

	private void showFullScreenImageView(Bitmap bitmap, ImageOrientation orientation) {
		Log.d(TAG, "showFullScreenImageView(" + bitmap + ", orientation=" + orientation + ")");
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_d06_1);
		// The bitmap goes to the dialog by field; orientation and the visible frame travel in the
		// arguments bundle.
		if (bitmap != null) {
			Bundle args = new Bundle();
			args.putInt(FullScreenImageViewFragment.KEY_ORIENTATION, orientation.jsonValue());
			args.putParcelable(FullScreenImageViewFragment.KEY_FRAME, mWindowVisibleDisplayFrame);

			FullScreenImageViewFragment dialog = new FullScreenImageViewFragment();
			dialog.mBitmap = bitmap;
			dialog.setArguments(args);
			dialog.show(this);
		}
	}

	/**
	 * Retained dialog fragment that shows the bitmap full screen. It rotates and fits the image
	 * with a matrix, closes only through the reduction button, and gives the host window back its
	 * normal flags when destroyed.
	 */
	public static class FullScreenImageViewFragment extends DialogFragment {

		public static final String KEY_BITMAP = "bitmap";
		public static final String KEY_ORIENTATION = "orientation";
		public static final String KEY_FRAME = "frame";

		/** Kept out of the arguments, which are saved with the screen's state and may not hold a picture. */
		private Bitmap mBitmap;

		public FullScreenImageViewFragment() {
			// Keeps the picture across rotation.
			setRetainInstance(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// FEATURE_NO_TITLE must be requested before setContentView; the window rejects feature
			// requests once content has been added.
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.full_screen_imageview);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getWindow().setLayout(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// Back and outside touches do not close it; only the reduction button dismisses it.
			setCancelable(false);

			Bitmap bitmap = mBitmap;
			if (bitmap == null) {
				// Restored after the process was ended: the picture is gone, so the dialog closes.
				dismiss();
				return dialog;
			}
			ImageOrientation orientation = ImageOrientation.fromJson(getArguments().getInt(KEY_ORIENTATION));
			Rect frame = getArguments().getParcelable(KEY_FRAME);

			ImageView imageView = (ImageView) dialog.findViewById(R.id.full_screen_imageView);
			ImageButton reductionButton = (ImageButton) dialog.findViewById(R.id.reductionButton);
			LinearLayout reductionButtonFrame = (LinearLayout) dialog.findViewById(R.id.reductionButtonFrame);

			// For example, a 1080x1920 display with frame.top 72 gives a fit area of 1080x1848.
			Display display = dialog.getWindow().getWindowManager().getDefaultDisplay();
			Point displaySize = new Point();
			display.getSize(displaySize);

			setupImageView(displaySize.x, displaySize.y - frame.top, imageView, bitmap, orientation);
			setupReductionButton(reductionButton, reductionButtonFrame, orientation);

			return dialog;
		}

		@Override
		public void onDestroyView() {
			// The retained fragment must not be dismissed when its dialog is only rebuilt for rotation.
			Dialog dialog = getDialog();
			if (dialog != null && getRetainInstance()) {
				dialog.setDismissMessage(null);
			}
			super.onDestroyView();
		}

		@Override
		public void onDestroy() {
			// Restores the host window's non-full-screen flags only when the fragment itself is
			// destroyed. A retained fragment is not destroyed on rotation.
			this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			super.onDestroy();
		}

		public FullScreenImageViewFragment show(Activity activity) {
			String tag = FullScreenImageViewFragment.class.getSimpleName();
			this.show(activity.getFragmentManager(), tag);
			return this;
		}

		private void setupImageView(float viewWidth,
									float viewHeight,
									ImageView imageView,
									Bitmap bitmap,
									ImageOrientation orientation) {
			float workbenchWidth = bitmap.getWidth();
			float workbenchHeight = bitmap.getHeight();

			Matrix matrix = new Matrix();
			// HORIZONTAL uses the 90° rotation and ROTATE_180 the 270° one. The translation moves
			// the rotated image back to positive space: after 90° a 4000x3000 bitmap spans x from
			// -3000 to 0, and +3000 shifts it to 0..3000.
			switch (orientation) {
				case HORIZONTAL:
				case ROTATE_90:
					matrix.postRotate(90);
					matrix.postTranslate(workbenchHeight, 0);
					break;
				case ROTATE_270:
				case ROTATE_180:
					matrix.postRotate(270);
					matrix.postTranslate(0, workbenchWidth);
					break;
			}

			// The scale fits the rotated image, whose width is the bitmap height; NONE uses the
			// bitmap's own width and height. For a rotated 4000x3000
			// bitmap in a 1080x1920 view, scale = min(1080/3000, 1920/4000) = 0.36, and the
			// offsets are x = 0 and y = (1920 - 1440) / 2 = 240.
			boolean rotated = orientation != ImageOrientation.NONE;
			float drawnWidth = rotated ? workbenchHeight : workbenchWidth;
			float drawnHeight = rotated ? workbenchWidth : workbenchHeight;
			float scale = Math.min(viewWidth / drawnWidth, viewHeight / drawnHeight);
			matrix.postScale(scale, scale);
			matrix.postTranslate(
					(viewWidth - (drawnWidth * scale)) / 2.0f, (viewHeight - (drawnHeight * scale)) / 2.0f);

			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(matrix);
			imageView.setImageBitmap(bitmap);
		}

		private void setupReductionButton(ImageButton button,
										  LinearLayout frame,
										  ImageOrientation orientation) {
			// For HORIZONTAL and ROTATE_180 the button frame moves to the left edge and the icon
			// turns 90°. addRule with 0 removes the right-align rule.
			if (orientation == ImageOrientation.HORIZONTAL || orientation == ImageOrientation.ROTATE_180) {
				if (frame.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					frame.setLayoutParams(params);
				}
				ViewCompat.setRotation(button, 90.0f);
			}

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FullScreenImageViewFragment.this.dismiss();
				}
			});
		}
	}

	/**
	 * Fits the bitmap inside the ImageView with a matrix and insets the protect icon and
	 * full-screen button so they follow the drawn image's edges. It uses the view's current
	 * measured size.
	 */
	private void setBitmap(ImageView imageView,
						   ImageView protectIcon,
						   ImageButton fullScreenButton,
						   Bitmap bitmap,
						   ImageOrientation orientation) {
		if (imageView != null && bitmap != null) {
	    	float workbenchWidth = bitmap.getWidth();
			float workbenchHeight = bitmap.getHeight();
			float viewWidth = imageView.getWidth();
			float viewHeight = imageView.getHeight();

			// Only ROTATE_90 and ROTATE_270 swap width and height when computing the drawn image's
			// rectangle.
			boolean orientationFlag = orientation == ImageOrientation.ROTATE_90
					|| orientation == ImageOrientation.ROTATE_270;
			Rect bounds = new Rect(0, 0, (int)viewWidth, (int)viewHeight);
			Rect previewBounds = rectOfPreview(viewWidth, viewHeight,
					orientationFlag ? workbenchHeight : workbenchWidth,
					orientationFlag ? workbenchWidth : workbenchHeight);
			Log.i(TAG, "ViewRect: " + bounds + ", PreviewRect: " + previewBounds);

			// HORIZONTAL leaves the ImageView's scale type and matrix as they already are.
			if (orientation != ImageOrientation.HORIZONTAL) {
				// This scale fits the swapped size for the 90° and 270° cases; NONE and ROTATE_180
				// recompute it. Example: a 4000x3000 bitmap at ROTATE_90 in a 1080x1600 view gives
				// min(1080/3000, 1600/4000) = 0.36, with offsets (1080-1080)/2 = 0 and
				// (1600-1440)/2 = 80.
				float scale = Math.min(viewWidth / workbenchHeight, viewHeight / workbenchWidth);
				Matrix matrix = new Matrix();
				switch (orientation) {
					case NONE:
						scale = Math.min(viewWidth / workbenchWidth, viewHeight / workbenchHeight);
						matrix.postScale(scale, scale);
						matrix.postTranslate(
								(viewWidth - (workbenchWidth * scale)) / 2.0f, (viewHeight - (workbenchHeight * scale)) / 2.0f);
						break;
					case HORIZONTAL:
						break;
					case ROTATE_90:
						matrix.postRotate(90);
						matrix.postTranslate(workbenchHeight, 0);
						matrix.postScale(scale, scale);
						matrix.postTranslate(
								(viewWidth - (workbenchHeight * scale)) / 2.0f, (viewHeight - (workbenchWidth * scale)) / 2.0f);
						break;
					case ROTATE_270:
						matrix.postRotate(270);
						matrix.postTranslate(0, workbenchWidth);
						matrix.postScale(scale, scale);
						matrix.postTranslate(
								(viewWidth - (workbenchHeight * scale)) / 2.0f, (viewHeight - (workbenchWidth * scale)) / 2.0f);
						break;
					case ROTATE_180:
						matrix.postRotate(180);
						// 180° maps the bitmap to negative x and y, so it is moved back by its
						// full width and height before scaling.
						matrix.postTranslate(workbenchWidth, workbenchHeight);
						scale = Math.min(viewWidth / workbenchWidth, viewHeight / workbenchHeight);
						matrix.postScale(scale, scale);
						matrix.postTranslate(
								(viewWidth - (workbenchWidth * scale)) / 2.0f, (viewHeight - (workbenchHeight * scale)) / 2.0f);
						break;
				}
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				imageView.setImageMatrix(matrix);
			}

			imageView.setImageBitmap(bitmap);

			// With the 1080x1600 view and a 1080x1440 drawn image, the insets are 0 and 80. The
			// protect icon gets margins of 8 left and 88 top, in pixels.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) protectIcon.getLayoutParams();
			layoutParams.setMargins((bounds.width() - previewBounds.width()) / 2 + ICON_LAYOUT_MARGIN,
					(bounds.height() - previewBounds.height()) / 2 + ICON_LAYOUT_MARGIN,
					layoutParams.rightMargin, layoutParams.bottomMargin);
			protectIcon.setLayoutParams(layoutParams);

			LinearLayout.LayoutParams buttonLayoutParams =
					(LinearLayout.LayoutParams) fullScreenButton.getLayoutParams();
			// The same insets plus 8 go on the button's right and bottom margins, mirroring the
			// protect icon's placement.
			buttonLayoutParams.setMargins(
					buttonLayoutParams.leftMargin,
					buttonLayoutParams.topMargin,
					(bounds.width() - previewBounds.width()) / 2 + ICON_LAYOUT_MARGIN,
					(bounds.height() - previewBounds.height()) / 2 + ICON_LAYOUT_MARGIN);
			fullScreenButton.setLayoutParams(buttonLayoutParams);
		}
	}

	/**
	 * Returns the rectangle a previewWidth x previewHeight image covers when fitted and centered
	 * in width x height. A relatively wider image fills the width; otherwise it fills the height.
	 */
	private Rect rectOfPreview(float width, float height, float previewWidth, float previewHeight) {
		float scaledWidth, scaledHeight;
		// Example: 3000x4000 in 1080x1600 compares 0.75 > 0.675, so the height is 4000×1080/3000 =
		// 1440 and the rect is (0, 80, 1080, 1520).
		if (previewWidth / previewHeight > width / height) {
			scaledHeight = (previewHeight * width) / previewWidth;
			scaledWidth = width;
		} else {
			scaledWidth = (previewWidth * height) / previewHeight;
			scaledHeight = height;
		}
		float insetWidth = Math.abs((width - scaledWidth)) / 2.0f;
		float insetHeight = Math.abs((height - scaledHeight)) / 2.0f;
		return new Rect((int)insetWidth, (int)insetHeight, (int)(insetWidth + scaledWidth), (int)(insetHeight + scaledHeight));
	}

	private class MyCameraLostReceiver extends CameraLostReceiver {

		public MyCameraLostReceiver(Activity activity) {
			super(activity);
		}

		/**
		 * Both steps are skipped only when isInAlert is true and a transfer HUD is showing.
		 * Otherwise MainActivity is started and the base class finishes the activity.
		 */
		@Override
		protected void finishActivity(boolean isInAlert) {
			SingleViewActivity activity = (SingleViewActivity) mActivity;
			if (!isInAlert || !activity.isVisibleCopyingHud()) {
				activity.startMainActivity();
				super.finishActivity(isInAlert);
			}
		}
	}

	/**
	 * Started without flags, unlike the return path in onResume, which clears the task back to
	 * MainActivity.
	 */
	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
}
