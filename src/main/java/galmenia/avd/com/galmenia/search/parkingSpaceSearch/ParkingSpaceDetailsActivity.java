/*
 * Shows the details of one parking space passed in through the intent, and requests its live
 * occupancy and price from a web service. Brand colours from the app config theme the screen.
 * Name, address and distance are filled in only after the map is ready, inside the same callback
 * that centres a fixed, non-scrollable map on the spot. Service results come back through
 * onResponse, which hides the progress bar and then either shows free spaces and price or opens an
 * error dialog. The navigation text hands a zip-and-street query to an external navigation intent.
 */
package galmenia.avd.com.galmenia.search.parkingSpaceSearch;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

/**
 * Registers itself as the ResponseCallback for InfoWebService, so onResponse is where the
 * occupancy request started in onCreate ends up.
 */
public class ParkingSpaceDetailsActivity extends AppCompatActivity implements ResponseCallback {
    private static final String TAG = "ParkingSpaceDetailsActivity";
    /**
     * Read once from the intent extra "KEY_PS"; the web request, the map callback and the
     * navigation click handler all read it.
     */
    ParkingSpace parkingSpace;
    /**
     * Set only inside onMapReady, so it stays null until the map has loaded.
     */
    private GoogleMap googleMap;
    private MapFragment mapFragment;
    private TextView nameText, streetText, cityText, distanceText, navigationText, freeSpacesText, priceText;
    private ImageView logoImage;
    private InfoWebService parkingInfoService;
    private ProgressBar progressBar;

    @Override
    public void onBackPressed() {
        // The closing animation is set after the default back handling so it replaces the
        // activity's normal exit transition.
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_top_in, R.anim.trans_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psdetails);
        overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_top_out);

        //theme colors
        LinearLayout rl = (LinearLayout) findViewById(R.id.psDetailActivity);
        // backgroundColor must be a hex colour without the leading '#', because Color.parseColor
        // throws IllegalArgumentException on anything it cannot parse.
        rl.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground),
                Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        applyHeaderTheme();

        //assign views
        nameText = (TextView) findViewById(R.id.psName);
        streetText = (TextView) findViewById(R.id.psStreet);
        cityText = (TextView) findViewById(R.id.psCity);
        distanceText = (TextView) findViewById(R.id.psDistance);
        logoImage = (ImageView) findViewById(R.id.logo);
        navigationText = (TextView) findViewById(R.id.startNavigation);
        freeSpacesText = (TextView) findViewById(R.id.freeText);
        priceText = (TextView) findViewById(R.id.priceText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // The progress bar stays visible until onResponse hides it, on both the success path and
        // the failure path.
        progressBar.setVisibility(View.VISIBLE);

        //load parkingSpace object from intent
        parkingSpace = getIntent().getSerializableExtra("KEY_PS") != null ?
                (ParkingSpace) getIntent().getSerializableExtra("KEY_PS") :
                null;

        //fire off rest call
        parkingInfoService = new InfoWebService(this);
        // The request goes out before the map is set up, so the response and the map callback can
        // arrive in either order; neither one depends on the other.
        parkingInfoService.requestParkingDetails(this, parkingSpace.id);

        //set up map
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // Scrolling and zoom buttons are turned off so the map stays a fixed preview
                // around the camera position set below.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the marker tap, so the map's default reaction
                        // (info window and camera move) does not happen.
                        return true;
                    }
                });


                if (parkingSpace != null) {
                    // The camera target is moved 0.0003 degrees north of the spot, so the marker
                    // sits a little below the map centre, e.g. latitude 48.1370 becomes 48.1373.
                    double latitude = parkingSpace.latitude + 0.0003;
                    double longitude = parkingSpace.longitude;
                    LatLng combLatLng = new LatLng(latitude, longitude);
                    //set position and initialize map
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(combLatLng, 17.0F));

                    Logger.logInfo(TAG, "Current lat: " + parkingSpace.latitude + ", curr long: " + parkingSpace.longitude + ", comb:" + combLatLng);
                    // The marker uses the unshifted coordinates, while the camera uses the shifted
                    // target above.
                    addMarker(parkingSpace.latitude, parkingSpace.longitude, parkingSpace.type, googleMap);

                    // Each missing field falls back to a string resource, so the labels are never
                    // left blank. City and zip are combined as "zip city".
                    nameText.setText(parkingSpace.name != null ? parkingSpace.name : getString(R.string.name_nicht_gesetzt));
                    streetText.setText(parkingSpace.street != null ? parkingSpace.street : getString(R.string.strasse_nicht_gesetzt));
                    String zip = parkingSpace.zipCode != null ? parkingSpace.zipCode : getString(R.string.plz_nicht_gesetzt);
                    String city = parkingSpace.city != null ? parkingSpace.city : getString(R.string.stadt_nicht_gesetzt);
                    cityText.setText(zip + " " + city);
                    // The pattern always shows two decimals and at least one integer digit, e.g.
                    // 1.5 becomes "1.50" and 0.256 becomes "0.26".
                    DecimalFormat f = new DecimalFormat("#0.00");
                    distanceText.setText(
                            getString(R.string.entfernung, f.format(parkingSpace.distance))
                    );
                }
            }
        });

        navigationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Splitting on runs of whitespace and joining with '+' builds the query. For
                // example, zipCode "Z" and street "S1  S2" give "Z+S1+S2". With both fields null
                // the query is empty.
                String[] separated = parkingSpace.street != null ? parkingSpace.street.split("\\s+") : new String[0];
                String params = parkingSpace.zipCode != null ? parkingSpace.zipCode : "";
                for (String s : separated) {
                    params = params + "+" + s;
                }
                Logger.logInfo(TAG, params);
                // The navigation intent is started with mode=w appended to the query, leaving the
                // route to whatever app handles the URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + params + "&mode=w"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the parking space under the same key the intent uses.
        outState.putSerializable("KEY_PS", parkingSpace);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true unconditionally, and the firma argument is not read. Besides placing the pin
     * icon, it also sets the default logo image.
     */
    private Boolean addMarker(double lat, double lon, String firma, GoogleMap googleMap) {
        //add marker into the map
        googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.needle_ps))
        );
        logoImage.setImageResource(R.drawable.cardservice_default);

        return true;
    }

    private void applyHeaderTheme() {
        // darkForeground picks black header text for light brand backgrounds and white header text
        // otherwise.
        if (AppConfig.getInstance().brand.darkForeground) {
            ((TextView) findViewById(R.id.pssdHeader)).setTextColor(Color.BLACK);
        } else {
            ((TextView) findViewById(R.id.pssdHeader)).setTextColor(Color.WHITE);
        }

    }

    @Override
    public void onResponse(String requestName, boolean success, Object object) {
        Logger.logInfo(TAG, "webservice response: " + success + " \n" + object);
        if (success) {
            // On success the payload is treated as a JSONArray of entries, each carrying "Frei",
            // "Gesamt" and "Kosten".
            JSONArray response = (JSONArray) object;
            JSONObject entry;
            for (int i = 0; i < response.length(); i++) {
                try {
                    // optJSONObject returns null for a non-object element, and the resulting
                    // NullPointerException lands in the catch below, so that element is skipped.
                    entry = response.optJSONObject(i);
                    final JSONObject finalEntry = entry;
                    // parse here so that malformed entries are skipped instead of failing on the UI thread
                    final int free = Integer.parseInt(finalEntry.optString("Frei"));
                    final int total = Integer.parseInt(finalEntry.optString("Gesamt"));
                    // One UI update is posted for each valid entry, and each update overwrites the
                    // same two texts, so the last valid entry in the array is what stays on
                    // screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            freeSpacesText.setText(
                                    getString(R.string.freie_parkplaetze,
                                            free,
                                            total)
                            );
                            priceText.setText(finalEntry.optString("Kosten"));

                        }
                    });
                } catch (Exception e) {
                    // A skipped entry is only logged. If no entry parses, the progress bar stays
                    // visible and the texts keep their layout defaults.
                    Logger.logInfo(TAG, "skipped entry: " + e.getLocalizedMessage());
                }
            }

        } else {
            // A failed request also hides the progress bar, then shows an error dialog with a
            // single OK button.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    final ConfirmDialog confirmDialog = new ConfirmDialog(ParkingSpaceDetailsActivity.this, getResources().getString(R.string.error),
                            getResources().getString(R.string.ps_no_success), null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    // The OK button only dismisses the dialog; the activity stays open showing
                    // whatever the map callback filled in.
                    confirmDialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });

                    confirmDialog.show();
                }
            });

        }
    }
}
