/*
 * Edits one witness of the current accident report: either a new one, or the entry at the list
 * index passed in the "witness" extra. onCreate fills the fields for an existing entry and locks
 * all inputs when the report has a sketch. It tracks the passenger choice in the inmate field
 * through the segmented group. Nothing is written while typing; saveWitness adds or updates the
 * entry and saves the report only when the back key is pressed.
 */
package galmenia.avd.com.galmenia.accident;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;

public class AccidentWitnessDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accident_witness_detail);

		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		((RelativeLayout) findViewById(R.id.accidentWitnessActivity))
				.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));


		witnesses = AppData.getInstance().getAccident().witnesses;
		inmateGroup = (SegmentedGroup) findViewById(R.id.seggrInmateAccident);


		// -1 is the default for a missing extra, so index 0 still counts as an existing witness.
		// When the extra is absent, witnessIndex stays null and saveWitness adds a new entry.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().
				getInt("witness", -1) != -1) {
			witnessIndex = getIntent().getExtras().getInt("witness");

			((TextView) findViewById(R.id.witnessFirstName))
					.setText(witnesses.get(witnessIndex).firstName);
			((TextView) findViewById(R.id.witnessLastName))
					.setText(witnesses.get(witnessIndex).lastName);
			((TextView) findViewById(R.id.witnessCity)).setText(
					witnesses.get(witnessIndex).houseNumber);
			((TextView) findViewById(R.id.witnessZip)).setText(
					witnesses.get(witnessIndex).street);
			((TextView) findViewById(R.id.witnessStreet)).setText(
					witnesses.get(witnessIndex).city);
			((TextView) findViewById(R.id.witnessPhone))
					.setText(witnesses.get(witnessIndex).phone);
			((TextView) findViewById(R.id.witnessMail))
					.setText(witnesses.get(witnessIndex).email);
			// The group's listener is registered further down, so check() here does not update
			// inmate; the flag is set explicitly to match.
			if (witnesses.get(witnessIndex).passenger) {
				inmate = true;
				inmateGroup.check(R.id.segYes);
			} else {
				inmate = false;
				inmateGroup.check(R.id.segNo);
			}
		}

		// A non-empty sketchDescription disables every input and both segments.
		findViewById(R.id.witnessFirstName).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessLastName).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessCity).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessZip).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessStreet).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessPhone).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.witnessMail).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.segNo).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());
		findViewById(R.id.segYes).setEnabled(
				AppData.getInstance().getAccident().sketchDescription.isEmpty());

		if (AppConfig.getInstance().brand.darkForeground) {
			((TextView) findViewById(R.id.accidentWitnessHeader)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_witness)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.topic_inmate)).setTextColor(Color.BLACK);
			inmateGroup.setTintColor(Color.BLACK, Color.WHITE);
		} else {
			((TextView) findViewById(R.id.accidentWitnessHeader)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_witness)).setTextColor(Color.WHITE);
			((TextView) findViewById(R.id.topic_inmate)).setTextColor(Color.WHITE);
			inmateGroup.setTintColor(Color.WHITE, Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
		}

		// Records the Yes/No pick in inmate for saveWitness; a new witness whose group is never
		// touched is saved with inmate false.
		inmateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				switch (i) {
					case R.id.segYes:
						inmate = true;
						break;
					case R.id.segNo:
						inmate = false;
						break;
				}
			}
		});
	}


	/**
	 * Reads all seven fields and stores them only if at least one holds non-blank text. The
	 * concatenation is trimmed, so fields containing only spaces count as empty and nothing is
	 * added or updated. witnessIndex decides between adding a new entry and updating the one that
	 * was opened.
	 */
	private void saveWitness() {
		String firstName = ((TextView) findViewById(R.id.witnessFirstName)).getText().toString();
		String lastName = ((TextView) findViewById(R.id.witnessLastName)).getText().toString();
		String city = ((TextView) findViewById(R.id.witnessCity)).getText().toString();
		String zip = ((TextView) findViewById(R.id.witnessZip)).getText().toString();
		String street = ((TextView) findViewById(R.id.witnessStreet)).getText().toString();
		String phone = ((TextView) findViewById(R.id.witnessPhone)).getText().toString();
		String email = ((TextView) findViewById(R.id.witnessMail)).getText().toString();

		if (!(firstName + lastName + city + zip + street + phone + email).trim().isEmpty()) {
			if (witnessIndex == null) {
				AppData.getInstance().getAccident().addWitness(firstName, lastName,
						city, zip, street, phone, email, inmate);
			} else {
				AppData.getInstance().getAccident().updateWitness(
						witnessIndex, firstName, lastName, city, zip, street, phone, email, inmate);
			}
			AppData.getInstance().saveAccident(AccidentWitnessDetailActivity.this);
		}
	}

	@Override
	public void onBackPressed() {
		// The save runs after super.onBackPressed has started finishing the activity; the list
		// screen re-reads the witnesses when it resumes.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

		saveWitness();
	}

	/**
	 * Passenger flag handed to addWitness or updateWitness; false unless Yes is picked or the
	 * stored witness is a passenger.
	 */
	boolean inmate = false;

	SegmentedGroup inmateGroup;

	/**
	 * The report's witness list, used only to prefill an existing entry.
	 */
	List<AccidentReport.Witness> witnesses;
	/**
	 * Null for a new witness, otherwise the list index taken from the intent extra.
	 */
	Integer witnessIndex;
}
