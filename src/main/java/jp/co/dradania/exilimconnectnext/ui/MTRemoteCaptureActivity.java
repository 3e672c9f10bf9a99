/*
 * Connects the MT device over Bluetooth LE with the camera's live view and runs one of two flows.
 * In the real-time flow, streamed waist angles turn a 3D box. In the oneshot flow, the screen
 * waits for an address, records a swing and then pulls the swing data. Commands leave as
 * control-point writes through the app object, and their responses and events return as local
 * broadcasts to MTGolfServiceReceiver. Its handlers set a shared group of flags that every button
 * updater checks before enabling a control. Camera state reaches the views through four cursor
 * loaders, and when the camera's image push completes, exportMTFiles joins the stored swing chunks
 * into BVH and XML files next to the copied image. onResume resets the flags, sends the recording
 * mode and starts the MT; onPause stops the timer, the oneshot and the MT again.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.com.quaneza.BVHManager;
import ca.com.quaneza.BvhResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.dradania.box3dtool.Box3DTool;
import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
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
import jp.co.dradania.exilimconnectnext.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimconnectnext.camera.params.BatteryLevel;
import jp.co.dradania.exilimconnectnext.camera.params.CamMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ConnectedCameraAppMode;
import jp.co.dradania.exilimconnectnext.camera.params.GolfRecMode;
import jp.co.dradania.exilimconnectnext.camera.params.Lefty;
import jp.co.dradania.exilimconnectnext.camera.params.Mirror;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.ZoomSpeed;
import jp.co.dradania.exilimconnectnext.dto.RelationData;
import jp.co.dradania.exilimconnectnext.dto.SyncData;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.golf.view.activity.MTMeasureActivity;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.mt.MTRemoteCaptureProvider;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider;
import jp.co.dradania.exilimconnectnext.mt.params.RTColor;
import jp.co.dradania.exilimconnectnext.mt.params.RTMode;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.AxisUtil;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Subclasses can replace the layout through getLayoutResID and report full-screen through
 * isFullScreenMode; onClickFullScreenButton and updateUI read the latter to decide which screen to
 * open and whether the GPS label may show.
 */
public class MTRemoteCaptureActivity extends MTCommonActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "MTRemoteCaptureActivity";
    /**
     * Intent extra keys for the swing transfer state. onClickFullScreenButton and
     * showRemoteCaptureSetting write them, and onCreate and initMTFlags read them back, so a
     * transfer's flags, key and length survive a move between screens.
     */
    public static final String EXTRA_FIRST = "FIRST";
    public static final String EXTRA_ADDRESS = "ADDRESS";
    public static final String EXTRA_SHUTTER = "SHUTTER";
    public static final String EXTRA_RECENT = "RECENT";
    public static final String EXTRA_RECENT_ENABLED = "RECENT_ENABLED";
    public static final String EXTRA_INSERTED_SWING_DATA = "INSERTED_SWING_DATA";
    public static final String EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED = "SWING_DATA_TRANSFER_REQUEST_SUCCEED";
    public static final String EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME = "SWING_DATA_TRANSFER_REQUEST_TIME";
    public static final String EXTRA_SWING_DATA_LENGTH = "SWING_DATA_LENGTH";
    public static final String EXTRA_SWITCH_MODE = "SWITCH_MODE";
    /**
     * Number of 100 ms ticks the WLAN wait timer counts before giving up: 130 ticks come to about
     * 13 seconds, after which the screen returns to the mode chooser.
     */
    final static public int MT_WLAN_WAIT_TIME = 130;
    /**
     * Failed WLAN sync events allowed before wLanRetryError. The counter is compared with
     * greater-than, so with 3 the first three failures each retry and the fourth shows the error.
     */
    final static public int START_ONESHOT_MAX_RETRY_COUNT = 3;

    /**
     * Request code for the settings screen; onActivityResult matches it to keep the returned
     * intent for initMTFlags.
     */
    private static final int REQUEST_CODE_SETTING = 1;

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on, one for each content provider
     * this screen watches.
     */
    private static final int LOADER_ID_UI_CONTROLLER = 0;
    private static final int LOADER_ID_IMAGES = 1;
    private static final int LOADER_ID_PHASE = 2;
    private static final int LOADER_ID_SWING_DATA = 3;

    /**
     * Every id here gets this activity as its click listener in onCreate, so each one must exist
     * in the layout from getLayoutResID and should have a case in onClick, or the click only logs
     * a warning.
     */
    final int[] VIEW_IDS = new int[]{
            R.id.getRecentButton,
            R.id.buttonRealTime,
            R.id.buttonOneShot,
            R.id.fullScreenButton,
            R.id.buttonLookIn,
            R.id.buttonAnalyzer,
            R.id.calibrationButton,
            R.id.stopButton,
            R.id.photoModeButton,
    };

    /**
     * Decides in onPause whether remote capture and look-in are stopped. onResume resets it to
     * true, and each path that opens another screen of this flow (full screen, calibration,
     * settings, multi view) sets it false first so the camera link is kept.
     */
    protected boolean mNeedDisconnect = true;
    private boolean mLocationEnabled;
    protected CameraManager mCameraManager;
    protected RemoteCaptureManager mRemoteCaptureManager;
    /**
     * Last recent-button state applied by updateRecent. A new state equal to it is skipped, and
     * onClickFullScreenButton hands it on in EXTRA_RECENT.
     */
    protected UpdateState mPrevRecentState;
    protected UpdateState mPrevShutterState;
    protected boolean mIsInsertedSwingData;             // Flag to insert data.
    protected boolean mIsSwingDataTransferRequestSucceed;   // Flag to succeed request for swing data transfer.
    protected boolean mIsRecentEnabled;                 // Flag of the camera can do recent.
    private CopyingHudFragment mCopyingHud;
    /**
     * Key that ties stored swing chunks to one transfer. requestSwingData sets it in milliseconds,
     * and insertSwingData, exportMTFiles and the cancel handler all use the same value.
     */
    protected Long mSwingDataTransferReqTime;
    /**
     * Key for the waist-angle point rows, set in seconds when the analysis-complete event arrives,
     * so its unit differs from mSwingDataTransferReqTime.
     */
    private Long mFivePointDataTransferReqTime;
    /**
     * Byte count the MT announced for the whole swing. exportMTFiles writes files only when the
     * joined chunks have exactly this length.
     */
    protected long mSwingDataLength;
    private TextView mRemainingAmount;
    /**
     * Result intent from the settings screen, kept until initMTFlags in onResume copies its flags
     * and clears it.
     */
    private Intent mSettingResultIntent;
    // True when the setting button of menu item can click and view.
    private boolean mIsEnabledSettingButton = false;
    private boolean mIsVisibleSettingButton = false;
    private MTWLanWaitFragment mMTWLanWait;
    /**
     * Popups for the photo mode button: the oneshot one picks one of six camera recording modes,
     * and the real-time one picks one of three viewing directions.
     */
    private ModeSelector mOneSHotModeSelector;
    private ModeSelector mRealTimeModeSelector;
    private ImageButton mStopButton;
    private ImageButton mPhotoModeButton;
    private RelativeLayout mMainRelativeLayout;
    /**
     * Viewing direction for the real-time box, loaded from preferences in
     * setupRealTimeModeSelector and saved back when the user picks another.
     */
    private RTMode mRTMode;
    /**
     * Handler on the main looper, created in onCreate, that updateBox posts the angle text updates
     * to.
     */
    private Handler mUiHandler;
    private TextView mMtStatusMessageTextView;
    private TextView mForwardTitleTextView;
    private TextView mRotationTitleTextView;
    private TextView mSwingTitleTextView;
    private TextView mForwardTextView;
    private TextView mRotationTextView;
    private TextView mSwingTextView;
    /**
     * Drawable resource ids last applied to the photo mode button, restored by setOneShotUI and
     * setRealTimeUI. The value 0 means nothing has been chosen yet, and those methods then fall
     * back to a default drawable.
     */
    private int mSelectedOneshotViewId;
    private int mSelectedRealtimeViewId;
    /**
     * Registered for the MT broadcast actions in onResume and unregistered in onPause, so MT
     * responses are handled only while this screen is in front.
     */
    private BroadcastReceiver mMTGolfServiceReceiver;
    private boolean mLefty;
    private boolean mMirror;
    /**
     * Camera direction for the 3D box, chosen in SetBoxViewType; updateBox also reads it to decide
     * whether to flip angles.
     */
    private Box3DTool.ViewType mViewMode;
    private Box3DTool mBox3DView;
    private BroadcastReceiverWithFilter mCameraLostReceiver;
    // True while waiting for the response to the oneshot start request.
    private boolean mIsWaitingForResponseForStartOneshot;
    // True when the mt mode is changing of start or stop.
    private boolean mIsChangingMtMode;
    // True when the MT has detected the address and the swing is awaited.
    private boolean mIsAddressDetected;
    // True when the state of start an oneshot.
    private boolean mIsStartOneshot;
    // True when the state of stop an oneshot.
    private boolean mIsStopOneshot;
    // True when the state of cancel an oneshot.
    private boolean mIsCancelOneshot;
    // True when the state of start an mt.
    private boolean mIsStartMt;
    // True when the state of start to transfer swing data.
    private boolean mIsStartTransferSwingData;
    /**
     * Set when the MT reports a failed swing (event 5, status 6). The STOP_REC_MOVIE handler that
     * follows then does not restart the oneshot, because the failed-swing alert's OK does that.
     */
    private boolean mIsFailedSwingDetected;
    /**
     * Set when the user cancels the copy. The image push completion then skips exportMTFiles and
     * only restarts the oneshot; startOneshot clears the flag again.
     */
    private boolean mCancelSwingDataFlg = false;
    /**
     * Reset only by a swing analysed after a good WLAN sync (event 5, status 0). Failed WLAN sync
     * events increment it.
     */
    private int startOneshotRetryCount;
    /**
     * Wide and tele zoom buttons, driven by touch listeners rather than clicks, so holding a
     * button keeps zooming until release.
     */
    private View mWButton;
    private View mTButton;
    /**
     * Last waist angles, stored as truncated whole degrees. The UI runnable in updateBox rewrites
     * them before they are displayed.
     */
    private float mMtAngleX;
    private float mMtAngleY;
    private float mMtAngleZ;
    /**
     * Part of the live view frame that carries the image, copied on every aspect ratio change. It
     * is null until the first change; box and guide layout then fall back to whole-view sizes.
     */
    protected RectF mThroughRect;
    /**
     * Registered only after the camera has switched app mode in changeAppModeAfterEndLive, and
     * unregistered in onPause.
     */
    private BroadcastReceiverWithFilter mConnectionSeqenceReceiver = new ConnectionSeqenceReceiver();
    private BroadcastReceiverWithFilter mAlertReceiver = new AlertReceiver();
    /**
     * Replaced in startWlanWaitTimer and set to null in stopMTWlanWaitTimer, since a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer mWlanTimer = new Timer();
    /**
     * Ticks counted by the WLAN wait task; stopMTWlanWaitTimer resets it to 0.
     */
    private int mTimerCount;
    /**
     * Byte counts for the copy HUD. Swing counts come from the MT broadcasts and movie counts from
     * the image loader; with auto copy on, the HUD shows their combined fraction.
     */
    private int mSwingDataReceiveSize;
    private int mSwingDataTotalSize;
    private long mMovieDataReceiveSize;
    private long mMovieDataTotalSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate(" + this.getClass().getSimpleName() + ")");

        if (mSwitchMode == 2) {
            writeSsidAndPassword();
        }

        // Created here, but it is registered only in onResume, with the action filter built there.
        mMTGolfServiceReceiver = new MTGolfServiceReceiver();

        Intent intent = getIntent();
        if (intent != null) {
            // EXTRA_FIRST is inverted before it reaches startRemoteCapture, so a first entry
            // passes false and a later entry passes true.
            boolean isFirst = intent.getBooleanExtra(EXTRA_FIRST, false);
            CameraAddressInfo info = (CameraAddressInfo) intent.getParcelableExtra(EXTRA_ADDRESS);
            // Without address info there is no camera for this screen. mCameraManager stays null,
            // many updaters then hide or disable camera controls, and the left-handed preference
            // is reset to false.
            if (info != null) {
                mCameraManager = App.getApp(this).cameraManagerFromAddress(info);
                mCameraManager.startRemoteCapture(!isFirst);
                mRemoteCaptureManager = mCameraManager.getRemoteCaptureManager();
                // Restores the recent-button state carried over from an earlier screen; a missing
                // string value counts as disabled.
                UpdateState prevRecent = UpdateState.getUpdateStateFromExtra(intent, EXTRA_RECENT, false);
                if (prevRecent != null) {
                    mRemoteCaptureManager.setPrevIsEnableRecentButton(prevRecent.getStringValue() != null ?
                            Boolean.valueOf(prevRecent.getStringValue()) : false);
                }

                // When the camera is not connected yet, its BLE device is woken and a connection
                // in live view mode is started. The thread then blocks for one second before the
                // layout is built.
                if (!mCameraManager.isConnected()) {
                    // Make BLE device wake up if it sleeps.
                    mApp.wakeupBleDevice(info.getAddress(), 0);
                    mApp.startToConnectOrSaveAppMode(AppMode.LIVEVIEW);
                    ThreadUtil.sleep(1000);
                }
            } else {
                AppPreferences.setLefty(false, this);
            }
        }

        // The layout comes from getLayoutResID so a subclass can supply its own, but every lookup
        // below needs the same ids in it.
        setContentView(getLayoutResID());

        // Created here and registered in onResume; it closes the screen on camera or network loss
        // and drives the stop button.
        mCameraLostReceiver = new CameraMtReceiver(this);

        mRemainingAmount = (TextView) findViewById(R.id.remainingAmount);

        for (int viewId : VIEW_IDS) {
            findViewById(viewId).setOnClickListener(this);
        }

        // Both selectors read the remote capture manager for their starting mode, so they must be
        // built after it is set above.
        setupOneShotModeSelector();

        setupRealTimeModeSelector();

        setupZoomButtons();

        // The GPS label starts hidden; updateUI shows it once the geotag setting and a valid fix
        // allow it.
        updateGpsLabel(false, false);

        // The loaders start delivering cursors to onLoadFinished, which must handle these same
        // four ids.
        getLoaderManager().initLoader(LOADER_ID_UI_CONTROLLER, null, this);
        getLoaderManager().initLoader(LOADER_ID_IMAGES, null, this);
        getLoaderManager().initLoader(LOADER_ID_PHASE, null, this);
        getLoaderManager().initLoader(LOADER_ID_SWING_DATA, null, this);

        mApp.getOperationHistoryMgr().addOperationHistory("LiveView");

        mStopButton = (ImageButton) findViewById(R.id.stopButton);
        mMainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);
        mMtStatusMessageTextView = (TextView) findViewById(R.id.mtStatusMessageTextView);
        mMtStatusMessageTextView.setVisibility(View.GONE);
        // Stop stays disabled until the camera reports the MT shutter start, when CameraMtReceiver
        // enables it.
        mStopButton.setEnabled(false);
        mPhotoModeButton = (ImageButton) findViewById(R.id.photoModeButton);
        mForwardTitleTextView = (TextView) findViewById(R.id.forwardTitleTextView);
        mRotationTitleTextView = (TextView) findViewById(R.id.rotationTitleTextView);
        mSwingTitleTextView = (TextView) findViewById(R.id.swingTitleTextView);
        mForwardTextView = (TextView) findViewById(R.id.forwardAngleTextView);
        mRotationTextView = (TextView) findViewById(R.id.rotationAngleTextView);
        mSwingTextView = (TextView) findViewById(R.id.swingAngleTextView);
        mUiHandler = new Handler();

        mBox3DView =  (Box3DTool) findViewById(R.id.box3DView);
        // The 3D box stays hidden until setRealTimeUI or setOneShotUI lays it out for the current
        // mode.
        mBox3DView.setBoxVisibility(false);

    }

    /**
     * Overridden by subclasses that use another layout with the same view ids.
     */
    protected int getLayoutResID() {
        return R.layout.activity_mt_live_view;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy(" + this.getClass().getSimpleName() + ")");
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onPause may post a finish and set the app-wide finish flag when the app returns to the
        // top; a screen brought back after that closes too.
        if (mApp.getMTFinishState()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume(" + this.getClass().getSimpleName() + ")");

        // Set need reconnect candidate.
        mNeedDisconnect = true;

        // Receivers registered here are unregistered in onPause, so every resume is paired with
        // one pause.
        mCameraLostReceiver.register(this);
        mAlertReceiver.register(this);

        // Only these MT actions reach MTGolfServiceReceiver; its switch has a case for each and
        // logs anything else.
        IntentFilter filter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA");
        filter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfServiceReceiver, filter);

        // The real-time mode reports a different analytics screen from the oneshot modes.
        if (mSwitchMode == 1) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_2);
        } else {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_1);
        }

        // Initialize MT flags.
        initMTFlags();
        // The flags are reset in the line above before the mode is sent, so responses to startMt
        // see a clean state. golfRecMode tells the camera the matching recording mode, and startMt
        // sends the switch-mode command to the MT.
        golfRecMode();

        startMt();

        // The real-time angle panel stays hidden until the box finishes its init in setRealTimeUI.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.realTimeLinearLayout);
        linearLayout.setVisibility(View.GONE);

        if (mCameraManager != null) {
            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.liveView);
            // Height is fixed at three quarters of the width, for example 1080 wide gives 810
            // high; the width is whatever the view measures at this point.
            int window_width =  surfaceView.getWidth();
            int window_height = window_width * 3 / 4;
            mCameraManager.setupSurfaceView(surfaceView, window_width, window_height);
            // Aspect changes update mThroughRect and lay out the box again through
            // onLiveviewFrameAspectRatioChanged.
            mCameraManager.setFrameAspectRatioChangedCallback(new FrameDrawer.FrameAspectRatioChangedCallback() {
                @Override
                public void onFrameAspectRatioChanged(Rect originalSize, RectF throughRect) {
                    MTRemoteCaptureActivity.this.onLiveviewFrameAspectRatioChanged(originalSize, throughRect);
                }
            });

            // Live view starts half a second later, and only if the manager is still set at that
            // time.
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

        // Lays out the box and controls for the current mode.
        setBox3DViewUI();

        if ( mRemoteCaptureManager != null ) {
            mRemoteCaptureManager.actionCamMode(CamMode.MOVIE);
            // The copy-after-shooting setting is sent only when the preference is auto collate.
            if (AutoCopyAfterShooting.fromInt(AppPreferences.getAutoCopyAfterShooting(this))
                    == AutoCopyAfterShooting.AUTO_COLLATE) {
                mRemoteCaptureManager.setAutoCopyAfterShootingAuto();
            }
        }

        // The self-timer is turned off each time this screen resumes with a camera.
        if ( mCameraManager != null ) {
            selfTimer(SelfTimer.OFF);
        }

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause(" + this.getClass().getSimpleName() + "): mNeedDisconnect=" + mNeedDisconnect);

        // Save the current state of movie/still.
        if (mRemoteCaptureManager != null) {
            // The movie or still choice is saved first, while the manager still reflects it.
            AppPreferences.setStillMovieSw(mRemoteCaptureManager.isMovieSelected(), this);
        }

        // Stop GPS acquisition if user does not pair with camera.
        if (!mApp.hasPairingCamera()) {
            // Location updates stop only when no camera is paired.
            mApp.getLocationUpdater().stop();
        }

        if (mRemoteCaptureManager != null) {
            // The manager receives the disconnect decision before live view ends below.
            mRemoteCaptureManager.setNeedDisconnect(mNeedDisconnect);
            // A movie that is still recording is stopped with the cancel cause before live view
            // ends.
            if (mRemoteCaptureManager.isInRecMovie()) {
                mRemoteCaptureManager.actionStop(Cause.CANCEL.intValue());
            }
            mRemoteCaptureManager.endLive();

            // Only a real exit stops remote capture and look-in; moves within this flow keep them
            // running.
            if (mNeedDisconnect) {
                mCameraManager.stopRemoteCapture();
                mCameraManager.stopLookIn(true);
            }
        } else {
            Log.w(TAG, "mCameraManager is null");
        }

        // The receivers come off before the MT is stopped below, so responses to that stop are not
        // handled by this instance.
        mAlertReceiver.unregister(this);
        mCameraLostReceiver.unregister(this);
        mConnectionSeqenceReceiver.unregister(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfServiceReceiver);

        // When the app returns to the top on pause, finishing is posted and the flag checked in
        // onRestart is set.
        if (mApp.isReturnToTopWhenPause() && mNeedDisconnect) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    finish();
                    mApp.setMTFinishState(true);
                }
            });
        }

        // Stop oneshot mode.
        stopMTWlanWaitTimer();
        // The WLAN timer, the oneshot and then the MT mode are stopped in that order. stopOneShot
        // sends only while a oneshot runs, and stopMt only if startMt ran.
        stopOneShot();
        stopMt();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a movie records, so the screen cannot be left mid-take.
        if (mRemoteCaptureManager != null) {
            if (mRemoteCaptureManager.isInRecMovie()) {
                return;
            }
        }
        Log.i(TAG, "onBackPressed");
        // Leaving by back always counts as a real exit, so onPause stops the camera session.
        mNeedDisconnect = true;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.live_view, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu state comes from the two fields that updateSettingButton keeps; it calls
        // invalidateOptionsMenu to get here.
        MenuItem setting = menu.findItem(R.id.setting);
        if (setting != null) {
            setting.setEnabled(mIsEnabledSettingButton);
            setting.setVisible(mIsVisibleSettingButton);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Without a camera, Up goes straight back to the mode chooser and clears the
                // screens above it.
                if (mCameraManager == null) {
                    Intent intent = new Intent(this, ChooseMtModeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (mCameraManager.isGolfCamera()) {
                    // A golf camera blocks Up while it processes an image, has failed a trim,
                    // records, blinks the past bar or counts down. The default handling runs then
                    // instead of leaving.
                    if (mRemoteCaptureManager.isProcessingImageInCamera()
                            || mRemoteCaptureManager.isMovieTrimFailed()
                            || mRemoteCaptureManager.isInRecMovie()
                            || mRemoteCaptureManager.isBlinkingPast()
                            || !mRemoteCaptureManager.isNotCountdown()) {
                        done = super.onOptionsItemSelected(item);
                    } else {
                        mNeedDisconnect = true;
                        Intent intent = new Intent(this, ChooseMtModeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Other cameras block Up only while recording.
                    if (!mRemoteCaptureManager.isInRecMovie()) {
                        mNeedDisconnect = true;
                        Intent intent = new Intent(this, ChooseMtModeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        done = super.onOptionsItemSelected(item);
                    }
                }
                break;
            }
            case R.id.setting: {
                showRemoteCaptureSetting();
                break;
            }

            default: {
                done = super.onOptionsItemSelected(item);
                break;
            }
        }
        return done;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        switch (requestCode) {
            case REQUEST_CODE_SETTING:
                // Kept for initMTFlags, which runs in onResume after this callback, so the
                // settings screen's transfer flags replace those from the launch intent.
                mSettingResultIntent = data;
                // The box is laid out again only when the returned colour passes isRTColor.
                final RTColor rtColor = AppPreferences.getRTColor(this);
                if ( rtColor.isRTColor() ) {
                    setBox3DViewUI();
                }
                // Handedness may have changed in settings, so the configuration is written to the
                // MT with it, and then the thread waits half a second.
                boolean leftyEnable = AppPreferences.getLefty(this);
                mApp.writeMTGolfConfiguration(getAddress(), leftyEnable, 200);
                ThreadUtil.sleep(500);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLookIn:
                // Look-in needs the busy gate clear: no address detected, no mode change, no swing
                // transfer and no pending oneshot start. It ends live view and switches the
                // camera's app mode through changeAppModeAfterEndLive.
                boolean isLookInEnabled = (!mIsAddressDetected && !mIsChangingMtMode &&
                        !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
                if (isLookInEnabled) {
                    mRemoteCaptureManager.setFinishedStillOrMovie(false);
                    changeAppModeAfterEndLive();
                }
                break;

            case R.id.buttonRealTime:
                boolean isRealTimeEnabled = (!mIsAddressDetected && !mIsChangingMtMode &&
                        !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
                if (isRealTimeEnabled) {
                    // Mode 1 is the real-time view throughout this class: setBox3DViewUI,
                    // golfRecMode and the updaters test for it.
                    mSwitchMode = 1;

                    if (mCameraManager != null) {
                        mCameraManager.getRemoteCaptureManager().actionReflectRemoteCaptureSetting();
                    }
                    // Everything in the current mode is stopped first. stopMt clears mIsStartMt,
                    // so the startMt in the delayed runnable sends the new mode instead of
                    // returning early.
                    stopMTWlanWaitTimer();
                    stopOneShot();
                    stopMt();
                    // Half a second passes between the stop commands and the new start.
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            setRealTimeUI();
                            startMt();
                            golfRecMode();
                        }
                    }, 500);
                }
                break;

            case R.id.buttonAnalyzer: {
                ExilimAnaLyzerLauncher.launch(this, null);
                break;
            }

            case R.id.getRecentButton: {
                boolean isEnable = (!mIsAddressDetected && !mIsChangingMtMode &&
                        !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
                if (isEnable) {
                    // The confirm dialog opens 200 ms later; showRecentGetConfirmAlert stops the
                    // oneshot itself.
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            showRecentGetConfirmAlert();
                        }
                    }, 200);
                }
                break;
            }

            case R.id.buttonOneShot: {
                // Mode 2 is oneshot with a camera and mode 7 oneshot without one. In mode 7 the
                // switch-mode response opens MTMeasureActivity instead of starting a oneshot here.
                if (mApp.firstCameraManager() != null) {
                    mSwitchMode = 2;
                } else {
                    mSwitchMode = 7;
                }
                if (mCameraManager != null) {
                    mCameraManager.getRemoteCaptureManager().actionReflectRemoteCaptureSetting();
                }
                // Only the MT mode is stopped before the Wi-Fi details are written; the oneshot
                // start follows from the switch-mode response.
                stopMt();
                writeSsidAndPassword();
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        // Zoom is shown again, since the real-time view hides it.
                        updateZoom(true, true);
                        setOneShotUI();
                        startMt();
                        golfRecMode();
                        if (null != mRemoteCaptureManager) {
                            mRemoteCaptureManager.actionCamMode(CamMode.MOVIE);
                        }
                    }
                }, 500);
                break;
            }

            case R.id.fullScreenButton: {
                onClickFullScreenButton(v);
                break;
            }

            case R.id.calibrationButton: {
                // Calibration keeps the camera link. The WLAN timer stops, so it cannot send the
                // screen back to the mode chooser while calibration runs.
                mNeedDisconnect = false;
                stopMTWlanWaitTimer();
                AppPreferences.setCalibrationStatus(4, this);
                Intent intent = new Intent(this, CalibrationInfomationActivity.class);
                intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
                startActivity(intent);
                break;
            }

            case R.id.stopButton: {
                // The stop flag is set first, so the address event and the STOP_REC_MOVIE handler
                // leave the status text alone.
                mIsStopOneshot = true;
                setRecentButtonEnabled(false);
                mMtStatusMessageTextView.setText("");
                mMainRelativeLayout.invalidate();
                mStopButton.setEnabled(false);
                findViewById(R.id.pastBar).invalidate();
                // The stop command goes out with a latency of 0 instead of the usual 200.
                stopOneShotAtNoLatency();
                // If a oneshot runs and the camera is recording, the restart is left to the
                // STOP_REC_MOVIE handler, which sees mIsStopOneshot and starts the oneshot again.
                if (mIsStartOneshot && mRemoteCaptureManager != null) {
                    if (mRemoteCaptureManager.isInRecMovie()) {
                        break;
                    }
                }
                // Otherwise the oneshot restarts one second later with the address prompt shown.
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        mIsStopOneshot = false;
                        mMtStatusMessageTextView.setText(R.string.calibration_address);
                        mMainRelativeLayout.invalidate();
                        startOneshot();
                    }
                }, 1000);
                break;
            }

            case R.id.photoModeButton: {
                // In the camera oneshot mode the running oneshot stops while the selector is open;
                // the selector's finally listener starts it again.
                if (mSwitchMode == 2) {
                    stopOneShot();
                    mOneSHotModeSelector.show(findViewById(R.id.photoModeButton), Gravity.CENTER, 0, 0, true);
                } else {
                    mRealTimeModeSelector.show(findViewById(R.id.photoModeButton), Gravity.CENTER, 0, 0, true);
                }
                break;
            }

            default: {
                Log.w(TAG,"Click from unknow view: " + v);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_UI_CONTROLLER:
                // One cursor per provider: controller rows describe one UI element each, and the
                // image and swing rows are sorted so the first row has the lowest ui_index or the
                // earliest createTime.
                loader = new CursorLoader(this, RemoteCaptureProvider.RemoteCaptureProviderColumns.CONTENT_URI, null, null, null, null);
                break;
            case LOADER_ID_IMAGES:
                loader = new CursorLoader(this, ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC");
                break;
            case LOADER_ID_PHASE:
                loader = new CursorLoader(this, ImagePushPhaseProvider.ImagePushPhaseProviderColumns.CONTENT_URI, null, null, null, null);
                break;
            case LOADER_ID_SWING_DATA:
                loader = new CursorLoader(this, SwingDataProvider.SwingDataProviderColumns.CONTENT_URI, null, null, null, "createTime ASC");
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_UI_CONTROLLER:
                // Each loader except the controller reads only its first row; updateUI walks every
                // row of the controller cursor.
                if (cursor.moveToFirst()) {
                    updateUI(cursor);
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            case LOADER_ID_IMAGES:
                // The first image row's phase and byte counts drive the HUD progress and the
                // thumbnail.
                if (cursor.moveToFirst()) {
                    imagePushEachImagePhaseChanged(ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase"))), cursor);
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            case LOADER_ID_PHASE:
                if (cursor.moveToFirst()) {
                    // The phase, cancelled and error_code columns are turned into their enums
                    // before handling.
                    imagePushPhaseChanged(
                            ImagePushManager.Phase.fromInt(cursor.getInt(cursor.getColumnIndex("phase"))),
                            Cause.fromInt(cursor.getInt(cursor.getColumnIndex("cancelled"))),
                            ImagePushManager.Error.fromInt(cursor.getInt(cursor.getColumnIndex("error_code"))));
                } else {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            case LOADER_ID_SWING_DATA:
                // Swing rows are not used here; exportMTFiles queries them itself.
                if ( !cursor.moveToFirst() ) {
                    Log.w(TAG, "Fail Cursor.moveToFirst() onLoadFinished(" + loader.getId() + ")");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected void onClickFullScreenButton(View v) {
        // The full-screen button toggles: the normal screen opens the full-screen one and back.
        Intent intent = new Intent(this, isFullScreenMode() ? MTRemoteCaptureActivity.class : MTFullScreenRemoteCaptureActivity.class);
        // The other screen replaces this one (finish below). It gets every swing transfer flag so
        // a transfer in progress continues there.
        mNeedDisconnect = false;
        // IS_MOVIE and the EXTRA_ keys below are the same keys onCreate and initMTFlags read back,
        // so a new flag must be written here and read there.
        intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
        if (mCameraManager != null) {
            intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        }
        if (mRemoteCaptureManager != null) {
            intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        }
        // Pass the visibility state of shutter button.
        if (mPrevShutterState != null) {
            intent.putExtra(EXTRA_SHUTTER, mPrevShutterState);
        }
        // Pass the enabled state of recent button.
        if (mPrevRecentState != null) {
            intent.putExtra(EXTRA_RECENT, mPrevRecentState);
        }
        // Pass the recent enabled state.
        intent.putExtra(EXTRA_RECENT_ENABLED, mIsRecentEnabled);
        // Pass the condition data of swing.
        intent.putExtra(EXTRA_INSERTED_SWING_DATA, mIsInsertedSwingData);
        // Pass the flag of swing data transfer request state.
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED, mIsSwingDataTransferRequestSucceed);
        // Pass the time of swing data transfer request.
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME, mSwingDataTransferReqTime);
        // Pass the length of swing data transfer.
        intent.putExtra(EXTRA_SWING_DATA_LENGTH, mSwingDataLength);
        // Finishing right after the start leaves only the new screen, and mNeedDisconnect being
        // false keeps onPause from stopping the camera.
        startActivity(intent);
        finish();
    }

    /**
     * Called by the frame drawer with the image part of the frame. A copy is kept because the
     * guides and the box layout read it later.
     */
    protected void onLiveviewFrameAspectRatioChanged(Rect originalSize, RectF throughRect) {
        Log.v(TAG, "onLiveviewFrameAspectRatioChanged(" + originalSize.width() + ", " + originalSize.height() + ")");
        mThroughRect = new RectF(throughRect);
        mRemoteCaptureManager.updateUIForFrameAspectRatioChanged();
        // The box layout is posted to the main looper because it changes view layout params.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                setBox3DViewUI();
            }
        });
    }

    /**
     * Any phase other than COMPLETE shows the copy HUD, which is created only once. COMPLETE
     * closes it and, when a swing transfer was accepted, either exports the MT files or, after a
     * cancel, only restarts the oneshot a second later.
     */
    private void imagePushPhaseChanged(final ImagePushManager.Phase phase, final Cause cause, final ImagePushManager.Error error) {
        // Run on the main thread.
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                if (phase != ImagePushManager.Phase.COMPLETE) {
                    String title = getString(R.string.recent_image);
                    String message = String.format(getString(R.string.fmt_recent_image_copying), title);
                    showCopyingHud(R.string.receiving_images, message, true);
                } else {
                    // Files are exported only when the MT accepted the transfer request;
                    // exportMTFiles then waits for the last chunk to be stored.
                    if (mIsSwingDataTransferRequestSucceed) {
                        if (mCancelSwingDataFlg) {
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "canot exportMTFiles");
                                    mCancelSwingDataFlg = false;
                                    startOneshot();
                                    if (null != mRemoteCaptureManager) {
                                        mRemoteCaptureManager.setPrevIsEnableRecentButton(Boolean.valueOf(false));
                                    }
                                }
                            }, 1000);
                        } else {
                            exportMTFiles(mSwingDataTransferReqTime);
                        }
                    }
                    // The HUD, thumbnail and push status are cleared on every COMPLETE, whether or
                    // not files were exported.
                    dismissCopyingHudAfterProgressComplete();
                    setupThumbnailView(null);
                    mCameraManager.clearImagePushStatus();

                    // A cancelled push re-enables recent. When the camera itself stopped it, the
                    // alert's OK also finishes the screen.
                    if (cause.isCanceled()) {
                        setRecentButtonEnabled(true);
                        if( cause.isStopByCamera() ) {
                            showOperationCancelledAlert(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Updates the copy HUD with swing and movie bytes together. For example, 4,000 of 8,000 swing
     * bytes plus 1,000,000 of 3,000,000 movie bytes gives 1,004,000 / 3,008,000, about 33%.
     */
    private void imagePushEachImagePhaseChanged(final ImagePushManager.Phase phase, Cursor cursor) {
        int lengthIndex = cursor.getColumnIndex("length");
        // Rows without a length column skip the progress update.
        if (lengthIndex != -1) {
            long length = cursor.getLong(lengthIndex);
            long totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
            mMovieDataTotalSize = totalLength;
            // A length of 0 is taken as the whole file, so the bar reaches full.
            if (length == 0) {
                length = totalLength;
            }
            mMovieDataReceiveSize = length;
            setProgressForCopyingHud(mSwingDataReceiveSize + length, mSwingDataTotalSize + totalLength);
        }
        final int thumbnailIndex = cursor.getColumnIndex("Thumbnail");
        // The thumbnail is set only when the row carries one; setupThumbnailView(null) on COMPLETE
        // hides it again.
        byte[] blob = cursor.getBlob(thumbnailIndex);
        if (blob != null) {
            setupThumbnailView(blob);
        }
    }

    /**
     * A null array clears and hides the image view; otherwise the bytes are decoded and shown.
     */
    private void setupThumbnailView(byte[] data) {
        Log.w(TAG, "setupThumbnailView(" + data + ")");
        ImageView imageView = (ImageView) findViewById(R.id.thumbnailView);
        imageView.setImageBitmap((data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
        imageView.setVisibility((data == null) ? View.GONE : View.VISIBLE);
    }

    /**
     * Only mode 1 uses the real-time layout; the oneshot modes 2 and 7 both use the oneshot
     * layout.
     */
    protected void setBox3DViewUI() {
        if (mSwitchMode == 1) {
            setRealTimeUI();
        } else {
            setOneShotUI();
        }
    }

    /**
     * Real-time layout: no zoom, thumbnail or stop button, angle values shown, and the 3D box
     * filling the live view frame once Box3DTool finishes its init.
     */
    private void setRealTimeUI() {
        // set title
        setTitle(R.string.mt_realtime_mode_title);

        // Zoom is hidden in this view.
        updateZoom(false, false);

        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnailView);
        thumbnail.setVisibility(View.GONE);

        // set stop button
        mStopButton.setVisibility(View.GONE);

        // set values
        mForwardTextView.setVisibility(View.VISIBLE);
        mRotationTextView.setVisibility(View.VISIBLE);
        mSwingTextView.setVisibility(View.VISIBLE);

        // set status message textView
        mMtStatusMessageTextView.setVisibility(View.GONE);

        // Restores the button for the last chosen direction, with the front button as the default.
        if (mSelectedRealtimeViewId != 0) {
            mPhotoModeButton.setBackgroundResource(mSelectedRealtimeViewId);
        } else {
            mPhotoModeButton.setBackgroundResource(R.drawable.btn_remote_realtime_front);
        }

        // set actionbar
        if (findViewById(R.id.title) != null) {
            // Title bar items exist only in layouts with a title view, and the battery shows only
            // when a camera is present.
            View batteryTitle = findViewById(R.id.batteryTitle);
            batteryTitle.setVisibility(View.GONE);
            View sdRemainingAmount = findViewById(R.id.sdRemainingAmount);
            sdRemainingAmount.setVisibility(View.GONE);
            View battery = findViewById(R.id.battery);
            if (mCameraManager == null) {
                battery.setVisibility(View.GONE);
            } else {
                battery.setVisibility(View.VISIBLE);
            }
        }

        // Color setting
        final Resources res = getResources();
        // The text colour follows the saved RT colour and is set before the box loads.
        final RTColor rtColor = AppPreferences.getRTColor(this);
        setTextRTColor(rtColor);

        mBox3DView.setBoxVisibility(true);
        // Size and placement are applied in OnBoxInitFinished, so the listener is set again on
        // every switch into this view.
        mBox3DView.SetOnBox3DToolListener(new Box3DTool.OnBox3DToolListener(){

            @Override
            public void OnBoxInitFinished() {
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.realTimeLinearLayout);
                linearLayout.setVisibility(View.VISIBLE);
                // Direction and box colour are applied with a background that contrasts with the
                // box: white behind black, black otherwise.
                SetBoxViewType();
                mBox3DView.ChangeBoxType(getBoxType(rtColor));
                if (rtColor == RTColor.RT_BLACK_COLOR) {
                    mBox3DView.setBackgroundColor(res.getColor(R.color.mt_box_background_color_white));
                } else {
                    mBox3DView.setBackgroundColor(res.getColor(R.color.mt_box_background_color_black));
                }
                mBox3DView.SetFullMode(true);
                mBox3DView.RodriguesRotationWithTranslation(1.f, 0.f, 0.f, 0.f, 0.f, 0.f);

                SurfaceView liveview = (SurfaceView) findViewById(R.id.liveView);
                int window_width =  liveview.getWidth();
                int window_height = liveview.getHeight();

                // for box view layout
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBox3DView.getLayoutParams();
                // With a known frame rect, the box takes its size and the angle panel is inset by
                // half the spare width and height. For example, a 1920x1080 layout with a
                // 1440x1080 rect gives a left margin of 240 and a bottom margin of 0, so the
                // margins become 245, 5, 5 and -5.
                if ( mThroughRect != null ) {
                    window_width =  (int)mThroughRect.right - (int)mThroughRect.left;
                    window_height = (int)mThroughRect.bottom - (int)mThroughRect.top;
                    int left_margin = (mMainRelativeLayout.getWidth() - window_width) /2;
                    int bottom_margin = (mMainRelativeLayout.getHeight() - window_height) /2;
                    RelativeLayout.LayoutParams linearLayoutParams = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
                    linearLayoutParams.setMargins(left_margin + 5, 5, 5, bottom_margin - 5); // left, top, right, bottom
                    linearLayout.setLayoutParams(linearLayoutParams);
                }
                // Switches from the oneshot corner placement to a centred one; without removeRule
                // the right alignment would remain.
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.width = window_width;
                params.height = window_height;
                mBox3DView.setLayoutParams(params);
                mBox3DView.invalidate();

            }

            @Override
            public void OnBoxImageFinished() {
            }

        });

        // Without a camera, look-in is drawn visible but stays disabled through the camera check
        // in updateLookInButton.
        if ( mCameraManager == null ) {
            updateLookInButton(true, false);
        }
        // Both guides are hidden in the real-time view.
        updateHumanFormGuide(false, false, null, 0);
        updateLineGuide(false, false, null, 0);
        updateRealTimeButton(true, true);
        // The oneshot tab is enabled only when there is a camera.
        updateOneShotButton(true, mCameraManager != null ? true : false);
        // Tab icons and label colours mark real time as the active tab.
        ImageView realTimeImageView = (ImageView) findViewById(R.id.realTimeImageView);
        realTimeImageView.setImageResource(R.drawable.btn_tabbar_watch_on);
        ImageView oneshotImageView = (ImageView) findViewById(R.id.oneshotImageView);
        oneshotImageView.setImageResource(R.drawable.btn_tabbar_record_off);
        int enabledColor = getResources().getColor(R.color.mt_icon_enabled);
        int notEnabledColor = getResources().getColor(R.color.mt_icon_not_enabled);
        AutoshrinkTextView iARealTime = (AutoshrinkTextView) findViewById(R.id.realTimeIAutoshrinkTextView);
        iARealTime.setTextColor(enabledColor);
        AutoshrinkTextView iAOneShot = (AutoshrinkTextView) findViewById(R.id.oneshotIAutoshrinkTextView);
        iAOneShot.setTextColor(notEnabledColor);
    }

    /**
     * Oneshot layout: thumbnail and stop button shown, angle values hidden, and the box drawn as a
     * square at the top right of the frame.
     */
    private void setOneShotUI() {
        // set title
        setTitle(R.string.mt_oneshot_mode_title);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.realTimeLinearLayout);
        linearLayout.setVisibility(View.GONE);

        // set thumbnail
        ImageView thumbnail = (ImageView) findViewById(R.id.thumbnailView);
        thumbnail.setVisibility(View.VISIBLE);

        // set stop button
        mStopButton.setVisibility(View.VISIBLE);

        // set values
        mForwardTextView.setVisibility(View.GONE);
        mRotationTextView.setVisibility(View.GONE);
        mSwingTextView.setVisibility(View.GONE);

        if (mSelectedOneshotViewId != 0) {
            mPhotoModeButton.setBackgroundResource(mSelectedOneshotViewId);
        } else {
            mPhotoModeButton.setBackgroundResource(R.drawable.btn_remote_golfbs_outdoors_backward);
        }
        // set actionbar
        if (findViewById(R.id.title) != null) {
            View batteryTitle = findViewById(R.id.batteryTitle);
            batteryTitle.setVisibility(View.VISIBLE);
            View sdRemainingAmount = findViewById(R.id.sdRemainingAmount);
            sdRemainingAmount.setVisibility(View.VISIBLE);
            View battery = findViewById(R.id.battery);
            battery.setVisibility(View.VISIBLE);
        }

        // Color setting
        final Resources res = getResources();
        final RTColor rtColor = AppPreferences.getRTColor(this);
        setTextRTColor(rtColor);

        mBox3DView.setBoxVisibility(true);
        mBox3DView.SetOnBox3DToolListener(new Box3DTool.OnBox3DToolListener(){

            @Override
            public void OnBoxInitFinished() {
                SetBoxViewType();
                mBox3DView.ChangeBoxType(getBoxType(rtColor));
                if (rtColor == RTColor.RT_BLACK_COLOR) {
                    mBox3DView.setBackgroundColor(res.getColor(R.color.mt_box_background_color_white));
                } else {
                    mBox3DView.setBackgroundColor(res.getColor(R.color.mt_box_background_color_black));
                }
                mBox3DView.SetFullMode(false);
                mBox3DView.RodriguesRotationWithTranslation(1.f, 0.f, 0.f, 0.f, 0.f, 0.f);

                // The square's side is a third of the frame width. A rect from 240 to 1680 gives
                // 480, with a right margin of 1920 - 1680 + 5 = 245 in a 1920-wide layout; without
                // a rect, a third of the whole layout is used.
                int window_width =  mMainRelativeLayout.getWidth() / 3;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBox3DView.getLayoutParams();
                if ( mThroughRect != null ) {
                    window_width =  ((int)mThroughRect.right - (int)mThroughRect.left)/ 3;

                    float y = mThroughRect.bottom - mThroughRect.top;
                    int right_margin = mMainRelativeLayout.getWidth() - (int)mThroughRect.right;
                    int window_height = mMainRelativeLayout.getHeight();

                    params.setMargins(5, (int)mThroughRect.top + 5, right_margin + 5, 5); // left, top, right, bottom
                }
                // Undoes the real-time centring before aligning the box right.
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
                params.removeRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.width = window_width;
                params.height = window_width;
                mBox3DView.setLayoutParams(params);
                mBox3DView.invalidate();
            }

            @Override
            public void OnBoxImageFinished() {
            }

        });

        updateRealTimeButton(true, true);
        updateOneShotButton(true, mCameraManager != null ? true : false);

        ImageView realTimeImageView = (ImageView) findViewById(R.id.realTimeImageView);
        realTimeImageView.setImageResource(R.drawable.btn_tabbar_watch_off);
        ImageView oneshotImageView = (ImageView) findViewById(R.id.oneshotImageView);
        oneshotImageView.setImageResource(R.drawable.btn_tabbar_record_on);
        int enabledColor = getResources().getColor(R.color.mt_icon_enabled);
        int notEnabledColor = getResources().getColor(R.color.mt_icon_not_enabled);
        AutoshrinkTextView iARealTime = (AutoshrinkTextView) findViewById(R.id.realTimeIAutoshrinkTextView);
        iARealTime.setTextColor(notEnabledColor);
        AutoshrinkTextView iAOneShot = (AutoshrinkTextView) findViewById(R.id.oneshotIAutoshrinkTextView);
        iAOneShot.setTextColor(enabledColor);
    }

    /**
     * Writes a BVH file, a sync XML and a relation XML next to the newest copied image once the
     * swing chunks for reqTime are stored, then restarts the oneshot.
     */
    private void exportMTFiles(Long reqTime){
        Log.d(TAG, "exportMTFiles");
        // The sort and limit pick the row with the smallest ui_index as the latest file; its
        // directory receives the new files.
        Cursor cursor = getContentResolver().query(ImagePushProvider.ImagePushProviderColumns.CONTENT_URI, null, null, null, "ui_index ASC limit 1");
        final File theLatestFile;
        if (cursor.moveToFirst()) {
            File file = new File(cursor.getString(cursor.getColumnIndex("file_path")));
            Log.i(TAG, "theLatestFile = " + file);
            theLatestFile = file;
        } else {
            theLatestFile = null;
        }
        cursor.close();

        // The key is captured now, so a later transfer that changes the field does not change
        // which rows this export reads.
        final Long swingDataTransferReqTime = reqTime;
        Timer timer = new Timer();
        // Polls every second, starting at once. While mIsInsertedSwingData is false it only logs;
        // once rows are found it handles them and cancels itself, and on an empty query it tries
        // again on the next tick.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mIsInsertedSwingData) {
                    Cursor c = getContentResolver().query(SwingDataProvider.SwingDataProviderColumns.CONTENT_URI,
                            null,
                            "reqTime = " + String.valueOf(swingDataTransferReqTime),
                            null, "createTime ASC");
                    if (c.moveToFirst()) {
                        String latestFilePath = theLatestFile.getParent();
                        ArrayList<Byte> data = new ArrayList<>();
                        // Chunks are appended in createTime order, rebuilding the stream in the
                        // order it arrived.
                        do {
                            byte[] byteData = c.getBlob(c.getColumnIndex("swing_data"));
                            for (byte b : byteData) {
                                data.add(new Byte(b));
                            }
                        } while (c.moveToNext());

                        byte[] allData = new byte[data.size()];
                        for (int i = 0; i < data.size(); i++) {
                            allData[i] = data.get(i);
                        }

                        // The joined length must equal the announced total; a mismatch closes the
                        // HUD, shows an error and restarts the oneshot without writing files.
                        if (data.size() == mSwingDataLength) {
                            // BVH
                            long nowTime = System.currentTimeMillis();
                            // One timestamp names all three files so they pair up, for example
                            // mtn, swg and rel prefixes with the same yyyyMMddHHmmss part.
                            String bvhFileName = "mtn" + DateFormat.format("yyyyMMddHHmmss", nowTime) + ".bvh";
                            String bvhFilePath = latestFilePath + "/" + bvhFileName;
                            BVHManager bvhManager = new BVHManager(getApplicationContext());
                            // The BVH result carries the start position and phase times that
                            // createSyncFile writes into the sync XML.
                            BvhResult bvhResult = bvhManager.createBvhFileWithByte(allData, bvhFilePath);
                            Log.i(TAG, "did export bvh file, path = " + bvhFilePath);
                            // Sync
                            String syncFilePath = latestFilePath + "/swg" + DateFormat.format("yyyyMMddHHmmss", nowTime) + ".xml";
                            createSyncFile(syncFilePath, bvhFileName, bvhResult);
                            Log.i(TAG, "did export sync file, path = " + syncFilePath);
                            // Relation data
                            String relFilePath = latestFilePath + "/rel" + DateFormat.format("yyyyMMddHHmmss", nowTime) + ".xml";
                            // The relation file links the BVH, sync and image paths with the
                            // measurement profile from preferences.
                            saveRelationFile(relFilePath, bvhFilePath, syncFilePath, theLatestFile.getPath());
                            Log.i(TAG, "did export relation file, path = " + relFilePath);

                            // The oneshot restarts on the main looper, and recent is marked
                            // disabled again in the manager.
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    startOneshot();
                                    if (null != mRemoteCaptureManager) {
                                        mRemoteCaptureManager.setPrevIsEnableRecentButton(Boolean.valueOf(false));
                                    }
                                }
                            });
                        } else {
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    dismissCopyingHud();
                                    AlertUtil.errorAlert(MTRemoteCaptureActivity.this, R.string.swing_data_was_invalid_data_length);
                                    startOneshot();
                                }
                            });
                        }
                        // Cancelling the task stops further polls once rows were handled, whether
                        // the length matched or not.
                        cancel();
                    }
                    c.close();
                } else {
                    Log.i(TAG, "wait insert of swing data.");
                }
            }
        }, 0, 1000);

    }

    /**
     * Serialises a RelationData with the Simple XML Persister. Handedness, gender, age, height,
     * weight, club type and tag come from preferences, with an empty tag written as non. A write
     * failure is only printed.
     */
    private void saveRelationFile(String filePath, String bvhFilePath, String syncFilePath, String imageFilePath) {
        // Create String data of parameters.
        Serializer serializer = new Persister();

        RelationData rel = new RelationData(
                bvhFilePath,
                syncFilePath,
                imageFilePath,
                MTGolfConstant.Handedness.valueOf(AppPreferences.getLefty(this)).getXmlString(),
                AppPreferences.getMeasureSelectGender(this).getXmlString(),
                String.valueOf(AppPreferences.getMeasureSelectAge(this)),
                String.valueOf(AppPreferences.getMeasureSelectHeight(this)),
                String.valueOf(AppPreferences.getMeasureSelectWeight(this)),
                AppPreferences.getMeasureSelectClubType(this).getXmlString(),
                AppPreferences.getMeasureSelectTag(this).isEmpty() ? "non" : AppPreferences.getMeasureSelectTag(this)
        );
        File file = new File(filePath);
        try {
            serializer.write(rel, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the BVH file name and the start position and phase times from BvhResult as strings
     * into an XML file; a failure is only printed.
     */
    private void createSyncFile(String filePath, String bvhFileName, BvhResult bvhResult) {
        Serializer serializer = new Persister();
        SyncData syncData = new SyncData(
                bvhFileName,
                String.valueOf(bvhResult.getStartPos()),
                String.valueOf(bvhResult.getAddressTimeUs()),
                String.valueOf(bvhResult.getTopTimeUs()),
                String.valueOf(bvhResult.getDownTimeUs()),
                String.valueOf(bvhResult.getImpactTimeUs()),
                String.valueOf(bvhResult.getFollowTimeUs())
        );
        File file = new File(filePath);
        try {
            serializer.write(syncData, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ARGB text colour for the angle panel: opaque black for the black setting, yellow for the
     * yellow setting and white for anything else.
     */
    private void setTextRTColor(RTColor color) {
        int textColor = 0xFFFFFFFF;

        if (color == RTColor.RT_BLACK_COLOR) {
            textColor = 0xFF000000;
        } else if (color == RTColor.RT_YELLOW_COLOR) {
            textColor = 0xFFFFFF00;
        } else {
            // Do nothing.
        }

        mForwardTitleTextView.setTextColor(textColor);
        mForwardTextView.setTextColor(textColor);
        mRotationTitleTextView.setTextColor(textColor);
        mRotationTextView.setTextColor(textColor);
        mSwingTitleTextView.setTextColor(textColor);
        mSwingTextView.setTextColor(textColor);

    }

    /**
     * The box uses the same choice: black box for black, colour box for yellow, and white box
     * otherwise.
     */
    private Box3DTool.BoxType getBoxType(RTColor color) {
        Box3DTool.BoxType boxType = Box3DTool.BoxType.WHITEBOX;
        if (color == RTColor.RT_BLACK_COLOR) {
            boxType = Box3DTool.BoxType.BLACKBOX;
        } else if (color == RTColor.RT_YELLOW_COLOR) {
            boxType = Box3DTool.BoxType.COLORBOX;
        }
        return boxType;
    }

    /**
     * Only one HUD exists at a time. While one is showing, later calls change nothing, including
     * the title and message.
     */
    private void showCopyingHud(int title, String message, boolean cancelButton) {
        if (mCopyingHud == null) {
            mCopyingHud = CopyingHudFragment.newInstance().setTitle(title).setMessage(message)
                    .setHasCancelButton(cancelButton).show(this);
            mCopyingHud.setOnCancelButtonListener(new CopyingHudFragment.OnCancelButtonListener() {
                @Override
                public void onCancelButton(CopyingHudFragment dialog) {
                    // Cancel stops the image push and asks the MT to cancel the swing transfer,
                    // which also marks the export to be skipped.
                    if (mCameraManager != null) {
                        mCameraManager.cancelImagePush();
                        cancelSwingDataRequest();
                    }
                }
            });
        }
    }

    /**
     * The progress is a float percent, for example 300 of 1,200 gives 25.
     */
    private void setProgressForCopyingHud(long now, long whole) {
        if (mCopyingHud != null) {
            mCopyingHud.setProgress(((float) now / (float) whole) * 100);
        }
    }

    /**
     * Clearing the field lets the next showCopyingHud build a new HUD.
     */
    private void dismissCopyingHud() {
        if (mCopyingHud != null) {
            mCopyingHud.dismiss();
            mCopyingHud = null;
        }
    }

    /**
     * Same as dismissCopyingHud, except the HUD closes itself after it has shown full progress.
     */
    private void dismissCopyingHudAfterProgressComplete() {
        if (mCopyingHud != null) {
            mCopyingHud.dismissAfterProgressComplete(this);
            mCopyingHud = null;
        }
    }

    /**
     * Asks before saving the recent image. The oneshot and the motion shutter are stopped while
     * the dialog is open; Cancel restarts them, and Save starts the copy, first waiting for a
     * location when geotags are on and there is no valid fix.
     */
    private void showRecentGetConfirmAlert() {
        stopOneShot();
        // Captured before stopMotionShutter below, so either button can restore the motion shutter
        // state.
        final boolean isMotionShutterNext = mRemoteCaptureManager.isMotionShutterNext();
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        mLocationEnabled = AppPreferences.getEmbedGeoTag(this) && mApp.getLocationUpdater().isLocationEnable();
        String message = String.format(getString(R.string.fmt_confirm_to_save_recent_image), getString(R.string.recent_image));
        // The note about saving without a geotag is added only outside the golf app.
        if (!mLocationEnabled && !mApp.isGolfApp()) {
            message = message + "\n" + getString(R.string.save_image_without_geo_tag);
        }
        alert.setMessageString(message);
        alert.setNegativeButton(R.string.cancel);
        alert.setNegativeButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "RecentGetConfirmAlert: NegativeButton");
                startOneshot();
                if (isMotionShutterNext) {
                    mRemoteCaptureManager.continueWaitMotion();
                }
                setRecentButtonEnabled(true);
            }
        });
        alert.setPositiveButton(R.string.save);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "RecentGetConfirmAlert: PositiveButton");
                stopOneShot();
                // The wait for a fix happens only when geotagging is wanted; otherwise recent
                // starts at once with the motion shutter flag restored.
                if (mLocationEnabled && !mApp.getLocationUpdater().isLocationValid()) {
                    new WaitLocationTask().execute("");
                } else {
                    mRemoteCaptureManager.setMotionShutterNext(isMotionShutterNext);
                    mRemoteCaptureManager.actionRecent();
                }
            }
        });
        mRemoteCaptureManager.stopMotionShutter();
        alert.showAlert(this);
    }

    /**
     * The alert is posted to the main looper, and its OK finishes the screen when asked to.
     */
    private void showOperationCancelledAlert(final boolean isFinishActivity) {
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                AlertUtil.warningAlert(MTRemoteCaptureActivity.this, R.string.error, R.string.operation_cancelled,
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

    /**
     * Waits off the main thread for a valid location while a dialog lets the user abort or save
     * without the tag.
     */
    private class WaitLocationTask extends AsyncTask<String, Integer, Location> {
        private AlertDialogFragment mAlert;
        private boolean mSaveImageWithoutLocation;

        public WaitLocationTask() {
        }

        @Override
        protected void onPreExecute() {
            mAlert = showWaitLocationAlert();
        }

        @Override
        protected Location doInBackground(String... params) {
            // Checks every 250 ms until the fix is valid or either dialog button cancels the task.
            while (!mApp.getLocationUpdater().isLocationValid()) {
                if (this.isCancelled()) {
                    break;
                }
                ThreadUtil.sleep(250);
            }
            return mApp.getLocationUpdater().getLocation();
        }

        @Override
        protected void onPostExecute(final Location location) {
            if (mAlert != null) {
                mAlert.dismiss();
            }
            Log.i(TAG, "this.isCancelled()=" + this.isCancelled());
            Log.i(TAG, "mSaveImageWithoutLocation=" + mSaveImageWithoutLocation);
            // If user canceled waiting for a location data, don't trigger image push.
            if (!this.isCancelled() || mSaveImageWithoutLocation) {
                onWaitLocationTaskCompleted(location);
            }
        }

        private AlertDialogFragment showWaitLocationAlert() {
            AlertDialogFragment alert = AlertDialogFragment.newInstance();
            alert.setMessage(R.string.determining_location);
            alert.setNegativeButton(R.string.abort_save);
            alert.setNegativeButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "WaitLocationAlert: NegativeButton");
                    WaitLocationTask.this.cancel(true);
                }
            });
            alert.setPositiveButton(R.string.save_image_without_geo_tag);
            alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "WaitLocationAlert: PositiveButton");
                    // Marks that the save should go ahead without location before cancelling the
                    // wait.
                    mSaveImageWithoutLocation = true;
                    WaitLocationTask.this.cancel(true);
                }
            });
            alert.showAlert(MTRemoteCaptureActivity.this);
            return alert;
        }
    }

    /**
     * The location is only logged here; actionRecent starts the copy.
     */
    private void onWaitLocationTaskCompleted(final Location location) {
        Log.d(TAG, "onWaitLocationTaskCompleted(" + location + ")");
        mRemoteCaptureManager.actionRecent();
    }

    /**
     * Six parallel arrays share one index per recording mode, so a new entry must go at the same
     * position in each. updateModeSelector keeps its own copies in the same order.
     */
    private void setupOneShotModeSelector() {

        final int[] theViewIds = {
                R.id.icon_golfbs_indoor_backward,
                R.id.icon_golfbs_indoor_front,
                R.id.icon_golfbs_indoor_front_short,
                R.id.icon_golfbs_outdoors_backward,
                R.id.icon_golfbs_outdoors_front,
                R.id.icon_golfbs_outdoors_front_short,
        };

        final int[] labelViewIds = {
                R.id.golfBsIndoorBackward,
                R.id.golfBsIndoorFront,
                R.id.golfBsIndoorFrontShort,
                R.id.golfBsOutdoorsBackward,
                R.id.golfBsOutdoorsFront,
                R.id.golfBsOutdoorsFrontShort,
        };

        final int[] recModeValues = {
                RecMode.GOLF_IB.jsonValue(),
                RecMode.GOLF_IF.jsonValue(),
                RecMode.GOLF_IF2.jsonValue(),
                RecMode.GOLF_OB.jsonValue(),
                RecMode.GOLF_OF.jsonValue(),
                RecMode.GOLF_OF2.jsonValue(),
        };

        final int[] theButtonBackgroundIds = {
                R.drawable.btn_remote_golfbs_indoor_backward,
                R.drawable.btn_remote_golfbs_indoor_front,
                R.drawable.btn_remote_golfbs_indoor_front_short,
                R.drawable.btn_remote_golfbs_outdoors_backward,
                R.drawable.btn_remote_golfbs_outdoors_front,
                R.drawable.btn_remote_golfbs_outdoors_front_short,
        };

        final int[] iconIds = {
                R.drawable.ico_remote_golfbs_indoor_backward,
                R.drawable.ico_remote_golfbs_indoor_front,
                R.drawable.ico_remote_golfbs_indoor_front_short,
                R.drawable.ico_remote_golfbs_outdoors_backward,
                R.drawable.ico_remote_golfbs_outdoors_front,
                R.drawable.ico_remote_golfbs_outdoors_front_short,
        };

        final int[] selectedIconIds = {
                R.drawable.ico_remote_golfbs_indoor_backward_select,
                R.drawable.ico_remote_golfbs_indoor_front_select,
                R.drawable.ico_remote_golfbs_indoor_front_short_select,
                R.drawable.ico_remote_golfbs_outdoors_backward_select,
                R.drawable.ico_remote_golfbs_outdoors_front_select,
                R.drawable.ico_remote_golfbs_outdoors_front_short_select,
        };
        // Preselects the manager's current recording mode, or GOLF_OB without a camera.
        RecMode theDefaultRecMode = RecMode.GOLF_OB;
        if (mRemoteCaptureManager != null) {
            theDefaultRecMode = mRemoteCaptureManager.getRecMode();
        }
        int theDefaultValue = theDefaultRecMode.jsonValue();

        mOneSHotModeSelector = new ModeSelector(this,
                R.layout.btn_golfbs_select,
                theButtonBackgroundIds,
                theViewIds,
                labelViewIds,
                recModeValues,
                iconIds,
                selectedIconIds);

        mOneSHotModeSelector.setSelectedViewIdWithValue(theDefaultValue);
        mOneSHotModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {
            @Override
            public boolean onDismiss(ModeSelector selector, int viewId) {
                int theValue = selector.getSelectedValue();
                // A value of -1 means nothing was chosen, and the popup closes without changes.
                if (theValue == -1) {
                    return true;
                }
                // For a pick outside an inner selector, the camera gets the new mode and the
                // button shows the picked entry's background.
                if (!selector.isExistInnerModeSelector(selector, viewId)) {
                    mRemoteCaptureManager.actionRecMode(RecMode.fromJson(theValue));
                    int i = 0;
                    // Finds the index of the tapped view id, which selects the matching background
                    // from the parallel array.
                    for (int id : theViewIds) {
                        if (viewId == id) {
                            mPhotoModeButton.setBackgroundResource(theButtonBackgroundIds[i]);
                            mSelectedOneshotViewId = theButtonBackgroundIds[i];
                        }
                        i++;
                    }

                    // The box direction is chosen again from the recording mode.
                    SetBoxViewType();

                }
                return true;
            }
        });
        // Restarts the oneshot that the photo mode button stopped before opening the popup.
        mOneSHotModeSelector.setOnFinallyListener(new ModeSelector.OnFinallyListener() {
            @Override
            public void onFinally() {
                startOneshot();
            }
        });
    }

    /**
     * Three parallel arrays share one index per direction: front, backward and top.
     */
    private void setupRealTimeModeSelector() {

        final int[] theViewIds = {
                R.id.icon_realtime_front,
                R.id.icon_realtime_backward,
                R.id.icon_realtime_top,
        };

        final int[] labelViewIds = {
                R.id.realtimeFront,
                R.id.realtimeBackward,
                R.id.realtimeTop,
        };

        final int[] rtModeValues = {
                RTMode.GOLF_RT_F.jsonValue(),
                RTMode.GOLF_RT_B.jsonValue(),
                RTMode.GOLF_RT_UP.jsonValue(),
        };

        final int[] theButtonBackgroundIds = {
                R.drawable.btn_remote_realtime_front,
                R.drawable.btn_remote_realtime_backward,
                R.drawable.btn_remote_realtime_up,
        };

        final int[] iconIds = {
                R.drawable.ico_remote_realtime_front,
                R.drawable.ico_remote_realtime_backward,
                R.drawable.ico_remote_realtime_up,
        };

        final int[] selectedIconIds = {
                R.drawable.ico_remote_realtime_front_select,
                R.drawable.ico_remote_realtime_backward_select,
                R.drawable.ico_remote_realtime_up_select,
        };

        mRTMode = AppPreferences.getRTMode(this);

        mRealTimeModeSelector = new ModeSelector(this,
                R.layout.btn_golf_realtime_select,
                theButtonBackgroundIds,
                theViewIds,
                labelViewIds,
                rtModeValues,
                iconIds,
                selectedIconIds );
        mRealTimeModeSelector.setSelectedViewIdWithValue(mRTMode.jsonValue());

        // Set selected view ID
        for (int i = 0; i < 3; i++) {
            // Picks the background that matches the saved direction, for example a saved backward
            // mode matches index 1 and selects the backward button.
            if (mRTMode.jsonValue() == rtModeValues[i]) {
                mSelectedRealtimeViewId = theButtonBackgroundIds[i];
            }
        }

        final MTRemoteCaptureActivity context = this;

        mRealTimeModeSelector.setOnDismissListener(new ModeSelector.OnDismissListener() {

            @Override
            public boolean onDismiss(ModeSelector selector, int viewId) {
                // The pick is saved to preferences at once, so a later screen starts with it.
                int theMode = selector.getSelectedValue();
                mRTMode = RTMode.fromJson(theMode);
                AppPreferences.setRTMode(mRTMode, context);
                int i = 0;
                for (int id : theViewIds) {
                    if (viewId == id) {
                        mPhotoModeButton.setBackgroundResource(theButtonBackgroundIds[i]);
                        mSelectedRealtimeViewId = theButtonBackgroundIds[i];
                    }
                    i++;
                }

                SetBoxViewType();

                return true;
            }
        });
    }

    /**
     * Chooses the box's camera direction. Real time picks it from mRTMode; the other modes pick it
     * from the camera's recording mode, with backward kinds viewed from the side and front kinds
     * from the front.
     */
    private void SetBoxViewType() {
        mMirror = AppPreferences.getMirror(this);
        mLefty = AppPreferences.getLefty(this);

        // True when exactly one of mirror and left-handed is on. For example, mirror on with
        // right-handed gives true, and backward views then look from the left instead of the
        // right.
        boolean isCosa = (mMirror && !mLefty) || (!mMirror && mLefty);
        if (mSwitchMode == 1) {
            if (mRTMode == RTMode.GOLF_RT_F) { // Front
                mViewMode =  Box3DTool.ViewType.FRONTDIR;
            } else if (mRTMode == RTMode.GOLF_RT_B) {  // Backward
                if (isCosa) {
                    mViewMode =  Box3DTool.ViewType.LEFTDIR;
                } else {
                    mViewMode =  Box3DTool.ViewType.RIGHTDIR;
                }
            } else if (mRTMode == RTMode.GOLF_RT_UP) { // Top
                mViewMode =  Box3DTool.ViewType.TOPDIR;
            } else {
                mViewMode =  Box3DTool.ViewType.FRONTDIR;
            }
        } else {
            RecMode theDefaultRecMode = RecMode.GOLF_OB;
            if (mRemoteCaptureManager != null) {
                theDefaultRecMode = mRemoteCaptureManager.getRecMode();
            }
            switch (theDefaultRecMode) {
                case GOLF_OB:
                case GOLF_IB:
                    if (isCosa) {
                        mViewMode =  Box3DTool.ViewType.LEFTDIR;
                    } else {
                        mViewMode =  Box3DTool.ViewType.RIGHTDIR;
                    }
                    break;
                case GOLF_OF:
                case GOLF_IF:
                case GOLF_OF2:
                case GOLF_IF2:
                    mViewMode =  Box3DTool.ViewType.FRONTDIR;
                    break;
                // Recording modes not listed are treated like the backward ones.
                default:
                    if (isCosa) {
                        mViewMode =  Box3DTool.ViewType.LEFTDIR;
                    } else {
                        mViewMode =  Box3DTool.ViewType.RIGHTDIR;
                    }
                    break;
            }
        }
        mBox3DView.SetViewType(mViewMode);
    }

    /**
     * Wide zooms at the slow wide speed and tele at the slow tele speed.
     */
    private void setupZoomButtons() {
        mWButton = findViewById(R.id.w_button);
        mWButton.setOnTouchListener(new ZoomButtonOnTouchListener(ZoomSpeed.SLOWWIDE));

        mTButton = findViewById(R.id.t_button);
        mTButton.setOnTouchListener(new ZoomButtonOnTouchListener(ZoomSpeed.SLOWTELE));
    }

    /**
     * Starts zooming on press and stops on release, or when the finger slides off the button.
     * mUpped allows one STOP per press, since both a move outside and the later release call onUp.
     */
    private class ZoomButtonOnTouchListener implements View.OnTouchListener {
        final private ZoomSpeed mSpeed;
        private boolean mUpped;

        public ZoomButtonOnTouchListener(ZoomSpeed speed) {
            mSpeed = speed;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onDown();
                    break;

                case MotionEvent.ACTION_UP:
                    onUp();
                    break;

                case MotionEvent.ACTION_MOVE:
                    Rect rect = new Rect(0, 0, v.getWidth(), v.getHeight());
                    if (!rect.contains((int) event.getX(), (int) event.getY())) {
                        // Emulate ACTION_UP when the touch point moves to outside of the zoom button.
                        onUp();
                    }
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view still gets the event.
            return false;
        }

        protected void onDown() {
            zoom(mSpeed);
            mUpped = false;
        }

        protected void onUp() {
            if (!mUpped) {
                zoom(ZoomSpeed.STOP);
                mUpped = true;
            }
        }

        private void zoom(ZoomSpeed speed) {
            mRemoteCaptureManager.actionZoom(speed);
        }
    }

    /**
     * Hides the through view and shows the hider for delayMillis, then restores both.
     */
    private void emulateBlackout(long delayMillis) {
        setVisibilityOfBlackout(true);
        HandlerUtil.postOnMainLooper(new Runnable() {
            @Override
            public void run() {
                setVisibilityOfBlackout(false);
            }
        }, delayMillis);
    }

    private void setVisibilityOfBlackout(boolean visible) {
        // The through view and the hider always take opposite visibility.
        updateView(findViewById(R.id.through), (visible == false) ? true : false, false);
        updateView(findViewById(R.id.liveViewHider), visible, false);
    }

    /**
     * Each controller row names one UI element and carries visibility, an enabled flag and two
     * values; every row goes through updateEachUI, and then the GPS label is worked out again.
     */
    private void updateUI(Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                final RemoteCaptureUIController.UIType type = RemoteCaptureUIController.UIType.fromInt(cursor.getInt(cursor.getColumnIndex("type")));
                final boolean visibility = cursor.getInt(cursor.getColumnIndex("visibility")) == 1;
                final boolean enabled = cursor.getInt(cursor.getColumnIndex("enabled")) == 1;
                final String value  = cursor.getString(cursor.getColumnIndex("value"));
                final int intValue = cursor.getInt(cursor.getColumnIndex("int_value"));
                updateEachUI(type, visibility, enabled, value, intValue);
            } while (cursor.moveToNext());
        }
        // GPS shows only with the geotag setting on, a valid fix, and not in full screen.
        boolean gps = AppPreferences.getEmbedGeoTag(this) && mApp.getLocationUpdater().isLocationValid() && !isFullScreenMode();
        updateGpsLabel(gps, gps);
    }

    /**
     * This class reports false, which makes onClickFullScreenButton open the full-screen screen
     * and lets updateUI show the GPS label.
     */
    protected boolean isFullScreenMode() {
        return false;
    }

    /**
     * Several cases ignore the row's visibility and pass true, so those buttons stay visible and
     * only their enabled state follows the camera.
     */
    protected void updateEachUI(RemoteCaptureUIController.UIType type, boolean visibility, boolean enabled, String value, int intValue) {
        switch (type) {
            case RECENT:
                updateRecent(visibility, enabled, value, intValue);
                break;

            case ONE_SHOT:
                updateOneShotButton(true, enabled);
                break;

            case REAL_TIME:
                updateRealTimeButton(true, enabled);
                break;

            case ZOOM:
                updateZoom(visibility, enabled);
                break;

            case HOME_AS_UP:
                updateHomeAsUp(enabled);
                break;

            case THROUGH:
                updateThrough(visibility, enabled, intValue);
                break;

            case REC_MODE:
                updateRecMode(visibility, enabled, value, intValue);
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
                updateLineGuide(visibility, enabled, value, intValue);
                break;

            case HUMAN_FORM_GUIDE:
                updateHumanFormGuide(visibility, enabled, value, intValue);
                break;

            case SETTING:
                updateSettingButton(visibility, enabled);
                break;

            case FULL_SCREEN:
                updateFullScreenButton(visibility, enabled);
                break;

            case LOOKIN:
                updateLookInButton(true, enabled);
                break;

            case ANALYZER_OR_ALBUM:
                updateAnalyzerOrAlbumButton(true, enabled);
                break;

            case CALIBRATION:
                updateCalibrationButton(true, enabled);
                break;

            default:
                Log.w(TAG, "Unknown UI-type:" + type);
                break;
        }
    }

    /**
     * Up is offered only when the camera allows it and the busy gate is clear. The other button
     * updaters repeat this same four-flag check.
     */
    private void updateHomeAsUp(boolean enabled) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled &&
                    !mIsAddressDetected && !mIsChangingMtMode
                    && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
        }
    }

    /**
     * A null value hides the recent button. Otherwise a state is built, with visibility forced off
     * in real time and enabled only when the gate is clear and recent is allowed, and it is
     * applied only when it differs from the last one.
     */
    private void updateRecent(boolean visibility, boolean enabled, String value, int intValue) {
        final View view = findViewById(R.id.getRecentButton);

        if (value == null) {
            updateView(view, false, false);
            return;
        }
        boolean recentable = !mIsAddressDetected && !mIsChangingMtMode &&
                !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot &&
                mIsRecentEnabled;
        // The launch intent is passed along, so a recent state carried from the previous screen
        // can take part.
        UpdateState recent = UpdateState.getUpdateStateFromExtra(
                getIntent(), EXTRA_RECENT, visibility, recentable, value, intValue);
        if (mSwitchMode == 1) {
            recent = UpdateState.getUpdateStateFromExtra(
                    getIntent(), EXTRA_RECENT, false, recentable, value, intValue);
        }
        if ((mPrevRecentState != null) && mPrevRecentState.equals(recent)) {
            return;
        }

        mPrevRecentState = recent;
        if (null != mRemoteCaptureManager) {
            // Boolean.valueOf on the string gives true only for true, ignoring case, and false for
            // anything else.
            mRemoteCaptureManager.setPrevIsEnableRecentButton(Boolean.valueOf(recent.getStringValue()));
        }

        updateView(view, recent.isVisibility(), recent.isEnabled());
    }

    /**
     * Refreshes each control after an MT response with the camera's permission taken as given, so
     * only the busy gate decides.
     */
    private void updateUIStateForMT() {
        updateRecMode(true, true);
        updateHomeAsUp(true);
        updateZoom(true, true);
        updateSettingButton(true, true);
        updateFullScreenButton(true, true);
        updateLookInButton(true, true);
        updateAnalyzerOrAlbumButton(true, true);
        updateCalibrationButton(true, true);
        updateOneShotButton(true, true);
        updateRealTimeButton(true, true);
    }

    /**
     * The menu item itself is set in onPrepareOptionsMenu, which invalidateOptionsMenu triggers.
     */
    private void updateSettingButton(boolean visibility, boolean enabled) {
        boolean isSettingEnabled = (enabled && !mIsAddressDetected
                && !mIsChangingMtMode && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
        // Keep flag of setting menu item.
        mIsVisibleSettingButton = visibility;
        mIsEnabledSettingButton = isSettingEnabled;
        invalidateOptionsMenu();
    }

    private void updateFullScreenButton(boolean visibility, boolean enabled) {
        updateView(findViewById(R.id.fullScreenButton), visibility,
                enabled && !mIsAddressDetected && !mIsChangingMtMode
                        && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
    }

    /**
     * Always disabled when there is no camera.
     */
    private void updateLookInButton(boolean visibility, boolean enabled) {
        View lookIn = findViewById(R.id.buttonLookIn);
        boolean isLookInEnabled = (enabled && !mIsAddressDetected && !mIsChangingMtMode
                && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
        updateView(lookIn, visibility, mCameraManager != null ? isLookInEnabled : false);
    }

    private void updateAnalyzerOrAlbumButton(boolean visibility, boolean enabled) {
        updateView(findViewById(R.id.buttonAnalyzer), visibility,
                enabled && !mIsAddressDetected && !mIsChangingMtMode
                        && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
    }

    private void updateCalibrationButton(boolean visibility, boolean enabled) {
        updateView((ImageButton) findViewById(R.id.calibrationButton), visibility,
                enabled && !mIsAddressDetected && !mIsChangingMtMode
                        && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
    }

    /**
     * Besides the gate, the button is disabled when the camera is connected over Wi-Fi but the
     * first BLE device is not connected.
     */
    private void updateOneShotButton(boolean visibility, boolean enabled) {
        View oneShot = findViewById(R.id.buttonOneShot);

        boolean isOneShotEnabled = (enabled && !mIsAddressDetected && !mIsChangingMtMode
                && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);

        boolean isConnectedCamera = false;
        boolean isConnectedMT = false;
        if (mApp.firstCameraManager() != null && !mApp.isCameraListEmpty() && mApp.isWiFiConnected()) {
            isConnectedCamera = true;
        }
        // Only the first address in the list is checked.
        if(mApp.getBleAddressList() != null && mApp.getBleAddressList().size() != 0 &&
                mApp.getBleAddressList().size() > 0) {
            if (mApp.getConnectionState((String) mApp.getBleAddressList().get(0)) ==
                    BluetoothLeClient.ConnectionState.CONNECTED) {
                isConnectedMT = true;
            }
        }
        // Disable the button when the camera is connected but the MT is not.
        if (isConnectedCamera && !isConnectedMT) {
            updateView(oneShot, visibility, false);
        } else {
            updateView(oneShot, visibility, isOneShotEnabled);
        }

    }

    private void updateRealTimeButton(boolean visibility, boolean enabled) {
        updateView(findViewById(R.id.buttonRealTime), visibility,
                enabled && !mIsAddressDetected && !mIsChangingMtMode
                        && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
    }

    /**
     * value packs handedness into its upper 16 bits and mirror into its lower 16, so 65537 gives 1
     * and 1 for the two fromInt calls, and a null value leaves both off. intValue is the recording
     * mode the guide is drawn for.
     */
    private void updateLineGuide(boolean visibility, boolean enabled, String value, int intValue) {
        boolean lefty = false, mirror = false;
        if (value != null) {
            int theValue = Integer.valueOf(value);
            lefty = Lefty.fromInt((theValue >> 16) & 0xffff) == Lefty.ON;
            mirror = Mirror.fromInt(theValue & 0xffff) == Mirror.ON;
        }
        // The guides are never shown in the real-time view.
        if (mSwitchMode == 1) {
            visibility = false;
        }
        final GuideView guide = (GuideView) findViewById(R.id.guideView);
        guide.setThroughRect(mThroughRect);
        guide.setRecMode(RecMode.fromJson(intValue));
        guide.setLineGuideVisibility(visibility);
        guide.setLefty(lefty);
        guide.setMirror(mirror);
        guide.setWillNotDraw(false);
        guide.invalidate();
    }

    /**
     * Decodes value the same way as updateLineGuide and drives the human form guide on the same
     * GuideView.
     */
    private void updateHumanFormGuide(boolean visibility, boolean enabled, String value, int intValue) {
        boolean lefty = false, mirror = false;
        if (value != null) {
            int theValue = Integer.valueOf(value);
            lefty = Lefty.fromInt((theValue >> 16) & 0xffff) == Lefty.ON;
            mirror = Mirror.fromInt(theValue & 0xffff) == Mirror.ON;
        }
        if (mSwitchMode == 1) {
            visibility = false;
        }
        final GuideView guide = (GuideView) findViewById(R.id.guideView);
        guide.setThroughRect(mThroughRect);
        guide.setRecMode(RecMode.fromJson(intValue));
        guide.setHumanFormGuideVisibility(visibility);
        guide.setLefty(lefty);
        guide.setMirror(mirror);
        guide.setWillNotDraw(false);
        guide.invalidate();
    }

    /**
     * Maps levels to icons: charging uses battery5, LEVEL4 battery1, LEVEL3 battery2, LEVEL2
     * battery3, and LEVEL0 and LEVEL1 share battery4. An unknown level leaves resource 0, which
     * clears the background.
     */
    private void updateBatteryLevel(boolean visibility, boolean enabled, int batteryLevel) {
        ImageView batteryMark = (ImageView) findViewById(R.id.batteryMark);

        int batteryBitmap = 0;
        switch (BatteryLevel.fromInt(batteryLevel)) {
            case CHARGE:
                batteryBitmap = R.drawable.ico_remote_battery5;
                break;
            case LEVEL4:
                batteryBitmap = R.drawable.ico_remote_battery1;
                break;
            case LEVEL3:
                batteryBitmap = R.drawable.ico_remote_battery2;
                break;
            case LEVEL2:
                batteryBitmap = R.drawable.ico_remote_battery3;
                break;
            case LEVEL0:
            case LEVEL1:
                batteryBitmap = R.drawable.ico_remote_battery4;
                break;
            default:
                break;
        }
        if (batteryMark != null) {
            batteryMark.setBackgroundResource(batteryBitmap);

            updateView(batteryMark, visibility, enabled);
        }
    }

    /**
     * Shown only when still is selected. The format groups thousands with a minimum width of 3, so
     * 1234 gives 1,234 and 7 gives two spaces then 7, followed by the unit.
     */
    private void updatePossibleShots(boolean visibility, boolean enabled, int shots) {
        if (mRemoteCaptureManager == null) {
            return;
        }
        String thePossibleShots = String.valueOf(String.format("%1$,3d", shots) + getText(R.string.cs_shots_unit));
        if (!mRemoteCaptureManager.isMovieSelected()) {
            mRemainingAmount.setText(thePossibleShots);
            updateView(mRemainingAmount, visibility, enabled);
        }
    }

    /**
     * Shown only for movie. The seconds are split into hours, minutes and seconds, so 3725 gives 1
     * hour, 125 / 60 = 2 minutes and 5 seconds, shown as 01:02:05.
     */
    private void updatePossibleRecTime(boolean visibility, boolean enabled, int second) {
        if (mRemoteCaptureManager == null) {
            return;
        }
        int hour = second / 3600;
        int minute = second%3600 / 60;
        second = second % 60;
        String timeStamp = String.format("%02d:%02d:%02d", hour, minute, second);
        if (mRemoteCaptureManager.isMovieSelected()) {
            mRemainingAmount.setText(timeStamp);
            updateView(mRemainingAmount, visibility, enabled  );
        }
    }

    private void updateGpsLabel(boolean visibility, boolean enabled) {
        updateView(findViewById(R.id.gpsLabel), visibility, enabled);
    }

    /**
     * intValue becomes the hider's colour, and the hider shows exactly when the through view is
     * hidden.
     */
    private void updateThrough(boolean visibility, boolean enabled, int value) {
        findViewById(R.id.liveViewHider).setBackgroundColor(value);

        updateView(findViewById(R.id.through), visibility, enabled);
        updateView(findViewById(R.id.liveViewHider), !visibility, enabled);
    }

    /**
     * Skipped without a camera. In the camera oneshot mode, the selector and button image follow
     * the camera's mode in intValue.
     */
    private void updateRecMode(boolean visibility, boolean enabled, String value, int intValue) {
        if (mCameraManager == null) {
            return;
        }
        ImageButton photoModeButton = (ImageButton) findViewById(R.id.photoModeButton);
        boolean isEnable = enabled && !mIsAddressDetected && !mIsChangingMtMode
                && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot;
        updateView(photoModeButton, visibility, isEnable);
        if (mSwitchMode == 2) {
            updateModeSelector(intValue);
        }
    }

    /**
     * Overload used after MT responses, with no camera value and no camera check.
     */
    private void updateRecMode(boolean visibility, boolean enabled) {
        ImageButton photoModeButton = (ImageButton) findViewById(R.id.photoModeButton);
        boolean isEnable = enabled && !mIsAddressDetected && !mIsChangingMtMode
                && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot;
        updateView(photoModeButton, visibility, isEnable);
    }

    /**
     * Keeps the selector and the button image in step with the camera. The arrays must match the
     * order in setupOneShotModeSelector, and a value not in the list changes only the selector.
     */
    private void updateModeSelector(int theValue) {

        // Set current mode
        mOneSHotModeSelector.setSelectedViewIdWithValue(theValue);

        // Set selected view ID.
        int[] recModeValues = {
                RecMode.GOLF_IB.jsonValue(),
                RecMode.GOLF_IF.jsonValue(),
                RecMode.GOLF_IF2.jsonValue(),
                RecMode.GOLF_OB.jsonValue(),
                RecMode.GOLF_OF.jsonValue(),
                RecMode.GOLF_OF2.jsonValue(),
        };

        int[] viewBackgroundIds = {
                R.drawable.btn_remote_golfbs_indoor_backward,
                R.drawable.btn_remote_golfbs_indoor_front,
                R.drawable.btn_remote_golfbs_indoor_front_short,
                R.drawable.btn_remote_golfbs_outdoors_backward,
                R.drawable.btn_remote_golfbs_outdoors_front,
                R.drawable.btn_remote_golfbs_outdoors_front_short,
        };

        for (int i = 0; i < 6; i++) {
            if (theValue == recModeValues[i]) {
                mSelectedOneshotViewId = viewBackgroundIds[i];
                if (mSelectedOneshotViewId != 0) {
                    mPhotoModeButton.setBackgroundResource(mSelectedOneshotViewId);
                } else {
                    mPhotoModeButton.setBackgroundResource(R.drawable.btn_remote_golfbs_outdoors_backward);
                }
            }
        }
    }

    /**
     * In real time the zoom controls are hidden and disabled whatever is passed.
     */
    private void updateZoom(boolean visibility, boolean enabled) {
        final View wLabel = findViewById(R.id.w_label);
        final View tLabel = findViewById(R.id.t_label);
        boolean isZoomEnabled = false;
        if (mSwitchMode == 1) {
            visibility = false;
        } else {
            isZoomEnabled = (enabled && !mIsAddressDetected && !mIsChangingMtMode &&
                    !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot);
        }
        updateView(wLabel, visibility, isZoomEnabled);
        updateView(tLabel, visibility, isZoomEnabled);
        updateView(mTButton, visibility, isZoomEnabled);
        updateView(mWButton, visibility, isZoomEnabled);
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden controls keep their space; null views are
     * skipped.
     */
    private void updateView(View view, boolean visibility, boolean enabled) {
        if (view != null) {
            view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
            view.setEnabled(enabled);
        }
    }

    // ================================================================================
    // LookIn

    private void changeAppModeAfterEndLive() {
        // Each step runs only if the one before returned OK with a JSON body: end live view,
        // switch the camera to web server mode, then register for connection phases and reconnect.
        // A PHASE broadcast then opens the multi-view screen.
        mCameraManager.endLive(new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if ((HttpURLConnectionResponse.isOK(response)) && (json != null)) {
                    cameraManager.changeAppMode(AppMode.WEBSERVER, new CameraManager.CompletionHandler() {
                        @Override
                        public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                            if ((HttpURLConnectionResponse.isOK(response)) && (json != null)) {
                                mConnectionSeqenceReceiver.register(cameraManager.getContext());
                                mCameraManager.startConnect(AppMode.NONE);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends timer invocation API.
     *
     * @param timer
     */
    private void selfTimer(SelfTimer timer) {
        // Only success is logged; a failed response is not reported.
        CameraManager.CompletionHandler handler = new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager cameraManager, HttpURLConnectionResponse response, JSONObject json, Exception e) {

                if ((HttpURLConnectionResponse.isOK(response)) && (json != null)) {
                    /* Success */
                    Log.d(TAG, "selfTimer OK");
                }
            }
        };
        mCameraManager.timer(timer, handler);
    }

    /**
     * Keeps the connection and stops the WLAN timer before opening multi view; the caller finishes
     * this screen.
     */
    private void startMTMultiViewActivity() {
        mNeedDisconnect = false;
        stopMTWlanWaitTimer();
        Intent intent = new Intent(this, MTMultiViewActivity.class);
        intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
        startActivity(intent);
    }

    /**
     * Passes the camera, the mode and the swing transfer flags. initMTFlags reads the same keys
     * from the result intent when this screen resumes.
     */
    private void showRemoteCaptureSetting() {
        mNeedDisconnect = false;
        stopMTWlanWaitTimer();
        Intent intent = new Intent(this, MTRemoteCaptureSettingActivity.class);
        if (mCameraManager != null) {
            intent.putExtra(EXTRA_ADDRESS, mCameraManager.getCameraAddressInfo());
            intent.putExtra("CAMERA_SERIES_TYPE", mCameraManager.getSeriesType());
        }
        if (mRemoteCaptureManager != null) {
            intent.putExtra("REC_MODE", mRemoteCaptureManager.getRecMode());
            intent.putExtra("IS_MOVIE", mRemoteCaptureManager.isMovieSelected());
        }
        intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
        intent.putExtra(EXTRA_INSERTED_SWING_DATA, mIsInsertedSwingData);
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED, mIsSwingDataTransferRequestSucceed);
        intent.putExtra(EXTRA_RECENT_ENABLED, mIsRecentEnabled);
        intent.putExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME, mSwingDataTransferReqTime);
        intent.putExtra(EXTRA_SWING_DATA_LENGTH, mSwingDataLength);
        startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    /**
     * Watches camera and network broadcasts. Network loss, camera loss or a terminate command
     * finishes the screen, and MT shutter start and movie stop commands drive the stop button and
     * the oneshot restart.
     */
    public class CameraMtReceiver extends BroadcastReceiverWithFilter {
        protected Activity mActivity;

        public CameraMtReceiver(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "theAction=" + action);
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED":
                    // Only a change to disconnected closes the screen.
                    if (!intent.getBooleanExtra("jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.extra.IS_CONNECTED", false)) {
                        finishActivity(false);
                    }
                    break;

                case "CAMERA_LOST":
                    finishActivity(false);
                    break;

                case "COMMAND_FROM_CAMERA": {
                    CameraManager.Command command = (CameraManager.Command) intent.getSerializableExtra("COMMAND");
                    if (command == CameraManager.Command.TERMINATE) {
                        finishActivity(true);
                    } else if (command == CameraManager.Command.START_MT_SHUTTER) {
                        Log.d(TAG, "startMtShutter");
                        // The shooting message and the stop button appear two seconds after the
                        // shutter command.
                        HandlerUtil.postOnMainLooper(new Runnable() {
                            @Override
                            public void run() {
                                setRecentButtonEnabled(false);
                                mMtStatusMessageTextView.setText(R.string.video_shooting);
                                mMainRelativeLayout.invalidate();
                                mStopButton.setEnabled(true);
                                findViewById(R.id.pastBar).invalidate();
                            }
                        }, 2000);
                    } else if (command == CameraManager.Command.STOP_REC_MOVIE) {
                        Log.d(TAG, "stopRecMovie");
                        if (!mIsStopOneshot) {
                            mMtStatusMessageTextView.setText("");
                            mMainRelativeLayout.invalidate();
                            mStopButton.setEnabled(false);
                            findViewById(R.id.pastBar).invalidate();
                        }
                        mMtStatusMessageTextView.setVisibility(View.GONE);
                        mMainRelativeLayout.invalidate();
                        mStopButton.setEnabled(false);
                        findViewById(R.id.pastBar).invalidate();

                        // The cause decides whether actionMT runs: success, movie timeout, trim
                        // failure and unlisted causes run it, while cancel and swing failure do
                        // not. Unlisted causes also stop the oneshot first.
                        Cause cause = (Cause) intent.getSerializableExtra("CAUSE");
                        Log.d(TAG, "Cause=" + cause.intValue());
                        boolean isActionMt = true;
                        if (!cause.isOk()) {
                            if (cause == Cause.CANCEL) {
                                isActionMt = false;
                            } else if (cause == Cause.MOVIE_TIMEOUT || cause == Cause.MOVIE_TRIM_FAILED) {
                                isActionMt = true;
                            } else if (cause == Cause.SWING_FAILED) {
                                // After a failed-swing event, the alert's OK already restarts the
                                // oneshot, so it restarts here only when no such event came and
                                // the user did not press stop.
                                if (!mIsStopOneshot && !mIsFailedSwingDetected) {
                                    startOneshot();
                                }
                                mIsFailedSwingDetected = false;
                                isActionMt = false;
                            } else {
                                stopOneShot();
                                isActionMt = true;
                            }
                        }
                        if (isActionMt && mRemoteCaptureManager != null) {
                            mRemoteCaptureManager.actionMT();
                            mRemoteCaptureManager.setPrevIsEnableRecentButton(Boolean.valueOf(false));
                        }
                        // A stop pressed during recording ends here: the flag clears and the
                        // oneshot starts again.
                        if (mIsStopOneshot) {
                            mIsStopOneshot = false;
                            startOneshot();
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("CAMERA_LOST",
                    "jp.co.dradania.exilimconnectforgolf.servic.NetworkStateCheckerService.action.NETWORK_STATE_CHANGED",
                    "COMMAND_FROM_CAMERA");
        }

        protected void finishActivity(boolean terminated) {
            mActivity.finish();
        }
    }

    /**
     * Passes PHASE broadcasts to receiveConnectionSeqenceMessage on the main looper.
     */
    private class ConnectionSeqenceReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "PHASE":
                    final int theMessage = intent.getIntExtra("MESSAGE", 0);
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            receiveConnectionSeqenceMessage(theMessage, intent);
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

    /**
     * Only message 5 is handled. With WEB mode it opens multi view and finishes; any other mode is
     * logged.
     */
    private void receiveConnectionSeqenceMessage(int message, Intent intent) {
        switch (message) {
            case 5:
                ConnectedCameraAppMode mode = (ConnectedCameraAppMode) intent.getSerializableExtra("MODE");
                switch (mode) {
                    case WEB:
                        startMTMultiViewActivity();
                        finish();
                        break;
                    default:
                        Log.w(TAG, "Illegal mode \"" + mode.getString() + "\" in changing to multi-view activity");
                        break;
                }
        }
    }

    /**
     * A positive timer extra gives an alert that closes itself after that time; otherwise an error
     * alert is shown. A message of 0 shows nothing.
     */
    private class AlertReceiver extends BroadcastReceiverWithFilter {
        @Override
        public IntentFilter filter() {
            return new IntentFilter("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final int message = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT_MESSAGE", 0);
            long timer = intent.getLongExtra("jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER", 0);

            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT":
                    if (timer > 0) {
                        showAutomaticDismissAlert(message, timer);
                    } else {
                        showErrorAlert(message);
                    }
                    break;
            }
        }
    }

    private void showErrorAlert(int message) {
        if (message != 0) {
            AlertUtil.errorAlert(this, message);
        }
    }

    private void showAutomaticDismissAlert(int message, long duration) {
        if (message != 0) {
            AlertUtil.automaticDismissAlert(this, message, duration);
        }
    }

    /**
     * Handles every MT broadcast. Control-point responses carry the command id that was sent and a
     * response value, where 1 means success; events carry an id and a status, where 0 is the
     * normal status. Most failures end in mtErrorToTop.
     */
    private class MTGolfServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT": {
                    final byte commandId = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_COMMAND_ID", (byte) 0);
                    final int responseValue = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RESPONSE_VALUE", 0);
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT requestCommandId \"" + commandId + "\"");
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT responseValue \"" + responseValue + "\"");

                    switch (commandId) {
                        case 1: { // Switch mode
                            // A successful switch ends the mode change and refreshes all controls
                            // through updateUIStateForMT.
                            if (responseValue == 1) {
                                mIsChangingMtMode = false;
                                updateUIStateForMT();
                            }

                            // Check for switch mode.
                            if (mIsStartMt && mSwitchMode == 2) {
                                // In the camera oneshot mode, success starts the oneshot, closes
                                // the WLAN wait and shows the address prompt. Responses 2 and 8
                                // close the wait and go back as if back were pressed; any other
                                // value shows the error.
                                if (responseValue == 1) {
                                    // Start oneshot mode.
                                    Log.d(TAG, "mt golf control point ワンショットモード解析開始");
                                    startOneshot();
                                    if (mMTWLanWait != null) {
                                        stopMTWlanWaitTimer();
                                    }
                                    mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                                    mMtStatusMessageTextView.setText(R.string.calibration_address);
                                    mMainRelativeLayout.invalidate();

                                } else if (responseValue == 2 || responseValue == 8) {
                                    Log.d(TAG, "mt golf control point ワンショットモード解析失敗");
                                    if (mMTWLanWait != null) {
                                        stopMTWlanWaitTimer();
                                    }
                                    onBackPressed();
                                } else {
                                    mtErrorToTop();
                                }
                            } else if (mIsStartMt && mSwitchMode == 7) {
                                // Mode 7 has no camera, so a successful switch hands over to the
                                // measure screen.
                                if (responseValue == 1) {
                                    Intent intentMTMeasure = new Intent(MTRemoteCaptureActivity.this, MTMeasureActivity.class);
                                    intentMTMeasure.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
                                    startActivity(intentMTMeasure);
                                    finish();
                                }
                            } else {
                                // For real time, or after a stop, anything but success is an
                                // error.
                                if (responseValue != 1) {
                                    mtErrorToTop();
                                }
                            }
                            break;
                        }
                        case 2: { // Start oneshot
                            // A successful start marks the oneshot as running, shows the address
                            // prompt and refreshes the controls.
                            if (responseValue == 1) {
                                mIsStartOneshot = true;
                                mIsStopOneshot = false;
                                // A successful start clears the busy gate's waiting flag.
                                mIsWaitingForResponseForStartOneshot = false;
                                mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                                mMtStatusMessageTextView.setText(R.string.calibration_address);
                                mMainRelativeLayout.invalidate();
                                updateUIStateForMT();
                            } else {
                                mtErrorToTop();
                            }
                            break;
                        }
                        case 3: { // Stop oneshot
                            // A confirmed stop sets mIsCancelOneshot, so the interrupted event
                            // that follows does not restart the oneshot.
                            if (responseValue == 1) {
                                mIsStartOneshot = false;
                                mIsCancelOneshot = true;
                            } else {
                                mtErrorToTop();
                            }
                            break;
                        }
                        case 4: { // Data transfer request
                            // Both the waist-point request and the swing request use command 4, so
                            // this runs for each. Success marks a transfer as running and
                            // accepted.
                            if (responseValue == 1) {
                                Log.d(TAG, "mt golf control point データ転送要求 成功");
                                mIsStartTransferSwingData = true;
                                mIsSwingDataTransferRequestSucceed = true;
                            } else {
                                Log.d(TAG, "mt golf control point データ転送要求 失敗, responseValue = " + responseValue);
                                mIsSwingDataTransferRequestSucceed = false;
                                mtErrorToTop();
                            }
                            break;
                        }
                        case 5: { // Swing data transfer cancel
                            // After a confirmed cancel, the stored swing and waist rows for the
                            // current keys are removed and the oneshot restarts.
                            if (responseValue == 1) {
                                mIsStartTransferSwingData = false;
                                startOneshot();
                                MTRemoteCaptureProvider.removeSwingDataReqTime(context, mSwingDataTransferReqTime);
                                MTRemoteCaptureProvider.removeWaistDataReqTime(context, mFivePointDataTransferReqTime);
                            } else {
                                mtErrorToTop();
                            }
                            break;
                        }
                        default:
                            if (responseValue != 1) {
                                mtErrorToTop();
                            }
                            break;
                    }
                    break;
                }

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT": {

                    int eventId = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_ID", 0);
                    int eventStatus = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_STATUS", 0);
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT eventId \"" + eventId + "\"");
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT responseValue \"" + eventStatus + "\"");

                    switch (eventId) {
                        case 1: {
                            // Event 1 status 0 means the address was detected. Unless stop was
                            // pressed, recent is disabled, the swing prompt shows and
                            // mIsAddressDetected closes the gate.
                            if (eventStatus == 0) {
                                Log.d(TAG, "mt golf event アドレス検知 成功");
                                GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                        getString(R.string.ga_event_action_detection),
                                        getString(R.string.ga_event_label_address));
                                if (!mIsStopOneshot) {
                                    setRecentButtonEnabled(false);
                                    mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                                    mMtStatusMessageTextView.setText(R.string.address_and_start_swing);
                                    mMainRelativeLayout.invalidate();
                                    mIsAddressDetected = true;
                                }
                            } else if (eventStatus == 5) {
                                // Do nothing.
                            } else {
                                mtErrorToTop();
                            }
                            break;
                        }
                        case 5: {
                            // Event 5 status 0 ends the oneshot. The retry count resets, and the
                            // waist-point request goes out as command 4 with value 0 under a new
                            // key in seconds; the swing request follows when its last frame
                            // arrives.
                            if (eventStatus == 0) {
                                Log.d(TAG, "mt golf event ワンショットモード解析完了");
                                startOneshotRetryCount = 0;
                                // Request waist angle point data
                                mIsStartOneshot = false;
                                mIsAddressDetected = false;
                                mFivePointDataTransferReqTime = System.currentTimeMillis()/1000L;
                                String address = getAddress();
                                mApp.writeMTGolfControlPoint(address, (byte) 4, (byte) 0, 200);
                                GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                        getString(R.string.ga_event_action_detection),
                                        getString(R.string.ga_event_label_swing));
                                mMtStatusMessageTextView.setText(R.string.please_wait_a_moment_processing_image_in_camera);
                                mMainRelativeLayout.invalidate();
                            } else if (eventStatus == 4) {
                                Log.d(TAG, "mt golf event ワンショットモード解析中断");
                                mIsStartOneshot = false;
                                mIsAddressDetected = false;
                                if( !mIsCancelOneshot ) {
                                    // Oneshot was not cancelled, so start it again.
                                    Log.i(TAG, "catch oneshot cancel notify: let start one shot.");
                                    startOneshot();
                                }else{
                                    // receive cancel oneshot event.
                                    mIsCancelOneshot = false;
                                }
                            } else if (eventStatus == 6) {
                                // Status 6 reports a failed swing. The flag keeps the later
                                // STOP_REC_MOVIE handler from restarting the oneshot, since the
                                // alert's OK does that.
                                setRecentButtonEnabled(false);
                                mIsStartOneshot = false;
                                mIsAddressDetected = false;
                                mIsFailedSwingDetected = true;
                                errorFailedSwingDetection();
                            } else if (eventStatus == 3) {
                                // Status 3 is a failed WLAN sync: failures 1 to 3 retry the
                                // oneshot, and the fourth shows the network error.
                                Log.d(TAG, "MT_GOLF_EVENT_STATUS_WLAN_SYNC");
                                setRecentButtonEnabled(false);
                                startOneshotRetryCount ++;
                                if (startOneshotRetryCount > START_ONESHOT_MAX_RETRY_COUNT) {
                                    wLanRetryError();
                                } else {
                                    Log.d(TAG, "failed wlan sync: count = " + startOneshotRetryCount);
                                    mIsStartOneshot = false;
                                    startOneshot();
                                }

                            } else {
                                mtErrorToTop();
                            }
                            break;
                        }
                        default: {
                            // Other events count as errors only with a nonzero status.
                            if (eventStatus != 0) {
                                mtErrorToTop();
                            }
                            break;
                        }
                    }
                    break;
                }

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA": {
                    Log.d(TAG, "スイングデータ");
                    // The flag byte tells whether this chunk carries the total length and whether
                    // it is the last chunk.
                    byte[] data = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA");
                    byte flag = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA_FLAG", (byte) 0);
                    boolean isLastData = MTDecoder.isLastData(flag);
                    // The chunk with the length resets the counters; without auto copy a
                    // processing HUD with an empty title opens.
                    if (MTDecoder.hasDataLength(flag)) {
                        mSwingDataLength = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_SWING_DATA_LENGTH", 0);
                        mSwingDataTotalSize = (int) mSwingDataLength;
                        mSwingDataReceiveSize = 0;
                        if (! mRemoteCaptureManager.isAutoCopyAfterShutter()) {
                            showCopyingHud(0, getString(R.string.mt_is_in_processing), false);
                            mCopyingHud.setTitle("");
                        }
                    }
                    // Each chunk is stored under mSwingDataTransferReqTime for exportMTFiles to
                    // gather.
                    MTRemoteCaptureProvider.insertSwingData(context, data, isLastData, mSwingDataTransferReqTime);
                    mSwingDataReceiveSize += data.length;
                    // With auto copy, the HUD shows swing and movie bytes combined, as
                    // imagePushEachImagePhaseChanged does; without it, swing bytes alone.
                    if (mRemoteCaptureManager.isAutoCopyAfterShutter()) {
                        if (mCopyingHud != null) {
                            setProgressForCopyingHud(mSwingDataReceiveSize + mMovieDataReceiveSize, mSwingDataTotalSize + mMovieDataTotalSize);
                        }
                    } else {
                        setProgressForCopyingHud(mSwingDataReceiveSize, mSwingDataTotalSize);
                    }
                    // The last chunk sets mIsInsertedSwingData, which lets exportMTFiles go ahead,
                    // and reopens the gate. Without auto copy the HUD closes and the oneshot
                    // restarts after one second; with it, the image push completion handles both.
                    if (isLastData) {
                        Log.d(TAG, "スイング最終データ");
                        GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                getString(R.string.ga_event_action_detection),
                                getString(R.string.ga_event_label_get_swing_data));
                        mIsInsertedSwingData = true;
                        mIsStartTransferSwingData = false;
                        setRecentButtonEnabled(true);
                        if (!mRemoteCaptureManager.isAutoCopyAfterShutter()) {
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    startOneshot();
                                }
                            }, 1000);
                            dismissCopyingHudAfterProgressComplete();
                        }
                    }
                    break;
                }

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA": {
                    Log.d(TAG, "5ポイントデータ");
                    // Waist point frames are stored under the key in seconds, and the last one
                    // triggers the swing data request.
                    WaistAngleData data = (WaistAngleData) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE");
                    byte flag = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE_FLAG", (byte) 0);
                    MTRemoteCaptureProvider.insertWaistData(context, data, mFivePointDataTransferReqTime);
                    if (MTDecoder.isLastData(flag)) {
                        requestSwingData();
                    }
                    break;
                }

                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA": {
                    // Real-time frames go straight to the box.
                    WaistAngleData data = (WaistAngleData) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE");
                    updateBox(data.getAngleX(), data.getAngleY(), data.getAngleZ());
                    break;
                }

                default: {
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
                }
            }
        }
    }

    /**
     * Stores the angles, then turns the box with the degrees converted to radians, so 90 becomes
     * about 1.571. Y and Z are negated when isCosa is true and the view is front. The text panel
     * updates on the UI handler from the stored values after AxisUtil converts them, with Z
     * negated for display.
     */
    private void updateBox(double angleX, double angleY, double angleZ) {
        synchronized (this) {
            // The casts drop the fraction, so 12.7 is stored as 12.
            mMtAngleX = (int)angleX;
            mMtAngleY = (int)angleY;
            mMtAngleZ = (int)angleZ;
        }
        mMirror = AppPreferences.getMirror(this);
        mLefty = AppPreferences.getLefty(this);

        boolean isCosa = (mMirror && !mLefty) || (!mMirror && mLefty);
        if (isCosa) {
            if (mViewMode ==  Box3DTool.ViewType.FRONTDIR ) {
                angleY *= -1;
                angleZ *= -1;
            }
        }

        mBox3DView.RodriguesRotationWithTranslation(
                (float)Math.toRadians(angleX), (float)Math.toRadians(angleY), (float)Math.toRadians(angleZ), 0.f, 0.f, 0.f);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    AxisUtil.Rotate rot = AxisUtil.calcRotDeg(AxisUtil.getRotate(mMtAngleX, mMtAngleY, mMtAngleZ));
                    mMtAngleX = (int)rot.x_;
                    mMtAngleY = (int)rot.y_;
                    mMtAngleZ = (int)rot.z_ * -1;

                    // The %.0f format prints whole numbers with no decimals.
                    String u = String.format("%.0f", mMtAngleX);
                    String v = String.format("%.0f", mMtAngleY);
                    String w = String.format("%.0f", mMtAngleZ);

                    if ( mForwardTextView != null && mRotationTextView != null && mSwingTextView != null) {
                        mForwardTextView.setText(u + "°");
                        mRotationTextView.setText(v + "°");
                        mSwingTextView.setText(w + "°");
                    }
                }
            }
        });

    }

    /**
     * Tells the camera the real-time recording mode in mode 1 and the oneshot mode otherwise. A
     * failure is only logged, and nothing is sent without a camera.
     */
    private void golfRecMode() {
        String theValue;

        if (mSwitchMode == 1) {
            theValue = GolfRecMode.REALTIME.getValue();
        } else {
            theValue = GolfRecMode.ONESHOT.getValue();
        }
        GolfRecMode theGolfRecMode = GolfRecMode.fromString(theValue);
        Log.d(TAG ,"golfRecMode SwitchMode=" + theValue);

        if (mCameraManager != null) {
            mCameraManager.getApi().setGolfRecMode(theGolfRecMode, new JsonHttpURLConnectionTask.CompletionHandler() {
                @Override
                public void onResponse(HttpURLConnectionResponse response,  JSONObject json, Exception e) {
                    try {
                        if (!HttpURLConnectionResponse.isOK(response)) {
                            Log.e(TAG, "golfRecMode fail");
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Writes the first stored device's Wi-Fi name and password to the first MT address, only when
     * both are non-empty.
     */
    private void writeSsidAndPassword() {
        List<String> bleAddressList = mApp.getMTBleAddressList();
        String address = null;
        // A null list leaves the address null.
        if (null != bleAddressList) {
            address = bleAddressList.get(0);
        }

        List<PeripheralInfo> devList = AppPreferences.getBleDeviceInfos(this);

        if (devList.size() > 0) {
            String theSSID = devList.get(0).getSSID();
            String thePassword = devList.get(0).getPassword();
            Log.d(TAG, "theSSID : " + theSSID);
            if (theSSID != null && !theSSID.isEmpty() && thePassword != null && !thePassword.isEmpty()) {
                mApp.writeWLANSSID(address, theSSID, 500);
                mApp.writeWLANPassword(address, thePassword, 500);
            }
        }

    }

    /**
     * Sends switch-mode command 1 with the current mode once; mIsStartMt blocks repeats until
     * stopMt runs. It closes the gate until the response arrives, and in the camera oneshot mode
     * it starts the 13-second WLAN wait.
     */
    private void startMt() {
        if (!mIsStartMt) {
            mIsStartMt = true;
            mIsChangingMtMode = true;
            Log.d(TAG ,"startMt switch mode=" + mSwitchMode);
            String address = getAddress();
            mApp.writeMTGolfControlPoint(address, (byte) 1, mSwitchMode, 200);
            if (mSwitchMode == 2) {
                startWlanWaitTimer();
            }
        }
    }

    /**
     * Counterpart of startMt: sends mode 0 only if the MT was started.
     */
    private void stopMt() {
        if (mIsStartMt) {
            mIsStartMt = false;
            // Stop mt and exit mt mode.
            String address = getAddress();
            // 0 is stopping mode value.
            mApp.writeMTGolfControlPoint(address, (byte) 1, (byte)0, 200);
        }
    }

    /**
     * One wait dialog at a time, with a spinner and no cancel button shown.
     */
    private void showWlanWaitDialog(String message) {
        if (mMTWLanWait == null) {
            mMTWLanWait = MTWLanWaitFragment.newInstance().setMessage(message)
                    .setIsShowActivityIndicator(true).setHasCancelButton(false).show(this);
            mMTWLanWait.setOnCancelButtonListener(new MTWLanWaitFragment.OnCancelButtonListener() {
                @Override
                public void onCancelButton(MTWLanWaitFragment dialog) {
                    stopMTWlanWaitTimer();
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Can be called repeatedly, because each part is skipped once it is cleared. The dialog is
     * dismissed through onDismiss while it still has one.
     */
    private void stopMTWlanWaitTimer() {
        if (null != mWlanTimer) {
            mWlanTimer.cancel();
            mWlanTimer = null;
        }
        mTimerCount = 0;
        if (null != mMTWLanWait) {
            if (null != mMTWLanWait.getDialog()) {
                mMTWLanWait.onDismiss(mMTWLanWait.getDialog());
            }
            mMTWLanWait = null;
        }
    }

    /**
     * Stops any earlier timer first and shows the wait dialog, then ticks every 100 ms. At 130
     * ticks, about 13 seconds with no successful switch-mode response, it returns to the mode
     * chooser.
     */
    private void startWlanWaitTimer() {
        stopMTWlanWaitTimer();
        final String message = getString(R.string.please_wait_to_relax);
        showWlanWaitDialog(message);
        final MTRemoteCaptureActivity theAct = this;

        mWlanTimer = new Timer();
        mWlanTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                mTimerCount += 1;
                if (mTimerCount >= MT_WLAN_WAIT_TIME) {
                    stopMTWlanWaitTimer();
                    Intent intent = new Intent(theAct, ChooseMtModeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    theAct.startActivity(intent);
                    theAct.finish();
                }
            }
        }, 100, 100);
    }

    /**
     * Shows a generic error whose OK returns to the main screen, and cancels a movie that is still
     * recording.
     */
    private void mtErrorToTop() {
        Log.d(TAG ,"mt error to top");
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setMessage(R.string.error_occurred);
        alert.setPositiveButton(R.string.ok);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityToTop();
            }
        });
        alert.showAlert(this);

        if (mRemoteCaptureManager != null && mRemoteCaptureManager.isInRecMovie()) {
            if (mCameraManager != null) {
                mRemoteCaptureManager.actionStop(Cause.CANCEL.intValue());
            }
        }

    }

    /**
     * The OK button restarts the oneshot.
     */
    private void errorFailedSwingDetection() {
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setTitle(R.string.error);
        alert.setMessage(R.string.failed_swing_detection);
        alert.setPositiveButton(R.string.ok);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startOneshot();
            }
        });
        alert.showAlert(this);
    }

    /**
     * Network error shown after too many failed WLAN syncs; OK returns to the main screen, and a
     * running movie is cancelled.
     */
    private void wLanRetryError() {
        Log.d(TAG ,"wLanRetryError to top");
        AlertDialogFragment alert = AlertDialogFragment.newInstance();
        alert.setTitle(R.string.network_error);
        alert.setMessage(R.string.failed_to_communication_of_camera_and_mt);
        alert.setPositiveButton(R.string.ok);
        alert.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishActivityToTop();
            }
        });
        alert.showAlert(this);

        if (mRemoteCaptureManager.isInRecMovie()) {
            if (mCameraManager != null) {
                mRemoteCaptureManager.actionStop(Cause.CANCEL.intValue());
            }
        }
    }

    /**
     * Logs the response and shows a debug toast when an exception is given.
     */
    private void handleError(HttpURLConnectionResponse response, Exception e) {
        Log.w(TAG, "handleError(" + response + ", " + e + ")");
        HttpURLConnectionResponse.isUnavailable(response);
        if (e != null) {
            ToastUtil.debug(mCameraManager.getContext(), "通信エラー: " + e);
        }
    }

    /**
     * Loads the swing transfer state in three layers: the launch intent extras, then the settings
     * result if one arrived, then the in-progress flags cleared. It runs from onResume, so
     * returning from settings picks up that screen's values.
     */
    private void initMTFlags() {
        Intent intent = getIntent();
        if (intent != null) {
            // Get flags.
            mIsInsertedSwingData = intent.getBooleanExtra(EXTRA_INSERTED_SWING_DATA, false);
            mIsSwingDataTransferRequestSucceed = intent.getBooleanExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED, false);
            mSwingDataTransferReqTime = intent.getLongExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME, 0);
            mSwingDataLength = intent.getLongExtra(EXTRA_SWING_DATA_LENGTH, 0);
            mIsRecentEnabled = intent.getBooleanExtra(EXTRA_RECENT_ENABLED, false);
        } else {
            mSwingDataLength = 0;
            mSwingDataTransferReqTime = 0L;
            mIsInsertedSwingData = false;
            mIsSwingDataTransferRequestSucceed = false;
            mIsRecentEnabled = false;
        }
        if (mSettingResultIntent != null) {
            // Get flags.
            mIsInsertedSwingData = mSettingResultIntent.getBooleanExtra(EXTRA_INSERTED_SWING_DATA, false);
            mIsSwingDataTransferRequestSucceed = mSettingResultIntent.getBooleanExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_SUCCEED, false);
            mSwingDataTransferReqTime = mSettingResultIntent.getLongExtra(EXTRA_SWING_DATA_TRANSFER_REQUEST_TIME, 0);
            mSwingDataLength = mSettingResultIntent.getLongExtra(EXTRA_SWING_DATA_LENGTH, 0);
            mIsRecentEnabled = mSettingResultIntent.getBooleanExtra(EXTRA_RECENT_ENABLED, false);
            mSettingResultIntent = null;
        }

        // Ongoing steps never carry over, so each resume starts with the gate open.
        mIsStartTransferSwingData = false;
        mIsStartOneshot = false;
        mIsStopOneshot = false;
        mIsCancelOneshot = false;
        mIsWaitingForResponseForStartOneshot = false;
        mIsFailedSwingDetected = false;

    }

    /**
     * Acts only in the camera oneshot mode and only when no swing transfer is running. It closes
     * the gate until the start response arrives and clears any pending cancel.
     */
    private void startOneshot() {
        if (mSwitchMode == 2) {
            if (!mIsStartTransferSwingData) {
                mIsWaitingForResponseForStartOneshot = true;
                mCancelSwingDataFlg = false;
                Log.d(TAG ,"startOneshot:oneshotを開始する");
                mApp.writeMTGolfControlPoint(getAddress(), (byte) 2, 200);
            }
        }
    }
    /**
     * Uses the usual latency of 200.
     */
    private void stopOneShot() {
        stopOneShot(200);
    }

    private void stopOneShotAtNoLatency() {
        stopOneShot(0);
    }

    /**
     * Acts only while a oneshot runs. It cancels a recording movie, then sends stop command 3 in
     * the camera oneshot mode unless a transfer is running.
     */
    private void stopOneShot(int latency) {
        if (mIsStartOneshot) {
            if (mRemoteCaptureManager.isInRecMovie()) {
                if (mCameraManager != null) {
                    mRemoteCaptureManager.actionStop(Cause.CANCEL.intValue());
                }
            }
            if (mSwitchMode == 2 && !mIsStartTransferSwingData) {
                String address = getAddress();
                mApp.writeMTGolfControlPoint(address, (byte) 3, latency);
            } else {
                Log.d(TAG ,"stopOneShot is disable: mIsStartTransferSwingData = "  + mIsStartTransferSwingData );
            }
        } else {
            Log.d(TAG ,"stopOneShot is disable");
        }
    }

    /**
     * The skip flag is set even when no transfer runs, so a later COMPLETE still skips the export.
     */
    private void cancelSwingDataRequest() {
        mCancelSwingDataFlg = true;
        if (mIsStartTransferSwingData) {
            String address = getAddress();
            mApp.writeMTGolfControlPoint(address, (byte) 5, (byte)1, 200);
        } else {
            Log.d(TAG ,"cancelSwingDataRequest is disable");
        }
    }

    // Control recent button state
    private void setRecentButtonEnabled(boolean enabled) {
        // The button follows only with manual copying; other settings leave both the button and
        // mIsRecentEnabled unchanged.
        if ( AutoCopyAfterShooting.fromInt(AppPreferences.getAutoCopyAfterShooting(this)) == AutoCopyAfterShooting.MANUAL) {
            ImageButton recent = (ImageButton) findViewById(R.id.getRecentButton);
            recent.setEnabled(enabled);
            mIsRecentEnabled = enabled;

        }
    }

    /**
     * Stays on screen if any MT address is connected; otherwise, including with an empty list, it
     * returns to the main screen.
     */
    private void checkedConnectMT() {
        List<String> bleAddressList = mApp.getMTBleAddressList();
        boolean isConnected = false;

        for ( String bleAddress : bleAddressList) {
            BluetoothLeClient.ConnectionState theConnectionState = mApp.getConnectionStateForMT(bleAddress);
            if (theConnectionState == BluetoothLeClient.ConnectionState.CONNECTED) {
                isConnected = true;
                break;
            }
        }

        if (!isConnected) {
            finishActivityToTop();
        }

    }

    /**
     * Clears the screens above the main one and closes this one.
     */
    private void finishActivityToTop() {
        Log.d(TAG ,"finishActivityToTop");
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Starts a swing transfer. It clears the inserted and accepted flags, takes a new key in
     * milliseconds for the chunks, and sends command 4 with value 1; the response sets the
     * accepted flag again.
     */
    private void requestSwingData() {
        Log.d(TAG,"スイングデータの転送要求");
        mIsInsertedSwingData = false;
        mIsSwingDataTransferRequestSucceed = false;
        mSwingDataTransferReqTime = System.currentTimeMillis();
        String address = getAddress();
        mApp.writeMTGolfControlPoint(address, (byte) 4, (byte)1, 200);
    }

}
