/*
 * Hosts a preference fragment that edits the measurement settings and keeps each preference's
 * summary text in step with its stored value. The activity sets RESULT_OK once at creation and
 * keeps the screen on only while it is resumed. If the user left the app from here, the next
 * resume sends them back to MainActivity; a return from the basic information screen clears that
 * request first. The nested fragment fills summaries for the whole tree once in onCreate, then
 * refreshes one preference each time a shared preference changes, listening only between onResume
 * and onPause.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.view.MenuItem;
import android.view.WindowManager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.view.view.MTMeasureSettingListPreference;
import jp.co.dradania.exilimconnectnext.ui.MTRemoteCaptureSettingBasicInformationActivity;
import jp.co.dradania.exilimconnectnext.ui.MainActivity;
import jp.co.dradania.exilimconnectnext.ui.MultiListPreference;

/**
 * Settings of the MT-only measurement: handedness (GOLF_LEFTY), club type (MEASURE_CLUB_TYPE),
 * tag (MEASURE_TAG), whether the BVH/XML files are kept (MEASURE_SAVE_BVH), and a link to the
 * player's basic information (gender, age, height, weight). Values are stored in the default
 * shared preferences; the caller reads them (and sends the handedness to the tracker) when this
 * screen returns.
 */
public class MTMeasureSettingActivity extends Activity {

    /**
     * Key of the entry in pref_measure_setting that opens the basic information screen; the
     * fragment's onCreate attaches a click listener to it.
     */
    private static final String KEY_BASIC_INFORMATION = "basic_information";
    /**
     * Passed by the fragment to the activity's startActivityForResult and matched in
     * onActivityResult to tell that return apart from any other.
     */
    private static final int REQUEST_CODE_BASIC_INFORMATION = 1000;

    /**
     * Set when the user leaves the app from here; the next resume goes back to the top screen, as
     * the other setting screens of the MT flow do.
     */
    private boolean mShouldReturnTopActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the R.id.content container that receives the settings fragment.
        setContentView(R.layout.activity_mt_remote_caputure_setting);
        // replace leaves a single settings fragment in the container even when onCreate runs again
        // after the activity is recreated.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new MeasureSettingFragment()).commit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.measure_setting_title);

        // The caller re-reads the preferences however this screen is closed.
        setResult(RESULT_OK, getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is only set by onUserLeaveHint; CLEAR_TOP makes MainActivity the top of the
        // task again, and finish closes this screen as well.
        if (mShouldReturnTopActivity) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        // Paired with clearFlags in onPause, so the screen is kept on only while this activity is
        // in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    public void onUserLeaveHint() {
        // Starting another activity from here can also trigger this hint, which is why
        // onActivityResult clears the flag again for the basic information request.
        mShouldReturnTopActivity = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Opening the basic information screen is not leaving the app.
        if (requestCode == REQUEST_CODE_BASIC_INFORMATION) {
            // onActivityResult runs before onResume, so clearing the flag here keeps the return
            // from the basic information screen from being treated as a return from outside the
            // app.
            mShouldReturnTopActivity = false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // No result needs setting here; onCreate already set RESULT_OK.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference screen built from pref_measure_setting that writes to the default shared
     * preferences and shows each value as its preference's summary.
     */
    public static class MeasureSettingFragment extends PreferenceFragment {

        /**
         * Kept in a field so the same instance is registered and unregistered; SharedPreferences
         * does not hold its listeners strongly, so an unreferenced listener could stop being
         * called.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener mChangeListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        // findPreference returns null for a key that is not on this screen, and
                        // setSummary ignores null.
                        setSummary(findPreference(key));
                    }
                };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_measure_setting);

            Preference basicInformation = findPreference(KEY_BASIC_INFORMATION);
            // The null check lets the screen work when the XML has no basic information entry.
            if (basicInformation != null) {
                basicInformation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), MTRemoteCaptureSettingBasicInformationActivity.class);
                        // Started through the activity, not the fragment, so the activity's
                        // onActivityResult receives REQUEST_CODE_BASIC_INFORMATION unchanged.
                        getActivity().startActivityForResult(intent, REQUEST_CODE_BASIC_INFORMATION);
                        return true;
                    }
                });
            }
            // Fills initial summaries once; after that only the change listener updates them.
            summaryView(getPreferenceScreen());
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is active only while this fragment is resumed; onPause removes it.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mChangeListener);
        }

        @Override
        public void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mChangeListener);
            super.onPause();
        }

        /**
         * Walks the tree depth-first, descending only into PreferenceCategory, and gives a summary
         * only to preferences whose XML set none; later changes overwrite any summary through the
         * listener regardless.
         */
        private void summaryView(PreferenceGroup group) {
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference pref = group.getPreference(i);
                if (pref instanceof PreferenceCategory) {
                    summaryView((PreferenceCategory) pref);
                } else if (pref.getSummary() == null) {
                    setSummary(pref);
                }
            }
        }

        private void setSummary(Preference pref) {
            // Preferences of any type not tested below, such as the basic information link, fall
            // through every branch and keep their current summary.
            if (pref == null || !pref.hasKey()) {
                return;
            }
            // The custom list type is tested before ListPreference so that getEntryDisplays, not
            // getEntry, supplies the text for any object that is both.
            if (pref instanceof MTMeasureSettingListPreference) {
                MTMeasureSettingListPreference listPref = (MTMeasureSettingListPreference) pref;
                listPref.setSummary(listPref.getEntryDisplays());
            } else if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                listPref.setSummary(listPref.getEntry());
            } else if (pref instanceof MultiListPreference) {
                MultiListPreference multiListPref = (MultiListPreference) pref;
                // Both selected entries are shown joined by a comma, for example "A,B".
                multiListPref.setSummary(multiListPref.getEntry1() + "," + multiListPref.getEntry2());
            } else if (pref instanceof EditTextPreference) {
                pref.setSummary(((EditTextPreference) pref).getText());
            } else if (pref instanceof CheckBoxPreference || pref instanceof SwitchPreference) {
                // switches keep the summary from the XML
            }
        }
    }
}
