/*
 * Shows the golf lesson web page, whose URL comes from a string resource, in a WebView, with the
 * action bar's Up button closing the screen. onCreate wires a WebViewClient that drives two
 * progress indicators and sets the activity title from the loaded page, then clears cache and
 * history, enables JavaScript and loads the URL. onResume sends an analytics screen each time the
 * activity comes to the front.
 */
package jp.co.dradania.exilimconnectnext.golf.view.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.App;
import jp.co.dradania.exilimconnectnext.app.GoogleAnalyticsSender;

public class LessonActivity extends Activity {
    private static final String TAG = LessonActivity.class.getSimpleName();

    /* WebView to show Lesson */
    protected WebView mWebView;

    /* Show while loading */
    protected View mProgressBar;

    /** Application context. */
    private App mApplicationContext;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate:");
        // Reuses the questionnaires layout; a missing webView id leaves mWebView null and
        // setWebViewClient throws, while a missing progressBar is tolerated by the null check
        // below.
        setContentView(R.layout.activity_questionnaires);

        // Enable action bar's back button
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mApplicationContext = App.getApp(this);

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);

        // Show progressBar and set title to webView's title when page loaded
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: " + url);
                // Only the action bar indicator is turned on; the content progressBar is never
                // shown again, so after the first finished load it stays hidden for later
                // navigations.
                setProgressBarIndeterminateVisibility(true); // ActionBar's progressBar
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE); // content progressBar
                }
                setProgressBarIndeterminateVisibility(false); // ActionBar's progressBar

                String title = view.getTitle();
                // A null or empty page title falls back to label_lesson, so the title is never set
                // blank.
                if (title != null && !title.isEmpty()) {
                    setTitle(view.getTitle());
                } else {
                    setTitle(R.string.label_lesson);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Errors are only logged; nothing is shown to the user.
                Log.w(TAG, "onReceivedError(" + errorCode + ", " + description + ", " + failingUrl + ")");
            }
        });

        String url = getString(R.string.lesson_url_golf);
        // Passing true also clears disk files, so each opening fetches the lesson afresh rather
        // than from cache.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        // Without this, any script on the lesson page does not run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        // Sent on every resume, including returns from other apps, not only on creation.
        super.onResume();

        // Track ga
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_z01_1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        final boolean result;
        switch (itemId) {
            // The Up arrow just finishes this activity, returning to whatever lies below it in the
            // back stack.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
