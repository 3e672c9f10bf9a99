/*
 * Displays the privacy policy string resource in a text view, turning web addresses into tappable
 * links, under a title set from resources. The activity closes itself when the action bar's Up
 * item is chosen.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import jp.co.dradania.exilimconnectnext.R;

/**
 * Shows the privacy policy (what the app collects, such as location for geotags, and how it is used). Up or Back closes it.
 */
public class PrivacyPolicyActivity extends Activity {
    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_privacy_policy);
        setTitle(R.string.privacy_policy_title);

        // The action bar may be absent, for example under a theme without a title, so Up is
        // enabled only when it exists.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView textView = (TextView) findViewById(R.id.privacyPolicyTextView);
        if (textView != null) {
            // The mask must be set before the text, because links are applied when setText runs.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            textView.setText(R.string.privacy_policy_text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes the activity instead of navigating to a parent, which gives the same
            // result as Back.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
