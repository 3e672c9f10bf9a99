/*
 * Runs the live remote-shooting screen for one connected camera. onCreate builds a CameraManager
 * from the address extra, wires the buttons, mode selectors, still/movie switch and zoom buttons,
 * then starts three CursorLoaders. The UI-controller loader delivers rows of type, visibility,
 * enabled flag and values, which updateUI fans out to one update method per type. The image and
 * phase loaders drive the copying HUD, an optional wait for video transcoding and the post-copy
 * preview. Broadcast receivers supply camera alerts, transcode progress and the switch to
 * multi-view. mNeedDisconnect tells onPause whether to tear the connection down or keep it for the
 * next screen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushManager;
import jp.co.dradania.exilimconnectnext.camera.ImagePushPhaseProvider;
import jp.co.dradania.exilimconnectnext.camera.ImagePushProvider;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureManager;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureProvider;
import jp.co.dradania.exilimconnectnext.camera.RemoteCaptureUIController;
import jp.co.dradania.exilimconnectnext.camera.liveview.FrameDrawer;
import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.BatteryLevel;
import jp.co.dradania.exilimconnectnext.camera.params.CamMode;
import jp.co.dradania.exilimconnectnext.camera.params.CamSetting;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Flash;
import jp.co.dradania.exilimconnectnext.camera.params.Lefty;
import jp.co.dradania.exilimconnectnext.camera.params.Mirror;
import jp.co.dradania.exilimconnectnext.camera.params.MotionShutterIcon;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.WideMode;
import jp.co.dradania.exilimconnectnext.camera.params.ZoomSpeed;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.scene.SceneLauncher;
import jp.co.dradania.exilimconnectnext.ui.mode_selector_params.ModeSelectorParams;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.MediaStoreUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.json.JSONObject;

/**
 * Activity to show remote capturing screen.
 */
public class RemoteCaptureActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = RemoteCaptureActivity.class.getSimpleName();

	/**
	 * Request code for the settings screen opened by showRemoteCaptureSetting; onActivityResult
	 * only logs the result, so nothing returns from that screen through this code.
	 */
	private static final int REQUEST_CODE_SETTING = 1;

	/**
	 * Each loader id is both the key onCreateLoader switches on to pick a content URI and the key
	 * onLoadFinished switches on to route the returned cursor, so a new id needs a case in both
	 * places.
	 */
	private static final int LOADER_ID_UI_CONTROLLER = 0;
	private static final int LOADER_ID_IMAGES = 1;
	private static final int LOADER_ID_PHASE = 2;

	// region public const field
	public static final String EXTRA_ADDRESS = "ADDRESS";
	/**
	 * RECENT and SHUTTER carry UpdateState objects so the replacing screen starts from the same
	 * button state, FIRST marks the first launch and changes the argument to startRemoteCapture,
	 * and the rec-mode extra carries a RecMode json value.
	 */
	public static final String EXTRA_RECENT = "RECENT";
	public static final String EXTRA_SHUTTER = "SHUTTER";
	public static final String EXTRA_FIRST = "FIRST";
	public static final String EXTRA_REC_MODE = "WideCameraRecMode";
	// endregion

	// region protected field
	protected CameraManager mCameraManager;
	/**
	 * Obtained from mCameraManager in onCreate; most button handlers and every selector dismiss
	 * listener forward user actions to it.
	 */
	protected RemoteCaptureManager mRemoteCaptureManager;
	protected int mScreenOrientationLandscape;
	/**
	 * Copy of the live-view "through" rectangle from the last aspect-ratio callback; it stays null
	 * until the first callback, and the motion-shutter, guide, mask and long-legs code skips
	 * positioning while it is null.
	 */
	protected RectF mThroughRect;
	/**
	 * Last states applied by updateShutter and updateRecent; an equal new state returns early, and
	 * onClickFullScreenButton forwards non-null ones to the replacing screen.
	 */
	protected UpdateState mPrevShutterState;
	protected UpdateState mPrevRecentState;
	/**
	 * Read by onPause: true ends remote capture and look-in, false keeps the connection. Set false
	 * just before opening settings, the other screen size, the recent-image preview or multi-view;
	 * onResume, back and home reset it to true.
	 */
	protected boolean mNeedDisconnect = true;
	/**
	 * RecMode json value last shown or picked in the rec-mode selector, forwarded as
	 * EXTRA_REC_MODE when switching screens; it can hold -1 when an item with no direct value was
	 * picked.
	 */
	public int mRecModeForIntent;
	// endregion

	// region private field
	private BroadcastReceiverWithFilter mCameraLostReceiver;
	/**
	 * Registered only in changeAppModeAfterEndLive once the camera accepts the web-server mode,
	 * and unregistered in onPause.
	 */
	private BroadcastReceiverWithFilter mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver();
	private BroadcastReceiverWithFilter mAlertReceiver = new AlertReceiver();
	private App mApplicationContext;
	private TextView mCountDownTextView;
	private TextView mRemainingAmount;
	private ModeSelectorButton mSelfTimerSelector;
	private ModeSelectorButton mFlashSelector;
	private ModeSelectorButton mRecModeSelector;
	private ModeSelectorButton mWideModeSelector;
	private ModeSelector mRecGolfBsModeSelector;
	private ModeSelector mIntervalModeSelector;
	/**
	 * Set when the save-recent dialog opens and read by its Save button, so both see the same
	 * geotag decision.
	 */
	private boolean mLocationEnabled;

	private ImageView mLongLegsGuideSitting;
	private ImageView mLongLegsGuideStanding;
	private CopyingHudFragment mCopyingHud;
	/**
	 * True while updateWaitMessage shows a non-empty message; updateMotionShutter hides its icon
	 * and updateLongLegsGuide checks the message text while it is set.
	 */
	private boolean mIsEnableWaitMessage = false;
	private ModeSelector mMakeUpModeSelector;
	private ToggleButton mStillMovieSwitch;
	private View mWButton;
	private View mTButton;
	/**
	 * Setting-menu state captured from SETTING rows and applied in onPrepareOptionsMenu after
	 * updateSettingButton invalidates the menu.
	 */
	private boolean mShutterFlag;
	private boolean mIsVisibleSettingButton;
	private boolean mIsEnabledSettingButton;
	/**
	 * Rec mode handed over through the intent for one camera type; updateRecMode uses it once in
	 * place of the loader's value and then resets it to NONE so later rows win.
	 */
	private int mRecModeValue = RecMode.NONE.jsonValue();

	/**
	 * Written on the main thread by image-phase updates and transcode broadcasts, and polled from
	 * the completion task's worker thread, hence volatile so the poller sees each new value.
	 */
	private volatile TranscodeStatus mTranscodeStatus = TranscodeStatus.NO_NEED;
	/**
	 * True only while the completion task waits for transcoding; onTranscodeProgress updates the
	 * HUD message only then.
	 */
	private boolean mIsWaitingImagePushCompleted = false;
	/**
	 * Kept so onDestroy can cancel a task still polling the transcode status.
	 */
	private AsyncTask<Void, Integer, Void> mImagePushCompletedTask;
	/**
	 * Destination path from the last COMPLETE broadcast; onImagePushCompleted uses it in place of
	 * the pushed file path for the preview and then clears it.
	 */
	private String mTranscodedPath;
	private BroadcastReceiverWithFilter mTranscodeWatchReceiver;
	// endregion

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate(" + getClass().getSimpleName() + ")");

		// Shows the up arrow before any HOME_AS_UP row arrives; later rows may turn it off.
		updateHomeAsUp(true);
		mApplicationContext = App.getApp(this);

		final Intent intent = getIntent();
		if (intent != null) {
			final boolean isFirstTime = intent.getBooleanExtra(EXTRA_FIRST, false);
			final CameraAddressInfo cameraAddress = intent.getParcelableExtra(EXTRA_ADDRESS);
			if (cameraAddress != null) {
				// create CameraManager
				mCameraManager = App.getApp(this).cameraManagerFromAddress(cameraAddress);
				// prepare remote capturing
				mCameraManager.startRemoteCapture(!isFirstTime);

				mRemoteCaptureManager = mCameraManager.getRemoteCaptureManager();
				// The recent-button state from the previous screen seeds the manager; a null
				// string value counts as disabled, and Boolean.valueOf yields false for any text
				// other than "true" in any case.
				final UpdateState updateState = UpdateState.getUpdateStateFromExtra(intent, EXTRA_RECENT, false);
				if (updateState != null) {
					mRemoteCaptureManager.setPrevIsEnableRecentButton((updateState.getStringValue() != null) ? Boolean.valueOf(updateState.getStringValue()) : false);
				}
				// Only this camera type takes the pending rec mode from the intent; for others
				// mRecModeValue stays NONE and updateRecMode uses the loader's value.
				if (mCameraManager.isKx1501Camera()) {
					mRecModeValue = intent.getIntExtra(EXTRA_REC_MODE, RecMode.NONE.jsonValue());
				}
			}
		}

		// getLayoutResID picks the layout by camera type, so the camera manager has to be set
		// before this call, and every findViewById below depends on which layout was inflated.
		setContentView(getLayoutResID());
		mCameraLostReceiver = new CameraLostReceiver(this);
		mCountDownTextView = (TextView) findViewById(R.id.onScreenTextView);
		mRemainingAmount = (TextView) findViewById(R.id.remainingAmount);
		mLongLegsGuideStanding = (ImageView) findViewById(R.id.longLegsGuideStanding);
		mLongLegsGuideSitting = (ImageView) findViewById(R.id.longLegsGuideSitting);

		final String className = getClass().getSimpleName();

		// Attaches this activity as click listener to each id of VIEW_IDS present in the layout.
		// In the full-screen subclass the loop breaks right after buttonAnalyzer, so buttonScene,
		// the last id, gets no listener there.
		for (final int id : VIEW_IDS) {
			final View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
			if (className.equals(FullScreenRemoteCaptureActivity.class.getSimpleName()) && id == R.id.buttonAnalyzer) {
				break;
			}
		}
		// setupRecModeSelector builds the interval, golf and make-up inner selectors before the
		// outer one because the outer selector's arrays hold references to them.
		setupSelfTimerSelector();
		// In the golf app mFlashSelector stays null; updateEachUI also skips FLASH rows there, so
		// updateFlash never touches it.
		if (!mApplicationContext.isGolfApp()) {
			setupFlashSelector();
		}
		setupRecModeSelector();
		setupWideModeSelector();
		setupStillMovieSwitch();
		setupZoomButtons();
		// GPS label starts hidden; updateUI recomputes it after every batch of rows.
		updateGpsLabel(false, false);

		// Loaders start after all selectors exist, since their callbacks go straight into updateUI
		// and the selector update methods.
		final LoaderManager loaderManager = getLoaderManager();
		loaderManager.initLoader(LOADER_ID_UI_CONTROLLER, null, this);
		loaderManager.initLoader(LOADER_ID_IMAGES, null, this);
		loaderManager.initLoader(LOADER_ID_PHASE, null, this);

		mApplicationContext.getOperationHistoryMgr().addOperationHistory("LiveView");

		// In the golf app with an MT connection, a golf camera whose API version is below
		// VERSION_800 gets a one-time usage alert each time this screen is created.
		if (mApplicationContext.isGolfApp() && mCameraManager != null && mApplicationContext.isConnectMT()) {
			if (mCameraManager.isGolfCamera() && mCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) < 0) {
				final AlertDialogFragment alert = AlertDialogFragment.newInstance();
				alert.setMessage(R.string.for_how_to_use_mt);
				alert.setPositiveButton(R.string.ok);
				alert.showAlert(this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy(" + getClass().getSimpleName() + ")");
		// cancel(false) does not interrupt a sleep in progress; the polling loops notice
		// isCancelled on their next check, and a cancelled AsyncTask runs onCancelled rather than
		// onPostExecute, so onImagePushCompleted is not reached.
		if (mImagePushCompletedTask != null) {
			mImagePushCompletedTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume(" + getClass().getSimpleName() + ")");

		// Reset on every resume so only an explicit transition taken from this screen keeps the
		// connection across the next onPause.
		mNeedDisconnect = true;

		mCameraLostReceiver.register(this);
		mAlertReceiver.register(this);
		GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_1);

		// The transcode receiver is registered per resume and dropped in onPause, so broadcasts
		// sent while paused are missed.
		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			startWatchTranscode();
		}

		// The location updater starts only outside the golf app and without a paired camera;
		// onPause stops it whenever no camera is paired.
		if (!mApplicationContext.isGolfApp() && !mApplicationContext.hasPairingCamera()) {
			mApplicationContext.getLocationUpdater().start();
		}

		if (mCameraManager != null) {
			final SurfaceView surfaceView = (SurfaceView) findViewById(R.id.liveView);
			final int frameWidth = surfaceView.getWidth();
			// Frame height is three quarters of the view width, a 4:3 frame: a 1080-pixel-wide
			// view gives 810. Before the first layout pass getWidth returns 0, so both sizes are 0
			// then.
			final int frameHeight = frameWidth * 3 / 4;
			mCameraManager.setupSurfaceView(surfaceView, frameWidth, frameHeight);
			// The callback hands the new preview and through rectangles to
			// onLiveviewFrameAspectRatioChanged so overlays can be repositioned.
			mCameraManager.setFrameAspectRatioChangedCallback(new FrameDrawer.FrameAspectRatioChangedCallback() {
				@Override
				public void onFrameAspectRatioChanged(Rect newPreviewRect, RectF newThroughRect) {
					RemoteCaptureActivity.this.onLiveviewFrameAspectRatioChanged(newPreviewRect, newThroughRect);
				}
			});
			// Live view starts 500 ms later on the main looper; the null check covers a manager
			// that was never created.
			HandlerUtil.postOnMainLooper(new Runnable() {
				@Override
				public void run() {
					if (mRemoteCaptureManager != null) {
						mRemoteCaptureManager.startLive();
					}
				}
			}, 500);
		} else {
			Log.w(TAG, "mCameraManager is null");
		}
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause(" + getClass().getSimpleName() + "): mNeedDisconnect=" + mNeedDisconnect);
		// Saves the still/movie choice that setupStillMovieSwitch restores on the next creation.
		AppPreferences.setStillMovieSw(mRemoteCaptureManager.isMovieSelected(), this);

		if (!mApplicationContext.hasPairingCamera()) {
			mApplicationContext.getLocationUpdater().stop();
		}

		if (mRemoteCaptureManager != null) {
			// The flag goes to the manager before endLive. A movie still recording is stopped by a
			// shutter action, the live stream ends in every case, and remote capture and look-in
			// stop only when disconnecting.
			mRemoteCaptureManager.setNeedDisconnect(mNeedDisconnect);
			if (mRemoteCaptureManager.isInRecMovie()) {
				mRemoteCaptureManager.actionShutter();
			}
			mRemoteCaptureManager.endLive();
			if (mNeedDisconnect) {
				mCameraManager.stopRemoteCapture();
				mCameraManager.stopLookIn(true);
			}
		} else {
			Log.w(TAG, "mCameraManager is null");
		}
		mAlertReceiver.unregister(this);
		mCameraLostReceiver.unregister(this);
		mConnectionSeqenceReceiver.unregister(this);

		if (mApplicationContext.isShowTranscodeProgressExplicitly()) {
			stopWatchTranscode();
		}

		// finish is posted rather than called so it runs after this onPause returns.
		if (mApplicationContext.isReturnToTopWhenPause() && mNeedDisconnect) {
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
		// Back is swallowed while a movie is recording, so the recording cannot be left this way.
		if (mRemoteCaptureManager.isInRecMovie()) {
			return;
		}
		Log.i(TAG, "onBackPressed");
		mNeedDisconnect = true;
		super.onBackPressed();
	}

	// region Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.live_view, menu);
		return true;
	}
	// endregion

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility and enabled state come from the last SETTING row, stored by
		// updateSettingButton.
		final MenuItem settingItem = menu.findItem(R.id.setting);
		if (settingItem != null) {
			settingItem.setEnabled(mIsEnabledSettingButton);
			settingItem.setVisible(mIsVisibleSettingButton);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up is refused for a golf camera while it processes an image, after a failed movie
			// trim, while recording, while the past button blinks or during a countdown; other
			// cameras refuse it only while recording. A refused press falls through to the
			// superclass without finishing.
			if (mCameraManager.isGolfCamera()) {
				if (mRemoteCaptureManager.isProcessingImageInCamera()
						|| mRemoteCaptureManager.isMovieTrimFailed()
						|| mRemoteCaptureManager.isInRecMovie()
						|| mRemoteCaptureManager.isBlinkingPast()
						|| !mRemoteCaptureManager.isNotCountdown()) {
					return super.onOptionsItemSelected(item);
				}
			} else {
				if (mRemoteCaptureManager.isInRecMovie()) {
					return super.onOptionsItemSelected(item);
				}
			}
			// Leaving through up disconnects, so onPause ends remote capture.
			mNeedDisconnect = true;
			finish();
			return true;
		}

		switch (id) {
			case R.id.setting:
				showRemoteCaptureSetting();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.shutterButton:
				// When capture is possible, interval mode asks for confirmation and fires on OK;
				// other still shots without self-timer get a 100 ms blackout before firing. When
				// capture is not possible but a valid motion shutter is waiting, the press still
				// fires; otherwise an error alert appears.
				if (mRemoteCaptureManager.isEnableCapture()) {
					if (mRemoteCaptureManager.getRecMode().isInterval()) {
						AlertUtil.warningAlert(this, R.string.interval_shot, R.string.start_interval_shooting_close_the_remote_shooting_screen_and_go_back_to_the_top_of_the_screen_when_shooting, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_7);
								mRemoteCaptureManager.actionShutter();
							}
						});
					} else {
						if (!mRemoteCaptureManager.isMovieSelected() && !mRemoteCaptureManager.isSelfTimer()) {
							// 疑似的にブラックアウトを実現
							emulateBlackout(100);
						}
						mRemoteCaptureManager.actionShutter();
					}
				} else if (mRemoteCaptureManager.isValidMotionShutter() && mRemoteCaptureManager.isWaitMotion()) {
					mRemoteCaptureManager.actionShutter();
				} else {
					AlertUtil.errorAlert(this, R.string.cant_take_a_picture_confirm_camera);
				}
				break;
			case R.id.getRecentButton:
				// The exact class name is compared, so in the full-screen subclass this button
				// does nothing.
				if (this.getClass().getName().equals(RemoteCaptureActivity.class.getName())) {
					showRecentGetConfirmAlert();
				}
				break;
			case R.id.pastButton:
				mRemoteCaptureManager.actionPast();
				break;
			case R.id.fullScreenButton:
				// Ignored while the manager's shutter flag is set.
				if (!mRemoteCaptureManager.getShutterFlag()) {
					onClickFullScreenButton(view);
				}
				break;
			case R.id.buttonAnalyzer:
				ExilimAnaLyzerLauncher.launch(this, null);
				break;
			case R.id.buttonLookIn:
				// Starts the move to look-in: clears the finished flag, disables the setting view,
				// then ends live and switches the camera's app mode through
				// changeAppModeAfterEndLive.
				mRemoteCaptureManager.setFinishedStillOrMovie(false);
				findViewById(R.id.setting).setEnabled(false);
				changeAppModeAfterEndLive();
				break;
			case R.id.buttonScene:
				// Opens the scene feature with a fixed referer string and no extra arguments.
				SceneLauncher.launchWithReferer(this, "casio_exc_top", null);
				break;
			default:
				Log.w(TAG, "Click from unknow view: " + view);
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case LOADER_ID_UI_CONTROLLER: {
				// All three loaders query whole tables with no selection; only the image loader is
				// sorted, by ui_index ascending, so the first row is the lowest index.
				return new CursorLoader(this, RemoteCaptureProvider.RemoteCaptureProviderColumns.CONTENT_URI,
						null, null, null, null);
			}
			case LOADER_ID_IMAGES: {
				return new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI,
						null, null, null, "ui_index ASC");
			}
			case LOADER_ID_PHASE: {
				return new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI,
						null, null, null, null);
			}
		}
		// Unknown ids get no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case LOADER_ID_UI_CONTROLLER: {
				// An empty cursor fails moveToFirst and is only logged; updateUI then walks every
				// row from the first.
				if (cursor.moveToFirst()) {
					updateUI(cursor);
				} else {
					Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
				}
				break;
			}
			case LOADER_ID_IMAGES: {
				if (cursor.moveToFirst()) {
					// Only the first row's phase is read; imagePushEachImagePhaseChanged reads the
					// rest of that row itself.
					final ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));
					imagePushEachImagePhaseChanged(phase, cursor);
				} else {
					Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
				}
				break;
			}
			case LOADER_ID_PHASE: {
				if (cursor.moveToFirst()) {
					final ImagePushManager.Phase phase = ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase")));
					// The cause comes from the "cancelled" column and the error from "error_code";
					// all three are converted from ints by their types' fromInt.
					final Cause cause = Cause.fromInt(cursor.getInt(cursor.getColumnIndex("cancelled")));
					final ImagePushManager.Error error = ImagePushManager.Error.fromInt(cursor.getInt(cursor.getColumnIndex("error_code")));
					imagePushPhaseChanged(phase, cause, error);
				} else {
					Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
				}
				break;
			}
		}
	}

	/**
	 * Nothing holds the cursors beyond each onLoadFinished call, so there is nothing to release
	 * here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Order matters: the onCreate loop breaks at buttonAnalyzer in the full-screen subclass, so
	 * ids placed after it get no click listener there.
	 */
	final int VIEW_IDS[] = new int[] {R.id.pastButton,
			R.id.getRecentButton,
			R.id.shutterButton,
			R.id.fullScreenButton,
			R.id.buttonLookIn,
			R.id.buttonAnalyzer,
			R.id.buttonScene};

	/**
	 * Wide cameras use the fr200 layout; protected so a subclass can supply its own.
	 */
	protected int getLayoutResID() {
		return mCameraManager.isWideCamera() ? R.layout.activity_live_view_fr200 : R.layout.activity_live_view;
	}

	protected void onClickFullScreenButton(View view) {

		// The full-screen button toggles: the normal screen opens the full-screen one and back.
		final Intent intent = new Intent(this, isFullScreenMode() ? RemoteCaptureActivity.class : FullScreenRemoteCaptureActivity.class);
		// Set before finish() so the onPause that follows keeps the connection for the screen that
		// replaces this one. The shutter and recent states are passed so that screen starts from
		// the same button state.
		mNeedDisconnect = false;
		intent.putExtra(RemoteCaptureActivity.EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
		intent.putExtra(EXTRA_REC_MODE, mRecModeForIntent);
		if (mPrevShutterState != null) {
			intent.putExtra(RemoteCaptureActivity.EXTRA_SHUTTER, mPrevShutterState);
		}
		if (mPrevRecentState != null) {
			intent.putExtra(RemoteCaptureActivity.EXTRA_RECENT, mPrevRecentState);
		}
		startActivity(intent);
		// finish right after starting the other screen means the two sizes replace one another
		// instead of stacking.
		finish();

	}

	protected void onLiveviewFrameAspectRatioChanged(Rect newPreviewRect, RectF newThroughRect) {
		Log.v(TAG, "onLiveviewFrameAspectRatioChanged(" + newPreviewRect.width() + ", " + newPreviewRect.height() + ")");
		// Copied so later changes to the caller's rectangle do not move the overlays that read
		// mThroughRect.
		mThroughRect = new RectF(newThroughRect);
		mRemoteCaptureManager.updateUIForFrameAspectRatioChanged();
	}

	/**
	 * Posted to the main looper. Every phase other than COMPLETE shows the copying HUD, created
	 * only once. COMPLETE starts a task that may wait for transcoding in the background and then
	 * calls onImagePushCompleted on the main thread.
	 */
	private void imagePushPhaseChanged(final ImagePushManager.Phase inPhase, final Cause inCause, ImagePushManager.Error inError) {
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				if (inPhase != ImagePushManager.Phase.COMPLETE) {
					String title = String.format(getString(R.string.fmt_recent_image_copying), getString(R.string.recent_image));
					showCopyingHud(R.string.receiving_images, title);
				} else {
					mImagePushCompletedTask = new AsyncTask<Void, Integer, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// A cancelled push and a push that needs no transcoding return at
							// once; onPostExecute still runs onImagePushCompleted for them.
							if (inCause.isCanceled()) {
								return null;
							}

							if (!isNeedTranscode()) {
								return null;
							}

							// From here transcode progress broadcasts rewrite the HUD message,
							// until onPostExecute clears the flag.
							mIsWaitingImagePushCompleted = true;

							if (!mApplicationContext.isGolfApp()) {
								// This runs on the AsyncTask worker thread, while mTranscodeStatus
								// is written by broadcasts on the main thread. It first polls
								// every 250 ms until the status leaves WILL_TRANSCODE for
								// TRANSCODING or an end state. It then polls every 1000 ms until
								// the status is no longer TRANSCODING. Neither loop has a time
								// limit; both stop once onDestroy cancels this task.
								if (mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE) {
									// Intentの"START"が届くのを待つ
									for (;;) {
										if (mTranscodeStatus.isTranscoding()) {
											// IntentがすでにonTranscodeStart()を呼んでいる
											break;
										}
										if (mTranscodeStatus.isEnd()) {
											break;
										}
										if (isCancelled()) {
											break;
										}
										ThreadUtil.sleep(250);
									}
								}

								// トランスコード中は終わるまで待つ
								for (;;) {
									if (!mTranscodeStatus.isTranscoding()) {
										break;
									}
									if (isCancelled()) {
										break;
									}
									ThreadUtil.sleep(1000);
								}
							}

							return null;
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
						}

						@Override
						protected void onPostExecute(Void result) {
							mIsWaitingImagePushCompleted = false;
							// Runs on the main thread after the wait, so the HUD and alerts can be
							// touched directly.
							onImagePushCompleted(inCause);
						}
					}.execute();
				}
			}
		});
	}

	private void imagePushEachImagePhaseChanged(ImagePushManager.Phase inPhase, Cursor cursor) {
		// getColumnIndex returns -1 for a missing column, so progress and the transcode guess
		// apply only to rows that carry a length.
		int lengthIndex = cursor.getColumnIndex("length");
		if (lengthIndex != -1) {
			final long length = cursor.getLong(lengthIndex);
			final long totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
			setProgressForCopyingHud(length, totalLength);
			final String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
			// Each update decides from the current file's MIME type: a video sets WILL_TRANSCODE,
			// any other type resets to NO_NEED, so the latest file decides whether the completion
			// task waits.
			mTranscodeStatus = MediaStoreUtil.isVideoType(mimeType) ? TranscodeStatus.WILL_TRANSCODE : TranscodeStatus.NO_NEED;
		}

		// A null blob leaves the thumbnail as it was; onImagePushCompleted hides it when the push
		// ends.
		byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("Thumbnail"));

		if (thumbnail != null) {
			setupThumbnailView(thumbnail);
		}
	}

	private void onImagePushCompleted(Cause inCause) {
		Log.v(TAG, "onImagePushCompleted(" + inCause + ")");

		// Dismissing also clears mCopyingHud, so the next push builds a fresh HUD.
		dismissCopyingHud();
		setupThumbnailView(null);

		String previewFilePath = null;
		// The preview path is read only for auto-copy with preview and no valid motion shutter:
		// the file_path of the lowest ui_index row, before clearImagePushStatus runs.
		if (!mRemoteCaptureManager.isValidMotionShutter() && mRemoteCaptureManager.isAutoWithPreviewOfAutoCopyAfterShooting()) {
			final ContentResolver resolver = getContentResolver();
			final Cursor cursor = resolver.query(ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC limit 1");
			try {
				if (cursor.moveToFirst()) {
					previewFilePath = cursor.getString(cursor.getColumnIndex("file_path"));
				}
			} finally {
				cursor.close();
			}
		}

		mCameraManager.clearImagePushStatus();

		// A cancel raised by the camera shows an alert that finishes the screen on OK; other
		// cancels show nothing. Manual auto-copy gets a saved notice, and auto-copy with preview
		// opens RecentImageActivity, keeping the connection.
		if (inCause.isCanceled()) {
			if (inCause.isStopByCamera()) {
				showOperationCancelledAlert(true);
			}
		} else if (!mRemoteCaptureManager.isValidMotionShutter() && mRemoteCaptureManager.isManualOfAutoCopyAfterShooting()) {
			// 保存完了を通知
			AlertUtil.infoAlert(this, R.string.transfer_complete, R.string.last_image_saved);
		} else if (!mRemoteCaptureManager.isValidMotionShutter() && mRemoteCaptureManager.isAutoWithPreviewOfAutoCopyAfterShooting() && (previewFilePath != null)) {
			// 撮影したばかりの画像のプレビューを表示
			mNeedDisconnect = false;
			// A finished transcode replaces the pushed file in the preview; the path is cleared
			// afterwards so it cannot leak into the next push.
			if (mTranscodedPath != null) {
				previewFilePath = mTranscodedPath;
			}
			Log.d(TAG, "EXTRA_PREVIEW_FILE_PATH: " + previewFilePath);
			final Intent intent = new Intent(this, RecentImageActivity.class);
			intent.putExtra("PREVIEW_FILE_PATH", previewFilePath);
			startActivity(intent);
			mTranscodedPath = null;
		}
	}

	private void onTranscodeStart(final String srcPath) {
		Log.v(TAG, "onTranscodeStart(" + srcPath + ")");
		// Ends the completion task's first wait loop and starts its second.
		mTranscodeStatus = TranscodeStatus.TRANSCODING;
	}

	private void onTranscodeProgress(final String srcPath, final double progress) {
		Log.v(TAG, "onTranscodeProgress(" + srcPath + ", " + progress + ")");

		// Outside the waiting window progress is only logged.
		if (mIsWaitingImagePushCompleted) {
			setMessageForCopyingHud(String.format(getString(R.string.change_of_xx_in_progress), getString(R.string.recent_image)));
			if (mCopyingHud != null) {
				mCopyingHud.setVisibilityForActivityIndicator(true);
			}
		}
	}

	private void onTranscodeComplete(final String srcPath, final String dstPath, final long duration) {
		Log.v(TAG, "onTranscodeComplete(" + srcPath + ", " + dstPath + ")");
		// Leaves the TRANSCODING state, so the completion task's second loop exits on its next
		// check.
		mTranscodeStatus = TranscodeStatus.DID_TRANSCODE;

		mTranscodedPath = dstPath;
	}

	private void onTranscodeError(final String srcPath, final String error) {
		Log.w(TAG, "onTranscodeError(" + srcPath + ", " + error + ")");
		// DID_FAIL also ends both wait loops; the preview then falls back to the pushed file
		// unless an earlier path remains in mTranscodedPath.
		mTranscodeStatus = TranscodeStatus.DID_FAIL;
	}

	private boolean isNeedTranscode() {
		// True only outside the golf app while the status is WILL_TRANSCODE, that is, the latest
		// pushed file is a video whose START has not yet arrived.
		return (!mApplicationContext.isGolfApp() && (mTranscodeStatus == TranscodeStatus.WILL_TRANSCODE));
	}

	private void startWatchTranscode() {
		// A new receiver is created per resume and registered with the application context through
		// registerFormal; stopWatchTranscode unregisters it and drops the reference.
		mTranscodeWatchReceiver = new TranscodeWatchReceiver();
		mTranscodeWatchReceiver.registerFormal(mApplicationContext);
	}

	private void stopWatchTranscode() {
		if (mTranscodeWatchReceiver != null) {
			mTranscodeWatchReceiver.unregisterFormal(mApplicationContext);
			mTranscodeWatchReceiver = null;
		}
	}

	/**
	 * Routes the transcode service's broadcasts by their MESSAGE extra to the four onTranscode
	 * handlers; PATH names the source file, and unlisted MESSAGE values are ignored.
	 */
	private class TranscodeWatchReceiver extends BroadcastReceiverWithFilter {

		@Override
		public IntentFilter filter() {
			return filterWithActions("jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE");
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.MovTranscodeService.TRANSCODE":
					final String srcPath = intent.getStringExtra("PATH");

					switch (intent.getStringExtra("MESSAGE")) {
						case "START":
							onTranscodeStart(srcPath);
							break;
						case "PROGRESS":
							final double progress = intent.getDoubleExtra("PROGRESS", 0);
							onTranscodeProgress(srcPath, progress);
							break;
						case "COMPLETE":
							final long duration = intent.getLongExtra("DURATION", 0);
							final String dstPath = intent.getStringExtra("DST_PATH");
							onTranscodeComplete(srcPath, dstPath, duration);
							break;
						case "ERROR":
							final String error = intent.getStringExtra("ERROR");
							onTranscodeError(srcPath, error);
							break;
					}
					break;
				default: {
					Log.w(TAG, "Unknown action: \"" + action + "\"");
					break;
				}
			}
		}
	}

	private void setupThumbnailView(byte[] thumbnail) {
		Log.w(TAG, "setupThumbnailView(" + thumbnail + ")");
		final ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
		// Decodes the bytes with BitmapFactory; null clears the image and sets GONE, which frees
		// its layout space.
		thumbnailView.setImageBitmap(thumbnail != null ? BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length) : null);
		thumbnailView.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
	}

	private void showCopyingHud(int title, String message) {
		// Only the first call builds the HUD; later calls while it is shown leave its title and
		// message unchanged. Its cancel button asks the camera manager to stop the image push.
		if (mCopyingHud == null) {
			mCopyingHud = CopyingHudFragment.newInstance().setTitle(title).setMessage(message).show(this);
			mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
				@Override
				public void onCancelButton(CopyingHudFragment hud) {
					if (mCameraManager != null) {
						mCameraManager.cancelImagePush();
					}
				}
			});
		}
	}

	private void setMessageForCopyingHud(String message) {
		if (mCopyingHud != null) {
			mCopyingHud.setMessageAfterShow(message);
		}
	}

	private void setProgressForCopyingHud(long length, long totalLength) {
		if (mCopyingHud != null) {
			// Length is cast to float before dividing so integer division does not truncate: 512
			// of 2048 gives 25.0. A zero total yields a non-finite float rather than an exception.
			mCopyingHud.setProgress(((float) length / totalLength) * 100);
		}
	}

	private void dismissCopyingHud() {
		if (mCopyingHud != null) {
			mCopyingHud.dismiss();
			mCopyingHud = null;
		}
	}

	private void showRecentGetConfirmAlert() {
		// The motion-shutter-next state is captured before the dialog because a golf camera's
		// motion shutter is stopped while the dialog is open; Cancel resumes waiting and Save
		// restores the flag before requesting the image.
		final boolean isMotionShutterNext = mRemoteCaptureManager.isMotionShutterNext();
		final AlertDialogFragment alert = AlertDialogFragment.newInstance();

		// Geotagging counts as wanted only when the preference is on and the location updater is
		// enabled; otherwise the message adds a no-geotag note, except in the golf app.
		mLocationEnabled = (AppPreferences.getEmbedGeoTag(this) && mApplicationContext.getLocationUpdater().isLocationEnable());
		final String message = String.format(getString(R.string.fmt_confirm_to_save_recent_image), getString(R.string.recent_image)) +
				(mLocationEnabled || mApplicationContext.isGolfApp() ? "" : "\n" + getString(R.string.save_image_without_geo_tag));
		alert.setMessageString(message);
		alert.setNegativeButton(R.string.cancel);
		alert.setNegativeButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "RecentGetConfirmAlert: NegativeButton");
				if (isMotionShutterNext) {
					mRemoteCaptureManager.continueWaitMotion();
				}
			}
		});
		alert.setPositiveButton(R.string.save);
		alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "RecentGetConfirmAlert: PositiveButton");
				// With no geotag wanted, or a location already valid, the recent image is
				// requested at once; otherwise WaitLocationTask is started on the main looper and
				// decides later.
				if (!mLocationEnabled || mApplicationContext.getLocationUpdater().isLocationValid()) {
					mRemoteCaptureManager.setMotionShutterNext(isMotionShutterNext);
					mRemoteCaptureManager.actionRecent();
				} else {
					HandlerUtil.postOnMainLooper(new Runnable() {
						@Override
						public void run() {
							new WaitLocationTask().execute("");
						}
					});
				}
			}
		});
		if (mCameraManager.isGolfCamera()) {
			mRemoteCaptureManager.stopMotionShutter();
		}

		alert.showAlert(this);
	}

	private void showOperationCancelledAlert(final boolean isFinishActivity) {
		// Posted to the main looper, so it can be called from any thread; isFinishActivity decides
		// whether OK closes the screen.
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				AlertUtil.warningAlert(RemoteCaptureActivity.this,
						R.string.error, R.string.operation_cancelled,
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

	private void onWaitLocationTaskCompleted(Location inLocation) {
		Log.d(TAG, "onWaitLocationTaskCompleted(" + inLocation + ")");
		// The location argument is only logged; the request itself is the same as the immediate
		// path.
		mRemoteCaptureManager.actionRecent();
	}

	/**
	 * Shows a waiting dialog and polls every 250 ms until the location is valid or the task is
	 * cancelled. A valid location saves through onPostExecute. Abort cancels without saving, and
	 * save-without-geotag sets the flag then cancels, so onCancelled saves with whatever location
	 * doInBackground returned.
	 */
	private class WaitLocationTask extends AsyncTask<String, Integer, Location> {

		private AlertDialogFragment mAlert;
		private boolean mSaveImageWithoutLocation;

		@Override
		protected void onPreExecute() {
			mAlert = showWaitLocationAlert();
		}

		@Override
		protected Location doInBackground(String... params) {

			while (!mApplicationContext.getLocationUpdater().isLocationValid() && !isCancelled()) {
				ThreadUtil.sleep(250);
			}
			return mApplicationContext.getLocationUpdater().getLocation();
		}

		@Override
		protected void onPostExecute(Location result) {
			Log.d("WaitLocationTask", "onPostExecute: this.isCancelled()=" + this.isCancelled() +
					", mSaveImageWithoutLocation=" + mSaveImageWithoutLocation);
			dismissIfAlert();
			// With AsyncTask a cancelled task reaches onCancelled instead, so here this is the
			// path where a valid location arrived.
			if (!this.isCancelled() || mSaveImageWithoutLocation) {
				onWaitLocationTaskCompleted(result);
			}
		}

		@Override
		protected void onCancelled(Location result) {
			Log.d("WaitLocationTask", "onCancelled: mSaveImageWithoutLocation=" + mSaveImageWithoutLocation);
			dismissIfAlert();
			if (mSaveImageWithoutLocation) {
				onWaitLocationTaskCompleted(result);
			}
		}

		private void dismissIfAlert() {
			// Clears the reference so a second call does nothing.
			if (mAlert != null) {
				mAlert.dismiss();
				mAlert = null;
			}
		}

		private AlertDialogFragment showWaitLocationAlert() {

			final AlertDialogFragment alert = AlertDialogFragment.newInstance();
			alert.setMessage(R.string.determining_location);
			alert.setNegativeButton(R.string.abort_save);
			alert.setNegativeButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "WaitLocationAlert: NegativeButton");
					// The dialog is not dismissed here; onCancelled does it through
					// dismissIfAlert.
					WaitLocationTask.this.cancel(true);
					//dismiss()しない
				}
			});
			alert.setPositiveButton(R.string.save_image_without_geo_tag);
			alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "WaitLocationAlert: PositiveButton");
					// The flag is set before cancel so onCancelled sees it and saves anyway.
					mSaveImageWithoutLocation = true;
					WaitLocationTask.this.cancel(true);
				}
			});
			alert.showAlert(RemoteCaptureActivity.this);

			return alert;
		}
	}

	private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {

		@Override
		public IntentFilter filter() {
			// Listens for the "PHASE" action that changeAppModeAfterEndLive expects after
			// startConnect; each message is handled on the main looper.
			return new IntentFilter("PHASE");
		}

		@Override
		public void onReceive(Context context, final Intent inIntent) {
			final String action = inIntent.getAction();
			switch (action) {
				case "PHASE": {
					final int theMessage = inIntent.getIntExtra("MESSAGE", 0);
					HandlerUtil.postOnMainLooper(new Runnable() {
						@Override
						public void run() {
							receiveConnectionSeqenceMessage(theMessage, inIntent);
						}
					});

					break;
				}
			}
		}
	}

	private void receiveConnectionSeqenceMessage(int theMessage, Intent inIntent) {
		switch (theMessage) {
			// Only MESSAGE value 5 is handled; it carries a ConnectedCameraAppMode in MODE, where
			// WEB opens multi-view and finishes this screen and any other mode is logged.
			case 5:
				final ConnectedCameraAppMode mode = (ConnectedCameraAppMode) inIntent.getSerializableExtra("MODE");
				switch (mode) {
					case WEB:
						startMultiViewActivity();
						finish();
						break;
					default:
						Log.w(TAG, "Illegal mode \"" + mode.getString() + "\" in changing to multi-view activity");
						break;
				}

				break;
		}
	}

	private class AlertReceiver extends BroadcastReceiverWithFilter {

		@Override
		public IntentFilter filter() {
			return new IntentFilter("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT");
		}

		@Override
		public void onReceive(Context context, final Intent inIntent) {
			final String action = inIntent.getAction();
			// A positive timer gives an alert that dismisses itself after that time; zero or
			// missing gives an error alert. A message id of 0 shows nothing in either case.
			final int message = inIntent.getIntExtra("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT_MESSAGE", 0);
			final long alertTimer = inIntent.getLongExtra("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER", 0);
			switch (action) {
				case "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT": {
					if (alertTimer > 0) {
						//自動消去する場合
						showAutomaticDismissAlert(message, alertTimer);
					} else {
						//自動消去しない場合
						showErrorAlert(message);
					}
					break;
				}
			}
		}
	}

	private void setupSelfTimerSelector() {
		// Picks one of three item sets: four items (off, 10 s, 2 s, triple) by default, two (off,
		// 10 s) for TR or FR series outside the golf and biz apps, and three (off, 10 s, 5 s) in
		// the golf and biz apps, which replace the other choice.
		final boolean isFRorTR = mCameraManager.isCameraSeriesTR() || mCameraManager.isCameraSeriesFR();

		int ids[] = new int[]{R.id.buttonSelftimerOff,
				R.id.buttonSelftimer10s,
				R.id.buttonSelftimer2s,
				R.id.buttonSelftimerTriple};
		int values[] = new int[]{
				SelfTimer.OFF.jsonValue(),
				SelfTimer.ON_10SEC.jsonValue(),
				SelfTimer.ON_2SEC.jsonValue(),
				SelfTimer.ON_TRIPLE.jsonValue()};
		int normalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_timeroff,
				R.drawable.ico_remote_timer10s,
				R.drawable.ico_remote_timer2s,
				R.drawable.ico_remote_timerx3};
		int selectedDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_timeroff_select,
				R.drawable.ico_remote_timer10s_select,
				R.drawable.ico_remote_timer2s_select,
				R.drawable.ico_remote_timerx3_select};
		int normalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_timeroff,
				R.drawable.btn_remote_timer10s,
				R.drawable.btn_remote_timer2s,
				R.drawable.btn_remote_timerx3};
		if (isFRorTR && !(mApplicationContext.isGolfApp() || mApplicationContext.isBizApp())) {
			ids = new int[]{R.id.buttonSelftimerOff,
					R.id.buttonSelftimer10s};
			values = new int[]{
					SelfTimer.OFF.jsonValue(),
					SelfTimer.ON_10SEC.jsonValue()};
			normalDrawableResIDs = new int[]{
					R.drawable.ico_remote_timeroff,
					R.drawable.ico_remote_timer10s};
			selectedDrawableResIDs = new int[]{
					R.drawable.ico_remote_timeroff_select,
					R.drawable.ico_remote_timer10s_select};
			normalButtonBackgroundIds = new int[]{
					R.drawable.btn_remote_timeroff,
					R.drawable.btn_remote_timer10s,
					R.drawable.btn_remote_timer5s};
		}

		if (mApplicationContext.isGolfApp() || mApplicationContext.isBizApp()) {
			ids = new int[]{R.id.buttonSelftimerOff,
					R.id.buttonSelftimer10s,
					R.id.buttonSelftimer5s};
			values = new int[]{
					SelfTimer.OFF.jsonValue(),
					SelfTimer.ON_10SEC.jsonValue(),
					SelfTimer.ON_5SEC.jsonValue()};
			normalDrawableResIDs = new int[]{
					R.drawable.ico_remote_timeroff,
					R.drawable.ico_remote_timer10s,
					R.drawable.ico_remote_timer5s};
			selectedDrawableResIDs = new int[]{
					R.drawable.ico_remote_timeroff_select,
					R.drawable.ico_remote_timer10s_select,
					R.drawable.ico_remote_timer5s_select};
			normalButtonBackgroundIds = new int[]{
					R.drawable.btn_remote_timeroff,
					R.drawable.btn_remote_timer10s,
					R.drawable.btn_remote_timer5s};
		}

		if (!(mApplicationContext.isGolfApp() || mApplicationContext.isBizApp())) {
			mSelfTimerSelector = new ModeSelectorButton(this,
					findViewById(R.id.settingBarInner),
					(ImageButton) findViewById(R.id.selfTimerSwitchButton),
					normalButtonBackgroundIds,
					isFRorTR ? R.layout.btn_tr_selftimer_select : R.layout.btn_selftimer_select,
					ids,
					values,
					normalDrawableResIDs,
					selectedDrawableResIDs);
		} else {
			mSelfTimerSelector = new ModeSelectorButton(this,
					findViewById(R.id.settingBarInner),
					(ImageButton) findViewById(R.id.selfTimerSwitchButton),
					normalButtonBackgroundIds,
					R.layout.btn_selftimer_select,
					ids,
					values,
					normalDrawableResIDs,
					selectedDrawableResIDs);
		}
		// OFF starts selected until a SELFTIMER row supplies the camera's value.
		mSelfTimerSelector.setSelectedViewIdWithValue(SelfTimer.OFF.jsonValue());

		mSelfTimerSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int selectedValue = container.getSelectedValue();
				// No command is sent when the selected value is -1 or when the tapped item has an
				// inner selector according to isExistInnerModeSelector.
				if ((selectedValue != -1) && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionSelfTimer(SelfTimer.fromJson(selectedValue));
				}
				return true;
			}
		});
	}

	private void setupFlashSelector() {
		// The four-item order (auto, off, on, red-eye) matches the item indices updateFlash checks
		// against the camera's availability bits.
		int autoOffOnEyeIds[] = {R.id.buttonFlashAuto, R.id.buttonFlashOff, R.id.buttonFlashOn, R.id.buttonFlashRedEyeReduction};
		int autoOffOnEyeValues[] = {
				Flash.AUTO.jsonValue(),
				Flash.OFF.jsonValue(),
				Flash.ON.jsonValue(),
				Flash.RED_EYE_REDUCTION.jsonValue()};
		int autoOffOnEyeNormalDrawableResIDs[] = {
				R.drawable.ico_remote_flashauto,
				R.drawable.ico_remote_flashoff,
				R.drawable.ico_remote_flashon,
				R.drawable.ico_remote_flasheye
		};
		int autoOffOnEyeSelectedDrawableResIDs[] = {
				R.drawable.ico_remote_flashauto_select,
				R.drawable.ico_remote_flashoff_select,
				R.drawable.ico_remote_flashon_select,
				R.drawable.ico_remote_flasheye_select
		};
		int autoOffOnEyeNormalButtonBackgroundIds[] = {
				R.drawable.btn_remote_flashauto,
				R.drawable.btn_remote_flashoff,
				R.drawable.btn_remote_flashon,
				R.drawable.btn_remote_flasheye
		};

		int autoOnIds[] = {R.id.buttonFlashOff, R.id.buttonFlashOn};
		int autoOnValues[] = {
				Flash.OFF.jsonValue(),
				Flash.AUTO.jsonValue()};
		int autoOnNormalDrawableResIDs[] = {
				R.drawable.ico_remote_ledoff,
				R.drawable.ico_remote_ledon
		};
		int autoOnSelectedDrawableResIDs[] = {
				R.drawable.ico_remote_ledoff_select,
				R.drawable.ico_remote_ledon_select
		};
		int autoOnNormalButtonBackgroundIds[] = {
				R.drawable.btn_remote_ledoff,
				R.drawable.btn_remote_ledon
		};

		// When the TR-series check is true, the two-item set with LED icons is used, mapping the
		// off and on ids to the OFF and AUTO values, with OFF selected at first; otherwise the
		// four-item set starts at AUTO.
		final boolean isFR = mCameraManager.isCameraSeriesTR();
		mFlashSelector = new ModeSelectorButton(this,
				findViewById(R.id.settingBarInner),
				(ImageButton) findViewById(R.id.ledLightToggleButton),
				isFR ? autoOnNormalButtonBackgroundIds : autoOffOnEyeNormalButtonBackgroundIds,
				isFR ? R.layout.btn_tr_flash_select : R.layout.btn_flash_select,
				isFR ? autoOnIds : autoOffOnEyeIds,
				isFR ? autoOnValues : autoOffOnEyeValues,
				isFR ? autoOnNormalDrawableResIDs : autoOffOnEyeNormalDrawableResIDs,
				isFR ? autoOnSelectedDrawableResIDs : autoOffOnEyeSelectedDrawableResIDs);
		mFlashSelector.setSelectedViewIdWithValue(isFR ? Flash.OFF.jsonValue() : Flash.AUTO.jsonValue());


		mFlashSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int selectedValue = container.getSelectedValue();
				if (selectedValue != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionFlash(Flash.fromJson(selectedValue));
				}
				return true;
			}
		});
	}

	private void setupWideModeSelector() {
		// Wide modes use intValue and WideMode.fromInt rather than json values; WHOLESKY starts
		// selected until a WIDE_MODE row arrives.
		final int ids[] = new int[]{R.id.buttonRemote180, R.id.buttonRemoteWide, R.id.buttonRemotePanorama};
		final int values[] = new int[]{
				WideMode.WHOLESKY.intValue(),
				WideMode.TRIM.intValue(),
				WideMode.PANORAMA.intValue()};
		final int normalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_180,
				R.drawable.ico_remote_wide,
				R.drawable.ico_remote_panorama};
		final int normalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_180,
				R.drawable.btn_remote_wide,
				R.drawable.btn_remote_panorama};

		mWideModeSelector = new ModeSelectorButton(this,
				findViewById(R.id.settingBarInner),
				(ImageButton) findViewById(R.id.wideButton),
				normalButtonBackgroundIds,
				R.layout.btn_wide_mode_select,
				ids,
				values,
				normalDrawableResIDs,
				new int[]{
					R.drawable.ico_remote_180_select,
					R.drawable.ico_remote_wide_select,
					R.drawable.ico_remote_panorama_select
				});
		mWideModeSelector.setSelectedViewIdWithValue(WideMode.WHOLESKY.intValue());

		mWideModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int selectedValue = container.getSelectedValue();
				if (selectedValue != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionWideMode(WideMode.fromInt(selectedValue));
				}
				return true;
			}
		});
	}

	private void setupRecModeSelector() {
		// Inner selectors are built first because the arrays below hold references to them; each
		// setup leaves its field null when its condition is false.
		setupIntervalModeSelector();
		if (mApplicationContext.isGolfApp()) {
			setupGolfBsModeSelector();
		}
		final boolean isKx1504Camera = mCameraManager.isKx1504Camera();
		final boolean isKx1507Camera = mCameraManager.isKx1507Camera();
		if (isKx1507Camera) {
			setupMakeUpModeSelector();
		}

		int ids[] = new int[]{R.id.icon_program_auto, R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs};
		int values[] = new int[]{
				RecMode.PREMIUM_AE.jsonValue(),
				RecMode.PREMIUM_AUTO_PRO.jsonValue(),
				RecMode.PREMIUM_AE_MULTI.jsonValue()};
		int normalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_program,
				R.drawable.ico_remote_programauto,
				R.drawable.ico_remote_programseries};
		int selectedDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_program_select,
				R.drawable.ico_remote_programauto_select,
				R.drawable.ico_remote_programseries_select
		};
		int normalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_program,
				R.drawable.btn_remote_programauto,
				R.drawable.btn_remote_programseries
		};

		int proIds[] = {R.id.icon_premium_auto_pro};
		int proValues[] = {RecMode.PREMIUM_AUTO_PRO.jsonValue()};
		int proNormalDrawableResIDs[] = {
				R.drawable.ico_remote_programauto_normal};
		int proSelectedDrawableResIDs[] = {
				R.drawable.ico_remote_programauto_normal};
		int proNormalButtonBackgroundIds[] = {
				R.drawable.ico_remote_programauto_normal};

		// The five-item set: -1 marks items with no direct value, which act through an inner
		// selector. The fourth item sends INTERVAL directly for one camera type and otherwise
		// opens the interval selector; the fifth opens the make-up selector for one camera type
		// and otherwise sends INTERVAL_AUTO.
		int allIds[] = new int[]{R.id.icon_program_auto, R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs,
				R.id.icon_interval_shot,
				R.id.icon_hl_interval_auto};
		int allValues[] = new int[]{
				RecMode.PREMIUM_AE.jsonValue(),
				RecMode.PREMIUM_AUTO_PRO.jsonValue(),
				RecMode.PREMIUM_AE_MULTI.jsonValue(),
				isKx1504Camera ? RecMode.INTERVAL.jsonValue() : -1,
				isKx1507Camera ? -1 : RecMode.INTERVAL_AUTO.jsonValue()};
		int allNormalDrawableResIDs[] = new int[]{R.drawable.ico_remote_program, R.drawable.ico_remote_programauto, R.drawable.ico_remote_programseries,
				R.drawable.ico_remote_interval,  isKx1507Camera ? R.drawable.ico_remote_makeupart : R.drawable.ico_remote_observation};
		int allSelectedDrawableResIDs[] = new int[]{R.drawable.ico_remote_program_select, R.drawable.ico_remote_programauto_select, R.drawable.ico_remote_programseries_select,
				R.drawable.ico_remote_interval_select, isKx1507Camera ? R.drawable.ico_remote_makeupart_select : R.drawable.ico_remote_observation_select};
		int allNormalButtonBackgroundIds[] = new int[]{R.drawable.btn_remote_program, R.drawable.btn_remote_programauto, R.drawable.btn_remote_programseries,
				R.drawable.btn_remote_interval, isKx1507Camera ? R.drawable.btn_remote_makeupart : R.drawable.btn_remote_observation};
		ModeSelector allInnerModeSelectors[] = new ModeSelector[]{
				null, null, null, isKx1504Camera ? null :  mIntervalModeSelector, isKx1507Camera ? mMakeUpModeSelector : null};

		int singleIds[] = new int[]{R.id.icon_remote_singleshot, R.id.icon_remote_burst,
                R.id.icon_interval_shot,
				R.id.icon_hl_interval_auto};
		int singleValues[] = new int[]{
				RecMode.PREMIUM_AE.jsonValue(),
				RecMode.PREMIUM_AE_MULTI.jsonValue(),
				RecMode.INTERVAL.jsonValue(),
				RecMode.INTERVAL_AUTO.jsonValue()};
		int singleNormalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_singleshot,
                R.drawable.ico_remote_burst,
                R.drawable.ico_remote_interval,
				R.drawable.ico_remote_observation};
		int singleSelectedDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_singleshot_select,
                R.drawable.ico_remote_burst_select,
                R.drawable.ico_remote_interval_select,
				R.drawable.ico_remote_observation_select};
		int singleNormalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_singleshot,
                R.drawable.btn_remote_burst,
                R.drawable.btn_remote_interval,
                R.drawable.btn_remote_observation};
		ModeSelector singleAllInnerModeSelectors[] = new ModeSelector[]{
				null, null, null, null};

		// The golf set's first item has no value of its own and opens the six-way golf selector;
		// its icon matches GOLF_OB, that selector's initial choice.
		int golfBsIds[] = new int[]{R.id.icon_program_golf, R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs};
		int golfBsValues[] = new int[]{
				-1,
				RecMode.PREMIUM_AUTO_PRO.jsonValue(),
				RecMode.PREMIUM_AE_MULTI.jsonValue()};
		int golfBsNormalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_golfbs_outdoors_backward,
				R.drawable.ico_remote_programauto,
				R.drawable.ico_remote_programseries};
		int golfBsSelectedDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_golfbs_outdoors_backward_select,
				R.drawable.ico_remote_programauto_select,
				R.drawable.ico_remote_programseries_select};
		int golfBsNormalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_golfbs_outdoors_backward,
				R.drawable.btn_remote_programauto,
				R.drawable.btn_remote_programseries};
		ModeSelector golfBsAllInnerModeSelectors[] = new ModeSelector[]{
				mRecGolfBsModeSelector, null, null};

		int bizIds[] = new int[]{R.id.icon_premium_auto_pro, R.id.icon_program_auto_high_speed_cs};
		int bizValues[] = new int[]{
				RecMode.PREMIUM_AUTO_PRO.jsonValue(),
				RecMode.PREMIUM_AE_MULTI.jsonValue()};
		int bizNormalDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_programauto,
				R.drawable.ico_remote_programseries};
		int bizSelectedDrawableResIDs[] = new int[]{
				R.drawable.ico_remote_programauto_select,
				R.drawable.ico_remote_programseries_select};
		int bizNormalButtonBackgroundIds[] = new int[]{
				R.drawable.btn_remote_programauto,
				R.drawable.btn_remote_programseries};
		final boolean isKx5501Camera = mCameraManager.isCameraSeriesFR();
		final boolean isFR200Camera = mCameraManager.isWideCamera();
		final boolean isKx5601Camera = mCameraManager.isCameraSeriesTR();

		if (mApplicationContext.isGolfApp()) {
			mRecModeSelector = new ModeSelectorButton(this,
					findViewById(R.id.settingBarInner),
					(ImageButton) findViewById(R.id.photoModeButton),
					golfBsNormalButtonBackgroundIds,
					R.layout.btn_golfmode_select,
					golfBsIds,
					golfBsValues,
					golfBsNormalDrawableResIDs,
					golfBsSelectedDrawableResIDs,
					golfBsAllInnerModeSelectors);
		} else if (mApplicationContext.isBizApp()) {
			mRecModeSelector = new ModeSelectorButton(this,
					findViewById(R.id.settingBarInner),
					(ImageButton) findViewById(R.id.photoModeButton),
					bizNormalButtonBackgroundIds,
					R.layout.btn_mode_select_fr100kt,
					bizIds,
					bizValues,
					bizNormalDrawableResIDs,
					bizSelectedDrawableResIDs);
		} else {
			// TR series gets the single-item set; FR series gets the four-item set on wide cameras
			// or the five-item set with inner selectors otherwise; everything else gets the
			// three-item default with no inner selectors.
			mRecModeSelector = new ModeSelectorButton(this,
					findViewById(R.id.settingBarInner),
					(ImageButton) findViewById(R.id.photoModeButton),
					isKx5601Camera ? proNormalButtonBackgroundIds : isKx5501Camera ? isFR200Camera ? singleNormalButtonBackgroundIds : allNormalButtonBackgroundIds : normalButtonBackgroundIds,
					isKx5501Camera ? isFR200Camera ? R.layout.btn_fr200_mode_select : R.layout.btn_fr_mode_select : R.layout.btn_mode_select,
					isKx5601Camera ? proIds : isKx5501Camera ? isFR200Camera ? singleIds : allIds : ids,
					isKx5601Camera ? proValues : isKx5501Camera ? isFR200Camera ? singleValues : allValues : values,
					isKx5601Camera ? proNormalDrawableResIDs : isKx5501Camera ? isFR200Camera ? singleNormalDrawableResIDs : allNormalDrawableResIDs : normalDrawableResIDs,
					isKx5601Camera ? proSelectedDrawableResIDs : isKx5501Camera ? isFR200Camera ? singleSelectedDrawableResIDs : allSelectedDrawableResIDs : selectedDrawableResIDs,
					isKx5501Camera ? isFR200Camera ? singleAllInnerModeSelectors : allInnerModeSelectors : null);
			// The single item leaves nothing to choose, so the button is disabled; updateRecMode
			// keeps it disabled on every row.
			if (isKx5601Camera) {
				mRecModeSelector.setEnabled(false);
			}
		}

		mRecModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int recMode = container.getSelectedValue();
				// Stored before the -1 check, so picking an item with an inner selector also
				// records -1 for the next screen.
				mRecModeForIntent = recMode;
				if (recMode != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
			    	mRemoteCaptureManager.actionRecMode(RecMode.fromJson(recMode));
				}
				return true;
			}
		});
	}

	private void setupIntervalModeSelector() {
		// Layout, ids and values come from ModeSelectorParams for this camera; INTERVAL starts
		// selected.
		final ModeSelectorParams intervalParams = ModeSelectorParams.Interval(mCameraManager);
		mIntervalModeSelector = new ModeSelector(this,
				intervalParams.getLayoutResID(),
				intervalParams.getButtonBackgroundIds(),
				intervalParams.getViewIds(),
				intervalParams.getClickableViewIds(),
				intervalParams.getValues(),
				intervalParams.getNormalDrawableResIDs(),
				intervalParams.getSelectedDrawableResIDs());
		mIntervalModeSelector.setSelectedViewIdWithValue(RecMode.INTERVAL.jsonValue());

		mIntervalModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int thisValue = container.getSelectedValue();
				if (thisValue != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionRecMode(RecMode.fromJson(thisValue));
				}
				return true;
			}
		});
	}

	private void setupMakeUpModeSelector() {
		// Same pattern for the make-up set; MAKEUP_HDR starts selected.
		final ModeSelectorParams makeUpParams = ModeSelectorParams.MakeUp();
		mMakeUpModeSelector = new ModeSelector(this,
				makeUpParams.getLayoutResID(),
				makeUpParams.getButtonBackgroundIds(),
				makeUpParams.getViewIds(),
				makeUpParams.getClickableViewIds(),
				makeUpParams.getValues(),
				makeUpParams.getNormalDrawableResIDs(),
				makeUpParams.getSelectedDrawableResIDs());

		mMakeUpModeSelector.setSelectedViewIdWithValue(RecMode.MAKEUP_HDR.jsonValue());

		mMakeUpModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int thisValue = container.getSelectedValue();
				if (thisValue != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionRecMode(RecMode.fromJson(thisValue));
				}
				return true;
			}
		});
	}

	private void setupGolfBsModeSelector() {
		final int ids[] = new int[]{
				R.id.icon_golfbs_indoor_backward,
				R.id.icon_golfbs_indoor_front,
				R.id.icon_golfbs_indoor_front_short,
				R.id.icon_golfbs_outdoors_backward,
				R.id.icon_golfbs_outdoors_front,
				R.id.icon_golfbs_outdoors_front_short};
		final int viewIds[] = new int[]{
				R.id.golfBsIndoorBackward,
				R.id.golfBsIndoorFront,
				R.id.golfBsIndoorFrontShort,
				R.id.golfBsOutdoorsBackward,
				R.id.golfBsOutdoorsFront,
				R.id.golfBsOutdoorsFrontShort};
		final int values[] = new int[]{
				RecMode.GOLF_IB.jsonValue(),
				RecMode.GOLF_IF.jsonValue(),
				RecMode.GOLF_IF2.jsonValue(),
				RecMode.GOLF_OB.jsonValue(),
				RecMode.GOLF_OF.jsonValue(),
				RecMode.GOLF_OF2.jsonValue()};
		final int drawIds[] = new int[]{
				R.drawable.btn_remote_golfbs_indoor_backward,
				R.drawable.btn_remote_golfbs_indoor_front,
				R.drawable.btn_remote_golfbs_indoor_front_short,
				R.drawable.btn_remote_golfbs_outdoors_backward,
				R.drawable.btn_remote_golfbs_outdoors_front,
				R.drawable.btn_remote_golfbs_outdoors_front_short};
		final int normalDrawableIds[] = new int[]{
				R.drawable.ico_remote_golfbs_indoor_backward,
				R.drawable.ico_remote_golfbs_indoor_front,
				R.drawable.ico_remote_golfbs_indoor_front_short,
				R.drawable.ico_remote_golfbs_outdoors_backward,
				R.drawable.ico_remote_golfbs_outdoors_front,
				R.drawable.ico_remote_golfbs_outdoors_front_short};
		final int selectedDrawableIds[] = new int[]{
				R.drawable.ico_remote_golfbs_indoor_backward_select,
				R.drawable.ico_remote_golfbs_indoor_front_select,
				R.drawable.ico_remote_golfbs_indoor_front_short_select,
				R.drawable.ico_remote_golfbs_outdoors_backward_select,
				R.drawable.ico_remote_golfbs_outdoors_front_select,
				R.drawable.ico_remote_golfbs_outdoors_front_short_select};

		// viewIds go in the slot the other selectors fill with clickable view ids from
		// ModeSelectorParams.
		mRecGolfBsModeSelector = new ModeSelector(this,
				R.layout.btn_golfbs_select,
				drawIds,
				ids,
				viewIds,
				values,
				normalDrawableIds,
				selectedDrawableIds);
		mRecGolfBsModeSelector.setSelectedViewIdWithValue(RecMode.GOLF_OB.jsonValue());

		mRecGolfBsModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
			@Override
			public boolean onDismiss(ModeSelector container, int selectedViewId) {
				final int thisValue = container.getSelectedValue();
				if (thisValue != -1 && !container.isExistInnerModeSelector(container, selectedViewId)) {
					mRemoteCaptureManager.actionRecMode(RecMode.fromJson(thisValue));
				}
				return true;
			}
		});
	}

	private void setupStillMovieSwitch() {
		mStillMovieSwitch = (ToggleButton) findViewById(R.id.stillMovieSwitch);
		// Fires for every change, including the programmatic setChecked calls in this method and
		// updateStillMovieSwitch.
		mStillMovieSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// オン=録画、オフ=静止
				mRemoteCaptureManager.actionCamMode(isChecked ? CamMode.MOVIE : CamMode.STILL);
			}
		});
		mStillMovieSwitch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger up the touch listener runs before the toggle flips, so the mode sent
				// is the inverse of the current checked state. The switch and main buttons are
				// disabled until later rows re-enable them; returning false lets the toggle
				// proceed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final View shutterButton = findViewById(R.id.shutterButton);
					final View buttonAnalyzer = findViewById(R.id.buttonAnalyzer);
					final View buttonScene = findViewById(R.id.buttonScene);
					final View buttonLookIn = findViewById(R.id.buttonLookIn);
					final View fullScreenButton = findViewById(R.id.fullScreenButton);
					mStillMovieSwitch.setEnabled(false);
					shutterButton.setEnabled(false);
					buttonAnalyzer.setEnabled(false);
					buttonLookIn.setEnabled(false);
					fullScreenButton.setEnabled(false);
					if (mApplicationContext.isBizApp()) {
						buttonScene.setEnabled(false);
					}
					// オン=録画、オフ=静止
					mRemoteCaptureManager.actionCamMode(!mStillMovieSwitch.isChecked() ? CamMode.MOVIE : CamMode.STILL);
				}
				return false;
			}
		});
		// Restores the state saved in onPause; a change from the unchecked default fires the
		// checked-change listener and sends the camera mode.
		mStillMovieSwitch.setChecked(AppPreferences.getStillMovieSw(this));
	}

	/**
	 * Press sends the button's zoom speed; release, or a move outside the button's bounds, sends
	 * STOP. mUpped lets only the first of many outside-move events and the release send STOP, so a
	 * drag off the button then lifting sends one STOP.
	 */
	private class ZoomButtonOnTouchListener implements View.OnTouchListener {
		public ZoomButtonOnTouchListener(final ZoomSpeed inSpeed) {
			mSpeed = inSpeed;
		}

		@Override
		public boolean onTouch(final View v, final MotionEvent inEvent) {
			// 表示域を出て、UPがこないことがある
			final int action = inEvent.getAction();
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					onDown();
					break;
				case MotionEvent.ACTION_MOVE:
					if (!new Rect(0, 0, v.getWidth(), v.getHeight()).contains((int) inEvent.getX(),
							(int) inEvent.getY())) {
						onUp();
					}
					break;
				case MotionEvent.ACTION_UP:
					onUp();
					break;
			}
			return false;
		}

		protected void onDown() {
			zoom(mSpeed);
			mUpped = false;
		}

		protected void onUp() {
			if (!mUpped) {
				// 1回押して、1回UPが来るとは限らない
				zoom(ZoomSpeed.STOP);
				mUpped = true;
			}
		}

		private void zoom(final ZoomSpeed inSpeed) {
			mRemoteCaptureManager.actionZoom(inSpeed);
		}

		private final ZoomSpeed mSpeed;
		private boolean mUpped;
	}

	private void setupZoomButtons() {
		mWButton = findViewById(R.id.w_button);
		// W zooms toward wide and T toward tele, both at the slow speed.
		mWButton.setOnTouchListener(new ZoomButtonOnTouchListener(ZoomSpeed.SLOWWIDE));

		mTButton = findViewById(R.id.t_button);
		mTButton.setOnTouchListener(new ZoomButtonOnTouchListener(ZoomSpeed.SLOWTELE));
	}

	private void emulateBlackout(long duration) {
		// Shows the hider at once and posts its removal after duration milliseconds on the main
		// looper.
		setVisibilityOfBlackout(true);
		HandlerUtil.postOnMainLooper(new Runnable() {
			@Override
			public void run() {
				setVisibilityOfBlackout(false);
			}
		}, duration);
	}

	private void setVisibilityOfBlackout(boolean isHidden) {
		// True hides the through view and shows the hider; both are left disabled either way.
		updateView(findViewById(R.id.through), !isHidden, false);
		updateView(findViewById(R.id.liveViewHider), isHidden, false);
	}

	private void updateUI(Cursor cursor) {
		if (cursor.moveToFirst()) {
			do {
				final RemoteCaptureUIController.UIType type = RemoteCaptureUIController.UIType.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
				final boolean visibility = cursor.getInt(cursor.getColumnIndex("visibility")) == 1;
				final boolean enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
				final String strValue = cursor.getString(cursor.getColumnIndex("value"));
				final int intValue = cursor.getInt(cursor.getColumnIndex("int_value"));
				updateEachUI(type, visibility, enabled, strValue, intValue);
			} while (cursor.moveToNext());
		}

		// The GPS label shows only with the geotag preference on, a valid location and the
		// normal-size screen.
		final boolean geoTagVisible = AppPreferences.getEmbedGeoTag(this) && mApplicationContext.getLocationUpdater().isLocationValid() && !this.isFullScreenMode();
		updateGpsLabel(geoTagVisible, geoTagVisible);
	}

	protected void updateEachUI(final RemoteCaptureUIController.UIType type, final boolean visibility, final boolean enabled, final String strValue, final int intValue) {
		// Protected so a subclass can intercept rows. FLASH and ANALYZER_OR_ALBUM rows are
		// filtered by the golf-app flag, and INTERVAL_MODE rows reach an empty method.
		switch (type) {
			case SELFTIMER:
				updateSelfTimer(visibility, enabled, strValue, intValue);
				break;
			case FLASH:
				if (!mApplicationContext.isGolfApp()) {
					updateFlash(visibility, enabled, strValue, intValue);
				}
				break;
			case REC_MODE:
				updateRecMode(visibility, enabled, strValue, intValue);
				break;
			case WIDE_MODE:
				updateWideMode(visibility, enabled, strValue, intValue);
				break;
			case INTERVAL_MODE:
				updateIntervalMode(visibility, enabled, strValue, intValue);
				break;
			case ZOOM:
				updateZoom(visibility, enabled);
				break;
			case PAST:
				updatePast(visibility, enabled, intValue);
				break;
			case RECENT:
				updateRecent(visibility, enabled, strValue, intValue);
				break;
			case SHUTTER:
				updateShutter(visibility, enabled, strValue, intValue);
				break;
			case STILL_MOVIE_MODE:
				updateStillMovieSwitch(visibility, enabled, intValue);
				break;
			case WAIT_MESSAGE:
				updateWaitMessage(visibility, enabled, strValue);
				break;
			case COUNTDOWN:
				updateCountdown(visibility, intValue);
				break;
			case MOTION_SHUTTER:
				updateMotionShutter(visibility, enabled, strValue, intValue);
				break;
			case BATTERY_LEVEL:
				updateBatteryLevel(visibility, enabled, intValue);
				break;
			case POSSIBLE_SHOTS:
				updatePossibleShots(visibility, enabled, intValue);
				break;
			case POSSIBLE_REC_TIME:
				updatePossibleRecTime(visibility, enabled, intValue);
				break;
			case LINE_GUIDE:
				updateLineGuide(visibility, enabled, strValue, intValue);
				break;
			case HUMAN_FORM_GUIDE:
				updateHumanFormGuide(visibility, enabled, strValue, intValue);
				break;
			case THROUGH:
				updateThrough(visibility, enabled, intValue);
				break;
			case THROUGH_MASK:
				updateThroughMask(visibility, enabled, intValue);
				break;
			case HOME_AS_UP:
				updateHomeAsUp(enabled);
				break;
			case SETTING:
				updateSettingButton(visibility, enabled);
				break;
			case FULL_SCREEN:
				updateFullScreenButton(visibility, enabled);
				break;
			case LOOKIN:
				updateLookInButton(visibility, enabled);
				break;
			case ANALYZER_OR_ALBUM:
				if (mApplicationContext.isGolfApp()) {
					updateAnalyzerOrAlbumButton(visibility, enabled);
				}
				break;
			case LONG_LEGS:
				updateLongLegsGuide(visibility, enabled, intValue);
				break;
			default:
				Log.w(TAG, "Unknown UI-type:" + type);
				break;
		}
	}

	private void updateSelfTimer(boolean visibility, boolean enabled, final String strValue, final int intValue) {
		final ImageButton selfTimerSwitch = (ImageButton) findViewById(R.id.selfTimerSwitchButton);
		updateView(selfTimerSwitch, visibility, enabled);

		//strValue（選択できる種類）がある場合のみ更新する。
		if (!TextUtils.isEmpty(strValue)) {
			// strValue is parsed as a decimal int and throws on anything else. Item indices 0 to 4
			// are checked against off, 10 s, 2 s, triple and 5 s in that order. An index is the
			// item's place in the ids of setupSelfTimerSelector, and one past the last item does
			// nothing: the golf and biz apps' 5 s item is index 2 and follows the 2 s bit, which
			// the masks of RemoteCaptureManager always set or clear together with the 5 s bit.
			final int availability = Integer.parseInt(strValue);
			mSelfTimerSelector.setEnabledWithItemIndex(0, enabled && CamSetting.SelfTimerAvailability.isEnableOff(availability));
			mSelfTimerSelector.setEnabledWithItemIndex(1, enabled && CamSetting.SelfTimerAvailability.isEnable10Sec(availability));
			mSelfTimerSelector.setEnabledWithItemIndex(2, enabled && CamSetting.SelfTimerAvailability.isEnable2Sec(availability));
			mSelfTimerSelector.setEnabledWithItemIndex(3, enabled && CamSetting.SelfTimerAvailability.isEnableTriple(availability));
			mSelfTimerSelector.setEnabledWithItemIndex(4, enabled && CamSetting.SelfTimerAvailability.isEnable5Sec(availability));
		}
		// The selected value is applied even when the row carries no availability string.
		mSelfTimerSelector.setValue(intValue);
	}

	private void updateFlash(boolean visibility, boolean enabled, final String strValue, final int intValue) {
		final ImageButton flashSwitch = (ImageButton) findViewById(R.id.ledLightToggleButton);
		updateView(flashSwitch, visibility, enabled);

		if (!TextUtils.isEmpty(strValue)) {
			// Integer.parseInt takes strValue as a decimal bit set; items 0 to 3 are enabled only
			// when the row is enabled and the matching flash bit is set.
			final int availability = Integer.parseInt(strValue);
			mFlashSelector.setEnabledWithItemIndex(0, enabled && CamSetting.FlashAvailability.isEnableAuto(availability));
			mFlashSelector.setEnabledWithItemIndex(1, enabled && CamSetting.FlashAvailability.isEnableOff(availability));
			mFlashSelector.setEnabledWithItemIndex(2, enabled && CamSetting.FlashAvailability.isEnableOn(availability));
			mFlashSelector.setEnabledWithItemIndex(3, enabled && CamSetting.FlashAvailability.isEnableRedEyeReduction(availability));
		}
		mFlashSelector.setValue(intValue);
	}

	private void updateWideMode(boolean visibility, boolean enabled, final String strValue, final int intValue) {
		final ImageButton wideButton = (ImageButton) findViewById(R.id.wideButton);
		updateView(wideButton, visibility, enabled);
		// Only the selection changes; strValue is not read here.
		mWideModeSelector.setValue(intValue);
	}

	private void updateRecMode(boolean visibility, boolean enabled, final String strValue, int intValue) {
		final ImageButton photoModeButton = (ImageButton) findViewById(R.id.photoModeButton);
		final boolean isKx5501Camera = mCameraManager.isCameraSeriesFR();
		final boolean isKx5601Camera = mCameraManager.isCameraSeriesTR();
		// TR series keeps the button disabled whatever the row says.
		final boolean isEnabled = enabled && !isKx5601Camera;

		if (mRecModeValue != RecMode.NONE.jsonValue()) {
			intValue = mRecModeValue;
			mRecModeValue = RecMode.NONE.jsonValue();
		}

		updateView(photoModeButton, visibility, isEnabled);
		updateModeSelector(visibility, isEnabled, strValue, intValue);

		mRecModeForIntent = intValue;

		// For FR series the SSID check decides whether the observation item is offered: it is
		// enabled only when the connected SSID appears in the app's SSID list, and a null
		// connected SSID matches nothing.
		if (isKx5501Camera) {
			if (mCameraManager.isKx1507Camera()) {
				final String selectedConnectedSSID = mApplicationContext.getConnectedSSID();

				boolean isInSSIDList = false;
				for (final String ssidName : mApplicationContext.getSSIDList()) {
					if (ssidName.equals(selectedConnectedSSID)) {
						isInSSIDList = true;
						break;
					}
				}
				// For this camera type the observation entry is item 2 of the interval inner
				// selector, and its label turns black when allowed and light grey when not.
				mIntervalModeSelector.setEnabledWithItemIndex(2, isInSSIDList);
				mIntervalModeSelector.setClickableWithItemIndex(2, isInSSIDList);

				final TextView textModeObservation = (TextView) mIntervalModeSelector.getClickableWithItemIndex(R.id.text_observation);
				if (textModeObservation != null) {
					if (isInSSIDList) {
						textModeObservation.setTextColor(Color.BLACK);
					} else {
						textModeObservation.setTextColor(Color.LTGRAY);
					}
				}
			} else {
				final String selectedConnectedSSID = mApplicationContext.getConnectedSSID();

				boolean isInSSIDList = false;
				for (final String ssidName : mApplicationContext.getSSIDList()) {
					if (ssidName.equals(selectedConnectedSSID)) {
						isInSSIDList = true;
						break;
					}
				}
				// Otherwise it is the last outer item, INTERVAL_AUTO: index 4 in the five-item set
				// and index 3 in the wide camera's four-item set.
				mRecModeSelector.setEnabledWithItemIndex(mCameraManager.isWideCamera() ? 3 : 4, isInSSIDList);
			}
		}
	}

	private void updateModeSelector(boolean visibility, boolean enabled, final String strValue, int intValue) {
		// A visible row re-initialises the selector with the value before setting it; a hidden row
		// only updates the value.
		if (visibility) {
			mRecModeSelector.initModeSelectorWithValue(intValue);
		}
		mRecModeSelector.setValue(intValue);
	}

	private void updateIntervalMode(boolean visibility, boolean enabled, final String strValue, int intValue) {

	}

	private void updateZoom(boolean visibility, boolean enabled) {
		final View w_label = findViewById(R.id.w_label);
		final View t_label = findViewById(R.id.t_label);
		updateView(w_label, visibility, enabled);
		updateView(t_label, visibility, enabled);
		updateView(mTButton, visibility, enabled);
		updateView(mWButton, visibility, enabled);
	}

	private void updatePast(boolean visibility, boolean enabled, final int label) {
		final ImageView pastButton = (ImageView) findViewById(R.id.pastButton);
		updateView(pastButton, visibility, enabled);

		// Label 1 swaps in the blinking animation and starts it; any other value restores the
		// static image.
		if (label == 1) {
			pastButton.setImageResource(R.drawable.pastbutton_animation);
			((AnimationDrawable) pastButton.getDrawable()).start();
		} else {
			pastButton.setImageResource(R.drawable.btn_remote_past);
		}
	}

	private void updateRecent(boolean visibility, boolean enabled, final String strValue, final int intValue) {
		final View recentButton = findViewById(R.id.getRecentButton);
		// A null value hides and disables the button. Otherwise the state comes from
		// UpdateState.getUpdateStateFromExtra with the intent and the row, an unchanged state
		// returns early, and a new one also updates the manager's remembered enabled flag.
		if (strValue != null) {
			final UpdateState updateState = UpdateState.getUpdateStateFromExtra(getIntent(), EXTRA_RECENT, visibility, enabled, strValue, intValue);
			if (mPrevRecentState != null && mPrevRecentState.equals(updateState)) {
				return;
			}

			mPrevRecentState = updateState;
			mRemoteCaptureManager.setPrevIsEnableRecentButton(Boolean.valueOf(updateState.getStringValue()));
			updateView(recentButton, updateState.isVisibility(), updateState.isEnabled());
		} else {
			updateView(recentButton, false, false);
		}
	}

	private void updateShutter(boolean visibility, boolean enabled, final String strValue, final int intValue) {
		// Hidden rows are ignored, so the button keeps its last look until a visible row arrives.
		if (!visibility) {
			return;
		}

		final UpdateState updateState = UpdateState.getUpdateStateFromExtra(getIntent(), EXTRA_SHUTTER, visibility, enabled, strValue, intValue);
		if (mPrevShutterState != null && mPrevShutterState.equals(updateState)) {
			return;
		}
		mPrevShutterState = updateState;
		final ImageButton shutterButton = (ImageButton) findViewById(R.id.shutterButton);
		updateView(shutterButton, updateState.isVisibility(), updateState.isEnabled());

		// Value 0 sets the normal background, 1 clears the image and sets the movie background, 2
		// starts the recording animation; other values change only visibility and enabled state.
		switch (updateState.getValue()) {
			case 0:/*Normal*/
				shutterButton.setBackgroundResource(R.drawable.btn_remote_shutter);
				break;
			case 1:/*Movie*/
				shutterButton.setImageResource(0);
				shutterButton.setBackgroundResource(R.drawable.btn_remote_shutter_mov);
				break;
			case 2:/*Recording*/
				shutterButton.setImageResource(R.drawable.recording_animation);
                ((AnimationDrawable) shutterButton.getDrawable()).start();
				break;
			default:
				break;
		}
	}

	private void updateStillMovieSwitch(boolean visibility, boolean enabled, final int mode) {
		updateView(mStillMovieSwitch, visibility, enabled);
		// The checked state comes from the manager's movie flag, not from the row's value.
		mStillMovieSwitch.setChecked(mRemoteCaptureManager.isMovieSelected()); // オン=録画、オフ=静止
		// In the biz app the scene button, disabled by the switch's touch handler, is enabled
		// again here.
		if (visibility && enabled && mApplicationContext.isBizApp()) {
			findViewById(R.id.buttonScene).setEnabled(true);
		}
	}

	private void updateWaitMessage(boolean visibility, boolean enabled, final String strValue) {
		final TextView messageView = (TextView) findViewById(R.id.messageView);
		messageView.setText(strValue);
		messageView.setBackgroundColor(Color.argb(120, 192, 192, 192));

		//テキストをレイアウト中央に設置する
		SurfaceView through = (SurfaceView) findViewById(R.id.liveView);
		int throughW = through.getRight();
		int throughH = through.getBottom();

		Paint paint = new Paint();
		paint.setTextSize(messageView.getTextSize());

		if (strValue != null) {
			if (strValue.equals(mCameraManager.getContext().getString(R.string.please_wait_a_moment_processing_image_in_camera))) {
				if (((App) mCameraManager.getContext()).isNormalApp()) {
					messageView.setTextColor(Color.DKGRAY);
				}
				// For the processing message only the text after the first newline is measured,
				// and the height is twice the font's recommended line spacing from
				// getFontMetrics(null).
				final String infoStr = strValue.substring(strValue.indexOf("\n") + 1);
				int infoW = (int) paint.measureText(infoStr);
				int infoH = (int) paint.getFontMetrics(null) * 2;
				int paddingX = (throughW - infoW) / 2;
				int paddingY = (throughH - infoH) / 2;
				messageView.setPadding(paddingX, paddingY, paddingX, paddingY);
			} else {
				if (((App) mCameraManager.getContext()).isNormalApp()) {
					if (strValue.equals(mCameraManager.getContext().getString(R.string.recording_movie))) {
						messageView.setTextColor(Color.WHITE);
					} else {
						messageView.setTextColor(Color.DKGRAY);
					}
				}
				int infoW = (int) paint.measureText(strValue);
				Paint.FontMetrics fm = paint.getFontMetrics();
				float b = fm.bottom;
				float t = fm.top;
				int infoH = (int) (b - t);
				int paddingX = (throughW - infoW) / 2;
				int paddingY = (throughH - infoH) / 2;
				messageView.setPadding(paddingX, paddingY, paddingX, paddingY);
			}
		}

		// Visible only for non-empty text; the flag also hides the motion-shutter icon.
		mIsEnableWaitMessage = (strValue != null && !strValue.isEmpty());
		updateView(messageView, mIsEnableWaitMessage, enabled);
	}

	private void updateCountdown(boolean visibility, int count) {
		mCountDownTextView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// The number shown is the row's int value, even when the view is hidden.
		mCountDownTextView.setText(String.valueOf(count));
	}

	private void updateHomeAsUp(boolean enabled) {
		final android.app.ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(enabled);
		}
	}

    private void updateSettingButton(final boolean visibility, final boolean enabled) {
        mIsVisibleSettingButton = visibility;
        mIsEnabledSettingButton = enabled;
        // invalidateOptionsMenu leads to onPrepareOptionsMenu, which applies the two stored flags.
        invalidateOptionsMenu();
    }

	private void updateFullScreenButton(final boolean visibility, final boolean enabled) {
		final View fullScreenButton = findViewById(R.id.fullScreenButton);
		updateView(fullScreenButton, visibility, enabled);
	}

	private void updateLookInButton(final boolean visibility, final boolean enabled) {
		final View buttonLookIn = findViewById(R.id.buttonLookIn);
		updateView(buttonLookIn, visibility, enabled);
	}

	private void updateAnalyzerOrAlbumButton(final boolean visibility, final boolean enabled) {
		final View buttonAnalyzerOrAlbum = findViewById(R.id.buttonAnalyzer);
		updateView(buttonAnalyzerOrAlbum, visibility, enabled);
	}

	private void updateMotionShutter(boolean visibility, boolean enabled, final String visualParam, final int motionShutterValue) {
		// The view is found by resource name at run time, so a layout without a motionShutter view
		// leaves it null and only the icon choice is computed.
		final ImageView animation = (ImageView) findViewById(this.getResources().getIdentifier("motionShutter", "id", this.getPackageName()));
		int imageId = 0;
		int drawableId = 0;
		// OFF hides the icon; ON hides it during a countdown and otherwise shows the hand-off
		// icon; WAIT shows hand-on while recording a movie and hand-off otherwise; BLINK starts
		// the blink animation.
		switch (MotionShutterIcon.fromInt(motionShutterValue)) {
			case OFF:
				visibility = false;
				enabled = false;
				imageId = 0;
				drawableId = 0;
				break;
			case ON:
				if (!mRemoteCaptureManager.isNotCountdown()) {
					visibility = false;
					enabled = false;
					imageId = 0;
					drawableId = 0;
				} else {
					imageId = R.drawable.ico_remote_hand_off;
					drawableId = 0;
				}
				break;
			case WAIT:
				imageId = mRemoteCaptureManager.isInRecMovie() ? R.drawable.ico_remote_hand_on : R.drawable.ico_remote_hand_off;
				drawableId = 0;
				break;
			case BLINK:
				imageId = 0;
				drawableId = R.drawable.motion_shutter_animation;
				break;
		}

		if (mIsEnableWaitMessage) {
			// 「SD処理中」などメッセージ表示時は、Motionshutterも隠す
			visibility = false;
			enabled = false;
		}

		if (animation != null) {
			animation.setImageResource(imageId);
			if (drawableId != 0) {
				animation.setImageResource(drawableId);
				((AnimationDrawable) animation.getDrawable()).start();
			}
			updateView(animation, visibility, enabled);

			// スルー枠内に配置
			if (visibility && (mThroughRect != null)) {
				//LiveView描画領域
				final SurfaceView liveView = (SurfaceView) findViewById(R.id.liveView);
				//MotionShutterアイコン
				final ImageView motionShutter = (ImageView) findViewById(R.id.motionShutter);

				// Margins are 6 dp on top and 8 dp at the side, scaled by display density: at
				// density 3 that is 18 and 24 pixels.
				final float dip = mApplicationContext.getResources().getDisplayMetrics().density;
				final float liveviewW = liveView.getWidth();
				final float liveviewH = liveView.getHeight();
				final float throughW = mThroughRect.width();
				final float throughR = mThroughRect.left;
				final float throughT = mThroughRect.top;
				final float motionW = motionShutter.getWidth();
				final float marginTop = 6 * dip;
				final float marginSide = 8 * dip;

				final int lefty;
				if (visualParam != null) {
					final int visual = Integer.valueOf(visualParam);
					// visualParam packs two flags in one decimal int: the upper 16 bits hold the
					// Lefty value and the lower 16 bits the Mirror value; Integer.valueOf throws
					// on non-numeric text.
					lefty = Lefty.fromInt((visual >> 16) & 0xffff) == Lefty.ON ? 1 : 0;
				} else {
					lefty = 0;
				}
				final int mirror;
				if (visualParam != null) {
					final int visual = Integer.valueOf(visualParam);
					mirror = (Mirror.fromInt(visual & 0xffff) == Mirror.ON ? 1 : 0);
				} else {
					mirror = 0;
				}
				// The icon goes right when mirror and lefty are equal: 0,0 gives 0^0^1=1, right;
				// 1,0 gives 0, left.
				final boolean right = (mirror ^ lefty ^ 1) != 0;
				// throughR holds the rect's left edge. With a 1080 live view, left 135, icon 90
				// and margin 24, right gives -(1080-135-90)+24 = -831; with through width 810,
				// left gives -(1080-810)/2-24 = -159.
				final float motionX = right ?
						((liveviewW - throughR - motionShutter.getWidth()) * -1.f + marginSide) :
						((liveviewW - throughW) / 2.f * -1.f - marginSide);
				motionShutter.setTranslationX(motionX);
				motionShutter.setTranslationY(throughT + marginTop);
			}
		}
	}

	private void updateLineGuide(boolean visibility, boolean enabled, final String visualParam, int drawIds) {
		final int lefty;
		final int mirror;
		// Same packed decoding as updateMotionShutter; a null value means neither lefty nor
		// mirror.
		if (visualParam != null) {
			final int visual = Integer.valueOf(visualParam);
			lefty = (Lefty.fromInt((visual >> 16) & 0xffff) == Lefty.ON ? 1 : 0);
			mirror = (Mirror.fromInt(visual & 0xffff) == Mirror.ON ? 1 : 0);
		} else {
			lefty = 0;
			mirror = 0;
		}
		// Both guide methods share one GuideView and set the through rect, rec mode and flags, but
		// each switches only its own visibility, so line and human-form guides toggle
		// independently.
		final GuideView guideView = (GuideView) findViewById(R.id.guideView);
		guideView.setThroughRect(mThroughRect);
		guideView.setRecMode(RecMode.fromJson(drawIds));
		guideView.setLineGuideVisibility(visibility);
		guideView.setLefty(lefty != 0);
		guideView.setMirror(mirror != 0);
		guideView.setWillNotDraw(false);
		guideView.invalidate();
	}

	private void updateHumanFormGuide(boolean visibility, boolean enabled, final String visualParam, int drawIds) {
		final int lefty;
		final int mirror;
		if (visualParam != null) {
			final int visual = Integer.valueOf(visualParam);
			lefty = (Lefty.fromInt((visual >> 16) & 0xffff) == Lefty.ON ? 1 : 0);
			mirror = (Mirror.fromInt(visual & 0xffff) == Mirror.ON ? 1 : 0);
		} else {
			lefty = 0;
			mirror = 0;
		}
		final GuideView guideView = (GuideView) findViewById(R.id.guideView);
		guideView.setThroughRect(mThroughRect);
		guideView.setRecMode(RecMode.fromJson(drawIds));
		guideView.setHumanFormGuideVisibility(visibility);
		guideView.setLefty(lefty != 0);
		guideView.setMirror(mirror != 0);
		guideView.setWillNotDraw(false);
		guideView.invalidate();
	}

	private void updateBatteryLevel(final boolean visibility, final boolean enabled, final int batteryLevel) {
		final ImageView batteryMark = (ImageView) findViewById(R.id.batteryMark);
		int batteryDrawableId = 0;

		// LEVEL0 and LEVEL1 share the same icon; any value outside these cases leaves 0, which
		// clears the background.
		switch (BatteryLevel.fromInt(batteryLevel)) {
			case LEVEL0:
			case LEVEL1:
				batteryDrawableId = R.drawable.ico_remote_battery4;
				break;
			case LEVEL2:
				batteryDrawableId = R.drawable.ico_remote_battery3;
				break;
			case LEVEL3:
				batteryDrawableId = R.drawable.ico_remote_battery2;
				break;
			case LEVEL4:
				batteryDrawableId = R.drawable.ico_remote_battery1;
				break;
			case CHARGE:
				batteryDrawableId = R.drawable.ico_remote_battery5;
				break;
		}

		if (batteryMark != null) {
			batteryMark.setBackgroundResource(batteryDrawableId);
			updateView(batteryMark, visibility, enabled);
		}
	}

	private void updatePossibleShots(final boolean visibility, final boolean enabled, final int possibleShots) {
		String possibleShotsStr;
		if (mApplicationContext.isGolfApp()) {
			// "%1$,3d" groups thousands and pads to three characters: 5 becomes "  5" and 1234
			// becomes "1,234", with the separator following the default locale.
			possibleShotsStr = String.format("%1$,3d", possibleShots) + getText(R.string.cs_shots_unit);
		} else {
			possibleShotsStr = String.format("%1$,3d", possibleShots);
		}
		// Shots and recording time share one text view; each is written only in its own mode, so a
		// row for the other mode leaves the view untouched.
		if (!mRemoteCaptureManager.isMovieSelected()) {
			mRemainingAmount.setText(possibleShotsStr);
			updateView(mRemainingAmount, visibility, enabled);
		}
	}

	private void updatePossibleRecTime(final boolean visibility, final boolean enabled, final int possibleRecTime) {
		// Seconds split into hours, minutes and seconds: 3725 gives 1, 2 and 5, shown as 01:02:05.
		final int hour = possibleRecTime / (60 * 60);
		final int minute = (possibleRecTime % (60 * 60)) / 60;
		final int second = possibleRecTime % 60;
		final String possibleRecTimeStr = String.format("%02d:%02d:%02d", hour, minute, second);

		if (mRemoteCaptureManager.isMovieSelected()) {
			mRemainingAmount.setText(possibleRecTimeStr);
			updateView(mRemainingAmount, visibility, enabled);
		}
	}

	private void updateGpsLabel(final boolean visibility, final boolean enabled) {
		final View gpsLabel = findViewById(R.id.gpsLabel);
		updateView(gpsLabel, visibility, enabled);
	}

    private void updateThrough(final boolean visibility, final boolean enabled, final int color) {
        final View throughMask = findViewById(R.id.liveViewHider);
        // The row's int value is the hider's colour; the through view and the hider take opposite
        // visibility.
        throughMask.setBackgroundColor(color);
        updateView(findViewById(R.id.through), visibility, enabled);
        updateView(findViewById(R.id.liveViewHider), !visibility, enabled);
    }

    private void updateThroughMask(final boolean visibility, final boolean enabled, final int throughMaskValue) {
        final MaskView maskView = (MaskView) findViewById(R.id.maskView);

        // A layout without a mask view skips drawing, and updateView ignores null.
        if ((maskView != null)) {
            maskView.setThroughRect(mThroughRect);
            if (visibility) {
                maskView.setWillNotDraw(false);
                maskView.invalidate();
            }
        }

        updateView(maskView, visibility, enabled);
    }

	private void updateLongLegsGuide(final boolean visibility, final boolean enabled, final int types) {
		// Only this camera type shows long-legs guides; rows for other cameras are ignored.
		if (!mCameraManager.isKx1507Camera()) {
			return;
		}

		boolean waitMessage = false;
		if (mIsEnableWaitMessage) {
			final TextView messageView = (TextView) findViewById(R.id.messageView);
			if (messageView.getText().toString().equals(mCameraManager.getContext().getString(R.string.please_wait_a_moment_processing_image_in_camera))) {
				waitMessage = true;
			}
		}
		// Both guides hide in movie mode, while the in-camera processing message is up, or in an
		// interval rec mode.
		if (mRemoteCaptureManager.isMovieSelected() || (waitMessage) || mRemoteCaptureManager.getRecMode().isInterval()) {
			mLongLegsGuideStanding.setVisibility(View.GONE);
			mLongLegsGuideSitting.setVisibility(View.GONE);
		} else {
			// 0 hides both, 1 shows standing, 2 shows sitting; other values leave visibility
			// unchanged.
			switch (types) {
				case 0x00:
					mLongLegsGuideStanding.setVisibility(View.GONE);
					mLongLegsGuideSitting.setVisibility(View.GONE);
					break;
				case 0x01:
					mLongLegsGuideStanding.setVisibility(View.VISIBLE);
					mLongLegsGuideSitting.setVisibility(View.GONE);
					break;
				case 0x02:
					mLongLegsGuideStanding.setVisibility(View.GONE);
					mLongLegsGuideSitting.setVisibility(View.VISIBLE);
					break;
			}
			// スルー領域の向きで切り替え
			if (mThroughRect != null) {
                // The exact base class uses the normal images and subclasses the _full ones; a
                // square through rect matches neither branch and keeps the previous images.
                if (this.getClass().getName().equals(RemoteCaptureActivity.class.getName())) {
                    if (mThroughRect.width() > mThroughRect.height()) {
                        // 横長
                        mLongLegsGuideStanding.setImageResource(R.drawable.guide_longleg_stand_w);
                        mLongLegsGuideSitting.setImageResource(R.drawable.guide_longleg_sit_w);
                    } else if (mThroughRect.height() > mThroughRect.width()) {
                        // 縦長
                        mLongLegsGuideStanding.setImageResource(R.drawable.guide_longleg_stand_h);
                        mLongLegsGuideSitting.setImageResource(R.drawable.guide_longleg_sit_h);
                    }
                } else {
                    if (mThroughRect.width() > mThroughRect.height()) {
                        // 横長
                        mLongLegsGuideStanding.setImageResource(R.drawable.guide_longleg_stand_w_full);
                        mLongLegsGuideSitting.setImageResource(R.drawable.guide_longleg_sit_w_full);
                    } else if (mThroughRect.height() > mThroughRect.width()) {
                        // 縦長
                        mLongLegsGuideStanding.setImageResource(R.drawable.guide_longleg_stand_h_full);
                        mLongLegsGuideSitting.setImageResource(R.drawable.guide_longleg_sit_h_full);
                    }
                }
			}
		}
	}

	private void updateView(View view, final boolean visibility, final boolean enabled) {
		if (view != null) {
			// INVISIBLE rather than GONE keeps each control's layout space, so hiding one does not
			// shift the others; null views are skipped.
			view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
			view.setEnabled(enabled);
		}
	}

	/**
	 * This class returns false: the full-size button then targets the full-screen class and the
	 * GPS label may show; a subclass can return true.
	 */
	protected boolean isFullScreenMode() {
		return false;
	}

	private void changeAppModeAfterEndLive() {
		// Chains camera calls: end live, then switch to WEBSERVER mode, then register the PHASE
		// receiver before starting the connect so its message is not missed. A failed response or
		// missing data at either step stops the chain silently.
		mCameraManager.endLive(new CameraManager.CompletionHandler() {
			@Override
			public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject data, Exception e) {
				if (HttpURLConnectionResponse.isOK(response) && (data != null)) {
					// WEBに移行
					manager.changeAppMode(AppMode.WEBSERVER, new CameraManager.CompletionHandler() {
						@Override
						public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject data, Exception e) {
							if (HttpURLConnectionResponse.isOK(response) && (data != null)) {
								mConnectionSeqenceReceiver.register(manager.getContext());
								mCameraManager.startConnect(AppMode.NONE);
							}
						}
					});
				}
			}
		});
	}

	private void startMultiViewActivity() {
		// Keeps the connection because multi-view reuses it; the caller finishes this screen
		// afterwards.
		mNeedDisconnect = false;
		final Intent intent = new Intent(this, MultiViewActivity.class);
		intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
		startActivity(intent);
	}

	private void showErrorAlert(final int inMessage) {
		if (inMessage != 0) {
			AlertUtil.errorAlert(this, inMessage);
		}
	}

	private void showAutomaticDismissAlert(final int inMessage, final long alertTimer) {
		if (inMessage != 0) {
			AlertUtil.automaticDismissAlert(this, inMessage, alertTimer);
		}
	}

	private void showRemoteCaptureSetting() {
		// Keeps the connection while settings are open and passes the camera address, series type,
		// rec mode, wide mode and still/movie choice.
		mNeedDisconnect = false;
		final Intent intent = new Intent(this, RemoteCaptureSettingActivity.class);
		intent.putExtra("ADDRESS", mCameraManager.getCameraAddressInfo());
		intent.putExtra("CAMERA_SERIES_TYPE", mCameraManager.getSeriesType());
		intent.putExtra("REC_MODE", mRemoteCaptureManager.getRecMode());
		intent.putExtra("WIDE_MODE", mRemoteCaptureManager.getWideMode());
		intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
		startActivityForResult(intent, REQUEST_CODE_SETTING);
	}
}
