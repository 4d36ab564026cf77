/*
 * Shows the disclaimer page bundled in the app's assets inside a WebView. The background, status
 * bar and header text color come from the shared AppConfig brand settings, and entering and
 * leaving use paired slide animations.
 */
package galmenia.avd.com.galmenia.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class DisclaimerActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		// Called right after setContentView so the left-slide pair replaces the default enter
		// animation for this launch.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		RelativeLayout lay = (RelativeLayout) this.findViewById(R.id.disclaimer);
		// backgroundColor must come without a leading '#'. Color.parseColor throws
		// IllegalArgumentException if the combined string is not a valid color.
		lay.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		StatusBarHelper.setStatusBarColor(this, this.getResources(), this.findViewById(R.id.statusBarBackground),
				Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		WebView mywebview = (WebView) this.findViewById(R.id.webViewDisclaimer);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		mywebview.setWebViewClient(new WebViewClient());
		mywebview.loadUrl("file:///android_asset/disclaimer.html");

		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) findViewById(R.id.disclaimerHeader)).setTextColor(Color.BLACK);
		} else
			((TextView) findViewById(R.id.disclaimerHeader)).setTextColor(Color.WHITE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity first, so the right-slide pair set here
		// applies to the exit and mirrors the enter animation.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

}
