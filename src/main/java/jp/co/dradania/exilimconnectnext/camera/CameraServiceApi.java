/*
 * Sends control commands to a camera over HTTP, or HTTPS when the port is 443, at paths of the
 * form /camlink/<command>, and hands the JSON reply or downloaded file back through completion
 * handlers. Each public command method packs its arguments into a JSONObject for a POST or a query
 * map for a GET. getWithCommand or postWithCommand then builds a JsonHttpURLConnectionTask, and
 * enqueueCommand either starts it at once (heartBeat) or records it in mTaskArray and runs it on a
 * per-instance serial executor, so this instance's other commands reach the camera one at a time.
 * Image and file fetches use ImageDownloadTask instead, with target files picked under the
 * external album directory or the app's files directory. mLastSendTime, refreshed by most sends,
 * tells callers when a heartbeat is due, and cancelApi or cancelDownload cancel and forget the
 * tracked tasks.
 */
package jp.co.dradania.exilimconnectnext.camera;

import android.content.Context;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.dradania.exilimconnectnext.camera.params.AppMode;
import jp.co.dradania.exilimconnectnext.camera.params.Cause;
import jp.co.dradania.exilimconnectnext.camera.params.ContParam;
import jp.co.dradania.exilimconnectnext.camera.params.GolfRecMode;
import jp.co.dradania.exilimconnectnext.camera.params.Guide;
import jp.co.dradania.exilimconnectnext.camera.params.Lefty;
import jp.co.dradania.exilimconnectnext.camera.params.Mirror;
import jp.co.dradania.exilimconnectnext.camera.params.ParamId;
import jp.co.dradania.exilimconnectnext.camera.params.ProgressPushType;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.Resp;
import jp.co.dradania.exilimconnectnext.camera.params.SelfTimer;
import jp.co.dradania.exilimconnectnext.camera.params.ShutterAction;
import jp.co.dradania.exilimconnectnext.camera.params.SleepTime;
import jp.co.dradania.exilimconnectnext.camera.params.TransferSize;
import jp.co.dradania.exilimconnectnext.camera.params.Trim;
import jp.co.dradania.exilimconnectnext.camera.params.Volume;
import jp.co.dradania.exilimconnectnext.camera.params.WideMode;
import jp.co.dradania.exilimconnectnext.http.HttpURLConnectionResponse;
import jp.co.dradania.exilimconnectnext.http.ImageDownloadTask;
import jp.co.dradania.exilimconnectnext.http.JsonHttpURLConnectionTask;
import jp.co.dradania.exilimconnectnext.util.FileUtil;

import org.json.JSONObject;

// 本体コマンドの呼び出し(通信)を行うまでの処理を実装しているクラス
public class CameraServiceApi {

    private static final String TAG = CameraServiceApi.class.getSimpleName();
    /**
     * Public port constant for callers. The constructor still takes the port as an argument, and
     * only a port of 443 switches every request to https.
     */
    public static final int HTTP_SERVER_PORT = 8081;
    /**
     * Default timeout, handed to the task for most commands. SHORT_TIMEOUT serves getAppMode,
     * disconnect, wifiOff, endLive and endPush. LONG_TIMEOUT serves getPushList, progressPush, the
     * file downloads and getNetAplLog.
     */
    private static final int TIMEOUT = 5000;
    private static final int SHORT_TIMEOUT = 2000;
    private static final int LONG_TIMEOUT = 300000;
    public static final int UDP_LIVEVIEW_IMAGE_PORT = 54321;
    /**
     * Key of the result code in a reply, read by getRespByInt and getRespString.
     */
    private static final String RESP = "resp";
    // タイムゾーンを指定しないことを示す値
    public static final int NONE_RAW_OFFSET = 90000;
    public final static String LATEST_PHOTO_NAME = "latest";

    public static final String PROFILE_PHOTO_NAME = "profile";
    public static final String APP_MODE = "app_mode";
    public static final String CO = "CO";
    public static final String MDL = "MDL";
    public static final String TYP = "TYP";
    public static final String MODE = "mode";
    public static final String LATEST_JPG_NAME = "latest.jpg";
    public static final String LATEST_MOV_NAME = "latest.mov";
    public static final String FILE_LIST = "filelist";
    public static final int MAX_FRAME_RATE = 30;
    public static final String TRANSFER_TYPE = "type";
    public static final String NETAPL_STATE = "state";

    /**
     * Pool sizes follow the processor count. With 4 processors, CORE_POOL_SIZE is 5 and
     * MAXIMUM_POOL_SIZE is 9, and threads above the core count end after KEEP_ALIVE, which is one
     * second because the executor is built with TimeUnit.SECONDS.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * Names each new pool thread "AsyncTask #n". The counter starts at 1 and is shared by every
     * thread this factory creates.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Holds at most 128 waiting runnables. ThreadPoolExecutor only adds threads above the core
     * count once this queue is full, and when the queue is full and the maximum thread count is
     * reached, a new submission is refused with RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    /**
     * Static, so every CameraServiceApi instance shares it. Each instance's MySerialExecutor
     * passes its tasks in here one at a time.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    /**
     * Gives one instance a single file of commands: its non-heartbeat JSON commands run one after
     * another, while commands of different instances can still run side by side on the shared
     * pool.
     */
    private MySerialExecutor mSerialExecutor = new MySerialExecutor();
    /**
     * Never null, because the constructor rejects a null address. It goes into every URL built by
     * getUri.
     */
    private String mRemoteAddress;
    private final String mProtocol;
    private final int mPort;
    /**
     * Wall-clock milliseconds of the last counted send. It stays 0 until the first one, so
     * isNeedSendHeartbeat returns true before any command has been sent.
     */
    private long mLastSendTime;
    /**
     * Passed unchanged to every JSON and download task this instance creates.
     */
    private Network mNetwork;
    /**
     * Used only to reach getFilesDir in getTmpFileFromFileName.
     */
    private Context mContext;
    /**
     * Name of the directory under external storage that getFileFromFileName saves into.
     */
    private final String mAlbumName;
    /**
     * Passed unchanged to every JsonHttpURLConnectionTask; any locking with it happens inside that
     * class.
     */
    private Object mLock;
    /**
     * JSON command tasks that are queued or running on the serial executor. Access is guarded by
     * synchronizing on the list itself. Heartbeat tasks are never added.
     */
    private final ArrayList<JsonHttpURLConnectionTask> mTaskArray;
    /**
     * Download tasks between their pre- and post-execute hooks, guarded by synchronizing on the
     * list. Tasks started by getCamIcon and getNetAplLog skip executeDownloadTask and are never
     * added.
     */
    private final ArrayList<ImageDownloadTask> mDownloadTasks;
    //--------------------------------------------------------------------------
// 本体へリクエスト送信を行うまでの処理を実装しているクラス
// HTTPServerとの接続し、Requestを送信してリスポンスを受信する
//--------------------------------------------------------------------------
    public CameraServiceApi(String remoteAddress, int port, Network network, Context context,
                            String albumName, Object lock) {
        // ポート番号が443の場合は https を使い、それ以外のポートの場合は http を使用する。
        if (remoteAddress == null) {
            // Only the address is checked. The network, context, album name and lock are stored as
            // given.
            throw new IllegalArgumentException("RemoteAddress is null");
        }
        mRemoteAddress = remoteAddress;
        mPort = port;
        mNetwork = network;
        mContext = context;
        mAlbumName = albumName;
        mLock = lock;
        mTaskArray = new ArrayList<JsonHttpURLConnectionTask>();
        mDownloadTasks = new ArrayList<ImageDownloadTask>();
        // Fixed here from the port. mPort is final, so every request from this instance uses the
        // same scheme.
        mProtocol = isHttps() ? "https" : "http";
    }

    //method accessor
    public String getRemoteAddress() { return mRemoteAddress; }
    public int getPort() { return mPort; }
    /**
     * Also picks the heartbeat timeout: TIMEOUT over https, HEART_BEAT_TIMEOUT otherwise.
     */
    private boolean isHttps() { return (mPort == 443); }

    //--------------------------------------------------------------------------
// APIの実行を全てキャンセルする
//--------------------------------------------------------------------------
    public void cancelApi() {
        // Cancels every tracked command, whether it is still waiting in the serial queue or
        // already running, then forgets them all. A wrapper handler that later removes its task
        // from the emptied list changes nothing. Heartbeat tasks are not tracked, so they are not
        // reached here.
        synchronized (mTaskArray) {
            for (int i = 0; i < mTaskArray.size(); i++) {
                JsonHttpURLConnectionTask task = mTaskArray.get(i);
                task.cancel(true);
            }
            mTaskArray.clear();
        }
        // Ends with cancelDownload, so a full cancel also stops tracked downloads.
        cancelDownload();
    }

    //--------------------------------------------------------------------------
// ダウンロードのキャンセルを呼び出す
//--------------------------------------------------------------------------
    public void cancelDownload() {
        // Reaches only downloads registered by the pre-execute hook in executeDownloadTask. The
        // list is cleared under the same lock, so a post-execute removal that comes later finds
        // nothing to remove.
        synchronized (mDownloadTasks) {
            for (int i = 0; i < mDownloadTasks.size(); i++) {
                mDownloadTasks.get(i).cancel(true);
            }
            mDownloadTasks.clear();
        }
    }
    //--------------------------------------------------------------------------
// 「heartBeat」の呼び出しが必要か調べる
//--------------------------------------------------------------------------

    private static final int HEART_BEAT_TIMEOUT = 500;
    /**
     * Idle gap after which isNeedSendHeartbeat reports that a heartbeat is due, on the same scale
     * as System.currentTimeMillis.
     */
    private static final int HEART_TIME_SINCE_LAST_COMMAND = 1000;

    /**
     * currentTime must come from the same clock as renewLastSendDate. Example: last send at 10000
     * gives false at 10800, false at exactly 11000 because the test is strict, and true at 11001.
     * getTotal, getList and downloads do not move mLastSendTime.
     */
    public boolean isNeedSendHeartbeat(long currentTime) {
        return ((currentTime - mLastSendTime) > HEART_TIME_SINCE_LAST_COMMAND);
    }

    //--------------------------------------------------------------------------
// APIのバージョンを取得する
//--------------------------------------------------------------------------
    public void getApiVersion(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getApiVersion", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// カメラ名称を取得する
//--------------------------------------------------------------------------
    public void getCamName(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getCamName", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラアイコンを取得する
//--------------------------------------------------------------------------
    public void getCamIcon(ImageDownloadTask.CompletionHandlerWithBitmap completion) {
        // Gets the icon as a bitmap with no file. It is started directly, so it is not tracked,
        // cancelDownload cannot stop it and it does not update mLastSendTime.
        ImageDownloadTask task = new ImageDownloadTask(
                mNetwork, TIMEOUT, completion);
        task.execute(getUri("getCamIcon"));
    }

    //--------------------------------------------------------------------------
// カメラに新しい通知が存在するかチェックする
//--------------------------------------------------------------------------
    public void getPushList(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Uses the long timeout and runs on the serial executor, so while this request is waiting
        // for the camera, later non-heartbeat commands of this instance wait behind it.
        getWithCommand("getPushList", LONG_TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// アプリモードを取得する
//--------------------------------------------------------------------------

    public void getAppMode(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Short timeout, so a camera that does not answer is reported quickly.
        getWithCommand("getAppMode", SHORT_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラと接続する
//--------------------------------------------------------------------------
    public void connect(String wiFiSsid, int type, JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Both keys are always sent: "name" carries the Wi-Fi SSID argument and "port" the type
        // value.
        JSONObject parameter = new JSONObject();
        put(parameter, "name", wiFiSsid);
        put(parameter, "port", type);
        postWithCommand("connect", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// カメラと接続の切断をする
//--------------------------------------------------------------------------

    public void disconnect(Cause cause, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // cause must not be null, because its intValue is read here. Sent with the short timeout.
        put(parameter, "cause", cause.intValue());
        postWithCommand("disconnect", parameter, SHORT_TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// wifiの接続をオフにする
//--------------------------------------------------------------------------

    public void wifiOff(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Sent as a POST whose body is an empty JSONObject.
        postWithCommandNoParam("wifiOff", SHORT_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 接続相手が存在することを伝える
//--------------------------------------------------------------------------
    public void heartBeat(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // A rate of -1 leaves the "rate" key out of the request.
        heartBeat(-1, completion);
    }

    public void heartBeat(int rate, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // Any rate below zero omits the key. 0 and above are sent as given.
        if (rate >= 0) {
            put(parameter, "rate", rate);
        }
        // enqueueCommand finds "heartBeat" in the URL and runs this request on the AsyncTask pool,
        // not the serial queue, so it does not wait behind a slow command. Its timeout is 500 over
        // http and 5000 over https.
        postWithCommand("heartBeat", parameter, isHttps() ? TIMEOUT : HEART_BEAT_TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 本体のアプリモードを変更する
//--------------------------------------------------------------------------
    public void setAppMode(AppMode mode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // A null mode sends an empty object. changeAppMode builds the same body for a different
        // command.
        if (mode != null) {
            put(parameter, "app_mode", mode.getString());
        }
        postWithCommand("setAppMode", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 本体のアプリモードを変更する
//--------------------------------------------------------------------------

    public void changeAppMode(AppMode mode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (mode != null) {
            put(parameter, "app_mode", mode.getString());
        }
        postWithCommand("changeAppMode", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// パスコードを設定する
//--------------------------------------------------------------------------

    public void setWiFiPassword(String wiFiPasscode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // When the passcode is null the body is empty, and the command is still sent.
        if (wiFiPasscode != null) {
            put(parameter, "password", wiFiPasscode);
        }
        postWithCommand("setWiFiPassword", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体の日付を取得
//--------------------------------------------------------------------------
    public void getDateTime(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getDateTime", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体の日付を設定
//--------------------------------------------------------------------------
    public void setDateTime(String date, int timeZone, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // TimeZone is only sent together with a TimeStamp. Example: date given and timeZone equal
        // to NONE_RAW_OFFSET sends only TimeStamp. A null date sends an empty body, whatever
        // timeZone is.
        if (date != null) {
            put(parameter, "TimeStamp", date);
            if (timeZone != NONE_RAW_OFFSET) {
                put(parameter, "TimeZone", timeZone);
            }
        }
        postWithCommand("setDateTime", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体側の自動転送設定を取得
//--------------------------------------------------------------------------
    public void getAutoTransfer(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getAutoTransfer", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 本体側の自動転送設定を設定
//--------------------------------------------------------------------------
    public void setAutoTransfer(boolean enable, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // The flag goes to the camera as 1 or 0. setLocationSetting does the same.
        put(parameter, "enable", (enable) ? 1 : 0);
        postWithCommand("setAutoTransfer", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 本体の設定値を初期化
//--------------------------------------------------------------------------
    public void paramReset(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Starts the reset with a POST. getParamReset reads its outcome with a separate GET.
        postWithCommandNoParam("paramReset", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体の設定値を初期化した結果を取得
//--------------------------------------------------------------------------
    public void getParamReset(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getParamReset", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体のSDを初期化
//--------------------------------------------------------------------------
    public void sdFormat(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Starts the card format with a POST. getSdFormat reads its outcome with a GET.
        postWithCommandNoParam("sdFormat", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体のSDを初期化した結果を取得
//--------------------------------------------------------------------------
    public void getSdFormat(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getSdFormat", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体のファイムウェアバージョンを取得
//--------------------------------------------------------------------------
    public void getCamVersion(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getCamVersion", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の音量設定を取得
//--------------------------------------------------------------------------
    public void getVolume(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getVolume", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の音量設定を設定
//--------------------------------------------------------------------------
    public void setVolume(Volume volume, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (volume != null) {
            // A null volume leaves the "volume" key out.
            put(parameter, "volume", volume.intValue());
        }
        postWithCommand("setVolume", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の転送画像サイズ設定を取得
//--------------------------------------------------------------------------
    public void getTransferSize(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getTransferSize", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の転送画像サイズ設定を設定
//--------------------------------------------------------------------------
    public void setTransferSize(TransferSize size, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (size != null) {
            // The size goes under the key "resize".
            put(parameter, "resize", size.intValue());
        }
        postWithCommand("setTransferSize", parameter, TIMEOUT, completion);
    }


    //--------------------------------------------------------------------------
// 本体設定の無操作時間を取得
//--------------------------------------------------------------------------
    public void getSleepTime(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getSleepTime", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の無操作時間を設定
//--------------------------------------------------------------------------
    public void setSleepTime(SleepTime sleepTime, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (sleepTime != null) {
            // The sleep time goes under the key "sec".
            put(parameter, "sec", sleepTime.intValue());
        }
        postWithCommand("setSleepTime", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の位置情報設定を取得
//--------------------------------------------------------------------------
    public void getLocationSetting(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getLocationSetting", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 本体設定の位置情報設定を設定
//--------------------------------------------------------------------------
    public void setLocationSetting(boolean enable, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "enable", (enable) ? 1 : 0);
        postWithCommand("setLocationSetting", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 解析用情報を取得する
//--------------------------------------------------------------------------

    public void getAnalytics(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Sent as a POST with an empty body even though its name starts with get, as are
        // camSetting, camStatus, getContParam and getGolfParam.
        postWithCommandNoParam("getAnalytics", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// golf用のレコーディングモードの設定
//--------------------------------------------------------------------------

    public void setGolfRecMode(GolfRecMode mode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (mode != null) {
            put(parameter, "mode", mode);
        }
        // The command path is "golfRecMode", not the method name.
        postWithCommand("golfRecMode", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// ライブビューを開始する
//--------------------------------------------------------------------------

    public void startLive(int frameRate, int port, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // Each negative argument leaves its key out, so startLive(-1, -1, handler) sends an empty
        // body. Example: startLive(MAX_FRAME_RATE, UDP_LIVEVIEW_IMAGE_PORT, handler) sends rate 30
        // and port 54321.
        if (frameRate >= 0) {
            put(parameter, "rate", frameRate);
        }
        if (port >= 0) {
            put(parameter, "port", port);
        }
        postWithCommand("startLive", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// ライブビューを終了する
//--------------------------------------------------------------------------

    public void endLive(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Short timeout, like the other commands that end or cancel a session.
        postWithCommandNoParam("endLive", SHORT_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラ設定情報を取得する
//--------------------------------------------------------------------------
    public void camSetting(JsonHttpURLConnectionTask.CompletionHandler completion) {
        postWithCommandNoParam("camSetting", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラ状態情報を取得する
//--------------------------------------------------------------------------
    public void camStatus(JsonHttpURLConnectionTask.CompletionHandler completion) {
        postWithCommandNoParam("camStatus", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// ハイスピード連写時、及び、プレ流し撮り時のFPS値、撮影可能枚数、プリ撮り可能枚数を取得する
//--------------------------------------------------------------------------

    public void getContParam(JsonHttpURLConnectionTask
                                     .CompletionHandler completion) {
        postWithCommandNoParam("getContParam", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// タイムインターバル撮影設定のインターバルとパターンを取得
//--------------------------------------------------------------------------

    public void getIntervalParams(JsonHttpURLConnectionTask.CompletionHandler completion) {
        getWithCommand("getIntervalParams", TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// ゴルフ設定を取得
//--------------------------------------------------------------------------
    public void getGolfParam(JsonHttpURLConnectionTask.CompletionHandler completion) {
        postWithCommandNoParam("getGolfParam", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// カメラの撮影モードを変更する
//--------------------------------------------------------------------------

    public void camMode(int cameraMode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // The mode is sent as the raw integer given.
        put(parameter, "mode", cameraMode);
        postWithCommand("camMode", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラの記録モード変更と動画種別変更を行う
//--------------------------------------------------------------------------

    public void recMode(RecMode mode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (mode != null) {
            // The "mode" value is recModeString(). wideMode sends stringValue() under the same
            // key.
            put(parameter, "mode", mode.recModeString());
        }
        postWithCommand("recMode", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// カメラの動画画角を変更する
//--------------------------------------------------------------------------

    public void wideMode(WideMode wideMode, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        if (wideMode != null) {
            put(parameter, "mode", wideMode.stringValue());
        }
        postWithCommand("wideMode", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// シャッター押下・解放を行う
//--------------------------------------------------------------------------

    public void shutter(ShutterAction action, JsonHttpURLConnectionTask.CompletionHandler completion) {
        // -1 leaves the delay out.
        shutter(action, -1, completion);
    }

    public void shutter(ShutterAction action, int rate, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // action must not be null. The rate argument goes to the camera under the key "delay", and
        // only when it is 0 or more.
        put(parameter, "action", action.jsonValue());
        if (rate >= 0) {
            put(parameter, "delay", rate);
        }
        postWithCommand("shutter", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 動画撮影を開始する
//--------------------------------------------------------------------------

    public void startRecMovie(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // -1 leaves the delay out.
        startRecMovie(-1, completion);
    }

    public void startRecMovie(int rate, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // As with shutter, rate is sent as "delay" and only when it is not negative.
        if (rate >= 0) {
            put(parameter, "delay", rate);
        }
        postWithCommand("startRecMovie", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 動画撮影を終了する
//--------------------------------------------------------------------------

    public void endRecMovie(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Sends no cause. The overload below sends the given integer as "cause".
        postWithCommandNoParam("endRecMovie", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 動画撮影を終了する
//--------------------------------------------------------------------------

    public void endRecMovie(int cause, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "cause", cause);
        postWithCommand("endRecMovie", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// フォーカスを合わせる
//--------------------------------------------------------------------------

    public void focus(int x, int y, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // The coordinates are sent unchanged as "xpos" and "ypos".
        put(parameter, "xpos", x);
        put(parameter, "ypos", y);
        postWithCommand("focus", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// ズームをかける
//--------------------------------------------------------------------------

    public void zoom(int distance, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // The distance argument is sent under the key "speed".
        put(parameter, "speed", distance);
        postWithCommand("zoom", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// セルフタイマーを設定する
//--------------------------------------------------------------------------

    public void timer(SelfTimer selfTimer, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // selfTimer must not be null, because its jsonValue is read.
        put(parameter, "delay", selfTimer.jsonValue());
        postWithCommand("timer", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// フラッシュ設定を変更する
//--------------------------------------------------------------------------

    public void flash(boolean isEnable, JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Maps true to 1 and false to 0 and delegates. The int overload sends any integer as
        // given.
        flash((isEnable ? 1 : 0), completion);
    }

    public void flash(int flash, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "flash", flash);
        postWithCommand("flash", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// ハイスピード連写時、及び、プレ流し撮り時のFPS値、撮影可能枚数、プリ撮り可能枚数を設定する。
//--------------------------------------------------------------------------

    public void contParam(ContParam.HighSpeedCsFps fps, ContParam.MaxCsShots max, ContParam.PreRecordCsShots past, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // All three values must be non-null, because each jsonValue is read with no check.
        put(parameter, "fps", fps.jsonValue());
        put(parameter, "max", max.jsonValue());
        put(parameter, "past", past.jsonValue());
        postWithCommand("contParam", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// タイムインターバル撮影設定のインターバルとパターンを設定
//--------------------------------------------------------------------------

    public void setIntervalParams(int inter, int pattern, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // Both values are sent as given, under "interval" and "pattern".
        put(parameter, "interval", inter);
        put(parameter, "pattern", pattern);
        postWithCommand("setIntervalParams", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// ゴルフ設定のlefty, guide, mirror, trimを設定
//--------------------------------------------------------------------------
    public void golfParam(Lefty lefty, Guide guide, Mirror mirror, Trim trim, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // All four must be non-null. Each is sent as its intValue.
        put(parameter, "lefty", lefty.intValue());
        put(parameter, "guide", guide.intValue());
        put(parameter, "mirror", mirror.intValue());
        put(parameter, "trim", trim.intValue());
        postWithCommand("golfParam", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// カメラ特有のパラメータ値(param_id)を取得する
//--------------------------------------------------------------------------
    public void getParam(ParamId paramId, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // A POST carrying only the id. setParam adds "param_val" next to it.
        put(parameter, "param_id", paramId.intValue());
        postWithCommand("getParam", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// カメラ特有のパラメータ値(param_id)にパラメータ値(param_val)を設定する。
//--------------------------------------------------------------------------
    public void setParam(ParamId paramId, int value, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "param_id", paramId.intValue());
        put(parameter, "param_val", value);
        postWithCommand("setParam", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 通知されたファイルの転送を終了する
//--------------------------------------------------------------------------
    public void endPush(Cause cause, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // cause must not be null. Short timeout.
        put(parameter, "cause", cause.intValue());
        postWithCommand("endPush", parameter, SHORT_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 通知の待機を要求する
//--------------------------------------------------------------------------
    public void waitPush(JsonHttpURLConnectionTask.CompletionHandler completion) {
        postWithCommandNoParam("waitPush", TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// 処理の進行状況を通知する
//--------------------------------------------------------------------------
    public void progressPush(ProgressPushType progressPushType, String uid, long size,
                             JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        // type and size are always sent and name only when uid is not null. The long timeout
        // applies on the serial queue, so this request can hold back later commands of this
        // instance for that long.
        put(parameter, "type", progressPushType.getNumber());
        if (uid != null) {
            put(parameter, "name", uid);
        }
        put(parameter, "size", size);
        postWithCommand("progressPush", parameter, LONG_TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// サムネイル画像を取得する
//--------------------------------------------------------------------------

    public void getThumbnail(String uid, ImageDownloadTask.CompletionHandlerWithFile completion) {
        // Saves to a temporary file named after the last part of uid, in a "getThumbnail" folder
        // of the app's files directory. getPreview uses a "getPreview" folder. The same uid always
        // maps to the same path.
        downloadWithCommand("getThumbnail", true, uid, LONG_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// プレビュー画像を取得する
//--------------------------------------------------------------------------

    public void getPreview(String uid, ImageDownloadTask.CompletionHandlerWithFile completion) {
        downloadWithCommand("getPreview", true, uid, LONG_TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// 画像を取得する
//--------------------------------------------------------------------------

    public void getImage(String uid, ImageDownloadTask.CompletionHandlerWithFile completion) {
        // Saves directly under the album directory. getFileFromFileName creates an empty file
        // there first, so a second image with the same name gets a numbered name and does not
        // collide.
        downloadWithCommand("getImage", false, uid, LONG_TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// アルバムから画像を削除する
//--------------------------------------------------------------------------

    public void deleteImage(String uid, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "file", uid);
        postWithCommand("deleteImage", parameter, TIMEOUT, completion);
    }
    //--------------------------------------------------------------------------
// アルバム内の画像の保護状態を切り替える
//--------------------------------------------------------------------------

    public void protectImage(String uid, boolean protect, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JSONObject parameter = new JSONObject();
        put(parameter, "file", uid);
        put(parameter, "protect", (protect ? 1 : 0));
        postWithCommand("protectImage", parameter, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// ファイル数を取得する
//--------------------------------------------------------------------------
    public void getTotal(JsonHttpURLConnectionTask.CompletionHandler completion) {
        // With no parameters the URL has no query string.
        getTotal(null, completion);
    }

    public void getTotal(HashMap<String, String> parameters, JsonHttpURLConnectionTask.CompletionHandler completion) {
        // enqueueCommand does not refresh mLastSendTime for getTotal or getList, so a run of list
        // queries alone still lets a heartbeat come due.
        getWithCommand("getTotal", parameters, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// ファイルの一覧を取得する
//--------------------------------------------------------------------------
    public void getList(HashMap<String, String> params, JsonHttpURLConnectionTask.CompletionHandler completion) {
        // The map's entries become the query string, each value URL-encoded.
        getWithCommand("getList", params, TIMEOUT, completion);
    }

    //--------------------------------------------------------------------------
// NetApplログファイルを取得する
//--------------------------------------------------------------------------
    public void getNetAplLog(String uid, ImageDownloadTask.CompletionHandlerWithFile completion) {
        // keepName is true, so getFileFromFileName returns in its keepName branch before the
        // category is used, and the log file lands directly in the album directory. uid only names
        // the file; the URL carries no query. The task is not tracked.
        ImageDownloadTask task = new ImageDownloadTask(
                getFileFromFileName("getNetAplLog", uid, null, true), mNetwork, LONG_TIMEOUT,
                completion);
        task.execute(getUri("getNetAplLog"));
    }

    private void getWithCommand(String command, int timeout,
                                JsonHttpURLConnectionTask.CompletionHandler completion) {
        // A GET with no query string.
        getWithCommand(command, null, timeout, completion);
    }

    //--------------------------------------------------------------------------
// JSON形式でカメラにコマンドを送信する
//--------------------------------------------------------------------------
    private void postWithCommandNoParam(String command, int timeout,
                                        JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Gives commands with no arguments an empty JSONObject as their body.
        postWithCommand(command, new JSONObject(), timeout, completion);
    }

    private void getWithCommand(String command, HashMap<String, String> parameters,
                                int timeout, JsonHttpURLConnectionTask.CompletionHandler completion) {
        JsonHttpURLConnectionTask task = null;
        String url = null;

        // build task & url
        task = new JsonHttpURLConnectionTask(null, mNetwork, timeout, mLock, null);
        // The query is added only for a non-empty map. Example: {"file": "a b.jpg"} gives
        // .../camlink/getTotal?file=a+b.jpg, because URLEncoder turns the space into a plus sign.
        if (parameters != null && !parameters.isEmpty()) {
            url = getUri(command) + "?" + queryStringFromDictionary(parameters);
        } else {
            url = getUri(command);
        }

        // execute task
        enqueueCommand(task, url, completion);
    }

    private void postWithCommand(String command, JSONObject parameter,
                                 int timeout, JsonHttpURLConnectionTask.CompletionHandler
                                         completion) {
        JsonHttpURLConnectionTask task = null;
        String url = null;

        // build task & url
        task = new JsonHttpURLConnectionTask(parameter, mNetwork, timeout, mLock, null);
        url = getUri(command);

        // execute task
        enqueueCommand(task, url, completion);
    }

    //--------------------------------------------------------------------------
// 実行タスクキューにタスクを登録し、登録したタスクを実行する
//--------------------------------------------------------------------------
    private void enqueueCommand(JsonHttpURLConnectionTask task, String url,
                                JsonHttpURLConnectionTask.CompletionHandler completion) {
        // Returns without sending and without touching the timestamp when there is no task.
        if (task == null) {
            return;
        }
        // Matches on a substring of the whole URL, query included. Every other command, heartBeat
        // among them, records the current time here.
        if (!url.contains("getTotal") && !url.contains("getList")) {
            renewLastSendDate();
        }
        // Heartbeats run right away on AsyncTask's shared pool. The caller's handler is set
        // directly, with no wrapper and no entry in mTaskArray.
        if (url.contains("heartBeat")) {
            task.setCompletionHandler(completion);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            // Added before execution, so cancelApi can reach the task while it still waits in the
            // serial queue.
            synchronized (mTaskArray) {
                mTaskArray.add(task);
            }

            // Keeps the caller's pre-execute decision: the wrapper below forwards isExecute to the
            // caller's handler and adds removal from mTaskArray after the response.
            if (completion != null && (completion instanceof JsonHttpURLConnectionTask
                    .CompletionHandlerWithPreExecute)) {
                final JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute theHandler =
                        (JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute) completion;
                task.setCompletionHandler(new JsonHttpURLConnectionTask.CompletionHandlerWithPreExecute() {
                    public boolean isExecute(JsonHttpURLConnectionTask task) {
                        if (theHandler != null) {
                            return theHandler.isExecute(task);
                        }
                        return true;
                    }

                    // Runs the caller's handler first, then removes the task from mTaskArray under
                    // the list's lock.
                    public void onResponse(HttpURLConnectionResponse response,
                                           JSONObject data, Exception e) {
                        if (completion != null) {
                            completion.onResponse(response, data, e);
                        }
                        synchronized (mTaskArray) {
                            mTaskArray.remove(task);
                        }
                    }
                });
            } else {
                // Wraps even a null handler, so a finished task always leaves mTaskArray.
                task.setCompletionHandler(new JsonHttpURLConnectionTask.CompletionHandler() {
                    public void onResponse(HttpURLConnectionResponse response,
                                           JSONObject data, Exception e) {
                        if (completion != null) {
                            completion.onResponse(response, data, e);
                        }
                        synchronized (mTaskArray) {
                            mTaskArray.remove(task);
                        }
                    }
                });
            }

            executeTask(task, url);
        }
    }

    private void executeTask(JsonHttpURLConnectionTask task, String url) {
        // Every tracked command goes through this instance's serial executor, so at most one runs
        // at a time and they start in the order they were queued.
        task.executeOnExecutor(mSerialExecutor, url);
    }

    //--------------------------------------------------------------------------
// ImageDownloadTaskにコマンドを登録しカメラからダウンロードを行う
//--------------------------------------------------------------------------
    private void downloadWithCommand(String command, boolean isTmp, String uid, int timeout,
                                     ImageDownloadTask.CompletionHandlerWithFile completion) {
        File file;
        if (isTmp) {
            // isTmp chooses between the app's files directory (thumbnails and previews) and the
            // album directory with a reserved unique name (full images).
            file = getTmpFileFromFileName(command, uid);
        } else {
            // No category and no postfix. keepName creates the file, so its name is taken as soon
            // as this returns.
            file = getFileFromFileName(null, uid, null, true);
        }

        ImageDownloadTask task = new ImageDownloadTask(file, mNetwork, timeout, completion);
        executeDownloadTask(task, uid, command);
    }

    private void downloadWithCommand(String command, String uid, int timeout,
                                     ImageDownloadTask.CompletionHandlerWithBitmap completion) {
        // Delivers a bitmap and not a file. It still goes through executeDownloadTask, so it is
        // tracked and can be cancelled.
        ImageDownloadTask task = new ImageDownloadTask(mNetwork, timeout, completion);
        executeDownloadTask(task, uid, command);
    }

    private void executeDownloadTask(final ImageDownloadTask task, String uid, String command) {
        if (task != null) {
            // uid goes into the "file" query value. Example: "DCIM/IMG_0001.JPG" gives
            // ?file=DCIM%2FIMG_0001.JPG, since URLEncoder encodes the slash.
            String url = getUri(command);
            if (uid != null) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("file", uid);
                url += "?" + queryStringFromDictionary(parameters);
            }
            // Tracking follows the hooks: a task joins mDownloadTasks when its pre-execute hook
            // runs and leaves it in its post-execute hook, so cancelDownload only sees downloads
            // that have started and not yet finished.
            task.setPreAndPostExecuteHandler(new ImageDownloadTask.PreAndPostExecuteHandler() {
                @Override
                public void onPreExecute(ImageDownloadTask downloadTask) {
                    synchronized (mDownloadTasks) {
                        mDownloadTasks.add(task);
                    }
                }
                @Override
                public void onPostExecute(ImageDownloadTask downloadTask) {
                    synchronized (mDownloadTasks) {
                        mDownloadTasks.remove(task);
                    }
                }
            });
            // Started with the task's own execute, not mSerialExecutor, so downloads do not queue
            // behind this instance's JSON commands and do not update mLastSendTime.
            task.execute(url);
        }
    }

    //--------------------------------------------------------------------------
// 呼び出し毎に現在の時間を取得する
//--------------------------------------------------------------------------
    private void renewLastSendDate() {
        // Wall-clock milliseconds, compared by isNeedSendHeartbeat with the time its caller passes
        // in.
        mLastSendTime = System.currentTimeMillis();
    }

    //--------------------------------------------------------------------------
// 外部ストレージのアルバムディレクトリ以下に保存先ファイルを決める
// 同名のファイルが既にある場合は連番を付けて重複を避ける
//--------------------------------------------------------------------------
    private File getFileFromFileName(String category, String uid, String postfix,
                                     boolean keepName) {
        // Returns null when uid is null, when external storage is not mounted, when a directory
        // cannot be created, or when a candidate resolves outside the album directory. With
        // keepName the chosen file is created empty to reserve its name. Otherwise the result is
        // only a name that was free when it was checked, and two calls made before either file is
        // written can return the same path.
        if (uid != null) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File baseDir = null;
                File albumDir = new File(Environment.getExternalStorageDirectory(),
                        mAlbumName);
                // mkdirs is true when it created the directory and isDirectory is true when it
                // already existed. Either way the directory can be used.
                if (albumDir.mkdirs() || albumDir.isDirectory()) {
                    baseDir = albumDir;
                } else {
                    return null;
                }

                // uid is read as a relative path. Its parent parts become subfolders in the
                // non-keepName branch and are dropped in the keepName branch.
                File uidFile = new File(uid);
                // アルバムディレクトリ直下にファイル名のみで保存する
                if (keepName) {
                    // Keeps only the last name part, so "DCIM/IMG_0001.JPG" is saved as
                    // IMG_0001.JPG directly in the album directory.
                    File nameFile = new File(uidFile.getName());
                    int count = 0;
                    // Numbering example: if IMG_0001.JPG exists the next try is "IMG_0001 1.JPG",
                    // then "IMG_0001 2.JPG", and so on. When FileUtil reports no extension, no dot
                    // is added.
                    String base = FileUtil.stringByDeletingPathExtension(nameFile);
                    String ext = FileUtil.pathExtension(nameFile);
                    String fileName = base;
                    if (ext != null) {
                        fileName += '.' + ext;
                    }
                    while (true) {
                        File resultFile = new File(baseDir, fileName);
                        // Each candidate is checked after canonical resolution. A uid of ".."
                        // keeps the name "..", which resolves to the album's parent, so null is
                        // returned.
                        if (!isInsideDirectory(albumDir, resultFile)) {
                            return null;
                        }
                        try {
                            // createNewFile only succeeds when the name is free, so this check
                            // also reserves the name. A false result moves on to the next number.
                            if (resultFile.createNewFile()) {
                                return resultFile;
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Exception caught in createNewFile", e);
                            return null;
                        }
                        count++;
                        fileName = base + " " + count;
                        if (ext != null) {
                            fileName += '.' + ext;
                        }
                    }
                }
                // Optional category folder under the album. It is created at once and its failure
                // returns null.
                if (category != null) {
                    File dir = new File(baseDir, category);
                    if (dir.mkdirs() || dir.isDirectory()) {
                        baseDir = dir;
                    } else {
                        return null;
                    }
                }
                // The uid's own parent path is kept under the category. Example: category "x" and
                // uid "a/b.jpg" give album/x/a/b.jpg.
                if (uidFile.getParent() != null) {
                    File dir = new File(baseDir, uidFile.getParent());
                    baseDir = dir;
                }

                // Only the last name part of postfix is used, as one more folder level.
                if (postfix != null) {
                    File postfixFile = new File(postfix);
                    File dir = new File(baseDir, postfixFile.getName());
                    baseDir = dir;
                }
                // Checked before mkdirs, so a uid such as "../../x.jpg" can never create folders
                // outside the album.
                if (!isInsideDirectory(albumDir, baseDir)) {
                    return null;
                }
                // mkdirs creates every missing level, such as both x and a in the example above.
                if (baseDir.mkdirs() || baseDir.isDirectory()) {
                    int count = 0;
                    String base = FileUtil.stringByDeletingPathExtension(uidFile);
                    String ext = FileUtil.pathExtension(uidFile);
                    String fileName = base;
                    // Numbering follows the same pattern as the keepName branch, but only tests
                    // whether a file exists and creates nothing.
                    if (ext != null)
                        fileName += '.' + ext;
                    while (true) {
                        File resultFile = new File(baseDir, fileName);
                        if (!isInsideDirectory(albumDir, resultFile)) {
                            return null;
                        }
                        if (!resultFile.exists()) {
                            return resultFile;
                        }
                        count++;
                        fileName = base + " " + count;
                        if (ext != null)
                            fileName += '.' + ext;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The separator is appended so that a sibling
     * such as /album2 does not count as inside /album. The directory itself counts as inside. An
     * IOException counts as outside, so callers return null.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "Exception caught in getCanonicalPath", e);
            return false;
        }
    }

    private File getTmpFileFromFileName(String category, String uid) {
        if (uid != null) {
            {
                // mContext must not be null here. The result is <files dir>/<category>/<last name
                // part of uid>, with no numbering, and the file itself is not created.
                File base = mContext.getFilesDir();
                File dir = new File(base, category);
                if (dir.mkdirs() || dir.isDirectory()) {
                    return new File(dir, new File(uid).getName());
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------
// 引数からURLを生成する
//--------------------------------------------------------------------------
    private String getUri(String command) {
        return mProtocol + "://" + mRemoteAddress + ":" + mPort + "/camlink/" + command;
    }

    //--------------------------------------------------------------------------
// 引数からクエリ文字列を生成する
//--------------------------------------------------------------------------
    private String queryStringFromDictionary(HashMap<String, String> dic) {
        // Returns null for a null or empty map. Both callers only build a query for a non-empty
        // map. Pairs follow HashMap iteration order, not insertion order.
        if (dic != null && !dic.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = dic.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Puts '&' only between pairs, never before the first.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                // Keys are appended as given and only values are URL-encoded.
                builder.append(key);
                builder.append('=');
                try {
                    builder.append(URLEncoder.encode(dic.get(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Exception caught in URLEncoder.encode", e);
                }
            }
            return builder.toString();
        }
        return null;
    }

    //--------------------------------------------------------------------------
// 登録されたタスクを1つずつ順番にスレッドプールで実行するExecutor
//--------------------------------------------------------------------------
    private static class MySerialExecutor implements Executor {
        /**
         * mTasks holds wrapped runnables in FIFO order. mActive is the one handed to the pool and
         * is null when nothing is running.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        Runnable mActive;

        /**
         * Wraps each runnable so that when it ends, even by an exception, the next one is started.
         * Trace: A arrives while idle and runs at once; B arrives while A runs and waits; A's
         * finally block calls scheduleNext, which starts B.
         */
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized with execute on the same instance. When the queue is empty it leaves
         * mActive null, so the next execute starts its task right away.
         */
        protected synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }


    //--------------------------------------------------------------------------
// JSONから[resp]の結果を取得
//--------------------------------------------------------------------------
    static public boolean isRespOK(JSONObject parameter) throws Exception {
        // Throws when the reply has no "resp" integer, because getInt fails then. Success is
        // decided by Resp.
        return getResp(parameter).isSuccess();
    }

    static public Resp getResp(JSONObject parameter) throws Exception {
        return Resp.fromInt(getRespByInt(parameter));
    }

    static public int getRespByInt(JSONObject parameter) throws Exception {
        // JSONObject.getInt throws JSONException when the key is missing or the value cannot be
        // read as a number.
        return parameter.getInt(RESP);
    }

    static public String getRespString(JSONObject parameter) throws Exception {
        return parameter.getString(RESP);
    }

    /**
     * Any exception from put is logged and null returned. Callers ignore the result, so a value
     * that fails is simply missing from the body and the request is sent anyway.
     */
    static private <T> JSONObject put(JSONObject json, String key, T value) {
        try {
            return json.put(key, value);
        } catch (Exception e) {
            Log.e(TAG, "JSONObject.put failed. " + e);
        }
        return null;
    }
}
