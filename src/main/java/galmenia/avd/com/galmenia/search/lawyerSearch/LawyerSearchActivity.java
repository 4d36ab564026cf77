/*
 * Searches for lawyers around the map's camera target and shows them as markers and as a
 * distance-sorted list whose rows match the markers by index. onCreate requests the map; once it
 * has loaded, the location service starts, the first fix moves the camera, and that camera change
 * sends the first request. Replies come back in onResponse, which parses the JSON, may retry with
 * a wider radius, then rebuilds markers and list on the UI thread. The searching flag allows one
 * request at a time, and cameraMovedByUser skips the search check after taps that move the camera.
 */
package galmenia.avd.com.galmenia.search.lawyerSearch;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

import org.json.JSONArray;
import org.json.JSONObject;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.utils.GeoUtils;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

/**
 * Shows lawyers around the map centre as markers and as a list sorted by distance. A new search
 * starts when the camera leaves the searched area, and the radius widens, up to 50 km, while
 * fewer than two results come back.
 */
public class LawyerSearchActivity extends AppCompatActivity implements LocationHelper.LocationCallback, ResponseCallback
{
    //region Variables

    //region Constants

    private final static String LOG_TAG = "LawyerSearchActivity";

    //endregion

    //region Fields

    private GoogleMap                                 map;
    private ListView                                  listView;
    /**
     * Last known user position. updateLawyers sends nothing while it is null, so no search runs
     * before a location fix has arrived while locateOnStart was set.
     */
    private LatLng                                    userLatLng;
    /**
     * Camera target of the last request; the searched area is built around it.
     */
    private LatLng                                    searchCentre;
    private ProgressBar                               progressBar;

    private LawyerAdapter                             adapter;
    /**
     * Markers in the same order as the list rows, because both are filled in one pass over the
     * sorted results. A marker's index is therefore used as a list position, and a row position as
     * a marker index.
     */
    private ArrayList<Marker>                         markers;

    private float                                     zoomLevel;
    private Location                                  lastLocation;
    /**
     * True from onCreate until the first results are shown. While it is true, location fixes
     * recentre the map and the zoom-out loop in onResponse may run.
     */
    private Boolean                                   locateOnStart;
    /**
     * Set when a request is sent and cleared on every reply path, including the retry. Camera
     * changes made while it is set send nothing more.
     */
    private Boolean                                   searching                   = false;
    /**
     * Set by marker clicks and list taps so that the camera change they cause is not treated as
     * leaving the searched area. onCameraChange resets it after each call.
     */
    private Boolean                                   cameraMovedByUser           = false;

    private String                                    lawyerType;

    /**
     * List position of the highlighted row and of the entry opened from an info window; it starts
     * at 0.
     */
    private int                                       selectedIndex;
    /**
     * In kilometres; it is multiplied by 1000 for GeoUtils, so 10 becomes 10000. It grows by 10 on
     * sparse results up to 50 and goes back to 10 once results are shown.
     */
    private int                                       searchRadius                = 10;

    /**
     * Forces a search on every camera change until some result has produced a marker, even while
     * the view is still inside the searched bounds.
     */
    private boolean                                   firstSearch                 = true;
    /**
     * Limits the offline dialog to one per offline stretch; the next call to updateLawyers that
     * finds a network resets it.
     */
    private boolean                                   noInternetShown             = false;

    /**
     * A new instance is created for each request in updateLawyers.
     */
    private InfoWebService                            webService;

    //endregion

    //region Helper Methods

    private Boolean addMarker(double latitude, double longitude, String type, String lawyerName, String street)
    {
        // Uses the lawyer's name as the marker title and the street as the info-window snippet.
        // Appending to markers keeps each marker's index equal to its list row. The method always
        // returns true, so every entry passed in gets a marker.
        Marker marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.needle_la))
                .title(lawyerName)
                .snippet(street));

        markers.add(marker);

        return true;
    }

    /**
     * Runs when the map fragment hands over the map, and wires the load, marker, info-window and
     * camera listeners that drive the search.
     */
    private void setupMap(GoogleMap googleMap)
    {
        map = googleMap;

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
        {
            @Override
            public void onMapLoaded()
            {
                // Location updates start only after the map has loaded, so onLocationUpdated and
                // enableMyLocation can use map for zoom levels and camera moves.
                LocationHelper.getInstance().startLocationService(LawyerSearchActivity.this, LawyerSearchActivity.this);
            }
        });

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                // Returning false below lets the map's default marker handling move the camera.
                // The flag keeps that move from starting a search.
                cameraMovedByUser = true;

                // indexOf gives a list position because markers and rows share their order.
                // contains guards against a marker that is not in the current set.
                if (markers != null && markers.size() > 0 && markers.contains(marker))
                {
                    selectedIndex = markers.indexOf(marker);

                    listView.smoothScrollToPosition(selectedIndex);
                    // Redrawing the rows lets getView move the grey highlight to the new
                    // selectedIndex.
                    listView.invalidateViews();

                    Logger.logInfo(LOG_TAG, "Scrollposition: " + selectedIndex);
                }

                return false;
            }
        });

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
        {
            @Override
            public void onInfoWindowClick(Marker marker)
            {
                Intent intent = new Intent(LawyerSearchActivity.this, LawyerDetailsActivity.class);
                // Opens the entry at selectedIndex, which the marker click has just set. The entry
                // travels as a Serializable extra.
                intent.putExtra("KEY_LA", (LawyerEntry) listView.getItemAtPosition(selectedIndex));
                startActivity(intent);
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {
                if (!cameraMovedByUser)
                {
                    // Bounds built around the centre of the last search from the search radius in
                    // metres. While the visible region stays inside them, no new request is sent.
                    LatLngBounds boundsNew = GeoUtils.boundsAround
                    (
                        searchCentre != null ? searchCentre : new LatLng
                        (
                            map.getCameraPosition().target.latitude,
                            map.getCameraPosition().target.longitude
                        ),
                        (float) (GeoUtils.sideFromDiagonal(searchRadius * 1000)),
                        (float) (GeoUtils.sideFromDiagonal(searchRadius * 1000))
                    );

                    // search again when the visible area leaves the searched area
                    if
                    (
                           map.getProjection().getVisibleRegion().latLngBounds.southwest.longitude < boundsNew.southwest.longitude
                        || map.getProjection().getVisibleRegion().latLngBounds.southwest.latitude < boundsNew.southwest.latitude
                        || map.getProjection().getVisibleRegion().latLngBounds.northeast.longitude > boundsNew.northeast.longitude
                        || map.getProjection().getVisibleRegion().latLngBounds.northeast.latitude > boundsNew.northeast.latitude
                        || firstSearch
                    )
                    {
                        // The bar is hidden again in onResponse, or at once by updateLawyers when
                        // no network is reported.
                        progressBar.setVisibility(View.VISIBLE);

                        updateLawyers();
                    }
                }

                // Reset after every change, so only the one camera move caused by a tap is
                // skipped.
                cameraMovedByUser = false;
            }
        });
    }

    /**
     * Matches the type codes case-insensitively, so bc and BC give the same drawable. An
     * unrecognised code is logged and returns early, leaving the icon as it was inflated from the
     * row layout.
     */
    private void setCardIcon(String cardType, ImageView icon)
    {
        int imageSrc;

        if (cardType.equalsIgnoreCase("BC"))
        {
            imageSrc = R.drawable.cardservice_bc;
        }
        else if(cardType.equalsIgnoreCase("CG"))
        {
            imageSrc = R.drawable.cardservice_cg;
        }
        else if(cardType.equalsIgnoreCase("CP"))
        {
            imageSrc = R.drawable.cardservice_cp;
        }
        else if(cardType.equalsIgnoreCase("DB"))
        {
            imageSrc = R.drawable.cardservice_db;
        }
        else if(cardType.equalsIgnoreCase(""))
        {
            imageSrc = R.drawable.cardservice_default;
        }
        else if(cardType.equalsIgnoreCase("SP"))
        {
            imageSrc = R.drawable.cardservice_sp;
        }
        else
        {
            Logger.logInfo(LOG_TAG, "not a valid la");

            return;
        }

        icon.setImageResource(imageSrc);
    }

    /**
     * Replaces the list contents with the entries that received a marker, so row order stays equal
     * to marker order.
     */
    private void showLawyers(ArrayList<LawyerEntry> entries)
    {
        adapter.clear();
        adapter.addAll(entries);

        listView.setAdapter(adapter);
        listView.postInvalidate();
    }

    /**
     * Returns false only when the system reports no active network. Otherwise it returns true and
     * just logs whether that network is connected.
     */
    public static boolean isInternetAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo == null)
        {
            Logger.logInfo("StartActivity", "no internet connection");

            return false;
        }

        Logger.logInfo("StartActivity", netInfo.isConnected() ? " internet connection available..." : " internet connection");

        return true;
    }

    /**
     * Returns early only when neither fine nor coarse location permission is granted. With a known
     * location it centres the camera on the user at zoom 13, and that camera change starts the
     * first search through onCameraChange.
     */
    private void enableMyLocation()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        map.setMyLocationEnabled(true);

        if (null != lastLocation)
        {
            userLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 13.0f));
        }
    }

    /**
     * Uses black header text when the brand's darkForeground flag is set and white otherwise.
     */
    private void applyHeaderColor()
    {
        if (AppConfig.getInstance().brand.darkForeground)
        {
            ((TextView) findViewById(R.id.lasHeader)).setTextColor(Color.BLACK);
        }
        else
        {
            ((TextView) findViewById(R.id.lasHeader)).setTextColor(Color.WHITE);
        }
    }

    /**
     * Sends one request for the current camera target and searchRadius. When no network is
     * reported, it shows the offline dialog once instead.
     */
    private void updateLawyers()
    {
        Logger.logInfo(LOG_TAG, "Updating Lawyers");

        if (!isInternetAvailable(LawyerSearchActivity.this))
        {
            if (!noInternetShown)
            {
                noInternetShown = true;

                final ConfirmDialog dialog = new ConfirmDialog
                (
                    this,
                    getResources().getString(R.string.error),
                    getResources().getString(R.string.no_internet),
                    null,
                    getResources().getString(R.string.POPUP_BUTTON_OK)
                );

                dialog.setYesListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

            // No reply will come to hide the bar, so it is hidden here.
            progressBar.setVisibility(View.GONE);

            return;
        }

        noInternetShown = false;

        // Nothing is sent while a request is pending or before userLatLng is known.
        if (!searching && userLatLng != null)
        {
            searching = true;

            map.getProjection().getVisibleRegion();

            new LawyerSearchTask(LawyerSearchActivity.this);

            if (lawyerType == null)
            {
                lawyerType = "ALL";
            }

            // Stored before sending, so that onCameraChange compares the view against the area of
            // this request rather than the current camera.
            searchCentre = map.getCameraPosition().target;

            webService = new InfoWebService(LawyerSearchActivity.this);

            // searchRadius goes out unchanged, for example 10 on the first try and 20 on the first
            // retry. The reply arrives in onResponse through the ResponseCallback interface.
            webService.requestLawyers
            (
                LawyerSearchActivity.this,
                map.getCameraPosition().target.latitude,
                map.getCameraPosition().target.longitude,
                searchRadius,
                ""
            );
        }
    }

    //endregion

    //region Location Callback Interface

    @Override
    public void onLocationUpdated(Location location)
    {
        // Every fix is kept, but only while locateOnStart is true does a fix set userLatLng and
        // recentre the map. After the first results are shown, later fixes no longer move the
        // camera.
        lastLocation = location;

        if (locateOnStart)
        {
            userLatLng = new LatLng(location.getLatitude(), location.getLongitude());

            zoomLevel = map.getMaxZoomLevel() - 4.0f;

            enableMyLocation();
        }
    }

    /**
     * This and the other location callbacks below do nothing, so if no fix ever arrives,
     * userLatLng stays null and no search is sent.
     */
    @Override
    public void onLocationUnavailable()
    {
        // DO NOTHING
    }

    @Override
    public void onLocationServiceStarted()
    {
        // DO NOTHING
    }

    @Override
    public void onAddressFound(LocationHelper.AddressInformation addressInformation)
    {
        // DO NOTHING
    }

    @Override
    public void onPermissionDenied()
    {
        // DO NOTHING
    }

    @Override
    public void onPermissionDeniedPermanently()
    {
        // DO NOTHING
    }

    @Override
    public void onGpsDisabled()
    {
        // DO NOTHING
    }

    //endregion

    //region Response Callback Interface

    @Override
    public void onResponse(String urlToCall, boolean received, Object obj)
    {
        // When received is true, obj must be a JSONArray whose objects hold the distance under
        // Entfernung and the lawyer under Anwalt. When received is false, the failure dialog is
        // shown.
        Logger.logInfo(LOG_TAG, "webservice response: " + received + " \n" + obj);

        if (received)
        {
            final ArrayList<LawyerEntry> entryList = new ArrayList<LawyerEntry>();

            JSONArray jsonArray = (JSONArray) obj;

            for(int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    // optString yields an empty string for a missing key, which parseDouble
                    // rejects, and a missing Anwalt object leaves jLa null. Either exception lands
                    // in the catch below, so only that entry is dropped.
                    JSONObject jObj = jsonArray.optJSONObject(i);

                    JSONObject jLa = jObj.optJSONObject("Anwalt");

                    LawyerEntry entry = new LawyerEntry();

                    entry.distance = Double.parseDouble(jObj.optString("Entfernung"));

                    entry.lawyerId = jLa.optString("ID");
                    entry.name = jLa.optString("Name");
                    entry.type = jLa.optString("Typ");
                    entry.latitude = Double.parseDouble(jLa.optString("Latitude"));
                    entry.longitude = Double.parseDouble(jLa.optString("Longitude"));
                    entry.street = jLa.optString("Strasse");
                    entry.zipCode = jLa.optString("PLZ");
                    entry.city = jLa.optString("Ort");
                    entry.country = jLa.optString("Land");

                    entryList.add(entry);
                }
                catch (Exception e)
                {
                    Logger.logInfo(LOG_TAG, "skipped entry: " + e.getLocalizedMessage());
                }
            }

            // Sorted nearest first, so the list and the markers run by distance, for example 0.8,
            // 2.4 and then 5.1 km.
            Collections.sort(entryList, new Comparator<LawyerEntry>()
            {
                @Override
                public int compare(LawyerEntry o1, LawyerEntry o2)
                {
                    return Double.compare(o1.distance, o2.distance);
                }
            });

            // Markers and views are touched on the main thread, so the rest of the handling is
            // posted there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 1. Clear the Map

                    // too few results: widen the search radius and search again
                    if (entryList.size() < 2 && searchRadius < 50)
                    {
                        // Retries with a wider radius until at least two entries arrive or 50 km
                        // are reached, for example 10, 20, 30 km. Markers from the previous search
                        // stay until then.
                        searchRadius = searchRadius + 10;
                        // searching must be cleared first, or updateLawyers would skip the retry.
                        // After sparse replies at 10, 20, 30 and 40 km, the fifth request goes out
                        // at 50 km, and its result is shown whatever its count, even when it is
                        // empty.
                        searching = false;

                        updateLawyers();

                        return;
                    }

                    progressBar.setVisibility(View.GONE);

                    synchronized (LawyerSearchActivity.this)
                    {
                        // Markers from the previous search are removed and the list is emptied
                        // before new markers are added, so indexes start at 0 again.
                        for (Marker oldMarker : markers)
                        {
                            oldMarker.remove();
                        }

                        markers.clear();

                        progressBar.setVisibility(View.GONE);

                        // 2. Add Markers to the Map

                        ArrayList<LawyerEntry> markedEntries = new ArrayList<LawyerEntry>();

                        for (LawyerEntry entry : entryList)
                        {
                            if (addMarker(entry.latitude, entry.longitude, entry.type, entry.name, entry.street))
                            {
                                markedEntries.add(entry);

                                // Set as soon as one marker exists. An empty result leaves
                                // firstSearch true, so the next camera change searches again.
                                firstSearch = false;
                            }
                        }

                        // 3. Show the Rest in the List

                        showLawyers(markedEntries);

                        int visibleMarkerCount = 0;
                        int targetVisibleMarkerCount;

                        LatLngBounds bounds = LawyerSearchActivity.this.map.getProjection().getVisibleRegion().latLngBounds;

                        // At most two markers need to be visible. With 5 markers the target is 2,
                        // with 1 marker it is 1, and with none the loop below does not run.
                        targetVisibleMarkerCount = (markers.size() < 2) ? markers.size() : 2;

                        for (Marker marker : markers)
                        {
                            if (bounds.contains(marker.getPosition()))
                            {
                                visibleMarkerCount++;
                            }
                        }

                        // zoom out step by step until enough markers are visible
                        while (visibleMarkerCount < targetVisibleMarkerCount && LawyerSearchActivity.this.map.getCameraPosition().zoom > LawyerSearchActivity.this.map.getMinZoomLevel())
                        {
                            // Zooming out happens only for the first shown results, while
                            // locateOnStart is still true. Later searches keep the user's zoom.
                            if (!locateOnStart)
                            {
                                break;
                            }

                            // Each step lowers the zoom by one around the user's position and then
                            // recounts, for example from 13 to 12 to 11, until two markers fit or
                            // the minimum zoom is reached. moveCamera applies at once, so the
                            // projection read next already reflects the new zoom.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, LawyerSearchActivity.this.map.getCameraPosition().zoom - 1));

                            visibleMarkerCount = 0;

                            bounds = LawyerSearchActivity.this.map.getProjection().getVisibleRegion().latLngBounds;

                            for (Marker marker : markers)
                            {
                                if (bounds.contains(marker.getPosition()))
                                {
                                    visibleMarkerCount++;
                                }
                            }
                        }

                        // 5. End
                        searchRadius = 10;
                        // Clearing locateOnStart ends startup recentring and zooming out. Clearing
                        // searching allows the next camera change to send a request.
                        locateOnStart = false;
                        searching = false;

                        Logger.logInfo
                        (
                            LOG_TAG,
                            "existing: " + markers.size()
                                + ", visible: " + visibleMarkerCount
                                + ", listed: " + listView.getChildCount()
                        );
                    }
                }
            });
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A failed request hides the bar and shows a dialog; markers and list from the
                    // previous search stay as they are.
                    progressBar.setVisibility(View.GONE);

                    final ConfirmDialog dialog = new ConfirmDialog
                    (
                        LawyerSearchActivity.this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.la_no_success),
                        null,
                        getResources().getString(R.string.POPUP_BUTTON_OK)
                    );

                    dialog.setYesListener(new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            });

            // Clearing searching lets the next camera change send a new request after a failure.
            searching = false;
        }
    }

    //endregion

    //region Overriding

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Plays the slide animation for leaving; onCreate sets the matching entry animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lasearch);
        // The brand backgroundColor must be hex digits without the leading #, which is added here.
        // Color.parseColor throws IllegalArgumentException on anything else.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        ((RelativeLayout) findViewById(R.id.laSearchActivity)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        applyHeaderColor();

        listView = (ListView) findViewById(R.id.listView_las);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // Every later step of the search waits for this call, because location updates
                // start only from setupMap's load callback.
                setupMap(googleMap);
            }
        });

        markers = new ArrayList<Marker>();
        adapter = new LawyerAdapter(this, new ArrayList<LawyerEntry>());

        // Makes the first location fix centre the map on the user and lets the first results zoom
        // out.
        locateOnStart = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Location updates stop while the screen is hidden.
        LocationHelper.getInstance().stopService();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        LocationHelper.getInstance().handlePermissionResult(LawyerSearchActivity.this, requestCode, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // onPause stops the location service; once the map is there it starts again here.
        if (map != null)
        {
            LocationHelper.getInstance().startLocationService(LawyerSearchActivity.this, LawyerSearchActivity.this);
        }
    }

    //endregion

    //region Nested Class

    private class LawyerAdapter extends ArrayAdapter<LawyerEntry>
    {
        Context context;
        ArrayList<LawyerEntry> entries = new ArrayList<LawyerEntry>();

        /**
         * The same list is passed to ArrayAdapter and kept in entries, which getView reads by
         * position.
         */
        public LawyerAdapter(Context context, ArrayList<LawyerEntry> entries)
        {
            super(context, R.layout.layout_la_cell, entries);
            this.context = context;
            this.entries = entries;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated on every call without reusing convertView. Each row therefore
            // starts from the layout's own background, and the highlight set below stays only on
            // the selected position.
            View rowView = inflater.inflate(R.layout.layout_la_cell, parent, false);

            TextView laTitle = (TextView) rowView.findViewById(R.id.textview_la_cell_name);
            TextView laDistance = (TextView) rowView.findViewById(R.id.textview_la_cell_distance);
            ImageView laCardIcon = (ImageView) rowView.findViewById(R.id.imageview_la_cell_icon);
            ImageButton laInfoIcon = (ImageButton) rowView.findViewById(R.id.imagebutton_la_cell_infoicon);

            final LawyerEntry entry = entries.get(position);

            laInfoIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.logInfo(LOG_TAG, "info clicked");

                    Intent intent = new Intent(LawyerSearchActivity.this, LawyerDetailsActivity.class);
                    // The info button opens this row's own entry, independently of selectedIndex.
                    intent.putExtra("KEY_LA", entry);
                    startActivity(intent);
                }
            });

            rowView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    Logger.logInfo(LOG_TAG, "list clicked");

                    Logger.logInfo(LOG_TAG, v.toString());

                    // Row positions also index markers; the size check guards positions beyond the
                    // marker list.
                    if (markers.size()  > position)
                    {
                        // Only the lift of the finger acts. Returning false below leaves the event
                        // to the list's own handling.
                        switch (event.getAction())
                        {
                            case MotionEvent.ACTION_UP:
                            {
                                // The camera move to the marker below must not start a new search.
                                cameraMovedByUser = true;

                                markers.get(position).showInfoWindow();

                                map.moveCamera(CameraUpdateFactory.newLatLng(markers.get(position).getPosition()));

                                selectedIndex = listView.getPositionForView(v);

                                listView.invalidateViews();

                                break;
                            }
                        }
                    }

                    return false;
                }
            });

            laTitle.setText(entry.name);
            // Shows at most two decimals in the default locale, for example 2.456 as ca. 2.46 km
            // and 3.0 as ca. 3 km.
            laDistance.setText("ca. " + new DecimalFormat("#.##").format(entry.distance) + " km");

            setCardIcon(entry.type, laCardIcon);

            // Only the row at selectedIndex gets the grey background; the others keep the freshly
            // inflated layout's background.
            if (position == selectedIndex)
            {
                rowView.setBackgroundResource(R.color.select_grey);
            }

            return rowView;
        }
    }

    //endregion
}
