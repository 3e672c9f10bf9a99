/*
 * Drives a remote-capture screen for a connected camera. User actions and camera notifications
 * update local copies of the camera's settings, status and parameters, and any camera calls they
 * need are queued as Command values. Each prompt takes one command off the queue and posts it to
 * the main looper, and each successful HTTP reply pulls the next one; UPDATE_UI and DISABLE_ALL
 * run locally and move straight on. Replies are parsed into the shared fields, passed through
 * correct* methods that adjust values the current rec mode does not allow (queuing writes back to
 * the camera), and then recomputed into visible and enabled states sent to
 * RemoteCaptureUIController. Four Timer fields drive status polling, the self-timer countdown, the
 * past window and the motion-shutter delay; start must run before the action methods, and stop
 * cancels those timers and unregisters the battery receiver.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.BluetoothLeClient;
import jp.co.dradania.exilimconnectnext.camera.params.AutoCopyAfterShooting;
import jp.co.dradania.exilimconnectnext.camera.params.BatteryLevel;
import jp.co.dradania.exilimconnectnext.camera.params.CamMode;
import jp.co.dradania.exilimconnectnext.camera.params.CamSetting;
import jp.co.dradania.exilimconnectnext.camera.params.CamStatus;
import jp.co.dradania.exilimconnectnext.camera.params.CameraApiVersion;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ContParam;
import jp.co.dradania.exilimconnectnext.camera.params.Flash;
import jp.co.dradania.exilimconnectnext.camera.params.GolfParam;
import jp.co.dradania.exilimconnectnext.camera.params.Guide;
import jp.co.dradania.exilimconnectnext.camera.params.ISOSensitivity;
import jp.co.dradania.exilimconnectnext.camera.params.ImageFileInfo;
import jp.co.dradania.exilimconnectnext.camera.params.IntervalParam;
import jp.co.dradania.exilimconnectnext.camera.params.Lefty;
import jp.co.dradania.exilimconnectnext.camera.params.LongLegs;
import jp.co.dradania.exilimconnectnext.camera.params.Mirror;
import jp.co.dradania.exilimconnectnext.camera.params.MotionShutter;
import jp.co.dradania.exilimconnectnext.camera.params.MotionShutterIcon;
import jp.co.dradania.exilimconnectnext.camera.params.MovieImageQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieQuality;
import jp.co.dradania.exilimconnectnext.camera.params.MovieRecTime;
import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.camera.params.PictSize;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.ShutterAction;
import jp.co.dradania.exilimconnectnext.camera.params.VibrationReduction;
import jp.co.dradania.exilimconnectnext.camera.params.WideMode;
import jp.co.dradania.exilimconnectnext.camera.params.Wsky_2Save;
import jp.co.dradania.exilimconnectnext.camera.params.ZoomSpeed;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole capture session state for one CameraManager. Public action* methods are called
 * from the screen, onReceive* methods from camera notifications, and both feed the same command
 * queue and the same UI recomputation.
 */
public class RemoteCaptureManager {
    private static final String TAG = RemoteCaptureManager.class.getSimpleName();

    /**
     * Action of the local broadcast sent by broadcastAlertInfo; a receiver reads the three EXTRA_
     * keys below from the same intent.
     */
    public static final String ACTION_ALERT
            = "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT";
    /**
     * Carries an int alert type; broadcastAlertInfo always puts the constant 1 in it.
     */
    public static final String EXTRA_ALERT_TYPE
            = "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT_TYPE";
    /**
     * Carries the string resource id of the message (an R.string value), not the text, so the
     * receiver must resolve it.
     */
    public static final String EXTRA_ALERT_MESSAGE
            = "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.ALERT_MESSAGE";
    /**
     * Carries a long delay in milliseconds; the one-argument broadcastAlertInfo sends 0, and the
     * movie-trim failure sends MOVIE_CUT_FAILED_MESSAGE_MILLISEC, which is 2000.
     */
    public static final String EXTRA_AUTOMATIC_DISMISS_ALERT_TIMER
            = "jp.co.dradania.exilimconnectforgolf.camera.RemoteCaptureManager.AUTOMATIC_DISMISS_ALERT_TIMER";

    /**
     * Delay used by actionRecMode: half a second after the rec mode commands are queued, a
     * one-shot timer re-reads the remaining shots or recording time and refreshes the whole UI.
     */
    private static final long REMAINING_AMOUNT_DELAY_MILLISEC = 500L;
    /**
     * Sentinel meaning no countdown is running; isNotCountdown compares against it and
     * stopCountdownTimer writes it back. Being negative it also fails both visibility tests in
     * updateUIStateForCountdown (greater than 0 and greater than 2), so the countdown view hides.
     */
    private static final int COUNTDOWN_NONE = -100;
    /**
     * How long one press of the past button keeps past on before startPastTimer's task turns it
     * off again: 10 * 1000 = 10000 ms.
     */
    private static final long PAST_BUTTON_TIMER_MILLISEC = 10 * 1000L;
    /**
     * Status polling starts 250 ms after startCamStatusTimer and then repeats every 1000 ms until
     * stopCamStatusTimer runs, usually when didGetCamStatus decides polling is finished.
     */
    private static final long CAM_STATUS_TIMER_DELAY_MILLISEC = 250L;
    private static final long CAM_STATUS_TIMER_PERIOD_MILLISEC = 1000L;
    /**
     * The countdown task first runs at once (0 ms) and then every 1000 ms, so the countdown
     * advances in whole seconds from the moment it starts.
     */
    private static final long COUNTDOWN_TIMER_DELAY_MILLISEC = 0L;
    private static final long COUNTDOWN_TIMER_PERIOD_MILLISEC = 1000L;
    /**
     * Delay between a shutter press with motion shutter on and the START_REC_MOVIE that
     * startMotionShutterTimer queues: 5 * 1000 = 5000 ms.
     */
    private static final long MOTION_SHUTTER_TIMER_MILLISEC = 5 * 1000L;
    /**
     * How long the trim-failure alert stays and the shutter stays locked before the follow-up task
     * in onReceiveStopRecMovie unlocks it: 2000 ms.
     */
    private static final long MOVIE_CUT_FAILED_MESSAGE_MILLISEC = 2 * 1000L;

    /**
     * Owner of the connection and the HTTP API; it also answers which camera model or series is
     * connected, which most branches below depend on.
     */
    private CameraManager mCameraManager;
    /**
     * Receives every computed visible, enabled and value state; built from the camera manager's
     * context in the constructor.
     */
    private RemoteCaptureUIController mUIController;

    /**
     * Local copy of rec mode, wide mode, self timer, flash and the per still/movie option masks.
     * Commands such as TIMER, FLASH and REC_MODE send the values held here when they are dequeued,
     * not the values at the moment they were queued.
     */
    private CamSetting mCamSetting = new CamSetting();
    /**
     * Last status parsed from the camera; its wait message gates most enabled states through
     * isNotWaitMsg, and it is only refreshed by GET_CAM_STATUS or the status timer.
     */
    private CamStatus mCamStatus = new CamStatus();
    /**
     * Still or movie selection. SET_CAM_MODE sends this value when dequeued; correctCamMode and
     * updateUIStateForStillMovieSwitch may overwrite it without any user action.
     */
    private CamMode mCamMode = CamMode.NONE;
    private ContParam mContParam = new ContParam();
    private IntervalParam mIntervalParam = new IntervalParam();
    private GolfParam mGolfParam = new GolfParam();
    /**
     * Whether the next SHUTTER command executes or cancels; it is set just before SHUTTER is
     * queued, and handleCommand reads it when the command runs.
     */
    private ShutterAction mShutterAction = ShutterAction.EXECUTE;
    private MotionShutter mMotionShutter = MotionShutter.OFF;

    /**
     * Values last read with GET_POSSIBLE_SHOTS and GET_POSSIBLE_REC_TIME;
     * didReceiveResponseFromGetParam stores them and the possible-shots and rec-time views display
     * them.
     */
    private int mPossibleShots;
    private int mPossibleRecTime;
    private BatteryLevel mBatteryLevel = BatteryLevel.LEVEL0;
    /**
     * Compared with each new battery level in didNotifyBatteryLevel, so the UI is refreshed only
     * when the level actually changes.
     */
    private BatteryLevel mLastTimeBatteryLevel = BatteryLevel.LEVEL0;

    /**
     * Current values of the per-parameter settings. Each is read with a GET_ command into
     * didReceiveResponseFromGetParam, compared with the stored preference in
     * actionReflectRemoteCaptureSetting, sent with the matching SET_ command when it differs, and
     * saved by writeToPreferences.
     */
    private MovieQuality mMovieQuality = MovieQuality.FHD;
    private MovieImageQuality mMovieImageQuality = MovieImageQuality.ECONOMY;
    private MovieRecTime mMovieRecTime = MovieRecTime.OFF;
    private AutoCopyAfterShooting mAutoCopyAfterShooting = AutoCopyAfterShooting.MANUAL;
    private VibrationReduction mVibrationReduction = VibrationReduction.OFF;
    private PictSize mPictSize = PictSize.NONE;
    private ISOSensitivity mISOSensitivityLimit = ISOSensitivity.ISO_51200;
    private Wsky_2Save mWsky_2Save = Wsky_2Save.OFF;
    private LongLegs mLongLegs = LongLegs.STANDING;
    /**
     * Seconds left on the countdown, or COUNTDOWN_NONE. countdownTimerFires decrements it and runs
     * on the countdown Timer's own thread, not on the main looper.
     */
    private int mCountdownValue = COUNTDOWN_NONE;

    /**
     * Either PARAM_PAST_ON or PARAM_PAST_OFF; the FOCUS command sends its x and y to the camera,
     * and isBlinkingPast compares it by value with PARAM_PAST_ON.
     */
    private Point mPastParam = PARAM_PAST_OFF;

    /**
     * Registered in start and unregistered in stop, so the two calls must pair; it feeds battery
     * level broadcasts into didNotifyBatteryLevel.
     */
    private BatteryLevelReceiver mBatteryLevelReceiver = new BatteryLevelReceiver();
    /**
     * Pending camera commands in FIFO order; offer appends and handleNextRequest takes the head.
     * Duplicates are kept, so the same command can be queued and sent more than once.
     */
    private LinkedList<CommandInfo> mCommandQueue = new LinkedList<>();

    /**
     * Each timer field is null when idle; every start method stops the running timer of its kind
     * first, so at most one of each kind is held at a time.
     */
    private Timer mPastTimer;
    private Timer mCamStatusTimer;
    private Timer mCountdownTimer;
    private Timer mMotionShutterTimer;

    /**
     * Values saved by correctSelfTimer and correctFlash before they force a value, used again when
     * past turns off or the still/movie selection changes; NONE means nothing has been saved yet.
     */
    private SelfTimer mSavedSelfTimerForStill = SelfTimer.NONE;
    private SelfTimer mSavedSelfTimerForMovie = SelfTimer.NONE;
    private Flash mSavedFlashForStill = Flash.NONE;
    private Flash mSavedFlashForMovie = Flash.NONE;

    /**
     * Set when the shutter is pressed in a multi rec mode and cleared when didGetCamStatus sees
     * polling finish outside movie mode; read from outside through getShutterFlag.
     */
    private boolean mShutterFlag;
    /**
     * True from a movie start (or the start of the motion-shutter delay) until
     * onReceiveStopRecMovie; actionShutter sets it before the camera confirms anything.
     */
    private boolean mIsInRecMovie;
    /**
     * mIsMotionShutterNext asks for recording to be restarted after each stop, mIsWaitMotion is
     * set once the motion-shutter START_REC_MOVIE is queued, and mIsMotionShutterDelay is true
     * only while the motion-shutter timer is pending.
     */
    private boolean mIsMotionShutterNext;
    private boolean mIsWaitMotion;
    private boolean mIsMotionShutterDelay;
    /**
     * Each ...By... flag records one reason a control is blocked; the update methods AND them
     * together, so a control is enabled only when none of its reasons blocks it. This one stays
     * false from actionCamMode until the SET_CAM_MODE response arrives.
     */
    private boolean mIsEnableModeSwitchByWaitingResponse = true;
    private boolean mIsEnableModeSwitchByShutter = true;
    /**
     * Cleared while an image copy started by actionRecent is running and set back in its
     * completion callback; it blocks the recent button and most other controls meanwhile.
     */
    private boolean mIsEnableRecentButtonByImageGet = true;
    /**
     * Both this flag and ByLatestImage are overwritten with the same value on every status reply
     * in didGetCamStatus.
     */
    private boolean mIsEnableRecentButtonByShutter = false;
    private boolean mIsEnableRecentButtonByLatestImage = false;
    /**
     * Set once a shot or movie has been taken or a copy was cancelled; cleared after a finished
     * copy in the biz app so the recent button waits for the next capture.
     */
    private boolean mIsEnableRecentButtonBySaved = false;
    private boolean mIsEnabledShutterButtonByImageGet = true;
    private boolean mIsEnableShutterButtonByShutter = true;
    /**
     * Cleared by onReceiveStopShutter and onReceiveStopRecMovie when the camera reports memory
     * full, folder overflow or (for stills) off; it blocks the past button.
     */
    private boolean mIsEnableShutterButtonByNoCapacity = true;
    /**
     * False while an auto copy after a single still shot is expected; actionShutter then drops
     * still presses until actionRecent's completion callback sets it back.
     */
    private boolean mIsEnableShutterButtonByAutoCopy = true;
    private boolean mIsEnablePastButtonByPastButton = true;
    /**
     * True once a still or movie has finished (countdown reached zero, a stop was received, or the
     * start notification carried no countdown); the recent button needs it.
     */
    private boolean mIsFinishedStillOrMovie;
    private boolean mPrevIsEnableRecentButton;
    /**
     * Once true, start no longer queues GET_CAM_SETTING, so a later start keeps the local
     * settings; only wide cameras set it.
     */
    private boolean mIsRestoreCamSetting;
    /**
     * When set, endLive also queues DISCONNECT and onReceiveStopRecMovie skips restarting status
     * polling in golf BS.
     */
    private boolean mIsNeedDisconnect;
    /**
     * Cause passed to requestEndRecMovie whenever STOP_REC_MOVIE runs; only actionStop writes it,
     * so other stop paths reuse the last value written, which is 0 until then.
     */
    private int mEndRecMovieCause;
    /**
     * True while live view was ended for recording on golf or isKx1502Camera models; when
     * recording stops START_LIVE is queued and the flag cleared, and updateUIStateForWaitMessage
     * shows the recording message from it.
     */
    private boolean mIsVisibleForRecordingMovieMessage;
    /**
     * Kind of the last capture; it chooses latest.mov or latest.jpg in actionRecent and, on most
     * non-golf cameras, limits the recent button to stills.
     */
    private LastShutter mLastShutter;
    /**
     * Set by a shutter press or actionMT; the auto copy in didGetCamStatus only starts after such
     * a touch in the current session.
     */
    private boolean mIsTouchedShutter;
    /**
     * True for MOVIE_CUT_FAILED_MESSAGE_MILLISEC after a trim failure; while it holds, most
     * controls are disabled.
     */
    private boolean mIsMovieTrimFailed = false;
    /**
     * False from a manual movie-stop press until onReceiveStopRecMovie, so repeated stop presses
     * are dropped instead of sending more stops.
     */
    private boolean mIsEnableShutterByStopRecMovie = true;

    /**
     * Created lazily by handlePostApiTimeout; it holds only the forced-stop runnable, which
     * onReceiveStopRecMovie cancels.
     */
    private Handler mTimeoutHandler;


    /**
     * Nothing is queued or registered here; the session only begins when start runs.
     */
    public RemoteCaptureManager(CameraManager cameraManager) {
        mCameraManager = cameraManager;
        mUIController = new RemoteCaptureUIController(cameraManager.getContext());
    }

    /*
     * Common
     */
    public RecMode getRecMode() {
        return mCamSetting.getRecMode();
    }

    public WideMode getWideMode() { return mCamSetting.getWideMode(); }

    public boolean isMovieSelected() {
        return mCamMode == CamMode.MOVIE;
    }

    public boolean isEnableCapture() {
        return mCamStatus.isEnableCapture();
    }

    public boolean isSelfTimer() {
        return mCamSetting.getSelfTimer().isOn();
    }

    /*
     * Golf
     */
    public boolean isLefty() {
        // Lefty only counts in golf BS rec modes, while isMirror below reads the golf parameter in
        // any mode.
        return getRecMode().isGolfBs()
                && mGolfParam.getLefty() == Lefty.ON;
    }

    public boolean isGuide() {
        return getRecMode().isGolfBs() && mGolfParam.getGuide() == Guide.ON;
    }

    public boolean isMirror() {
        return mGolfParam.getMirror() == Mirror.ON;
    }

    public boolean isInRecMovie() {
        return mIsInRecMovie;
    }

    private void setIsInRecMovie(boolean isInRecMovie) {
        this.mIsInRecMovie = isInRecMovie;
    }

    /**
     * イメージ処理中か判別する
     * @return true イメージ処理中
     */
    public boolean isProcessingImageInCamera() {
        // Reads the last polled status only and does not poll; true while it reports
        // PROCESSING_IMAGE_IN_CAMERA.
        return mCamStatus.getWaitMsg().equals(CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA);
    }

    /**
     * ムービートリムが失敗しているか判別する
     * @return true ムービートリム失敗中
     */
    public boolean isMovieTrimFailed() {
        return mIsMovieTrimFailed;
    }

    /**
     * Any value other than COUNTDOWN_NONE counts as a running countdown, including the final tick
     * at 0.
     */
    public boolean isNotCountdown() {
        return mCountdownValue == COUNTDOWN_NONE;
    }

    public boolean isWaitMotion() {
        return mIsWaitMotion;
    }

    /**
     * Past can only be shown in PREMIUM_AE_MULTI. Golf, biz and other non-FR cameras take the on
     * flag from the camera's pre-record shots; FR cameras take it from the app preference that
     * correctContParam maintains.
     */
    private boolean isShowPast() {
        boolean isPastOn;

        if (isGolfCamera() || isBizCamera()) {
            isPastOn = mContParam.getPreRecordCsShots().isPast();
        } else if (mCameraManager.isCameraSeriesFR()) {
            isPastOn = AppPreferences.getPreRecordCsShotsFR(getContext());
        } else {
            isPastOn = mContParam.getPreRecordCsShots().isPast();
        }
        return mCamSetting.getRecMode() == RecMode.PREMIUM_AE_MULTI && isPastOn;
    }

    /**
     * Past is on from actionPast's start until the past timer or another toggle calls past(false),
     * which writes PARAM_PAST_OFF.
     */
    public boolean isBlinkingPast() {
        return mPastParam.equals(PARAM_PAST_ON);
    }

    /**
     * Models listed here answer the battery, possible shots and rec time reads; the flag gates
     * those queries, confirmRemainingAmount and the matching views.
     */
    private boolean hasCameraRemainingCommand() {
       return isGolfCamera() ||
               isKx1502Camera() || isKx1503Camera() || isKx1504Camera() ||
                isKx1507Camera() || isKx1544Camera();
    }

    private boolean isGolfCamera() {
        return mCameraManager.isGolfCamera();
    }

    private boolean isBizCamera() {
        return mCameraManager.isBizCamera();
    }

    private boolean isWideCamera() {
        return mCameraManager.isWideCamera();
    }

    private  boolean isKx1501Camera() {
        return mCameraManager.isKx1501Camera();
    }

    private boolean isKx1502Camera() {
        return mCameraManager.isKx1502Camera();
    }

    private boolean isKx1503Camera() {
        return mCameraManager.isKx1503Camera();
    }

    private boolean isKx1504Camera() {
        return mCameraManager.isKx1504Camera();
    }

    private boolean isKx1507Camera() {
        return mCameraManager.isKx1507Camera();
    }

    private boolean isKx1544Camera() { return mCameraManager.isKx1544(); }

    /**
     * Golf and biz cameras keep this setting on the camera (read with
     * GET_AUTO_COPY_AFTER_SHOOTING); every other camera uses the app preference.
     */
    public boolean isAutoCopyAfterShutter() {
        if (isGolfCamera() || isBizCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO;
        } else {
            return AppPreferences.getAutoCopyAfterShutter(getContext());
        }
    }

    /**
     * Only golf and biz cameras can be in AUTO_COLLATE; on those it also hides the recent button.
     */
    private boolean isAutoCollateOfAutoCopyAfterShooting() {
        if (isGolfCamera() || isBizCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO_COLLATE;
        } else {
            return false;
        }
    }

    /**
     * Only biz cameras; when true it also enables the auto-copy check in didGetCamStatus.
     */
    public boolean isAutoWithPreviewOfAutoCopyAfterShooting() {
        if (isBizCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO_WITH_PREVIEW;
        } else {
            return false;
        }
    }

    public boolean isManualOfAutoCopyAfterShooting() {
        if (isGolfCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO;
        } else if (isBizCamera()) {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.MANUAL
                    || mAutoCopyAfterShooting == AutoCopyAfterShooting.AUTO;
        } else {
            return mAutoCopyAfterShooting == AutoCopyAfterShooting.MANUAL
                    || AppPreferences.getAutoCopyAfterShutter(getContext());
        }
    }

    /**
     * True when the last status carries no wait message; most controls require this.
     */
    private boolean isNotWaitMsg() {
        return mCamStatus.getWaitMsg() == CamStatus.WaitMsg.NONE;
    }

    public boolean isMotionShutter() {
        return mMotionShutter == MotionShutter.ON;
    }

    /**
     * Motion shutter only takes effect in golf BS rec modes, whatever mMotionShutter holds.
     */
    public boolean isValidMotionShutter() {
        return getRecMode().isGolfBs() && isMotionShutter();
    }

    public boolean isMotionShutterNext() {
        return mIsMotionShutterNext;
    }

    public void setMotionShutterNext(boolean motionShutterNext) {
        mIsMotionShutterNext = motionShutterNext;
    }

    public boolean isPrevIsEnableRecentButton() {
        return mPrevIsEnableRecentButton;
    }

    public void setPrevIsEnableRecentButton(boolean prevIsEnableRecentButton) {
        mPrevIsEnableRecentButton = prevIsEnableRecentButton;
    }

    public void setFinishedStillOrMovie(boolean isFinishedStillOrMovie) {
        mIsFinishedStillOrMovie = isFinishedStillOrMovie;
    }

    public boolean isIsFinishedStillOrMovie() {
        return mIsFinishedStillOrMovie;
    }

    public void setNeedDisconnect(boolean isNeedDisconnect) {
        this.mIsNeedDisconnect = isNeedDisconnect;
    }

    private Context getContext() {
        return mCameraManager.getContext();
    }

    /**
     * Call once per session before the action methods. A reconnect pushes the app's settings to
     * the camera; a fresh connect resets to PREMIUM_AE still mode. Both then queue reads of the
     * camera's state and one UI update, and prompt the queue once.
     */
    public void start(boolean isReconnectedCamera) {
        Log.v(TAG, "start(" + isReconnectedCamera + ")");
        mIsTouchedShutter = false;
        mUIController.prepareRecords();
        // Registration here is undone only by stop.
        mBatteryLevelReceiver.register(getContext());

        if (isReconnectedCamera) {
            // Send the settings held by this app back to the camera
            if (!mCameraManager.isCameraSeriesTR()) {
                offer(Command.REC_MODE);
                offer(Command.SET_CONT_PARAM);
                if (mCameraManager.isCameraSeriesFR()) {
                    offer(Command.SET_INTERVAL_PARAM);
                }
            }
            // Cam mode, timer and flash are pushed for every series, including TR.
            offer(Command.SET_CAM_MODE);
            offer(Command.TIMER);
            offer(Command.FLASH);
        } else {
            // Fresh connection: defaults are set locally only; the wide mode is the single value
            // pushed, and not when isKx1503Camera is true.
            mLastShutter = LastShutter.NONE;
            mCamSetting.setRecMode(RecMode.PREMIUM_AE);
            mCamMode = CamMode.STILL;
            mPrevIsEnableRecentButton = false;
            if (isWideCamera()) {
                mCamSetting.setWideMode(WideMode.WHOLESKY);
                if (!isKx1503Camera()) {
                    offer(Command.WIDE_MODE);
                }
            }
        }
        if (!mCameraManager.isCameraSeriesTR()) {
            offer(Command.GET_CONT_PARAM);
        }
        // Skipped once an earlier start on a wide camera set mIsRestoreCamSetting, so the local
        // settings are kept instead of being overwritten by the camera's.
        if (!mIsRestoreCamSetting) {
            offer(Command.GET_CAM_SETTING);
        }
        if (mCameraManager.isWideCamera()) {
            mIsRestoreCamSetting = true;
        }
        if (mCameraManager.isCameraSeriesFR()) {
            offer(Command.GET_INTERVAL_PARAM);
        }
        offerMiscParams();
        // The status read is skipped once a still or movie has finished.
        if (!mIsFinishedStillOrMovie) {
            offer(Command.GET_CAM_STATUS);
        }
        // UPDATE_UI is queued last so the UI is refreshed after all the reads above have been
        // answered; the single prompt starts the chain.
        offer(Command.UPDATE_UI);
        promptToHandleNextRequest();
    }

    /**
     * Cancels the four timer fields and unregisters the receiver. Queued commands stay queued, and
     * the one-shot timers created in actionRecMode and onReceiveStopRecMovie are not tracked here.
     */
    public void stop() {
        Log.v(TAG, "stop");
        stopCamStatusTimer();
        stopPastTimer();
        stopCountdownTimer();
        stopMotionShutterTimer();

        mBatteryLevelReceiver.unregister(getContext());
    }

    /**
     * Sends the live-view start directly, outside the queue, and only while the manager reports
     * connected or connecting.
     */
    public void startLive() {
        if (mCameraManager.isConnected() || mCameraManager.isConnecting()) {
            requestStartLive();
        }
    }

    /**
     * END_LIVE is requested directly; DISCONNECT goes through the queue only after
     * setNeedDisconnect(true).
     */
    public void endLive() {
        requestEndLive();
        if (mIsNeedDisconnect) {
            offer(Command.DISCONNECT);
            promptToHandleNextRequest();
        }
    }

    /**
     * Nothing is queued when setSelfTimer returns false; otherwise the new value is sent and the
     * UI refreshed.
     */
    public void actionSelfTimer(SelfTimer selfTimer) {
        if (mCamSetting.setSelfTimer(selfTimer)) {
            offer(Command.TIMER);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    public void actionFlash(Flash flash) {
        if (mCamSetting.setFlash(flash)) {
            offer(Command.FLASH);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Changing the rec mode may force the cam mode, self timer, flash and interval parameters.
     * REC_MODE is queued first, then each correction's own command, so the camera receives the
     * mode before the values that depend on it.
     */
    public void actionRecMode(RecMode recMode) {
        Log.i(TAG, "actionRecMode(" + recMode + ")");
        if (mCamSetting.setRecMode(recMode)) {
            offer(Command.REC_MODE);

            // 設定するRecModeにより、CamModeもここで設定し直す必要有り。
            if (correctCamMode(recMode)) {
                offer(Command.SET_CAM_MODE);
            }

            // Any self timer or flash change made here queues TIMER or FLASH inside
            // correctCamSetting.
            correctCamSetting(mCamSetting);

            if (correctIntervalParams(mIntervalParam)) {
                offer(Command.SET_INTERVAL_PARAM);
            }

            // Golf cameras re-read golf, movie quality, motion shutter and rec time after the
            // change; isKx1503Camera models re-read movie quality and vibration reduction when
            // supported.
            if (isGolfCamera()) {
                offer(Command.GET_GOLF_PARAM);
                offer(Command.GET_MOVIE_QUALITY);
                offer(Command.GET_MOTION_SHUTTER);
                offer(Command.GET_MOVIE_REC_TIME);
            } else if (isKx1503Camera()) {
                if (mCameraManager.hasMovieQuality()) {
                    offer(Command.GET_MOVIE_QUALITY);
                }
                if (mCameraManager.hasVibrationReduction()) {
                    offer(Command.GET_VIBRATION_REDUCTION);
                }
            }

            // One-shot timer instead of a queued UPDATE_UI: the task runs on the Timer thread,
            // cancels its own Timer so the thread ends, and posts the refresh to the main looper.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {        // 500msec後に１回実行Timer
                @Override
                public void run() {
                    timer.cancel();
                    HandlerUtil.postOnMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            confirmRemainingAmount();
                            updateUIState();
                        }
                    });
                }
            }, REMAINING_AMOUNT_DELAY_MILLISEC);
            promptToHandleNextRequest();
        }
    }

    /**
     * Same pattern as actionRecMode, except that correctCamMode(WideMode) is used and UPDATE_UI is
     * queued directly instead of a delayed refresh.
     */
    public void actionWideMode(WideMode wideMode) {
        Log.i(TAG, "actionWideMode(" + wideMode + ")");
        if (mCamSetting.setWideMode(wideMode)) {
            offer(Command.WIDE_MODE);
            if (correctCamMode(wideMode)) {
                offer(Command.SET_CAM_MODE);
            }
            correctCamSetting(mCamSetting);
            if (correctIntervalParams(mIntervalParam)) {
                offer(Command.SET_INTERVAL_PARAM);
            }

            if (mCameraManager.hasMovieQuality()) {
                offer(Command.GET_MOVIE_QUALITY);
            }
            if (mCameraManager.hasVibrationReduction()) {
                offer(Command.GET_VIBRATION_REDUCTION);
            }

            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Zoom bypasses the queue and is sent at once.
     */
    public void actionZoom(ZoomSpeed speed) {
        requestZoom(speed);
    }

    /**
     * Public toggle; unlike the shutter path it refreshes the UI immediately.
     */
    public void actionPast() {
        actionPast(true);
    }

    /**
     * Toggles past. With no past timer running it turns past on for 10000 ms, otherwise it turns
     * past off now. updateUi false skips the UI refresh; the shutter path passes it because it
     * refreshes through UPDATE_UI later.
     */
    private void actionPast(boolean updateUi) {
        // A non-null past timer means past is on, so the timer field doubles as the on/off state.
        boolean isPastStart = mPastTimer == null;

        if (isPastStart) {
            startPastTimer(PAST_BUTTON_TIMER_MILLISEC);
        } else {
            stopPastTimer();
        }
        // past sets the point, queues FOCUS and prompts the queue itself.
        past(isPastStart, updateUi);
    }

    /**
     * Acts only while a motion-shutter recording or wait is in progress.
     */
    public void stopMotionShutter() {
        if (isValidMotionShutter() && isInRecMovie()) {
            offer(Command.STOP_REC_MOVIE);
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * The cause is kept in mEndRecMovieCause and read when STOP_REC_MOVIE is dequeued.
     */
    public void actionStop(int cause) {
        mEndRecMovieCause = cause;
        offer(Command.STOP_REC_MOVIE);
        promptToHandleNextRequest();
    }

    /**
     * Ends live view, blocks the recent button and copies the newest file from the camera. If
     * motion shutter was set to continue with manual copy, recording is stopped first and
     * restarted in the completion callback.
     */
    public void actionRecent() {
        endLive();
        mIsEnableRecentButtonByImageGet = false;     // ボタンを無効化
        // Kept in a final local so the callback uses the value from the moment of the press, even
        // if the flag changes before the copy completes.
        final boolean isRestartMotionShutter = mIsMotionShutterNext
                && mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL);
        if (isRestartMotionShutter) {
            stopMotionShutter();
        }

        // 最新画像を取得
        String fileName;
        // A movie file only when the last capture was a movie; NONE and STILL both copy the jpeg.
        if (mLastShutter.equals(LastShutter.MOVIE)) {
            fileName = "latest.mov";
        } else {
            fileName = "latest.jpg";
        }
        mCameraManager.startCopyImage(ImagePushManager.Client.RECENT, Collections.singletonList(new ImageFileInfo(fileName)),
                new ImagePushManager.ImagePushManagerDidCompleteCallback() {
                    // Branch order matters: a user cancel with motion shutter valid stops
                    // recording before any restart check; otherwise a requested restart re-arms
                    // the wait; a plain cancel keeps the recent button usable; any other result
                    // just refreshes.
                    @Override
                    public void onDidComplete(Cause cause) {
                        mIsEnableRecentButtonByImageGet = true;
                        mIsEnableShutterButtonByAutoCopy = true;     // ボタンを有効化
                        // The context is cast to App; in the biz app a finished copy clears the
                        // saved flag, so the recent button stays off until the next capture.
                        if (((App) mCameraManager.getContext()).isBizApp()) {
                            mIsEnableRecentButtonBySaved = false;
                        }
                        if (isValidMotionShutter() && cause.equals(Cause.USER_CANCELLED)) {
                            offer(Command.STOP_REC_MOVIE);
                            offer(Command.UPDATE_UI);
                            promptToHandleNextRequest();
                        } else if (isRestartMotionShutter || mIsMotionShutterNext) {
                            continueWaitMotion();
                        } else if (cause.equals(Cause.USER_CANCELLED)) {
                            mIsEnableRecentButtonBySaved = true;
                            offer(Command.UPDATE_UI);
                            promptToHandleNextRequest();
                        } else {
                            offer(Command.UPDATE_UI);
                            promptToHandleNextRequest();
                        }
                    }
                });
    }

    /**
     * One press does one of four things: start a movie, stop a movie, take a still, or cancel a
     * running countdown. It only queues commands and adjusts flags; the prompt at the end sends
     * them.
     */
    public void actionShutter() {
        mIsTouchedShutter=true;
        boolean start = false;

        // In a multi rec mode the press marks a burst in progress until didGetCamStatus clears the
        // flag.
        if (getRecMode().isMulti()) {
            mShutterFlag = true;
        }

        if (isNotCountdown()) {
            if (isMovieSelected()) {
                // Ignores repeated stop operations while a stop is in progress
                if (mIsEnableShutterByStopRecMovie){
                    if (!isInRecMovie()) {
                        // movie start
                        if (!isSelfTimer() && !isValidMotionShutter() &&
                                (isGolfCamera() || isKx1502Camera()) && mMovieQuality.isNeedCapturingVideoMessage()) {
                            offer(Command.END_LIVE);
                            mIsVisibleForRecordingMovieMessage = true;
                        }
                        // Motion shutter defers START_REC_MOVIE by MOTION_SHUTTER_TIMER_MILLISEC;
                        // otherwise recording is queued at once and status polling begins.
                        if (isValidMotionShutter()) {
                            startMotionShutterTimer(MOTION_SHUTTER_TIMER_MILLISEC);
                        } else {
                            mLastShutter = LastShutter.MOVIE;
                            offer(Command.START_REC_MOVIE);
                            startCamStatusTimer();
                        }
                        // This branch runs only when not recording, so the flag becomes true here,
                        // before the camera confirms.
                        setIsInRecMovie(!isInRecMovie());
                        start = true;
                    } else {
                        // movie stop
                        if (isValidMotionShutter()) {
                            // Motion-shutter stop: while the camera reports CAPTURING_VIDEO the
                            // recording is stopped; while armed and waiting it is stopped and
                            // restarts are cancelled; during the 5 s delay only the timer is
                            // cancelled.
                            if (mCamStatus.getWaitMsg() == CamStatus.WaitMsg.CAPTURING_VIDEO) {
                                offer(Command.STOP_REC_MOVIE);
                            } else {
                                if (mIsWaitMotion) {
                                    offer(Command.STOP_REC_MOVIE);
                                    mIsWaitMotion = false;
                                    mIsMotionShutterNext = false;
                                } else {
                                    stopMotionShutterTimer();
                                }
                            }
                            offer(Command.GET_CAM_STATUS);
                        } else {
                            // Manual stop: further stop presses are blocked until
                            // onReceiveStopRecMovie, then the stop and a status read are queued
                            // and the shutter button is locked.
                            mIsEnableShutterByStopRecMovie = false;
                            mIsEnableRecentButtonBySaved = true;
                            updateUIStateForShutter();
                            offer(Command.STOP_REC_MOVIE);
                            offer(Command.GET_CAM_STATUS);
                            mIsEnableShutterButtonByShutter = false;

                            // Golf resumes live view only if it was ended for recording and keeps
                            // polling status; other cameras queue START_LIVE in every case.
                            if (isGolfCamera()) {
                                if (mIsVisibleForRecordingMovieMessage) {
                                    offer(Command.START_LIVE);
                                    mIsVisibleForRecordingMovieMessage = false;
                                }
                                startCamStatusTimer();
                            } else {
                                offer(Command.START_LIVE);
                                mIsVisibleForRecordingMovieMessage = false;
                            }
                        }
                    }
                }else{
                    Log.w(TAG, "mIsEnableShutterByStopRecMovie is false");
                }
            } else {
                // Still shot: the press is ignored while a previous shot is still processing, or
                // while an auto copy from the last shot is still pending.
                if (!mIsEnableShutterButtonByShutter || (!mIsEnableShutterButtonByAutoCopy && isAutoCopyAfterShutter())) {
                    return;
                }

                mIsEnableRecentButtonBySaved = true;

                mShutterAction = ShutterAction.EXECUTE;
                mLastShutter = LastShutter.STILL;

                offer(Command.SHUTTER);
                // A still shot ends past early, without its own UI refresh because UPDATE_UI is
                // queued below.
                if (isBlinkingPast()) {
                    actionPast(false);
                }
                start = true;
            }

            // After a start: with a self timer the countdown notification drives the UI, and
            // polling starts only when past is shown; without one the shutter and mode switch are
            // locked until polling reports the shot done.
            if (start) {
                if (mCamSetting.getSelfTimer() != SelfTimer.OFF) {
                    if (isShowPast()) {
                        startCamStatusTimer();
                    }
                }
                else {
                    if (!isInRecMovie()) {
                        mIsEnableShutterButtonByShutter = false;
                        mIsEnableModeSwitchByShutter = false;

                        // Auto copy only applies to single still shots
                        boolean isNeedAutoCopy = true;
                        if (getRecMode().isInterval() || getRecMode().isMulti() || isMovieSelected()) {
                            isNeedAutoCopy = false;
                        }
                        // A false flag makes the next still press return early until
                        // actionRecent's callback sets it back.
                        if (isAutoCopyAfterShutter() && isNeedAutoCopy) {
                            mIsEnableShutterButtonByAutoCopy = false;
                        } else {
                            mIsEnableShutterButtonByAutoCopy = true;
                        }
                        startCamStatusTimer();

                        updateUIStateForRecentButton();
                        updateUIStateForShutter();
                    }
                }
            }
            // UPDATE_UI goes after the capture commands, so the refresh runs once they have been
            // sent.
            offer(Command.UPDATE_UI);
        } else {
            // Pressing the shutter during the countdown cancels it
            stopCountdownTimer();

            // Movie countdown: recording is stopped; golf also clears the motion-shutter flags and
            // restores live view if it was ended.
            if (isMovieSelected()) {
                offer(Command.STOP_REC_MOVIE);
                if (isGolfCamera()) {
                    if (isValidMotionShutter()) {
                        mIsMotionShutterNext = false;
                        mIsWaitMotion = false;
                    }
                    if (mIsVisibleForRecordingMovieMessage) {
                        offer(Command.START_LIVE);
                        mIsVisibleForRecordingMovieMessage = false;
                    }
                    offer(Command.UPDATE_UI);
                }
            } else {
                // Still countdown: SHUTTER with CANCEL aborts the pending shot.
                mShutterAction = ShutterAction.CANCEL;
                offer(Command.SHUTTER);
            }
            offer(Command.GET_CAM_STATUS);
        }
        promptToHandleNextRequest();
    }

    /**
     * Re-arms motion shutter after a recording or a copy by queuing START_REC_MOVIE and setting
     * recording, waiting and restart. It does nothing unless motion shutter is valid in the
     * current rec mode.
     */
    public void continueWaitMotion() {
        if (isValidMotionShutter()) {
            offer(Command.START_REC_MOVIE);
            setIsInRecMovie(true);
            mIsWaitMotion = true;
            mIsMotionShutterNext = true;
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Switching still/movie locks the mode switch until the SET_CAM_MODE response, re-applies the
     * rec mode's limits and, except on TR series, swaps in the self timer and flash saved for the
     * new mode. Those swaps change local values only and queue nothing.
     */
    public void actionCamMode(CamMode camMode) {
        Log.i(TAG, "actionCamMode(" + camMode + ")");
        if (mCamMode != camMode) {
            mCamMode = camMode;
            mIsEnableModeSwitchByWaitingResponse = false;
            offer(Command.SET_CAM_MODE);

            correctCamSetting(mCamSetting);

            if (!mCameraManager.isCameraSeriesTR()) {
                correctSelfTimer(CorrectMode.ByCamMode);
                correctFlash(CorrectMode.ByCamMode);
            }

            // The read depends on the new mode: recording time for movie, shot count for still.
            confirmRemainingAmount();
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Applies the settings held in preferences: each value is read, compared with the current one,
     * and a SET command is queued only for values that differ, followed by one UPDATE_UI and a
     * prompt.
     */
    public void actionReflectRemoteCaptureSetting() {
        if (!mCameraManager.isCameraSeriesTR()) {
            // SET_INTERVAL_PARAM is queued only when readFromPreferences returns true; the values
            // are corrected for the current rec mode before being sent.
            if (mIntervalParam.readFromPreferences(getContext())) {
                if (correctIntervalParams(mIntervalParam)) {
                    Log.w(TAG, "Corrected: " + mIntervalParam);
                }
                offer(Command.SET_INTERVAL_PARAM);
            }
        }
        if (isBizCamera()) {
            // The biz and non-biz paths read the continuous parameters with different preference
            // readers; both re-check the cam setting limits before SET_CONT_PARAM.
            if (mContParam.readFromPreferencesForBiz(getContext(), getRecMode().isMulti())) {
                if (correctCamSetting(mCamSetting)) {
                    Log.w(TAG, "Biz Corrected: " + mCamSetting);
                }
                offer(Command.SET_CONT_PARAM);
            }
        } else {
            if (mContParam.readFromPreferences(getContext(), isGolfCamera(), mCameraManager.isCameraSeriesFR(), getRecMode().isMulti())) {
                if (correctCamSetting(mCamSetting)) {
                    Log.w(TAG, "Corrected: " + mCamSetting);
                }
                offer(Command.SET_CONT_PARAM);
            }
        }

        if (isGolfCamera()) {
            if (mGolfParam.readFromPreferences(getContext(), getRecMode())) {
                if (correctGolfParams(mGolfParam)) {
                    Log.w(TAG, "Corrected: " + mGolfParam);
                }
                offer(Command.SET_GOLF_PARAM);
            }

            // The new motion shutter value is kept locally in any rec mode but sent only in golf
            // BS.
            MotionShutter tmp = mMotionShutter;
            mMotionShutter = MotionShutter.fromBoolean(AppPreferences.getMotionShutter(getContext()));
            if (getRecMode().isGolfBs() && mMotionShutter != tmp) {
                offer(Command.SET_MOTION_SHUTTER);
            }

            // Movie quality and bitrate changes are sent and then followed by a fresh read of the
            // remaining amount.
            MovieQuality qTmp = mMovieQuality;
            mMovieQuality = AppPreferences.getMovieQuality(getContext());
            if (mMovieQuality != qTmp) {
                offer(Command.SET_MOVIE_QUALITY);
                confirmRemainingAmount();
            }

            MovieImageQuality tmpBitrate = mMovieImageQuality;
            mMovieImageQuality = AppPreferences.getMovieImageQuality(getContext());
            if (mMovieImageQuality != tmpBitrate) {
                offer(Command.SET_BITRATE);
                confirmRemainingAmount();
            }

            MovieRecTime tmpMRT = mMovieRecTime;
            mMovieRecTime = MovieRecTime.fromInt(AppPreferences.getMovieRecTime(getContext()));
            if (tmpMRT != mMovieRecTime) {
                offer(Command.SET_MOVIE_REC_TIME);
            }

            // In a multi rec mode with the pre-record switch off, the current mode's delay mask is
            // reset to 31, the widest mask correctCamSetting uses.
            if (getRecMode().isMulti()) {
                if (!AppPreferences.getPreRecordCsShotsSw(getContext())) {
                    mCamSetting.getModes(isMovieSelected()).setDelayMode(31);
                }
            }
        }
        else {
            // Non-golf cameras handle each parameter only when the model supports it, with the
            // same compare-then-send rule.
            if (mCameraManager.hasPictSize()) {
                PictSize pic = mPictSize;
                mPictSize = AppPreferences.getPictSize(getContext());
                if (pic != mPictSize) {
                    offer(Command.SET_PICT_SIZE);
                    confirmRemainingAmount();
                }
            }

            if (mCameraManager.hasISOSensitivityLimit()) {
                ISOSensitivity iso = mISOSensitivityLimit;
                mISOSensitivityLimit = AppPreferences.getISOSensitivityLimit(getContext());
                if (iso != mISOSensitivityLimit) {
                    offer(Command.SET_ISO_LIMIT);
                }
            }

            if (mCameraManager.hasWsky2SaveCommand()) {
                Wsky_2Save ws = mWsky_2Save;
                mWsky_2Save = AppPreferences.getWsky2Save(getContext());
                if (ws != mWsky_2Save) {
                    offer(Command.SET_WSKY_2SAVE);
                }
            }

            if (mCameraManager.hasLogLegs()) {
                LongLegs ll = mLongLegs;
                mLongLegs = AppPreferences.getLongLegs(getContext());
                if (ll != mLongLegs) {
                    offer(Command.SET_LONG_LEGS);
                }
            }

            if (mCameraManager.hasMovieQuality()) {
                MovieQuality tmp = mMovieQuality;
                mMovieQuality = AppPreferences.getMovieQuality(getContext());
                if (tmp != mMovieQuality) {
                    offer(Command.SET_MOVIE_QUALITY);
                    confirmRemainingAmount();
                }
                if (isGolfCamera()) {
                    MovieImageQuality tmpBitrate = mMovieImageQuality;
                    mMovieImageQuality = AppPreferences.getMovieImageQuality(getContext());
                    if (mMovieImageQuality != tmpBitrate) {
                        offer(Command.SET_BITRATE);
                        confirmRemainingAmount();
                    }

                }
            }

            if (mCameraManager.hasVibrationReduction()) {
                VibrationReduction vr = mVibrationReduction;
                mVibrationReduction = AppPreferences.getVibrationReduction(getContext());
                if (vr != mVibrationReduction) {
                    offer(Command.SET_VIBRATION_REDUCTION);
                }
            }
        }

        // Auto copy is compared and sent for every camera type, after the model-specific blocks.
        AutoCopyAfterShooting origin = mAutoCopyAfterShooting;
        mAutoCopyAfterShooting = AutoCopyAfterShooting.fromInt(AppPreferences.getAutoCopyAfterShooting(getContext()));
        if (origin != mAutoCopyAfterShooting) {
            offer(Command.SET_AUTO_COPY_AFTER_SHOOTING);
        }

        offer(Command.UPDATE_UI);
        promptToHandleNextRequest();
    }

    /**
     * Refreshes only the motion shutter view and the two guide overlays.
     */
    public void updateUIForFrameAspectRatioChanged() {
        updateUIStateForMotionShutter();
        updateUIStateForLineGuide();
        updateUIStateForHumanFormGuide();
    }

    /**
     * Inverse of actionReflectRemoteCaptureSetting: saves the local values to preferences. Golf
     * saves its full set; other cameras save only parameters the model supports.
     */
    public void writeToPreferences() {
        mIntervalParam.writeToPreferences(getContext());
        mContParam.writeToPreferences(getContext());

        if (isGolfCamera()) {
            mGolfParam.writeToPreferences(getContext());
            mMotionShutter.writeToPreferences(getContext());

            mMovieQuality.writeToPreferences(getContext());
            mMovieImageQuality.writeToPreferences(getContext());
            AppPreferences.setMovieRecTime(getContext(), mMovieRecTime.intValue());

            AppPreferences.setAutoCopyAfterShooting(getContext(), mAutoCopyAfterShooting.intValue());
            mVibrationReduction.writeToPreferences(getContext());
            mPictSize.writeToPreferences(getContext());
        } else {
            if (mCameraManager.hasPictSize()) {
                mPictSize.writeToPreferences(getContext());
            }
            if (mCameraManager.hasISOSensitivityLimit()) {
                mISOSensitivityLimit.writeToPreferences(getContext());
            }
            if (mCameraManager.hasWsky2SaveCommand()) {
                mWsky_2Save.writeToPreferences(getContext());
            }
            if (mCameraManager.hasMovieQuality()) {
                mMovieQuality.writeToPreferences(getContext());
            }
            if (mCameraManager.hasVibrationReduction()) {
                mVibrationReduction.writeToPreferences(getContext());
            }
            if (mCameraManager.hasLogLegs()) {
                mLongLegs.writeToPreferences(getContext());
            }
            if (mCameraManager.hasAutoCopyAfterShooting()) {
                AppPreferences.setAutoCopyAfterShooting(getContext(), mAutoCopyAfterShooting.intValue());
            }
        }
    }

    /**
     * Camera notification that a shot started. A positive value starts the local countdown only
     * with a self timer or in golf BS; zero or less marks the capture finished at once.
     */
    public void onReceiveStartShutter(int countDownValue) {

        if (countDownValue > 0) {

            if (mCamSetting.getSelfTimer() != SelfTimer.OFF || getRecMode().isGolfBs()) {
                startCountdownTimer(countDownValue);

                if (isValidMotionShutter()) {
                    mIsWaitMotion = false;
                }

                updateUIState();
            }
        } else {
            mIsFinishedStillOrMovie = true;
        }
    }

    /**
     * Marks recording and refreshes; the shutter and recent flags are left as they are.
     */
    public void onReceiveStartMTShutter() {
        Log.d(TAG, "onReceiveStartMTShutter()");
        setIsInRecMovie(true);
        updateUIState();
    }

    /**
     * Camera notification that a shot stopped. For memory full, folder overflow, flash failure or
     * off, the countdown and polling end and the shutter unlocks, and all of these except flash
     * failure also block the past button. Every cause then gets a status read, an alert and a
     * remaining-amount read.
     */
    public void onReceiveStopShutter(Cause cause) {
        if (cause == Cause.MEMORY_FULL || cause == Cause.DCIM_FOLDER_OVERFLOW ||
                cause == Cause.FAIL_FLASH || cause == Cause.OFF) {
            stopCountdownTimer();
            stopCamStatusTimer();

            mIsEnableModeSwitchByShutter = true;
            mIsEnableShutterButtonByShutter = true;

            // メモリがいっぱいの時には、タップ不可設定にする
            if (cause == Cause.MEMORY_FULL || cause == Cause.DCIM_FOLDER_OVERFLOW || cause == Cause.OFF) {
                mIsEnableShutterButtonByNoCapacity = false;
            }

            updateUIState();
        }
        offer(Command.GET_CAM_STATUS);
        promptToHandleNextRequest();

        // Only FAIL_FLASH has its own message; every other cause shares the generic one.
        switch (cause) {
            case MEMORY_FULL:
            case DCIM_FOLDER_OVERFLOW:
                broadcastAlertInfo(R.string.cant_take_a_picture_confirm_camera);
                break;
            case FAIL_FLASH:
                broadcastAlertInfo(R.string.fail_to_flash);
                break;
            default:
                broadcastAlertInfo(R.string.cant_take_a_picture_confirm_camera);
                break;
        }
        confirmRemainingAmount();
    }

    /**
     * Camera notification that recording stopped. It cancels the forced-stop fallback, resets
     * recording state, decides whether an auto copy will follow, restores live view on golf,
     * branches on the cause for finish flags and alerts, and may re-arm motion shutter.
     */
    public void onReceiveStopRecMovie(Cause cause) {
        cancelApiTimeout();

        stopCountdownTimer();
        stopCamStatusTimer();

        mIsEnableModeSwitchByShutter = true;
        if (cause == Cause.MEMORY_FULL || cause == Cause.DCIM_FOLDER_OVERFLOW) {
            mIsEnableShutterButtonByNoCapacity = false;
        }
        mIsEnableShutterButtonByShutter = true;

        // A completed motion-shutter recording counts as a movie for the next recent copy; a
        // cancel leaves the last kind unchanged.
        if (isValidMotionShutter() && !cause.equals(Cause.CANCEL)) {
            mLastShutter = LastShutter.MOVIE;
        }

        App app = App.getApp(mCameraManager.getContext());
        List<String> addreses = app.getMTBleAddressList();
        BluetoothLeClient.ConnectionState isConnectedMT = BluetoothLeClient.ConnectionState.NONE;
        // A null or empty address list leaves the state NONE, which sends control to the auto-copy
        // branch below.
        if (addreses != null && !addreses.isEmpty()) {
            // とりあえず最初の一つを選択するようにしておく
            isConnectedMT = app.getConnectionStateForMT(addreses.get(0));
        }
        // With the first listed MT device connected and isKx1541H true, the recent button is
        // blocked unless the swing failed or was cancelled.
        if (isConnectedMT.equals(BluetoothLeClient.ConnectionState.CONNECTED) && mCameraManager.isKx1541H()) {
            if (!cause.isSwingFailed() && !cause.isCanceled()) {
                mIsEnableRecentButtonByImageGet = false;     // ボタンを無効化
            }
        } else if (isAutoCopyAfterShutter()) {
            if (!isValidMotionShutter() && !isSelfTimer()) {
                if (mCameraManager.isGolfCamera() ||
                        (!mCameraManager.isGolfCamera() && mLastShutter != LastShutter.MOVIE)) {
                    mIsEnableRecentButtonByImageGet = false;
                }
            }
        }

        if (isInRecMovie()) {
            setIsInRecMovie(false);
        }
        if (isGolfCamera()) {
            if (mIsVisibleForRecordingMovieMessage) {
                offer(Command.START_LIVE);
                mIsVisibleForRecordingMovieMessage = false;
            }
            // Golf BS keeps polling after a stop unless a disconnect is pending.
            if (!mIsNeedDisconnect && getRecMode().isGolfBs()) {
                startCamStatusTimer();
            }
        }

        App app2 = (App) mCameraManager.getContext();
        // The cases are ordinals of Cause
        int causeIndex = cause.ordinal();
        // In the biz app this cause only marks the capture finished and enables the recent button;
        // the switch below is skipped.
        if (app2.isBizApp() && causeIndex == 5) {
            mIsFinishedStillOrMovie = true;
            if (!mIsEnableRecentButtonBySaved) {
                mIsEnableRecentButtonBySaved = true;
            }
        } else {
            switch (causeIndex) {
                case 0:
                    mIsFinishedStillOrMovie = true;
                    if (app2.isBizApp() || app2.isGolfApp()) {
                        if (!mIsEnableRecentButtonBySaved) {
                            mIsEnableRecentButtonBySaved = true;
                        }
                    }
                    break;
                case 12:
                    mIsFinishedStillOrMovie = true;
                    if (app2.isGolfApp()) {
                        if (!mIsEnableRecentButtonBySaved) {
                            mIsEnableRecentButtonBySaved = true;
                        }
                    }
                    break;
                // These two causes stop motion-shutter restarts and polling without an alert.
                case 1:
                case 15:
                    mIsMotionShutterNext = false;
                    stopCamStatusTimer();
                    break;
                case 14:
                    // ムービートリム失敗時のUI制御
                    mIsMovieTrimFailed = true;
                    mIsEnableShutterButtonByShutter = false;
                    mIsFinishedStillOrMovie = true;
                    broadcastAlertInfo(R.string.cannot_trim_movie, MOVIE_CUT_FAILED_MESSAGE_MILLISEC);
                    // After MOVIE_CUT_FAILED_MESSAGE_MILLISEC the task posts to the main looper to
                    // lift the trim lock, unlock the shutter and refresh.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            HandlerUtil.postOnMainLooper(new Runnable() {
                                @Override
                                public void run() {
                                    mIsMovieTrimFailed = false;
                                    mIsEnableShutterButtonByShutter = true;
                                    // Queued without a prompt, so the status read runs with the
                                    // next promptToHandleNextRequest.
                                    offer(Command.GET_CAM_STATUS);
                                    updateUIState();
                                }
                            });
                        }
                    }, MOVIE_CUT_FAILED_MESSAGE_MILLISEC);
                    break;
                case 11:
                    broadcastAlertInfo(R.string.please_wait_for_the_temperature_of_the_camera_to_cool_down);
                    mIsMotionShutterNext = false;
                    break;
                // Any other cause shows the generic alert and stops motion-shutter restarts.
                default:
                    broadcastAlertInfo(R.string.cant_take_a_picture_confirm_camera);
                    mIsMotionShutterNext = false;
                    break;
            }
        }

        // Re-arms here only when the camera is not set to AUTO copy; with AUTO the copy's
        // completion in actionRecent calls continueWaitMotion instead.
        if (mIsMotionShutterNext) {
            if (!mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.AUTO)) {
                continueWaitMotion();
            }
        }

        // Stop presses are accepted again from here on.
        mIsEnableShutterByStopRecMovie = true;

        updateUIState();
        offer(Command.GET_CAM_STATUS);
        promptToHandleNextRequest();
        confirmRemainingAmount();
    }

    /**
     * Queues reads of the per-parameter settings the camera supports: golf cameras read a fixed
     * set, others check each capability first.
     */
    private void offerMiscParams() {
        if (isGolfCamera()) {
            offer(Command.GET_GOLF_PARAM);
            offer(Command.GET_MOVIE_QUALITY);
            offer(Command.GET_MOVIE_REC_TIME);
            offer(Command.GET_BATTERY_LEVEL);
            offer(Command.GET_POSSIBLE_SHOTS);
            offer(Command.GET_POSSIBLE_REC_TIME);
            offer(Command.GET_AUTO_COPY_AFTER_SHOOTING);
            offer(Command.GET_MOTION_SHUTTER);
            offer(Command.GET_BITRATE);
        } else {
            if (hasCameraRemainingCommand()) {
                offer(Command.GET_BATTERY_LEVEL);
                offer(Command.GET_POSSIBLE_SHOTS);
                offer(Command.GET_POSSIBLE_REC_TIME);
            }
            if (mCameraManager.hasPictSize()) {
                offer(Command.GET_PICT_SIZE);
            }
            if (mCameraManager.hasWsky2SaveCommand()) {
                offer(Command.GET_WSKY_2SAVE);
            }

            if (mCameraManager.hasLogLegs()) {
                offer(Command.GET_LONG_LEGS);
            }

            if (mCameraManager.hasISOSensitivityLimit()) {
                offer(Command.GET_ISO_LIMIT);
            }
            if (mCameraManager.hasMovieQuality()) {
                offer(Command.GET_MOVIE_QUALITY);
            }
            if (mCameraManager.hasVibrationReduction()) {
                offer(Command.GET_VIBRATION_REDUCTION);
            }
            if (mCameraManager.hasAutoCopyAfterShooting()) {
                offer(Command.GET_AUTO_COPY_AFTER_SHOOTING);
            }
        }
    }

    /**
     * Variant that always refreshes the UI; the past timer task uses it.
     */
    private void past(boolean on) {
        past(on, true);
    }

    /**
     * Sets the point FOCUS will send, queues and sends it, then forces self timer and flash off
     * while past is on, or restores the saved values when it turns off. The self timer and flash
     * changes are local only.
     */
    private void past(boolean on, boolean updateUi) {
        mPastParam = on ? PARAM_PAST_ON : PARAM_PAST_OFF;
        offer(Command.FOCUS);
        promptToHandleNextRequest();

        correctSelfTimer(CorrectMode.ByPast);
        correctFlash(CorrectMode.ByPast);

        if (updateUi) {
            updateUIState();
        }
    }

    /**
     * The task runs on the Timer thread: it turns past off and then clears the field, so
     * actionPast sees past as idle afterwards.
     */
    private void startPastTimer(long delay) {
        stopPastTimer();

        mPastTimer = new Timer();
        mPastTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                past(false);
                mPastTimer = null;
            }
        }, delay);
    }

    private void stopPastTimer() {
        if (mPastTimer != null) {
            mPastTimer.cancel();
            mPastTimer = null;
        }
    }

    /**
     * Restarting replaces any running poll. Each tick calls requestCamStatus directly, outside the
     * queue, and each successful reply also advances the command queue.
     */
    private void startCamStatusTimer() {
        stopCamStatusTimer();

        mCamStatusTimer = new Timer();
        mCamStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestCamStatus();
            }
        }, CAM_STATUS_TIMER_DELAY_MILLISEC, CAM_STATUS_TIMER_PERIOD_MILLISEC);
    }

    private void stopCamStatusTimer() {
        if (mCamStatusTimer != null) {
            mCamStatusTimer.cancel();
            mCamStatusTimer = null;
        }
    }

    /**
     * Runs once per second from the countdown timer. Example with 3: the first tick shows 3 and
     * leaves 2, the next shows 2 and leaves 1, the next shows 1 and leaves 0, and the fourth tick,
     * 3 s after the start, finishes the capture.
     */
    private void countdownTimerFires() {
        if (mCountdownValue == 0) {
            mIsFinishedStillOrMovie = true;
            stopCountdownTimer();

            // Movie: golf may end live view for the recording message and keeps polling. Still:
            // shutter and mode switch stay locked until polling reports the shot done.
            if (isInRecMovie()) {
                if (isGolfCamera()) {
                    if (mMovieQuality.isNeedCapturingVideoMessage()) {
                        offer(Command.END_LIVE);
                        mIsVisibleForRecordingMovieMessage = true;
                    }
                    startCamStatusTimer();
                }
            } else { //Still
                mIsEnableShutterButtonByShutter = false;
                mIsEnableModeSwitchByShutter = false;
                startCamStatusTimer();
            }
            updateUIState();
        } else {
            updateUIStateForCountdown();
            // Skips the decrement if stopCountdownTimer reset the value to COUNTDOWN_NONE
            // meanwhile.
            if (!isNotCountdown()) {
                mCountdownValue--;
            }
        }
    }

    /**
     * The value is in seconds; the first tick fires immediately and shows it.
     */
    private void startCountdownTimer(int value) {
        stopCountdownTimer();
        mCountdownValue = value;

        mCountdownTimer = new Timer();
        mCountdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                countdownTimerFires();
            }
        }, COUNTDOWN_TIMER_DELAY_MILLISEC, COUNTDOWN_TIMER_PERIOD_MILLISEC);
    }

    /**
     * The value is reset first, so the countdown view hides even when no timer was running.
     */
    private void stopCountdownTimer() {
        mCountdownValue = COUNTDOWN_NONE;
        updateUIStateForCountdown();

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    /**
     * Schedules the deferred motion-shutter start: after the delay the main looper starts polling,
     * sets the restart and wait flags and queues START_REC_MOVIE with UPDATE_UI.
     * mIsMotionShutterDelay marks the pending period for the UI.
     */
    private void startMotionShutterTimer(long delay) {
        stopMotionShutterTimer();
        mIsMotionShutterDelay = true;

        final Timer timer = new Timer();
        mMotionShutterTimer = timer;
        mMotionShutterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before stopMotionShutterTimer or a newer start replaced
                        // the field is dropped here, since cancel cannot recall a runnable already
                        // posted.
                        if (mMotionShutterTimer != timer) {
                            return;
                        }
                        startCamStatusTimer();
                        mIsMotionShutterNext = true;
                        mIsWaitMotion = true;
                        offer(Command.START_REC_MOVIE);
                        offer(Command.UPDATE_UI);
                        promptToHandleNextRequest();
                        mIsMotionShutterDelay = false;
                        mMotionShutterTimer = null;
                        timer.cancel();
                    }
                });
            }
        }, delay);
    }

    /**
     * Also stops status polling and clears every motion-shutter flag, so it ends a pending wait as
     * well as the delay.
     */
    private void stopMotionShutterTimer() {
        stopCamStatusTimer();
        mIsMotionShutterNext = false;
        mIsWaitMotion = false;
        mIsMotionShutterDelay = false;
        if (mMotionShutterTimer != null) {
            mMotionShutterTimer.cancel();
            mMotionShutterTimer = null;
        }
    }

    /**
     * Queues and sends one read: recording time in movie mode, shot count in still mode; models
     * without these reads get nothing.
     */
    private void confirmRemainingAmount() {

        if (hasCameraRemainingCommand()) {
            Command command = isMovieSelected() ? Command.GET_POSSIBLE_REC_TIME : Command.GET_POSSIBLE_SHOTS;
            offer(command);
            promptToHandleNextRequest();
        }

    }

    /**
     * Called from a BATT_LEVEL read and from battery broadcasts; the UI is refreshed only when the
     * level differs from the last one seen.
     */
    private void didNotifyBatteryLevel(BatteryLevel level) {
        mBatteryLevel = level;

        Log.d(TAG, "Rcv BatteryLevel: " + mBatteryLevel);

        if (mLastTimeBatteryLevel != mBatteryLevel) {

            mLastTimeBatteryLevel = level;
            offer(Command.UPDATE_UI);
            promptToHandleNextRequest();
        }
    }

    /**
     * Recomputes every control from the current fields. Order matters for
     * updateUIStateForStillMovieSwitch, which can switch golf BS to movie before the later views
     * read isMovieSelected.
     */
    private void updateUIState() {
        updateUIStateForStillMovieSwitch();
        updateUIStateForRecMode();
        updateUIStateForWideMode();
        updateUIStateForSelfTimer();
        updateUIStateForFlash();
        updateUIStateForShutter();
        updateUIStateForPastButton();
        updateUIStateForZoom();
        updateUIStateForRecentButton();
        updateUIStateForWaitMessage();
        updateUIStateForMotionShutter();
        updateUIStateForBatteryLevel();
        updateUIStateForPossibleShots();
        updateUIStateForPossibleRecTime();
        updateUIStateForLineGuide();
        updateUIStateForHumanFormGuide();
        updateUIStateForThrough();
        updateUIStateForThroughMask();
        updateUIStateForHomeAsUp();
        updateUIStateForSetting();
        updateUIStateForFullScreen();
        updateUIStateForLookin();
        updateUIStateForAnalyzeOrAlbum();
        updateUIStateForCalibration();
        updateUIStateForOneshot();
        updateUIStateForRealtime();
        updateUIStateForLongLegs();
    }

    /**
     * Besides computing the switch state, in a golf BS rec mode it forces mCamMode to MOVIE.
     */
    private void updateUIStateForStillMovieSwitch() {
        boolean isEnabled = isNotCountdown();
        isEnabled = isEnabled && !isInRecMovie();
        isEnabled = isEnabled && isNotWaitMsg();
        isEnabled = isEnabled && !isBlinkingPast();
        isEnabled = isEnabled && (mIsEnableRecentButtonByImageGet);
        isEnabled = isEnabled && (mIsEnableModeSwitchByShutter);
        isEnabled = isEnabled && (mIsEnableModeSwitchByWaitingResponse);
        isEnabled = isEnabled && (!mIsMovieTrimFailed);

        // FR cameras lock the switch in interval rec modes, and wide models other than
        // isKx1503Camera allow it only in TRIM.
        if (mCameraManager.isCameraSeriesFR()) {
            isEnabled = !mCamSetting.getRecMode().isInterval() && isEnabled;
            if (isWideCamera() && !isKx1503Camera()) {
                isEnabled = mCamSetting.getWideMode().equals(WideMode.TRIM) && isEnabled;
            }
        }

        // Golf cameras allow the switch only in PREMIUM_AUTO_PRO.
        if (isGolfCamera()) {
            isEnabled = isEnabled && getRecMode() == RecMode.PREMIUM_AUTO_PRO;
            if (getRecMode().isGolfBs()) {
                mCamMode = CamMode.MOVIE;
            }
        }

        if (isBizCamera()) {
            isEnabled = isEnabled && mCamSetting.getRecMode() != RecMode.PREMIUM_AE_MULTI;
        }

        mUIController.update(RemoteCaptureUIController.UIType.STILL_MOVIE_MODE,
                true,
                isEnabled,
                mCamMode.jsonValue());
    }

    private void updateUIStateForRecMode() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !isBlinkingPast() && !mIsMovieTrimFailed;

        mUIController.update(RemoteCaptureUIController.UIType.REC_MODE,
                true,
                isEnabled,
                mCamSetting.getRecMode().jsonValue());
    }

    private void updateUIStateForWideMode() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !isBlinkingPast() && !mIsMovieTrimFailed;

        boolean isDisplayedVisibility = isWideCamera();

        mUIController.update(RemoteCaptureUIController.UIType.WIDE_MODE,
                isDisplayedVisibility,
                isEnabled,
                mCamSetting.getWideMode().intValue());
    }


    /**
     * Writes per-option enable flags into the current mode's Modes before sending. The 10, 2 and 5
     * second options are off while past is blinking or shown; the triple option only while past is
     * blinking.
     */
    private void updateUIStateForSelfTimer() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !mIsMovieTrimFailed && !isValidMotionShutter();
        isEnabled = isEnabled && !isBlinkingPast();

        boolean isBlinkingPast = isBlinkingPast();
        boolean isShowPast = isShowPast();
        CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());
        modes.setEnabledForDelayOff(modes.isEnableDelayOff());
        modes.setEnabledForDelay10Sec(modes.isEnableDelay10Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelay2Sec(modes.isEnableDelay2Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelay5Sec(modes.isEnableDelay5Sec() && !isBlinkingPast && !isShowPast);
        modes.setEnabledForDelayTriple(modes.isEnableDelayTriple() && !isBlinkingPast);

        // The current delay mask is sent as a decimal string.
        String delay = String.valueOf(modes.getDelayMode());

        mUIController.update(RemoteCaptureUIController.UIType.SELFTIMER,
                true,
                isEnabled,
                delay,
                mCamSetting.getSelfTimer().jsonValue());
    }

    /**
     * Hidden on golf, wide and FR cameras; every flash option other than off is disabled while
     * past is blinking.
     */
    private void updateUIStateForFlash() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet;

        isEnabled = isEnabled && !isBlinkingPast();
        boolean isDisplayedVisibility = !isGolfCamera() && !isWideCamera() && !mCameraManager.isCameraSeriesFR();

        boolean isBlinkingPast = isBlinkingPast();
        CamSetting.Modes modes = mCamSetting.getModes(isMovieSelected());

        modes.setEnabledForFlashAuto(modes.isEnableFlashAuto() && !isBlinkingPast);
        modes.setEnabledForFlashOff(modes.isEnableFlashOff());
        modes.setEnabledFoFlashrOn(modes.isEnableFlashOn() && !isBlinkingPast);
        modes.setEnabledForFlashRedEyeReduction(modes.isEnableRedEyeReduction()
                && !isBlinkingPast);
        String flashMode = String.valueOf(mCamSetting.getModes(isMovieSelected()).getFlashMode());

        mUIController.update(RemoteCaptureUIController.UIType.FLASH,
                isDisplayedVisibility,
                isEnabled,
                flashMode,
                mCamSetting.getFlash().jsonValue());
    }

    /**
     * Picks the icon: SHUTTER_STILL by default; in movie mode SHUTTER_IN_REC while recording
     * without a countdown, else SHUTTER_MOVIE; with motion shutter the camera's wait message
     * decides. On golf cameras the live view type overrides this: STILL gives the movie icons and
     * MOVIE gives SHUTTER_STILL.
     */
    private void updateUIStateForShutter() {
        int shutter = SHUTTER_STILL;
        boolean isEnabled = false;

        if (isMovieSelected()) {
            shutter = isInRecMovie() && isNotCountdown() ? SHUTTER_IN_REC : SHUTTER_MOVIE;

            if (isValidMotionShutter()) {
                shutter = isNotWaitMsg() ? SHUTTER_MOVIE : SHUTTER_IN_REC;
            }
        }

        if (isGolfCamera()) {
            if (mCamSetting.getLiveviewType() == CamSetting.LiveviewType.STILL) {
                shutter = isInRecMovie() ? SHUTTER_IN_REC : SHUTTER_MOVIE;
            } else if (mCamSetting.getLiveviewType() == CamSetting.LiveviewType.MOVIE) {
                shutter = SHUTTER_STILL;
            }
        }

        isEnabled = mIsEnableShutterButtonByShutter && mIsEnabledShutterButtonByImageGet
                && mIsEnableShutterButtonByAutoCopy && mIsEnableRecentButtonByImageGet
                && isNotWaitMsg() && mIsEnableModeSwitchByWaitingResponse && !mIsMovieTrimFailed;

        // The stop button stays usable while the camera is busy recording
        if (!isEnabled && shutter == SHUTTER_IN_REC
                && !isNotWaitMsg() && mIsEnableShutterByStopRecMovie) {
            isEnabled = true;
        }

        mUIController.update(RemoteCaptureUIController.UIType.SHUTTER, true, isEnabled, shutter);
    }

    /**
     * Shown only when isShowPast holds; disabled in movie mode, while busy, with no capacity, or
     * during a trim failure. The value is 1 while past is blinking, else 0.
     */
    private void updateUIStateForPastButton() {
        boolean isDisplayedVisibility = isShowPast();
        boolean isEnabled = mIsEnablePastButtonByPastButton && !isMovieSelected() && isNotWaitMsg()
                && mIsEnableShutterButtonByNoCapacity
                && mIsEnableShutterButtonByShutter
                && mIsEnabledShutterButtonByImageGet
                && !mIsMovieTrimFailed;

        boolean isBlinkingPast = isBlinkingPast();
        mUIController.update(RemoteCaptureUIController.UIType.PAST,
                isDisplayedVisibility,
                isEnabled, isBlinkingPast ? 1 : 0);
    }

    /**
     * Hidden on wide cameras; golf also blocks it during recording and past, FR during recording,
     * with long legs on, or outside TRIM on wide models.
     */
    private void updateUIStateForZoom() {
        boolean isEnabled = isNotWaitMsg() && isNotCountdown() && !mIsMovieTrimFailed;
        boolean isDisplayedVisibility = !isWideCamera();

        if (isGolfCamera()) {
            isEnabled = !isInRecMovie() && !isBlinkingPast() && isEnabled;
        } else if (mCameraManager.isCameraSeriesFR()) {
            isEnabled = !isInRecMovie() && isEnabled;
            if (mCameraManager.hasLogLegs()) {
                isEnabled = !mLongLegs.isOn() && isEnabled;
            }
            if (mCameraManager.isWideCamera()) {
                isEnabled = mCamSetting.getWideMode().equals(WideMode.TRIM) && isEnabled;
            }
        }
        mUIController.updateVisibilityAndEnabled(RemoteCaptureUIController.UIType.ZOOM, isDisplayedVisibility, isEnabled);
    }

    /**
     * All conditions must hold: the last status allowed it, something was saved, the capture
     * finished, no motion-shutter delay or wait, no countdown, no wait message, no past, and with
     * manual copy no trim failure.
     */
    private boolean isEnableRecentButton() {
        return mIsEnableRecentButtonByLatestImage && mIsEnableRecentButtonBySaved
                && mIsEnableRecentButtonByShutter
                && mIsEnableShutterButtonByShutter
                && mIsEnabledShutterButtonByImageGet
                && mIsFinishedStillOrMovie
                && !mIsMotionShutterDelay
                && !isWaitMotion()
                && isNotCountdown()
                && isNotWaitMsg()
                && !isBlinkingPast()
                && (!mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL) || !isMovieTrimFailed());
    }

    /**
     * Hidden whenever any auto-copy mode is on, and in interval modes on wide cameras. The
     * previous enabled state goes along as a string.
     */
    private void updateUIStateForRecentButton() {
        boolean isDisplayedVisibility = !isAutoCopyAfterShutter()
                && !isAutoCollateOfAutoCopyAfterShooting()
                && !isAutoWithPreviewOfAutoCopyAfterShooting();
        boolean isEnabled = isEnableRecentButton();

        if (isWideCamera()) {
            isDisplayedVisibility = !mCamSetting.getRecMode().isInterval()
                    && isDisplayedVisibility;
        }

        mUIController.update(RemoteCaptureUIController.UIType.RECENT,
                isDisplayedVisibility,
                isEnabled,
                String.valueOf(mPrevIsEnableRecentButton), 0);
    }

    private void updateUIStateForWaitMessage() {
        CamStatus.WaitMsg waitMsg = mCamStatus.getWaitMsg();

        if (isGolfCamera()) {
            // On golf, a recording that ended live view shows the recording message even before
            // the camera reports it, but not during a countdown.
            if (mIsVisibleForRecordingMovieMessage && waitMsg == CamStatus.WaitMsg.NONE
                    && isNotCountdown()) {
                waitMsg = CamStatus.WaitMsg.CAPTURING_VIDEO;
            }
        }
        String msg = "";
        switch (waitMsg) {
            case PROCESSING_IMAGE_IN_CAMERA:
                msg = getContext().getString(R.string.please_wait_a_moment_processing_image_in_camera);
                break;
            case CAPTURING_VIDEO:
                String movie_msg = getContext().getString(R.string.recording_movie);
                if (isGolfCamera()) {
                    msg = movie_msg;
                } else if (isKx1502Camera()) {
                    msg = movie_msg;
                } else if (isKx1504Camera()) {
                    msg = movie_msg;
                } else if (isKx1507Camera()) {
                    msg = movie_msg;
                } else if (isBizCamera()) {
                    msg = movie_msg;
                } else if (isWideCamera()) {
                    boolean isneed = mMovieQuality.isNeedCapturingVideoMessageWhenKx1503()
                            && mCamSetting.getWideMode().equals(WideMode.TRIM);
                    if (isneed) {
                        msg = movie_msg;
                    }
                }

                break;
            case PROCESSING_IMAGES:
                msg = getContext().getString(R.string.processing_image);
                break;
            case NONE:
            default:
                msg = "";
                break;
        }
        mUIController.updateStringValue(RemoteCaptureUIController.UIType.WAIT_MESSAGE, msg);
    }

    /**
     * Golf blocks going back while processing, recording, in past, during a trim failure or a
     * countdown; other cameras only while recording.
     */
    private void updateUIStateForHomeAsUp() {
        boolean isEnabled = true;

        if (isGolfCamera()) {
            isEnabled = !isProcessingImageInCamera()
                    && !mIsMovieTrimFailed
                    && !isInRecMovie()
                    && !isBlinkingPast()
                    && isNotCountdown();  // カウントダウン操作中は戻れなくする
        } else {
            isEnabled = !isInRecMovie();
        }

        mUIController.updateEnabled(RemoteCaptureUIController.UIType.HOME_AS_UP, isEnabled);
    }

    /**
     * Example for a 10 second countdown: non-golf shows 10 down to 3 and hides at 2 and 1; golf
     * shows 10 down to 1. The view is never enabled, only shown.
     */
    private void updateUIStateForCountdown() {
        if (isGolfCamera()) {
            mUIController.update(RemoteCaptureUIController.UIType.COUNTDOWN,
                    mCountdownValue > 0,      // 0以下なら非表示
                    false,
                    mCountdownValue);
        } else {
            mUIController.update(RemoteCaptureUIController.UIType.COUNTDOWN,
                    mCountdownValue > 2,      // 2以下なら非表示
                    false,
                    mCountdownValue);

        }
    }

    private void updateUIStateForMotionShutter() {
        boolean isDisplayedVisibility = isValidMotionShutter();
        MotionShutterIcon motionShutterIcon = MotionShutterIcon.OFF;

        if (isDisplayedVisibility) {
            motionShutterIcon = mIsMotionShutterDelay ? MotionShutterIcon.BLINK :
                    mIsWaitMotion ? MotionShutterIcon.WAIT : MotionShutterIcon.ON;
        }

        // Packs lefty into the high 16 bits and mirror into the low ones. Example: lefty value 1
        // and mirror value 0 give 1 << 16 | 0 = 65536; >> 16 and & 0xFFFF split it again.
        int param = mGolfParam.getLefty().intValue() << 16 | mGolfParam.getMirror().intValue();

        mUIController.update(RemoteCaptureUIController.UIType.MOTION_SHUTTER,
                isDisplayedVisibility,
                false,
                String.valueOf(param),
                motionShutterIcon.intValue());
    }

    private void updateUIStateForBatteryLevel() {
        // Visible only on models that answer the battery read.
        boolean isDisplayedVisibility = hasCameraRemainingCommand();
        mUIController.update(RemoteCaptureUIController.UIType.BATTERY_LEVEL,
                isDisplayedVisibility, true, mBatteryLevel.intValue());
    }

    /**
     * Hidden in INTELLIGENT and both interval modes; while past is shown it appears only when the
     * shutter is unlocked.
     */
    private void updateUIStateForPossibleShots() {
        boolean isDisplayedVisibility = hasCameraRemainingCommand() && !isInRecMovie()
                && !isBlinkingPast() && (!isShowPast() || mIsEnableShutterButtonByShutter);

        if (mCamSetting.getRecMode().equals(RecMode.INTELLIGENT)
                || mCamSetting.getRecMode().equals(RecMode.INTERVAL)
                || mCamSetting.getRecMode().equals(RecMode.INTERVAL_AUTO)) {
            isDisplayedVisibility = false;
        }

        mUIController.update(RemoteCaptureUIController.UIType.POSSIBLE_SHOTS,
                isDisplayedVisibility, true, mPossibleShots);
    }

    /**
     * Shown whenever the model answers remaining reads and neither recording nor past is active.
     */
    private void updateUIStateForPossibleRecTime() {
        boolean isDisplayedVisibility = hasCameraRemainingCommand() && !isInRecMovie()
                && !isBlinkingPast();
        mUIController.update(RemoteCaptureUIController.UIType.POSSIBLE_REC_TIME,
                isDisplayedVisibility, true, mPossibleRecTime);
    }

    private void updateUIStateForLineGuide() {
        boolean isDisplayedVisibility = isGolfCamera();
        int param = mGolfParam.getLefty().intValue() << 16 | mGolfParam.getMirror().intValue();

        mUIController.update(RemoteCaptureUIController.UIType.LINE_GUIDE,
                isDisplayedVisibility,
                true,
                String.valueOf(param),
                mCamSetting.getRecMode().jsonValue());
    }

    private void updateUIStateForHumanFormGuide() {
        boolean isDisplayedVisibility = isGolfCamera() && mGolfParam.getGuide() == Guide.ON;
        int param = mGolfParam.getLefty().intValue() << 16 | mGolfParam.getMirror().intValue();

        mUIController.update(RemoteCaptureUIController.UIType.HUMAN_FORM_GUIDE,
                isDisplayedVisibility,
                true,
                String.valueOf(param),
                mCamSetting.getRecMode().jsonValue());
    }

    /**
     * On isKx1502Camera models during in-camera processing the live view is hidden and a fixed
     * background color is sent; otherwise black.
     */
    private void updateUIStateForThrough() {
        boolean isDisplayedVisibility = true;
        int throughColor = Color.BLACK;
        if (isKx1502Camera() && mCamStatus.getWaitMsg().equals(CamStatus.WaitMsg.PROCESSING_IMAGE_IN_CAMERA)) {
            isDisplayedVisibility = false;
            throughColor = Color.rgb(232, 232, 239);
        }

        mUIController.update(RemoteCaptureUIController.UIType.THROUGH,
                isDisplayedVisibility,
                false,
                throughColor);
    }

    /**
     * Shown only for isKx1504Camera models in movie mode at HS240.
     */
    private void updateUIStateForThroughMask() {
        boolean isDisplayedVisibility = isKx1504Camera() && isMovieSelected()
                && mMovieQuality == MovieQuality.HS240;

        mUIController.update(RemoteCaptureUIController.UIType.THROUGH_MASK,
                isDisplayedVisibility,
                false,
                0);
    }

    private void updateUIStateForSetting() {
        boolean isEnabled = isNotWaitMsg() && isNotCountdown() && !isInRecMovie()
                && !isBlinkingPast() && !mIsMovieTrimFailed;

        mUIController.updateVisibilityAndEnabled(RemoteCaptureUIController.UIType.SETTING,
                true,
                isEnabled);
    }

    /**
     * Full screen, look-in and analyze/album share the same condition.
     */
    private void updateUIStateForFullScreen() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && !isBlinkingPast() && (mIsEnableModeSwitchByShutter)
                && (mIsEnableModeSwitchByWaitingResponse) && !mIsMovieTrimFailed;

        mUIController.updateVisibilityAndEnabled(RemoteCaptureUIController.UIType.FULL_SCREEN,
                true,
                isEnabled);
    }

    private void updateUIStateForLookin() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && !isBlinkingPast() && (mIsEnableModeSwitchByShutter)
                && (mIsEnableModeSwitchByWaitingResponse) && !mIsMovieTrimFailed;

        mUIController.updateVisibilityAndEnabled(RemoteCaptureUIController.UIType.LOOKIN,
                true,
                isEnabled);
    }

    private void updateUIStateForAnalyzeOrAlbum() {
        boolean isEnabled = isNotCountdown() && !isInRecMovie() && isNotWaitMsg()
                && !isBlinkingPast() && (mIsEnableModeSwitchByShutter)
                && (mIsEnableModeSwitchByWaitingResponse) && !mIsMovieTrimFailed;

        mUIController.updateVisibilityAndEnabled(RemoteCaptureUIController.UIType.ANALYZER_OR_ALBUM,
                true,
                isEnabled);
    }

    /**
     * Calibration, one-shot and real-time share one condition.
     */
    private void updateUIStateForCalibration() {
        boolean isEnabled = isNotCountdown()
                && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter
                && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !isBlinkingPast();

        mUIController.update(RemoteCaptureUIController.UIType.CALIBRATION,
                true, isEnabled, 0);
    }

    private void updateUIStateForOneshot() {
        boolean isEnabled = isNotCountdown()
                && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter
                && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !isBlinkingPast();

        mUIController.update(RemoteCaptureUIController.UIType.ONE_SHOT,
                true, isEnabled, 0);
    }

    private void updateUIStateForRealtime() {
        boolean isEnabled = isNotCountdown()
                && !isInRecMovie() && isNotWaitMsg() && mIsEnableShutterButtonByShutter
                && mIsEnabledShutterButtonByImageGet
                && mIsEnableRecentButtonByImageGet && !isBlinkingPast();

        mUIController.update(RemoteCaptureUIController.UIType.REAL_TIME,
                true, isEnabled, 0);
    }

    /**
     * Always visible and enabled; only the long legs value changes.
     */
    private void updateUIStateForLongLegs() {
        mUIController.update(RemoteCaptureUIController.UIType.LONG_LEGS,
                true, true, mLongLegs.intValue());
    }

    /**
     * Reached only through the DISABLE_ALL command.
     */
    private void disableUiItems() {
        mUIController.disableAllItems();
    }

    /**
     * Applies rec mode limits to the parsed setting. When something changed it re-derives the cam
     * mode (also from the wide mode on wide cameras), queues SET_CAM_MODE, SET_INTERVAL_PARAM and
     * UPDATE_UI as needed, and refreshes now. Those commands run after the ones already queued.
     */
    private boolean didGetCamSetting(CamSetting camSetting) {
        Log.i(TAG, "didGetCamSetting: " + camSetting);
        if (correctCamSetting(camSetting)) {
            Log.i(TAG, "correctCamSetting: " + camSetting);

            boolean updateCommand = false;
            if (correctCamMode(mCamSetting.getRecMode())) {
                updateCommand = true;
            }

            if (mCameraManager.isWideCamera()) {
                if (updateCommand || correctCamMode(mCamSetting.getWideMode())) {
                    updateCommand = true;
                }
            }

            if (updateCommand) {
                offer(Command.SET_CAM_MODE);
            }
            boolean offerdIntervalParams = false;
            if (correctIntervalParams(mIntervalParam)) {
                offer(Command.SET_INTERVAL_PARAM);
                offerdIntervalParams = true;
            }

            if (updateCommand || offerdIntervalParams) {
                offer(Command.UPDATE_UI);
            }

            updateUIState();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interval and multi modes need still and golf BS needs movie; returns true only when mCamMode
     * changed, so the caller knows to queue SET_CAM_MODE.
     */
    private boolean correctCamMode(RecMode recMode) {
        if (recMode.isInterval() && mCamMode == CamMode.MOVIE) {
            mCamMode = CamMode.STILL;
            return true;
        } else if (recMode.isGolfBs() && mCamMode == CamMode.STILL) {
            mCamMode = CamMode.MOVIE;
            return true;
        } else if (recMode.isMulti() && mCamMode == CamMode.MOVIE) {
            mCamMode = CamMode.STILL;
            return true;
        }
        return false;
    }

    /**
     * On isKx1501Camera models any wide mode other than TRIM forces still, and the method returns
     * true even when still was already selected.
     */
    private boolean correctCamMode(WideMode wideMode) {
        if (isKx1501Camera() && !wideMode.equals(WideMode.TRIM)) {
            mCamMode = CamMode.STILL;
            return true;
        }
        return false;
    }

    /**
     * Uses the current still/movie selection and past visibility.
     */
    private boolean correctCamSetting(CamSetting camSetting) {
        return correctCamSetting(camSetting, isMovieSelected(), isShowPast());
    }

    /**
     * Forces the self timer and flash to what the rec mode allows and writes the allowed-option
     * masks into both Modes. TIMER and FLASH are queued for changed values; the return value is
     * true if any of the six values differs from before.
     */
    private boolean correctCamSetting(CamSetting camSetting, boolean isMovie, boolean isShowPast) {
        SelfTimer origincSelfTimer = camSetting.getSelfTimer();
        Flash originFlash = camSetting.getFlash();
        int moviDelaySelfTimer = camSetting.getModes(true).getDelayMode();
        int stillDelaySelfTimer = camSetting.getModes(false).getDelayMode();
        int moviDelayFlash = camSetting.getModes(true).getFlashMode();
        int stillDelayFlash = camSetting.getModes(false).getFlashMode();

        // Bit masks of the selectable self timer and flash modes
        int delay = 31;
        int flash;
        switch (camSetting.getRecMode()) {
            case PREMIUM_AUTO_PRO:
            case PREMIUM_AE:
                // TR series: flash mask 7 and delay mask 3 for both still and movie.
                if (mCameraManager.isCameraSeriesTR()) {
                    flash = 7;
                    delay = 3;
                } else if (isMovie) {
                    if (camSetting.getSelfTimer() == SelfTimer.ON_TRIPLE) {
                        camSetting.setSelfTimer(SelfTimer.OFF);
                    }
                    camSetting.setFlash(Flash.OFF);
                    flash = 1;
                    delay = 23;
                } else {
                    // Still keeps delay mask 31 and uses flash mask 15.
                    flash = 15;
                }
                break;
            // Multi: with past shown the timer is forced off and only mask 1 remains; otherwise
            // only the triple timer is dropped and mask 23 used. Flash is off either way.
            case PREMIUM_AE_MULTI:
                if (isMovie) {
                    if (!isShowPast) {
                        if (camSetting.getSelfTimer() == SelfTimer.ON_TRIPLE) {
                            camSetting.setSelfTimer(SelfTimer.OFF);
                        }
                        delay = 23;
                    } else {
                        camSetting.setSelfTimer(SelfTimer.OFF);
                        delay = 1;
                    }
                } else {
                    if (!isShowPast) {
                        if (camSetting.getSelfTimer() == SelfTimer.ON_TRIPLE) {
                            camSetting.setSelfTimer(SelfTimer.OFF);
                        }
                        delay = 23;
                    } else {
                        camSetting.setSelfTimer(SelfTimer.OFF);
                        delay = 1;
                    }
                }
                camSetting.setFlash(Flash.OFF);
                flash = 1;
                break;
            case INTERVAL:
            case INTELLIGENT:
            case INTERVAL_AUTO:
                // Interval kinds force both timer and flash off and allow only mask 1 for each.
                camSetting.setSelfTimer(SelfTimer.OFF);
                camSetting.setFlash(Flash.OFF);
                flash = 1;
                delay = 1;
                break;
            case MAKEUP_HDR:
            case MAKEUP_VIVID:
                camSetting.setFlash(Flash.OFF);
                flash = 1;
                delay = 3;
                break;
            case GOLF_IB:
            case GOLF_IF:
            case GOLF_IF2:
            case GOLF_OB:
            case GOLF_OF:
            case GOLF_OF2:
                // Golf modes keep delay mask 31 and allow no flash option.
                flash = 0;
                break;
            default:
                // Unknown rec modes get empty masks for both.
                Log.e(TAG, "Unknown recMode: " + camSetting.getRecMode());
                flash = 0;
                delay = 0;
                break;
        }

        // On TR series a 2 second timer is turned off.
        if (mCameraManager.isCameraSeriesTR() && camSetting.getSelfTimer() == SelfTimer.ON_2SEC) {
            camSetting.setSelfTimer(SelfTimer.OFF);
        }

        // The same masks go to both the still and the movie Modes.
        camSetting.getModes(true).setDelayMode(delay);
        camSetting.getModes(false).setDelayMode(delay);
        camSetting.getModes(true).setFlashMode(flash);
        camSetting.getModes(false).setFlashMode(flash);

        // Changed values are queued without a prompt; callers prompt later.
        if (camSetting.getSelfTimer() != origincSelfTimer) {
            offer(Command.TIMER);
        }
        if (camSetting.getFlash() != originFlash) {
            offer(Command.FLASH);
        }

        // 同じならfalse そうでないならtrue
        return !(camSetting.getSelfTimer() == origincSelfTimer &&
                camSetting.getFlash() == originFlash &&
                camSetting.getModes(true).getDelayMode() == moviDelaySelfTimer &&
                camSetting.getModes(false).getDelayMode() == stillDelaySelfTimer &&
                camSetting.getModes(true).getFlashMode() == moviDelayFlash &&
                camSetting.getModes(false).getFlashMode() == stillDelayFlash);
    }

    /**
     * Applies one status reply: it decides whether polling can stop, whether the recent button
     * should be on, unlocks the shutter when done, refreshes the UI, starts an auto copy on the
     * button's rising edge, and re-reads the remaining amount.
     */
    private void didGetCamStatus(CamStatus camStatus) {
        boolean isEnableLatest = camStatus.isEnableLatest();
        boolean isFinishStatusPolling; // StatusPolling終了判定
        boolean isBusy;

        // TR series is never busy and stops polling once a latest image is available. Other series
        // are busy while a wait message or contDone is set, and polling stops on a latest image or
        // contDone.
        if (mCameraManager.isCameraSeriesTR()) {
            isFinishStatusPolling = isEnableLatest;
            isBusy = false;
        } else {
            boolean isWaitMsg = camStatus.getWaitMsg() != CamStatus.WaitMsg.NONE;
            boolean isContDone = camStatus.isContDone();
            isBusy = isWaitMsg || isContDone;
            isFinishStatusPolling = isEnableLatest || isContDone;
        }

        // Busy hides recent; motion shutter with manual copy shows it; otherwise it follows the
        // latest-image flag.
        boolean isDisplayRecent;       // UI切り替え判定
        if (isBusy) {
            isDisplayRecent = false;
        } else if (isValidMotionShutter() && mAutoCopyAfterShooting.equals(AutoCopyAfterShooting.MANUAL)) {
            isDisplayRecent = true;
        } else {
            isDisplayRecent = isEnableLatest;
        }
        if (isGolfCamera() && isMovieSelected()) {
            isDisplayRecent = isDisplayRecent
                    && isNotWaitMsg()
                    && mIsFinishedStillOrMovie;
        } else if (!isGolfCamera() && !isKx1544Camera()) {
            isDisplayRecent = isEnableLatest
                    && mLastShutter == LastShutter.STILL;
        }

        mIsEnableRecentButtonByShutter = isDisplayRecent;
        mIsEnableRecentButtonByLatestImage = isDisplayRecent;
        // Polling done: the timer stops and the shutter unlocks; the mode switch and shutter flag
        // reset only outside movie mode, where onReceiveStopRecMovie handles movies.
        if (isFinishStatusPolling) {
            stopCamStatusTimer();
            mIsEnableShutterButtonByShutter = true;
            if (!isMovieSelected()) {
                mIsEnableModeSwitchByShutter = true;
                mShutterFlag = false;
            }
        }

        updateUIState();

        // Auto copy starts on the recent button's rising edge after a touch. Example: previous
        // false, now true, touched, so actionRecent is posted; the next poll sees previous true
        // and does not copy again.
        if ((isAutoCopyAfterShutter() || isAutoWithPreviewOfAutoCopyAfterShooting()) && !getRecMode().isInterval()) {
            boolean isCurrentEnableRecentButton = isEnableRecentButton();
            if (isCurrentEnableRecentButton && !isPrevIsEnableRecentButton() && mIsTouchedShutter) {
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        actionRecent();
                    }
                });
            }
            mPrevIsEnableRecentButton = isCurrentEnableRecentButton;
            updateUIStateForRecentButton();
        }

        confirmRemainingAmount();
    }

    /**
     * Saves mContParam to preferences, then corrects the parsed value and sends it back only if a
     * correction was made.
     */
    private void didGetContParam(ContParam contParam) {
        Log.i(TAG, "didGetContParam: " + contParam);
        mContParam.writeToPreferences(getContext());
        if (correctContParam(contParam)) {
            offer(Command.SET_CONT_PARAM);
            promptToHandleNextRequest();
        }
    }

    private boolean correctContParam(ContParam contParam) {
        boolean isCorrect = false;

        // Max shots below MAX_CS_SHOTS_20 by json value are raised to it.
        int newValue = ContParam.MaxCsShots.MAX_CS_SHOTS_20.jsonValue();
        if (contParam.getMaxCsShots().jsonValue() < newValue) {
            isCorrect = true;
            contParam.setMaxCsShots(ContParam.MaxCsShots.MAX_CS_SHOTS_20);
        }

        // Pre-record 3 becomes 5; 20 or more becomes 15.
        if (contParam.getPreRecordCsShots() == ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_3) {
            isCorrect = true;
            contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_5);
        } else if (contParam.getPreRecordCsShots().jsonValue() >= ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_20.jsonValue()) {
            isCorrect = true;
            contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_15);
        }

        // FR: fps and max shots are forced to 30, but only an fps change counts as a correction.
        // The FR pre-record preference is cleared here and may be set again below.
        if (mCameraManager.isCameraSeriesFR()) {
            ContParam.HighSpeedCsFps value = contParam.getHighSpeedCsFps();
            contParam.setHighSpeedCsFps(ContParam.HighSpeedCsFps.HIGH_SPEED_CS_FPS_30);
            contParam.setMaxCsShots(ContParam.MaxCsShots.MAX_CS_SHOTS_30);
            if (contParam.getHighSpeedCsFps() != value) {
                isCorrect = true;
            }
            AppPreferences.setPreRecordCsShotsFR(false, getContext());
        }

        if (isGolfCamera()) {
            ContParam.PreRecordCsShots preRecordCsShot = contParam.getPreRecordCsShots();
            // Golf allows only 0 or 15 pre-record shots; anything else becomes 0.
            if (contParam.getPreRecordCsShots() != ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0 &&
                    contParam.getPreRecordCsShots() != ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_15) {
                contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0);
            }
            // 補正前の値と比較して補正をかける。
            if (contParam.getPreRecordCsShots() != preRecordCsShot) {
                isCorrect = true;
            }
        } else if (mCameraManager.isCameraSeriesFR()) {
            ContParam.PreRecordCsShots preRecordCsShot = contParam.getPreRecordCsShots();

            if (AppPreferences.getPreRecordCsShotsFR(getContext())) {
                if (contParam.getMaxCsShots() == ContParam.MaxCsShots.MAX_CS_SHOTS_20) {
                    contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_10);
                } else if (contParam.getMaxCsShots() == ContParam.MaxCsShots.MAX_CS_SHOTS_30) {
                    contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_15);
                }
            } else if (preRecordCsShot != ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0) {
                AppPreferences.setPreRecordCsShotsFR(true, getContext());
            } else {
                contParam.setPreRecordCsShots(ContParam.PreRecordCsShots.PRE_RECORD_CS_SHOTS_0);
            }
            // 補正前の値と比較して補正をかける。
            if (contParam.getPreRecordCsShots() != preRecordCsShot) {
                isCorrect = true;
            }
        }
        return isCorrect;
    }

    /**
     * Corrected interval parameters are sent back at once with a direct request, not through the
     * queue.
     */
    private boolean didGetIntervalParam(IntervalParam intervalParam) {
        Log.i(TAG, "didGetIntervalParam: " + intervalParam);

        if (correctIntervalParams(intervalParam)) {
            requestSetIntervalParam(mIntervalParam);
            return true;
        } else {
            return false;
        }
    }

    private boolean correctIntervalParams(IntervalParam intervalParam) {
        return correctIntervalParams(intervalParam, mCamSetting.getRecMode());
    }

    /**
     * Interval and intelligent modes turn an auto interval into 15 s, and intelligent also turns 5
     * s into 15 s. Interval auto turns any non-auto interval into 30 min and still-and-movie into
     * still. Other modes are left alone.
     */
    private boolean correctIntervalParams(IntervalParam intervalParam, RecMode mMode) {
        boolean isCorrect = false;
        if (mMode == RecMode.INTERVAL || mMode == RecMode.INTELLIGENT) {
            if (mMode == RecMode.INTELLIGENT && intervalParam.getInterval() == IntervalParam.Interval.I_5SEC) {
                intervalParam.setInterval(IntervalParam.Interval.I_15SEC);
                isCorrect = true;
            }

            if (intervalParam.getInterval().isIntervalAuto()) {
                isCorrect = true;
                intervalParam.setInterval(IntervalParam.Interval.I_15SEC);
            }
        }
        if (mMode == RecMode.INTERVAL_AUTO) {
            if (!intervalParam.getInterval().isIntervalAuto()) {
                isCorrect = true;
                intervalParam.setInterval(IntervalParam.Interval.I_30MIN);
            }

            // Pattern.STILL_AND_MOVIE のときは、STILL に変更
            if (intervalParam.getPattern() == IntervalParam.Pattern.STILL_AND_MOVIE) {
                isCorrect = true;
                intervalParam.setPattern(IntervalParam.Pattern.STILL);
            }
        }
        return isCorrect;
    }

    /**
     * correctGolfParams returns true, so each golf parameter read is sent straight back to the
     * camera.
     */
    private boolean didGetGolfParam(GolfParam param) {
        Log.i(TAG, "didGetGolfParam: " + param);

        if (correctGolfParams(param)) {
            requestSetGolfParam(mGolfParam);
            return true;
        } else {
            return false;
        }
    }

    private boolean correctGolfParams(GolfParam param) {
        return true;
    }

    /**
     * Past on saves the timer and turns it off; past off restores the saved value. Entering movie
     * saves the still value and turns it off if the movie mask forbids it; entering still saves
     * the movie value without restoring one. Changes are local only.
     */
    private void correctSelfTimer(CorrectMode correctMode) {
        SelfTimer oldValue = mCamSetting.getSelfTimer();
        SelfTimer newValue = oldValue;

        // Save correction value
        if (correctMode == CorrectMode.ByPast) {
            if (isBlinkingPast()) {
                mSavedSelfTimerForStill = oldValue;
                newValue = SelfTimer.OFF;
            } else {
                if (mSavedSelfTimerForStill != SelfTimer.NONE) {
                    newValue = mSavedSelfTimerForStill;
                }
            }

        } else if (correctMode == CorrectMode.ByCamMode) {

            if (isMovieSelected()) {
                mSavedSelfTimerForStill = oldValue;
                boolean isOk = mCamSetting.getModes(isMovieSelected()).isEnableWithDelay(oldValue);
                if (!isOk) {
                    newValue = SelfTimer.OFF;
                }
            } else {
                mSavedSelfTimerForMovie = oldValue;
            }
        }

        // Fire changed
        if (newValue != oldValue) {
            Log.i(TAG, "correctViewValue() delay: " + oldValue + " => " + newValue);
            mCamSetting.setSelfTimer(newValue);
        }
    }

    /**
     * Same past rule as correctSelfTimer. For still/movie it swaps: entering movie saves the still
     * flash and restores the movie one (or turns off a forbidden one); entering still saves the
     * movie flash and restores the still one.
     */
    private void correctFlash(CorrectMode correctMode) {
        Flash oldValue = mCamSetting.getFlash();
        Flash newValue = oldValue;

        // Save correction value
        if (correctMode == CorrectMode.ByPast) {
            if (isBlinkingPast()) {
                mSavedFlashForStill = oldValue;
                newValue = Flash.OFF;
            } else {
                if (mSavedFlashForStill != Flash.NONE) {
                    newValue = mSavedFlashForStill;
                }
            }

        } else if (correctMode == CorrectMode.ByCamMode) {

            if (isMovieSelected()) {
                mSavedFlashForStill = oldValue;
                if (mSavedFlashForMovie != Flash.NONE) {
                    newValue = mSavedFlashForMovie;
                } else {
                    boolean isOk = mCamSetting.getModes(isMovieSelected()).isEnableWithFlash(oldValue);
                    if (!isOk) {
                        newValue = Flash.OFF;
                    }
                }
            } else {
                mSavedFlashForMovie = oldValue;
                if (mSavedFlashForStill != Flash.NONE) {
                    newValue = mSavedFlashForStill;
                }
            }
        }

        // Fire changed
        if (newValue != oldValue) {
            Log.i(TAG, "correctViewValue() flash: " + oldValue + " => " + newValue);
            mCamSetting.setFlash(newValue);
        }
    }

    private boolean correctMovieQuality(MovieQuality mMovieQuality, RecMode mode) {
        if (mode.isGolfBs()) {
            return mMovieQuality == MovieQuality.STD || mMovieQuality == MovieQuality.FHD;
        } else {
            return mMovieQuality == MovieQuality.HS120 || mMovieQuality == MovieQuality.HS240;
        }
    }

    /**
     * Response to SET_CAM_MODE: unlocks the mode switch locked in actionCamMode and refreshes.
     */
    private void didReceiveResponseFromCamMode() {
        mIsEnableModeSwitchByWaitingResponse = true;
        updateUIState();
    }

    /**
     * Stores each read parameter. Only battery, shots and rec time refresh the UI themselves; the
     * others wait for a queued UPDATE_UI. Unknown ids are ignored.
     */
    private void didReceiveResponseFromGetParam(ParamId inParamId, int value) {
        switch (inParamId) {
            case BATT_LEVEL:
                didNotifyBatteryLevel(BatteryLevel.fromInt(value));
                break;
            case POSSIBLE_SHOTS:
                mPossibleShots = value;
                Log.i(TAG, "Rcv Possible shots: " + mPossibleShots);

                offer(Command.UPDATE_UI);
                promptToHandleNextRequest();
                break;
            case POSSIBLE_REC_TIME:
                mPossibleRecTime = value;
                Log.i(TAG, "Rcv Possible rec time: " + mPossibleRecTime);

                offer(Command.UPDATE_UI);
                promptToHandleNextRequest();
                break;

            case MOVIE_QUALITY:
                mMovieQuality = MovieQuality.fromInt(value);
                Log.i(TAG, "Rcv MovieQuality: " + mMovieQuality);
                break;

            case REC_TIME:
                mMovieRecTime = MovieRecTime.fromInt(value);
                Log.i(TAG, "Rcv MovieRecTime: " + mMovieRecTime);
                break;

            case AUTO_COPY_AFTER_SHOOTING:
                mAutoCopyAfterShooting = AutoCopyAfterShooting.fromInt(value);
                Log.i(TAG, "Rcv AutoCopyAfterShooting: " + mAutoCopyAfterShooting);
                break;

            case MOTION_SHUTTER:
                mMotionShutter = MotionShutter.fromInt(value);
                Log.i(TAG, "Rcv MotionShutter: " + mMotionShutter);
                break;


            case VIBRATION_REDUCTION:
                mVibrationReduction = VibrationReduction.fromInt(value);
                Log.i(TAG, "Rcv VibrationReduction: " + mVibrationReduction);
                break;

            case PICT_SIZE:
                mPictSize = PictSize.fromInt(value);
                Log.i(TAG, "Rcv PictSize: " + mPictSize);
                break;

            case ISO_LIMIT:
                mISOSensitivityLimit = ISOSensitivity.fromInt(value);
                Log.i(TAG, "Rcv ISOSensitivityLimit: " + mISOSensitivityLimit);
                break;

            case WSKY_2SAVE:
                mWsky_2Save = Wsky_2Save.fromInt(value);
                Log.i(TAG, "Rcv Wsky_2Save: " + mWsky_2Save);
                break;

            case LONGLEGS:
                mLongLegs = LongLegs.fromInt(value);
                Log.i(TAG, "Rcv LongLegs: " + mLongLegs);
                break;

            case BITRATE:
                mMovieImageQuality = MovieImageQuality.fromInt(value);
                Log.i(TAG, "Rcv BitRate: " + mMovieImageQuality);
                break;

            default:
                break;
        }
    }

    /**
     * Every request method follows one pattern: on an OK response with a JSON body it applies the
     * reply and calls handleNextRequest to run the next command; otherwise handleError logs and
     * the queue is not advanced.
     */
    private void requestCamSetting() {
        mCameraManager.getApi().camSetting(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    // didGetCamSetting runs before the queue advances, so commands it queues are
                    // in place when the next one is taken.
                    didGetCamSetting(mCamSetting.fromJson(jsonObject));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Called by the status timer as well as by GET_CAM_STATUS; each successful reply advances the
     * command queue either way.
     */
    private void requestCamStatus() {
        mCameraManager.camStatus(new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    didGetCamStatus(mCamStatus.fromJson(json));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestGetContParam() {
        mCameraManager.getApi().getContParam(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    didGetContParam(mContParam.fromJson(jsonObject));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Sends the three continuous-shooting values held in the given object.
     */
    private void requestSetContParam(ContParam contParam) {
        mCameraManager.getApi().contParam(contParam.getHighSpeedCsFps(),
                contParam.getMaxCsShots(),
                contParam.getPreRecordCsShots(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                            handleNextRequest(response.getURL());
                        } else {
                            handleError(response, e);
                        }
                    }
                });
    }

    private void requestGetIntervalParam() {
        mCameraManager.getApi().getIntervalParams(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    didGetIntervalParam(mIntervalParam.fromJson(jsonObject));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Called both from the queue and directly from didGetIntervalParam; both paths advance the
     * queue on success.
     */
    private void requestSetIntervalParam(IntervalParam intervalParam) {
        mCameraManager.getApi().setIntervalParams(intervalParam.getInterval().jsonValue(),
                intervalParam.getPattern().jsonValue(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                            handleNextRequest(response.getURL());
                        } else {
                            handleError(response, e);
                        }
                    }
                });
    }

    private void requestGetGolfParam() {
        mCameraManager.getApi().getGolfParam(new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    didGetGolfParam(mGolfParam.fromJson(jsonObject));
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestSetGolfParam(GolfParam golfParam) {
        mCameraManager.getApi().golfParam(golfParam.getLefty(),
                golfParam.getGuide(),
                golfParam.getMirror(),
                golfParam.getTrim(),
                new JsonHttpURLConnectionTask.CompletionHandler() {
                    @Override
                    public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                        if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                            handleNextRequest(response.getURL());
                        } else {
                            handleError(response, e);
                        }
                    }
                });
    }

    private void requestCamMode(CamMode camMode) {
        mCameraManager.camMode(camMode.jsonValue(), new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    didReceiveResponseFromCamMode();
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * The reply holds the value under the parameter id's number written as a string key.
     */
    private void requestGetParam(ParamId inParamId) {
        mCameraManager.getApi().getParam(inParamId, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    try {
                        int value = jsonObject.getInt(String.valueOf(inParamId.intValue()));
                        didReceiveResponseFromGetParam(inParamId, value);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The queue advances even when the value could not be parsed.
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestSetParam(ParamId inParamId, int value) {
        mCameraManager.getApi().setParam(inParamId, value, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestTimer(SelfTimer selfTimer) {
        mCameraManager.getApi().timer(selfTimer, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestFlash(Flash flash) {
        mCameraManager.getApi().flash(flash.jsonValue(), new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestRecMode(RecMode recMode) {
        mCameraManager.getApi().recMode(recMode, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestWideMode(WideMode wideMode) {
        mCameraManager.getApi().wideMode(wideMode, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestShutter(ShutterAction action) {
        mCameraManager.getApi().shutter(action, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestStartRecMovie() {
        mCameraManager.startRecMovie(new CameraManager.CompletionHandler() {
            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }


    /**
     * Runs the given runnable after 6 seconds unless cancelled first.
     */
    private void handlePostApiTimeout(Runnable runnable) {
        cancelApiTimeout();

        // Only one timeout is pending at a time, since any earlier one is removed above. new
        // Handler() binds to the looper of the thread that first calls this.
        if (mTimeoutHandler == null) {
            mTimeoutHandler = new Handler();
        }

        mTimeoutHandler.postDelayed(runnable, TimeUnit.SECONDS.toMillis(6));
    }

    /**
     * Cancels the pending timeout callbacks.
     */
    private void cancelApiTimeout() {
        // Removes every callback and message on this handler, which only ever receives the
        // forced-stop runnable.
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Camera API VERSION_800 or newer takes the stop cause; older ones do not. After the camera
     * accepts the stop, a 6 second fallback forces it unless onReceiveStopRecMovie cancels it
     * first.
     */
    private void requestEndRecMovie(int cause) {
        Log.i(TAG, "requestEndRecMovie: inCause = " + cause);
        if (mCameraManager.getApiVersion().compareTo(CameraApiVersion.VERSION_800) >= 0) {
            Log.i(TAG, "requestEndRecMovie with MT: will end rec movie");
            mCameraManager.endRecMovie(cause, new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                    Log.i(TAG, "requestEndRecMovie with MT: inResponse = " + response + " / json = " + json);
                    if (HttpURLConnectionResponse.isOK(response) && json != null) {
                        handleNextRequest(response.getURL());

                        // Forces the stop if the camera does not report it in time
                        handlePostApiTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mCameraManager.forcedStopRecMovie();
                            }
                        });

                    } else {
                        handleError(response, e);
                    }
                }
            });
        } else {
            Log.i(TAG, "requestEndRecMovie normal: will end rec movie");
            mCameraManager.endRecMovie(new CameraManager.CompletionHandler() {
                @Override
                public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                    Log.i(TAG, "requestEndRecMovie normal: inResponse = " + response + " / json = " + json);
                    if (HttpURLConnectionResponse.isOK(response) && json != null) {
                        handleNextRequest(response.getURL());

                        handlePostApiTimeout(new Runnable() {
                            @Override
                            public void run() {
                                mCameraManager.forcedStopRecMovie();
                            }
                        });

                    } else {
                        handleError(response, e);
                    }
                }
            });
        }
    }

    /**
     * x and y come from mPastParam, so they are one of the two past points, not a touch position.
     */
    private void requestFocus(int x, int y) {
        mCameraManager.getApi().focus(x, y, new JsonHttpURLConnectionTask.CompletionHandler() {
            @Override
            public void onResponse(HttpURLConnectionResponse response, JSONObject jsonObject, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && jsonObject != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Public and unqueued, yet a successful reply still advances the command queue.
     */
    public void requestZoom(ZoomSpeed zoomSpeed) {
        mCameraManager.zoom(zoomSpeed.jsonValue(), new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Uses the UDP live-view port constant of CameraServiceApi.
     */
    private void requestStartLive() {
        mCameraManager.startLive(CameraServiceApi.UDP_LIVEVIEW_IMAGE_PORT, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    private void requestEndLive() {
        mCameraManager.endLive(new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    /**
     * Disconnects with Cause.NORMAL.
     */
    private void requestDisconnect() {
        mCameraManager.disconnect(Cause.NORMAL, new CameraManager.CompletionHandler() {

            @Override
            public void onCompletion(CameraManager manager, HttpURLConnectionResponse response, JSONObject json, Exception e) {
                if (HttpURLConnectionResponse.isOK(response) && json != null) {
                    handleNextRequest(response.getURL());
                } else {
                    handleError(response, e);
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------
    // Command
    //------------------------------------------------------------------------------------------------------------

    private enum Command {
        /**
         * Each value maps to one branch of handleCommand; most send one camera request, while
         * UPDATE_UI and DISABLE_ALL run locally.
         */
        GET_CAM_SETTING,
        GET_CAM_STATUS,
        GET_CONT_PARAM,
        SET_CONT_PARAM,
        GET_INTERVAL_PARAM,
        SET_INTERVAL_PARAM,
        GET_GOLF_PARAM,
        SET_GOLF_PARAM,
        SET_CAM_MODE,
        GET_BATTERY_LEVEL,
        GET_POSSIBLE_SHOTS,
        GET_POSSIBLE_REC_TIME,
        GET_MOVIE_QUALITY,
        SET_MOVIE_QUALITY,
        GET_MOVIE_IMAGE_QUALITY,
        GET_BITRATE,
        SET_BITRATE,
        GET_MOVIE_REC_TIME,
        SET_MOVIE_REC_TIME,
        GET_AUTO_COPY_AFTER_SHOOTING,
        SET_AUTO_COPY_AFTER_SHOOTING,
        GET_MOTION_SHUTTER,
        SET_MOTION_SHUTTER,
        GET_VIBRATION_REDUCTION,
        SET_VIBRATION_REDUCTION,
        GET_PICT_SIZE,
        SET_PICT_SIZE,
        GET_ISO_LIMIT,
        SET_ISO_LIMIT,
        GET_WSKY_2SAVE,
        SET_WSKY_2SAVE,
        GET_LONG_LEGS,
        SET_LONG_LEGS,
        TIMER,
        FLASH,
        REC_MODE,
        WIDE_MODE,
        SHUTTER,
        START_REC_MOVIE,
        STOP_REC_MOVIE,
        FOCUS,
        ZOOM,
        START_LIVE,
        END_LIVE,
        DISCONNECT,
        UPDATE_UI,
        DISABLE_ALL,
    }

    /**
     * Only enqueues; nothing runs until promptToHandleNextRequest or a request's reply calls
     * handleNextRequest.
     */
    private void offer(Command command) {
        mCommandQueue.offer(new CommandInfo(command));
    }

    /**
     * Each call dispatches at most one command; the chain continues because each successful reply
     * calls handleNextRequest again.
     */
    private void promptToHandleNextRequest() {
        handleNextRequest(null);
    }

    /**
     * Takes the head and posts it to the main looper, so commands run on the main thread even when
     * called from a Timer or network callback. An empty queue ends the chain, and the next offer
     * needs a prompt to restart it.
     */
    private void handleNextRequest(URL url) {

        if (!mCommandQueue.isEmpty()) {
            final CommandInfo theCommandInfo = mCommandQueue.poll();
            if (null != theCommandInfo) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handleCommand(theCommandInfo.getCommand());
                    }
                };
                HandlerUtil.postOnMainLooper(runnable);
            }
        }
    }

    /**
     * Logs the failure and shows a debug toast with the exception when one is present; it does not
     * dequeue or retry anything.
     */
    private void handleError(HttpURLConnectionResponse response, Exception exception) {

        Log.w(TAG, "handleError(" + response + ", " + exception + ")");
        HttpURLConnectionResponse.isUnavailable(response);

        if (exception != null) {
            ToastUtil.debug(mCameraManager.getContext(), "通信エラー: " + exception);
        }
    }

    /**
     * Listens for the battery info action and passes the level to didNotifyBatteryLevel.
     */
    private class BatteryLevelReceiver extends BroadcastReceiverWithFilter {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "jp.co.dradania.exilimconnectforgolf.camera.BatteryLevelManager.ACTION_BATTERY_INFO": {
                    // The level arrives as a Serializable extra and is cast to BatteryLevel.
                    BatteryLevel batteryLevel = (BatteryLevel)intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.camera.BatteryLevelManager.EXTRA_BATTERY_LEVEL");
                    didNotifyBatteryLevel(batteryLevel);
                }
                break;
            }
        }

        @Override
        public IntentFilter filter() {
            return filterWithActions("jp.co.dradania.exilimconnectforgolf.camera.BatteryLevelManager.ACTION_BATTERY_INFO");
        }
    }

    /**
     * SET commands send the field's value at the time the command runs, so several changes between
     * queueing and sending collapse into the latest value.
     */
    private void handleCommand(Command command) {
        switch (command) {
            case GET_CAM_SETTING:
                requestCamSetting();
                break;

            case GET_CAM_STATUS:
                requestCamStatus();
                break;

            case GET_CONT_PARAM:
                requestGetContParam();
                break;

            case SET_CONT_PARAM:
                requestSetContParam(mContParam);
                break;

            case GET_INTERVAL_PARAM:
                requestGetIntervalParam();
                break;

            case SET_INTERVAL_PARAM:
                requestSetIntervalParam(mIntervalParam);
                break;

            case GET_GOLF_PARAM:
                requestGetGolfParam();
                break;

            case SET_GOLF_PARAM:
                requestSetGolfParam(mGolfParam);
                break;

            case SET_CAM_MODE:
                requestCamMode(mCamMode);
                break;

            case GET_BATTERY_LEVEL:
                requestGetParam(ParamId.BATT_LEVEL);
                break;

            case GET_POSSIBLE_SHOTS:
                requestGetParam(ParamId.POSSIBLE_SHOTS);
                break;

            case GET_POSSIBLE_REC_TIME:
                requestGetParam(ParamId.POSSIBLE_REC_TIME);
                break;

            case GET_MOVIE_QUALITY:
                requestGetParam(ParamId.MOVIE_QUALITY);
                break;

            case SET_MOVIE_QUALITY:
                requestSetParam(ParamId.MOVIE_QUALITY, mMovieQuality.intValue());
                break;

            case GET_BITRATE:
                requestGetParam(ParamId.BITRATE);
                break;

            case SET_BITRATE:
                requestSetParam(ParamId.BITRATE, mMovieImageQuality.intValue());
                break;

            case GET_MOVIE_REC_TIME:
                requestGetParam(ParamId.REC_TIME);
                break;

            case SET_MOVIE_REC_TIME:
                requestSetParam(ParamId.REC_TIME, mMovieRecTime.intValue());
                break;

            case GET_AUTO_COPY_AFTER_SHOOTING:
                requestGetParam(ParamId.AUTO_COPY_AFTER_SHOOTING);
                break;

            case SET_AUTO_COPY_AFTER_SHOOTING:
                requestSetParam(ParamId.AUTO_COPY_AFTER_SHOOTING, mAutoCopyAfterShooting.intValue());
                break;

            case GET_MOTION_SHUTTER:
                requestGetParam(ParamId.MOTION_SHUTTER);
                break;

            case SET_MOTION_SHUTTER:
                requestSetParam(ParamId.MOTION_SHUTTER, mMotionShutter.intValue());
                break;

            case GET_VIBRATION_REDUCTION:
                requestGetParam(ParamId.VIBRATION_REDUCTION);
                break;

            case SET_VIBRATION_REDUCTION:
                requestSetParam(ParamId.VIBRATION_REDUCTION, mVibrationReduction.intValue());
                break;

            case GET_PICT_SIZE:
                requestGetParam(ParamId.PICT_SIZE);
                break;

            case SET_PICT_SIZE:
                requestSetParam(ParamId.PICT_SIZE, mPictSize.intValue());
                break;

            case GET_ISO_LIMIT:
                requestGetParam(ParamId.ISO_LIMIT);
                break;

            case SET_ISO_LIMIT:
                requestSetParam(ParamId.ISO_LIMIT, mISOSensitivityLimit.intValue());
                break;

            case GET_WSKY_2SAVE:
                requestGetParam(ParamId.WSKY_2SAVE);
                break;

            case SET_WSKY_2SAVE:
                requestSetParam(ParamId.WSKY_2SAVE, mWsky_2Save.intValue());
                break;

            case GET_LONG_LEGS:
                requestGetParam(ParamId.LONGLEGS);
                break;

            case SET_LONG_LEGS:
                requestSetParam(ParamId.LONGLEGS, mLongLegs.intValue());
                break;

            case TIMER:
                requestTimer(mCamSetting.getSelfTimer());
                break;

            case FLASH:
                requestFlash(mCamSetting.getFlash());
                break;

            case REC_MODE:
                requestRecMode(mCamSetting.getRecMode());
                break;

            case WIDE_MODE:
                requestWideMode(mCamSetting.getWideMode());
                break;

            case SHUTTER:
                requestShutter(mShutterAction);
                break;

            case START_REC_MOVIE:
                requestStartRecMovie();
                break;

            case STOP_REC_MOVIE:
                requestEndRecMovie(mEndRecMovieCause);
                break;

            case FOCUS:
                requestFocus(mPastParam.x, mPastParam.y);
                break;

            case ZOOM:
                requestZoom(ZoomSpeed.STOP);
                break;

            case START_LIVE:
                requestStartLive();
                break;

            case END_LIVE:
                requestEndLive();
                break;

            case DISCONNECT:
                requestDisconnect();
                break;

            // Local commands continue the chain themselves, since no reply will call
            // handleNextRequest.
            case UPDATE_UI:
                updateUIState();
                promptToHandleNextRequest();
                break;

            case DISABLE_ALL:
                disableUiItems();
                promptToHandleNextRequest();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the alert intent from ACTION_ALERT and its three extras and sends it through
     * LocalBroadcastManager, so only receivers in this app see it.
     */
    private void broadcastAlertInfo(int message, long automaticDismissTimer) {
        Intent intent = new Intent(ACTION_ALERT);
        intent.putExtra(EXTRA_ALERT_TYPE, 1);
        intent.putExtra(EXTRA_ALERT_MESSAGE, message);
        intent.putExtra(EXTRA_AUTOMATIC_DISMISS_ALERT_TIMER, automaticDismissTimer);
        sendLocalBroadcast(intent);
    }

    private void broadcastAlertInfo(int message) {
        broadcastAlertInfo(message, 0);
    }

    private void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Wraps a Command for the queue.
     */
    private static class CommandInfo {

        private Command mCommand;

        public CommandInfo(Command command) {
            mCommand = command;
        }

        public Command getCommand() {
            return mCommand;
        }

    }

    /**
     * Marks a touch and a movie capture without queuing anything, so the auto copy and
     * actionRecent treat the next file as a movie.
     */
    public void actionMT() {
        mIsTouchedShutter=true;
        mLastShutter = LastShutter.MOVIE;
    }

    /**
     * Sets the local value only; nothing is sent to the camera.
     */
    public void setAutoCopyAfterShootingAuto() {
        mAutoCopyAfterShooting = AutoCopyAfterShooting.AUTO;
    }

    public boolean getShutterFlag() {
        return mShutterFlag;
    }

    /**
     * Two fixed points sent as focus coordinates by FOCUS; isBlinkingPast tells them apart by
     * value.
     */
    private static final Point PARAM_PAST_ON = new Point(-2, -2);
    private static final Point PARAM_PAST_OFF = new Point(-1,-1);


    /**
     * Selects which rule correctSelfTimer and correctFlash apply: the still/movie swap or the past
     * on/off rule.
     */
    private enum CorrectMode {
        ByCamMode,
        ByPast,
    }

    /**
     * Kind of the last capture; NONE after a fresh start.
     */
    private enum LastShutter {
        NONE,
        STILL,
        MOVIE
    }

    /**
     * Shutter icon codes passed to the UI controller by updateUIStateForShutter.
     */
    public static final int SHUTTER_STILL = 0;
    public static final int SHUTTER_MOVIE = 1;
    public static final int SHUTTER_IN_REC = 2;

    public static final int PAST_STOP = 0;
    public static final int PAST_START = 1;



}
