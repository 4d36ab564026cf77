/*
 * Shows a web page under a header tinted with the brand colour from AppConfig. The address comes
 * from the launching intent's "url" extra. The header text is black or white depending on
 * darkForeground.
 */
package galmenia.avd.com.galmenia;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class InfoActivity extends AppCompatActivity {

    private String url;

    /**
     * Public with a View parameter so a layout onClick attribute can call it; it only defers to
     * the normal back behaviour.
     */
    public void navigateBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        RelativeLayout textHeader = (RelativeLayout)findViewById(R.id.info);
        // The brand colour is stored without the leading hash; parseColor throws
        // IllegalArgumentException if the result is not a valid colour.
        textHeader.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        getSupportActionBar().hide();
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground),
                Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        WebView myWebView = (WebView) findViewById(R.id.webViewInfo);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        myWebView.setWebViewClient(new WebViewClient());

        // Requires the intent to carry extras; without them getExtras() returns null and this line
        // throws.
        this.url = (String) getIntent().getExtras().get("url");
        myWebView.loadUrl(this.url);

        if(AppConfig.getInstance().brand.darkForeground){
            ((TextView)findViewById(R.id.infoHeader)).setTextColor(Color.BLACK);
        }else{
            ((TextView)findViewById(R.id.infoHeader)).setTextColor(Color.WHITE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
