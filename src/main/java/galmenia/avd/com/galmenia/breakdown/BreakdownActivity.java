/*
 * Drives a roadside breakdown report: the screen shows the person, vehicle, position, cause,
 * service and destination held by the AppData singleton, sends each row to the screen that edits
 * it, and submits the finished report through DamageReportService. Every onResume runs initViews,
 * then bindData, then applyTheme. initViews attaches listeners and sets enabled states, bindData
 * fills the rows, and applyTheme colours the views that initViews found. The help button calls
 * requestHelp, which checks each prerequisite in a fixed order and then either shows a dialog for
 * the first gap or calls submitBreakdown. After the user confirms, createDamage gets this activity
 * as its callback, so onResponse reports success or failure. The fields userData, vehicleData and
 * breakdownData are loaded from AppData and shared by these steps, and submitBreakdown writes
 * defaults into them before saving.
 */
package galmenia.avd.com.galmenia.breakdown;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import galmenia.avd.com.galmenia.InfoActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.BreakdownData;
import galmenia.avd.com.galmenia.model.Car;
import galmenia.avd.com.galmenia.model.UserData;
import galmenia.avd.com.galmenia.breakdown.statuschat.StatusChatActivity;
import galmenia.avd.com.galmenia.settings.PrivacyActivity;
import galmenia.avd.com.galmenia.settings.login.SelectLogin;
import galmenia.avd.com.galmenia.settings.vehicles.Vehicles;
import galmenia.avd.com.galmenia.utils.PickerActivity;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.DamageReportService;

import pass.common.ResponseCallback;

/**
 * Implements ResponseCallback so that DamageReportService can report back through onResponse,
 * which moves all of its view work onto the UI thread with runOnUiThread.
 */
public class BreakdownActivity extends AppCompatActivity implements ResponseCallback
{

    // usecase select fields
    private TextView personView,vehicleView,mapsView,causeView,serviceView,destinationView;

    // hilfe anfordern -> Galmenia anfordern
    private Button helpButton;

    // area of the symbols
    private ImageButton breakdownInfoButton,callButton, statusButton;

    // user data
    private UserData userData;
    /**
     * The current car from AppData. It is loaded in onCreate and again in every bindData, read by
     * hasVehicle, and given empty-string defaults by submitBreakdown before sending.
     */
    private Car vehicleData;
    /**
     * The breakdown record from AppData. The editing screens fill it, initViews may write a
     * default cause into it, and submitBreakdown fills its blanks before AppData.saveBreakdown
     * runs.
     */
    private BreakdownData breakdownData;
    /**
     * A new instance is created for each confirmed submission, and this activity is passed to
     * createDamage as the callback.
     */
    private DamageReportService submitter;
    private String logTag = BreakdownActivity.class.getSimpleName();
    /**
     * Hidden in onCreate, shown at 0 when a submission starts, and set to 100 and hidden again in
     * onResponse.
     */
    private ProgressBar progressBar;
    /**
     * Set only from the service picker's result in onActivityResult, with true when that extra is
     * missing. It is not stored anywhere else, so a new instance of this activity starts at true
     * again. bindData and the runnable posted by initViews both use it to decide whether the
     * destination row can be used.
     */
    private Boolean targetSelectable = true;

    /**
     * Reads the three records from AppData again, so edits made on the sub-screens show up when
     * this screen resumes. Each row is written only when its record is non-null, so a null record
     * leaves that row's text as it was. The view fields it uses are assigned in initViews, which
     * is why onResume calls initViews first.
     */
    private void bindData()
    {

        userData = AppData.getInstance().getUser();
        vehicleData = AppData.getInstance().getCurrentCar(this);
        breakdownData = AppData.getInstance().getBreakdown();

        // name
        if (userData != null)
        {
            // The name shows only when both first and last name are non-empty, otherwise the row
            // is cleared. For example "Anna", "Berg" and member number "123" give "Anna Berg" with
            // "123" on a second line. The member number is checked only for null.
            if (userData.firstName != null && userData.lastName != null && !userData.firstName.equals("") && !userData.lastName.equals("")) {
                String person = userData.firstName + " " + userData.lastName;
                if (userData.memberNumber != null) person += "\n" + userData.memberNumber;

                personView.setText(person);
            }
            else
                personView.setText(null);
        }

        // car
        if (vehicleData != null)
        {
            // The model is required for this row. The plate is added on a second line only when it
            // is non-blank after trimming.
            if (vehicleData.model != null)
            {
                String vehicle = vehicleData.model;
                if (vehicleData.licensePlate != null && !vehicleData.licensePlate.trim().isEmpty())
                    vehicle += "\n" + vehicleData.licensePlate;
                vehicleView.setText(vehicle);
            }
            else
                vehicleView.setText(null);

        }

        // position
        if (breakdownData != null)
        {
            // The street is required. Zip and city go on a second line only when both are
            // non-empty, so a street with only a city shows the street alone.
            if (breakdownData.locationStreet != null && !breakdownData.locationStreet.equals(""))
            {
                String _mapPos = breakdownData.locationStreet;
                if ( breakdownData.locationZip != null && breakdownData.locationCity != null &&
                        !breakdownData.locationZip.equals("") && !breakdownData.locationCity.equals("")
                        )
                {
                    _mapPos += ( "\n" + breakdownData.locationZip + " " + breakdownData.locationCity);
                } // if...
                mapsView.setText(_mapPos);
            }
            else
                mapsView.setText(null);
        }

        // cause
        if (breakdownData != null)
        {
            // The description is added under the cause and cut at 40 characters plus "...". A
            // 55-character description shows its first 40 characters and then "...", while a
            // 40-character one shows in full.
            if (breakdownData.cause != null) {
                String descriptionAppendix = "";
                String caseDescription = breakdownData.cause;
                if (breakdownData.description != null && !breakdownData.description.equals("")) {
                    if (breakdownData.description.length() > 40) {
                        descriptionAppendix += ("\n" + breakdownData.description.substring(0, 40) + "...");
                    }
                    else {
                        descriptionAppendix += ( "\n" + breakdownData.description);
                    }
                }
                causeView.setText(caseDescription+descriptionAppendix);

            }
            else
                causeView.setText(null);
        }

        // service
        if (breakdownData != null)
        {
            // Shows the service name that the picker stored through onActivityResult, or clears
            // the row when none was chosen.
            if (breakdownData.service != null)
            {
                serviceView.setText(breakdownData.service);
            }
            else
                serviceView.setText(null);
        }
        // destination
        if (breakdownData != null)
        {
            // The destination row can be used only when the picked service allows a target and no
            // accident id exists yet. Otherwise it shows the not-available text and is disabled.
            if( targetSelectable && !AppData.getInstance().hasAccidentId()) {
                destinationView.setEnabled(true);

                // The same layout as the position row: the street is required, and zip and city
                // are added only when both are non-empty.
                if (breakdownData.targetStreet != null && !breakdownData.targetStreet.equals("")) {
                    String _mapDest = breakdownData.targetStreet;
                    if (breakdownData.targetZip != null && breakdownData.targetCity != null &&
                            !breakdownData.targetZip.equals("") && !breakdownData.targetCity.equals("")
                            ) {
                        _mapDest += ("\n" + breakdownData.targetZip + " " + breakdownData.targetCity);
                    } // if...
                    destinationView.setText(_mapDest);
                } else
                    destinationView.setText("");
            }
            else
            {
                String travelDestText = getString(R.string.zielortauswahl_nicht_verf_gbar);
                destinationView.setText( travelDestText );
                destinationView.setEnabled(false);
            }

        } // if...
    } // bindData()

    // Apply theme colours
    private void applyTheme()
    {
        // darkForeground chooses black, otherwise white. initViews and showHelpOnWay use the same
        // rule for the status button.
        int color = AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE;

        ((TextView)findViewById(R.id.breakdownHeader)).setTextColor(color);

        ((TextView)findViewById(R.id.topic_person)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_maps)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_vehicle)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_cause)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_service)).setTextColor(color);
        ((TextView)findViewById(R.id.topic_target)).setTextColor(color);

        // These button fields are assigned in initViews, so applyTheme must run after it.
        breakdownInfoButton.setColorFilter(color);
        callButton.setColorFilter(color);
        helpButton.setTextColor(color);
    } // applyTheme()

    /**
     * Runs on every onResume. It looks up the views, replaces every click listener, sets the
     * enabled state of the rows according to whether AppData has an accident id, hides rows that
     * the configuration turns off, and may write a default cause.
     */
    private void initViews()
    {
        // information area
        breakdownInfoButton = (ImageButton) findViewById(R.id.breakdownInfo);

        // call
        callButton = (ImageButton) findViewById(R.id.breakdownCall);

        // status
        statusButton = (ImageButton) findViewById(R.id.btn_status);

        // The help button's label is set later by the posted runnables, and its colour by
        // applyTheme.
        helpButton = (Button)findViewById(R.id.getHelpButton);

        // click on information symbol -> Open InfoActivity
        breakdownInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the breakdown help page in InfoActivity.
                showHelp();

            }
        });

        // click on call-symbol -> call the breakdown hotline
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // call hotline when clicked
                showHotlinePopup();
            }
        });

        // status
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens StatusChatActivity. The button is only enabled once an accident id exists.
                Intent callStatusActivity =
                        new Intent(BreakdownActivity.this, StatusChatActivity.class);

                BreakdownActivity.this.startActivity(callStatusActivity);

            }
        });

        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // All of the checking before a submission happens in requestHelp.
                requestHelp();
            }
        });

        // The posted runnables run only after onResume has returned, so they overwrite any
        // setEnabled that bindData applies to these same views during this pass; the destination
        // therefore keeps the service's choice.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        // if an accident is already registered, set not clickable
        if( AppData.getInstance().hasAccidentId())
        {
            // Once an accident is registered, all six rows are locked and the button shows the
            // help-is-on-the-way text. From then on, requestHelp only repeats the help-coming
            // dialog.
            uiHandler.post( new Runnable() {
                @Override
                public void run() {

                    findViewById(R.id.personSelection).setEnabled(false);
                    findViewById(R.id.vehicleSelection).setEnabled(false);
                    findViewById(R.id.mapsSelection).setEnabled(false);
                    findViewById(R.id.causeInformation).setEnabled(false);
                    findViewById(R.id.serviceSelection).setEnabled(false);
                    findViewById(R.id.destinationSelection).setEnabled(false);
                    helpButton.setText(R.string.hilfe_ist_unterwegs);
                }
            }); // run()


        }
        else
        {
            // With no accident yet, the rows are unlocked again and the button returns to its
            // report-now label.
            uiHandler.post( new Runnable() {
                @Override
                public void run() {

                    findViewById(R.id.personSelection).setEnabled(true);
                    findViewById(R.id.vehicleSelection).setEnabled(true);
                    findViewById(R.id.mapsSelection).setEnabled(true);
                    findViewById(R.id.causeInformation).setEnabled(true);
                    findViewById(R.id.serviceSelection).setEnabled(true);
                    // Unlike the other rows, the destination follows targetSelectable, so a
                    // service picked without a target keeps this row disabled.
                    findViewById(R.id.destinationSelection).setEnabled(targetSelectable);

                    helpButton.setText(R.string.panne_jetzt_melden);
                }
            }); // run()


        }

        // the status is only available once an accident is registered
        if( !AppData.getInstance().hasAccidentId())
        {
            // Without an accident id the button is disabled and tinted light grey. Otherwise it is
            // enabled and takes the brand foreground colour.
            statusButton.setEnabled(false);
            statusButton.setColorFilter(Color.LTGRAY);
        }
        else {
            statusButton.setEnabled(true);
            int color = AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE;
            statusButton.setColorFilter(color);
        }


        // let the fields jump to the activities to fill them in correctly

        personView = (TextView)findViewById(R.id.personSelection);
        vehicleView = (TextView)findViewById(R.id.vehicleSelection);
        mapsView = (TextView)findViewById(R.id.mapsSelection);
        causeView = (TextView)findViewById(R.id.causeInformation);
        serviceView = (TextView)findViewById(R.id.serviceSelection);
        destinationView = (TextView)findViewById(R.id.destinationSelection);
        // A disabled TextView gives no click callbacks, so these listeners only fire while the row
        // is enabled.
        personView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // call the selection activity
                Intent showPerson = new Intent(BreakdownActivity.this, SelectLogin.class);
                BreakdownActivity.this.startActivity(showPerson);
            }
        });

        // jump to the vehicle selection
        vehicleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // call the activity directly
                Intent showVehicle = new Intent(BreakdownActivity.this, Vehicles.class);
                BreakdownActivity.this.startActivity(showVehicle);

            }
        });

        mapsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // open LocationActivity
                Intent showLocation = new Intent(BreakdownActivity.this, LocationActivity.class);
                // Position and destination both open LocationActivity. Only the mode extra tells
                // the two apart: the standort value here, and the zielort value in the destination
                // listener.
                showLocation.putExtra(getString(R.string.location_activity_mode), getString(R.string.location_activity_mode_standort));
                // Both location entries and the missing-place dialog pass the same usecase value,
                // "Breakdown".
                showLocation.putExtra("usecase", "Breakdown");
                BreakdownActivity.this.startActivity(showLocation);

            }
        });
        causeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // open cause what happened view
                Intent showCauseDescription = new Intent(BreakdownActivity.this, CauseInputActivity.class);
                BreakdownActivity.this.startActivity(showCauseDescription);
            }
        });
        serviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open service picker
                Intent pickerIntent = new Intent(v.getContext(), PickerActivity.class);
                pickerIntent.putExtra(getString(R.string.picker_headline), R.string.PICKER_TITLE_SERVICE);
                // Request code 0 is the only code that onActivityResult handles. The picker's
                // result sets the service text, the service id and targetSelectable.
                startActivityForResult(pickerIntent, 0);
                // Slides the picker in from the side; onBackPressed uses the matching reverse
                // animation.
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

            }
        });
        destinationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // open LocationActivity
                Intent showLocation = new Intent(v.getContext(), LocationActivity.class);
                showLocation.putExtra(getString(R.string.location_activity_mode), getString(R.string.location_activity_mode_zielort));
                showLocation.putExtra("usecase", "Breakdown");
                BreakdownActivity.this.startActivity(showLocation);
            }
        });


        // disable fields according to config
        if(!AppConfig.getInstance().breakdown.showHelp) {
            findViewById(R.id.topic_service).setVisibility(View.GONE);
            serviceView.setVisibility(View.GONE);
        }

        // Hides the destination heading and row. The breakdown's target fields stay as they are.
        if(!AppConfig.getInstance().breakdown.showDestination) {
            findViewById(R.id.topic_target).setVisibility(View.GONE);
            destinationView.setVisibility(View.GONE);
        }

        // When the cause row is hidden, a fixed cause text and causeId 903 are written into the
        // breakdown. That lets hasCause pass and gives createDamage a cause id. It runs on every
        // resume and relies on breakdownData having been loaded in onCreate.
        if(!AppConfig.getInstance().breakdown.showCause) {
            findViewById(R.id.topic_cause).setVisibility(View.GONE);
            causeView.setVisibility(View.GONE);
            breakdownData.cause = getString(R.string.sonstiges);
            breakdownData.causeId = 903;
        }

    } // initViews()

    /**
     * On API 23 and later, if CALL_PHONE is missing, it asks for it with request code 101 and
     * returns; onRequestPermissionsResult then dials. On older versions, or when the permission is
     * already held, it dials at once.
     */
    private void requestCallPermission()
    {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(BreakdownActivity.this, Manifest.permission.CALL_PHONE) !=  PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions( BreakdownActivity.this, new String[]{ Manifest.permission.CALL_PHONE},101);

        }
        else
            dialHotline();
    } // requestCallPermission()

    private void dialHotline()
    {
        // The number comes from a string resource and is given a tel: scheme.
        String uri = "tel:" + getResources().getString(R.string.AVD_BREAKDOWN_PHONE_PLAIN);
        Intent intent;
        // Without CALL_PHONE, ACTION_DIAL opens the dialer with the number filled in and needs no
        // permission. With it, ACTION_CALL places the call directly. A denied permission still
        // leads to the dialer.
        if (ActivityCompat.checkSelfPermission(BreakdownActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
        }
        else {
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        }
        startActivity(intent);
    }

    /**
     * Reached through the callback that submitBreakdown passes to createDamage. Every response
     * hides the progress bar, but only the "schaden/New" response leads to a dialog.
     */
    @Override
    public void onResponse(String serviceUri, boolean result, Object data)
    {
        Logger.logInfo(logTag,"service: " + serviceUri +
            " result: " + result);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // The constant is compared first, so a null serviceUri just skips this branch.
        if( "schaden/New".equals(serviceUri))
        {
            Runnable popUpRunnable = null;
            //schaden/new: submit damage report.
            if (result)
            {
                // showHelpOnWay locks the form only if AppData already reports an accident id when
                // it runs; otherwise nothing changes on screen.
                showHelpOnWay();
                Logger.logInfo(logTag,"successfully created the schaden.");

                // InfoPopUp: Help is on the way
                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The no label is null and only a yes listener is set. Confirming opens
                        // the status chat, which is where the report continues.
                        final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                getResources().getString(R.string.MAINVIEW_HELP_IS_COMING_TITLE),
                                getResources().getString(R.string.MAINVIEW_HELP_IS_COMING_TEXT),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // go to status chat activity
                                Intent callStatusActivity =
                                        new Intent(BreakdownActivity.this, StatusChatActivity.class);

                                BreakdownActivity.this.startActivity(callStatusActivity);

                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();
                    }
                }; // run()

            } // if...
            else
            {
                Logger.logInfo(logTag,"error submitting the schaden.");
                final String errorMessage = (String)data;

                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final ConfirmDialog dialog = new ConfirmDialog(
                                BreakdownActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                getResources().getString(R.string.POPUP_BREAKDOWN_ERROR_TEXT),
                                getResources().getString(R.string.POPUP_BUTTON_CANCEL),
                                getResources().getString(R.string.POPUP_BUTTON_CALL));

                        dialog.setNoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {

                                // just close dialog
                                dialog.dismiss();
                            } // onClick()

                        });

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // call the breakdown service
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ getString(R.string.AVD_BREAKDOWN_PHONE_PLAIN)));
                                startActivity(callIntent);
                                // close dialog after call is initiated.
                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();
                    } // run()
                }; // Runnable


            } // else ...

            // start runnable on UI thread, close dialog after click, if ok pressed.
            this.runOnUiThread( popUpRunnable );

        } // if ( "schaden/New".equals(serviceUri))

    } // onResponse()

    /**
     * Posts the dialog with runOnUiThread. Yes first calls requestCallPermission, which may start
     * a permission request or a dial intent, and then closes the dialog.
     */
    public void showHotlinePopup()
    {

        // confirmation to call the hotline
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final ConfirmDialog dialog = new ConfirmDialog(
                        BreakdownActivity.this,
                        getResources().getString(R.string.POPUP_HINT_TITLE),
                        getResources().getString(R.string.AVD_HOTLINE_TEXT),
                        getResources().getString(R.string.POPUP_BUTTON_NO),
                        getResources().getString(R.string.POPUP_BUTTON_YES));

                dialog.setNoListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        requestCallPermission();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    } // showHotlinePopup()

    /**
     * The rules depend on the user state. MEMBER and MANDANT both need last name, address, phone
     * and member number to be non-empty. FREEUSE needs only last name and member number. Any other
     * state returns false, which makes requestHelp show the missing-member-data dialog. It reads
     * the userData field, which requestHelp refreshes right before calling it.
     */
    public Boolean hasMemberData()
    {
        Boolean result = false;

        // depending on the user state, check if the member data for the login is set correctly (user defined at the settings view)
        if( AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MEMBER)
        {
            if( userData != null &&
                    userData.lastName != null && !userData.lastName.equals("") &&
                    userData.address != null && !userData.address.equals("") &&
                    userData.phone != null && !userData.phone.equals("") &&
                    userData.memberNumber != null && !userData.memberNumber.equals("")
                    )
            {
                result = true;
            } // if...
        }
        else
        if( AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_MANDANT)
        {
            if( userData != null &&
                    userData.lastName != null && !userData.lastName.equals("") &&
                    userData.address != null && !userData.address.equals("") &&
                    userData.phone != null && !userData.phone.equals("") &&
                    userData.memberNumber != null && !userData.memberNumber.equals("")
                    )
            {
                result = true;
            } // if...
        }
        else
        if( AppData.getInstance().getUserState() == AppData.UserState.USERSTATE_FREEUSE)
        {
            // The FREEUSE rule leaves out address and phone.
            if( userData.lastName != null && !userData.lastName.equals("") &&
                    userData.memberNumber != null && !userData.memberNumber.equals("")
                    )
            {
                result = true;
            } // if...

        }


        return result;
    } // hasMemberData()

    /**
     * Needs a non-empty model. It reads vehicleData as loaded by the last onCreate or bindData and
     * does not fetch it again.
     */
    public Boolean hasVehicle()
    {
        Boolean result = false;

        if( vehicleData != null &&
                vehicleData.model != null && !vehicleData.model.equals("") )
                    result = true;

        return result;
    } // hasVehicle()

    /**
     * Only null checks are made, so empty strings pass. The address and coordinates saved by
     * LocationActivity must all be set.
     */
    public Boolean hasLocation()
    {
        // Any missing field leaves this false, and requestHelp then shows the missing-place
        // dialog. The length checks in submitBreakdown depend on street, zip and city having
        // passed here.
        Boolean result = false;

        // location set?
        if( breakdownData != null &&
            breakdownData.locationStreet != null &&
            breakdownData.locationZip != null &&
            breakdownData.locationCity != null &&
            breakdownData.locationLatitude != null &&
            breakdownData.locationLongitude != null
            )
                result = true;

        return result;
    } // hasLocation()

    public Boolean hasCause()
    {
        // Only the cause text is checked; causeId is not. A hidden cause row still passes because
        // initViews writes a default cause.
        Boolean result = false;

        // cause set?
        if( breakdownData != null &&
            breakdownData.cause != null &&
            !breakdownData.cause.equals("")
           )
                result = true;

        return result;
    } // hasCause()


    /**
     * On return to this screen, this runs before onResume, so the initViews and bindData that
     * follow already see the new targetSelectable and service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        Logger.logInfo(logTag, "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        BreakdownData breakdown = AppData.getInstance().getBreakdown();

        // Only a picker result with code 0 and RESULT_OK changes anything. A cancelled picker
        // leaves service and targetSelectable unchanged.
        if (( requestCode == 0) && (resultCode == RESULT_OK))
        {
            breakdown.service = data.getStringExtra(getString(R.string.picker_content));
            // -1 if the picker sent no id. In that case serviceId is not null, so the default of 1
            // in submitBreakdown does not apply.
            breakdown.serviceId = data.getIntExtra(getString(R.string.picker_content2),-1);
            targetSelectable = data.getBooleanExtra(getString(R.string.picker_content3),true);
        }

        // Saves for every result, including a cancel.
        AppData.getInstance().saveBreakdown(this);
    } // onActivityResult()

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-out animation replaces the default one as
        // the activity finishes.
        overridePendingTransition( R.anim.trans_right_in, R.anim.trans_right_out );
    }

    /**
     * Sets the layout and brand colours. The view fields and data are refreshed in onResume, which
     * runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breakdown);
        overridePendingTransition( R.anim.trans_left_in, R.anim.trans_left_out );

        ((RelativeLayout)findViewById(R.id.breakdownActivity)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        // The configured colour is stored without a leading "#", so one is added before parsing.
        // Color.parseColor throws IllegalArgumentException on a value it cannot read.
        StatusBarHelper.setStatusBarColor(this,getResources(),findViewById(R.id.statusBarBackground),Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        progressBar = (ProgressBar)findViewById(R.id.progressBar_breakdown);
        progressBar.setVisibility(View.INVISIBLE);

        // The first load of the three records. bindData loads them again on every resume.
        userData = AppData.getInstance().getUser();
        vehicleData = AppData.getInstance().getCurrentCar(this);
        breakdownData = AppData.getInstance().getBreakdown();
        // assure that the userdata is edited via AppData -> get from now on via AppData

        if( userData == null)
            userData = AppData.getInstance().initUser(this);

    }

    /**
     * Code 101 comes from requestCallPermission. dialHotline runs whatever the grant result,
     * because it checks the permission again itself and falls back to the dialer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode){
            case 101:
                dialHotline();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onResume()
    {
        // The order matters: initViews assigns the view fields that bindData and applyTheme then
        // use.
        super.onResume();

        // read/initialize view
        initViews();
        bindData();
        applyTheme();

    } // onResume()


    // # Business logic methods

    public void requestHelp()
    {
        // With an accident id, it only shows the help-coming dialog. Otherwise it checks member
        // data, vehicle, location, cause and privacy in that order and shows a dialog for the
        // first one missing, whose OK opens the matching screen. For example, a user with a car
        // but no position sees the missing-place dialog even if the cause is also missing. If
        // everything is present, it goes on to submitBreakdown.
        Runnable popUpRunnable = null;
        if( AppData.getInstance().hasAccidentId())
        {
            popUpRunnable = new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                            getResources().getString(R.string.MAINVIEW_HELP_IS_COMING_TITLE),
                            getResources().getString(R.string.MAINVIEW_HELP_IS_COMING_TEXT),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    dialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        } // onClick()
                    });

                    dialog.show();
                }
            }; // run()
        }
        else
        {
            // Re-reads the user so that hasMemberData checks the current AppData user rather than
            // the one loaded at the last bindData.
            userData = AppData.getInstance().getUser();

            if( !hasMemberData())
            {
                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                getResources().getString(R.string.POPUP_MISSING_MEMBERDATA),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // call the selection activity
                                Intent showPerson = new Intent(BreakdownActivity.this, SelectLogin.class);
                                BreakdownActivity.this.startActivity(showPerson);
                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();
                    } // run()
                }; // Runnable
            }
            else
            if( !hasVehicle())
            {
                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                getResources().getString(R.string.POPUP_MISSING_CAR),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // open Vehicle selection screen
                                Intent showVehicle = new Intent(BreakdownActivity.this, Vehicles.class);
                                BreakdownActivity.this.startActivity(showVehicle);

                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();

                    } // run()
                }; // Runnable
            }
            else
            if( !hasLocation())
            {
                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                getResources().getString(R.string.POPUP_MISSING_PLACE),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent showLocation = new Intent(BreakdownActivity.this, LocationActivity.class);
                                showLocation.putExtra("usecase", "Breakdown");
                                // Opens LocationActivity in the same mode as the position row, so
                                // the user lands on the place that is missing.
                                showLocation.putExtra(getString(R.string.location_activity_mode), getString(R.string.location_activity_mode_standort));
                                BreakdownActivity.this.startActivity(showLocation);

                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();

                    } // run()
                }; // Runnable
            }
            else
            if( !hasCause())
            {
                popUpRunnable = new Runnable() {
                    @Override
                    public void run() {

                        final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                getResources().getString(R.string.POPUP_ERROR_TITLE),
                                getResources().getString(R.string.POPUP_MISSING_CAUSE),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));

                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // open cause what happened view
                                Intent showCauseDescription = new Intent(BreakdownActivity.this, CauseInputActivity.class);
                                BreakdownActivity.this.startActivity(showCauseDescription);

                                dialog.dismiss();
                            } // onClick()
                        });

                        dialog.show();
                    } // run()
                }; // Runnable
            }
            else
                if( !AppData.getInstance().isPrivacyAccepted(this))
                {
                    popUpRunnable = new Runnable() {
                        @Override
                        public void run() {

                            final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                                    getResources().getString(R.string.POPUP_ERROR_TITLE),
                                    getResources().getString(R.string.POPUP_MISSING_PRIVACY),
                                    null,
                                    getResources().getString(R.string.POPUP_BUTTON_OK));

                            dialog.setYesListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // open privacy settings
                                    Intent privacyActivity = new Intent(BreakdownActivity.this, PrivacyActivity.class);
                                    BreakdownActivity.this.startActivity(privacyActivity);
                                    dialog.dismiss();
                                } // onClick()
                            });

                            dialog.show();
                        } // run()
                    }; // Runnable
                }
                else
                {
                    // submitBreakdown posts its own confirmation dialog, so the method returns
                    // here and skips the shared runOnUiThread below.
                    submitBreakdown();
                    return;
                }
        }

        this.runOnUiThread(popUpRunnable);

    } // requestHelp()

    /**
     * Shows a cancel or send confirmation. Only Send builds and sends the report; Cancel changes
     * nothing.
     */
    public void submitBreakdown()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmDialog dialog = new ConfirmDialog(BreakdownActivity.this,
                        getResources().getString(R.string.MAINVIEW_CALL_HELP_CONFIRMATION_TITLE),
                        getResources().getString(R.string.MAINVIEW_CALL_HELP_CONFIRMATION_TEXT),
                        getResources().getString(R.string.POPUP_BUTTON_CANCEL),
                        getResources().getString(R.string.POPUP_BUTTON_SEND));

                dialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // just close dialog
                        dialog.dismiss();
                    } // onClick()
                });

                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //schaden/New: submit the damage report

                        breakdownData.damageType = 1;

                        if (breakdownData.damageType <= 0)
                            getString(R.string.land_with_values, breakdownData.locationLatitude, breakdownData.locationLongitude);


                        // send damage report
                        submitter = new DamageReportService(BreakdownActivity.this);

                        // Starts at 0; onResponse sets it to 100 and hides it.
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.VISIBLE);

                        AppData.getInstance().getCurrentCar(BreakdownActivity.this);
                        // drive is 0 when the vehicle's drive equals the TRANSMISSION_MANUAL
                        // string, and 1 for any other value, including null. For example, a manual
                        // car sends 0 and an automatic sends 1.
                        int drive = getString(R.string.TRANSMISSION_MANUAL).equals(vehicleData.drive) ? 0 : 1;

                        // The district is sent in the district slot, so a null district becomes ""
                        // before its length is checked below.
                        if( breakdownData.locationDistrict== null) breakdownData.locationDistrict = "";

                        // These are copied from breakdownData, and the length checks below need
                        // them to be non-null. requestHelp only calls this method after
                        // hasLocation has passed.
                        String shortAddress = breakdownData.locationStreet,
                                shortPostCode = breakdownData.locationZip,
                                shortHomePlace = breakdownData.locationCity,
                                shortDistrict = breakdownData.locationDistrict;

                        // Only the local copies are cut; the stored breakdown keeps the full text.
                        // Limits are street 40, zip 10, city 40 and district 40 characters, so a
                        // 47-character street is sent as its first 40.
                        if( shortAddress.length() > 40 ) shortAddress = shortAddress.substring(0,40);
                        if( shortPostCode.length() > 10 ) shortPostCode = shortPostCode.substring(0,10);
                        if( shortHomePlace.length() > 40 ) shortHomePlace = shortHomePlace.substring(0,40);
                        if( shortDistrict.length() > 40 ) shortDistrict = shortDistrict.substring(0,40);

                        // From here on, blank text fields of the user, vehicle and breakdown are
                        // set to empty strings on those objects themselves, so createDamage gets
                        // no null text. The breakdown keeps these values when it is saved.
                        if (userData.memberNumber == null) userData.memberNumber = "";
                        if (vehicleData.licensePlate == null) vehicleData.licensePlate = "";
                        if (vehicleData.registrationDate == null) vehicleData.registrationDate = "";
                        if (breakdownData.description == null) breakdownData.description = "";

                        if (vehicleData.fuel == null) vehicleData.fuel = "";;
                        if (userData.email == null) userData.email = "";
                        if (vehicleData.weight == null) vehicleData.weight = "";
                        if (vehicleData.hsn == null) vehicleData.hsn = "";
                        if (vehicleData.tsn == null) vehicleData.tsn = "";
                        if (userData.firstName == null) userData.firstName = "";
                        if (userData.lastName == null) userData.lastName = "";

                        if (breakdownData.targetCompany == null) breakdownData.targetCompany = "";
                        if (breakdownData.targetStreet == null) breakdownData.targetStreet = "";
                        if (breakdownData.targetZip == null) breakdownData.targetZip = "";
                        if (breakdownData.targetCity == null) breakdownData.targetCity = "";
                        if (breakdownData.targetContactPerson == null) breakdownData.targetContactPerson = "";
                        if (breakdownData.targetPhone == null) breakdownData.targetPhone = "";

                        // A target that was never chosen is sent as coordinates 0 and 0.
                        if (breakdownData.targetLatitude == null) breakdownData.targetLatitude = 0d;
                        if (breakdownData.targetLongitude == null) breakdownData.targetLongitude = 0d;

                        // Applies only when serviceId is null. A picked service or the picker's -1
                        // is kept.
                        if (breakdownData.serviceId == null) breakdownData.serviceId = 1;


                        // save breakdown including target
                        AppData.getInstance().saveBreakdown(BreakdownActivity.this);

                        // The member number fills two parameters, and the shortened address fields
                        // replace the full ones. The location coordinates are unboxed here, so they
                        // must be non-null; requestHelp ensures that through hasLocation().
                        submitter.createDamage(BreakdownActivity.this, breakdownData.causeId,
                                userData.memberNumber,
                                userData.memberNumber,
                                vehicleData.type,
                                vehicleData.modelId.intValue(),
                                vehicleData.licensePlate,
                                vehicleData.registrationDate,
                                vehicleData.color,
                                vehicleData.hsn,
                                vehicleData.tsn,
                                breakdownData.description,
                                breakdownData.damageType,
                                vehicleData.fuel,
                                drive,
                                userData.email,
                                vehicleData.weight,
                                userData.firstName,
                                userData.lastName,
                                shortAddress,
                                shortPostCode,
                                shortHomePlace,
                                shortDistrict,
                                "",
                                breakdownData.locationLatitude.longValue(),
                                breakdownData.locationLongitude.longValue(),
                                breakdownData.serviceId,
                                breakdownData.targetCompany,
                                breakdownData.targetStreet,
                                breakdownData.targetZip,
                                breakdownData.targetCity,
                                breakdownData.targetContactPerson,
                                breakdownData.targetPhone,
                                breakdownData.targetLatitude.longValue(),
                                breakdownData.targetLongitude.longValue()
                        );


                        // Closes the dialog once createDamage has been called; the progress bar
                        // stays up until onResponse.
                        dialog.dismiss();

                    } // onClick() submit the damage report

                }); // setYesListener()

                dialog.show();

            } // run()
        });
    } // submitBreakdown


    /**
     * Posts to the main looper, so it also works when called from onResponse on another thread.
     * Besides locking the rows, it enables the status button and gives it the brand colour, as
     * initViews does.
     */
    public void showHelpOnWay()
    {
        // disable fields when help is on the way
        if( AppData.getInstance().hasAccidentId())
        {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.personSelection).setEnabled(false);
                    findViewById(R.id.vehicleSelection).setEnabled(false);
                    findViewById(R.id.mapsSelection).setEnabled(false);
                    findViewById(R.id.causeInformation).setEnabled(false);
                    findViewById(R.id.serviceSelection).setEnabled(false);
                    findViewById(R.id.destinationSelection).setEnabled(false);

                    helpButton.setText(R.string.hilfe_ist_unterwegs);
                    statusButton.setEnabled(true);
                    int color = AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE;
                    statusButton.setColorFilter(color);
                } // run();
            });

        } // if...
    } // showHelpOnWay();

    /**
     * Passes the help page address from a string resource as the "url" extra for InfoActivity.
     */
    public void showHelp()
    {
        Intent showInfoView = new Intent( this, InfoActivity.class);
        showInfoView.putExtra("url",getResources().getString(R.string.HELP_PAGE_MAINVIEW_BREAKDOWN));
        this.startActivity(showInfoView);
    } // showHelp()

}
