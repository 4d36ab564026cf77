/*
 * Finds filling stations around the map camera and shows each one both as a brand needle marker on
 * a Google map and as a row in a list, filled from the same web-service response. onCreate wires
 * the views and requests the map; setupMap installs the map listeners and starts location updates
 * once the map has loaded; camera changes call loadStations when the view leaves the box around
 * the last search centre, and onResponse parses, sorts and displays the result on the UI thread.
 * The markers list and the adapter rows are filled in the same order, so an index in one names the
 * same station in the other, which marker clicks and row taps rely on. The searching flag lets
 * only one request run at a time, and followLocation limits camera following and automatic
 * zoom-out to the period before the first displayed result.
 */
package galmenia.avd.com.galmenia.search.fillingStationSearch;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.settings.FuelActivity;
import galmenia.avd.com.galmenia.utils.GeoUtils;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

public class FillingStationSearchActivity extends AppCompatActivity implements LocationHelper.LocationCallback, ResponseCallback {
    private static final String TAG = FillingStationSearchActivity.class.getSimpleName();

    private GoogleMap map;
    /**
     * Device position from the last location update; loadStations sends nothing while it is null,
     * and the automatic zoom-out in onResponse centres on it.
     */
    private LatLng currentPosition;
    /** Camera target of the last search sent; the reload box is built around it. */
    private LatLng searchCentre;
    /**
     * Last fix from the location service; computeDistances measures each station's distance from
     * it.
     */
    private Location lastLocation;

    private ProgressBar progressBar;
    private InfoWebService webService;

    /**
     * Markers currently on the map, in the same order as the list rows, so markers.get(i) belongs
     * to row i.
     */
    private ArrayList<Marker> markers;
    private ImageView filterButton;
    /**
     * Brand used as the request filter; null means no brand filter.
     */
    private String selectedBrand;

    private FillingStationAdapter adapter;
    private ListView listView;
    private ImageView favouritesButton;
    /**
     * List row highlighted in getView; it starts at 0, so the first row is highlighted until a
     * marker click or row tap changes it.
     */
    private int selectedIndex;
    /**
     * True from onCreate until the first result is displayed; while true, location updates move
     * the camera and onResponse may zoom out.
     */
    private Boolean followLocation;
    private float zoomLevel;
    /**
     * Search radius in kilometres passed to the web service; raised once from 10 to 25 when the
     * first try finds fewer than two stations, and it stays 25 for the rest of this activity
     * instance.
     */
    private int searchRadius = 10;
    /**
     * Set before a request is sent and cleared when its response is handled, so loadStations
     * ignores calls while a request is pending.
     */
    private Boolean searching = false;
    /**
     * Set by a marker click or row tap so the camera move that follows does not start a reload.
     */
    private Boolean markerClicked = false;
    /**
     * Lets only one request-failure dialog be open at a time; its buttons set it back to true.
     */
    boolean errorDialogAllowed = true;
    /**
     * Stays true until a response adds its first marker; while true every camera change reloads,
     * even inside the covered box.
     */
    private boolean needsRefit = true;
    /**
     * Keeps the offline dialog to one showing per offline spell; reset by the next loadStations
     * call that finds the device online.
     */
    private boolean noInternetShown = false;

    /**
     * Adds a marker with the brand's needle icon (the generic icon for unknown brands) and appends
     * it to markers, keeping marker order equal to station order; it returns true in every case.
     */
    private Boolean addMarker(double lat, double lng, String brand, String title, String snippet) {
        int iconRes = FuelBrandIcons.getNeedleIconRes(brand);
        Marker marker = this.map.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                .icon(BitmapDescriptorFactory.fromResource(iconRes))
                .title(title)
                .snippet(snippet));
        markers.add(marker);
        return true;
    }

    /**
     * Called from onMapReady with the ready map; stores it and installs the load, click,
     * info-window and camera listeners that drive searching.
     */
    private void setupMap(GoogleMap map) {
        this.map = map;
        this.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The location service is started here (and again in onResume), after this.map
                // has been assigned, because onLocationUpdated and enableMyLocation dereference map.
                LocationHelper.getInstance().startLocationService(FillingStationSearchActivity.this, FillingStationSearchActivity.this);
            }
        });
        this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.map.getUiSettings().setZoomControlsEnabled(true);

        // Returning false keeps the map's default click handling, which opens the info window and
        // moves the camera to the marker; markerClicked stops that camera move from reloading. The
        // list scrolls to the marker's index because markers and rows share order, and the
        // contains check skips any marker not in the list.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                markerClicked = true;
                if (markers != null && markers.size() > 0 && markers.contains(marker)) {
                    selectedIndex = markers.indexOf(marker);
                    listView.smoothScrollToPosition(selectedIndex);
                    listView.invalidateViews();
                    Logger.logInfo(TAG, "Scrollposition: " + selectedIndex);
                }
                return false;
            }
        });

        this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent = new Intent(FillingStationSearchActivity.this, FillingStationDetailsActivity.class);
                // Uses selectedIndex, set by the preceding marker click, rather than the clicked
                // marker itself, to pick the station passed to the details screen.
                intent.putExtra("KEY_FS", (FillingStation) listView.getItemAtPosition(selectedIndex));
                startActivity(intent);
            }
        });

        // On each camera change not caused by a marker click or row tap, builds a box around
        // searchCentre (or around the camera target before any search) whose side comes from
        // GeoUtils.sideFromDiagonal of the radius in metres, e.g. 10 km gives 10000; loadStations
        // runs when the visible region reaches past that box or while needsRefit is still set.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                // Only one camera change is suppressed per click or tap, because the flag is reset
                // after every camera change.
                if(!markerClicked) {
                    // reload when the visible area leaves the area covered by the search radius
                    LatLngBounds b = GeoUtils.boundsAround(searchCentre != null ? searchCentre : new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude), (float) GeoUtils.sideFromDiagonal(searchRadius * 1000), (float) GeoUtils.sideFromDiagonal(searchRadius * 1000));

                    // b is built around the centre of the last search. These tests compare each edge
                    // of the visible region with b, and any one edge past b starts a load.
                    if (map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude < b.southwest.longitude) {
                        // The progress bar is shown before the call; loadStations hides it only on
                        // its offline path, otherwise it stays until a response hides it.
                        progressBar.setVisibility(View.VISIBLE);
                        loadStations();
                    } else if (map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude < b.southwest.latitude) {
                        progressBar.setVisibility(View.VISIBLE);
                        loadStations();
                    } else if (map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude > b.northeast.longitude) {
                        progressBar.setVisibility(View.VISIBLE);
                        loadStations();
                    } else if (map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude > b.northeast.latitude) {
                        progressBar.setVisibility(View.VISIBLE);
                        loadStations();
                    }
                    else if(needsRefit)
                    {
                        // Reached when the visible region lies inside the box; reloads only until
                        // the first marker has been placed.
                        progressBar.setVisibility(View.VISIBLE);
                        loadStations();
                    }
                }
                markerClicked = false;
            }
        });

    }

    private void setBrandIcon(String brand, ImageView iv) {
        iv.setImageResource(FuelBrandIcons.getBrandIconRes(brand));
    }

    /**
     * Replaces the list content with the given stations after re-measuring their distances from
     * lastLocation; rows keep the order they arrive in.
     */
    private void showStations(ArrayList<FillingStation> stations) {
        computeDistances(stations);

        adapter.clear();
        adapter.addAll(stations);

        listView.setAdapter(adapter);
        listView.postInvalidate();

    }

    /**
     * Overwrites each station's distance, which onResponse first took from the server, with the
     * distance from lastLocation computed by GeoUtils; the list rows then show this value.
     */
    private void computeDistances(List<FillingStation> stations) {
        for (FillingStation f : stations) {
            f.distance = GeoUtils.distanceToLocation(lastLocation, f.latitude, f.longitude);
        }
    }

    /**
     * Returns true only when there is an active network and it reports itself connected; no active
     * network and a not-yet-connected network both give false. Log entries use the tag
     * "StartActivity".
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                Logger.logInfo("StartActivity", " internet connection available...");
            } else {
                Logger.logInfo("StartActivity", " internet connection");
            }
            return networkInfo.isConnected();
        } else {
            Logger.logInfo("StartActivity", "no internet connection");
        }
        return false;
    }

    /**
     * If neither fine nor coarse location permission is granted it does nothing; otherwise it
     * turns on the map's my-location layer and, once a fix exists, moves the camera to it at zoom
     * 13.
     */
    private void enableMyLocation() {
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing.
        } else {
            // Access to the location has been granted to the app.
            this.map.setMyLocationEnabled(true);
            {
                if (lastLocation != null) {
                    currentPosition = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 13));
                }
            }
        }
    }

    /**
     * Chooses black or white from the brand's darkForeground setting and applies it to the header
     * text and both toolbar icons, so it must run after filterButton and favouritesButton are
     * assigned, as at the end of onCreate.
     */
    private void applyTheme() {
        int color = -1;
        boolean darkFont = AppConfig.getInstance().brand.darkForeground;
        if (darkFont) {
            color = Color.BLACK;
            ((TextView) findViewById(R.id.fsHeader)).setTextColor(color);
        } else {
            color = Color.WHITE;
            ((TextView) findViewById(R.id.fsHeader)).setTextColor(color);
        }

        filterButton.setColorFilter(color);
        favouritesButton.setColorFilter(color);

    }

    /**
     * Sends one station request for the current camera target. Offline, it shows a single
     * no-internet dialog, hides the progress bar and returns; online, it sends nothing while
     * another request is pending or before the first location fix.
     */
    private void loadStations() {
        if (!isOnline(FillingStationSearchActivity.this)) {
            if(!noInternetShown) {
                noInternetShown = true;
                // Error dialog
                final ConfirmDialog dialog = new ConfirmDialog(FillingStationSearchActivity.this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.no_internet),
                        null,
                        getResources().getString(R.string.POPUP_BUTTON_OK));
                dialog.setNoListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

            // Hidden here because no response will arrive to hide it.
            progressBar.setVisibility(View.GONE);
            return;
        }
        noInternetShown = false;

        if (!searching && currentPosition != null) {
            searching = true;
            map.getProjection().getVisibleRegion();
            // The brand filter becomes a $filter query on the station's brand; single quotes are
            // doubled inside the quoted value, so a brand A'B is sent as 'A''B'. Without a brand
            // the string stays empty.
            String brandFilter = "";
            if (selectedBrand != null) {
                brandFilter = "?$filter=Tankstelle/Marke+eq+'" + selectedBrand.replace("'", "''") + "'";
            }

            // Fuel id from the app-wide fuel selection; an unset or empty id is sent as an empty
            // string.
            String fuel = "";
            if (AppData.getInstance().getFuel().id != null && !AppData.getInstance().getFuel().id.isEmpty()) {
                fuel = AppData.getInstance().getFuel().id;
            }

            // Recorded before the request so the next camera-change check measures against the
            // area actually searched.
            searchCentre = map.getCameraPosition().target;
            webService = new InfoWebService(FillingStationSearchActivity.this);
            // The request is centred on the camera target, not on the device position, and its
            // answer arrives through onResponse.
            webService.requestFuelStations(this, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, searchRadius, fuel, brandFilter);
        }
    }

    @Override
    public void onLocationServiceStarted() {

    }

    @Override
    public void onAddressFound(LocationHelper.AddressInformation addressInfo) {

    }

    @Override
    public void onPermissionDenied() {

    }

    @Override
    public void onGpsDisabled() {
    }

    @Override
    public void onLocationUnavailable() {
    }

    @Override
    public void onPermissionDeniedPermanently() {

    }

    @Override
    public void onLocationUpdated(Location location) {
        currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
        this.lastLocation = location;
        // followLocation stays true until the first displayed result, so the camera
        // follows the user only until then.
        if (followLocation) {

            zoomLevel = map.getMaxZoomLevel() - 4;
            // Re-centres the camera on the new fix at zoom 13 when location permission is granted.
            this.enableMyLocation();

        }
    }

    /**
     * A null, empty or localized "all" label clears the brand filter; any other label becomes the
     * filter. The reload is dropped if a request is already pending, so the new filter then takes
     * effect on the next load.
     */
    public void onFilterSelected(String brand) {
        selectedBrand = null;
        if (brand != null) {
            if (!brand.isEmpty() && !brand.equals(getString(R.string.all))) {
                selectedBrand = brand;
            }
        }
        Logger.logInfo("info", "Selected Filter: " + selectedBrand);
        loadStations();
    }

    /**
     * Web-service callback. On success the object is cast to a JSONArray of results; on failure a
     * single error dialog is posted. All view and map work is posted with runOnUiThread.
     */
    @Override
    public void onResponse(String requestName, boolean status, Object object) {
        Logger.logInfo(TAG, "webservice response: " + status + " \n" + object);

        if (status) {
            final ArrayList<FillingStation> stations = new ArrayList<>();
            JSONArray items = (JSONArray) object;

            // Each entry must hold an object under "Tankstelle" and numeric strings for distance,
            // price and coordinates. optString returns an empty string for a missing key and
            // Double.parseDouble("") throws, so such an entry is logged and skipped, as is one
            // without the nested object, which fails with a NullPointerException.
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.optJSONObject(i);
                    JSONObject tankstelle = item.optJSONObject("Tankstelle");
                    FillingStation fs = new FillingStation();
                    fs.distance = Double.parseDouble(item.optString("Entfernung"));
                    fs.price = Double.parseDouble(item.optString("Preis"));
                    fs.id = tankstelle.optString("ID");
                    fs.name = tankstelle.optString("Name");
                    fs.longitude = Double.parseDouble(tankstelle.optString("Longitude"));
                    fs.latitude = Double.parseDouble(tankstelle.optString("Latitude"));
                    fs.street = tankstelle.optString("Strasse");
                    fs.city = tankstelle.optString("Ort");
                    fs.postalCode = tankstelle.optString("PLZ");
                    fs.brand = tankstelle.optString("Marke");

                    stations.add(fs);
                } catch (Exception ex) {
                    Logger.logInfo(TAG, "skipped entry: " + ex.getLocalizedMessage());
                }
            }

            // Orders stations by the server's distance, nearest first; the anonymous comparator
            // only forwards to compareByDistance.
            Collections.sort(stations, new Comparator<FillingStation>() {
                public int compareByDistance(FillingStation a, FillingStation b) {
                    return Double.compare(a.distance, b.distance);
                }

                @Override
                public int compare(FillingStation a, FillingStation b) {
                    return compareByDistance(a, b);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo("FillingStationSearchAc", "Found " + stations.size() + " stations for radius " + searchRadius + " on location " + map.getCameraPosition().target.toString());
                    // Widening rule: fewer than two stations at the first radius triggers one
                    // retry at 25 km, e.g. 1 result at 10 km leads to a new search at 25 km;
                    // searching is cleared first so loadStations passes its guard. At 25 km every
                    // result is shown, including an empty one.
                    if (stations.size() < 2 && searchRadius == 10) {
                        searchRadius = 25;
                        searching = false;
                        loadStations();
                    } else {
                        progressBar.setVisibility(View.GONE);
                        synchronized (FillingStationSearchActivity.this) {
                            // Removes the old markers from the map before new ones are added, so
                            // the marker list and the rows describe the same result.
                            for (Marker marker : markers) {
                                marker.remove();
                            }
                            markers.clear();

                            progressBar.setVisibility(View.GONE);
                            ArrayList<FillingStation> validFS = new ArrayList<>();
                            // Markers are added in sorted order and only stations with a marker
                            // are listed, which keeps markers.get(i) and row i on the same
                            // station.
                            for (FillingStation fs : stations) {
                                Boolean success = FillingStationSearchActivity.this.addMarker(fs.latitude, fs.longitude, fs.brand, fs.name, fs.street);
                                if (success) {
                                    validFS.add(fs);
                                    // Once any marker exists, camera changes inside the box no
                                    // longer trigger reloads.
                                    needsRefit = false;
                                }
                            }
                            FillingStationSearchActivity.this.showStations(validFS);
                            LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                            // Target for the zoom-out: two markers in view, or all of them when
                            // there are fewer; e.g. 7 markers give 2, 1 marker gives 1, and 0
                            // markers give 0, so the loop below does not run.
                            int minVisible = markers.size() < 2 ? markers.size() : 2;
                            int visible = 0;
                            for (Marker m : markers) {
                                {
                                    if (bounds.contains(m.getPosition())) {
                                        visible++;
                                    }
                                }
                            }
                            // zoom out step by step until enough markers are visible
                            while (visible < minVisible && map.getCameraPosition().zoom > map.getMinZoomLevel() && followLocation) {
                                // Each pass zooms out one level around the device position and
                                // recounts the markers in view, e.g. zoom 13 with none in view
                                // goes to 12, then 11, until enough are in view or the minimum
                                // zoom is reached; this happens only while followLocation is true,
                                // that is, for the first shown result.
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, map.getCameraPosition().zoom - 1));
                                bounds = map.getProjection().getVisibleRegion().latLngBounds;
                                visible = 0;
                                for (Marker m : markers) {
                                    {
                                        if (bounds.contains(m.getPosition())) {
                                            visible++;
                                        }
                                    }
                                }
                                Logger.logInfo(TAG, "existing: " + markers.size() + ", visible: " + visible + ", listed: " + listView.getChildCount());
                            }
                            // Clearing followLocation ends camera following and automatic zoom-out
                            // for later searches.
                            searching = false;
                            followLocation = false;
                        }
                    }
                }
            });
        } else {
            // Only one failure dialog at a time; either button dismisses it and allows the next
            // one. The progress bar is hidden only when a dialog is actually shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (errorDialogAllowed) {
                        errorDialogAllowed = false;
                        progressBar.setVisibility(View.GONE);
                        // Error dialog
                        final ConfirmDialog dialog = new ConfirmDialog(FillingStationSearchActivity.this,
                                getResources().getString(R.string.error),
                                getResources().getString(R.string.fs_no_success),
                                null,
                                getResources().getString(R.string.POPUP_BUTTON_OK));
                        dialog.setNoListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialogAllowed = true;
                                dialog.dismiss();
                            }
                        });
                        dialog.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialogAllowed = true;
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
            });

            // Cleared on the calling thread right away, so a new load may start before the posted
            // dialog appears.
            searching = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logInfo(TAG, "Requestcode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        // 100 is the request code used for FuelActivity in onCreate. The brand is read from
        // AppData, not from the returned Intent.
        if (requestCode == 100) {
            onFilterSelected(AppData.getInstance().getFuel().label);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, strings, grantResults);
        LocationHelper.getInstance().handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide transition when leaving, matching the left-slide used on entry in
        // onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause stops the location service; once the map is there it starts again here.
        if (map != null) {
            LocationHelper.getInstance().startLocationService(this, this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fssearch);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        RelativeLayout runningContainer = (RelativeLayout) findViewById(R.id.fsSearchActivity);
        // backgroundColor is stored without '#'; for example FF8800 becomes #FF8800. Color.parseColor
        // throws on a malformed value.
        runningContainer.setBackgroundColor(Color.parseColor("#" + (AppConfig.getInstance().brand.backgroundColor)));

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.hide();
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + (AppConfig.getInstance().brand.backgroundColor)));

        listView = (ListView) findViewById(R.id.listView_fss);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously; setupMap then installs the listeners and, once the map
        // has loaded, starts location updates.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setupMap(googleMap);
            }
        });

        markers = new ArrayList<>();

        // The adapter starts empty and is reused; showStations swaps its content for each result.
        adapter = new FillingStationAdapter(this, new ArrayList<FillingStation>());
        followLocation = true;

        //resolve filter selected
        if (AppData.getInstance().getFuel().label != null) {
            // Same rule as onFilterSelected: a non-empty label other than the localized "all"
            // becomes the initial brand filter.
            if (!AppData.getInstance().getFuel().label.isEmpty() && !AppData.getInstance().getFuel().label.equals(getString(R.string.all))) {
                selectedBrand = AppData.getInstance().getFuel().label;
            }
        }

        //resolve filter preference button click
        filterButton = (ImageView) this.findViewById(R.id.btnfilter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("info", "filter button clicked");

                Intent intent = new Intent(FillingStationSearchActivity.this, FuelActivity.class);
                // Request code 100 is what onActivityResult checks to reapply the filter from
                // AppData after FuelActivity returns.
                startActivityForResult(intent, 100);
            }
        });

        //resolve favourites button click
        favouritesButton = (ImageView) this.findViewById(R.id.ivFavourites);
        favouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FillingStationSearchActivity.this, FillingStationFavouritesActivity.class);
                // The position extras are sent only once a fix exists; otherwise the favourites
                // screen starts without them.
                if (currentPosition != null) {
                    intent.putExtra("lat", currentPosition.latitude);
                    intent.putExtra("long", currentPosition.longitude);
                }
                startActivity(intent);
            }
        });
        applyTheme();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the activity is not in the foreground; onResume restarts
        // them.
        LocationHelper.getInstance().stopService();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * List adapter for station rows; it reads rows from the same list it hands to ArrayAdapter, so
     * clear and addAll on the adapter change what getView sees.
     */
    private class FillingStationAdapter extends ArrayAdapter<FillingStation> {
        Context context;
        ArrayList<FillingStation> stations = new ArrayList<>();

        public FillingStationAdapter(Context context, ArrayList<FillingStation> stations) {
            super(context, R.layout.layout_fs_cell, stations);
            this.context = context;
            this.stations = stations;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, so no state such as the highlight carries over
            // between rows.
            View rowView = inflater.inflate(R.layout.layout_fs_cell, parent, false);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.textview_fs_cell_name);
            TextView txtDistance = (TextView) rowView.findViewById(R.id.textview_fs_cell_distance);
            ImageView brandimage = (ImageView) rowView.findViewById(R.id.imageview_fs_cell_icon);
            ImageButton infoButton = (ImageButton) rowView.findViewById(R.id.imagebutton_fs_cell_infoicon);

            final FillingStation fs = stations.get(position);

            // The info button opens the details screen for this row's station.
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logInfo(TAG, "info clicked");
                    Intent intent = new Intent(FillingStationSearchActivity.this, FillingStationDetailsActivity.class);
                    intent.putExtra("KEY_FS", fs);
                    startActivity(intent);
                }
            });

            // On finger-up, a row tap opens the matching marker's info window and centres the
            // camera on it, relying on row position equal to marker index; markerClicked keeps
            // that camera move from reloading. Returning false lets the list handle the touch as
            // well.
            rowView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Logger.logInfo(TAG, "list clicked");
                    Logger.logInfo(TAG, v.toString());
                    // Guards against a row without a matching marker.
                    if (markers.size() > position) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            markerClicked = true;
                            markers.get(position).showInfoWindow();
                            map.moveCamera(CameraUpdateFactory.newLatLng(markers.get(position).getPosition()));
                            selectedIndex = listView.getPositionForView(v);
                            listView.invalidateViews();
                        }
                    }
                    return false;
                }
            });

            txtTitle.setText(fs.name);
            String fuel = AppData.getInstance().getFuel().id;
            // Capitalises the fuel type, for example "diesel" with price 1.459 -> "Diesel 1.459
            // €"; without a fuel type only the price shows.
            String price = (fuel != null && !fuel.isEmpty() ? fuel.substring(0, 1).toUpperCase() + fuel.substring(1) + " " : "") + fs.price + " €";
            // At most two decimals with the default locale's separator, e.g. 2.456 km gives "2.46"
            // and 3.0 gives "3".
            DecimalFormat format = new DecimalFormat("#.##");
            price += " - ca. " + format.format(fs.distance) + " km";
            txtDistance.setText(price);

            setBrandIcon(fs.brand, brandimage);
            // Only the selected row gets the grey background; other rows are freshly inflated, so
            // none needs resetting.
            if (position == selectedIndex) {
                rowView.setBackgroundResource(R.color.select_grey);
            }
            return rowView;
        }
    }
}
