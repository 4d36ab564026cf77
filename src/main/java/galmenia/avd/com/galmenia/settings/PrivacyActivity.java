/*
 * Shows the privacy text from the app's assets in a WebView together with a yes/no toggle for
 * consent. The toggle starts from AppData's stored acceptance. Every click stores the new state
 * through setPrivacyAccepted and switches the button between its two background colors, so the
 * stored flag and the visible state stay matched.
 */
package galmenia.avd.com.galmenia.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class PrivacyActivity extends AppCompatActivity {

	private ToggleButton consentToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		RelativeLayout lay = (RelativeLayout) this.findViewById(R.id.privacy);
		lay.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		StatusBarHelper.setStatusBarColor(this, this.getResources(), this.findViewById(R.id.statusBarBackground),
				Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		WebView mywebview = (WebView) this.findViewById(R.id.webViewPrivacy);
		mywebview.setWebViewClient(new WebViewClient());
		mywebview.loadUrl("file:///android_asset/privacy.html");

		consentToggle = (ToggleButton) this.findViewById(R.id.toggleButton);
		consentToggle.setTextOn(getString(R.string.ja));
		consentToggle.setTextOff(getString(R.string.nein));
		// The checked state is set before the background is chosen, so the initial color reflects
		// the stored consent rather than the layout default.
		consentToggle.setChecked(AppData.getInstance().isPrivacyAccepted(this));
		if (consentToggle.isChecked())
			consentToggle.setBackgroundColor(Color.parseColor("#FF1ABA00"));
		else
			consentToggle.setBackgroundColor(Color.parseColor("#93b8b8b8"));
		consentToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ToggleButton flips its checked state before the click listener runs, so this
				// reads the value the user just chose.
				boolean checked = ((ToggleButton) view).isChecked();
				if (checked) {
					AppData.getInstance().setPrivacyAccepted(PrivacyActivity.this, Boolean.TRUE);
					consentToggle.setBackgroundColor(Color.parseColor("#FF1ABA00"));
				} else {
					consentToggle.setBackgroundColor(Color.parseColor("#93b8b8b8"));
					AppData.getInstance().setPrivacyAccepted(PrivacyActivity.this, Boolean.FALSE);
				}
			}
		});

		// White is the default text color. Brands with darkForeground switch the toggle, header
		// and acceptance text to black together.
		int color = Color.WHITE;
		if (AppConfig.getInstance().brand.darkForeground) {
			color = Color.BLACK;
		}
		consentToggle.setTextColor(color);
		((TextView) findViewById(R.id.privacyHeader)).setTextColor(color);
		((TextView) findViewById(R.id.acceptText)).setTextColor(color);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super.onBackPressed finishes the activity, so the exit uses the right-slide
		// pair instead of the default.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

}
