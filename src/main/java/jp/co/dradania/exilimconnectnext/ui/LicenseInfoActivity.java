/*
 * Displays the licence text from a string resource in one text view, turns web addresses into
 * tappable links, and closes on Up.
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
 * Shows the licences of the open-source software the app uses. Up or Back closes it.
 */
public class LicenseInfoActivity extends Activity {
    private static final String TAG = LicenseInfoActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_license_info);
        setTitle(R.string.license_info_title);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView textView = (TextView) findViewById(R.id.licenseInfoTextView);
        // Guarded so that a layout without this view still opens, just with no text.
        if (textView != null) {
            // The mask is set before setText so that the links are applied when the text is set.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            textView.setText(R.string.license_info_text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up only finishes this screen rather than navigating to a parent, the same as Back.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
