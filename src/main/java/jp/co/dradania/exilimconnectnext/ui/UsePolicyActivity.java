/*
 * Shows the terms of use and, until the user has accepted them, asks for acceptance. If
 * AppPreferences has no acceptance stored, onCreate replaces the action bar with confirm and
 * decline buttons and loads the agreement text with clickable web links. Otherwise it loads the
 * plain text and sets RESULT_OK at once. The text is read as UTF-16, and a fixed app name in it is
 * replaced by the installed application's name. Confirm stores acceptance and returns RESULT_OK;
 * decline returns RESULT_CANCELED.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;
import jp.co.dradania.exilimconnectnext.util.PackageInfoUtil;
import jp.co.dradania.exilimconnectnext.util.TextUtil;

public class UsePolicyActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "UsePolicyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate:");
        setContentView(R.layout.activity_use_policy);

        String policyText;
        if (!AppPreferences.getTermsOfUseAccepted(this)) { // 利用規約に未同意の場合
            // Inflated with the action bar's themed context, so the custom view takes on the bar's
            // styling.
            LayoutInflater layoutInflater = (LayoutInflater) getActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View customNav = layoutInflater.inflate(R.layout.actionbar_confirm_or_not, null);
            ActionBar actionBar = getActionBar();
            // The mask covers custom, home and title but turns on only custom, so home and title
            // are hidden and the two buttons fill the bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

            Button button = (Button) customNav.findViewById(R.id.confirm_button);
            button.setOnClickListener(this);
            button = (Button) customNav.findViewById(R.id.not_confirm_button);
            button.setOnClickListener(this);

            TextView textView = (TextView)findViewById(R.id.usePolicyTextView);
            // Auto-link is set before the text, so URLs in the agreement become tappable when
            // setText runs.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            policyText = TextUtil.readRawTextResource(R.raw.eul_agree, "UTF-16", this);
        } else {
            // Already accepted: the result is OK even if the user just leaves with back or Up.
            setResult(RESULT_OK);
            policyText = TextUtil.readRawTextResource(R.raw.eul, "UTF-16", this);
        }
        // テキスト中のアプリ名を実際のアプリ名に置き換える
        policyText = policyText.replace("EXILIM Connect",
                PackageInfoUtil.getApplicationName(this));
        // The text is set only when both the view and the text exist.
        TextView textView = (TextView) findViewById(R.id.usePolicyTextView);
        if (textView != null && policyText != null) {
            textView.setText(policyText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_g01_1_);
    }

    @Override
    public void onClick(View view) {
        // Any other click, which here is the not-confirm button, counts as declining.
        if (view.getId() == R.id.confirm_button) {
            AppPreferences.setTermsOfUseAccepted(true, this);
            setResult(RESULT_OK);
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes without setting a result, so the caller sees RESULT_CANCELED unless
            // onCreate already set RESULT_OK.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
