/*
 * Shows and edits the own and opposite vehicle details of the current accident report held by the
 * AppData singleton. onCreate applies the brand colours and wires two three-way segmented groups
 * that write their choice to the report and save at once. It also wires buttons that open other
 * screens for picking the vehicle, colour and damage. onResume fills every view from the report
 * through populateFromData, and onPause and the back key copy the text fields back through
 * saveToData. A non-empty sketchDescription locks the screen: controls are disabled and saveToData
 * returns without writing.
 */
package galmenia.avd.com.galmenia.accident;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.settings.vehicles.CarManufacturer;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class AccidentVehicleSelectionActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_vehicle_selection);

		// Slide-in animation on entry; the back key uses the mirrored right-side animations.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		((RelativeLayout) findViewById(R.id.accidentVehicleActivity))
				.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		// The brand colour is stored without a leading '#', so one is prepended before parsing;
		// Color.parseColor throws IllegalArgumentException if the result is not a valid colour
		// string.
		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground),
				Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		ownRecoverGroup = (SegmentedGroup) findViewById(R.id.seggrOwnRecoverVatAccident);
		oppositeRecoverGroup = (SegmentedGroup) findViewById(R.id.seggrOppositeRecoverVatAccident);

		// Both groups are disabled once the report has a sketch; populateFromData disables each
		// segment again on every resume.
		ownRecoverGroup.setEnabled(AppData.getInstance().getAccident().sketchDescription.isEmpty());
		oppositeRecoverGroup.setEnabled(AppData.getInstance().getAccident().sketchDescription.isEmpty());

		// stored values: 0 = no, 1 = yes, 2 = unknown
		ownRecoverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each pick writes its code and saves the whole report immediately, because
				// saveToData does not read these groups. An id outside the three cases leaves
				// vehicleDamaged unchanged but still saves.
				switch (checkedId) {
					case R.id.segOwnRecoverYes:
						AppData.getInstance().getAccident().vehicleDamaged = 1;
						break;
					case R.id.segOwnRecoverNo:
						AppData.getInstance().getAccident().vehicleDamaged = 0;
						break;
					case R.id.segOwnRecoverUnknown:
						AppData.getInstance().getAccident().vehicleDamaged = 2;
						break;
				}
				AppData.getInstance().saveAccident(AccidentVehicleSelectionActivity.this);
			}
		});

		oppositeRecoverGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Same 0/1/2 coding as the own group, stored in the report's ownerCount field.
				switch (checkedId) {
					case R.id.segOppositeRecoverYes:
						AppData.getInstance().getAccident().ownerCount = 1;
						break;
					case R.id.segOppositeRecoverNo:
						AppData.getInstance().getAccident().ownerCount = 0;
						break;
					case R.id.segOppositeRecoverUnknown:
						AppData.getInstance().getAccident().ownerCount = 2;
						break;
				}
				AppData.getInstance().saveAccident(AccidentVehicleSelectionActivity.this);
			}
		});

		// With darkForeground, text is black and the segments use a black tint with white checked
		// text. Otherwise text is white and the segments use a white tint, with the checked text
		// in the brand background colour.
		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) findViewById(R.id.accidentVehicleHeader)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_vehicle)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_opposite_vehicle)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_own_recover_vat)).setTextColor(
					Color.BLACK);
			((TextView) findViewById(R.id.topic_opposite_recover_vat)).setTextColor(
					Color.BLACK);
			ownRecoverGroup.setTintColor(Color.BLACK, Color.WHITE);
			oppositeRecoverGroup.setTintColor(Color.BLACK, Color.WHITE);
		} else {
			((TextView) findViewById(R.id.accidentVehicleHeader)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_vehicle)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_opposite_vehicle)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_own_recover_vat)).setTextColor(
					Color.WHITE);
			((TextView) findViewById(R.id.topic_opposite_recover_vat)).setTextColor(
					Color.WHITE);
			ownRecoverGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
			oppositeRecoverGroup.setTintColor(Color.WHITE,
					Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		}

		// Opens the vehicle list with no extras; the chosen car is read back through
		// AppData.getCurrentCar when this screen resumes.
		findViewById(R.id.vehicleSelection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccidentVehicleSelectionActivity.this, Vehicles.class);
				startActivity(intent);
			}
		});

		// Passes oppositeCarSelection = true to CarManufacturer; on return, the opposite vehicle
		// label is refilled from damageDescription by populateFromData.
		findViewById(R.id.oppositeVehicleSelection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccidentVehicleSelectionActivity.this, CarManufacturer.class);
				intent.putExtra("oppositeCarSelection", true);
				startActivity(intent);
			}
		});

		findViewById(R.id.oppositeVehicleColor).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 200 routes the picker's answer to onActivityResult. The extra's key
				// is itself a string resource, and its value is the title's resource id, not its
				// text.
				Intent intent = new Intent(AccidentVehicleSelectionActivity.this, PickerActivity.class);
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_COLOR);
				startActivityForResult(intent, 200);
			}
		});

		findViewById(R.id.vehicleDamage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both damage buttons open the same damage screen and differ only in the headline
				// text passed as an extra.
				Intent intent = new Intent(AccidentVehicleSelectionActivity.this, AccidentVehicleDamageActivity.class);
				intent.putExtra("headline", getString(R.string.eigenes_fahrzeug));
				startActivity(intent);
			}
		});

		findViewById(R.id.oppositeVehicleDamage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccidentVehicleSelectionActivity.this, AccidentVehicleDamageActivity.class);
				intent.putExtra("headline", getString(R.string.gegnerisches_fahrzeug));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful colour pick (request 200) is handled: the picker_content extra is
		// stored in roadCondition and saved. onActivityResult runs before onResume, so
		// populateFromData then shows the new colour.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 200 && resultCode == RESULT_OK) {
			AppData.getInstance().getAccident().roadCondition =
					data.getStringExtra(getString(R.string.picker_content));
			AppData.getInstance().saveAccident(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refilled on every resume so that values changed on the screens opened from here appear
		// on return.
		populateFromData();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving in onPause covers leaving for a sub-screen or the app going to the background,
		// not only the back key.
		saveToData();
	}

	/**
	 * Copies the report into the views and sets each control's enabled state from
	 * sketchDescription. Text fields whose stored value is null are left untouched, while the two
	 * green card fields are cleared, so a null or empty value shows an empty box.
	 */
	private void populateFromData() {
		AccidentReport accidentReport = AppData.getInstance().getAccident();
		Car currentCar = AppData.getInstance().getCurrentCar(this);

		// The car line is shown only when the car, model and plate are all non-null and not both
		// empty. For example, model "Sedan" with plate "" shows "Sedan" followed by an empty
		// second line, while two empty strings clear the label.
		if (currentCar != null && currentCar.model != null && currentCar.licensePlate != null &&
				!(currentCar.model + currentCar.licensePlate).isEmpty()) {
			((TextView) findViewById(R.id.vehicleSelection))
					.setText(currentCar.model + "\n" + currentCar.licensePlate);
		} else {
			((TextView) findViewById(R.id.vehicleSelection)).setText("");
		}
		findViewById(R.id.vehicleSelection).setEnabled(accidentReport.sketchDescription.isEmpty());

		if (accidentReport.insurerName != null) {
			((EditText) findViewById(R.id.vehicleInsurance)).setText(accidentReport.insurerName);
		}
		findViewById(R.id.vehicleInsurance).setEnabled(accidentReport.sketchDescription.isEmpty());

		if (accidentReport.policyNumber != null) {
			((EditText) findViewById(R.id.vehicleInsuranceNumber)).setText(accidentReport.policyNumber);
		}
		findViewById(R.id.vehicleInsuranceNumber).setEnabled(accidentReport.sketchDescription.isEmpty());

		// "parkingNote" holds the green card number of the own car
		((EditText) findViewById(R.id.vehicleGreenCardNumber)).setText(
				accidentReport.parkingNote != null && !accidentReport.parkingNote.isEmpty() ? accidentReport.parkingNote : "");
		findViewById(R.id.vehicleGreenCardNumber).setEnabled(accidentReport.sketchDescription.isEmpty());

		// A null code leaves the group unchecked; 0 maps to No, 1 to Yes and any other value, such
		// as 2, to Unknown. RadioGroup.check notifies the listener set in onCreate when the
		// selection changes, so restoring a value also saves the report again.
		if (accidentReport.vehicleDamaged != null) {
			if (accidentReport.vehicleDamaged == 0) {
				ownRecoverGroup.check(R.id.segOwnRecoverNo);
			} else if (accidentReport.vehicleDamaged == 1){
				ownRecoverGroup.check(R.id.segOwnRecoverYes);
			} else {
				ownRecoverGroup.check(R.id.segOwnRecoverUnknown);
			}
		}
		findViewById(R.id.segOwnRecoverNo).setEnabled(accidentReport.sketchDescription.isEmpty());
		findViewById(R.id.segOwnRecoverYes).setEnabled(accidentReport.sketchDescription.isEmpty());
		findViewById(R.id.segOwnRecoverUnknown).setEnabled(accidentReport.sketchDescription.isEmpty());

		// The own damage label only signals whether any photo ids exist, not how many.
		if (!accidentReport.photoIds.isEmpty()) {
			((TextView) findViewById(R.id.vehicleDamage)).setText(R.string.fahrzeug_besch_digt);
		} else {
			((TextView) findViewById(R.id.vehicleDamage)).setText("");
		}

		if (accidentReport.damageDescription != null) {
			((TextView) findViewById(R.id.oppositeVehicleSelection)).setText(accidentReport.damageDescription);
		}
		findViewById(R.id.oppositeVehicleSelection).setEnabled(accidentReport.sketchDescription.isEmpty());

		// weatherCondition stores the license plate of opposite car
		if (accidentReport.weatherCondition != null) {
			((EditText) findViewById(R.id.oppositeVehicleLicensePlate))
					.setText(accidentReport.weatherCondition);
		}
		findViewById(R.id.oppositeVehicleLicensePlate).setEnabled(accidentReport.sketchDescription.isEmpty());

		// roadCondition stores the color of the opposite car
		if (accidentReport.roadCondition != null) {
			((TextView) findViewById(R.id.oppositeVehicleColor))
					.setText(accidentReport.roadCondition);
		}
		findViewById(R.id.oppositeVehicleColor).setEnabled(accidentReport.sketchDescription.isEmpty());

		// lightCondition stores the insurer name of the opposite car
		if (accidentReport.lightCondition != null) {
			((EditText) findViewById(R.id.oppositeVehicleInsurance)).setText(accidentReport.lightCondition);
		}
		findViewById(R.id.oppositeVehicleInsurance).setEnabled(accidentReport.sketchDescription.isEmpty());

		// trafficCondition stores the insurance policy number of the opposite car
		if (accidentReport.trafficCondition != null) {
			((EditText) findViewById(R.id.oppositeVehicleInsuranceNumber))
					.setText(accidentReport.trafficCondition);
		}
		findViewById(R.id.oppositeVehicleInsuranceNumber).setEnabled(accidentReport.sketchDescription.isEmpty());

		// "circumstances" holds the green card number of the opposite car
		((EditText) findViewById(R.id.vehicleOppositeGreenCardNumber)).setText(
				accidentReport.circumstances != null && !accidentReport.circumstances.isEmpty() ? accidentReport.circumstances : "");
		findViewById(R.id.vehicleOppositeGreenCardNumber).setEnabled(accidentReport.sketchDescription.isEmpty());

		// Same mapping as the own group, read from ownerCount.
		if (accidentReport.ownerCount != null) {
			if (accidentReport.ownerCount == 0) {
				oppositeRecoverGroup.check(R.id.segOppositeRecoverNo);
			} else if (accidentReport.ownerCount == 1){
				oppositeRecoverGroup.check(R.id.segOppositeRecoverYes);
			} else {
				oppositeRecoverGroup.check(R.id.segOppositeRecoverUnknown);
			}
		}
		findViewById(R.id.segOppositeRecoverNo).setEnabled(accidentReport.sketchDescription.isEmpty());
		findViewById(R.id.segOppositeRecoverYes).setEnabled(accidentReport.sketchDescription.isEmpty());
		findViewById(R.id.segOppositeRecoverUnknown).setEnabled(accidentReport.sketchDescription.isEmpty());

		// The opposite damage label depends on sketchIds being non-empty, whereas the own label
		// uses photoIds.
		if (!accidentReport.sketchIds.isEmpty()) {
			((TextView) findViewById(R.id.oppositeVehicleDamage)).setText(R.string.fahrzeug_besch_digt);
		} else {
			((TextView) findViewById(R.id.oppositeVehicleDamage)).setText("");
		}
	}

	/**
	 * Copies every text field back into the report. The car line, the damage labels and both
	 * segmented groups are not read here; the groups save from their own listeners.
	 * damageDescription and roadCondition are read from labels, so a null stored value becomes
	 * whatever text the label holds, for example "" for an empty label.
	 */
	private void saveToData() {
		AccidentReport accidentReport = AppData.getInstance().getAccident();

		if (!accidentReport.sketchDescription.isEmpty()) {
			// if sketch exists, no data can be modified
			return;
		}

		accidentReport.insurerName = ((EditText) findViewById(R.id.vehicleInsurance)).getText().toString();
		accidentReport.policyNumber = ((EditText) findViewById(R.id.vehicleInsuranceNumber)).getText().toString();

		// store green card number in "parkingNote"
		accidentReport.parkingNote = ((EditText) findViewById(R.id.vehicleGreenCardNumber)).getText().toString();

		accidentReport.damageDescription = ((TextView) findViewById(R.id.oppositeVehicleSelection)).getText().toString();
		// weatherCondition stores opposite car license plate
		accidentReport.weatherCondition = ((EditText) findViewById(R.id.oppositeVehicleLicensePlate)).getText().toString();
		// store color in "roadCondition"
		accidentReport.roadCondition = ((TextView) findViewById(R.id.oppositeVehicleColor)).getText().toString();
		// lightCondition stores the insurer name of the opposite car
		accidentReport.lightCondition = ((EditText) findViewById(R.id.oppositeVehicleInsurance)).getText().toString();
		// trafficCondition stores the insurance policy number of the opposite car
		accidentReport.trafficCondition = ((EditText) findViewById(R.id.oppositeVehicleInsuranceNumber)).getText().toString();
		// "circumstances" stores green card number for opposite car
		accidentReport.circumstances = ((EditText) findViewById(R.id.vehicleOppositeGreenCardNumber)).getText().toString();

		// One save call persists all the fields assigned above together.
		AppData.getInstance().saveAccident(this);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and the right-side animation replaces the
		// default exit transition. The fields are saved here as well as by onPause.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

		saveToData();
	}

	/**
	 * Kept as fields so that populateFromData can restore their checked state after onCreate has
	 * wired them.
	 */
	SegmentedGroup ownRecoverGroup;
	SegmentedGroup oppositeRecoverGroup;
}
