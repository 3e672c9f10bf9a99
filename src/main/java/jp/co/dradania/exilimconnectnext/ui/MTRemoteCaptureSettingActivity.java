/*
 * Settings screen for MT live view capture: switch mode 2 selects the one-shot preference layout
 * and title, and any other value selects the realtime ones. The activity reads the camera address,
 * rec mode, movie flag and switch mode from its intent, has the camera's remote capture manager
 * write its values into preferences, and hands the values to CustomPreferenceFragment through a
 * Bundle. The fragment loads the matching preference XML, adjusts entries for golf BS mode and
 * keeps summaries in step with preference changes. Leaving through back or up sends the settings
 * to the camera, and a camera-lost broadcast opens MainActivity.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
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
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.camera.CameraAddressInfo;
import jp.co.dradania.exilimconnectnext.camera.CameraManager;
import jp.co.dradania.exilimconnectnext.camera.params.RecMode;
import jp.co.dradania.exilimconnectnext.golf.view.view.MTMeasureSettingListPreference;
import jp.co.dradania.exilimconnectnext.util.BroadcastReceiverWithFilter;

/**
 * 
 * ライブビュー表示設定
 *  
 */
public class MTRemoteCaptureSettingActivity extends Activity {
  
  /** DEBUG */
  private static final String TAG = MTRemoteCaptureSettingActivity.class.getSimpleName();
  
  /**
   * Same string as INTENTKEY_ADDRESS; the activity reads the intent with this key and the fragment
   * reads its bundle with the other.
   */
  public static final String EXTRA_ADDRESS = "ADDRESS";
  
  public static final String	INTENTKEY_CAMERA_SERIES_TYPE	= "CAMERA_SERIES_TYPE";
  public static final String	INTENTKEY_REC_MODE				  = "REC_MODE";
  public static final String	INTENTKEY_IS_MOVIE				  = "IS_MOVIE";
  public static final String	INTENTKEY_ADDRESS   			  = "ADDRESS";
  public static final String  INTENTKEY_SWITCH_MODE         = "SWITCH_MODE";
  /**
   * The fragment starts the basic information screen through getActivity().startActivityForResult,
   * so this code reaches the activity's onActivityResult.
   */
  public static final int REQUEST_CODE_BASIC_INFORMATION = 1000;
  
  /** 自動コピー折り返しプリファレンスキー */
  private static final String	AUTO_COPY_AFTER_SHUTTER	= "AutoCopyAfterShutter";
  
  /** Cameraへの接続有無チェック用 */
  private CameraManager			mCameraManager;
  private BroadcastReceiverWithFilter mCameraLostReceiver;

  /**
   * Home Buttonでの離脱判断フラグ.
   */
  private boolean mShouldReturnTopActivity;
  
  /**
   * 2 selects the one-shot layout and title, and any other value, including the default 0, selects
   * realtime.
   */
  private byte mSwitchMode;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_mt_remote_caputure_setting);
    Bundle bundle = new Bundle();
    
    // 設定画面のインテント
    Intent intent = getIntent();
    if (intent != null) {
      mSwitchMode = intent.getByteExtra(INTENTKEY_SWITCH_MODE, (byte)0);
      CameraAddressInfo address = intent.getParcelableExtra(EXTRA_ADDRESS);
      if (address != null) {
        // Stays null when the intent has no address, and every later use checks for null.
        mCameraManager = App.getApp(this).cameraManagerFromAddress(address);
      }
      
      // フラグメントへの引数
      bundle.putSerializable(
          INTENTKEY_CAMERA_SERIES_TYPE, intent.getSerializableExtra(INTENTKEY_CAMERA_SERIES_TYPE));
      bundle.putSerializable(INTENTKEY_REC_MODE, intent.getSerializableExtra(INTENTKEY_REC_MODE));
      bundle.putBoolean(INTENTKEY_IS_MOVIE, intent.getBooleanExtra(INTENTKEY_IS_MOVIE, false));
      bundle.putParcelable(INTENTKEY_ADDRESS, address);
      bundle.putInt(INTENTKEY_SWITCH_MODE, mSwitchMode);
      bundle.putBoolean(AUTO_COPY_AFTER_SHUTTER, AppPreferences.getAutoCopyAfterShutter(this));
      // RESULT_OK is set up front with the incoming intent, so the caller gets it however the
      // screen is closed.
      setResult(RESULT_OK, intent);
    }
    
    
    // Registered and unregistered in onResume and onPause.
    mCameraLostReceiver = new MyCameraLostReceiver(this);
    
    // プリファレンスを更新、カメラが無い場合は何もしない
    if (mCameraManager != null) {
      // Runs before the fragment is committed, so the preferences it loads already hold what the
      // remote capture manager wrote.
      mCameraManager.getRemoteCaptureManager().writeToPreferences();
    }
    
    CustomPreferenceFragment customPreferenceFragment = new CustomPreferenceFragment();
    customPreferenceFragment.setArguments(bundle);
    getFragmentManager().beginTransaction().replace(R.id.content, customPreferenceFragment).commit();
    
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      // Title follows the same switch mode rule as the fragment's choice of layout.
      if (mSwitchMode == 2) {
        setTitle(R.string.mt_oneshot_setting_title);
      }
      else {
        setTitle(R.string.mt_realtime_setting_title);
      }
    }
  }
  
  @Override
  public void onBackPressed() {
    // Settings are sent before super.onBackPressed finishes the activity.
    reflectSettingToCamera();
    
    super.onBackPressed();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Home Buttonで離脱した後の復帰チェック
    if (mShouldReturnTopActivity) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
    
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    // Registered on every resume so a lost camera is noticed only while this screen is in front.
    mCameraLostReceiver.register(this);
    
    GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_2);
  }
  
  @Override
  public void onPause() {
    mCameraLostReceiver.unregister(this);
    
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    super.onPause();
  }
  
  /**
   * Home Buttonでの離脱の対応.
   */
  @Override
  public void onUserLeaveHint() {
    // onUserLeaveHint also fires when this activity launches another one, such as the basic
    // information screen, which is why onActivityResult clears the flag.
    mShouldReturnTopActivity = true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    
    super.onActivityResult(requestCode, resultCode, data);
    // Home Buttonでの離脱判断の抑制.
    if (requestCode == REQUEST_CODE_BASIC_INFORMATION) {
      // onActivityResult runs before onResume, so clearing the flag here stops the return from
      // that screen being treated as a Home-button exit.
      mShouldReturnTopActivity = false;
    }
    
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // パラメータをカメラに送信
        reflectSettingToCamera();
        finish();
        
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
  
  /**
   * カメラ設定をカメラに反映
   */
  private void reflectSettingToCamera() {
	  /** パラメータをカメラに送信 */
	  if (mCameraManager != null) {
		  // Without a camera manager nothing is sent.
		  mCameraManager.getRemoteCaptureManager().actionReflectRemoteCaptureSetting();
	  }
  }
  
  private void startMainActivity() {
	Intent intent = new Intent(this, MainActivity.class);
    startActivity(intent);
  }
  
  //*****************************************************************
  /**
   * 「カメラへの接続有無」のブロードキャスト受信WithFilter.
   * 
   */
  private class MyCameraLostReceiver extends CameraLostReceiver {
    
    /** コンストラクタ */
    public MyCameraLostReceiver(Activity activity) {
      super(activity);
    }
    
    @Override
    protected void finishActivity(boolean isReset) {
      // mActivity is the activity passed to the constructor, here always this outer activity.
      MTRemoteCaptureSettingActivity activity = (MTRemoteCaptureSettingActivity) mActivity;
      
      // When isReset is true nothing happens; otherwise MainActivity is started first and then the
      // superclass finishes this screen.
      if (!isReset) {
        activity.startMainActivity();
        
        super.finishActivity(isReset);
      }
    }
  }
  
  
  
  //*****************************************************************
  /**
   * カメラ設定画面のフラグメント .
   *
   */
	public static class CustomPreferenceFragment extends PreferenceFragment {

		private boolean mIsNeedRestoreAutoCopyAfterShutter;

		/**
		 * Looked up from the address in the fragment arguments, separately from the activity's own
		 * manager.
		 */
		protected CameraManager			mCameraManager;
		
    private App mApplicationContext;
    
		/** カスタムリスナー:リストイベントのフック */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Only the "basic_information" item opens a screen; returning false leaves the default
        // click handling in place.
        if (preference.getKey().equals("basic_information")) {
          Intent in = new Intent(getActivity(), MTRemoteCaptureSettingBasicInformationActivity.class);
          getActivity().startActivityForResult(in, REQUEST_CODE_BASIC_INFORMATION);
        }
        return false;
      }
      
    };
    
    /** カスタムリスナー: プリファレンスアイテム変化イベントのフック */
		private final SharedPreferences.OnSharedPreferenceChangeListener mOnPreferenceChangeListenter
				= new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// findPreference returns null for keys not on this screen, and setSummary ignores
				// null.
				Preference preference = findPreference(key);
				setSummary(preference);
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle bundle = getArguments();

			RecMode	recMode = (RecMode) bundle.getSerializable(INTENTKEY_REC_MODE);
			
			CameraAddressInfo address = bundle.getParcelable(INTENTKEY_ADDRESS);
			
			int switchMode = bundle.getInt(INTENTKEY_SWITCH_MODE);
			
        mApplicationContext = App.getApp(getActivity());
        mCameraManager = mApplicationContext.cameraManagerFromAddress(address);

        // プリファレンスの読み込み
        int resid;
        // Switch mode 2 with golf BS loads pref_oneshot_liveview_golfbs, switch mode 2 otherwise
        // loads pref_oneshot_liveview, and any other mode loads pref_realtime_liveview.
        if (switchMode == 2) {
          if (recMode.isGolfBs()) {
            resid = R.xml.pref_oneshot_liveview_golfbs;
          } else {
            resid = R.xml.pref_oneshot_liveview;
          }
        } else {
          resid = R.xml.pref_realtime_liveview;
        }
        addPreferencesFromResource(resid);
			
        // ゴルフBSの場合は画質の選択肢を差し替える
        Preference pref = findPreference("MOVIE_QUALITY");
        ListPreference listpref = null;
        // The movie quality choices are replaced with the golf BS arrays only when that item
        // exists and is a ListPreference.
        if (pref != null && pref instanceof ListPreference) {
            listpref = (ListPreference)pref;
            if (listpref != null && recMode.isGolfBs()) {
                if (listpref != null) {
                    listpref.setEntries(R.array.movie_quality_golfbs_names);
                    listpref.setEntryValues(R.array.movie_quality_golfbs_values);
                }
            }
        }
        // This cast is unchecked, so if the key exists in the loaded XML it has to be a
        // ListPreference.
        listpref = (ListPreference)findPreference("MOVIE_IMAGE_QUALITY");
        if (listpref != null && recMode.isGolfBs()) {
            listpref.setEntries(R.array.movie_image_quality_names);
            listpref.setEntryValues(R.array.movie_image_quality_values);
        }
        listpref = (ListPreference)findPreference("AUTO_COPY_AFTER_SHOOTING");
        if (listpref != null) {
            // The first two entries get an explanatory message appended, so the list needs at
            // least two entries; for example, an entry "Off" becomes "Off", a blank line, then
            // copy_after_shutter_1_message.
            CharSequence list[] = listpref.getEntries();
            if (null != list) {
          	  list[0] = list[0]
          			  + "\n\n" 
          			  + this.getString(R.string.copy_after_shutter_1_message);
          	  list[1] = list[1]
          			  + "\n\n" 
          			  + this.getString(R.string.copy_after_shutter_2_message);
          	  listpref.setEntries(list);
            }
        }

        // 利き手変更：ゴルフBSの場合のみ有効
        SwitchPreference leftyPref = (SwitchPreference) findPreference("GOLF_LEFTY");
        if (leftyPref != null) {
            // Outside golf BS the switch is disabled and also set to unchecked, which writes false
            // to its shared preference.
            leftyPref.setEnabled(recMode.isGolfBs());
            // 非ゴルフBSの場合、チェックもfalseにしておく。
            if(!recMode.isGolfBs()) {
              leftyPref.setChecked(false);
            }
        }

        // ガイド：ゴルフBSの場合のみ有効
        SwitchPreference guidePref = (SwitchPreference) findPreference("GOLF_GUIDE");
        if (guidePref != null) {
            guidePref.setEnabled(recMode.isGolfBs());
            // 非ゴルフBSの場合、チェックもfalseにしておく。
            if(!recMode.isGolfBs()) {
              guidePref.setChecked(false);
            }
        }

        // Runs after all entry replacements so that ListPreference summaries show the replaced
        // entry text.
        summaryView();
	  }

    @Override
    public void onResume() {
      super.onResume();
      
      // The change listener keeps summaries current while visible; the click listener is set again
      // on every resume.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);
      if (findPreference("basic_information") != null) {
        findPreference("basic_information").setOnPreferenceClickListener(onPreferenceClickListener);
      }
    }

		@Override
		public void onPause() {
			super.onPause();
      SharedPreferences sSharedPreferences = getPreferenceScreen().getSharedPreferences();
      if (findPreference("basic_information") != null) {
        sSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnPreferenceChangeListenter);  
      }
      
      // 自動コピー折り返しの復旧
      if (mIsNeedRestoreAutoCopyAfterShutter) {
        SwitchPreference pref = (SwitchPreference) findPreference("auto_copy_after_shutter");
        if (pref != null) {
          AppPreferences.setAutoCopyAfterShutter(getActivity(), true);
        }
      }
		}


		/**
		 * Fills summaries only for items whose XML gives no summary, recursing into categories
		 * through loopOnCategory.
		 */
		private void summaryView() {
			PreferenceScreen pscr = getPreferenceScreen();
			int count = pscr.getPreferenceCount();

			for (int i = 0; i < count; i++) {
				Preference pref = pscr.getPreference(i);
				if (pref instanceof PreferenceCategory) {
					loopOnCategory((PreferenceCategory) pref);
				}
				else {
					if (pref.getSummary() == null) {
						setSummary(pref);
					}
				}
			}
		}

		/**
		 * Nested categories are walked recursively with the same rule as the top level.
		 */
		private void loopOnCategory(PreferenceCategory category) {
			int count = category.getPreferenceCount();
			for (int i = 0; i < count; i++) {
				Preference pref = category.getPreference(i);
				if (pref instanceof PreferenceCategory) {
					loopOnCategory((PreferenceCategory) pref);
				}
				else {
					if (pref.getSummary() == null) {
						setSummary(pref);
					}
				}
			}
		}

		/** プリファレンスキーに対応するサマリ項目を取得して表示する. */
		private void setSummary(Preference pref) {

			if (pref != null && pref.hasKey()) {
				// Checked before ListPreference, so if MTMeasureSettingListPreference extends it,
				// its own display text is used.
				if (pref instanceof MTMeasureSettingListPreference) {
					MTMeasureSettingListPreference listpref = (MTMeasureSettingListPreference) pref;
					listpref.setSummary(listpref.getEntryDisplays());

				}
				else if (pref instanceof ListPreference) {
					ListPreference listpref = (ListPreference) pref;
					listpref.setSummary(listpref.getEntry());

				}
				else if (pref instanceof MultiListPreference) {
					MultiListPreference listpref = (MultiListPreference) pref;
					// Shows both selected entries joined by a comma, for example "A,B".
					listpref.setSummary(listpref.getEntry1() + "," + listpref.getEntry2());
				}
				else if (pref instanceof CheckBoxPreference) {
					/* チェックボックスはサマリは不要 */
				}
				else if (pref instanceof SwitchPreference) {
					/* スイッチプリファレンスはサマリは不要 */
				}
				else {
					// Any other preference type shows its stored string value, or no summary when
					// none is stored.
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String summary = sp.getString(pref.getKey(), null);
					pref.setSummary(summary);
				}
			}
		}

		private void resetCheckedItem(ListView listView, int position, String tag) {
			listView.setItemChecked(position, false);
			for (int i = 0; i < listView.getChildCount(); i++) {
				if (i != position && ((CheckedTextView) listView.getChildAt(i)).getText().equals(tag)) {
					listView.setItemChecked(i, true);
					break;
				}
			}
		}

	}
}
