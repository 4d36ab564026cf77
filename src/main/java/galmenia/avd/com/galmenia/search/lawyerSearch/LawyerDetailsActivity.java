/*
 * Shows the details of one lawyer passed in the intent extra "KEY_LA", combining data carried in
 * that entry with contact data fetched from a web service. onCreate starts the lawyer-details
 * request and the asynchronous map load side by side; the map callback fills the address, distance
 * and marker from the intent entry, while onResponse fills phone and email on the UI thread. A tap
 * on the call icon asks for confirmation, then checks the CALL_PHONE permission and either
 * requests it or dials. The dialed number is whatever text onResponse put into phoneText, so the
 * two paths share that view as state.
 */
package galmenia.avd.com.galmenia.search.lawyerSearch;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class LawyerDetailsActivity extends AppCompatActivity implements ResponseCallback {
    private static final String TAG = LawyerDetailsActivity.class.getSimpleName();
    /**
     * Entry read from the intent; the map callback, the navigation click handler and
     * onSaveInstanceState all read it.
     */
    LawyerEntry lawyer;
    private TextView nameText;
    private TextView streetText;
    private TextView cityText;
    private TextView distanceText;
    private TextView startNavigation;
    private TextView phoneText;
    private TextView emailText;
    private ImageView callIcon;
    private ProgressBar progressBar;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private ImageView logoView;
    private InfoWebService loader;

    /**
     * Draws the needle marker at the given coordinates and sets the logo to the default card
     * image; the returned value is always TRUE.
     */
    private Boolean addMarker(double lat, double lng, String category , GoogleMap googlem){

        googlem.addMarker(new MarkerOptions()
                .position(new LatLng(lat , lng ))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.needle_la)));

        logoView.setImageResource(R.drawable.cardservice_default);

        return Boolean.TRUE;
    }

    @Override
    public void onBackPressed() {
        // The closing animation is overridden after super so the slide runs in reverse of the
        // bottom-in/top-out transition set in onCreate.
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_top_in, R.anim.trans_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ladetails);
        overridePendingTransition(R.anim.trans_bottom_in , R.anim.trans_top_out);

        ((LinearLayout)findViewById(R.id.laDetailActivity)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        // The brand color is stored without a leading '#', so it is prefixed here as for the
        // layout background; a malformed value makes Color.parseColor throw.
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

        nameText = (TextView) findViewById(R.id.laName);
        streetText = (TextView) findViewById(R.id.laStreet);
        cityText = (TextView) findViewById(R.id.laCity);
        distanceText = (TextView) findViewById(R.id.laDistance);
        logoView = (ImageView) findViewById(R.id.logo);
        startNavigation = (TextView) findViewById(R.id.startNavigation);
        phoneText = (TextView) findViewById(R.id.telText);
        emailText = (TextView) findViewById(R.id.emailText);
        callIcon = (ImageView) findViewById(R.id.ivCall);


        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation dialog only opens once onResponse has placed a non-blank number
                // in phoneText; before that, or with no number, the tap does nothing.
                if(!phoneText.getText().toString().trim().isEmpty()){
                    new AlertDialog.Builder(LawyerDetailsActivity.this)

                            .setNegativeButton(getResources().getString(R.string.POPUP_BUTTON_CANCEL), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                        }
                                    }).setPositiveButton(getResources().getString(R.string.POPUP_BUTTON_CALL), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           // Dialing goes through the permission check, which may request
                           // CALL_PHONE first and dial later from onRequestPermissionsResult.
                           checkPermissionAndCall();
                            dialog.dismiss();
                        }
                    }).show();
                }



            }
        });


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays visible until onResponse hides it on either the success or the failure path.
        progressBar.setVisibility(View.VISIBLE);

        // Resolves to null when the extra is absent.
        lawyer = getIntent().getSerializableExtra("KEY_LA") != null ? ((LawyerEntry) getIntent().getSerializableExtra("KEY_LA")) : null;

        loader = new InfoWebService(this);

        // The web request and the map load run independently and may finish in either order; each
        // fills its own views, so neither waits for the other.
        loader.requestLawyerDetails(this,lawyer.lawyerId);


        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                LawyerDetailsActivity.this.googleMap = googleMap;
                // Scrolling and zoom controls are turned off so the map acts as a fixed preview
                // around the marker.
                LawyerDetailsActivity.this.googleMap.getUiSettings().setScrollGesturesEnabled(false);
                LawyerDetailsActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(false);

                LawyerDetailsActivity.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the click, so the map's default marker handling
                        // does not run.
                        return true;
                    }
                });

                if(lawyer!=null) {

                    // camera is centered slightly north of the marker
                    LatLng currentLatLng = new LatLng(lawyer.latitude+0.0003, lawyer.longitude);
                    // Adding 0.0003 degrees of latitude, roughly 33 m, shifts the center north; at
                    // zoom 17, latitude 48.1000 is centered at 48.1003, which places the marker
                    // slightly below the middle of the view.
                    LawyerDetailsActivity.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, (float) 17));
                    Logger.logInfo(TAG, "Current lat: " + lawyer.latitude + ", curr long: " + lawyer.longitude + ", comb:" + currentLatLng);

                    addMarker(lawyer.latitude , lawyer.longitude , lawyer.type , LawyerDetailsActivity.this.googleMap);

                    nameText.setText(lawyer.name != null ? lawyer.name : getString(R.string.name_nicht_gesetzt));
                    streetText.setText(lawyer.street != null ? lawyer.street : getString(R.string.strasse_nicht_gesetzt));
                    String zip = lawyer.zipCode != null ? lawyer.zipCode : getString(R.string.plz_nicht_gesetzt);
                    String city = lawyer.city != null ? lawyer.city : getString(R.string.stadt_nicht_gesetzt);
                    cityText.setText(zip + " " + city);
                    DecimalFormat df = new DecimalFormat("#.##");
                    // The "#.##" pattern keeps at most two decimals and drops trailing zeros, e.g.
                    // 3.14159 becomes "3.14" and 2.0 becomes "2".
                    distanceText.setText(getString(R.string.entfernung, df.format(lawyer.distance)));
                }
            }
        });

        startNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The street is split on runs of whitespace and appended to the zip code with '+'
                // separators, e.g. zip "10115" and street "Main  Street 5" give
                // "10115+Main+Street+5"; a missing zip starts from "" so the query then begins
                // with '+'.
                String[] address = lawyer.street != null ? lawyer.street.split("\\s+") : new String[0];
                String query = lawyer.zipCode != null ? lawyer.zipCode : "";
                for (String s: address) {
                    query = query + "+" + s;
                }
                Logger.logInfo(TAG, query);

                // The google.navigation URI starts turn-by-turn navigation to the query, with
                // mode=w asking for walking directions.
                Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + query + "&mode=w"));
                startActivity(navigation);
            }
        });
        applyTheme();
    }

    private void applyTheme() {
        // A dark-foreground brand gets a black header and black call icon; otherwise the header is
        // white and the icon is tinted with the brand background color.
        if(AppConfig.getInstance().brand.darkForeground){
            ((TextView) findViewById(R.id.lasdHeader)).setTextColor(Color.BLACK);
            callIcon.setColorFilter(Color.BLACK);
        }else{
            ((TextView) findViewById(R.id.lasdHeader)).setTextColor(Color.WHITE);
            callIcon.setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under the same "KEY_LA" key that onCreate reads from the intent extras.
        savedInstanceState.putSerializable("KEY_LA", lawyer);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResponse(String requestId, boolean success, Object response) {
        Logger.logInfo(TAG, "webservice response: " + success + " \n" + response);
        if (success) {
                // A successful response is cast to a JSONArray.
                JSONArray entries = (JSONArray) response;
                for (int i = 0; i < entries.length(); i++) {
                    try {
                        final JSONObject entry = entries.optJSONObject(i);

                        // The views are updated through runOnUiThread, which runs the updates on
                        // the main thread whichever thread delivers the callback. One runnable is
                        // posted per entry, so with several entries the last one's phone and email
                        // remain shown.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // optString gives "" for a missing key and the text "null" for a
                                // JSON null, so both cases, as well as an empty string, count as
                                // no number and hide the call icon.
                                if(entry.optString("Tel")!=null && !"null".equals(entry.optString("Tel")) && !entry.optString("Tel").isEmpty()) {
                                    phoneText.setText(entry.optString("Tel"));
                                }else{
                                    callIcon.setVisibility(View.INVISIBLE);
                                }
                                // A missing "EMail" key sets an empty string rather than leaving
                                // earlier text.
                                emailText.setText(entry.optString("EMail"));

                            }
                        });

                    } catch (Exception e) {
                        Logger.logInfo(TAG, "skipped entry: " + e.getLocalizedMessage());
                    }
                }
        } else {
            // On failure the spinner is hidden and an error dialog with a single OK button is
            // shown; OK only dismisses it, leaving the activity open.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    final ConfirmDialog confirmDialog = new ConfirmDialog(LawyerDetailsActivity.this,
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.la_no_success), null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));

                    confirmDialog.setYesListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });
        }
    }
    private void checkPermissionAndCall() {
        // Runtime permissions only exist from Marshmallow on; older versions grant CALL_PHONE at
        // install time, so they dial directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 must match the case handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        101);
            } else {
                dialPhone();
            }
        } else {
            dialPhone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:
                // dialPhone runs whether the permission was granted or denied, since it checks the
                // permission itself and chooses the intent accordingly.
                dialPhone();
                break;
        }
    }

    private void dialPhone() {
        // The number is taken from phoneText as shown, so it is only what onResponse filled in.
        String phoneNumber = "tel:" + phoneText.getText().toString();
        Intent callIntent;
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE, ACTION_DIAL only opens the dialer with the number filled in for the
        // user to confirm; with it, ACTION_CALL places the call directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(phoneNumber));
        } else {
            callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
        }
        startActivity(callIntent);
    }


}
