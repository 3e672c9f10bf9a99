/*
 * Runs one golf-swing measurement session with a Bluetooth LE motion sensor and shows the scored
 * result in a tabbed pager. Commands go out through mApp.writeMTGolfControlPoint, and their
 * acknowledgements and events come back as local broadcasts that MTGolfServiceReceiver turns into
 * steps of a flag-driven state machine. In one-shot mode the chain is: start one-shot (command 2),
 * address detected, analysis finished, five-point waist data request (command 4, value 0), swing
 * data request (command 4, value 1), then the swing chunks. After the last chunk, exportMTFiles
 * rebuilds the bytes on a worker thread, writes BVH, sync and relation files, and posts the
 * computed parameters to the UI.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import ca.com.quaneza.BVHManager;
import ca.com.quaneza.BvhResult;
import ca.com.quaneza.GolfSwingParam;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.app.PeripheralInfo;
import jp.co.dradania.exilimconnectnext.ble.mt.MTDecoder;
import jp.co.dradania.exilimconnectnext.ble.mt.WaistAngleData;
import jp.co.dradania.exilimconnectnext.dto.RelationData;
import jp.co.dradania.exilimconnectnext.dto.SyncData;
import jp.co.dradania.exilimconnectnext.exilim_analyzer.ExilimAnaLyzerLauncher;
import jp.co.dradania.exilimconnectnext.golf.MTGolfConstant;
import jp.co.dradania.exilimconnectnext.golf.model.GolfResult;
import jp.co.dradania.exilimconnectnext.golf.model.MTGolfFragmentPagerAdapter;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTAnalysisHudFragment;
import jp.co.dradania.exilimconnectnext.mt.MTRemoteCaptureProvider;
import jp.co.dradania.exilimconnectnext.mt.SwingDataProvider;
import jp.co.dradania.exilimconnectnext.ui.CalibrationInfomationActivity;
import jp.co.dradania.exilimconnectnext.ui.ChooseMtModeActivity;
import jp.co.dradania.exilimconnectnext.ui.MTCommonActivity;
import jp.co.dradania.exilimconnectnext.ui.MTRemoteCaptureActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.util.AlertDialogFragment;
import jp.co.dradania.exilimconnectnext.util.AlertUtil;
import jp.co.dradania.exilimconnectnext.util.HandlerUtil;
import jp.co.dradania.exilimconnectnext.util.ThreadUtil;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Acts as the click listener for the four buttons in VIEW_IDS. The mode byte mSwitchMode and the
 * application object mApp are inherited from MTCommonActivity. The code here sets mSwitchMode to 1
 * for real-time mode and to 7 for one-shot mode.
 */
public class MTMeasureActivity extends MTCommonActivity implements View.OnClickListener {

    private static final String TAG = "MTMeasureActivity";
    /**
     * Request code used by showMeasureSetting; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_SETTING = 1;
    /**
     * Intent extra key that passes the current mode to the settings, calibration and
     * remote-capture activities.
     */
    public static final String EXTRA_SWITCH_MODE = "SWITCH_MODE";

    /**
     * Output folder under the external storage root for the exported files. exportMTFiles creates
     * it on demand before the first write.
     */
    private static final String DIR_PATH = Environment .getExternalStorageDirectory().getAbsolutePath()
            + "/EXILIM Connect for GOLF";
    /**
     * Used only inside the UI-thread runnable of setupGolfSwingParam, to stamp the result time on
     * the date label in the device's default locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy.MM.dd HH:mm", Locale.getDefault());
    /**
     * Read by onPrepareOptionsMenu. Written only through updateSettingButton, which then calls
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    private boolean mIsEnabledSettingButton;
    private boolean mIsVisibleSettingButton;
    /**
     * Set when an address-detected event arrives and cleared when the analysis finishes, aborts or
     * times out. While true, updateSettingButton and updateAnalyzerOrAlbumButton disable their
     * controls.
     */
    private boolean mIsAddressDetected;
    /**
     * Set by startMt and cleared by stopMt or by a successful command-1 acknowledgement. While
     * true, it also disables the settings and analyzer controls.
     */
    private boolean mIsChangingMtMode;
    /**
     * Set when the last swing chunk has been stored. The exportMTFiles worker checks it before
     * querying the provider, and requestSwingData clears it.
     */
    private boolean mIsInsertedSwingData;
    /**
     * Holds the outcome of the latest command-4 acknowledgement. requestSwingData resets it to
     * false.
     */
    private boolean mIsSwingDataTransferRequestSucceed;
    /**
     * True from a successful command-4 acknowledgement until the last swing chunk arrives or a
     * cancel is acknowledged. While true, startOneshot and stopOneShot send nothing, and
     * cancelSwingDataRequest does send.
     */
    private boolean mIsStartTransferSwingData;
    /**
     * Set by startMt and cleared by stopMt. The command-1 acknowledgement acts on mode 1 or 7 only
     * while this is true, so the acknowledgement of stopMt's write falls through to the plain
     * error check.
     */
    private boolean mIsStartMt;

    /**
     * Each of these views gets this activity as its click listener in onCreate. onClick then
     * dispatches on the same ids.
     */
    final int[] VIEW_IDS = {
            R.id.buttonRealTime,//リアルタイムモード開始
            R.id.buttonOneShot,//ワンショットモード開始
            R.id.buttonAnalyzer,//ＤＳＰ解析＆カメラに切替
            R.id.buttonLookIn,//画像閲覧(スマートフォンビューアー)に切替
    };
    /**
     * Hidden in onCreate and made visible with the address prompt once a one-shot has started.
     */
    private TextView mMtStatusMessageTextView;
    /**
     * Set by a successful command-2 acknowledgement. Cleared by the command-3 acknowledgement and
     * by the analysis-finished, aborted and timeout events. stopOneShot writes only while this is
     * true.
     */
    private boolean mIsStartOneshot;
    /**
     * Checked on an address-detected event: while true, the HUD is neither shown nor flagged. Both
     * initMTFlags and the command-2 acknowledgement reset it to false.
     */
    private boolean mIsStopOneshot;
    /**
     * Set by a successful command-3 acknowledgement. It decides how the abort event (event 5,
     * response 4) restarts the one-shot, and that branch clears it again.
     */
    private boolean mIsCancelOneshot;
    /**
     * When true, onPause may finish this activity and mark the application finish state. It is
     * cleared before opening settings or calibration, and set again in onResume and onBackPressed.
     */
    protected boolean mNeedDisconnect = true;
    /**
     * Non-null exactly while the HUD is shown, because showAnalysisHud and dismissAnalysisHud keep
     * it that way. isShowAnalysisHud relies on this.
     */
    private MTAnalysisHudFragment mMtAnalysisHudFragment;
    /**
     * Total swing byte count, taken from the chunk whose flag carries a length. exportMTFiles
     * compares the reassembled size against it.
     */
    private long mSwingDataLength;
    /**
     * Milliseconds since the epoch, stamped by requestSwingData. It keys the stored swing rows,
     * and it supplies the timestamp in the exported file names.
     */
    private Long mSwingDataTransferReqTime;
    /**
     * True from startOneshot's write until the command-2 acknowledgement. The export worker checks
     * it so it does not send a second start while one is pending.
     */
    private boolean mIsWaitingForResponseForStartOneshot;
    /**
     * Set by cancelSwingDataRequest so that swing chunks still arriving are dropped. Cleared again
     * by startOneshot.
     */
    private boolean mIsCancelSwingDataTransferRequestSucceed;
    /**
     * Unlike mSwingDataTransferReqTime, this is in seconds: currentTimeMillis()/1000, so
     * 1234567890123 ms becomes 1234567890. It keys the stored waist rows.
     */
    private Long mFivePointDataTransferReqTime;
    /**
     * Copy of mSwingDataLength as an int, used as the HUD progress maximum.
     */
    private int mSwingDataTotalSize;
    /**
     * Running byte count of received chunks since the length-carrying chunk; it drives the HUD
     * progress.
     */
    private int mSwingDataReceiveSize;
    private MTGolfFragmentPagerAdapter mMtGolfFragmentPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Created once in onCreate, but registered only between onResume and onPause.
     */
    private BroadcastReceiver mMTGolfServiceReceiver;
    /**
     * Bound to the main looper so the export worker thread can post HUD and result updates.
     */
    private Handler mUiHandler;

    /**
     * Protected so a subclass can supply another layout. onCreate inflates whatever this returns,
     * and that layout must contain every view id looked up here.
     */
    protected int getLayoutResID() {
        return R.layout.activity_mt_measure;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResID());
        Log.i(TAG, "onCreate savedInstanceState " + savedInstanceState);
        // The back button of updateActionBar lives in this custom view.
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The mask covers custom, home and title, but only custom is set. So the action bar
            // shows just the custom layout, without icon or title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(R.layout.actionbar_mt_measure);
        }

        mMTGolfServiceReceiver = new MTGolfServiceReceiver();
        final byte switchMode = mSwitchMode;

        // Each id must exist in the layout from getLayoutResID; a missing view would make
        // findViewById return null here.
        for (final int id : VIEW_IDS) {
            this.findViewById(id).setOnClickListener(this);
        }

        mApp.getOperationHistoryMgr().addOperationHistory("LiveView");
        mMtGolfFragmentPagerAdapter = new MTGolfFragmentPagerAdapter(
                getSupportFragmentManager(), this);
        mViewPager = (ViewPager) this.findViewById(R.id.view_pager_golf_result);
        mViewPager.setAdapter(mMtGolfFragmentPagerAdapter);

        // Restores the result page last chosen, as saved in preferences.
        mViewPager.setCurrentItem(AppPreferences.getMeasureSelectedDisplay(this));
        mTabLayout = (TabLayout) this.findViewById(R.id.tab_layout);
        // Creates one tab per pager page and keeps tab and page selection in step.
        mTabLayout.setupWithViewPager(mViewPager);

        mMtStatusMessageTextView = (TextView) this.findViewById(R.id.mtStatusMessageTextView);
        mMtStatusMessageTextView.setVisibility(View.INVISIBLE);

        // The handler must use the main looper because exportMTFiles runs on a plain thread that
        // has none.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy(" + this.getClass().getSimpleName() + ")");
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // An earlier onPause may have posted a finish and set this app-wide flag. Any restart of
        // this screen then closes immediately.
        if(mApp.getMTFinishState()) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume(" + this.getClass().getSimpleName() + ")");
        // Each resume starts a fresh session that ends with this activity on pause, unless
        // settings or calibration is opened before then.
        mNeedDisconnect = true;
        // Subscribes to five sensor broadcast actions through LocalBroadcastManager, so only
        // broadcasts sent inside this process reach the receiver.
        IntentFilter mMTServiceFilter = new IntentFilter("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT");
        mMTServiceFilter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT");
        mMTServiceFilter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA");
        mMTServiceFilter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA");
        mMTServiceFilter.addAction("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMTGolfServiceReceiver, mMTServiceFilter);

        // Mode 1 reports one analytics screen name; every other mode reports the second.
        if (mSwitchMode == 1) {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_2);
        } else {
            GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_m01_1);
        }

        ((TextView) findViewById(R.id.text_view_club_type)).setText(AppPreferences.getMeasureSelectClubType(this).getString(this));

        // タグ
        final String tag = AppPreferences.getMeasureSelectTag(this);
        // With an empty tag, both the tag text and its divider are hidden. Otherwise both are
        // shown with the tag.
        if (tag.isEmpty()) {
            findViewById(R.id.text_view_tag_divider).setVisibility(View.GONE);
            findViewById(R.id.text_view_tag).setVisibility(View.GONE);
        } else {
            findViewById(R.id.text_view_tag_divider).setVisibility(View.VISIBLE);
            final TextView tagView = (TextView) findViewById(R.id.text_view_tag);
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(tag);
        }

        // Flags are cleared before startMt so that state left from a previous session cannot block
        // startOneshot. This matters most for mIsStartTransferSwingData.
        initMTFlags();

        // Writes command 1 with the current mode. The acknowledgement then drives the rest of the
        // session through MTGolfServiceReceiver.
        startMt();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause(" + this.getClass().getSimpleName() + "): mNeedDisconnect=" + mNeedDisconnect);

        // Location updates continue only while a camera is paired.
        if (!mApp.hasPairingCamera()) {
            mApp.getLocationUpdater().stop();
        }

        // Unregistered before the stop commands go out, so their acknowledgements are not handled
        // by this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMTGolfServiceReceiver);

        // The finish is posted to the main looper rather than called directly, so this onPause
        // completes first. The app-wide finish flag makes a later onRestart close this screen too.
        if (mApp.isReturnToTopWhenPause() && mNeedDisconnect) {
            HandlerUtil.postOnMainLooper(new Runnable() {
                @Override
                public void run() {
                    MTMeasureActivity.this.finish();
                    mApp.setMTFinishState(true);
                }
            });
        }

        // stopOneShot sends command 3 only when a one-shot is active and no transfer is running.
        // stopMt then always writes command 1 with mode 0.
        stopOneShot();
        stopMt();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        // Back navigation always ends the session on pause, even after a settings round trip
        // cleared the flag.
        mNeedDisconnect = true;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_measure, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingButton = menu.findItem(R.id.setting);
        // The menu resource may lack the setting item, so the null check keeps the rest of the
        // menu working.
        if (settingButton != null) {
            settingButton.setEnabled(mIsEnabledSettingButton);
            settingButton.setVisible(mIsVisibleSettingButton);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setting:
                showMeasureSetting();
                return true;
            case R.id.calibration:
                // Cleared so that onPause does not finish this activity while calibration is on
                // top. The calibration status value 4 is stored before it opens.
                mNeedDisconnect = false;
                AppPreferences.setCalibrationStatus(4, MTMeasureActivity.this);
                Intent intent = new Intent(MTMeasureActivity.this, CalibrationInfomationActivity.class);
                intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        // Runs for any result code from settings. It re-sends the stored handedness in the sensor
        // configuration, then blocks the main thread for 500 ms.
        if (requestCode == REQUEST_CODE_SETTING) {
            final boolean lefty = AppPreferences.getLefty(this);
            mApp.writeMTGolfConfiguration(getAddress(), lefty, 200L);
            ThreadUtil.sleep(500L);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRealTime://リアルタイムモード開始
            {
                // Switching to real-time mode: a running transfer is cancelled and the mode
                // stopped. startMt then runs 500 ms later, so the stop write is issued well ahead
                // of the new start.
                mSwitchMode = 1;
                cancelSwingDataRequest();
                stopMt();
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        startMt();
                    }
                }, 500L);
            }
            break;
            case R.id.buttonOneShot://ワンショットモード開始
            {
                // Switching to one-shot mode: after stopping, the saved WLAN credentials are
                // written, and the restart is delayed 500 ms like the real-time path.
                mSwitchMode = 7;
                stopMt();
                writeSsidAndPassword();
                HandlerUtil.postOnMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        startMt();
                    }
                }, 500L);
            }
            break;
            case R.id.buttonAnalyzer://ＤＳＰ解析＆カメラに切替
                ExilimAnaLyzerLauncher.launch(this, null);
                break;
            case R.id.buttonLookIn://画像閲覧(スマートフォンビューアー)に切替
                // Calls changeAppModeAfterEndLive, whose body is empty.
                changeAppModeAfterEndLive();
                break;
            default:
                Log.w(TAG, "Click from unknow view: " + v);
                break;
        }
    }

    private void changeAppModeAfterEndLive() {
    }

    /**
     * Reassembles the stored swing chunks and writes the export files on a new thread. The
     * parameter shadows the field of the same name, so the worker uses the request time captured
     * when it was called. If mIsInsertedSwingData is false it only logs. For example, chunks of
     * 100, 100 and 40 bytes with mSwingDataLength 240 lead to export and scoring. A total of 230
     * shows a length error instead.
     */
    private void exportMTFiles(final Long mSwingDataTransferReqTime) {
        Log.d(TAG, "exportMTFiles");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mIsInsertedSwingData) {
                    // The query selects rows with this request time, ordered by createTime
                    // ascending, so the chunks concatenate in arrival order.
                    Cursor cursor = getContentResolver().query(SwingDataProvider.SwingDataProviderColumns.CONTENT_URI, null,
                            "reqTime = " + String.valueOf(mSwingDataTransferReqTime)
                            , null, "createTime ASC");
                    if (cursor != null && cursor.moveToFirst()) {
                        // A TimerTask is posted here purely as a Runnable, because posting needs
                        // no timer; the HUD message update runs on the UI thread.
                        mUiHandler.post(new TimerTask() {
                            @Override
                            public void run() {
                                setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                            }
                        });

                        // Bytes are gathered into a boxed list across all rows first, because the
                        // total size is known only after the cursor is read. They are then copied
                        // into a primitive array.
                        ArrayList<Byte> swingDataArray = new ArrayList<>();
                        do {
                            byte[] bytes = cursor.getBlob(cursor.getColumnIndex("swing_data"));

                            for (byte data : bytes) {
                                swingDataArray.add(new Byte(data));
                            }
                        } while (cursor.moveToNext());
                        cursor.close();

                        byte[] swingData = new byte[swingDataArray.size()];
                        for (int i = 0; i < swingDataArray.size(); i++) {
                            swingData[i] = swingDataArray.get(i);
                        }

                        // ****************************
                        // 受信したデータを処理する
                        // ****************************
                        GolfSwingParam golfSwingParam = null;
                        // The export runs only when the rebuilt length equals the length announced
                        // by the sensor. On mismatch, the else branch closes the HUD, shows an
                        // error, restarts the one-shot and returns, so setupGolfSwingParam is
                        // skipped.
                        if (swingDataArray.size() == mSwingDataLength) {
                            File path = new File(DIR_PATH);
                            if (!path.exists()) {
                                //フォルダ新規作成
                                path.mkdirs();
                            }

                            // *****************************
                            // 保存ファイル名を作成
                            // *****************************
                            final String bvhFileName = "mtn" + DateFormat.format("yyyyMMddHHmmss", mSwingDataTransferReqTime) + ".bvh";
                            final String bvhFilePath = DIR_PATH + "/" + bvhFileName;
                            final BVHManager bvhManager = new BVHManager(getApplicationContext());
                            // The BVH file is written from the raw bytes. The returned BvhResult
                            // carries the swing phase values that the sync file records.
                            final BvhResult bvhResult = bvhManager.createBvhFileWithByte(swingData, bvhFilePath);
                            Log.i(TAG, "did export bvh file, path = " + bvhFilePath);

                            // Scoring reads the BVH file just written, together with the selected
                            // club type and gender. It may yield null, which setupGolfSwingParam
                            // reports as a parameter error toast.
                            golfSwingParam = bvhManager.getGolfSwingParamFromBvhFile(
                                    bvhFilePath,
                                    bvhResult,
                                    AppPreferences.getMeasureSelectClubType(MTMeasureActivity.this).getValue(),
                                    AppPreferences.getMeasureSelectGender(MTMeasureActivity.this).getValue()
                            );

                            // Syncファイルを作成
                            final String syncFileName = "swg" + DateFormat.format("yyyyMMddHHmmss", mSwingDataTransferReqTime) + ".xml";
                            final String syncFilePath = DIR_PATH + "/" + syncFileName;
                            // The sync file receives only the BVH file name, while the relation
                            // file below receives full paths.
                            createSyncFile(syncFilePath, bvhFileName, bvhResult);
                            Log.i(TAG, "did export sync file, path = " + syncFilePath);

                            // Relationファイルを作成
                            final String relationFileName = "rel" + DateFormat.format("yyyyMMddHHmmss", mSwingDataTransferReqTime) + ".xml";
                            final String relationFilePath = DIR_PATH + "/" + relationFileName;
                            // The video path is passed as an empty string because no video is
                            // linked at this point.
                            saveRelationFile(relationFilePath, bvhFilePath, syncFilePath, "");
                            Log.i(TAG, "did export relation file, path = " + relationFilePath);

                            // When keeping BVH output is turned off, all three files are deleted
                            // once scoring is done. A media scan broadcast is sent for each path
                            // whether or not deletion succeeded.
                            if (!AppPreferences.getMeasureSaveBvh(MTMeasureActivity.this)) {
                                File file = new File(bvhFilePath);
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        Log.i(TAG, "Failed to erase the file. " + file.getAbsolutePath());
                                    }
                                }
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                file = new File(syncFilePath);
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        Log.i(TAG, "Failed to erase the file. " + file.getAbsolutePath());
                                    }
                                }
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                                file = new File(relationFilePath);
                                if (file.exists()) {
                                    if (!file.delete()) {
                                        Log.i(TAG, "Failed to erase the file. " + file.getAbsolutePath());
                                    }
                                }
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            }

                            // Restarts the one-shot unless one is already running or its start is
                            // awaiting acknowledgement. The receiver normally has already called
                            // startOneshot after the last chunk, which set the waiting flag, so
                            // this post usually does nothing.
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!mIsStartOneshot && !mIsWaitingForResponseForStartOneshot) {
                                        startOneshot();
                                    }
                                }
                            });
                        } else {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissAnalysisHud();
                                    AlertUtil.errorAlert(MTMeasureActivity.this, R.string.swing_data_was_invalid_data_length);
                                    if (!mIsStartOneshot && !mIsWaitingForResponseForStartOneshot) {
                                        startOneshot();
                                    }
                                }
                            });
                            return;
                        }

                        // Called on the worker thread, but setupGolfSwingParam posts all of its
                        // work to the UI handler.
                        setupGolfSwingParam(golfSwingParam);

                    } else if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    Log.i(TAG, "wait insert of swing data.");
                }
            }
        }).start();
    }

    /**
     * Builds the relation record from the file paths and the stored profile: handedness, gender,
     * age, height, weight, club type and tag, with "non" for an empty tag. It is serialized as XML
     * through the Simple XML Persister. A write exception is only printed, and the media scan
     * broadcast is still sent.
     */
    private void saveRelationFile(String relationFilePath, final String bvhFilePath, final String syncFilePath, String videoFilePath) {
        //XML変換用オブジェクト生成
        Serializer serializer = new Persister();
        RelationData releation = new RelationData(
                bvhFilePath,
                syncFilePath,
                videoFilePath,
                MTGolfConstant.Handedness.valueOf(AppPreferences.getLefty(this)).getXmlString(),
                AppPreferences.getMeasureSelectGender(MTMeasureActivity.this).getXmlString(),
                String.valueOf(AppPreferences.getMeasureSelectAge(MTMeasureActivity.this)),
                String.valueOf(AppPreferences.getMeasureSelectHeight(MTMeasureActivity.this)),
                String.valueOf(AppPreferences.getMeasureSelectWeight(MTMeasureActivity.this)),
                AppPreferences.getMeasureSelectClubType(MTMeasureActivity.this).getXmlString(),
                AppPreferences.getMeasureSelectTag(MTMeasureActivity.this).isEmpty()? "non" : AppPreferences.getMeasureSelectTag(MTMeasureActivity.this)
        );
        File destFile = new File(relationFilePath);
        try {
            serializer.write(releation, destFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
    }

    /**
     * Writes the sync XML. It holds the BVH name and the start position and phase timings from
     * BvhResult, each turned into a string. A serialization failure is only printed, and the scan
     * broadcast still follows.
     */
    private void createSyncFile(String toPath, String bvhFilePath, BvhResult bvhResult) {
        //XML変換用オブジェクト生成
        Serializer serializer = new Persister();
        SyncData sync = new SyncData(
                bvhFilePath,
                String.valueOf(bvhResult.getStartPos()),
                String.valueOf(bvhResult.getAddressTimeUs()),
                String.valueOf(bvhResult.getTopTimeUs()),
                String.valueOf(bvhResult.getDownTimeUs()),
                String.valueOf(bvhResult.getImpactTimeUs()),
                String.valueOf(bvhResult.getFollowTimeUs())
        );
        File destFile = new File(toPath);
        try {
            serializer.write(sync, destFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
    }

    /**
     * Shows the HUD only when none is shown, so repeated address events do not stack dialogs. Its
     * cancel button is wired to onCancelButtonListener.
     */
    private void showAnalysisHud() {
        if (mMtAnalysisHudFragment == null) {
            mMtAnalysisHudFragment = MTAnalysisHudFragment.newInstance();
            mMtAnalysisHudFragment.setCancelButtonEnabled(true);
            mMtAnalysisHudFragment.setOnCancelButtonListener(onCancelButtonListener);
            mMtAnalysisHudFragment.show(getFragmentManager(), TAG);
        }
    }

    /**
     * Nulling the field keeps isShowAnalysisHud accurate and lets a later address event show a new
     * HUD.
     */
    private void dismissAnalysisHud() {
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.dismiss();
            mMtAnalysisHudFragment = null;
        }
    }

    /**
     * Does nothing without a HUD. After analysis finishes the maximum is set to 0, and a chunk
     * carrying a length later replaces it with the real total.
     */
    private void setAnalysisHudProgressMaxValue(int maxValue) {
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setMax(maxValue);
        }
    }

    /**
     * Updates both the progress bar and the progress-dependent image with the same byte count.
     */
    private void setAnalysisHudProgressValue(int progressValue) {
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setProgress(progressValue);
            mMtAnalysisHudFragment.setImageForProgressValue(progressValue);
        }
    }

    /**
     * Logs every call, even when no HUD exists and the message is dropped.
     */
    private void setAnalysisHudMessage(String message) {
        Log.e(TAG, "setAnalysisHudMessage " + mMtAnalysisHudFragment + ", message " + message);
        if (mMtAnalysisHudFragment != null) {
            mMtAnalysisHudFragment.setMessage(message);
        }
    }

    private boolean isShowAnalysisHud() {
        return mMtAnalysisHudFragment != null;
    }

    /**
     * Each call creates its own player and releases it on completion, so overlapping sounds do not
     * share a MediaPlayer.
     */
    private void playSound(final int resId) {
        final MediaPlayer player = MediaPlayer.create(this, resId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    /**
     * Re-attaches the back handler on the custom action bar view each time the UI is refreshed.
     * Pressing back returns to the mode chooser with CLEAR_TOP and finishes this screen.
     */
    private void updateActionBar() {
        final ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            final View customView = actionBar.getCustomView();
            customView.findViewById(R.id.btn_back)
                      .setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(final View v) {
                            final Intent intent = new Intent(MTMeasureActivity.this, ChooseMtModeActivity.class);
                              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                              startActivity(intent);
                              finish();
                          }
                      });
        }
    }

    private void updateSettingButton(final boolean visible, final boolean enabled) {
        // The caller's value is overridden while a measurement step is in progress. For example,
        // enabled true with an address detected gives false, and the menu item appears greyed.
        final boolean realEnabled = enabled && !mIsAddressDetected && !mIsChangingMtMode && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot;

        mIsVisibleSettingButton = visible;
        mIsEnabledSettingButton = realEnabled;
        this.invalidateOptionsMenu();
    }

    private void updateAnalyzerOrAlbumButton(final boolean visible, final boolean enabled) {
        final View analyzerButton = findViewById(R.id.buttonAnalyzer);
        // Uses the same busy-state rule as the settings button. visible=false makes the view
        // INVISIBLE rather than GONE, so the layout keeps its space.
        final boolean realEnabled = enabled && !mIsAddressDetected && !mIsChangingMtMode && !mIsStartTransferSwingData && !mIsWaitingForResponseForStartOneshot;;

        updateView(analyzerButton, visible, realEnabled);
    }

    /**
     * Called after successful command-1 and command-2 acknowledgements. It asks for both controls
     * to be shown and enabled, subject to the busy flags.
     */
    private void updateUIStateForMT() {
        updateActionBar();

        updateSettingButton(true, true);
        updateAnalyzerOrAlbumButton(true, true);
    }

    private void updateView(View view, boolean visible, boolean enabled) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            view.setEnabled(enabled);
        }
    }

    /**
     * Clears mNeedDisconnect so that onPause, which fires when settings opens, does not finish
     * this activity. The result comes back in onActivityResult.
     */
    private void showMeasureSetting() {
        mNeedDisconnect = false;
        Intent intent = new Intent(this, MTMeasureSettingActivity.class);
        intent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
        startActivityForResult(intent, REQUEST_CODE_SETTING);
    }

    private void showErrorAlert(final int messageId) {
        // A message id of 0 means no alert and is silently skipped.
        if (messageId != 0) {
            AlertUtil.errorAlert(this, messageId);
        }
    }

    private void showAutomaticDismissAlert(final int messageId, final long duration) {
        // Same 0 guard as showErrorAlert, but the alert closes itself after duration.
        if (messageId != 0) {
            AlertUtil.automaticDismissAlert(this, messageId, duration);
        }
    }

    /**
     * Takes the first sensor address from the app, or null if the list is null, and the SSID and
     * password of the first saved peripheral. If either value is null or empty it returns without
     * writing. Otherwise it writes the SSID and then the password, each with a 500 ms value.
     */
    private void writeSsidAndPassword() {
        final List<String> mtBleAddressList = mApp.getMTBleAddressList();

        String macAddr = null;
        if (mtBleAddressList != null) {
            macAddr = mtBleAddressList.get(0);
        }

        final List<PeripheralInfo> peripheralInfos = AppPreferences.getBleDeviceInfos(this);
        if (peripheralInfos.size() > 0) {
            final String theSSID = peripheralInfos.get(0).getSSID();
            final String thePassword = peripheralInfos.get(0).getPassword();

            Log.d(TAG, "theSSID : " + theSSID);

            if (theSSID == null || theSSID.isEmpty() || thePassword == null || thePassword.isEmpty()) {
                return;
            }

            mApp.writeWLANSSID(macAddr, theSSID, 500L);
            mApp.writeWLANPassword(macAddr, thePassword, 500L);
        }
    }

    /**
     * Marks the mode change as in progress, which disables controls, and writes command 1 with the
     * mode as its value. The acknowledgement arrives as control-point command 1.
     */
    private void startMt() {
        mIsStartMt = true;
        mIsChangingMtMode = true;
        Log.d(TAG, "startMt switch mode=" + mSwitchMode);
        final String address = getAddress();
        mApp.writeMTGolfControlPoint(address ,
                (byte) 1, (byte) mSwitchMode, 200L);
    }

    /**
     * Clears both flags before writing command 1 with value 0. That way its acknowledgement takes
     * the plain error-check branch and does not restart anything.
     */
    private void stopMt() {
        Log.d(TAG, "stopMt");
        mIsStartMt = false;
        mIsChangingMtMode = false;
        final String address = getAddress();
        mApp.writeMTGolfControlPoint(address ,
                (byte) 1, (byte) 0, 200L);
    }

    /**
     * Every sensor failure path ends here: OK returns to MainActivity with CLEAR_TOP and finishes
     * this screen.
     */
    private void showMtErrorDialog() {
        Log.d(TAG, "mt error to top");
        final AlertDialogFragment fragment = AlertDialogFragment.newInstance();
        fragment.setMessage(R.string.error_occurred);
        fragment.setPositiveButton(R.string.ok);
        fragment.setPositiveButtonListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MTMeasureActivity.this.finishActivityToTop();
            }
        });
        fragment.showAlert(this);
    }
    /**
     * Registered through LocalBroadcastManager, so onReceive runs on the main thread. All flag
     * changes made here are therefore serialized with the click and HUD handlers.
     */
    private class MTGolfServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_EVENT": {
                    // Both extras default to 0. For events, 0 is the success status, whereas
                    // control-point acknowledgements use 1 for success.
                    final int eventId = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_ID",
                            0);
                    final int responseValue = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EVENT_STATUS",
                            0);
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT eventId \"" + eventId + "\"");
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_EVENT responseValue \"" + responseValue + "\"");

                    switch (eventId) {
                        // Event 1: on status 0, while no stop is flagged, it shows the HUD with a
                        // start sound if absent and marks the address as detected. Status 5 is
                        // ignored. Any other status closes the HUD and shows the error dialog.
                        case 1:
                            if (responseValue == 0) {
                                Log.d(TAG, "mt golf event アドレス検知 成功");
                                GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                        getString(R.string.ga_event_action_detection),
                                        getString(R.string.ga_event_label_address));
                                if (!mIsStopOneshot) {
                                    if (!isShowAnalysisHud()) {
                                        showAnalysisHud();
                                        playSound(R.raw.start_pi_01);
                                    }
                                    mIsAddressDetected = true;
                                }
                            } else if (responseValue == 5) {
                                // 検知タイムアウト タイムアウトでアラートのUIは出ないので何もしない
                            } else {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                        // Event 5 with status 0 means analysis finished. It plays the end sound,
                        // clears the one-shot and address flags, stamps the five-point time in
                        // seconds and writes command 4 with value 0. The waist data then arrives
                        // as point-data broadcasts.
                        case 5:
                            if (responseValue == 0) {
                                Log.d(TAG, "mt golf event ワンショットモード解析完了");
                                //解析完了 ピッ
                                playSound(R.raw.end_pipi_01);
                                mIsStartOneshot = false;
                                mIsAddressDetected = false;
                                //5ポイントデータ転送要求
                                mFivePointDataTransferReqTime = System.currentTimeMillis() / 1000;
                                final String address = getAddress();
                                mApp.writeMTGolfControlPoint(address ,
                                        (byte) 4
                                        , (byte) 0, 200L);
                                GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                        getString(R.string.ga_event_action_detection),
                                        getString(R.string.ga_event_label_swing));
                                setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                                // Zero maximum until the swing data length arrives with the first
                                // swing chunk.
                                setAnalysisHudProgressMaxValue(0);
                            } else if (responseValue == 4) {
                                Log.d(TAG, "mt golf event ワンショットモード解析中断");
                                mIsStartOneshot = false;
                                if (!mIsCancelOneshot) {
                                    // on stop at catch address
                                    Log.i(TAG, "catch oneshot cancel notify: let start one shot.");
                                    startOneshot();
                                } else {
                                    if (mIsAddressDetected && !mIsStartTransferSwingData) {
                                        startOneshot();
                                    }
                                    mIsCancelOneshot = false;
                                }
                                mIsAddressDetected = false;
                            } else if (responseValue == 6) {
                                // 検知タイムアウト
                                mIsStartOneshot = false;
                                mIsAddressDetected = false;
                                dismissAnalysisHud();
                                AlertUtil.errorAlert(MTMeasureActivity.this, R.string.failed_swing_detection);
                                startOneshot();
                            } else {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                        default:
                            // Any other event counts as failed only when its status is non-zero.
                            if (responseValue != 0) {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                    }
                    break;
                }
                // Acknowledgements of control-point writes, keyed by the command byte that was
                // sent. Value 1 is success throughout this switch.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_MT_GOLF_CONTROL_POINT": {
                    final byte requestCommandId = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.REQUEST_COMMAND_ID",
                            (byte) 0);
                    final int responseValue = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.RESPONSE_VALUE", 0);

                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT requestCommandId \"" + requestCommandId + "\"");
                    Log.d(TAG, "ACTION_DID_RECEIVE_MT_GOLF_CONTROL_POINT responseValue \"" + responseValue + "\"");

                    switch (requestCommandId) {
                        // Both command-4 writes are acknowledged here: the five-point request
                        // after event 5 and the swing request from requestSwingData. A success
                        // from either sets the transfer flag, which blocks startOneshot until the
                        // last swing chunk.
                        case 4:
                            if (responseValue == 1) {
                                Log.d(TAG, "mt golf control point データ転送要求 成功");
                                mIsStartTransferSwingData = true;
                                mIsSwingDataTransferRequestSucceed = true;
                                setAnalysisHudMessage(getString(R.string.message_analysis_swing));
                            } else {
                                Log.d(TAG, "mt golf control point データ転送要求 失敗, responseValue = " + responseValue);
                                mIsSwingDataTransferRequestSucceed = false;
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                        // Cancel acknowledged: the transfer flag is cleared first so that
                        // startOneshot actually sends. The stored swing and waist rows for both
                        // request stamps are then removed.
                        case 5:
                            Log.e(TAG, "MT_GOLF_CONTROL_POINT_COMMAND_ID_DATA_TRANSFER_CANCEL_REQ responseValue " + responseValue);
                            if (responseValue == 1) {
                                mIsStartTransferSwingData = false;
                                startOneshot();
                                MTRemoteCaptureProvider.removeSwingDataReqTime(context, mSwingDataTransferReqTime);
                                MTRemoteCaptureProvider.removeWaistDataReqTime(context, mFivePointDataTransferReqTime);
                            } else {
                                showMtErrorDialog();
                            }
                            break;
                        // One-shot start confirmed: the pending flag clears and the address prompt
                        // appears. Controls are refreshed with the new flag values.
                        case 2:
                            if (responseValue == 1) {
                                mIsStartOneshot = true;
                                mIsStopOneshot = false;
                                mIsWaitingForResponseForStartOneshot = false;
                                mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                                mMtStatusMessageTextView.setText(R.string.calibration_address);
                                updateUIStateForMT();
                            } else {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                        // A confirmed stop records that the user cancelled. The later abort event
                        // reads this to decide whether to restart.
                        case 3:
                            if (responseValue == 1) {
                                mIsStartOneshot = false;
                                mIsCancelOneshot = true;
                            } else {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                        // Mode-change acknowledgement. Success clears the changing flag and
                        // refreshes the UI, then the active mode decides the rest. Mode 7 starts a
                        // one-shot, or goes back on values 2 or 8. Mode 1 opens the remote capture
                        // screen and finishes this one.
                        case 1:
                            if (responseValue == 1) {
                                mIsChangingMtMode = false;
                                updateUIStateForMT();
                            }

                            if (mIsStartMt && mSwitchMode == 7) {
                                if( responseValue == 1 ) {
                                    Log.d(TAG, "mt golf control point ワンショットモード解析開始");
                                    startOneshot();
                                    mMtStatusMessageTextView.setVisibility(View.VISIBLE);
                                    mMtStatusMessageTextView.setText(R.string.calibration_address);
                                } else if (responseValue == 2 ||
                                        responseValue == 8) {
                                    Log.d(TAG, "mt golf control point ワンショットモード解析失敗");
                                    MTMeasureActivity.this.onBackPressed();
                                } else {
                                    dismissAnalysisHud();
                                    showMtErrorDialog();
                                }
                            } else if (mIsStartMt && mSwitchMode == 1) {
                                if( responseValue == 1 ) {
                                    final Intent activityIntent = new Intent(MTMeasureActivity.this, MTRemoteCaptureActivity.class);
                                    activityIntent.putExtra(EXTRA_SWITCH_MODE, mSwitchMode);
                                    startActivity(activityIntent);
                                    finish();
                                }
                            } else {
                                // Covers stopMt's acknowledgement and any arrival while mIsStartMt
                                // is false: only a failure value raises the error dialog.
                                if (responseValue != 1) {
                                    dismissAnalysisHud();
                                    showMtErrorDialog();
                                }
                            }
                            break;
                        default:
                            if (responseValue != 1) {
                                dismissAnalysisHud();
                                showMtErrorDialog();
                            }
                            break;
                    }
                    break;
                }
                // Swing data chunks. Once a cancel has been requested, late chunks are dropped
                // here until startOneshot clears the mark.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_SWING_DATA": {
                    // 転送キャンセル後のデータは無視
                    if (mIsCancelSwingDataTransferRequestSucceed) {
                        return;
                    }

                    Log.d(TAG, "スイングデータ");
                    final byte[] data = intent.getByteArrayExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA");
                    final byte flag = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.SWING_DATA_FLAG", (byte) 0);
                    final boolean isLastData = MTDecoder.isLastData(flag);
                    // The chunk flagged as carrying a length resets the received count and sets
                    // the HUD maximum. For example, with a length of 3000, chunks of 180 bytes
                    // move progress to 180, 360 and so on.
                    if (MTDecoder.hasDataLength(flag)) {
                        mSwingDataLength = intent.getIntExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.EXTRA_SWING_DATA_LENGTH", 0);
                        mSwingDataTotalSize = (int)mSwingDataLength;
                        mSwingDataReceiveSize = 0;
                        Log.e(TAG, "======= mSwingDataTotalSize " + mSwingDataTotalSize);
                        setAnalysisHudProgressMaxValue(mSwingDataTotalSize);
                    }
                    // Every chunk is stored under the swing request's millisecond stamp.
                    // exportMTFiles later reads the rows back by that stamp.
                    MTRemoteCaptureProvider.insertSwingData(context, data, isLastData, mSwingDataTransferReqTime);
                    mSwingDataReceiveSize += data.length;
                    setAnalysisHudProgressValue(mSwingDataReceiveSize);
                    // On the last chunk, the inserted flag must be set before exportMTFiles runs,
                    // because its worker checks it. Clearing the transfer flag first also lets the
                    // startOneshot call that follows actually write command 2.
                    if (isLastData){
                        Log.d(TAG, "スイング最終データ");
                        GoogleAnalyticsSender.sendGAEvent(getString(R.string.ga_event_category_golf),
                                getString(R.string.ga_event_action_detection),
                                getString(R.string.ga_event_label_get_swing_data));
                        //スイングデーター転送完了
                        mIsInsertedSwingData = true;
                        mIsStartTransferSwingData = false;
                        exportMTFiles(mSwingDataTransferReqTime);
                        startOneshot();
                    }
                    break;
                }
                // Real-time waist data is subscribed to but deliberately ignored on this screen.
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_REALTIME_DATA":
                    break;
                case "jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.DID_RECEIVE_WAIST_ANGLE_POINT_DATA": {
                    Log.d(TAG, "5ポイントデータ");
                    final WaistAngleData wad = (WaistAngleData) intent.getSerializableExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE");
                    final byte flag = intent.getByteExtra("jp.co.dradania.exilimconnectforgolf.app.BluetoothLeClient.WAIST_ANGLE_FLAG", (byte) 0);
                    // Each five-point record is stored under the seconds stamp set on analysis
                    // completion. The last record triggers the swing data request.
                    MTRemoteCaptureProvider.insertWaistData(context, wad, mFivePointDataTransferReqTime);
                    if (MTDecoder.isLastData(flag)) {
                        // スイングデータ転送要求
                        requestSwingData();
                    }
                    break;
                }
                default:
                    Log.w(TAG, "Unknown action: \"" + action + "\"");
                    break;
            }
        }
    }

    /**
     * Resets the session flags used by the one-shot and transfer steps. mIsAddressDetected,
     * mIsChangingMtMode, mIsStartMt and the cancel-drop flag are left for startMt and startOneshot
     * to set.
     */
    private void initMTFlags() {
        mIsInsertedSwingData = false;
        mIsSwingDataTransferRequestSucceed = false;
        mIsStartTransferSwingData = false;
        mIsStartOneshot = false;
        mIsStopOneshot = false;
        mIsCancelOneshot = false;
        mIsWaitingForResponseForStartOneshot = false;
    }

    /**
     * Sends command 2 only in mode 7 while no swing transfer runs; otherwise it does nothing, and
     * callers rely on that. It marks the start as pending and clears the cancel-drop mark so new
     * swing chunks are accepted again.
     */
    private void startOneshot() {
        Log.e(TAG, "startOneshot switchMode " + mSwitchMode + ", mIsStartTransferSwingData " + mIsStartTransferSwingData);

        if (mSwitchMode == 7 && !mIsStartTransferSwingData) {
            Log.d(TAG, "startOneshot:oneshotを開始する");
            mIsWaitingForResponseForStartOneshot = true;
            mIsCancelSwingDataTransferRequestSucceed = false;
            final String address = getAddress();
            mApp.writeMTGolfControlPoint(address,
                    (byte) 2, 200L);
        }
    }

    /**
     * Default stop, using a 200 value like the other control-point writes.
     */
    private void stopOneShot() {
        stopOneShot(200);
    }

    /**
     * Zero-latency variant, used when the user cancels from the HUD.
     */
    private void stopOneShotAtNoLatency() {
        stopOneShot(0);
    }

    /**
     * Writes command 3 only when a one-shot is running in mode 7 with no transfer in progress.
     * Otherwise it only logs why nothing was sent.
     */
    private void stopOneShot(final int timeoutMilliSeconds) {
        if (mIsStartOneshot) {
            if (mSwitchMode == 7 && !mIsStartTransferSwingData) {
                final String address = getAddress();
                mApp.writeMTGolfControlPoint(address ,
                        (byte) 3, timeoutMilliSeconds);
            } else {
                Log.d(TAG, "stopOneShot is disable: mIsStartTransferSwingData = " + mIsStartTransferSwingData);
            }
        } else {
            Log.d(TAG, "stopOneShot is disable");
        }
    }

    /**
     * Acts only during a transfer. The drop mark is set before command 5 with value 1 is written,
     * so chunks that arrive before the acknowledgement are already ignored.
     */
    private void cancelSwingDataRequest() {
        if (mIsStartTransferSwingData) {
            mIsCancelSwingDataTransferRequestSucceed = true;
            final String address = getAddress();
            mApp.writeMTGolfControlPoint(address ,
                    (byte) 5
                    , (byte) 1, 200L);
       } else {
            Log.d(TAG, "cancelSwingDataRequest is disable");
        }
    }

    private void finishActivityToTop() {
        Log.d(TAG, "finishActivityToTop");
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * HUD cancel order: stop the one-shot at once, then cancel any transfer, then try to restart.
     * The restart does nothing while the transfer flag is set, so in that case the command-5
     * acknowledgement restarts it.
     */
    private MTAnalysisHudFragment.OnCancelButtonListener onCancelButtonListener = new MTAnalysisHudFragment.OnCancelButtonListener() {
        @Override
        public void onCancelButton(MTAnalysisHudFragment hud) {
            stopOneShotAtNoLatency();
            cancelSwingDataRequest();
            startOneshot();
            dismissAnalysisHud();
        }
    };

    /**
     * Starts a new swing transfer. Both flags are reset, and a fresh millisecond stamp keys this
     * transfer's rows and file names before command 4 with value 1 is written.
     */
    private void requestSwingData() {
        Log.d(TAG, "スイングデータの転送要求");

        mIsInsertedSwingData = false;
        mIsSwingDataTransferRequestSucceed = false;
        mSwingDataTransferReqTime = System.currentTimeMillis();
        final String address = getAddress();
        mApp.writeMTGolfControlPoint(address,
                (byte) 4
                , (byte) 1, 200L);
    }

    /**
     * Posts to the UI thread. A null parameter shows a centred error toast. Otherwise the scoring
     * values are copied into a new GolfResult and handed to the pager adapter. In both cases the
     * pages are rebuilt, the selected tab restored and the HUD closed.
     */
    private void setupGolfSwingParam(final GolfSwingParam golfSwingParam) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (golfSwingParam == null) {
                    final Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.message_parameter_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    final GolfResult golfResult = new GolfResult();
                    // The result time is when the result is shown, not when the swing data was
                    // requested.
                    golfResult.dateTime = Calendar.getInstance().getTimeInMillis();
                    golfResult.clubType = AppPreferences.getMeasureSelectClubType(MTMeasureActivity.this).getValue();
                    golfResult.potentialDistance = golfSwingParam.rotationSpeed.potentialCarry;
                    golfResult.rotationSpeed = golfSwingParam.rotationSpeed.speed;
                    // Casting to long drops any fractional part; the rhythm times below are cast
                    // the same way.
                    golfResult.rotationTime = (long) golfSwingParam.rotationSpeed.time;
                    golfResult.rotationSpeedData = golfSwingParam.rotationSpeed.graphData;

                    Log.e(TAG, "graph data count " + golfResult.rotationSpeedData.length);
                    golfResult.angleAddressForwardTilt = golfSwingParam.angle.addressForward;
                    golfResult.angleAddressRotation = golfSwingParam.angle.addressRotation;
                    golfResult.angleAddressHorizontal = golfSwingParam.angle.addressHorizon;
                    golfResult.angleTopForwardTilt = golfSwingParam.angle.topForward;
                    golfResult.angleTopRotation = golfSwingParam.angle.topRotation;
                    golfResult.angleTopHorizontal = golfSwingParam.angle.topHorizon;
                    golfResult.angleFrontForwardTilt = golfSwingParam.angle.frontForward;
                    golfResult.angleFrontRotation = golfSwingParam.angle.frontRotation;
                    golfResult.angleFrontHorizontal = golfSwingParam.angle.frontHorizon;
                    golfResult.angleFinishForwardTilt = golfSwingParam.angle.finishForward;
                    golfResult.angleFinishRotation = golfSwingParam.angle.finishRotation;
                    golfResult.angleFinishHorizontal = golfSwingParam.angle.finishHorizon;
                    golfResult.angleChangeForwardTiltMin = golfSwingParam.angle.minForward;
                    golfResult.angleChangeRotationMin = golfSwingParam.angle.mintRotation;
                    golfResult.angleChangeHorizontalMin = golfSwingParam.angle.minHorizon;
                    golfResult.angleChangeForwardTiltMax = golfSwingParam.angle.maxForward;
                    golfResult.angleChangeRotationMax = golfSwingParam.angle.maxtRotation;
                    golfResult.angleChangeHorizontalMax = golfSwingParam.angle.maxHorizon;
                    golfResult.angleChangeForwardTiltWidth = golfSwingParam.angle.widthForward;
                    golfResult.angleChangeRotationWidth = golfSwingParam.angle.widthRotation;
                    golfResult.angleChangeHorizontalWidth = golfSwingParam.angle.widthHorizon;
                    golfResult.movementLeftRightAddressTop = golfSwingParam.movement.lrAddressTop;
                    golfResult.movementLeftRightTopFront = golfSwingParam.movement.lrTopFront;
                    golfResult.movementLeftRightFrontFinish = golfSwingParam.movement.lrFrontFinish;
                    golfResult.movementLeftRightAddressTopLevel = golfSwingParam.movement.lrAddressTopLev;
                    golfResult.movementLeftRightTopFrontLevel = golfSwingParam.movement.lrTopFrontLev;
                    golfResult.movementLeftRightFrontFinishLevel = golfSwingParam.movement.lrFrontFinishLev;
                    golfResult.movementUpDownAddressTop = golfSwingParam.movement.udAddressTop;
                    golfResult.movementUpDownTopFront = golfSwingParam.movement.udTopFront;
                    golfResult.movementUpDownFrontFinish = golfSwingParam.movement.udFrontFinish;
                    golfResult.movementUpDownAddressTopLevel = golfSwingParam.movement.udAddressTopLev;
                    golfResult.movementUpDownTopFrontLevel = golfSwingParam.movement.udTopFrontLev;
                    golfResult.movementUpDownFrontFinishLevel = golfSwingParam.movement.udFrontFinishLev;
                    golfResult.movementBeforeAfterAddressTop = golfSwingParam.movement.fbAddressTop;
                    golfResult.movementBeforeAfterTopFront = golfSwingParam.movement.fbTopFront;
                    golfResult.movementBeforeAfterFrontFinish = golfSwingParam.movement.fbFrontFinish;
                    golfResult.movementBeforeAfterAddressTopLevel = golfSwingParam.movement.fbAddressTopLev;
                    golfResult.movementBeforeAfterTopFrontLevel = golfSwingParam.movement.fbTopFrontLev;
                    golfResult.movementBeforeAfterFrontFinishLevel = golfSwingParam.movement.fbFrontFinishLev;
                    golfResult.swingRhythmAddressTop = (long) golfSwingParam.rhythm.timeAddressTop;
                    golfResult.swingRhythmTopFront = (long) golfSwingParam.rhythm.timeTopFront;
                    golfResult.swingRhythmFrontFinish = (long) golfSwingParam.rhythm.timeFrontFinish;
                    golfResult.swingRhythmTotal = (long) golfSwingParam.rhythm.swingTotal;

                    golfResult.scoreTotal = golfSwingParam.evaluation.totalSocre;
                    golfResult.scoreSpeed = golfSwingParam.evaluation.speed;
                    golfResult.scoreTime = golfSwingParam.evaluation.time;
                    golfResult.scoreRhythm = golfSwingParam.evaluation.rhythm;
                    golfResult.scoreTopAngle = golfSwingParam.evaluation.topAngle;
                    golfResult.scoreLongitudinalRotationAngle = golfSwingParam.evaluation.rotationAngle;

                    ((TextView)findViewById(R.id.text_view_date_time)).setText(DATE_FORMAT.format(golfResult.dateTime));

                    mMtGolfFragmentPagerAdapter.setGolfResult(golfResult);
                }

                // The old fragments are destroyed and the adapter re-attached so every page is
                // recreated and reads the new result.
                mMtGolfFragmentPagerAdapter.destroyAllItem(mViewPager);
                mMtGolfFragmentPagerAdapter.notifyDataSetChanged();
                mViewPager.setAdapter(mMtGolfFragmentPagerAdapter);

                // 選択されていたページに遷移
                final int selectedTabPosition = mTabLayout.getSelectedTabPosition();
                mViewPager.setCurrentItem(selectedTabPosition);
                dismissAnalysisHud();
            }
        });
    }
}
