/*
 * Shows the coupon web page in a WebView inside a branded screen with a back button and a
 * no-connectivity message. onCreate takes the page URL from the homescreen configuration, sets up
 * caching and the WebView client, and then calls loadContent. The WebViewClient toggles the
 * progress bar, records the last finished page in currentUrl, and sends links outside the host to
 * other apps. A "firstStart" flag in the "avdCoupons" preferences decides whether the offline
 * message appears: it is only cleared once a page has finished loading.
 */
package galmenia.avd.com.galmenia.coupons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.Logger;

public class AvDCouponsActivity extends AppCompatActivity {

    private static final String TAG = AvDCouponsActivity.class.getSimpleName();

    WebView webView;
    ProgressBar progressBar;
    /**
     * Links are sorted against this host by substring match in shouldOverrideUrlLoading.
     */
    private String url, host = "avd.de";
    /**
     * Last page that finished loading, seeded with the start URL in onCreate; onReceivedError
     * reloads it after a host-lookup failure.
     */
    String currentUrl = "";
    SharedPreferences preferences;

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // After the first page finishes, loadContent no longer blocks an offline start, so
            // later launches can show cached content.
            preferences.edit().putBoolean("firstStart", false).apply();
            currentUrl = url;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a host-lookup error the activity shows a toast and
            // reloads the last page that finished, which is the start URL before any page has
            // finished, unless that page is the one that failed.
            if (errorCode == ERROR_HOST_LOOKUP) {
                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                if (!currentUrl.equals(failingUrl))
                    view.loadUrl(currentUrl);
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Substring test: any URL whose text contains the host anywhere, including its path or
            // query, stays in the WebView. All other URLs go to an ACTION_VIEW intent.
            if (url.contains(host)) {
                Logger.logInfo(TAG, "Load url in web view: " + url);
                view.loadUrl(url);
                return false;
            } else {
                Logger.logInfo(TAG, "Load url externally: " + url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        }
    };

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts any active network as available, even one that is not yet connected.
        return activeNetworkInfo != null;
    }

    private void loadContent() {
        // The offline message replaces the WebView only when no page has ever finished and there
        // is no active network. Once "firstStart" is false, the load always goes ahead, relying on
        // the cache. Tapping the message calls this method again to retry.
        if (preferences.getBoolean("firstStart", true) && !isNetworkAvailable()) {
            findViewById(R.id.tvNoConnectivity).setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvNoConnectivity).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avd_coupons);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        progressBar = (ProgressBar) findViewById(R.id.pbWebViewLoading);

        // Brand foreground colour picks black or white text for the header and the offline
        // message.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.avdCouponsHeader)).setTextColor(Color.BLACK);
            ((TextView) findViewById(R.id.tvNoConnectivity)).setTextColor(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.avdCouponsHeader)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.tvNoConnectivity)).setTextColor(Color.WHITE);
        }

        //set up header
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                AvDCouponsActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

            }
        });

        //set up webview
        webView = (WebView) findViewById(R.id.wvCouponsContent);
        // Without the WebView in the layout the screen closes at once.
        if (webView == null) {
            finish();
            return;
        }
        //get url
        for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages) {
            // Scans every page with function code "119"; if several match, the last one's weblink
            // wins.
            if (page.functionCode.equals("119")) {
                url = page.weblink;
            }
        }

        // No matching page, or an empty link, closes the screen before any view listener or
        // preference is set up.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }
        currentUrl = url;
        Logger.logInfo(TAG, "URL to load: " + url);
        Logger.logInfo(TAG, "Host: " + host);

        findViewById(R.id.tvNoConnectivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContent();
            }
        });

        //set up caching
        preferences = getSharedPreferences("avdCoupons", MODE_PRIVATE);
        // preferences must be assigned before setWebViewClient and loadContent, because both the
        // client callbacks and loadContent read it.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getCacheDir().getPath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // When offline at start, cached copies are used even if stale, and the network is tried
        // only when no cached copy exists. The mode is fixed here and not updated if connectivity
        // returns.
        if (!isNetworkAvailable()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024); // 8MB
        webView.getSettings().setDomStorageEnabled(true);

        //set up web view
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);

        //load content into web view
        loadContent();
    }

    //go back on pressing back key instead of closing the app
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, then closes the screen with the same slide-out
        // animation as the header button. Back is consumed in both cases, so onBackPressed is not
        // reached from this key.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                        AvDCouponsActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
