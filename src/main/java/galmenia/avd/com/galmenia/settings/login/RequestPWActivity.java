/*
 * Shows a password-reset web page inside a branded screen, using the AppConfig background colour
 * for the layout and status bar and a header colour that depends on darkForeground. It has no
 * input fields and makes no server calls of its own.
 */
package galmenia.avd.com.galmenia.settings.login;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class RequestPWActivity extends AppCompatActivity {
    private String logTag = "REQUESTPWACTIVITY";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after the finish so the slide-right animation replaces the default back
        // transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestpw);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout layout = (RelativeLayout)findViewById(R.id.requestpwData);
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        WebView webView = (WebView)findViewById(R.id.webViewPW);
        // Setting a WebViewClient keeps links followed in the page inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://www.autoclub.example/login/passwort-vergessen/");

        // Only the header is recoloured: black for a dark foreground, white otherwise.
        int textColor = Color.WHITE;
        if (AppConfig.getInstance().brand.darkForeground) {
            textColor = Color.BLACK;
            ((TextView) findViewById(R.id.requestpwHeader)).setTextColor(textColor);
        } else {
            ((TextView) findViewById(R.id.requestpwHeader)).setTextColor(textColor);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
