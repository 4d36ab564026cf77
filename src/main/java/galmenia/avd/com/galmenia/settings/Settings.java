/*
 * Main settings menu. A ListView filled from the settings_entries string array routes each tapped
 * row to a sub-screen or action. An info button opens a help page in InfoActivity, and a reset
 * button calls AppData.resetAccident. The login and vehicle rows are blocked while AppData reports
 * an accident id, showing a toast instead. Screen colors come from the AppConfig brand, as on the
 * other settings screens.
 */
package galmenia.avd.com.galmenia.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.InfoActivity;
import galmenia.avd.com.galmenia.custom.SettingsAdapter;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class Settings extends AppCompatActivity {

	private Button resetButton;

	/**
	 * Opens a mail chooser for sending feedback.
	 */
	public void sendFeedback() {
		// ACTION_SEND with type message/rfc822 targets mail apps in the chooser. The recipient and
		// subject are fixed, and the body starts empty.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@roadclub.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback RoadClub Galmenia");
		emailIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(emailIntent, getString(R.string.senden_mit)));
	}

	private ImageButton infoButton;

	private Toast waitingForHelpToast;

	private ListView settingsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		RelativeLayout lay = (RelativeLayout) this.findViewById(R.id.settings);
		lay.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		StatusBarHelper.setStatusBarColor(this, this.getResources(), this.findViewById(R.id.statusBarBackground),
				Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		// Built once and reused, so repeated taps on a blocked row show the same toast object
		// rather than creating new ones.
		waitingForHelpToast = Toast.makeText(getBaseContext(), R.string.w_hrend_sie_auf_hilfe_warten, Toast.LENGTH_LONG);

		settingsList = (ListView) findViewById(R.id.settingsSelection);

		final SettingsAdapter adapter = new SettingsAdapter(this,
				getResources().getStringArray(R.array.settings_entries));

		settingsList.setAdapter(adapter);

		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent callIntent = null;
				// Positions are hard-wired to the order of entries in settings_entries. Reordering
				// that array without updating these cases opens the wrong screen.
				switch (position) {
				case 0:
					// While an accident id exists, login and vehicle changes are not offered. For
					// example, tapping row 0 then only shows the waiting toast, and callIntent
					// stays null.
					if (!AppData.getInstance().hasAccidentId()) {
						callIntent = new Intent(Settings.this, SelectLogin.class);
					} else {
						waitingForHelpToast.show();
					}
					break;
				case 1:
					if (!AppData.getInstance().hasAccidentId()) {
						callIntent = new Intent(Settings.this, Vehicles.class);
					} else {
						waitingForHelpToast.show();
					}
					break;
				case 2:
					callIntent = new Intent(Settings.this, FuelActivity.class);
					break;
				case 3:
					callIntent = new Intent(Settings.this, PrivacyActivity.class);
					break;
				case 4:
					callIntent = new Intent(Settings.this, DisclaimerActivity.class);
					break;
				case 5:
					// Feedback starts its own chooser, so callIntent stays null and nothing
					// further launches here.
					sendFeedback();
					break;
				default:
					break;
				}
				if (callIntent != null)
					startActivity(callIntent);
			}
		});

		infoButton = (ImageButton) findViewById(R.id.settingsInfo);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHelp();
			}
		});

		int color = Color.WHITE;
		if (AppConfig.getInstance().brand.darkForeground) {
			color = Color.BLACK;
		}

		((TextView) findViewById(R.id.settingsHeader)).setTextColor(color);
		((Button) findViewById(R.id.btnSettingsReset)).setTextColor(color);
		((ImageView) findViewById(R.id.settingsInfo)).setColorFilter(color);

		resetButton = (Button) findViewById(R.id.btnSettingsReset);

		// The reset button is hidden right after its color is set, so its listener only fires if
		// the button is made visible again.
		resetButton.setVisibility(View.GONE);

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AppData.getInstance().resetAccident(Settings.this);
			}
		});
	}

	public void showHelp() {
		Intent launchInfoActivity = new Intent(this, InfoActivity.class);
		// The help page address travels as the "url" extra, read from the HELP_PAGE_SETTINGS
		// string resource.
		launchInfoActivity.putExtra("url", getResources().getString(R.string.HELP_PAGE_SETTINGS));
		startActivity(launchInfoActivity);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

}
