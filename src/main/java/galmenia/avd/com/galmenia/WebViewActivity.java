/*
 * Shows one configured web page in an in-app WebView, chosen by matching the "functionCode" intent
 * extra against the AppConfig home screen pages. The activity closes when the extra is absent,
 * when no page yields a non-empty URL, or when the layout has no WebView. refreshContent either
 * loads that URL or, while the shared "firstStart" flag is still true and no network is active,
 * shows a tappable no-connectivity message that retries. The WebViewClient tracks loading, clears
 * "firstStart" and records currentUrl once a page finishes, and sends links without the host text
 * to external apps. The back key steps through WebView history before closing.
 */
package galmenia.avd.com.galmenia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

public class WebViewActivity extends AppCompatActivity
{
	private static final String TAG = "WebViewActivity";

	private String functionUrl;
	/**
	 * Matched as a plain substring of each clicked URL, so any URL that contains this text
	 * anywhere, even in its query, stays in the WebView.
	 */
	private String host = "breakdown-service.example";

	WebView webView;
	ProgressBar progressBar;
	/**
	 * Starts empty, is seeded with functionUrl in onCreate, then holds the URL of each page that
	 * finishes loading; onReceivedError uses it as the retry target.
	 */
	String currentUrl = "";

	SharedPreferences preferences;

	/**
	 * Checks if a network connection is available.
	 *
	 * @return true if a network connection is available, false otherwise
	 */
	private boolean hasNetworkConnection()
	{
		ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any active network counts as connected; the connection state itself is not checked.
		return manager.getActiveNetworkInfo() != null;
	}

	/**
	 * Refresh web view content.
	 */
	private void refreshContent()
	{
		// only display no connectivity error if no content has been loaded yet
		if (preferences.getBoolean("firstStart", true) && !hasNetworkConnection())
		{
			// The message is shown only before any page has ever finished, because that is the
			// only time "firstStart" is true. Later loads go ahead even offline and rely on the
			// cache mode chosen in onCreate.
			findViewById(R.id.tvNoConnectivity).setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.tvNoConnectivity).setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(functionUrl);
		}
	}

	/**
	 * Define an anonymous web view client.
	 */
	WebViewClient webViewClient = new WebViewClient()
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
			// The flag lives in the "avdMagazine" preferences file, so once any page finishes, the
			// no-connectivity message is suppressed in later launches too.
			preferences.edit().putBoolean("firstStart", false).apply();
			currentUrl = url;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// reload the last loaded page if the host could not be resolved
			if (errorCode == ERROR_HOST_LOOKUP)
			{
				// Only host lookup failures get the toast and retry; every other error code goes
				// to the default handling.
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				// This reloads the last finished page, or functionUrl if none has finished yet,
				// unless that page is the one that failed.
				if (!currentUrl.equals(failingUrl))
					view.loadUrl(currentUrl);
			}
			else
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// open link externally if the host differs
			if (url.contains(host))
			{
				Logger.logInfo(TAG, "Load url in web view: " + url);
				view.loadUrl(url);
				return false;
			}

			Logger.logInfo(TAG, "Load url externally: " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			WebViewActivity.this.startActivity(intent);
			return true;
		}
	};

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays the right-slide transition, the same one the header back button and the back key
		// use.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		progressBar = (ProgressBar) findViewById(R.id.pbWebViewLoading);

		// The header and the no-connectivity text are black on brands flagged darkForeground and
		// white on all others.
		if(AppConfig.getInstance().brand.darkForeground)
		{
			((TextView) findViewById(R.id.webViewHeader)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.tvNoConnectivity)).setTextColor(Color.BLACK);
		}
		else
		{
			((TextView) findViewById(R.id.webViewHeader)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.tvNoConnectivity)).setTextColor(Color.WHITE);
		}

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();

				overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
			}
		});

		webView = (WebView) findViewById(R.id.wvContent);

		// Exits early so the settings calls below never run on a null view.
		if (webView == null)
		{
			finish();
			return;
		}

		if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().getString("functionCode") != null))
		{
			// The loop does not break, so if several pages share the code, the last match sets
			// functionUrl. Only codes 111, 112, 118 and 119 change the header, and any other code
			// keeps the layout's default text.
			for (AppConfig.HomescreenPage currentPage : AppConfig.getInstance().homescreen.pages)
			{
				if (currentPage.functionCode.equals(getIntent().getExtras().getString("functionCode")))
				{
					functionUrl = currentPage.weblink;

					switch (currentPage.functionCode)
					{
						case "111":
							((TextView) findViewById(R.id.webViewHeader)).setText(getResources().getString(R.string.bu_geldrechner));
							break;
						case "112":
							((TextView) findViewById(R.id.webViewHeader)).setText(getResources().getString(R.string.title_activity_recht_news));
							break;
						case "118":
							((TextView) findViewById(R.id.webViewHeader)).setText(getResources().getString(R.string.title_activity_avdmagazine));
							break;
						case "119":
							((TextView) findViewById(R.id.webViewHeader)).setText(getResources().getString(R.string.activity_coupons));
							break;
					}
				}
			}

			if (functionUrl == null || functionUrl.isEmpty())
			{
				finish();
				return;
			}
		}
		else
		{
			finish();
			return;
		}

		// Seeding currentUrl means a host lookup error before any page finishes targets
		// functionUrl.
		currentUrl = functionUrl;

		Logger.logInfo(TAG, "URL to load: " + functionUrl);
		Logger.logInfo(TAG, "Host: " + host);

		findViewById(R.id.tvNoConnectivity).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				refreshContent();
			}
		});

		// This must be assigned before refreshContent below and before any WebViewClient callback,
		// because both read or write it.
		preferences = getSharedPreferences("avdMagazine", Context.MODE_PRIVATE);

		// configure web view settings
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAppCachePath(this.getCacheDir().getPath());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Whether the device is offline is checked once, at creation: if so, cached content is
		// preferred and the network is used only on a cache miss.
		if (!hasNetworkConnection())
		{
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		// 8 * 1024 * 1024 = 8,388,608 bytes, an 8 MiB app cache limit.
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);

		refreshContent();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only key-down events are handled, and returning true consumes the back key so the
		// default activity back handling does not also run.
		if ((event.getAction() == KeyEvent.ACTION_DOWN))
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if (webView.canGoBack())
					{
						webView.goBack();
					}
					else
					{
						finish();

						overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
					}
					return true;
			}

		}
		// Keys other than back, and all non-down events, go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

}
