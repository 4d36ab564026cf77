/*
 * Shows one filling station that arrives in the launching Intent under "KEY_FS". onCreate binds
 * the views and asks InfoWebService for live details by station id, with the activity as callback.
 * It also loads the map asynchronously; once the map is ready, the camera centres near the
 * station, a brand marker is placed and the address, distance and brand logo are filled in.
 * onResponse posts prices and opening hours to the UI thread through runOnUiThread, or shows an
 * error dialog if the request failed. The favourite icon follows whether AppData currently holds
 * the station.
 */
package galmenia.avd.com.galmenia.search.fillingStationSearch;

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
import org.json.JSONException;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

public class FillingStationDetailsActivity extends AppCompatActivity implements ResponseCallback{
    private static final String TAG = "FillingStationDetailsActivity";

    /**
     * Set in onCreate from the "KEY_FS" extra and read later by the map callback, the favourite
     * toggle and the navigation listener; the calls on station.id in onCreate require the launcher
     * to supply it.
     */
    FillingStation station;
    private TextView nameText;
    private TextView streetText;
    private TextView cityText ;
    private TextView distanceText;
    private TextView navigationButton;
    private TextView e5Text;
    private TextView e10Text;
    private TextView dieselText;
    private TextView hoursText;
    private ProgressBar progressBar;
    private MapFragment mapFragment;
    private GoogleMap googleMap;
    private ImageView brandLogo;
    private ImageView logo;
    private InfoWebService webService;
    private ImageView favouriteButton;


    /**
     * Places one marker at the given coordinates, using the needle icon for the brand, and resets
     * the logo view to the default drawable; it always returns true.
     */
    private Boolean addMarker(double curentlat, double currentlong, String brandname, GoogleMap gmap) {
        LatLng latLngPositon = new LatLng(curentlat,currentlong);
        MarkerOptions markdat = new MarkerOptions().position(latLngPositon);
        markdat.icon(BitmapDescriptorFactory.fromResource(FuelBrandIcons.getNeedleIconRes(brandname)));
        gmap.addMarker(markdat);
        logo.setImageResource(R.drawable.cardservice_default);

        return true;
    }

    /**
     * Looks up station.id among AppData's saved stations and shows the filled icon if it is found,
     * otherwise the outline icon. It is called after the station is read and after every toggle,
     * so it must run after AppData has changed.
     */
    private void updateFavouriteIcon() {
        if (AppData.getInstance().findFillingStation(station.id) != null) {
            favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.favourite));
        }else {
            favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.nonfavourite));
        }
    }

    /**
     * darkForeground gives black header text, black navigation text and a black tint on the
     * favourite icon. Otherwise the header is white, the navigation text takes the brand
     * background colour and the icon tint stays white. backgroundColor is stored without '#', so
     * "1A2B3C" becomes "#1A2B3C" for Color.parseColor.
     */
    private void updateColors(){
        int drawableColor = Color.WHITE;
        if(AppConfig.getInstance().brand.darkForeground){
            ((TextView)findViewById(R.id.fssdHeader)).setTextColor(Color.BLACK);
            ((TextView)findViewById(R.id.startNavigation)).setTextColor(Color.BLACK);
            drawableColor = Color.BLACK;
        }else{
            ((TextView)findViewById(R.id.fssdHeader)).setTextColor(Color.WHITE);
            ((TextView)findViewById(R.id.startNavigation)).setTextColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));
        }

        // favorites - icon color
        favouriteButton.setColorFilter(drawableColor);
    }

    @Override
    public void onResponse(String requestName, boolean success, Object object) {


        // requestName is not checked, so every response delivered here is treated as a
        // station-details result.
        Logger.logInfo(TAG, "webservice response: "+success+" \n"+object);


        // On success, object must be a JSONArray. Each element rewrites
        // the same views, so with several entries the last one is what stays visible.
        if(success){

            final JSONArray array = (JSONArray) object ;

            for (int i = 0; i < array.length(); i++) {
                try {
                    // optJSONObject returns null for an element that is not an object, and
                    // item.optJSONArray then throws. The catch below logs this and skips the entry
                    // before any Runnable is posted for it.
                    final JSONObject item = array.optJSONObject(i);
                    final JSONArray hours = item.optJSONArray("Oeffnungzeiten");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            // optDouble yields NaN for a missing key, so the text reads "NaN €"; a
                            // value of 1.549 shows as "1.549 €".
                            e5Text.setText(item.optDouble("E5")+" €");
                            e10Text.setText(item.optDouble("E10")+" €");
                            dieselText.setText(item.optDouble("Diesel") +" €");

                            String hoursString = "";
                            // If "Oeffnungzeiten" is absent, hours is null and the loop is
                            // skipped, so hoursText is cleared to an empty string.
                            for(int j=0;hours!=null && j<hours.length();j++) {
                                try {
                                    final JSONObject entry = hours.getJSONObject(j);
                                    // An entry counts as all-day when Start is 00:00:00 and End is
                                    // either 00:00:00 or 23:59:00. It is then shown as its Text
                                    // followed by the R.string.ganzt_tig text, with no times.
                                    if(entry.optString("Start").equals("00:00:00") && (entry.optString("End").equals("00:00:00") || entry.optString("End").equals("23:59:00"))){
                                        hoursString += entry.optString("Text") + getString(R.string.ganzt_tig);
                                    }else{
                                        //entfernen des Sekunden Eintrags
                                        String startString = entry.optString("Start");
                                        // Only an exact hh:mm:00 form is shortened, so "06:30:00"
                                        // becomes "06:30" while "06:30:15" is kept as it is.
                                        if(startString.matches("[0-9]{2}:[0-9]{2}:00")){
                                            startString = startString.substring(0,startString.length()-3);
                                        }
                                        String endString = entry.optString("End");
                                        if(endString.matches("[0-9]{2}:[0-9]{2}:00")){
                                            endString = endString.substring(0,endString.length()-3);
                                        }

                                        // For example, Text "Mo-Fr" from 06:00:00 to 22:00:00
                                        // appends "Mo-Fr\n06:00 bis 22:00\n".
                                        hoursString += entry.optString("Text") + "\n" + startString + " bis " + endString + "\n";
                                    }

                                } catch (JSONException e) {
                                    // getJSONObject throws for a non-object element; only that
                                    // entry is dropped and the remaining entries are still
                                    // appended.
                                    e.printStackTrace();
                                }
                            }
                            hoursText.setText(hoursString);
                        }
                    });
                } catch (Exception ex) {
                    Logger.logInfo(TAG, "skipped entry: "+ex.getLocalizedMessage());
                }
            }

        } else {
            // no success
            runOnUiThread(new Runnable(){
                public void run(){
                    // The progress bar is hidden on both paths, because onResponse is the only
                    // place that ends the loading state started in onCreate.
                    progressBar.setVisibility(View.GONE);

                    // The dialog shows the error title and the fs_no_success message with only an
                    // OK button, and its listener simply dismisses it.
                    final ConfirmDialog confirmDialog = new ConfirmDialog(FillingStationDetailsActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.fs_no_success), null, getResources().getString(R.string.POPUP_BUTTON_OK));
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

    @Override
    public void onBackPressed() {
        // finish and super run first; the transition is overridden afterwards so that the
        // top-in/bottom-out animation applies to this closing screen.
        finish();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_top_in, R.anim.trans_bottom_out);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fsdetails);

        // Bottom-in/top-out entry animation, mirrored by the one in onBackPressed.
        overridePendingTransition(R.anim.trans_bottom_in, R.anim.trans_top_out);

        ((LinearLayout)findViewById(R.id.fsDetailActivity)).setBackgroundColor(Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));
        // The status bar backing view takes the same brand background colour as the layout.
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#"+AppConfig.getInstance().brand.backgroundColor));

        nameText = (TextView) findViewById(R.id.fsName);
        streetText = (TextView) findViewById(R.id.fsStreet);
        cityText = (TextView) findViewById(R.id.fsCity);
        distanceText = (TextView) findViewById(R.id.fsDistance);
        logo = (ImageView) findViewById(R.id.logo);
        brandLogo = (ImageView) findViewById(R.id.ivBrand);
        navigationButton = (TextView) findViewById(R.id.startNavigation);
        e5Text = (TextView) findViewById(R.id.e5Text);
        e10Text = (TextView) findViewById(R.id.e10Text);
        dieselText = (TextView) findViewById(R.id.dieselText);
        hoursText = (TextView) findViewById(R.id.hoursText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        favouriteButton = (ImageView) findViewById(R.id.ivFavourite);

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle, persist, then refresh the icon, in that order; updateFavouriteIcon reads
                // AppData, so the icon reflects the new state only after the toggle.
                AppData.getInstance().toggleFillingStation(station);
                AppData.getInstance().saveFillingStations(FillingStationDetailsActivity.this);
                updateFavouriteIcon();
            }
        });

        // The station is the serialized extra, or null when the extra is absent.
        station = getIntent().getSerializableExtra("KEY_FS") != null ? (FillingStation) getIntent().getSerializableExtra("KEY_FS") : null;
        updateFavouriteIcon();

        webService = new InfoWebService(this);
        // The result comes back through onResponse, which hides the progress bar whatever the
        // outcome.
        webService.requestFuelStationDetails(this, station.id);

        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // Both lookups return the same R.id.map fragment; only fm is used to request the map.
        MapFragment fm =(MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        fm.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap gmap) {

                googleMap = gmap;

                // With scrolling and zoom controls off, the view stays fixed on the station.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);

                //verhindern des Bewegens der Karte

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker cMaker) {
                        // Returning true consumes the click, so the map's default reaction
                        // (opening an info window and moving the camera) does not happen.
                        return true;
                    }
                });

                if (station != null) {

                    // The camera target sits 0.0003° of latitude north of the station, about 33 m,
                    // at zoom 17, so the marker appears slightly below the centre of the map.
                    LatLng combinedLatLng = new LatLng(station.latitude+0.0003, station.longitude);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(combinedLatLng, 17));
                    Logger.logInfo(TAG, "Current lat: "+station.latitude+", curr long: "+station.longitude + ", comb:"+combinedLatLng);
                    addMarker(station.latitude, station.longitude, station.brand, googleMap);

                    // Each missing field falls back to its placeholder string, and the city line
                    // is "zip city" joined by one space.
                    nameText.setText(station.name != null ? station.name : getString(R.string.name_nicht_gesetzt));
                    streetText.setText(station.street != null ? station.street : getString(R.string.strasse_nicht_gesetzt));
                    String zip = station.postalCode != null ? station.postalCode : getString(R.string.plz_nicht_gesetzt);
                    String city = station.city != null ? station.city : getString(R.string.stadt_nicht_gesetzt);
                    cityText.setText(zip+ " " + city);
                    // "#.##" keeps at most two decimals and drops trailing zeros, so 3.456 shows
                    // as "3.46 km" and 2.0 as "2 km"; the decimal separator follows the default
                    // locale.
                    DecimalFormat df = new DecimalFormat("#.##");
                    distanceText.setText(df.format(station.distance)+" km");
                    brandLogo.setImageResource(FuelBrandIcons.getBrandIconRes(station.brand));

                }

            }
        });

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Google Maps open
                String[] adresse = station.street != null ? station.street.split("\\s+") : new String[0];


                String adressstring = station.postalCode != null ? station.postalCode : "";
                for(String s: adresse){
                    adressstring += "+"+s;
                }

                Logger.logInfo(TAG, adressstring);
                // The google.navigation scheme with mode=w asks Google Maps to start walking
                // navigation to the query.
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+adressstring+"&mode=w"));

                startActivity(navigationIntent);

            }
        });

        // Runs last because it tints favouriteButton, which must already be bound.
        updateColors();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the launching extra.
        outState.putSerializable("KEY_FS", station);
        super.onSaveInstanceState(outState);
    }
}
