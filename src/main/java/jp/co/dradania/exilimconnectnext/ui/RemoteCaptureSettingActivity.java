/*
 * Shows a connected camera's remote-capture settings as a preference screen and pushes the edited
 * values back to the camera when the user leaves by Back or the up arrow. The activity copies the
 * camera series, rec mode, wide mode, movie flag, address and the stored auto-copy flag from its
 * intent into a Bundle. It asks the camera's remote capture manager to write the camera values
 * into preferences, then hands the Bundle to CustomPreferenceFragment. The fragment picks a
 * preference XML by camera model or the golf app flag, then enables, disables, relabels or forces
 * off items according to the rec mode. While resumed, it refreshes summaries and the
 * vibration-reduction item whenever a shared preference changes. On exit, reflectSettingToCamera
 * first lets the fragment write back an auto-copy value it forced off, then asks the remote
 * capture manager to apply the settings.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.CameraSeriesType;
import jp.co.dradania.exilimconnectnext.camera.params.MovieQuality;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.camera.params.WideMode;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * Holds the camera manager resolved from the intent's address and a camera-lost receiver. It only
 * stores one flag of its own state, which decides whether the next resume sends the user back to
 * MainActivity.
 */
public class RemoteCaptureSettingActivity extends Activity {

    // DEBUG
    private static final String TAG = "RemoteCaptureSettingActivity";

    // INTENT KEYS
    public static final String INTENTKEY_CAMERA_SERIES_TYPE = "CAMERA_SERIES_TYPE";
    public static final String INTENTKEY_REC_MODE = "REC_MODE";
    public static final String INTENTKEY_WIDE_MODE = "WIDE_MODE";
    public static final String INTENTKEY_IS_MOVIE = "IS_MOVIE";
    public static final String INTENTKEY_ADDRESS = "ADDRESS"; //CameraAddressInfo
    /**
     * INTENTKEY_ADDRESS and EXTRA_ADDRESS hold the same string. The activity stores the address
     * under one key and the fragment reads it with the other, so the two values must stay equal.
     */
    public static final String EXTRA_ADDRESS = "ADDRESS";
    /**
     * Used only as a Bundle key to carry the stored auto-copy flag from the activity into the
     * fragment's arguments.
     */
    private static final String AUTO_COPY_AFTER_SHUTTER = "AutoCopyAfterShutter";

    /**
     * Registered in onResume and unregistered in onPause, so camera loss is only handled while
     * this screen is in the foreground.
     */
    private BroadcastReceiverWithFilter mCameraLostReceiver;
    private CameraManager mCameraManager;

    /**
     * Set to true by onUserLeaveHint and only read in onResume, where it makes the screen hand
     * control back to MainActivity.
     */
    private boolean mShouldReturnTopActivity = false;

    /*
     *  (非 Javadoc) @see android.app.Activity#onCreate(android.os.Bundle)
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = new Bundle();
        Intent intent = getIntent();

        // Every value the fragment later reads comes from this block. The camera manager is looked
        // up from the parcelable address, and the same address is passed on so the fragment can
        // resolve its own manager.
        if (intent != null) {
            CameraAddressInfo cameraAddressInfo = (CameraAddressInfo) intent.getParcelableExtra(EXTRA_ADDRESS);
            mCameraManager = App.getApp(this).cameraManagerFromAddress(cameraAddressInfo);
            // The enum values travel as Serializable extras and are cast back to CameraSeriesType,
            // RecMode and WideMode in the fragment. RecMode is dereferenced there, so the starter
            // of this activity must supply it.
            arguments.putSerializable(INTENTKEY_CAMERA_SERIES_TYPE, intent.getSerializableExtra(INTENTKEY_CAMERA_SERIES_TYPE));
            arguments.putSerializable(INTENTKEY_REC_MODE, intent.getSerializableExtra(INTENTKEY_REC_MODE));
            arguments.putSerializable(INTENTKEY_WIDE_MODE, intent.getSerializableExtra(INTENTKEY_WIDE_MODE));
            // Defaults to false when the extra is missing, which keeps the auto-copy switch
            // enabled unless interval or multi-shot applies.
            arguments.putBoolean(INTENTKEY_IS_MOVIE, intent.getBooleanExtra(INTENTKEY_IS_MOVIE, false));
            arguments.putParcelable(EXTRA_ADDRESS, cameraAddressInfo);
            // Takes a snapshot of the stored preference at creation time. The fragment compares it
            // with the capture mode to decide whether it must force the switch off and write true
            // back later.
            arguments.putBoolean(AUTO_COPY_AFTER_SHUTTER, AppPreferences.getAutoCopyAfterShutter(this));
        }

        // Created here but not registered until onResume.
        mCameraLostReceiver = new MyCameraLostReceiver(this);

        // カメラの設定値をAppPreferenceに書き込む
        mCameraManager.getRemoteCaptureManager().writeToPreferences();

        // PreferenceFragmentの表示
        CustomPreferenceFragment customPreferenceFragment = new CustomPreferenceFragment();

        // PreferenceFragmentに値を設定します
        customPreferenceFragment.setArguments(arguments);
        // The camera values are written to preferences before this transaction creates the
        // fragment, so the items it inflates show the camera's current settings. The fragment is
        // placed in android.R.id.content, which is the id reflectSettingToCamera uses to find it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, customPreferenceFragment).commit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The arrow is delivered as android.R.id.home and handled in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Settings are pushed before super.onBackPressed finishes the activity. At that point the
        // fragment has not paused yet, so its restore flag is still valid.
        reflectSettingToCamera();
        super.onBackPressed();
    }

    /*
     *  (非 Javadoc) @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // True only when the user left with Home earlier. On return, MainActivity is brought
        // forward and this screen is closed. finish() does not stop the method, so the window flag
        // and receiver registration below still run and are undone in onPause.
        if (mShouldReturnTopActivity) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes activities stacked above an existing MainActivity instance, so the
            // user lands on MainActivity rather than on another copy of this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            /*
            * リモートキャプチャ設定ページからホーム画面に行ったときに
            * ホーム画面からメインアクティビティを起動し
            * 直接リモートキャプチャ設定前の選択状態で終了させる
            */
            startActivity(intent);
            finish();
        }

        // スクリーンロック(コンテンツ領域...)
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Paired with the unregister call in onPause.
        mCameraLostReceiver.register(this);

        // Sends an analytics screen event on every resume, including the resume that immediately
        // redirects to MainActivity.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_2);
    }

    /*
     *  (非 Javadoc) @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Unregisters before super.onPause, mirroring the register that runs after super.onResume.
        mCameraLostReceiver.unregister(this);

        // スクリーンロック(コンテンツ領域...)
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
    }

    @Override
    public void onUserLeaveHint () {
        // The framework calls this when the user chooses to leave, for example with Home. The flag
        // is only ever set to true, so every later resume of this instance redirects.
        mShouldReturnTopActivity = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // アクションバーの戻るボタン
            case android.R.id.home:
                // The up arrow follows the same path as Back: restore the auto-copy value, push
                // settings to the camera, then close.
                reflectSettingToCamera();
                finish();
                return true;

            default:
                break;
        }
        // Any other menu item falls through to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 変更された設定をカメラに反映させる
     */
    private void reflectSettingToCamera() {
        // CustomPreferenceFragmentに設定変更の操作を依頼

        Fragment detailsFragment = getFragmentManager().findFragmentById(android.R.id.content);
        // Only the settings fragment knows whether it forced auto-copy off. The instanceof test
        // also rejects a null result, so a missing fragment simply skips the restore.
        if (detailsFragment != null && detailsFragment instanceof CustomPreferenceFragment) {
            CustomPreferenceFragment configFragment = (CustomPreferenceFragment) detailsFragment;
            // Writes true back to app preferences if the fragment had turned auto-copy off, and
            // clears the fragment's flag so onPause does not write it again.
            configFragment.RestoreAutoCopyAfterShutterState();
        }

        // Runs whether or not the fragment was found. It comes after the restore so the camera
        // receives the user's stored auto-copy value, not the temporary off state.
        mCameraManager.getRemoteCaptureManager().actionReflectRemoteCaptureSetting();
    }

    /**
     * リモートキャプチャ設定からホーム画面に移動すると
     * 再度メインアクティビティより復帰させる(直接リモートキャプチャ設定画面に移動不可)
     */
    private void startMainActivity() {
        // 再度MainActivityに復帰させる
        Intent intent = new Intent(this, MainActivity.class);
        // Starts MainActivity with no flags, unlike the CLEAR_TOP redirect in onResume.
        startActivity(intent);
    }

    /*
     * カメラの喪失を検知する
     */
    private class MyCameraLostReceiver extends CameraLostReceiver {
        /**
         * The base receiver keeps the activity passed in and exposes it as mActivity.
         */
        public MyCameraLostReceiver(Activity activity) {
            super(activity);
        }

        @Override
        protected void finishActivity(boolean isNetworkCut) { // Activityの終了
            // The cast holds because this receiver is only constructed with the enclosing activity
            // in onCreate.
            RemoteCaptureSettingActivity captureSettingActivity = (RemoteCaptureSettingActivity) mActivity;
            // Only a loss that is not a network cut sends the user to MainActivity and lets the
            // base class finish the activity. On a network cut this override does nothing, so the
            // screen stays open.
            if (!isNetworkCut) {
                // ホーム画面に移動すると再度メインアクティビティより復帰させる(直接リモートキャプチャ設定画面に移動不可)
                captureSettingActivity.startMainActivity();
                super.finishActivity(isNetworkCut);
            }
            //終了しない
        }
    }

    /**
     * Static, so the framework can recreate it without the outer activity. Everything it needs
     * comes from its arguments Bundle.
     */
    public static class CustomPreferenceFragment extends PreferenceFragment {

        // 操作対象のCam
        protected CameraManager mCameraManager;
        // アプリケーションコンテキスト
        private App mApplicationContext;

        /**
         * True only when the current capture mode disallows auto-copy while the stored value was
         * on, so the switch was forced off. RestoreAutoCopyAfterShutterState clears it; onPause
         * does not.
         */
        private boolean mIsNeedRestoreAutoCopyAfterShutter;

        /*
         *  (非 Javadoc) @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Activityから渡されたパラメータ取得
            Bundle arguments = (Bundle)getArguments();
            CameraSeriesType cameraSeriesType = (CameraSeriesType) arguments.getSerializable(INTENTKEY_CAMERA_SERIES_TYPE);
            RecMode recMode = (RecMode) arguments.getSerializable(INTENTKEY_REC_MODE);
            WideMode wideMode = (WideMode) arguments.getSerializable(INTENTKEY_WIDE_MODE);
            boolean isMovie = arguments.getBoolean(INTENTKEY_IS_MOVIE);
            CameraAddressInfo cameraAddressInfo = (CameraAddressInfo) arguments.getParcelable(INTENTKEY_ADDRESS);
            // Reads false when absent, in which case auto-copy is never forced off or restored.
            boolean isAutoCopyAfterShutter = arguments.getBoolean(AUTO_COPY_AFTER_SHUTTER);

            // ローカル変数にパラメータ格納
            boolean isTrSeries = cameraSeriesType == CameraSeriesType.TR;
            boolean isFrSeries = cameraSeriesType == CameraSeriesType.FR;
            // recMode is dereferenced here and in many branches below, so the REC_MODE argument
            // must be present.
            boolean isMultiShot = recMode.isMulti();
            boolean isIntervalShot = recMode.isInterval();
            boolean isIntelligentMode = recMode == RecMode.INTELLIGENT;
            boolean isIntervalAutoMode = recMode == RecMode.INTERVAL_AUTO;
            // These flags are computed once. The click listeners below copy them into finals, so
            // they do not follow later mode changes.
            boolean isPremiumAeMultiRec = recMode == RecMode.PREMIUM_AE_MULTI;

            // ApplicationContextの取得
            mApplicationContext = App.getApp(getActivity());

            // アドレス情報を設定
            mCameraManager = mApplicationContext.cameraManagerFromAddress(cameraAddressInfo);

            // 画面上でのカメラ種別に応じた設定画面XMLをデフォルトで設定する
            int prefLayoutId = R.xml.pref_liveview;
            // The do/while(false) acts as a breakable block: the first matching check wins, in
            // this order: TR series, Kx1507, Kx1502, Kx1503, Kx1504, Kx1544, FR series. If none
            // matches, pref_liveview stays. For example, an FR-series camera for which
            // isKx1503Camera is true gets the kx1503 layout.
            if (!mApplicationContext.isGolfApp()) {
                do {
                    if (isTrSeries) {

                        prefLayoutId = R.xml.pref_liveview_tr;
                        break;
                    }

                    // KX1507か否かで分岐
                    if (mCameraManager.isKx1507Camera()) {
                        prefLayoutId = R.xml.pref_liveview_kx1507;
                        break;
                    }

                    // KX1502か否かで分岐
                    if (mCameraManager.isKx1502Camera()) {
                        prefLayoutId = R.xml.pref_liveview_kx1502;
                        break;
                    }

                    if (mCameraManager.isKx1503Camera()) {
                        prefLayoutId = R.xml.pref_liveview_kx1503;
                        break;
                    }

                    // KX1504か否かで分岐
                    if (mCameraManager.isKx1504Camera()) {
                        prefLayoutId = R.xml.pref_liveview_kx1504;
                        break;
                    }

                    // KX1544か否かで分岐
                    if (mCameraManager.isKx1544()) {
                        prefLayoutId = R.xml.pref_liveview_kx1544;
                        break;
                    }

                    if (isFrSeries) {
                        prefLayoutId = R.xml.pref_liveview_fr;
                    }
                } while (false);
            } else {
                // GolfControl 機種が否かで分岐
                if (mCameraManager.isKx1541H() && recMode.isGolfBs()) {
                    // In the golf app, the kx1541h layout needs both the camera check and a golf
                    // BS rec mode. Any other combination falls back to kx1541.
                    prefLayoutId = R.xml.pref_liveview_kx1541h;
                } else {
                    prefLayoutId = R.xml.pref_liveview_kx1541;
                }
            }

            // 上記の判定を加味した設定画面を生成する(リソースIDの指定)
            addPreferencesFromResource(prefLayoutId);

            // Each XML layout contains only some keys, so every lookup below is null-checked and
            // silently skips items the current layout lacks.
            if (!mApplicationContext.isGolfApp()) {
                // ISO感度とISO感度上限
                ListPreference isoSensitivityLimitListPreference = (ListPreference) findPreference("ISO_SENSITIVITY_LIMIT");
                if (isoSensitivityLimitListPreference != null) {
                    // ISO感度上限(ISO AUTO用)は、ISO感度がISO AUTO時のみ可能
                    boolean isIsoAuto = (recMode == RecMode.PREMIUM_AE || recMode == RecMode.PREMIUM_AE_MULTI);
                    isoSensitivityLimitListPreference.setEnabled(isIsoAuto);
                    if (!isIsoAuto) {
                        // summaryView only fills summaries that are still null, so this fixed text
                        // is not overwritten later in onCreate.
                        isoSensitivityLimitListPreference.setSummary(R.string.iso_sensitivity_limit_iso51200);
                    }

                    if (isIntelligentMode) {
                        // インテリジェント時は項目を削除する
                        getPreferenceScreen().removePreference(isoSensitivityLimitListPreference);
                    }
                }

                // 広角撮影モードによる、動画品質制限
                ListPreference movieQualityListPreference = (ListPreference) findPreference("MOVIE_QUALITY");
                // The Kx1503 branch is tested first. The business-camera rule applies only to
                // cameras that are not Kx1503.
                if (movieQualityListPreference != null && mCameraManager.isKx1503Camera()) {
                    // 動画品質上限の、入力禁止設定
                    boolean isWideMode = !(wideMode == WideMode.WHOLESKY || wideMode == WideMode.PANORAMA);
                    movieQualityListPreference.setEnabled(isWideMode);
                    if (wideMode == WideMode.WHOLESKY) {
                        movieQualityListPreference.setSummary(R.string.one_by_one);
                    } else if (wideMode == WideMode.PANORAMA) {
                        movieQualityListPreference.setSummary(R.string.panorama);
                    }
                } else if (movieQualityListPreference != null && mCameraManager.isBizCamera()) {
                    // ビジネスフラグが有効な場合は、動画選択されているときのみ動画品質設定を可能にする
                    boolean isMovie2 = mCameraManager.getRemoteCaptureManager().isMovieSelected();
                    // Enablement follows the remote capture manager's current movie selection, not
                    // the IS_MOVIE argument.
                    movieQualityListPreference.setEnabled(isMovie2);
                }

                // 動画品質に応じて手ブレ補正の有効/無効を更新
                updateEnabled(getPreferenceScreen().getSharedPreferences(), "MOVIE_QUALITY");

                // 高速CS制限
                ListPreference highSpeedCsFpsListPreference = (ListPreference) findPreference("high_speed_cs_fps");
                // High-speed CS fps is editable only in multi-shot modes, and never on FR series.
                // FR series also gets its own entries and values.
                if (highSpeedCsFpsListPreference != null) {
                    // 高速CS時で機種依存かを判別します。
                    boolean isHighSpeedCs = isMultiShot;
                    if (isFrSeries) {
                        isHighSpeedCs = false;
                    }

                    // 高速CSの入力可否状態と、機種依存によってリスト内容を切り替える
                    highSpeedCsFpsListPreference.setEnabled(isHighSpeedCs);
                    if (isFrSeries) {
                        // Entries and values are replaced together so that their indexes stay
                        // aligned.
                        highSpeedCsFpsListPreference.setEntries(R.array.high_speed_cs_fps_names_fr);
                        highSpeedCsFpsListPreference.setEntryValues(R.array.high_speed_cs_fps_values_fr);
                    }
                }

                // MAX/CS連写制限
                ListPreference maxCsShotsListPreference = (ListPreference) findPreference("max_cs_shots");
                // Follows the same rule as the fps list: multi-shot only, off for FR, and
                // FR-specific arrays.
                if (maxCsShotsListPreference != null) {
                    // コントニューアス時で機種依存かを判別します。
                    boolean isHighSpeedCs = isMultiShot;
                    if (isFrSeries) {
                        isHighSpeedCs = false;
                    }

                    // MAX/CS連写切り替え(コントニューアス時で機種依存かを判別)
                    maxCsShotsListPreference.setEnabled(isHighSpeedCs);
                    if (isFrSeries) {
                        maxCsShotsListPreference.setEntries(R.array.max_cs_shots_names_fr);
                        maxCsShotsListPreference.setEntryValues(R.array.max_cs_shots_values_fr);
                    }
                }

                // プレ連写連写制限
                Preference preRecordCsShotsPreference = findPreference("pre_record_cs_shots");
                // Some layouts use the alternate key for this item, so both keys are tried.
                if (preRecordCsShotsPreference == null) {
                    preRecordCsShotsPreference = findPreference("pre_record_cs_shots_fr");
                }
                if (preRecordCsShotsPreference != null) {
                    preRecordCsShotsPreference.setEnabled(isMultiShot);
                }
                // プレ連写連写SW(ビジネスアプリのみ表示)
                TwoLineSwitchPreference preRecordCsShotsSwPreference = (TwoLineSwitchPreference) findPreference("PRE_RECODE_CS_SHOTS_SW");
                // Changed only for business cameras; on other cameras the switch stays as
                // inflated.
                if (preRecordCsShotsSwPreference != null) {
                    if (mCameraManager.isBizCamera()) {
                        preRecordCsShotsSwPreference.setEnabled(isMultiShot);
                        if (isMultiShot) {
                            // setChecked also persists to shared preferences for a persistent
                            // preference. Outside multi-shot, the stored value therefore becomes
                            // false, not just the display.
                            preRecordCsShotsSwPreference.setChecked(jp.co.dradania.exilimconnectnext.app.AppPreferences.getPreRecordCsShotsSw(getActivity()));
                        } else {
                            preRecordCsShotsSwPreference.setChecked(false);
                        }
                    }
                }

                // インターバル設定
                ListPreference shotListPreference = (ListPreference) findPreference("interval_shot_interval");
                // The interval is editable only in an interval rec mode that is not INTERVAL_AUTO.
                if (shotListPreference != null) {
                    // 撮影間隔
                    // 1.インターバル
                    // 2.インターバルオートでない
                    boolean shotEnabled = isIntervalShot;
                    if (isIntervalAutoMode) {
                        shotEnabled = false;
                    }
                    shotListPreference.setEnabled(shotEnabled);

                    // インターバルオートの場合
                    if (isIntervalAutoMode) {
                        // インターバルオート用の撮影間隔リストに切り替える
                        shotListPreference.setEntries(R.array.interval_shot_interval_names_observation);
                        // INTERVAL_AUTO gets the observation arrays, even though the item is
                        // disabled in that mode.
                        shotListPreference.setEntryValues(R.array.interval_shot_interval_values_observation);
                    }
                    // In intelligent mode, the 5-second choice must stay unselectable inside the
                    // list dialog.
                    if (isIntelligentMode) {
                        // インテリジェントの際(RecMode == RecMode.INTELLIGENT)は、5秒を選択できない
                        final boolean isIntelligentMode2 = isIntelligentMode;
                        // Preference.performClick shows the dialog before calling this listener,
                        // so getDialog returns the open AlertDialog. The listener then adjusts
                        // that dialog's ListView.
                        shotListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference p) {
                                ListPreference lp = (ListPreference) p;
                                AlertDialog alert = (AlertDialog)lp.getDialog();
                                final ListView lv = alert.getListView();
                                // The dialog's own item handler is kept so allowed choices still
                                // store the value and close the dialog.
                                final AdapterView.OnItemClickListener orgItemClickListener = lv.getOnItemClickListener();

                                // 初期選択値を保持
                                final String orgSelectedItem = lp.getSummary().toString();
                                // Fires each time a row view is attached to the ListView. The
                                // 5-second row is disabled whenever it appears, including after
                                // scrolling.
                                lv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                                    @Override
                                    public void onChildViewAdded(View parent, View child) {
                                        // 選択後及び初期選択時に通知、無効化したい項目を無効化
                                        CheckedTextView checkedTextView = (CheckedTextView) child;
                                        // Compares by displayed text, so the string resource must
                                        // match the list entry label exactly.
                                        if ((isIntelligentMode2) && (checkedTextView.getText().equals(getString(R.string.interval_shot_interval_5sec)))) {
                                            // インテリジェント時、５秒の選択を無効化
                                            child.setEnabled(false);
                                            child.setClickable(false);
                                        }
                                    }

                                    @Override
                                    public void onChildViewRemoved(View parent, View child) {
                                        // 処理なし
                                    }
                                });

                                // Replaces the dialog's item listener with a filter in front of
                                // the original one.
                                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
                                        // 選択イベント制御。無効化したアイテムが選択された場合、元の状態にする
                                        CheckedTextView checkedTextView = (CheckedTextView) arg1;

                                        // A tap on the 5-second row restores the previous check
                                        // and does not call the original handler, so the dialog
                                        // stays open and the value does not change.
                                        if ((isIntelligentMode2) && (checkedTextView.getText().equals(getString(R.string.interval_shot_interval_5sec)))) {
                                            // インテリジェント時
                                            resetCheckedItem(lv, arg2, orgSelectedItem);
                                        } else {
                                            // それ以外は処理を振る
                                            orgItemClickListener.onItemClick(arg0, arg1, arg2, id);
                                        }
                                    }
                                });

                                // Returning false leaves the framework's remaining click handling
                                // in place.
                                return false;
                            }
                        });
                    }
                }

                // インターバルパターン選択
                ListPreference patternListPreference = (ListPreference) findPreference("interval_shot_pattern");
                // Pattern selection is enabled for every interval mode, including INTERVAL_AUTO.
                // Its listener is always installed but only blocks a row in INTERVAL_AUTO.
                if (patternListPreference != null) {
                    // インターバルパターン選択のEnabled設定
                    boolean enabledFlag = isIntervalShot;
                    patternListPreference.setEnabled(enabledFlag);

                    // Final copy of the mode flag for capture by the anonymous listeners.
                    final boolean isIntervalAutoMode2 = isIntervalAutoMode;
                    patternListPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference p) {
                            ListPreference lp = (ListPreference) p;
                            AlertDialog alert = (AlertDialog)lp.getDialog();
                            final ListView lv = alert.getListView();
                            final AdapterView.OnItemClickListener orgItemClickListener = lv.getOnItemClickListener();

                            // 初期選択値を保持
                            final String orgSelectedItem = lp.getSummary().toString();
                            lv.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                                @Override
                                public void onChildViewAdded(View parent, View child) {
                                    // 選択後及び初期選択時に通知、無効化したい項目を無効化
                                    CheckedTextView checkedTextView = (CheckedTextView) child;
                                    // In INTERVAL_AUTO the pattern_1 row is disabled each time it
                                    // is attached, and the label match must be exact.
                                    if ((isIntervalAutoMode2) && (checkedTextView.getText().equals(getString(R.string.interval_shot_pattern_1)))) {
                                        // インターバルオート時、パターン1の選択を無効化
                                        child.setEnabled(false);
                                        child.setClickable(false);
                                    }
                                }

                                @Override
                                public void onChildViewRemoved(View parent, View child) {
                                    // 処理なし
                                }
                            });

                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long id) {
                                    // 選択イベント制御。無効化したアイテムが選択された場合、元の状態にする
                                    CheckedTextView checkedTextView = (CheckedTextView) arg1;

                                    // A tap on the blocked row restores the earlier check instead
                                    // of passing the click on, so the dialog stays open.
                                    if ((isIntervalAutoMode2) && (checkedTextView.getText().equals(getString(R.string.interval_shot_pattern_1)))) {
                                        // インターバルオート時
                                        resetCheckedItem(lv, arg2, orgSelectedItem);
                                    } else {
                                        // それ以外は処理を振る
                                        orgItemClickListener.onItemClick(arg0, arg1, arg2, id);
                                    }
                                }
                            });

                            // Returning false leaves the framework's remaining click handling in
                            // place.
                            return false;
                        }
                    });
                }

                // 連写/インターバル/動画以外の場合のみ有効にする
                boolean enableFlag = (!isIntervalShot && !isMultiShot && !isMovie);

                // 撮影後の自動コピーの有効/無効
                SwitchPreference autoCopyAfterShutter = (SwitchPreference) findPreference("auto_copy_after_shutter");
                // Auto-copy is allowed only for single still capture: not interval, not multi-shot
                // and not movie.
                if (autoCopyAfterShutter != null) {
                    autoCopyAfterShutter.setEnabled(enableFlag);

                    // 無効であり、Onの状態から遷移した場合のみ、一時的にOffに保つ
                    if (!enableFlag && isAutoCopyAfterShutter) {
                        autoCopyAfterShutter.setChecked(false);
                        // For example, multi-shot with a stored value of on disables the switch
                        // and persists off through setChecked. This flag makes
                        // RestoreAutoCopyAfterShutterState or onPause write true back.
                        mIsNeedRestoreAutoCopyAfterShutter = true;
                    }
                }

                // 撮影後の自動コピーの有効/無効(ビジネスのみ)
                if (mApplicationContext.isBizApp()) {
                    // For business apps, auto-copy is disabled only in PREMIUM_AE_MULTI.
                    boolean enableFlag2 = !isPremiumAeMultiRec;
                    // 撮影後の自動コピーの有効/無効
                    ListPreference listPreference2 = (ListPreference) findPreference("AUTO_COPY_AFTER_SHOOTING");
                    if (listPreference2 != null) {
                        listPreference2.setEnabled(enableFlag2);
                    }

                    // 撮影後自動コピー設定持つLIstPreferenceからリストを取得
                    if (listPreference2 != null) {
                        // 現在のリストを取得
                        CharSequence[] entries = listPreference2.getEntries();

                        // Indexes 0 to 3 are written, so this list needs at least four entries.
                        // Each label gains two newlines and an explanation; for example, label "A"
                        // becomes "A\n\n" followed by the message.
                        if (entries != null) {
                            // 現在の選択肢に追加情報を出力する
                            entries[0] = entries[0] + "\n\n" + getString(R.string.copy_after_shutter_1_no_preview_message);
                            entries[1] = entries[1] + "\n\n" + getString(R.string.copy_after_shutter_1_preview_message);
                            entries[2] = entries[2] + "\n\n" + getString(R.string.copy_after_shutter_2_message);
                            entries[3] = entries[3] + "\n\n" + getString(R.string.copy_after_shutter_3_message);


                            // リストを更新
                            listPreference2.setEntries(entries);
                        }
                    }
                }
            }
            // GOLFコントロールアプリ専用
            else {
                // ムービー録画時間の有効/無効
                ListPreference movieRecTimePreference = (ListPreference) findPreference("MOVIE_REC_TIME");
                // Golf app: recording time is editable only in a golf BS rec mode.
                if (movieRecTimePreference != null) {
                    movieRecTimePreference.setEnabled(recMode.isGolfBs());
                }

                //ムービー設定:GolfBs時の動画品質リストに切り替える
                Preference movieQualityRef = findPreference("MOVIE_QUALITY");
                // The instanceof test also rules out null. Golf BS modes get their own movie
                // quality arrays.
                if (movieQualityRef != null && movieQualityRef instanceof ListPreference) {
                    ListPreference movieQualityPref = (ListPreference) movieQualityRef;
                    if (movieQualityPref != null && recMode.isGolfBs()) {
                        movieQualityPref.setEntries(R.array.movie_quality_golfbs_names);
                        movieQualityPref.setEntryValues(R.array.movie_quality_golfbs_values);
                    }
                }
                // Indexes 0 and 1 are always written, so this list needs at least two entries. The
                // third is touched only if it exists.
                ListPreference listPreference = (ListPreference) findPreference("AUTO_COPY_AFTER_SHOOTING");
                if (listPreference != null) {
                    // 現在のリストを取得
                    CharSequence[] entries = listPreference.getEntries();

                    // 現在の選択肢に追加情報を出力する
                    entries[0] = entries[0] + "\n\n" + getString(R.string.copy_after_shutter_1_message);
                    entries[1] = entries[1] + "\n\n" + getString(R.string.copy_after_shutter_2_message);
                    if (entries.length >= 3) { //設定の選択肢が2つの場合もある
                        entries[2] = entries[2] + "\n\n" + getString(R.string.copy_after_shutter_3_message);
                    }

                    // リストを更新
                    listPreference.setEntries(entries);
                }

                //左打ちの設定
                SwitchPreference lefty = (SwitchPreference) findPreference("GOLF_LEFTY");
                // Lefty, guide, motion shutter and trim follow one rule: editable only in golf BS,
                // and forced off, with the off value persisted, in any other mode.
                if (lefty != null) {
                    lefty.setEnabled(recMode.isGolfBs());
                    if(!recMode.isGolfBs())
                    {
                        lefty.setChecked(false);
                    }
                }

                // ミラーリングの設定
                SwitchPreference mirror= (SwitchPreference) findPreference("GOLF_MIRROR");

                // ガイド表示の設定
                SwitchPreference guide = (SwitchPreference) findPreference("GOLF_GUIDE");
                // Same golf BS rule as lefty.
                if (guide != null) {
                    guide.setEnabled(recMode.isGolfBs());
                    if(!recMode.isGolfBs())
                    {
                        guide.setChecked(false);
                    }
                }

                //モーションシャッターの設定
                SwitchPreference motionShutter= (SwitchPreference) findPreference("MOTION_SHUTTER");
                // Same golf BS rule as lefty.
                if (motionShutter != null) {
                    motionShutter.setEnabled(recMode.isGolfBs());
                    if(!recMode.isGolfBs())
                    {
                        motionShutter.setChecked(false);
                    }
                }

                //動画のトリミング設定
                SwitchPreference trim = (SwitchPreference) findPreference("GOLF_TRIM");
                // Same golf BS rule as lefty.
                if (trim != null) {
                    trim.setEnabled(recMode.isGolfBs());
                    if(!recMode.isGolfBs())
                    {
                        trim.setChecked(false);
                    }
                }

                // プレ連写SWはプレミアムAE連写時のみ有効
                boolean isPremiumAeMulti = (recMode == RecMode.PREMIUM_AE_MULTI);

                // プレ連写連写SW
                SwitchPreference preRecordCsShotsSwPreference = (SwitchPreference) findPreference("PRE_RECODE_CS_SHOTS_SW");
                // In the golf app the pre-record switch is editable only in PREMIUM_AE_MULTI and
                // is stored as off otherwise.
                if (preRecordCsShotsSwPreference != null) {
                    preRecordCsShotsSwPreference.setEnabled(isPremiumAeMulti);
                    if(!isPremiumAeMulti)
                    {
                        preRecordCsShotsSwPreference.setChecked(false);
                    }
                }
            }
            // 設定画面にSummaryの設定
            summaryView();
        }

        /*
         *  (非 Javadoc) @see android.preference.PreferenceFragment#onResume()
         */
        @Override
        public void onResume() {
            // Summaries and the vibration-reduction state track changes only while the fragment is
            // resumed.
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);
        }

        /*
         *  (非 Javadoc) @see android.preference.PreferenceFragment#onPause()
         */
        @Override
        public void onPause() {
            super.onPause();
            // Unregistered before the restore below, so writing the auto-copy value back does not
            // trigger summary updates on this screen.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);

            // 設定でBack, Homeボタンが押された場合にも、値を戻す
            if (mIsNeedRestoreAutoCopyAfterShutter) {
                // Runs on every pause while the flag is set, including Home. On Back or the up
                // arrow, reflectSettingToCamera has already cleared the flag before this point, so
                // nothing is written twice.
                SwitchPreference autoCopyAfterShutter = (SwitchPreference) findPreference("auto_copy_after_shutter");
                if (autoCopyAfterShutter != null) {
                    // Written straight to app preferences rather than through the switch, so the
                    // displayed switch stays off while the stored value returns to on.
                    AppPreferences.setAutoCopyAfterShutter(CustomPreferenceFragment.this.getActivity(), true);
                }
            }
        }

        /**
         * 自動コピーの設定値をもとに戻る
         */
        public void RestoreAutoCopyAfterShutterState() {
            // Called by the activity just before settings are pushed. Clearing the flag stops
            // onPause from writing the value again.
            if (mIsNeedRestoreAutoCopyAfterShutter) {
                // 設定値を元に戻す
                SwitchPreference autoCopyAfterShutter = (SwitchPreference) findPreference("auto_copy_after_shutter");
                if (autoCopyAfterShutter != null) {
                    AppPreferences.setAutoCopyAfterShutter(CustomPreferenceFragment.this.getActivity(), true);
                }
                mIsNeedRestoreAutoCopyAfterShutter = false;
            }
        }

        /**
         * 設定変更と同時に更新を行う対象を選別します。<br>
         * Camera種別情報はArgumentより、呼び出し時必要に応じて取得することができます。<br>
         * @param prefs SharedPreferences
         * @param key 変更された項目のキー
         */
        private void updateEnabled(SharedPreferences prefs, final String key) {
            // MovieQuality が対象の場合のみ対象メソッドを呼び出します
            if (key.equals("MOVIE_QUALITY")) {
                // カメラが動画品質の設定を持つ場合のみ処理を行う
                if (mCameraManager.hasMovieQuality()) {
                    // Runs only for cameras that report a movie quality setting and only when the
                    // layout contains this item.
                    ListPreference vrListPreference = (ListPreference) findPreference("VIBRATION_REDUCTION");
                    if (vrListPreference != null) {
                        // MOVIE_QUALITYから最新の値を取得します
                        MovieQuality movieQuality = AppPreferences.getMovieQuality(getActivity());
                        // 動画品質に連動して、手ブレ補正設定を有効化/無効化
                        boolean isEnabled = (MovieQuality.QUALITY_4K != movieQuality
                                && MovieQuality.HS120 != movieQuality
                                && MovieQuality.HS240 != movieQuality);

                        // For example, HS120, HS240 or QUALITY_4K disable vibration reduction, and
                        // any other quality enables it. Wide cameras are also disabled in WHOLESKY
                        // or PANORAMA, read from the arguments on every call.
                        if (mCameraManager.isWideCamera()) {
                            // Arguments経由で、WideModeの値を取り出す
                            Bundle arguments = getArguments();
                            WideMode wideMode = (WideMode) arguments.getSerializable(INTENTKEY_WIDE_MODE);

                            // 全天球/パノラマが選択されている時も、手ブレ補正設定を無効化する。
                            isEnabled = isEnabled && !(wideMode == WideMode.WHOLESKY || wideMode == WideMode.PANORAMA);
                        }

                        // Enabled,及びSummaryの反映を行います
                        vrListPreference.setEnabled(isEnabled);
                        // Only the display changes: an enabled item shows its current entry, and a
                        // disabled one shows a fixed off text. The stored value is left untouched.
                        if (isEnabled) {
                            vrListPreference.setSummary(vrListPreference.getEntry());
                        } else {
                            vrListPreference.setSummary(R.string.vibration_reduction_off);
                        }
                    }
                }
            }
        }

        /**
         * Initialized with the fragment instance, before onCreate, and registered only between
         * onResume and onPause.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListenter = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Keys not on this screen give null, which setSummary ignores.
                Preference pref = findPreference(key);

                // The summary is refreshed first, then updateEnabled runs, which only reacts to
                // MOVIE_QUALITY.
                setSummary(pref);

                //SharedPreferenceの変更時にEnabledの更新対象項目を、ここで実装(必要に応じて)
                updateEnabled(prefs, key);
            }
        };

        /**
         * Runs last in onCreate and fills only summaries that are still null, so text set earlier
         * for disabled items is kept. Categories are walked recursively through loopOnCategory;
         * any other group is treated as a single item.
         */
        private void summaryView() {

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            for (int index = 0; index < preferenceScreen.getPreferenceCount(); index++) {
                Preference pref = preferenceScreen.getPreference(index);

                if (pref instanceof PreferenceCategory) {
                    // カテゴリの場合
                    PreferenceCategory preferenceCategory = (PreferenceCategory) pref;
                    loopOnCategory(preferenceCategory);
                } else {
                    // カテゴリ以外
                    if (pref.getSummary() == null) {
                        setSummary(pref);
                    }
                }
            }
        }

        /**
         * Recurses into nested categories with the same null-summary rule as summaryView.
         */
        private void loopOnCategory(PreferenceCategory preferenceCategory) {

            for (int index = 0; index < preferenceCategory.getPreferenceCount(); index++) {
                Preference pref = preferenceCategory.getPreference(index);

                if (pref instanceof PreferenceCategory) {
                    // カテゴリの場合
                    PreferenceCategory preferenceCategory2 = (PreferenceCategory) pref;
                    loopOnCategory(preferenceCategory2);
                } else {
                    // カテゴリ以外
                    if (pref.getSummary() == null) {
                        setSummary(pref);
                    }
                }
            }
        }

        /**
         * Chooses the summary by preference type. Checkbox and switch items never get one here.
         */
        private void setSummary(Preference pref) {

            // 存在チェック
            if (pref == null) {
                // Null comes from findPreference for keys missing from the current layout.
                return;
            }

            // キーが存在するか
            if (!pref.hasKey()) {
                // Items without a key have no stored value to show.
                return;
            }

            if (pref instanceof ListPreference) {
                // リスト
                ListPreference listPref = (ListPreference) pref;
                // Shows the label of the current value. If that value is not among the entries,
                // getEntry is null and the summary is cleared.
                pref.setSummary(listPref.getEntry());

            } else if (pref instanceof MultiListPreference) {
                // マルチリスト
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String key = pref.getKey();
                String values = sharedPrefs.getString(key, "--");
                Log.d(TAG, "key: " + key + ", value: " + values + ", pref: " + pref);
            } else if ((!(pref instanceof CheckBoxPreference)) && (!(pref instanceof SwitchPreference))) {
                // リスト以外
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Shows the stored string itself. The stored value must be a String, because
                // SharedPreferences.getString throws ClassCastException for other types.
                pref.setSummary(sharedPrefs.getString(pref.getKey(), null));
            }
        }

        // チェックの見直しを行う
        private void resetCheckedItem(ListView lv, int initIndex, String initItemName) {

            // 初期選択以外があれば、初期選択値のみを選択させる
            lv.setItemChecked(initIndex, false); //選択したものをfalse

            // 初期状態に戻す
            for (int i = 0; i < lv.getCount(); i ++) {
                // Indexes are adapter positions. The first other item whose text equals the saved
                // label is checked again.
                if ((i != initIndex) && String.valueOf(lv.getItemAtPosition(i)).equals(initItemName)) {
                    // initIndex is the blocked row that was just tapped. If no other row shows the
                    // saved label, no row is left checked.
                    lv.setItemChecked(i, true);
                    // Stops at the first match, so with duplicate labels only the earliest row is
                    // checked again.
                    break;
                }
            }
        }
    }
}
