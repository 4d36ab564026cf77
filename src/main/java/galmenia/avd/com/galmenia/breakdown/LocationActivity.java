/*
 * Lets the user choose a place for a breakdown or accident report and store it in AppData. The
 * place can come from GPS fixes, from panning the map, or from an address typed in or picked from
 * a list. onCreate reads the standort/zielort mode and requests the map. setupMap keeps the map
 * and starts LocationHelper once tiles are loaded. onLocationServiceStarted then calls
 * startLocationTracking, which needs the map to be set already. Every path ends in reverse or
 * forward geocoding tasks that set geocodedAddress, and saveLocation copies that field into the
 * breakdown or accident data chosen by the intent extras. The address and coordinate labels are
 * mirrored into AppData whenever they change.
 */
package galmenia.avd.com.galmenia.breakdown;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import galmenia.avd.com.galmenia.InfoActivity;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AccidentReport;
import galmenia.avd.com.galmenia.model.AddressData;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.model.BreakdownData;
import galmenia.avd.com.galmenia.utils.AddressFormatter;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

import pass.common.SegmentedControlButton;

/**
 * LocationHelper sends fixes and service events back through this callback interface. Only
 * onLocationUpdated and onLocationServiceStarted act on them; the other callbacks do nothing here.
 */
public class LocationActivity extends AppCompatActivity implements LocationHelper.LocationCallback{
    /**
     * Tag passed to every Logger call in this class and its tasks.
     */
    private String logTag = LocationActivity.class.getSimpleName();

    //region --- TYPES ---

    private enum LocationMode {
        /**
         * Camera follows each fix, scrolling is off, and each fix is reverse-geocoded.
         */
        STANDORT_MODE_GPS,
        /**
         * The user pans the map, and the camera centre is reverse-geocoded after panning pauses.
         */
        STANDORT_MODE_KARTE,
        /**
         * The place comes from an entered or listed address through forward geocoding, and
         * scrolling is off.
         */
        STANDORT_MODE_ADRESSE
    }

    //endregion

    //region --- MEMBER ---

    private LocationMode currentMode;
    /**
     * Stays null until onMapReady. setMode, moveCameraTo and onResume check for null.
     * startLocationTracking does not check, so it must only run after setupMap.
     */
    private GoogleMap map;

    //endregion

    //region --- LIFECYCLE ---

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);


        // Animate activity change
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        // Must run before bindViews' listeners and updateLabels, which compare this value with the
        // standort and zielort resource strings. getExtras() must be non-null, and a null mode
        // value makes updateLabels throw.
        this.locationModeExtra = this.getIntent().getExtras().getString("LOCATION_ACTIVITY_MODE");

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.locationRL);
        // The brand colour is stored without a leading '#', so one is added here. Color.parseColor
        // throws IllegalArgumentException on a malformed value.
        relativeLayout.setBackgroundColor(Color.parseColor("#"+ AppConfig.getInstance().brand.backgroundColor));
        StatusBarHelper.setStatusBarColor(this, this.getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        // Every view field is assigned here, so updateLabels and applyTheme below depend on this
        // running first.
        bindViews();

        // Map initialisation
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mv_map);
        // The callback arrives later on the main thread, after onCreate has returned, so the map
        // field is still null during the rest of onCreate.
        mapFragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                setupMap(googleMap);
            }
        });

        // Update dynamic content
        updateLabels();

        // Theme specific content
        applyTheme();

        // Looked up after bindViews and hidden from the start.
        progressBar = (ProgressBar)this.findViewById(R.id.progressBar_location);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the service only when a location permission is granted, which is the same
        // condition under which it could have been started.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.getInstance().stopService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts again what onPause stopped, once the map has started the location service.
        if(map != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Passes this activity both as the context and as the callback that receives the
            // fixes.
            LocationHelper.getInstance().startLocationService(this, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // LocationHelper sees every result first, so it can handle its own location request codes.
        // The switch below only handles the call permission.
        LocationHelper.getInstance().handlePermissionResult(this, requestCode, grantResults);

        switch(requestCode) {
            // Runs whether the call permission was granted or refused. dialBreakdownPhone checks
            // the permission again and falls back to opening the dialer.
            case REQUEST_CALL_PERMISSION:
                // Dials or calls depending on the granted permission
                dialBreakdownPhone();
                break;
        }
    }



    //endregion

    //region --- MAP INITIALISATION ---

    AddressData addressData;

    /**
     * Runs once the map object exists. It stores the map, postpones location tracking until tiles
     * are loaded, and reapplies the current mode.
     */
    private void setupMap(GoogleMap googleMap)
    {
        map = googleMap;
        // Starting the service only after the map has loaded means that onLocationServiceStarted,
        // and so startLocationTracking, always finds map set.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded() {
                LocationHelper.getInstance().startLocationService(LocationActivity.this, LocationActivity.this);
            }
        });

        // Zoom controls start enabled here. startLocationTracking turns them off again once
        // tracking begins.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);

        // GPS is the starting mode when the map becomes ready, unless a mode was chosen before.
        setMode(currentMode == null ? LocationMode.STANDORT_MODE_GPS : currentMode);
    }

    /**
     * Stores the mode and applies its gesture settings. It can be called before the map exists,
     * and setupMap then applies the stored mode.
     */
    private void setMode(LocationMode locationMode)
    {
        currentMode = locationMode;
        // Before the map is ready only the mode is kept; setupMap applies it.
        if(map == null)
        {
            return;
        }
        switch(currentMode)
        {
            case STANDORT_MODE_GPS:
                // The my-location button is turned off in every mode, even though
                // startLocationTracking turned it on. Any mode change therefore hides it again.
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Scrolling is blocked so that the user cannot pull the camera away from the fix
                // it is following.
                map.getUiSettings().setScrollGesturesEnabled(false);

                // currentLocation is null until the first onLocationUpdated. After that, switching
                // back to GPS recenters and re-geocodes right away instead of waiting for the next
                // fix.
                if(currentLocation != null)
                {
                    moveCameraTo(currentLocation);
                    reverseGeocode(currentLocation);
                }

                break;
            case STANDORT_MODE_KARTE:
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Scrolling is the only way to pick a place in this mode. Each camera move reaches
                // the listener set in startLocationTracking.
                map.getUiSettings().setScrollGesturesEnabled(true);

                break;
            case STANDORT_MODE_ADRESSE:
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // In address mode the camera position comes from geocoding, so scrolling is
                // blocked.
                map.getUiSettings().setScrollGesturesEnabled(false);
                break;
        }
    }

    /**
     * Renders degrees, arc minutes and arc seconds by truncation. For example, latitude 48.1372
     * gives 48°, 0.1372*60 = 8.232 gives 8', and 0.232*60 = 13.92 gives 13". Java's % keeps the
     * sign, so -33.5 gives -33° -30' 0". The N and O labels are fixed text.
     */
    private void showCoordinates(Location location)
    {
        if(location != null )
        {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();

            // Arc Minute: 1' = 1/60°
            // Arc Second: 1" = 1/60'
            String coordinates = String.format(
                Locale.getDefault(),
                "N: %d° %d' %d\" | O: %d° %d' %d\" | \u00B1 %.0fm",
                (int)latitude,
                (int)((latitude % 1) * 60),
                (int)(((latitude % 1) * 60 % 1) * 60),
                (int)longitude,
                (int)((longitude % 1) * 60),
                (int)(((longitude % 1) * 60 % 1) * 60),
                location.getAccuracy()
            );

            // Accuracy is printed with no decimals, for example 12.6 becomes "± 13m". A Location
            // built without an accuracy shows "± 0m".
            coordinatesText.setText(coordinates);
        }
        else
        {
            // A null location clears the label instead of keeping stale coordinates.
            coordinatesText.setText("");
        }

        // Copies whatever the label now holds into AppData, including the empty string for a null
        // location.
        AppData.getInstance().setCoordinatesText(coordinatesText.getText().toString());
    }

    /**
     * Returns without moving unless the map is ready and the mode is GPS. Every caller can
     * therefore call it without checking the mode first.
     */
    private void moveCameraTo(Location location)
    {
        if(map == null)
        {
            return;
        }

        if(currentMode != LocationMode.STANDORT_MODE_GPS)
        {
            return;
        }

        // Centres on the fix at street-level zoom 16, facing north and not tilted.
        CameraPosition myPosition = new CameraPosition.Builder()
            .target(new LatLng(location.getLatitude(), location.getLongitude()))
            .zoom(16)
            .bearing(0)
            .tilt(0).build();

        // Animates instead of jumping, so that successive fixes glide the camera along.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
    }

    /**
     * Can be called from the camera listener's worker thread. The work is posted to the UI thread
     * because it touches views and must start an AsyncTask there.
     */
    private void reverseGeocode(final Location location)
    {
        Runnable runnableUI = new Runnable() {
            @Override
            public void run() {
                    // Coordinates appear at once, while the address follows when the background
                    // lookup finishes.
                    showCoordinates(location);

                // Geocoder.isPresent() is false when the device has no geocoding backend. In that
                // case no task is started and the fallback text is shown.
                if(!Geocoder.isPresent())
                {
                    addressText.setText(R.string.MAINVIEW_NO_ADDRESS_FOUND);
                    AppData.getInstance().setAddressText(LocationActivity.this.getString(R.string.MAINVIEW_NO_ADDRESS_FOUND));
                }
                else
                {
                    // The application context is passed so that the task does not hold on to the
                    // activity's own context.
                    new ReverseGeocodeTask(getApplicationContext()).execute(new Location[]{location});
                }
            }
        };
        runOnUiThread(runnableUI);
    }

    //endregion

    //region --- UI ELEMENTS ---

    private View mapPinLayout;
    private ImageView needleView;
    private ImageView carView;

    private TextView addressHeader;
    private Button deleteButton;
    private TextView addressText;
    private TextView coordinatesText;

    private RadioGroup locationModeGroup;
    private SegmentedControlButton gpsButton;
    private SegmentedControlButton mapButton;
    private SegmentedControlButton addressButton;

    private Button targetButton;
    private ProgressBar progressBar;
    private ImageButton helpButton;
    private ImageButton callButton;
    private Button saveButton;

    /**
     * Holds the LOCATION_ACTIVITY_MODE extra. Labels, visibility and save targets depend on
     * whether it equals the standort or zielort string.
     */
    private String locationModeExtra;

    //endregion

    //region --- UI INITIALISATION ---

    private void bindViews()
    {
        // Label that show the selected mode
        addressHeader = (TextView) findViewById(R.id.tv_addressHeader);

        // Delete the selection and go back to the MainViewActivity
        deleteButton = (Button) findViewById(R.id.btn_delete);
        // Clears the stored choice for the current use case and closes the screen. Any other
        // usecase value just closes it.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The string literal is the receiver of equals, so a missing usecase extra takes
                // neither branch instead of throwing.
                if ("Breakdown".equals(LocationActivity.this.getIntent().getExtras().getString("usecase"))) {
                    BreakdownData breakdownData = AppData.getInstance().getBreakdown();

                    breakdownData.targetZip = null;
                    breakdownData.targetStreet = null;
                    breakdownData.targetCity = null;
                    breakdownData.targetCountry = null;
                    breakdownData.targetCountryCode = null;
                    breakdownData.targetCountryIso = null;
                    breakdownData.targetLatitude = null;
                    breakdownData.targetLongitude = null;

                    // Only the target fields are reset. The breakdown's own location fields are
                    // kept.
                    AppData.getInstance().saveBreakdown(LocationActivity.this);

                } else if ("Accident".equals(LocationActivity.this.getIntent().getExtras().getString("usecase"))) {
                    AppData.getInstance().getAccident().accidentLocation = null;
                    AppData.getInstance().saveAccident(LocationActivity.this);
                }

                // finish is called before overridePendingTransition so that the closing
                // slide-right animation replaces the default exit animation.
                LocationActivity.this.finish();
                LocationActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        // Shows the selected address as text
        addressText = (TextView) findViewById(R.id.tv_address);

        // Shows the selected coordinates as text
        coordinatesText = (TextView) findViewById(R.id.tv_coordinates);

        // Grouping of address modes
        locationModeGroup = (RadioGroup) findViewById(R.id.rg_locationExtractionMode);

        // Sets GPS mode
        gpsButton = (SegmentedControlButton) findViewById(R.id.scb_gps);

        // Sets Map mode
        mapButton = (SegmentedControlButton) findViewById(R.id.scb_map);

        // Sets Address mode
        addressButton = (SegmentedControlButton) findViewById(R.id.scb_address);

        // Opens list to choose a target location
        targetButton = (Button) findViewById(R.id.btn_targetLocation);

        // Opens the target location list
        targetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen target arrives in onActivityResult under REQUEST_TARGET_ADDRESS.
                Intent intent = new Intent(getApplicationContext(), TargetLocationActivity.class);
                startActivityForResult(intent, REQUEST_TARGET_ADDRESS);
            }
        });

        // Shows help in an information view
        helpButton = (ImageButton) findViewById(R.id.locationHelp);

        // Shows available AVD hotline information
        callButton = (ImageButton) findViewById(R.id.locationCall);

        // Saves the selected location and navigates back
        saveButton = (Button) findViewById(R.id.btn_saveLocation);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before finishing, so the data is in AppData by the time the previous
                // screen resumes.
                LocationActivity.this.saveLocation();
                LocationActivity.this.finish();
                LocationActivity.this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        mapPinLayout = findViewById(R.id.map_pin_layout);
        // Both images are looked up inside the pin layout, not the whole activity. applyTheme
        // later tints only the needle.
        needleView = (ImageView)mapPinLayout.findViewById(R.id.iv_needle);
        carView = (ImageView)mapPinLayout.findViewById(R.id.iv_car);

        needleView.setImageResource(R.drawable.needle);
        carView.setImageResource(R.drawable.car_needle);


        // Button Listener
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In zielort mode with the target list enabled, this segment is relabelled as a list
                // in updateLabels and opens the target list instead of GPS mode.
                if (AppConfig.getInstance().breakdown.showManualDestination && locationModeExtra.equals(getString(R.string.location_activity_mode_zielort))) {
                    Intent intent = new Intent(getApplicationContext(), TargetLocationActivity.class);
                    LocationActivity.this.startActivityForResult(intent, REQUEST_TARGET_ADDRESS);
                } else {
                    // When AppData reports the location as locked, the segment click does nothing
                    // and the mode stays as it is.
                    if (!AppData.getInstance().isLocationLocked()) {
                        setMode(LocationMode.STANDORT_MODE_GPS);
                    }
                }
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppData.getInstance().isLocationLocked()) {

                    // Counts how often the map hint has been shown. Values 0 and 1 show it, so it
                    // appears twice: 0 shows it and stores 1, 1 shows it and stores 2, and 2 skips
                    // it.
                    int showCounter = AppData.getPreferences(getApplicationContext()).getInt(getString(R.string.USERDEFAULTS_MAPSELECT_DESCRIPTION), 0);
                    if (showCounter < 2) {
                        final ConfirmDialog dialog = new ConfirmDialog(LocationActivity.this, LocationActivity.this.getResources().getString(R.string.POPUP_HINT_TITLE), LocationActivity.this.getResources().getString(R.string.POPUP_HINT_DESCRIPTION), null, LocationActivity.this.getResources().getString(R.string.POPUP_BUTTON_OK));
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                        // commit writes synchronously, so the new count is stored even if the
                        // screen closes right after.
                        AppData.getPreferences(getApplicationContext()).edit().putInt(getString(R.string.USERDEFAULTS_MAPSELECT_DESCRIPTION), showCounter + 1).commit();
                    }

                    // The mode changes straight away and does not wait for the hint to be
                    // dismissed.
                    setMode(LocationMode.STANDORT_MODE_KARTE);
                }
            }
        });

        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppData.getInstance().isLocationLocked()) {
                    // AddressInputActivity saves the entered address to preferences.
                    // onActivityResult reads it from there when RESULT_SAVED comes back.
                    Intent intent = new Intent(getApplicationContext(), AddressInputActivity.class);
                    LocationActivity.this.startActivityForResult(intent, REQUEST_CURRENT_ADDRESS);
                    LocationActivity.this.overridePendingTransition(R.anim.trans_bottom_in, android.R.anim.fade_out);
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity.this.showHelp();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationActivity.this.showHotlinePopup();
            }
        });
    }

    /**
     * In standort mode the segment group is shown and the target and delete buttons are hidden. In
     * zielort mode, showManualDestination chooses between the list button plus delete, and the
     * segment group with GPS relabelled as list. Any other mode string leaves the layout defaults.
     */
    private void updateLabels() {
        // Check navigation mode for matching labels
        if (locationModeExtra.equals(getString(R.string.location_activity_mode_standort))) {
            addressHeader.setText(getString(R.string.location_headerText_standort));
            saveButton.setText(getString(R.string.btn_standort_uebernehmen));
            this.locationModeGroup.setVisibility(View.VISIBLE);
            this.targetButton.setVisibility(View.INVISIBLE);
            this.deleteButton.setVisibility(View.INVISIBLE);
        } else if (locationModeExtra.equals(getString(R.string.location_activity_mode_zielort))) {
            addressHeader.setText(getString(R.string.location_headerText_zielort));
            saveButton.setText(getString(R.string.btn_zielort_uebernehmen));

            if (!AppConfig.getInstance().breakdown.showManualDestination) {
                this.locationModeGroup.setVisibility(View.INVISIBLE);
                this.targetButton.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.VISIBLE);
            } else {
                this.locationModeGroup.setVisibility(View.VISIBLE);
                this.gpsButton.setText(this.getString(R.string.btn_liste));
                this.targetButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Builds one rounded, outlined background and picks black or white text and tints from
     * brand.darkForeground. The needle uses the brand colour only in the light case.
     */
    private void applyTheme() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(8.0F);
        if (AppConfig.getInstance().brand.darkForeground) {
            drawable.setColor(Color.BLACK);
            drawable.setStroke(1, Color.WHITE);

            addressHeader.setTextColor(Color.BLACK);
            deleteButton.setTextColor(Color.BLACK);
            addressText.setTextColor(Color.BLACK);
            coordinatesText.setTextColor(Color.BLACK);
            targetButton.setTextColor(Color.WHITE);
            saveButton.setTextColor(Color.BLACK);

            helpButton.setColorFilter(Color.BLACK);
            callButton.setColorFilter(Color.BLACK);

            needleView.setColorFilter(Color.BLACK);
        } else {
            drawable.setColor(Color.WHITE);
            drawable.setStroke(1, Color.BLACK);

            addressHeader.setTextColor(Color.WHITE);
            needleView.setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
            deleteButton.setTextColor(Color.WHITE);
            addressText.setTextColor(Color.WHITE);
            coordinatesText.setTextColor(Color.WHITE);
            targetButton.setTextColor(Color.BLACK);
            saveButton.setTextColor(Color.WHITE);

            helpButton.setColorFilter(Color.WHITE);
            callButton.setColorFilter(Color.WHITE);
        }

        // Below API 16 the drawable goes on the delete button through the older
        // setBackgroundDrawable. From API 16 on, setBackground puts it on the target button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            deleteButton.setBackgroundDrawable(drawable);
        } else {
            targetButton.setBackground(drawable);
        }
    }

    //endregion

    //region --- API CALLS ---

    //AVD Hotline
    private static final int REQUEST_CALL_PERMISSION = 101;
    /**
     * From API 23 the call permission is requested at runtime, and the answer comes back through
     * onRequestPermissionsResult, which dials. Earlier versions grant it at install, so dialling
     * happens at once.
     */
    private void requestCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request the permission. The result will be received in onRequestPermissionResult
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, REQUEST_CALL_PERMISSION);
                return;
            }
        }

        dialBreakdownPhone();
    }
    /**
     * Without the CALL_PHONE permission, ACTION_DIAL only opens the dialer with the number filled
     * in. With it, ACTION_CALL starts the call directly.
     */
    private void dialBreakdownPhone() {
        // The tel: scheme turns the plain number resource into a URI that phone intents accept.
        String phoneNumber = "tel:" + getResources().getString(R.string.AVD_BREAKDOWN_PHONE_PLAIN);

        Intent intent;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Open the dialer with the number
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(phoneNumber));
        } else {
            // Make the call directly
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        }

        startActivity(intent);
    }

    //endregion

    //region --- GPS Location ---

    final long minTimeMs = 1000;
    final float minDistanceMeters = 1;

    /**
     * Last fix from onLocationUpdated. setMode uses it to recentre when the user returns to GPS
     * mode.
     */
    private Location currentLocation;
    /**
     * Written by ReverseGeocodeTask on its worker thread and by showGeocodedLocation on the UI
     * thread.
     */
    private Location geocodedLocation;
    /**
     * The address saveLocation stores. It is set by a successful reverse or forward lookup and
     * cleared when a reverse lookup yields no text. While it is null, saving writes nothing to the
     * report.
     */
    private Address geocodedAddress;

    /**
     * Called from onLocationServiceStarted. It turns on the my-location layer and installs the
     * camera listener that drives map mode.
     */
    private void startLocationTracking() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Without either location permission, setMyLocationEnabled below would throw a
            // SecurityException, so tracking is skipped.
            return;
        }

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.setMyLocationEnabled(true);

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Centers on the last known fix first, so the map does not stay at its default view until
        // the next update arrives. Only GPS mode does so; a place picked on the map or entered stays.
        Location lastLocation = LocationHelper.getInstance().getLastLocation();
        if (lastLocation != null && currentMode == LocationMode.STANDORT_MODE_GPS) {
            LatLng position = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            // Jumps to zoom 13 at once, then moveCameraTo animates in to zoom 16, so the user sees
            // the area before the close-up.
            CameraPosition myPosition = new CameraPosition.Builder()
                    .target(position)
                    .zoom(13)
                    .build();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(myPosition));
            moveCameraTo(lastLocation);
            reverseGeocode(lastLocation);
        }

        // Panning in map mode produces a burst of camera changes. Each one cancels the previous
        // pending lookup, so only the last position is geocoded.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // One pending worker at a time, shared by all calls to this listener and guarded by
            // the activity's monitor.
            private Thread updateThread = null;

            @Override
            public void onCameraChange(CameraPosition position) {
                if (currentMode != LocationMode.STANDORT_MODE_KARTE) {
                    return;
                }

                // Uses the camera centre as the chosen place. No accuracy is set, so the
                // coordinates line shows "± 0m".
                final Location current = new Location("Current");
                current.setLatitude(position.target.latitude);
                current.setLongitude(position.target.longitude);
                current.setTime(new Date().getTime());

                // Interrupting the previous worker while it sleeps makes it throw
                // InterruptedException and skip its lookup. For example, changes at 0 ms and 300
                // ms leave only the second worker, which geocodes at 800 ms.
                synchronized (LocationActivity.this) {
                    if (updateThread != null) {
                        updateThread.interrupt();
                    }
                }

                Runnable runnable = new Runnable()
                {
                    private final int delayMs = 500;

                    @Override
                    public void run()
                    {
                        try
                        {
                            Runnable runnableUI = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Update locations and coordinates
                                    showCoordinates(current);
                                    addressText.setText(R.string.MAINVIEW_ADDRESS_IS_DETERMINED);
                                    AppData.getInstance().setAddressText(addressText.getText().toString());
                                }
                            };
                            // Coordinates and the "being determined" text update at once for every
                            // change. Only the address lookup is delayed.
                            runOnUiThread(runnableUI);
                            // The 500 ms pause is the time panning must rest before the address is
                            // looked up.
                            Thread.sleep(delayMs);

                            // Start changing the address label, when user has stopped
                            synchronized (LocationActivity.this)
                            {
                                // Safe to call from this worker thread because reverseGeocode
                                // posts its work to the UI thread.
                                reverseGeocode(current);
                                // Clearing the reference tells the next camera change that no
                                // lookup is pending.
                                updateThread = null;
                            }
                        }
                        catch (InterruptedException exception)
                        {
                            // Ignore this exception
                        }
                    }
                };

                updateThread = new Thread(runnable);
                updateThread.start();
            }
        });
    }

    /**
     * Called by LocationHelper with each new fix.
     */
    @Override
    public void onLocationUpdated(Location location) {
        // The message says onLocationChanged, but it is logged from onLocationUpdated.
        Logger.logInfo(logTag, "onLocationChanged");

        // moveCameraTo runs before currentLocation is stored. A later switch back to GPS mode
        // recenters on this fix. Only GPS mode takes the fix's address; in the other modes the
        // place picked on the map or entered stays.
        moveCameraTo(location);
        if (currentMode == LocationMode.STANDORT_MODE_GPS) {
            reverseGeocode(location);
        }

        currentLocation = location;
    }

    /**
     * LocationHelper's own address result is ignored. This screen geocodes with its own tasks.
     */
    @Override
    public void onAddressFound(LocationHelper.AddressInformation address) {

    }

    /**
     * The labels keep their last values when fixes stop.
     */
    @Override
    public void onLocationUnavailable() {

    }

    /**
     * In this class, this callback is the only path into startLocationTracking.
     */
    @Override
    public void onLocationServiceStarted() {
        startLocationTracking();
    }

    /**
     * Nothing is shown here. startLocationTracking checks the permissions again anyway and returns
     * early without them.
     */
    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onPermissionDeniedPermanently() {

    }

    @Override
    public void onGpsDisabled() {

    }

    //endregion

    //region --- ADDRESS SELECTION ---

    private static final int REQUEST_CURRENT_ADDRESS = 10001;
    private static final int REQUEST_TARGET_ADDRESS = 10002;

    /**
     * Both request codes read the chosen address from the MAPVIEW preference keys, not from the
     * result intent, and then forward-geocode it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo(logTag, "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);

        if (requestCode == REQUEST_CURRENT_ADDRESS) {
            // Cancelling or closing the input screen leaves the mode and labels unchanged.
            if (resultCode != AddressInputActivity.RESULT_SAVED) {
                return;
            }

            // Switching to address mode first stops onLocationUpdated from overwriting the
            // address, because it only geocodes in GPS mode.
            setMode(LocationMode.STANDORT_MODE_ADRESSE);

            String street = "";
            String zip = "";
            String city = "";
            String isoCountryCode = "";
            String country = "";

            street = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), "");
            zip = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), "");
            city = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), "");
            isoCountryCode = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "");

            AddressFormatter formatter = new AddressFormatter();
            // The ISO code from preferences becomes a country name through AddressFormatter's
            // table, so the geocoder gets words instead of a code.
            country = formatter.getCountryName(formatter.indexOfCode(isoCountryCode));

            // With no street only zip and city are shown, for example "10115 Berlin". Otherwise
            // the text reads "Hauptstr. 1, 10115 Berlin".
            if(street.equals("")) {
                addressText.setText(zip + " " + city);
            } else {
                addressText.setText(street + ", " + zip + " " + city);
            }

            // The coordinates stay empty until forward geocoding returns a position.
            coordinatesText.setText("");

            AppData.getInstance().setAddressText(addressText.getText().toString());
            AppData.getInstance().setCoordinatesText(coordinatesText.getText().toString());

            // Without a Geocoder backend only the typed address text is shown.
            if (Geocoder.isPresent()) {
                new ForwardGeocodeTask(this).execute(new String[]{street, zip, city, country});
            }
        } else if (requestCode == REQUEST_TARGET_ADDRESS) {
            // Any result other than RESULT_SELECTED changes nothing.
            if (resultCode != TargetLocationActivity.RESULT_SELECTED) {

            } else {

                setMode(LocationMode.STANDORT_MODE_ADRESSE);

                String street = "";
                String zip = "";
                String city = "";
                String isoCountryCode = "";
                String country = "";

                street = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), "");
                zip = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), "");
                city = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), "");
                isoCountryCode = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "");

                AddressFormatter formatter = new AddressFormatter();
                country = formatter.getCountryName(formatter.indexOfCode(isoCountryCode));

                // Created on first use and then overwritten on each later selection.
                if (addressData == null) {
                    addressData = new AddressData();
                }

                addressData.street = street;
                addressData.zipCode = zip;
                addressData.city = city;
                addressData.country = country;
                addressData.isoCountryCode = isoCountryCode;

                if (street.equals("")) {
                    addressText.setText(zip + " " + city);
                } else {
                    addressText.setText(street + ", " + zip + " " + city);
                }

                coordinatesText.setText("");

                AppData.getInstance().setAddressText(addressText.getText().toString());
                AppData.getInstance().setCoordinatesText(coordinatesText.getText().toString());

                if (Geocoder.isPresent()) {
                    new ForwardGeocodeTask(this).execute(new String[]{street, zip, city, country});
                }
            }
        }
    }

    //endregion

    //region --- REVERSE GEOCODE TASK ---

    private class ReverseGeocodeTask extends AsyncTask
    {
        /**
         * Context given to the Geocoder. The caller passes the application context.
         */
        Context context;

        public ReverseGeocodeTask(Context context)
        {
            this.context = context;
        }

        /**
         * Runs on a worker thread. With a raw AsyncTask, the array passed to execute arrives here
         * as objects, so the cast matches the Location[] given by callers.
         */
        @Override
        protected String doInBackground(Object[] objects)
        {
            Location[] locations = (Location[])objects;
            return getAddressFromLocation(locations);
        }

        /**
         * Runs on the UI thread, so it can update the address label.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            showAddress((String)result);
        }

        /**
         * Looks up one address and builds a single display line from it. Returns null when the
         * lookup fails or finds nothing.
         */
        protected String getAddressFromLocation(Location... locations)
        {
            Geocoder geocoder = new Geocoder(context);
            Location location = locations[0];

            String locationMessage = null;

            // Set before the lookup, so it holds the queried point even when the lookup fails.
            geocodedLocation = location;

                try {
                    List<Address> addressArray;

                        addressArray = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                    // An empty result list throws IndexOutOfBoundsException here. The catch below
                    // handles it, and the method returns null.
                    Address address = addressArray.get(0);

                    // For example, "Hauptstr. 1" with postal code 10115 and locality Berlin
                    // becomes "Hauptstr. 1, 10115 Berlin". The comma is added only when both
                    // postal code and locality exist.
                    locationMessage = address.getAddressLine(0);

                    if (address.getPostalCode() != null && address.getLocality() != null) {
                        locationMessage += ", ";
                    }
                    if (address.getPostalCode() != null) {
                        locationMessage += address.getPostalCode() + " ";
                    }
                    if (address.getLocality() != null && !address.getLocality().equals(locationMessage)) {
                        locationMessage += address.getLocality();
                    }

                    // Only a successful lookup replaces the address that saveLocation will store.
                    geocodedAddress = address;
                }
                catch (Exception exception)
                {
                    // Geocoder network or I/O errors end here too, so the caller sees the same
                    // null as for no match.
                    Logger.logInfo(logTag, "Obtaining adress failed: " + exception.getLocalizedMessage());
                }

            return locationMessage;
        }

        /**
         * Shows the found line or the fallback text, and keeps AppData's copy in step.
         */
        protected void showAddress(String locationMessage)
        {
            // show address
            if(locationMessage != null) {
                addressText.setText(locationMessage);
            }
            else
            {
                addressText.setText(R.string.MAINVIEW_NO_ADDRESS_FOUND);

                // Clearing the address means that saving after a failed lookup writes nothing to
                // the report.
                geocodedAddress = null;
            }

            AppData.getInstance().setAddressText(addressText.getText().toString());
        }
    }

    //endregion

    //region --- FORWARD GEOCODE TASK ---

    private class ForwardGeocodeTask extends AsyncTask
    {
        Context context;

        public ForwardGeocodeTask(Context context)
        {
            this.context = context;
        }

        /**
         * Runs on a worker thread. The String[] given to execute arrives here as the raw objects
         * array.
         */
        @Override
        protected Address doInBackground(Object[] objects)
        {
            String[] address = (String[])objects;
            return geocodeAddress(address);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showGeocodedLocation((Address)result);
        }

        /**
         * Joins the address parts with spaces into one free-text query. For example, {"Hauptstr.
         * 1","10115","Berlin","Deutschland"} becomes "Hauptstr. 1 10115 Berlin Deutschland ", and
         * empty parts leave double spaces.
         */
        protected Address geocodeAddress(String... addresses) {
            Geocoder geocoder = new Geocoder(context);
            String locationMessage = "";

            for (String addresse : addresses) {
                locationMessage += addresse + " ";
            }

            Address address = null;
            try {
                // An empty result list throws on get(0), so no match and an I/O failure both
                // return null.
                address = geocoder.getFromLocationName(locationMessage, 1).get(0);
            } catch (Exception exception) {
                Logger.logInfo(logTag, "Obtaining location failed: " + exception.getLocalizedMessage());
            }

            return address;
        }

        /**
         * On a match it stores the point and address, shows the coordinates, and reverse-geocodes
         * the point. The resulting display line then replaces the typed address text.
         */
        protected void showGeocodedLocation(Address address) {
            if (address != null) {
                geocodedLocation = new Location("Geocoder");
                geocodedLocation.setLatitude(address.getLatitude());
                geocodedLocation.setLongitude(address.getLongitude());
                geocodedLocation.setTime(new Date().getTime());

                geocodedAddress = address;

                moveCameraTo(geocodedLocation);
                showCoordinates(geocodedLocation);

                // The reverse lookup also sets geocodedLocation and geocodedAddress again from the
                // found coordinates.
                new ReverseGeocodeTask(getApplicationContext()).execute(new Location[]{geocodedLocation});
            } else {
                // No match shows the fallback text and clears the coordinates line.
                addressText.setText(R.string.MAINVIEW_NO_ADDRESS_FOUND);
                AppData.getInstance().setAddressText(addressText.getText().toString());

                showCoordinates(null);
            }
        }
    }

    //endregion

    //region --- SAVE LOCATION ---

    public void saveLocation() {
        // With no geocoded address, only the preference cleanup at the end runs.
        if (geocodedAddress != null) {
            // Built from the geocoded coordinates with the current time, and read here only for
            // its accuracy.
            Location location = new Location("Geocoder");
            location.setLatitude(geocodedAddress.getLatitude());
            location.setLongitude(geocodedAddress.getLongitude());
            location.setTime(new Date().getTime());

            // The usecase extra must be present here, because equals is called on the value it
            // returns.
            if (this.getIntent().getExtras().getString("usecase").equals("Breakdown")) {
                BreakdownData breakdownData = AppData.getInstance().getBreakdown();

                // Standort fills the breakdown's location fields. Zielort fills the target fields.
                // Any other mode string saves nothing.
                if (locationModeExtra.equals(getString(R.string.location_activity_mode_standort))) {
                    breakdownData.locationZip = geocodedAddress.getPostalCode();
                    breakdownData.locationStreet = geocodedAddress.getAddressLine(0);
                    breakdownData.locationCity = geocodedAddress.getLocality();
                    breakdownData.locationDistrict = geocodedAddress.getSubLocality();
                    breakdownData.locationCountry = geocodedAddress.getCountryName();
                    breakdownData.locationCountryCode = geocodedAddress.getCountryCode();

                    AddressFormatter formatter = new AddressFormatter();
                    // The stored ISO value is looked up through AddressFormatter from the
                    // two-letter code that Address returns.
                    breakdownData.locationCountryIso = formatter.getCountryCode(formatter.indexOfCode(geocodedAddress.getCountryCode()));

                    // Degrees are stored scaled by one million, for example 48.137154 becomes
                    // 48137154.0.
                    breakdownData.locationLatitude = geocodedAddress.getLatitude() * 1E6;
                    breakdownData.locationLongitude = geocodedAddress.getLongitude() * 1E6;
                    breakdownData.locationAccuracy = location.getAccuracy();

                    AppData.getInstance().saveBreakdown(this);
                } else if (locationModeExtra.equals(getString(R.string.location_activity_mode_zielort))) {
                    breakdownData.targetZip = geocodedAddress.getPostalCode();
                    breakdownData.targetStreet = geocodedAddress.getAddressLine(0);
                    breakdownData.targetCity = geocodedAddress.getLocality();
                    breakdownData.targetCountry = geocodedAddress.getCountryName();
                    breakdownData.targetCountryCode = geocodedAddress.getCountryCode();

                    AddressFormatter formatter = new AddressFormatter();
                    breakdownData.targetCountryIso = formatter.getCountryCode(formatter.indexOfCode(geocodedAddress.getCountryCode()));

                    breakdownData.targetLatitude = geocodedAddress.getLatitude() * 1E6;
                    breakdownData.targetLongitude = geocodedAddress.getLongitude() * 1E6;

                    // Contact person, company and phone for the target come from the MAPVIEW
                    // preferences. An empty string stands in when a key is missing.
                    breakdownData.targetContactPerson = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ANSPRECHPARTNER), "");
                    breakdownData.targetCompany = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_FIRMA), "");
                    breakdownData.targetPhone = AppData.getPreferences(this).getString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_TELEFON), "");

                    AppData.getInstance().saveBreakdown(this);
                }
            } else if (this.getIntent().getExtras().getString("usecase").equals("Accident")) {
                AccidentReport accidentData = AppData.getInstance().getAccident();

                // Only standort is saved for an accident. A zielort choice writes nothing to the
                // accident report.
                if (locationModeExtra.equals(getString(R.string.location_activity_mode_standort))) {

                    // accidentLocation is dereferenced right after, so initLocation must leave it
                    // non-null. The delete button sets it to null.
                    accidentData.initLocation();


                    // accidentLocation is used straight after initLocation, which the comment
                    // above requires to leave it non-null.
                    accidentData.accidentLocation.zipCode = geocodedAddress.getPostalCode();
                    accidentData.accidentLocation.street = geocodedAddress.getAddressLine(0);
                    accidentData.accidentLocation.city = geocodedAddress.getLocality();
                    accidentData.accidentLocation.district = geocodedAddress.getSubLocality();
                    accidentData.accidentLocation.country = geocodedAddress.getCountryName();
                    accidentData.accidentLocation.countryCode = geocodedAddress.getCountryCode();

                    AddressFormatter formatter = new AddressFormatter();
                    accidentData.accidentLocation.countryIso = formatter.getCountryCode(formatter.indexOfCode(geocodedAddress.getCountryCode()));

                    accidentData.accidentLocation.latitude = geocodedAddress.getLatitude() * 1E6;
                    accidentData.accidentLocation.longitude = geocodedAddress.getLongitude() * 1E6;
                    accidentData.accidentLocation.accuracy = location.getAccuracy();

                    AppData.getInstance().saveAccident(this);
                }

            }
        }

        // All seven MAPVIEW keys are cleared after every save, whether or not anything was stored,
        // so the next address entry starts empty. apply writes asynchronously.
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ANSPRECHPARTNER), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_TELEFON), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_FIRMA), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_STRASSE), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_PLZ), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_ORT), "").apply();
        AppData.getPreferences(this).edit().putString(getString(R.string.PREFERENCES_MAPVIEW_ADDRESS_LANDISO), "").apply();
    }

    //endregion

    //region --- HELP AND INFORMATION ---

    public void showHelp() {
        // Opens the help page in InfoActivity, passing its URL from resources as the "url" extra.
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("url", getResources().getString(R.string.HELP_PAGE_MAINVIEW_PLACE));
        startActivity(intent);
    }

    /**
     * Asks for confirmation before calling the hotline. Yes goes through the permission check, and
     * No only closes the dialog.
     */
    public void showHotlinePopup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ConfirmDialog dialog = new ConfirmDialog(LocationActivity.this, LocationActivity.this.getResources().getString(R.string.POPUP_HINT_TITLE), LocationActivity.this.getResources().getString(R.string.AVD_HOTLINE_TEXT), LocationActivity.this.getResources().getString(R.string.POPUP_BUTTON_NO), LocationActivity.this.getResources().getString(R.string.POPUP_BUTTON_YES));
                dialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Abort the call
                    }
                });
                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The permission request or the call starts first, then the dialog is
                        // dismissed.
                        LocationActivity.this.requestCallPermission();

                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        });
    }

    //endregion
}
