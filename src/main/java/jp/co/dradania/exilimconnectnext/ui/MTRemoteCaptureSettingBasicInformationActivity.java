/*
 * Hosts a preference screen for basic-information settings. onCreate swaps a
 * CustomPreferenceFragment into R.id.content, and that fragment loads its entries from an XML
 * resource and fills in a summary for each entry that lacks one. While the fragment is resumed, it
 * also refreshes an entry's summary whenever that entry's shared preference changes. The activity
 * keeps the display on only between onResume and onPause. Once onUserLeaveHint has fired, the next
 * onResume sends the user back to MainActivity instead of showing this screen again.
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

import androidx.annotation.Nullable;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.golf.view.view.MTMeasureSettingListPreference;

/**
 * 機能設定(基本情報)
 */
public class MTRemoteCaptureSettingBasicInformationActivity extends Activity {

    private static final String TAG = MTRemoteCaptureSettingBasicInformationActivity.class.getSimpleName();
    /**
     * Set to true only in onUserLeaveHint and read only in onResume. It is never reset, because
     * the path it triggers finishes this activity.
     */
    private boolean mShouldReturnTopActivity = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mt_remote_caputure_setting);
        final CustomPreferenceFragment customPreferenceFragment = new CustomPreferenceFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, customPreferenceFragment).commit();
        final ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The result is set once, up front, so closing by back or by the up arrow both hand
        // RESULT_OK to the caller.
        setResult(RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // CLEAR_TOP brings an existing MainActivity to the front by finishing the activities above
        // it in the task, and finish() closes this screen as well.
        if (mShouldReturnTopActivity) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // Paired with clearFlags in onPause, so the display stays on only while this screen is in
        // the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_e04_2);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onUserLeaveHint() {
        // 画面から離れた場合は、次回表示時にトップ画面へ戻す。
        mShouldReturnTopActivity = true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate closes this screen, just as back would.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Holds the preference entries whose summaries mirror their current values, set once on
     * creation and refreshed on each change while resumed.
     */
    public static class CustomPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.pref_measure_basic_information_liveview);

            mApplicationContext = App.getApp(getActivity());

            // Must run after addPreferencesFromResource, because it walks the screen that call
            // builds.
            summaryView();
        }

        private App mApplicationContext;

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so summaries follow preference changes only
            // while the fragment is visible.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        }

        private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // findPreference returns null for a key that is not on this screen, and setSummary
                // ignores null.
                setSummary(findPreference(key));
            }
        };

        /**
         * Fills only summaries that are still null, so a summary written in the XML is kept, and
         * hands categories to loopOnCategory.
         */
        private void summaryView() {
            final PreferenceScreen preferenceScreen = getPreferenceScreen();
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference pref = preferenceScreen.getPreference(i);
                if (pref instanceof PreferenceCategory) {
                    loopOnCategory((PreferenceCategory) pref);
                } else {
                    if (pref.getSummary() == null) {
                        setSummary(pref);
                    }
                }
            }
        }

        /**
         * Recursion covers categories nested to any depth, with the same null-summary rule as
         * summaryView.
         */
        private void loopOnCategory(PreferenceCategory category) {
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                Preference pref = category.getPreference(i);
                if (pref instanceof PreferenceCategory) {
                    loopOnCategory((PreferenceCategory) pref);
                } else {
                    if (pref.getSummary() == null) {
                        setSummary(pref);
                    }
                }
            }
        }

        /**
         * Picks summary text by type: getEntryDisplays for the custom list, the chosen entry label
         * for a ListPreference, and entries "A" and "B" of a MultiListPreference joined as "A,B".
         * For any other keyed entry it uses the stored string. Entries without a key are skipped,
         * and check boxes and switches are left alone.
         */
        private void setSummary(@Nullable Preference preference) {
            if (preference != null && preference.hasKey()) {
                if (preference instanceof MTMeasureSettingListPreference) {
                    MTMeasureSettingListPreference listPreference = (MTMeasureSettingListPreference) preference;
                    listPreference.setSummary(listPreference.getEntryDisplays());
                }else if (preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;
                    listPreference.setSummary(listPreference.getEntry());
                } else if (preference instanceof MultiListPreference) {
                    MultiListPreference multiListPreference = (MultiListPreference) preference;
                    multiListPreference.setSummary(multiListPreference.getEntry1() + "," + multiListPreference.getEntry2());
                } else if (!(preference instanceof CheckBoxPreference) && !(preference instanceof SwitchPreference)) {
                    // Reads the default shared preferences. A key with no stored value yields
                    // null, which leaves the summary empty.
                    preference.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(preference.getKey(), null));
                }
            }
        }
    }
}
