/*
 * Shows the operations guide web page for the current app type inside a WebView. The URL comes
 * from a string resource picked by the App's type, and the page is loaded once in onCreate. The
 * WebViewClient hides the progress view and sets the activity title when a page finishes. Each
 * resume reports a screen view to analytics, and the action bar's up button closes the activity.
 */
package jp.co.dradania.exilimconnectnext.ui;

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

public class OperationsGuideActivity extends Activity {

    /**
     * ログ用.
     */
    private static final String TAG =
            OperationsGuideActivity.class.getSimpleName();
    
    /**
     * Applicationクラスのオブジェクト.
     */
    private App mApplicationContext;
    
    /**
     * Created in the layout and found in onCreate; the WebViewClient callbacks use it once a page
     * has loaded.
     */
    protected WebView mWebView;
    
    protected View mProgressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate:");
        
        setContentView(R.layout.activity_operations_guide);
        
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        
        /* Applicationclassインスタンスを取得 */
        mApplicationContext = App.getApp(this);

        mWebView = (WebView) findViewById(R.id.webView);
        // Shown until the first page finishes, then hidden and never shown again, even when later
        // pages load.
        mProgressBar = findViewById(R.id.progressBar);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "onPageStarted: " + url);
                // Sets the window's own progress indicator, which is separate from mProgressBar.
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
                setProgressBarIndeterminateVisibility(false);

                // Uses the page's title when it is non-empty, otherwise the fixed operations guide
                // title.
                String title = view.getTitle();
                if (title != null && !title.isEmpty()) {
                    setTitle(view.getTitle());
                } else {
                    setTitle(R.string.operations_guide);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Log.w(TAG, "onReceivedError(" + errorCode + ", " + description + ", " +
                           failingUrl + ")");
            }
        });
        
        // Each of NORMAL, BIZ and GOLF maps to its own manual URL string resource.
        int resId = 0;
        switch (mApplicationContext.getAppType()) {
            case NORMAL:
                resId = R.string.manual_url;
                break;
            case BIZ:
                resId = R.string.manual_url_biz;
                break;
            case GOLF:
                resId = R.string.manual_url_golf;
                break;
            default:
                break;
        }
        String url = getString(resId);

        // Clearing the cache and history before the load means the page is fetched again rather
        // than served from the cache, and back history starts empty.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, not only on create, so returning to this screen is counted each
        // time.
        GoogleAnalyticsSender.sendGAScreen(R.string.ga_screen_z01_1);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The up arrow finishes this activity, which returns to whatever screen started it.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
