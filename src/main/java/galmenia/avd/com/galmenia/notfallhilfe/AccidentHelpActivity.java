/*
 * Shows an emergency help page from the app assets in a WebView with JavaScript, page index 0 from
 * EmergencyContacts. Page scripts can reach an AudioInterface under the name "AndAud". After each
 * page finishes, a javascript: URL paints the page body in the brand background colour. Navigating
 * to "tel:112" reloads the start page and opens the dialer. onResume fetches contacts into
 * helpContent only when a network is connected or connecting, and onPause stops any playing audio.
 */
package galmenia.avd.com.galmenia.notfallhilfe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.avd.galmenia.R;

import java.util.HashMap;

import galmenia.avd.com.galmenia.model.AppConfig;

public class AccidentHelpActivity extends AppCompatActivity {
    /**
     * Filled only in onResume when online; otherwise it keeps its earlier value, which is null
     * before the first online resume.
     */
    HashMap<String, String> helpContent;
    private WebView webView;
    private AudioInterface audioInterface;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_help);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);



        webView = (WebView) findViewById(R.id.webview1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        audioInterface = new AudioInterface(this);
        // Page scripts call the bridge by this name, for example AndAud.playAudio with an asset
        // path.
        webView.addJavascriptInterface(audioInterface, "AndAud");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppConfig cfg = AppConfig.getInstance();
                // The configured colour is stored without a leading "#", so one is added before it
                // goes into the script.
                String hex = "#" + cfg.brand.backgroundColor;

                webView.loadUrl("javascript:(function() { " +
                        "document.body.style.backgroundColor = '"+hex+"'; })()");

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Only the exact string "tel:112" is handled; other tel: links get the default
                // handling.
                if(url.equals("tel:112")){
                    webView.loadUrl("file:///android_asset/" + EmergencyContacts.getPagePath(AccidentHelpActivity.this,0));
                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user.
                    dialNumber("112");
                }

                super.onPageStarted(view, url, favicon);
            }

        });

        webView.loadUrl("file:///android_asset/" + EmergencyContacts.getPagePath(AccidentHelpActivity.this,0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops audio started from the page so it does not keep playing after the screen leaves
        // the foreground.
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
        startActivity(new Intent(Intent.ACTION_DIAL, uri));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();
        // Unlike a bare null check, this also requires the network to be connected or connecting.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
