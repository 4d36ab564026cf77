/*
 * Shows a magazine web page in a WebView and closes itself if the layout has no WebView or no URL
 * is found. The URL comes from the configured homescreen page titled "AvD-Magazin". onCreate sets
 * colours, buttons, cache settings and the page client, then calls loadMagazine. loadMagazine
 * loads the URL, or shows a no-connectivity text if the device is offline and no page has finished
 * loading yet. The page client keeps links to the host inside the view, sends other links to an
 * external viewer and records the last finished URL. It also clears the "firstStart" preference
 * that loadMagazine reads, and the back key steps through WebView history before closing.
 */
package galmenia.avd.com.galmenia.magazine;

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

public class AvDMagazineActivity extends AppCompatActivity {

	private static final String logTag = AvDMagazineActivity.class
			.getSimpleName();
	WebView webView;
	ProgressBar progressBar;
	SharedPreferences prefs;
	private String url;
	private String host = "avd.de";
	/**
	 * Set to the start URL in onCreate, then replaced by each finished page; onReceivedError
	 * navigates back to it.
	 */
	String lastUrl = "";

	/**
	 * Counts the device as online whenever an active network is reported, without checking its
	 * connected state.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	WebViewClient pageClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			// After the first finished page, loadMagazine no longer shows the no-connectivity text
			// when offline and loads the URL, relying on the cache.
			prefs.edit().putBoolean("firstStart", false).apply();
			lastUrl = url;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			switch (errorCode) {
				// A failed DNS lookup shows a toast and returns to the last finished page, unless that
				// page is the one that failed. Other errors get the default handling.
				case WebViewClient.ERROR_HOST_LOOKUP:
					Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
					if (!lastUrl.equals(failingUrl))
						view.loadUrl(lastUrl);
					break;
				default:
					super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView not to load the URL itself, since an external
			// activity handles it.
			if (url.contains(host)) {
				Logger.logInfo(logTag, "Load url in web view: " + url);
				view.loadUrl(url);
			} else {
				Logger.logInfo(logTag, "Load url externally: " + url);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_avd_magazine);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		progressBar = (ProgressBar) findViewById(R.id.pbWebViewLoading);

		// Header and no-connectivity texts are drawn black on a brand with a dark foreground,
		// otherwise white.
		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) (findViewById(R.id.avdMagazineHeader)))
					.setTextColor(Color.BLACK);
			((TextView) (findViewById(R.id.tvNoConnectivity)))
					.setTextColor(Color.BLACK);
		} else {
			((TextView) (findViewById(R.id.avdMagazineHeader)))
					.setTextColor(Color.WHITE);
			((TextView) (findViewById(R.id.tvNoConnectivity)))
					.setTextColor(Color.WHITE);
		}

		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
					}
				});

		webView = (WebView) findViewById(R.id.wvMagazineContent);

		// Stops here if the layout has no WebView, because every later step uses it.
		if (webView == null) {
			finish();
			return;
		}

		// There is no break, so if several pages share the title, the last match supplies the URL.
		for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages) {
			if (page.title.equals("AvD-Magazin")) {
				url = page.weblink;
			}
		}

		if (url == null || url.isEmpty()) {
			finish();
			return;
		}

		lastUrl = url;

		Logger.logInfo(logTag, "URL to load: " + url);
		Logger.logInfo(logTag, "Host: " + host);

		// Tapping the no-connectivity text retries the load with the same checks.
		findViewById(R.id.tvNoConnectivity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadMagazine();
					}
				});

		// prefs must be set before loadMagazine and before any page callback, because both read or
		// write it.
		prefs = getSharedPreferences("avdMagazine", MODE_PRIVATE);

		// Cache pages so they can be shown without a connection
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(
				getCacheDir().getPath());
		webView.getSettings().setCacheMode(
				WebSettings.LOAD_DEFAULT);
		// The cache mode is chosen once here, so a connection gained later does not switch the
		// view back from cache-only loading.
		if (!isNetworkAvailable()) {
			webView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ONLY);
		}
		// 8 * 1024 * 1024 = 8,388,608 bytes of application cache.
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The client is attached before the first load so the start page already passes through
		// its callbacks.
		webView.setWebViewClient(pageClient);

		loadMagazine();
	}

	private void loadMagazine() {
		// The text shows only when both hold: no page has ever finished and there is no network.
		if (prefs.getBoolean("firstStart", true) && !isNetworkAvailable()) {
			findViewById(R.id.tvNoConnectivity).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvNoConnectivity).setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key moves back through the WebView history and closes the screen only when
		// there is no earlier page.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
