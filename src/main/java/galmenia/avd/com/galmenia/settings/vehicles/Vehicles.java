/*
 * Edits the stored data of the current car from the AppData singleton: its vehicle type, model,
 * fuel, drive, registration date, color, license plate and weight. Each edit goes into the Car
 * returned by getCurrentCar and is written with saveCars, and refreshViews then redraws the screen
 * from that car. Fuel, drive and color come back from PickerActivity through onActivityResult.
 * Plate and weight are saved by saveFields when a field loses focus, on pause and before switching
 * cars. onCreate must call setupVehicleIcons and initViews before updateCarNavigation, because
 * refreshViews uses vehicleIcons and the selection views.
 */
package galmenia.avd.com.galmenia.settings.vehicles;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galmenia.avd.com.galmenia.InfoActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.utils.DatePickerHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class Vehicles extends AppCompatActivity {
	private static final String TAG = Vehicles.class.getSimpleName();

	/**
	 * Request-codes for activity call
	 */
	private final int driveRequestCode = 10002;
	/**
	 * These codes are constant ints, so they can serve as the case labels in onActivityResult's
	 * switch; they must stay distinct from one another.
	 */
	private final int fuelRequestCode = 10003;
	private final int weightRequestCode = 10004;
	private final int dateRequestCode = 10005;
	private final int colorRequestCode = 10006;
	/**
	 * This is a 1-based position shown as "n/max". It is moved alongside AppData's
	 * nextCar/previousCar and must stay in step with AppData's current car, because it alone
	 * decides which navigation arrows are hidden.
	 */
	private int currentCarIndex = 0;
	/**
	 * Clicklistener for vehicle icons
	 */
	View.OnClickListener vehicleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every icon is restyled first, so only the clicked icon keeps the inverted,
			// highlighted style.
			resetIconStyles();

			ImageView vehicle = (ImageView) v;
			vehicle.setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
			vehicle.setBackgroundColor(AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE);

			Car car = AppData.getInstance().getCurrentCar(Vehicles.this);
			// The lookup uses the view's tag as the key. An unknown tag yields null, which also
			// counts as a change. Switching type clears the model, since a model belongs to one
			// vehicle type.
			if (car.type != vehicleTypeMap.get(v.getTag())) {
				car.model = "";
				carSelectionView.setText(car.model);
			}
			// A tag missing from the map stores UNDEFINED. The change is saved at once, without
			// waiting for saveFields.
			car.type = vehicleTypeMap.containsKey(v.getTag()) ? vehicleTypeMap.get(v.getTag()) : Car.CarType.UNDEFINED;
			AppData.getInstance().saveCars(v.getContext());
		}
	};
	// views
	private ImageButton infoButton;
	private ImageButton resetButton;
	private TextView carSelectionView;
	private TextView fuelSelectionView;
	private TextView driveSelectionView;
	private TextView firstRegistrationView;
	private TextView colorSelectionView;
	private EditText weightField;
	private EditText licensePlateField;
	private TextView currentCarView;
	private TextView nextCarView;
	private TextView previousCarView;
	private ImageView pkwIcon;
	private ImageView kradIcon;
	private ImageView lkwIcon;
	private ImageView busIcon;
	private ImageView womoIcon;
	/**
	 * Vehicle type passed to the car search
	 */
	private String carType;
	private ImageView[] vehicleIcons = null;
	/**
	 * Each key is the string index of an icon in vehicleIcons, so "1" maps to KRAD and to
	 * kradIcon. This order must match the array built in setupVehicleIcons.
	 */
	private HashMap<String, Car.CarType> vehicleTypeMap = new HashMap<String, Car.CarType>() {{
		put(0 + "", Car.CarType.PKW);
		put(1 + "", Car.CarType.KRAD);
		put(2 + "", Car.CarType.LKW);
		put(3 + "", Car.CarType.BUS);
		put(4 + "", Car.CarType.WOMO);
	}};

	private void refreshViews() {
		Car car = AppData.getInstance().getCurrentCar(this);
		int vehIndex = -1;
		// This reverse lookup turns the car's type into an icon index. A type missing from the
		// map, such as UNDEFINED, leaves -1, and then no icon is highlighted.
		for (Map.Entry<String, Car.CarType> e : vehicleTypeMap.entrySet()) {
			if (car.type == e.getValue()) {
				vehIndex = Integer.parseInt(e.getKey());
				break;
			}
		}
		resetIconStyles();
		if (vehIndex != -1) {
			// The highlight inverts the resting style from resetIconStyles: the tint becomes the
			// brand color and the background becomes black or white.
			vehicleIcons[vehIndex].setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
			if (AppConfig.getInstance().brand.darkForeground) {
				vehicleIcons[vehIndex].setBackgroundColor(Color.BLACK);
			} else {
				vehicleIcons[vehIndex].setBackgroundColor(Color.WHITE);
			}
		}

		ImageView vehIcon = null;
		if (car.type == Car.CarType.PKW) {
			vehIcon = pkwIcon;
		} else if (car.type == Car.CarType.LKW) {
			vehIcon = lkwIcon;
		} else if (car.type == Car.CarType.BUS) {
			vehIcon = busIcon;
		} else if (car.type == Car.CarType.KRAD) {
			vehIcon = kradIcon;
		} else if (car.type == Car.CarType.WOMO) {
			vehIcon = womoIcon;
		} else {
			// Any other type falls back to PKW. This only changes the in-memory car; it reaches
			// storage with the next saveCars call.
			vehIcon = pkwIcon;
			car.type = Car.CarType.PKW;
		}
		vehIcon.setSelected(true);
		carSelectionView.setText(car.model);
		fuelSelectionView.setText(car.fuel);
		driveSelectionView.setText(car.drive);
		firstRegistrationView.setText(car.registrationDate);
		colorSelectionView.setText(car.color);

		// The plate and weight fields are looked up again by id rather than through
		// licensePlateField/weightField. This works even though onCreate runs refreshViews before
		// those fields are assigned in initViews.
		EditText lp = (EditText) findViewById(R.id.licensePlate);
		lp.setText(car.licensePlate);
		EditText w = (EditText) findViewById(R.id.weightInput);
		w.setText(car.weight);
	}

	/**
	 * Reset icons to normal state
	 */
	private void resetIconStyles() {
		// The resting style is a brand-colored background with a black or white tint, chosen by
		// darkForeground.
		for (ImageView v : vehicleIcons) {
			v.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
			v.setColorFilter(AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE);
		}
	}

	/**
	 * Ask whether to reset the data of the current car
	 */
	private void showResetDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(
				this,
				getResources().getString(R.string.POPUP_FREEUSE_WARNING_TITLE),
				getResources().getString(R.string.POPUP_VEHICLE_RESET),
				getResources().getString(R.string.POPUP_BUTTON_NO),
				getResources().getString(R.string.POPUP_BUTTON_YES)
		);
		dialog.setNoListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setYesListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Yes resets the current car in AppData and redraws before closing. No only closes
				// the dialog and leaves the data unchanged.
				AppData.getInstance().resetCar(Vehicles.this);
				refreshViews();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Update next/previous car visibility and view content
	 */
	private void updateCarNavigation() {
		nextCarView.setVisibility(View.VISIBLE);
		previousCarView.setVisibility(View.VISIBLE);
		// The next arrow hides at the last slot and the previous arrow at the first. For example,
		// with maxVehicles 3 and index 3 the label reads "3/3" and only the previous arrow shows.
		if (currentCarIndex == AppConfig.getInstance().vehicles.maxVehicles.intValue()) {
			nextCarView.setVisibility(View.INVISIBLE);
		}
		if (currentCarIndex == 1) {
			previousCarView.setVisibility(View.INVISIBLE);
		}
		// This reloads the fields from whichever car AppData now treats as current.
		refreshViews();
		currentCarView.setText(currentCarIndex + "/" + AppConfig.getInstance().vehicles.maxVehicles);
	}

	/**
	 * Map views to member and set logic
	 */
	private void initViews() {
		carSelectionView = (TextView) findViewById(R.id.carSelection);
		fuelSelectionView = (TextView) findViewById(R.id.fuelSelection);
		driveSelectionView = (TextView) findViewById(R.id.driveSelection);
		firstRegistrationView = (TextView) findViewById(R.id.firstRegistration);
		colorSelectionView = (TextView) findViewById(R.id.colorSelection);
		currentCarView = (TextView) findViewById(R.id.currentCar);
		previousCarView = (TextView) findViewById(R.id.previousCar);
		nextCarView = (TextView) findViewById(R.id.nextCar);

		// Car model
		carSelectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This activity is started without a result code, so nothing returns through
				// onActivityResult. The chosen model appears when onResume calls refreshViews.
				Intent intent = new Intent(Vehicles.this, CarManufacturer.class);
				intent.putExtra("Typ", carType);
				intent.putExtra("oppositeCarSelection", false);
				startActivity(intent);
			}
		});

		// Fuel type
		fuelSelectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Vehicles.this, PickerActivity.class);
				// The key is read from a string resource, and the value is a title resource id.
				// The picker sends its choice back under the picker_content key.
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_FUEL);
				startActivityForResult(intent, fuelRequestCode);
			}
		});

		// Drive type
		driveSelectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Vehicles.this, PickerActivity.class);
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_DRIVE);
				startActivityForResult(intent, driveRequestCode);
			}
		});

		// Registration date
		firstRegistrationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerHelper.showDatePicker(v, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

						// This stores the view's current text, not the year, month and day the
						// listener receives. It then saves and redraws.
						AppData.getInstance().getCurrentCar(Vehicles.this).registrationDate = firstRegistrationView.getText().toString();
						AppData.getInstance().saveCars(Vehicles.this);
						refreshViews();
					}
				});
			}
		});

		// Car color
		colorSelectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Vehicles.this, PickerActivity.class);
				intent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_COLOR);
				startActivityForResult(intent, colorRequestCode);
			}
		});

		licensePlateField = (EditText) findViewById(R.id.licensePlate);
		weightField = (EditText) findViewById(R.id.weightInput);

		licensePlateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving a field saves both plate and weight together, since saveFields writes
				// both.
				if (!hasFocus) {
					saveFields();
				}
			}
		});
		weightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					saveFields();
				}
			}
		});
	}

	private void applyTheme() {
		// darkForeground selects black text, tints and separators for a light brand background;
		// otherwise everything is white. Both branches must cover the same views.
		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) findViewById(R.id.vehiclesHeader)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_manufacturer_car)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_first_registration)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_licence_plate)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_drive)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_fuel)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_weight)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_color)).setTextColor(Color.BLACK);
			((ImageButton) findViewById(R.id.vehiclesInfo)).setColorFilter(Color.BLACK);
			((TextView) findViewById(R.id.previousCar)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.currentCar)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.nextCar)).setTextColor(Color.BLACK);
			pkwIcon.setColorFilter(Color.BLACK);
			kradIcon.setColorFilter(Color.BLACK);
			lkwIcon.setColorFilter(Color.BLACK);
			busIcon.setColorFilter(Color.BLACK);
			womoIcon.setColorFilter(Color.BLACK);
			infoButton.setColorFilter(Color.BLACK);
			resetButton.setColorFilter(Color.BLACK);
			// The border drawable around the type icons is switched to match the foreground color.
			findViewById(R.id.bordertypes).setBackgroundResource(R.drawable.border_dark);


			findViewById(R.id.seppkw).setBackgroundColor(Color.BLACK);
			findViewById(R.id.seplkw).setBackgroundColor(Color.BLACK);
			findViewById(R.id.sepbus).setBackgroundColor(Color.BLACK);
			findViewById(R.id.sepkrad).setBackgroundColor(Color.BLACK);

		} else {
			((TextView) findViewById(R.id.vehiclesHeader)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_manufacturer_car)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_first_registration)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_licence_plate)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_drive)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_fuel)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_weight)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_color)).setTextColor(Color.WHITE);
			((ImageButton) findViewById(R.id.vehiclesInfo)).setColorFilter(Color.WHITE);
			((TextView) findViewById(R.id.previousCar)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.currentCar)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.nextCar)).setTextColor(Color.WHITE);
			pkwIcon.setColorFilter(Color.WHITE);
			kradIcon.setColorFilter(Color.WHITE);
			lkwIcon.setColorFilter(Color.WHITE);
			busIcon.setColorFilter(Color.WHITE);
			womoIcon.setColorFilter(Color.WHITE);
			infoButton.setColorFilter(Color.WHITE);
			resetButton.setColorFilter(Color.WHITE);
			findViewById(R.id.bordertypes).setBackgroundResource(R.drawable.border);


			findViewById(R.id.seppkw).setBackgroundColor(Color.WHITE);
			findViewById(R.id.seplkw).setBackgroundColor(Color.WHITE);
			findViewById(R.id.sepbus).setBackgroundColor(Color.WHITE);
			findViewById(R.id.sepkrad).setBackgroundColor(Color.WHITE);

		}
	}

	private void setupVehicleIcons() {
		pkwIcon = (ImageView) this.findViewById(R.id.vehicle_pkw);
		pkwIcon.setOnClickListener(vehicleClickListener);
		kradIcon = (ImageView) this.findViewById(R.id.vehicle_krad);
		kradIcon.setOnClickListener(vehicleClickListener);
		lkwIcon = (ImageView) this.findViewById(R.id.vehicle_lkw);
		lkwIcon.setOnClickListener(vehicleClickListener);
		busIcon = (ImageView) this.findViewById(R.id.vehicle_bus);
		busIcon.setOnClickListener(vehicleClickListener);
		womoIcon = (ImageView) this.findViewById(R.id.vehicle_womo);
		womoIcon.setOnClickListener(vehicleClickListener);
		// The array order pkw, krad, lkw, bus, womo is what the string keys of vehicleTypeMap
		// index into.
		vehicleIcons = new ImageView[]{pkwIcon, kradIcon, lkwIcon, busIcon, womoIcon};
		List<AppConfig.VehicleTypeConfig> vehicleTypes = AppConfig.getInstance().vehicles.vehicleTypes;
		for (int i = 0; i < vehicleTypes.size(); i++) {
			// Names are compared exactly and case-sensitively. Each match makes its icon and
			// separator visible; the Wohnmobil icon has no separator.
			if (vehicleTypes.get(i).name.equals("PKW")) {
				pkwIcon.setVisibility(View.VISIBLE);
				findViewById(R.id.seppkw).setVisibility(View.VISIBLE);
			}
			if (vehicleTypes.get(i).name.equals("LKW")) {
				lkwIcon.setVisibility(View.VISIBLE);
				findViewById(R.id.seplkw).setVisibility(View.VISIBLE);
			}
			if (vehicleTypes.get(i).name.equals("Bus")) {
				busIcon.setVisibility(View.VISIBLE);
				findViewById(R.id.sepbus).setVisibility(View.VISIBLE);
			}
			if (vehicleTypes.get(i).name.equals("Motorrad")) {
				kradIcon.setVisibility(View.VISIBLE);
				findViewById(R.id.sepkrad).setVisibility(View.VISIBLE);
			}
			if (vehicleTypes.get(i).name.equals("Wohnmobil")) {
				womoIcon.setVisibility(View.VISIBLE);
			}
		}
		// With one configured type or none, no separators are shown.
		if (vehicleTypes.size() <= 1) {
			findViewById(R.id.seppkw).setVisibility(View.GONE);
			findViewById(R.id.seplkw).setVisibility(View.GONE);
			findViewById(R.id.sepbus).setVisibility(View.GONE);
			findViewById(R.id.sepkrad).setVisibility(View.GONE);
		}
	}

	/**
	 * Save form data
	 */
	private void saveFields() {
		Car car = AppData.getInstance().getCurrentCar(this);
		// The values go to whichever car is current at call time. Callers that switch cars must
		// call this before moving.
		car.licensePlate = ((EditText) findViewById(R.id.licensePlate)).getText().toString();
		car.weight = ((EditText) findViewById(R.id.weightInput)).getText().toString();

		AppData.getInstance().saveCars(this);
	}

	/**
	 * Result event for selection from vehicle pickers
	 *
	 * @param requestCode requestcode
	 * @param resultCode  resultcode
	 * @param data        intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code, result code and data intent are logged before dispatch.
		Logger.logInfo(TAG, "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
		Car car = AppData.getInstance().getCurrentCar(this);

		switch (requestCode) {
			case driveRequestCode:
				if (resultCode == RESULT_OK) {
					// The picked string replaces the field only on RESULT_OK. A cancelled picker
					// keeps the old value.
					car.drive = data.getStringExtra(getString(R.string.picker_content));
				}
				break;
			case fuelRequestCode:
				if (resultCode == RESULT_OK) {
					car.fuel = data.getStringExtra(getString(R.string.picker_content));
				}
				break;
			case weightRequestCode:
				if (resultCode == RESULT_OK) {
					car.weight = data.getStringExtra(getString(R.string.picker_content));
				}
				break;
			case colorRequestCode:
				if (resultCode == RESULT_OK) {
					car.color = data.getStringExtra(getString(R.string.picker_content));
				}
				break;
			default:
				break;
		}
		// The car is saved and the screen redrawn for every request code and result, including
		// cancellations.
		AppData.getInstance().saveCars(this);
		refreshViews();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slide-right animations reverse the slide-left ones set in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Set views and load settings
	 *
	 * @param savedInstanceState old data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicles);

		// The enter animation must follow setContentView here.
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		((RelativeLayout) this.findViewById(R.id.vehicles)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		// backgroundColor is kept without '#', so "1A2B3C" becomes "#1A2B3C". A malformed value makes
		// parseColor throw IllegalArgumentException.
		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		// Icons must exist before initViews and updateCarNavigation, because refreshViews indexes
		// vehicleIcons.
		setupVehicleIcons();
		initViews();

		// car navigation
		currentCarIndex = AppData.getInstance().getCurrentCarId(this) + 1;

		previousCarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index moves first and the fields are saved before AppData switches cars.
				// This way, typed plate and weight go to the car being left. For example, car id 0
				// shows as index 1.
				currentCarIndex--;
				saveFields();
				AppData.getInstance().previousCar(Vehicles.this);
				updateCarNavigation();
			}
		});

		nextCarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentCarIndex++;
				saveFields();
				AppData.getInstance().nextCar(Vehicles.this);
				updateCarNavigation();
			}
		});
		// The first call hides the arrows that don't apply to the starting index and fills the
		// form.
		updateCarNavigation();

		infoButton = (ImageButton) this.findViewById(R.id.vehiclesInfo);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
		resetButton = (ImageButton) this.findViewById(R.id.resetVehicle);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showResetDialog();
			}
		});
		// applyTheme needs infoButton and resetButton, so it runs after they are assigned. It
		// retints every icon, including the highlighted one; the highlight returns when onResume
		// calls refreshViews.
		applyTheme();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing saves plate and weight even if a field still has focus.
		saveFields();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The form is redrawn on return from other screens, such as the manufacturer selection.
		refreshViews();
	}

	public void showHelp() {
		Intent page = new Intent(this, InfoActivity.class);
		// The help page URL comes from a string resource and is passed to InfoActivity under the
		// key "url".
		page.putExtra("url", getResources().getString(R.string.HELP_PAGE_CARINPUT));
		startActivity(page);
	}

}
