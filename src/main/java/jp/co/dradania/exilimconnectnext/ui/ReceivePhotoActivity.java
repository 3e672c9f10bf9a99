/*
 * Shows the images a camera pushes to the phone in a grid, and decides how the screen ends once
 * the push is over. Two CursorLoaders feed it: one returns a row per image for the adapter, and
 * the other returns a single row holding the overall push phase. The activity's setViewValue binds
 * each image row. Phase changes update the status text and the cancel button, and the COMPLETE
 * phase starts an AsyncTask that waits for video transcoding before choosing how to finish.
 * Transcode broadcasts fill mTranscodeStatusDict, which the binder and that background task both
 * read through synchronized methods.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ImagePushTransferType;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

public class ReceivePhotoActivity extends Activity implements SimpleCursorAdapter.ViewBinder, LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Loader ids passed to initLoader; onCreateLoader and onLoadFinished switch on them to tell
     * the per-image cursor from the phase cursor.
     */
    private static final int LOADER_ID_IMAGES   = 0;
    private static final int LOADER_ID_PHASE    = 1;

    /**
     * Intent extra key under which the caller passes a parcelable CameraAddressInfo; onCreate uses
     * it to look up mCameraManager.
     */
    public static final String EXTRA_ADDRESS    = "ADDRESS";

    @SuppressWarnings("unused")
	private static final String TAG = "ReceivePhotoActivity";

    // WiTAの表示が消えるまでの待ち時間 2.0秒
    private static final int IMAGE_PUSH_WITA_ALERT_MILLIS = 2000;

    private App mApplicationContext;
    private CameraManager mCameraManager;

    // Cursor Views
    private GridView mGridView;
    /**
     * True when the first image row's mime type is a video; the completion task uses it to decide
     * whether to wait for transcoding.
     */
    private boolean mIsVido;
    /**
     * Set from the completion cause; unstarted rows then show "not copied" instead of "waiting"
     * when they are bound again.
     */
    private boolean mIsCanceled;


    // Status Labels
    private TextView mStatusTextView;
    private TextView mMessageTextView;
    private ProgressBar mActivityIndicator;
    private PostReceiveActionPanel mActionPanel;

    // For monitoring connection between camera and WiFi.
    private BroadcastReceiverWithFilter mCameraLostReceiver;

    // Transcode Watcher and Call back from Transcode
    private HashMap<String, TranscodeStatus> mTranscodeStatusDict = new HashMap<String, TranscodeStatus>();
    /**
     * Created in startWatchTranscode and nulled in stopWatchTranscode, so it is non-null only
     * between onResume and onPause.
     */
    private BroadcastReceiverWithFilter mTranscodeWatchReceiver;
    /**
     * Kept so that onDestroy can cancel the completion wait.
     */
    private AsyncTask<Void, Integer, Void> mImagePushCompletedTask;

    /**
     * Read by onPrepareOptionsMenu; only setIsVisibleCancelButton changes it, followed by a menu
     * invalidation.
     */
    private boolean mIsVisibleCancelButton;

    /**
     * View初期化処理
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_receive_photo);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.mApplicationContext = App.getApp(ReceivePhotoActivity.this);

        this.mCameraLostReceiver = new MyCameraLostReceiver(this);

        mGridView = (GridView)findViewById(R.id.imageGridView);
        mGridView.setEmptyView(findViewById(android.R.id.empty));

        mStatusTextView   = (TextView)findViewById(R.id.connectionStatusTextView);
        mMessageTextView  = (TextView)findViewById(R.id.messageView);
        mActivityIndicator = (ProgressBar)findViewById(R.id.activityIndicator);

        // Extra 情報から CameraAddressInfo を復元し
        // mCameraManager を初期化します。
        Intent intent = getIntent();

        if (intent != null) {
            CameraAddressInfo cameraAddressInfo = intent.getParcelableExtra(EXTRA_ADDRESS);
            if (cameraAddressInfo != null) {
                // The camera manager is looked up from the parcelled address. Later calls such as
                // getTransferType, cancelImagePush and wifiOff all go through this instance.
                this.mCameraManager = App.getApp(ReceivePhotoActivity.this).cameraManagerFromAddress(cameraAddressInfo);
            }
        }

        // Column names and view ids pair up by index: for example, "Thumbnail" fills
        // R.id.bitmapView and "length" fills R.id.progressBar. setViewValue handles every one of
        // these pairs itself.
        String [] from   = {
                "ui_index",
                "Thumbnail",
                "length",
                "phase",
                "name",
        };
        int [] to        = {
                R.id.imageView,
                R.id.bitmapView,
                R.id.progressBar,
                R.id.activityIndicator,
                R.id.titleView,
        };
        // The adapter starts with no cursor; onLoadFinished swaps in the image cursor once the
        // loader delivers it.
        SimpleCursorAdapter adapter =
                new SimpleCursorAdapter(this,
                        R.layout.receive_photo_list_item, //表示するレイアウトファイル(ImageView,TextViewを含む)
                        null,
                        from,
                        to,
                        0);
        adapter.setViewBinder(this);
        mGridView.setAdapter(adapter);

        // kick off the loader
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        // The phase loader drives the status text and completion handling through onLoadFinished,
        // separately from the image rows.
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);

        // For a DIFF transfer the camera first processes images, so a spinner and a "processing"
        // message are shown; the other types show the "waiting for images" message with the
        // spinner hidden.
        boolean isDiff = mCameraManager.getTransferType() == ImagePushTransferType.DIFF;
        if (isDiff) {
            setMessageText(R.string.please_wait_a_moment_processing_image_in_camera);
        } else {
            setMessageText(R.string.wait_for_send_images_from_camera);
        }
        setVisibilityActivityIndicator(isDiff);
        setStatusText(String.format(getString(R.string.status_xx), getString(R.string.wait_for_images)));

        TextView deviceNameTextView = (TextView)findViewById(R.id.deviceNameView);
        deviceNameTextView.setText(mApplicationContext.getConnectedSSID());
    }

    /**
     * 各種コールバック登録
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        // The camera-lost receiver is active only while the activity is resumed; onPause
        // unregisters it.
        mCameraLostReceiver.register(this);

        // Transcode broadcasts are only collected when the app asks for explicit transcode
        // progress. Without this, the status map stays empty and the completion task never finds a
        // file transcoding.
        if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
            startWatchTranscode();
        }
    }

    /**
     * 各種コールバック登録解除
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");

        mCameraLostReceiver.unregister(this);

        if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
            stopWatchTranscode();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mImagePushCompletedTask != null) {
            // Passing false does not interrupt a sleeping thread. The wait loops in doInBackground
            // poll isCancelled and exit on their next check, and a cancelled AsyncTask skips
            // onPostExecute, so no finish logic runs after destruction.
            mImagePushCompletedTask.cancel(false);
        }
        super.onDestroy();
    }

	/**
     * 戻るキー押下時
     */
    @Override
    public void onBackPressed() {
    	Log.d(TAG, "onBackPressed");
    	// 転送中であればカメラへキャンセルを指示します。
    	if (mCameraManager != null && mCameraManager.isInImagePush()) {
    		// Back cancels a running push and still closes the screen, unlike the home button
    		// below.
    		mCameraManager.cancelImagePush();
		}

    	super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_receive_photo, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.cancelButton);
        if(menuItem != null) {
        	// While a push is running the cancel item is shown and enabled; at END or COMPLETE it
        	// is hidden.
        	menuItem.setEnabled(mIsVisibleCancelButton);
            menuItem.setVisible(mIsVisibleCancelButton);
        }
        return true;
    }

    /**
     * キャンセル選択時
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
        // During a push the home button only asks the camera to cancel and the screen stays open;
        // the resulting COMPLETE phase decides how it closes.
        case android.R.id.home:
        	// 転送中であればカメラへキャンセルを指示し、そうでなければ画面を閉じます。
        	if (mCameraManager != null && mCameraManager.isInImagePush()) {
        		mCameraManager.cancelImagePush();
			} else {
				finish();
			}
            break;
        case R.id.cancelButton:
        	if (mCameraManager != null && mCameraManager.isInImagePush()) {
        		mCameraManager.cancelImagePush();
			}
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
    	boolean handled = false;

    	// PHASE 取得
    	ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));

		// Returning false for a column not listed lets SimpleCursorAdapter apply its default
		// binding.
		switch (cursor.getColumnName(columnIndex)) {
			case "Thumbnail":
				// サムネイル
				ImageView imageView = (ImageView)view;
                byte [] blob = cursor.getBlob(columnIndex);
                if (blob != null) {
                    // Rows with no thumbnail blob are left as they are, but are still reported as
                    // handled.
                    imageView.setImageBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length));
                    ColorMatrixColorFilter filter = null;
                    // Images whose transfer has not started are shown in greyscale at 30% alpha.
                    // Started ones get a null filter and full alpha, which also clears a filter
                    // left on a recycled view.
                    if (!phase.isStarted()) {
                        // モノクロにする
                        ColorMatrix 	cm = new ColorMatrix();
                        cm.setSaturation(0);
                        filter = new ColorMatrixColorFilter(cm);
                    }

                    imageView.setColorFilter(filter);
                    imageView.setAlpha(phase.isStarted() ? 1.0f : 0.3f);
                }
				handled = true;
				break;
			case "length":
				// 進捗を表示させる
				ProgressBar progress = (ProgressBar)view;
				// IMAGE_OPEN means the copy has not begun, so the bar is indeterminate.
				// IMAGE_PROGRESS shows a percentage. Every other phase hides the bar.
				if ( phase == ImagePushManager.Phase.IMAGE_OPEN ) {
					// まだビデオファイルのコピーは始まっていない
					progress.setVisibility(View.VISIBLE);
					progress.setIndeterminate(true);
				} else if ( phase == ImagePushManager.Phase.IMAGE_PROGRESS ) {
					// コピーは始まっている
					long progressValue = cursor.getLong(columnIndex);
					long total = cursor.getLong(cursor.getColumnIndex("total_length"));
					// The percentage is computed in float and truncated. For example, 3,000,000 of
					// 12,000,000 bytes gives 25.0, so the bar shows 25 of 100.
					float progressRate = (float)progressValue / (float)total * 100.0f;
					final int VISIBLE_RATE = 0;
					// The bar stays invisible, but keeps its space, until at least one byte has
					// been copied.
					if (progressValue > VISIBLE_RATE) {
						progress.setVisibility(View.VISIBLE);
					}
					else {
						progress.setVisibility(View.INVISIBLE);
					}
					progress.setIndeterminate(false);
					progress.setMax(100);
					int progressRateInt = (int) progressRate;
					progress.setProgress(progressRateInt);
				} else {
					progress.setVisibility(View.GONE);
				}
				handled = true;
				break;
			case "name":
				// ファイル名
				TextView textView = ((TextView)view);
				// Started rows show the file name from the stored path, or the transcode title
				// while a transcode path ending with that name has been recorded. Canceled rows
				// say "canceled", and the rest show waiting or not-copied depending on
				// mIsCanceled.
				if ( phase.isStarted() ) {
                    String path = cursor.getString(columnIndex);
                    File file = new File(path);

                    boolean isTranscoding = isTranscoding(file.getName());
                    if (isTranscoding) {
                        textView.setText(R.string.transcode_progress_title);
                    } else {
                        textView.setText(file.getName());
                    }
				} else if ( phase.isCanceled() ) {
					textView.setText(R.string.canceled);
				} else {
                    textView.setText(mIsCanceled ? R.string.not_copied : R.string.waiting);
				}
				handled = true;
				break;
			case "phase":
				// 映像名の左側のProgressBar
                ProgressBar progressView = ((ProgressBar)view);

                // 情報取得（準備）中、映像コピー開始、サムネイル情報取得
                boolean isAreVisible = phase == ImagePushManager.Phase.PREPARE_START
                        || phase == ImagePushManager.Phase.START
                        || phase == ImagePushManager.Phase.THUMBNAIL_OPEN;

                // 転送完了したものに関しては、明示的にトランスコード完了かどうか判定する。
                if (!isAreVisible && isTranscoding()) {
                    String path = cursor.getString(cursor.getColumnIndex("name"));
                    File file = new File(path);

                    isAreVisible = isTranscoding(file.getName());
                }

                progressView.setVisibility(isAreVisible ? View.VISIBLE : View.GONE);
                handled = true;
                break;
			case "ui_index":
				// グリッドの横幅と縦横比に合わせてサムネイルを表示する
                {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Each cell is half the screen width minus its own horizontal margins, with a
                    // 4:3 height. For example, on a 1080 px wide screen with 8 px margins on each
                    // side: 540 - 16 = 524 wide and 524 * 3 / 4 = 393 high.
                    int width = dm.widthPixels / 2;

                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                    // 既に設定済みのMargin部分を考慮して横幅を再設定
                    int currentHorizontalMargin = 0;
                    if ( layoutParams instanceof ViewGroup.MarginLayoutParams ) {
                        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        currentHorizontalMargin += marginLayoutParams.leftMargin;
                        currentHorizontalMargin += marginLayoutParams.rightMargin;
                    }

                    width -= currentHorizontalMargin;
                    layoutParams.width = width;
                    layoutParams.height = width * 3 / 4;
                    view.requestLayout();
                }
				handled = true;
				break;
			default:
				break;
		}

		return handled;
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
        case LOADER_ID_PHASE:
            loader = new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
            break;
        case LOADER_ID_IMAGES:
            // Sorting by ui_index keeps adapter positions in the order used by scrolToVisible.
            loader = new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case LOADER_ID_PHASE:
            // The phase provider's state is taken from its first row only; an empty cursor is just
            // logged.
            if ( data.moveToFirst() ) {
                ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(data.getInt(data.getColumnIndex("phase")));
                onImagePushStatusChanged(phase, data);
            } else {
                Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished("+loader.getId()+")");
            }
            break;
        case LOADER_ID_IMAGES:
            ((SimpleCursorAdapter)mGridView.getAdapter()).swapCursor(data);
            if (data.moveToFirst()) {
                // Only the first image row is inspected to set mIsVido.
                onImagePushEachImagePhaseChanged(data);
            }
            break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case LOADER_ID_IMAGES:
            ((SimpleCursorAdapter)mGridView.getAdapter()).swapCursor(null);
            break;
        case LOADER_ID_PHASE:
            break;
        }
    }

	private void onImagePushEachImagePhaseChanged(Cursor data) {
    	// コピー中のファイル種別を管理
		if(data.getColumnIndex("length") != -1){
			String mimeType = data.getString(data.getColumnIndex("mime_type"));
			mIsVido = MediaStoreUtil.isVideoType(mimeType);
		}

	}

	/**
	 * Image Push のステージ変更時に呼び出されます（映像の転送完了時を除く）。
	 */
	private void onImagePushStatusChanged(ImagePushManager.Phase phase, Cursor data) {
        ImagePushManager.Phase cameraConnectionPhase = phase;
        switch (cameraConnectionPhase) {
        case IMAGE_OPEN:
            // 画像をコピーするとき
            setMessageVisibility(false);
            setVisibilityActivityIndicator(false);
            // number spinner and number
            final int numInCopying = data.getInt(data.getColumnIndex("num_in_copying"));
            final int numToReceive = data.getInt(data.getColumnIndex("num_to_receive"));
            setStatusText(String.format(getString(R.string.fmt_image_push_copying), numInCopying, numToReceive));
            scrolToVisible(numInCopying - 1);
            break;
        case COMPLETE:
            // ここで非同期処理
            // ------------------------------------------------------------------------------------------
            // 転送された画像向け
            final ImagePushTransferType theTransferType = ImagePushTransferType.fromString(data.getString(data.getColumnIndex("transfer_type")));
            final int theNumOfImagesReceived = data.getInt(data.getColumnIndex("num_in_copying"));
            final Cause theCause = Cause.fromInt(data.getInt(data.getColumnIndex("cancelled")));
            final boolean isExistsFilesGeoTagSaved = (data.getInt(data.getColumnIndex("is_exists_files_geo_tag_saved")) == 1);
            mImagePushCompletedTask = new AsyncTask<Void, Integer, Void>() {
            	@Override
				protected Void doInBackground(Void... inParams) {
            		// キャンセルした場合は何もしない。
                    if (theCause.isCanceled()) {
                    	return null;
                    }

                    // 必要ないとき（GOLF など）は待たない
                    if (!isNeedTranscode()) {
                    	return null;
                    }

                    // トランスコード完了まで待つ。
                    final int WAIT_FOR_TRANSCODING = 250;
                    final int WAIT_FOR_COMPLETE = 1000;
                    // A video's transcode may be reported after COMPLETE arrives. The task
                    // therefore polls every 250 ms until some file is transcoding, every recorded
                    // file has ended, or the task is cancelled. With an empty map,
                    // isTranscodingEndOrFail is false, so only a START broadcast or cancellation
                    // ends this loop.
                    if (mIsVido && mApplicationContext.isShowTranscodeProgressExplicitly()) {
                        // トランスコードが始まるか、すべて終了するまで待つ
                        while (!isTranscoding() && !isTranscodingEndOrFail() && !isCancelled()) {
                            ThreadUtil.sleep(WAIT_FOR_TRANSCODING);
                        }
                    }

                    // 実際、変換中かどうかも判定する。
                    while (isTranscoding() && !isCancelled()) {
                        ThreadUtil.sleep(WAIT_FOR_COMPLETE);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Runs on the UI thread once the wait ends, unless the task was cancelled.
                    onImagePushCompleted(theTransferType, theNumOfImagesReceived, theCause, isExistsFilesGeoTagSaved);
                }

                @Override
                protected void onProgressUpdate(Integer... values) {

                }
            };
            mImagePushCompletedTask.execute();
            break;
        case START:
        case IMAGE_PROGRESS:
        default:
            break;
        }
        // The cancel button is shown for every phase except END and COMPLETE; the up arrow is
        // toggled the opposite way.
        setIsVisibleCancelButton(phase != ImagePushManager.Phase.END && phase != ImagePushManager.Phase.COMPLETE);
    }

    /**
     * @param inNumOfImages 受信した画像数
     * @param inCause コピーが途中でキャンセルされたかどうか、およびその原因
     */
    private void onImagePushCompleted(ImagePushTransferType inTransferType, final int inNumOfImages, Cause inCause, final boolean inIsExistsFilesGeoTagSaved) {
        Log.d(TAG, "onImagePushCompleted(" + inTransferType + ", " + inNumOfImages + ", " + inCause + ", " + inIsExistsFilesGeoTagSaved + ")");
        // The complete status text is set even on cancellation, with the number of images copied
        // so far.
        setStatusText(String.format(getString(R.string.fmt_image_push_complete), inNumOfImages));
        mIsCanceled = inCause.isCanceled();
        if (!inCause.isCanceled()) {
            // 画像が保存された
            switch (inTransferType) {
                case USER_SELECT:
                    // Skip showing the actionPanel if the Setting of auto-detect is ON
                    boolean theIsAutoSortingToSceneAlbumIDEnabled = AppPreferences.getAutoSortingToSceneAlbumID(mApplicationContext);
                    // With automatic scene sorting on, the screen closes without offering
                    // post-receive actions.
                    if (theIsAutoSortingToSceneAlbumIDEnabled) {
                        finishOnUiThread();
                    } else {
                        // The action panel's images are prepared through the content resolver, and
                        // showActionPanel is called with them from the handler.
                        PostReceiveActionPanel.Helper.prepareItems(this.getContentResolver(), this, new PostReceiveActionPanel.ItemsPreparedHandler() {
                            @Override
                            public void onItemsPrepared(List<PostReceiveActionPanel.Image> images) {
                                showActionPanel(images, inIsExistsFilesGeoTagSaved);
                            }
                        });
                    }
                    break;
                case SILENT:
                    // 完了アラートを表示したあと終了
                    showWaitingAlert(IMAGE_PUSH_WITA_ALERT_MILLIS);
                    break;
                case DIFF:
                case AUTO:
                case ONE_TIME_SHARE:
                    // 画面の終了
                    finishOnUiThread();
                    break;
            }
        } else {
            // Only a stop caused by the camera shows an alert, which closes the screen when
            // tapped. Any other cancel leaves the screen open, showing the not-copied labels.
            if (inCause.isStopByCamera()) {
                // カメラ側の原因
                showOperationCancelledAlert(true);
            }
        }
    }

    /**
     * These transcode handlers are synchronized on the activity together with the readers, because
     * the completion task reads the map from a background thread. Each one refreshes the grid so
     * the title and spinner columns are bound again.
     */
    private synchronized void onTranscodeStart(String path) {
        Log.v(TAG, "onTranscodeStart(" + path + ")");
        mTranscodeStatusDict.put(path, TranscodeStatus.TRANSCODING);

        forceNotifyDataSetChanged();
    }

    private void onTranscodeProgress(String path, double rate) {
    }

    private synchronized void onTranscodeComplete(String path, String dstPath, long duration) {
        mTranscodeStatusDict.put(path, TranscodeStatus.DID_TRANSCODE);

        forceNotifyDataSetChanged();
    }

    private synchronized void onTranscodeError(String path, String message) {
        mTranscodeStatusDict.put(path, TranscodeStatus.DID_FAIL);

        forceNotifyDataSetChanged();
    }

    private void forceNotifyDataSetChanged() {
        SimpleCursorAdapter adapter = (SimpleCursorAdapter) mGridView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    private synchronized boolean isTranscoding(String fileName) {
        // Matches by path suffix, whatever the recorded status. For example, a key
        // "/dcim/a/CIMG0001.MOV" matches the file name "CIMG0001.MOV".
        for (String key : mTranscodeStatusDict.keySet()) {
            if (key.endsWith(fileName)) {
                return true;
            }
        }
        return false;
    }

    private boolean isNeedTranscode() {
        // The golf app never waits for transcoding, and neither does a push whose first image is
        // not a video.
        return !mApplicationContext.isGolfApp() && mIsVido;
    }

    private synchronized boolean isTranscoding() {
        return (mTranscodeStatusDict.containsValue(TranscodeStatus.TRANSCODING));
    }

    private synchronized boolean isTranscodingEndOrFail() {
        // An empty map counts as "not ended". Otherwise the result is true only when every
        // recorded status reports isEnd.
        boolean ret = !mTranscodeStatusDict.isEmpty();

        for (TranscodeStatus status : mTranscodeStatusDict.values()) {
            if (status.isEnd() == false) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Start watching for the transcode progress.
     */
    private void startWatchTranscode() {
        // A new receiver is registered on each resume; stopWatchTranscode nulls the field, so a
        // second stop does nothing.
        mTranscodeWatchReceiver = new TranscodeWatchReceiver();
        mTranscodeWatchReceiver.registerFormal(mApplicationContext);
    }

    /**
     * Stop watching for the transcode progress.
     */
    private void stopWatchTranscode() {
        if (mTranscodeWatchReceiver != null) {
            mTranscodeWatchReceiver.unregisterFormal(mApplicationContext);
            mTranscodeWatchReceiver = null;
        }
    }

    private void showActionPanel(final List<PostReceiveActionPanel.Image> inImages, final boolean inIsExistsFilesGeoTagSaved) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                mActionPanel = new PostReceiveActionPanel(inImages, ReceivePhotoActivity.this, true);
                mActionPanel.show(inIsExistsFilesGeoTagSaved, new PostReceiveActionPanel.ActionSelectedListener() {
                    @Override
                    public void onActionSelected(PostReceiveActionPanel.ActionType inActionType) {
                        // Sending to SNS and the scene share or preview actions turn off the
                        // camera's Wi-Fi first. Every action then finishes the activity.
                        boolean shouldTurnOffWiFi = false;
                        switch (inActionType) {
                        case SEND_TO_SNS:
                        case SHARE_BY_SCENE:
                        case PREVIEW_BY_SCENE:
                        case PREVIEW_BY_SCENE_BUT_APP_NOT_FOUND:
                            shouldTurnOffWiFi = true;
                            break;
                        default:
                            break;
                        }

                        if (shouldTurnOffWiFi) {
                            wifiOff();
                        }

                        finish();
                    }
                });
            }
        });
    }

    private void showOperationCancelledAlert(final boolean inIsFinishActivity) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                AlertUtil.warningAlert(ReceivePhotoActivity.this, R.string.error, R.string.operation_cancelled, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (inIsFinishActivity) {
                            finishOnUiThread();
                        }
                    }
                });
            }
        });
    }

    private void showWaitingAlert(int waittingMilliSecond) {
        // A Handler created here binds to the calling thread's looper; this method is reached from
        // onPostExecute, which runs on the UI thread.
        Handler handler = new Handler();

        final AlertDialogFragment theAlertDialogFragment = AlertDialogFragment.newInstance();
        theAlertDialogFragment.setTitle(R.string.receive_photo);
        theAlertDialogFragment.setMessage(R.string.transfer_complete);
        theAlertDialogFragment.setCancelable(false);
        theAlertDialogFragment.showAlert(ReceivePhotoActivity.this);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses the alert and closes the screen after the given delay.
                theAlertDialogFragment.dismiss();
                finish();
            }
        }, waittingMilliSecond);
    }

    private class MyCameraLostReceiver extends CameraLostReceiver {

        public MyCameraLostReceiver(Activity inActivity) {
            super(inActivity);
        }

        @Override
        public IntentFilter filter() {
            // The camera-lost base receiver reacts to either of these two actions.
            return filterWithActions("CAMERA_LOST",
                    "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED");
        }
    }

    private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
            case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE":
                // トランスコード対象のファイルパス
                String path = intent.
                        getStringExtra("PATH");
                String msg = intent.
                        getStringExtra("MESSAGE");
                // PATH names the file being transcoded and MESSAGE gives the stage. Messages not
                // listed here are ignored.
                switch (msg) {
                case "START":
                    onTranscodeStart(path);
                    break;
                case "PROGRESS":
                    // A missing PROGRESS or DURATION extra reads as 0.
                    double rate = intent.getDoubleExtra("PROGRESS", 0.0);
                    onTranscodeProgress(path, rate);
                    break;
                case "COMPLETE":
                    long duration = intent.getLongExtra("DURATION", 0);
                    String dstPath = intent.getStringExtra("DST_PATH");
                    onTranscodeComplete(path, dstPath, duration);

                    break;
                case "ERROR":
                    String error = intent.getStringExtra("ERROR");
                    onTranscodeError(path, error);
                    break;
                }
                break;
            default:
                Log.w(TAG, "Unknown action: \"" + action + "\"");
                break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
        }
    }

    private void setIsVisibleCancelButton(boolean inIsVisible) {
        // The cancel menu item and the up arrow are mutually exclusive. The menu invalidation
        // makes onPrepareOptionsMenu run again with the new flag.
        mIsVisibleCancelButton = inIsVisible;

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(!mIsVisibleCancelButton);
        }

        // ask to re-call onPrepareOptionsMenu
        invalidateOptionsMenu();
    }

    /**
     * 上部ステータステキストセット
     */
    private void setStatusText(String text) {
        mStatusTextView.setText(text);
    }

    /**
     * センターメッセージテキストセット
     * @param resId
     */
    private void setMessageText(final int resId) {
        mMessageTextView.setText(resId);
    }

    /**
     * センターメッセージ表示制御
     * @param visibility trueで表示、falseで非表示
     */
    private void setMessageVisibility(boolean visibility) {
        mMessageTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * プログレス表示制御
     * @param visibility trueで表示、falseで非表示
     */
    private void setVisibilityActivityIndicator(boolean visibility) {
        mActivityIndicator.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * gridviewスクロール
     * @param inPosition
     */
    private void scrolToVisible(final int inPosition) {
        // Posted to the main looper so the grid scroll happens on the UI thread.
        HandlerUtil.postOnMainLooper(new Runnable() {
            public void run() {
                mGridView.smoothScrollToPosition(inPosition);
            }
        });
    }

    /**
     * カメラの WiFi を切断します。
     */
    private void wifiOff() {
        mCameraManager.wifiOff(null);
    }

    private void finishOnUiThread() {
        // アクティビティを終了します。
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
}
