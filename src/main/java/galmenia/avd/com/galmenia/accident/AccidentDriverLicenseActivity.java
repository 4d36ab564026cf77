/*
 * Shows and edits one driver's license from the current accident report, picked by the
 * "ownLicense" extra: true works on licenseInfoA, false on licenseInfoB. onResume reloads the
 * report from AppData and fills the views from the chosen side. onPause and onBackPressed read the
 * views back into that same side and save the report. The license class field opens a selection
 * screen instead of being typed. All fields are locked while the report carries a sketch
 * description.
 */
package galmenia.avd.com.galmenia.accident;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.DatePickerHelper;
import galmenia.avd.com.galmenia.utils.SelectionActivity;

public class AccidentDriverLicenseActivity extends AppCompatActivity {
    private static final String TAG = "AccidentDriverLicenseActivity";

    /** Flag to determine whether own or the opposite people's driver license is shown. */
    boolean ownLicense;

    /** Accident report with one or two driver's  license information. */
    AccidentReport license;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        // The views are still attached after super.onBackPressed starts finishing the activity, so
        // saveLicense can still read them here.
        saveLicense();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accident_driver_license);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.accidentDriverLicenseActivity);
        // The brand color is stored without the leading '#', so it is added before parsing;
        // Color.parseColor throws IllegalArgumentException for text it cannot read.
        layout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // White headings; dark brand text switches them to black.
        int color = Color.WHITE;
        if (AppConfig.getInstance().brand.darkForeground) {
            color = Color.BLACK;
        }
        ((TextView)findViewById(R.id.accidentDriverLicenseHeader)).setTextColor(color);

        // colorize topics
        ((TextView)findViewById(R.id.topic_driver_license)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_driver_license_class)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_driver_license_issued_by)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_driver_license_valid_from)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_driver_license_valid_to)).setTextColor(color);

        // retrieve license type information
        Bundle bundle = getIntent().getExtras();
        // A missing key reads as false, so a caller that omits the extra gets the opposite
        // driver's license (B).
        ownLicense = bundle.getBoolean("ownLicense");

        // enable selection dialog for date and license class fields
        findViewById(R.id.driverlicenseClass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccidentDriverLicenseActivity.this, SelectionActivity.class);
                // The extra's key is the text of a string resource and its value is a title
                // resource id. ownLicense is passed on so the selection screen knows which license
                // to change.
                intent.putExtra(getString(R.string.picker_headline), R.string.SELECTION_TITLE_LICENSE_CLASS);
                intent.putExtra("ownLicense", ownLicense);
                startActivity(intent);
            }
        });

        // Whether these date listeners can fire is decided later by updateLicenseViews in
        // onResume, which resets the enabled state from the sketch description.
        findViewById(R.id.driverlicenseValidFrom).setClickable(false);
        findViewById(R.id.driverlicenseValidFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerHelper.showDatePicker(findViewById(R.id.driverlicenseValidFrom), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    }
                });
            }
        });

        findViewById(R.id.driverlicenseValidTo).setEnabled(false);
        findViewById(R.id.driverlicenseValidTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerHelper.showDatePicker(findViewById(R.id.driverlicenseValidTo), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    }
                });
            }
        });
    }

    /**
     * Save the driver license information from all the input views to
     * the current accident report and commit it to the application data model.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // license is assigned in onResume, which always runs before onPause, so the report exists
        // here.
        saveLicense();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so a class picked in SelectionActivity shows up when returning
        // to this screen.
        license = AppData.getInstance().getAccident();
        updateLicenseViews();
    }

    /**
     * Update all views with information from the current accident report.
     */
    private void updateLicenseViews() {
        // The class view shows text built by describeLicenseA/B rather than a stored field.
        if (ownLicense) {
            ((TextView)findViewById(R.id.driverlicenseNumber)).setText(license.licenseInfoA.licenseNumber);
            ((TextView)findViewById(R.id.driverlicenseClass)).setText(license.describeLicenseA());
            ((TextView)findViewById(R.id.driverlicenseIssued)).setText(license.licenseInfoA.issueAuthority);
            ((TextView)findViewById(R.id.driverlicenseValidFrom)).setText(license.licenseInfoA.issueDate);
            ((TextView)findViewById(R.id.driverlicenseValidTo)).setText(license.licenseInfoA.expiryDate);
        }
        else {
            ((TextView)findViewById(R.id.driverlicenseNumber)).setText(license.licenseInfoB.licenseNumber);
            ((TextView)findViewById(R.id.driverlicenseClass)).setText(license.describeLicenseB());
            ((TextView)findViewById(R.id.driverlicenseIssued)).setText(license.licenseInfoB.issueAuthority);
            ((TextView)findViewById(R.id.driverlicenseValidFrom)).setText(license.licenseInfoB.issueDate);
            ((TextView)findViewById(R.id.driverlicenseValidTo)).setText(license.licenseInfoB.expiryDate);
        }

        // readonly if created from sketch
        findViewById(R.id.driverlicenseNumber).setEnabled(license.sketchDescription.isEmpty());
        // An empty sketchDescription means the report is editable. Any sketch text locks all five
        // fields, for example a report created from a sketch.
        findViewById(R.id.driverlicenseClass).setEnabled(license.sketchDescription.isEmpty());
        findViewById(R.id.driverlicenseIssued).setEnabled(license.sketchDescription.isEmpty());
        findViewById(R.id.driverlicenseValidFrom).setEnabled(license.sketchDescription.isEmpty());
        findViewById(R.id.driverlicenseValidTo).setEnabled(license.sketchDescription.isEmpty());
    }

    /**
     * Helper function used to save input from the views to the application state.
     */
    private void saveLicense() {
        // The class view is not read back here, since its text only mirrors the report. Only
        // number, authority and the two dates are written.
        String licenseNumber = ((TextView)findViewById(R.id.driverlicenseNumber)).getText().toString();
        String licenseIssuedBy = ((TextView)findViewById(R.id.driverlicenseIssued)).getText().toString();
        String licenseValidFrom = ((TextView)findViewById(R.id.driverlicenseValidFrom)).getText().toString();
        String licenseValidTo = ((TextView)findViewById(R.id.driverlicenseValidTo)).getText().toString();

        // The same flag that chose the side in updateLicenseViews chooses it here, so each screen
        // only ever writes the license it displayed.
        if (ownLicense) {
            license.setLicenseInfoA(licenseNumber, licenseIssuedBy, licenseValidFrom, licenseValidTo);
        }
        else {
            license.setLicenseInfoB(licenseNumber, licenseIssuedBy, licenseValidFrom, licenseValidTo);
        }

        // Persists the whole report after the in-memory change, so the other screens that call
        // getAccident see the new values.
        AppData.getInstance().saveAccident(this);
    }
}
