/*
 * Shows the first-aid page from the app assets in a WebView with JavaScript, page index 2 from
 * EmergencyContacts. Page scripts can reach an AudioInterface under the name "AndAud". After each
 * page finishes, a javascript: URL paints the element with id "main" in the brand background
 * colour. A "tel:112" navigation also opens the dialer. onResume refreshes helpContent from
 * EmergencyContacts when a network is connected or connecting, and onPause stops audio.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.avd.galmenia.R;

import java.util.HashMap;

import galmenia.avd.com.galmenia.model.AppConfig;

public class FirstAidActivity extends Activity {

    /**
     * Set only in onResume while online; before the first online resume it is null.
     */
    HashMap<String, String> helpContent;
    private WebView webView;
    private Context context;

    private AudioInterface audioInterface;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.erstehilfe_layout);
        context = this;
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        webView = (WebView) findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        audioInterface = new AudioInterface(this);
        // Page scripts reach the audio bridge under this name.
        webView.addJavascriptInterface(audioInterface, "AndAud");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppConfig cfg = AppConfig.getInstance();
                // The brand colour is stored without "#", so the prefix is added before it is
                // placed in the script.
                String hex = "#" + cfg.brand.backgroundColor;

                // Only the element with id "main" is coloured; on a page without that element,
                // getElementById returns null and the script fails, leaving the colour unchanged.
                webView.loadUrl("javascript:(function() { " +
                        "document.getElementById(\"main\").style.backgroundColor = '"+hex+"'; })()");

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // A tel:112 link reloads this screen's start page 2 and opens the dialer with 112
                // filled in.
                if(url.equals("tel:112")){
                    webView.loadUrl("file:///android_asset/" + EmergencyContacts.getPagePath(FirstAidActivity.this, 2));
                    dialNumber("112");
                }

                super.onPageStarted(view, url, favicon);
            }

        });

        // Same asset page index as the reload in onPageStarted, so a 112 link returns to this
        // start page.
        webView.loadUrl("file:///android_asset/" + EmergencyContacts.getPagePath(this, 2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops page audio when the screen goes to the background.
        audioInterface.stopAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isNetworkAvailable()) {
            helpContent = EmergencyContacts.getContacts(this);
        }
    }

    public void dialNumber(String number) {
        Uri uri = Uri.parse("tel:" + number);
        // ACTION_DIAL fills in the number without placing the call.
        startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // Online means an active network that is connected or connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
