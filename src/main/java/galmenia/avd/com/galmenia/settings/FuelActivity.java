/*
 * Lets the user choose a fuel type, fuel brand and fuel card, each through PickerActivity, and
 * keeps the choices in the shared fuel DefaultFilter held by AppData. onCreate styles the screen
 * from AppConfig and caches the three label views. onResume copies the current filter into those
 * views. onActivityResult writes a picked string into one field of the filter and persists it with
 * saveFuel. Because onResume runs again after a picker closes, the labels show the new value
 * without an explicit refresh.
 */
package galmenia.avd.com.galmenia.settings;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.DefaultFilter;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class FuelActivity extends AppCompatActivity {

	private TextView fuelTypeView;

	private TextView cardView;

	private TextView brandView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		RelativeLayout lay = (RelativeLayout) this.findViewById(R.id.fuel);
		lay.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		StatusBarHelper.setStatusBarColor(this, this.getResources(), this.findViewById(R.id.statusBarBackground),
				Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		setupClickListeners();
		applyTextColors();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSelectionLabels();
	}

	/**
	 * Refresh the displayed fuel card / brand / type values from AppData.
	 */
	private void updateSelectionLabels() {
		// The field mapping used throughout is: id holds the fuel type, label the brand and value
		// the card. onActivityResult must write to the same fields.
		DefaultFilter fuel = AppData.getInstance().getFuel();
		fuelTypeView.setText(fuel.id);
		brandView.setText(fuel.label);
		cardView.setText(fuel.value);
	}

	/**
	 * Bind click handlers for the three fuel selection rows, each
	 * launching PickerActivity for its respective value kind.
	 */
	private void setupClickListeners() {
		// The three views are cached here, so this method must run before onResume calls
		// updateSelectionLabels. onCreate keeps that order.
		fuelTypeView = (TextView) findViewById(R.id.kraftstoff);
		brandView = (TextView) findViewById(R.id.marke);
		cardView = (TextView) findViewById(R.id.karte);

		fuelTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FuelActivity.this, PickerActivity.class);
				// The extra key is the text of a string resource, while the value passed is the
				// resource id of the picker title, not the title text itself.
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_FUEL_TYPE);
				startActivityForResult(intent, fuelTypeRequestCode);
			}
		});
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FuelActivity.this, PickerActivity.class);
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_FUEL_CARD);
				startActivityForResult(intent, fuelCardRequestCode);
			}
		});
		brandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FuelActivity.this, PickerActivity.class);
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_FUEL_BRAND);
				startActivityForResult(intent, fuelBrandRequestCode);
			}
		});
	}

	/**
	 * Apply the brand-aware text color to header and labels.
	 */
	private void applyTextColors() {
		int color = AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE;
		((TextView) findViewById(R.id.fuelHeader)).setTextColor(color);
		((TextView) findViewById(R.id.textView_kraftstoff)).setTextColor(color);
		((TextView) findViewById(R.id.textView_marke)).setTextColor(color);
		((TextView) findViewById(R.id.textView_karte)).setTextColor(color);
	}

	/**
	 * The three codes are distinct constant ints so they can serve as case labels in
	 * onActivityResult and tell which picker returned. Making them non-final would break that
	 * switch.
	 */
	private final int fuelTypeRequestCode = 10007;

	private final int fuelCardRequestCode = 10008;

	private final int fuelBrandRequestCode = 10009;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logInfo("FUEL", "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

		// The filter object from AppData is modified in place. A canceled picker or an unknown
		// request code leaves it unchanged, yet saveFuel still runs for every result.
		DefaultFilter fuel = AppData.getInstance().getFuel();
		switch (requestCode) {
		case fuelTypeRequestCode:
			if (resultCode == RESULT_OK) {
				// The chosen text comes back under the picker_content key. For example, picking a
				// fuel type sets fuel.id, and the next onResume shows it in fuelTypeView.
				fuel.id = data.getStringExtra(getString(R.string.picker_content));
			}
			break;
		case fuelCardRequestCode:
			if (resultCode == RESULT_OK) {
				fuel.value = data.getStringExtra(getString(R.string.picker_content));
			}
			break;
		case fuelBrandRequestCode:
			if (resultCode == RESULT_OK) {
				fuel.label = data.getStringExtra(getString(R.string.picker_content));
			}
			break;
		}
		AppData.getInstance().saveFuel(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}
}
