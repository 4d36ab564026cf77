/*
 * Finds parking spaces around the map camera and shows them as markers and as a list sorted by
 * distance. Once the map has loaded, location updates centre the camera on the user. Camera moves
 * then call searchParkingSpaces, which sends one request at a time. onResponse parses the reply
 * and either widens the radius and retries or rebuilds the markers and the list. Markers and
 * adapter rows share one order, so a marker's index is its list row; marker clicks, list taps and
 * selectedIndex rely on this.
 */
package galmenia.avd.com.galmenia.search.parkingSpaceSearch;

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

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.GeoUtils;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;
import galmenia.avd.com.galmenia.webservice.InfoWebService;

import pass.common.ResponseCallback;

/**
 * Shows nearby parking spaces on a map and in a list.
 * Clicking a marker scrolls the list to its entry.
 */
public class ParkingSpaceSearchActivity extends AppCompatActivity implements LocationHelper.LocationCallback , ResponseCallback{

	private static final String TAG = ParkingSpaceSearchActivity.class.getSimpleName();

	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * While true, each location update recentres the camera, and the first results zoom the map
	 * out to show markers; it is set to false after results are shown.
	 */
	private Boolean followLocation;
	/**
	 * Blocks a second request while one is pending; set in searchParkingSpaces and cleared on the
	 * retry, result and failure paths.
	 */
	private Boolean searchRunning = false;

	private GoogleMap map;
	/**
	 * Markers of the current results, in the same order as the list rows.
	 */
	private ArrayList<Marker> markers;
	/**
	 * Starts at 10 km and grows by 10 km, up to 50 km, for each response with fewer than two
	 * entries. It is reset to 10 after results are shown.
	 */
	private int searchRadiusKm = 10;
	/**
	 * Set before camera moves caused by a marker click or a list tap, so that the next camera
	 * change skips the search.
	 */
	private Boolean markerClicked = false;

	private float zoomLevel;


	private ParkingSpaceAdapter adapter;
	/**
	 * User position from the last followed location update; searchParkingSpaces sends nothing
	 * while it is null, and the zoom-out loop centres on it.
	 */
	private LatLng searchLocation;
	/** Camera target of the last request; the search area is built around it. */
	private LatLng searchCentre;

	private Location lastLocation;
	private ImageButton filterButton;
	private String filter;
	/**
	 * Row highlighted in the list and opened from an info window; it starts at 0, so the first row
	 * is highlighted before any selection.
	 */
	private int selectedIndex;

	/**
	 * Forces a search on every camera change until a response adds at least one marker.
	 */
	private boolean firstSearch = true;
	private InfoWebService webService;
    /**
     * Limits the offline dialog to one per run of failed connectivity checks; cleared once a check
     * finds a network.
     */
    private boolean noInternetShown = false;

	@Override
	public void onLocationUpdated(Location location) {
		lastLocation = location;
		if (followLocation) {
			searchLocation = new LatLng(location.getLatitude(), location.getLongitude());
			zoomLevel = map.getMaxZoomLevel()-4;
			// The camera move made there fires onCameraChange, which starts the first search.
			centerOnUserLocation();
		}
	}

	@Override public void onAddressFound(LocationHelper.AddressInformation addressInformation) { }
	@Override public void onLocationUnavailable() { }
	@Override public void onLocationServiceStarted() { }
	@Override public void onPermissionDenied() { }
	@Override public void onPermissionDeniedPermanently() { }
	@Override public void onGpsDisabled() { }

	/* Called by the filter dialog with the selected network code */
	public void onFilterSelected(String pFilter){
		filter = pFilter;
		Logger.logInfo("info", "Selected Filter: " + filter);
		// If a request is still pending this sends nothing, and the new filter is used by the next
		// search.
		searchParkingSpaces();

	}

	@Override
	public void onResponse(String name, boolean success, Object response) {

		Logger.logInfo(TAG, "webservice response: " + success + " \n" + response);

		// On success the response is a JSONArray whose elements hold a distance under Entfernung
		// and the space under Parkplatz.
		if (success){
			final ArrayList<ParkingSpace> parsedItems = new ArrayList<>();
			JSONArray jsonArray = (JSONArray) response;

			for (int i=0;i<jsonArray.length();i++){
				// An element without a Parkplatz object, or with a non-numeric distance,
				// coordinate or Frei value, throws inside this try and is only logged, so a bad
				// entry drops just itself.
				try {
					JSONObject jsonObjectTop = jsonArray.optJSONObject(i);
					JSONObject jsonObjectPS = jsonObjectTop.optJSONObject("Parkplatz");

					ParkingSpace item = new ParkingSpace();


					// A missing distance becomes 9999, missing coordinates 0 and a missing Frei 0;
					// Typ defaults to an empty string, which setCardServiceIcon maps to the
					// default icon.
					item.distance = Double.parseDouble(jsonObjectTop.optString("Entfernung", "9999"));

					item.id = jsonObjectPS.optString("ID", null);
					item.name = jsonObjectPS.optString("Name", null);
					item.type = jsonObjectPS.optString("Typ", "");
					item.latitude = Double.parseDouble(jsonObjectPS.optString("Latitude", "0"));
					item.longitude = Double.parseDouble(jsonObjectPS.optString("Longitude", "0"));
					item.street = jsonObjectPS.optString("Strasse", null);
					item.zipCode = jsonObjectPS.optString("PLZ", null);
					item.city = jsonObjectPS.optString("Ort", null);
					item.country = jsonObjectPS.optString("Land", null);
					item.freeSpaces = Integer.parseInt(jsonObjectPS.optString("Frei", "0"));

					parsedItems.add(item);

				} catch (Exception e){
					Logger.logInfo(TAG, "skipped entry: "+e.getLocalizedMessage());
				}
			}

			// Sort list by distance
			Collections.sort(parsedItems, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareDistance((ParkingSpace)o1, (ParkingSpace)o2);
				}

				public int compareDistance(ParkingSpace a, ParkingSpace b) {
					// Ascending order, so the nearest space becomes marker 0 and list row 0, and
					// entries with the 9999 default sort last.
					return Double.compare(a.distance, b.distance);
				}

			});

			// Parsing runs on the callback's thread; the retry, the markers and the views are
			// handled on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Fewer than two results widens the radius and retries up to 50 km, for example
					// 10, then 20, then 30 km. searchRunning must be cleared first, or
					// searchParkingSpaces returns without a request.
					if ( parsedItems.size() < 2 && searchRadiusKm < 50){
						// zu wenige Ergebnisse
						searchRadiusKm = searchRadiusKm + 10;
						searchRunning = false;
						searchParkingSpaces();
					} else {

						progressBar.setVisibility(View.GONE);
						synchronized (ParkingSpaceSearchActivity.this) {

							// Old markers are removed from the map itself, not only from the list,
							// before the new set is added.
							for (Marker marker : markers) { marker.remove(); }
							markers.clear();

							progressBar.setVisibility(View.GONE);

							ArrayList<ParkingSpace> subsetPS = new ArrayList<>();
							// addMarker returns true for every item, so subsetPS holds all parsed
							// items in marker order, and any added marker ends firstSearch.
							for (ParkingSpace ps : parsedItems){

								Boolean added = addMarker(ps.latitude, ps.longitude, ps.type, ps.name, ps.street);
								if (added){
									subsetPS.add(ps);
									firstSearch = false;
								}
							}

							showResults(subsetPS);

							// count visible markers
							LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
							int visibles = 0;
							// At most two markers should be in view; with zero or one result, the
							// target is that count.
							int desiredMarkersOnMap = (markers.size() < 2) ? markers.size() : 2;

							for (Marker marker : markers){
								if (visibleRegion.contains(marker.getPosition())) {
									visibles++;
								}
							}

							// move camera out a bit
							while ((visibles < desiredMarkersOnMap) && (map.getCameraPosition().zoom > map.getMinZoomLevel()) && followLocation) {
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(searchLocation, map.getCameraPosition().zoom - 1));

								// count visible markers
								visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
								visibles = 0;
								for (Marker marker : markers){
									if (visibleRegion.contains(marker.getPosition())) {
										visibles++;
									}
								}
							}

							// The radius and flags are reset only here, after results are shown;
							// with followLocation false, later location updates no longer move the
							// camera.
							searchRadiusKm = 10;
							searchRunning = false;
							followLocation = false;

							Logger.logInfo(TAG, "existing: " + markers.size() + ", visible: " + visibles + ", listed: " + listView.getChildCount());
						}
					}
				}
			});

		} else {
			// The error dialog waits for the UI thread, while searchRunning below is cleared at
			// once on the callback's thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.GONE);

					final ConfirmDialog dialog = new ConfirmDialog(ParkingSpaceSearchActivity.this,
							getResources().getString(R.string.error),
							getResources().getString(R.string.ps_no_success), null,
							getResources().getString(R.string.POPUP_BUTTON_OK));

					dialog.setYesListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			searchRunning = false;
		}

	}

	private Boolean addMarker(double lat, double lon, String type, String name, String address){

		// Each marker is appended, so its index in markers equals the row of the same space in the
		// list; the title and snippet appear in its info window.
		Marker marker = map.addMarker(
				new MarkerOptions()
						.position(new LatLng(lat, lon))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.needle_ps))
						.title(name)
						.snippet(address) );
		markers.add(marker);
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in,R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pssearch);
		// set animation in
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		// initialize UI
		((RelativeLayout)findViewById(R.id.psSearchActivity)).setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		StatusBarHelper.setStatusBarColor(this, getResources(), findViewById(R.id.statusBarBackground), Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

		applyHeaderTextColor();

		listView = (ListView) findViewById(R.id.listView_pss);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		markers = new ArrayList<>();
		// The adapter starts empty; showResults fills it after each response.
		adapter = new ParkingSpaceAdapter(this, new ArrayList<ParkingSpace>());
		// follow the user's location until the first results are shown
		followLocation = true;

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		// Everything that needs the map, including the location service, starts in setupMap once
		// the map is ready.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {

				setupMap(googleMap);
			}
		});

		filterButton = (ImageButton) findViewById(R.id.btnfilter);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.logInfo("info", "filter button clicked");
				// The dialog reports the chosen code back through onFilterSelected.
				ParkingSpaceFilterDialog dialogFragment = new ParkingSpaceFilterDialog();
				dialogFragment.setSearchActivity(ParkingSpaceSearchActivity.this);
				dialogFragment.show(getFragmentManager(),"filterDialog");
			}
		});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		LocationHelper.getInstance().handlePermissionResult(this, requestCode, grantResults);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the activity is hidden; onResume restarts them.
		LocationHelper.getInstance().stopService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops the location service; once the map is there it starts again here.
		if (map != null) {
			LocationHelper.getInstance().startLocationService(this, this);
		}
	}

	private void setupMap(GoogleMap pgoogleMap) {

		map = pgoogleMap;

		// Location updates start only after the map has loaded, because onLocationUpdated and
		// centerOnUserLocation use map.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {

				LocationHelper.getInstance().startLocationService(ParkingSpaceSearchActivity.this, ParkingSpaceSearchActivity.this);

			}
		});

		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setZoomControlsEnabled(true);

		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Set first, so the camera move from the default marker handling does not start a
				// search.
				markerClicked = true;
				if (markers != null){
					if (markers.size() > 0){
						if (markers.contains(marker)) {

							// set scroll index
							int markerIndex = markers.indexOf(marker);
							selectedIndex = markerIndex;

							listView.smoothScrollToPosition(markerIndex);
							listView.invalidateViews();
							Logger.logInfo(TAG, "Scrollposition: " + markerIndex);

						}
					}
				}
				return false; // keep the default behaviour
			}
		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			@Override
			public void onInfoWindowClick(Marker marker) {
				// start the details activity for a click on an info window
				Intent detailsActivity = new Intent(ParkingSpaceSearchActivity.this, ParkingSpaceDetailsActivity.class);
				// Opens the space at selectedIndex, which the marker click or list tap before it
				// set to this marker's row.
				detailsActivity.putExtra("KEY_PS", (ParkingSpace)listView.getItemAtPosition(selectedIndex));
				startActivity(detailsActivity);

			}
		});

		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {


				// Searches again when the visible bounds extend past a square around the centre of
				// the last search whose size is derived from searchRadiusKm. It also searches while
				// no marker has been added yet.
				if (!markerClicked) {

					// search centre
					LatLng currentMapCentre = searchCentre != null ? searchCentre : new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
					// get search diagonal
					int distanceMeters = searchRadiusKm * 1000;
					// Before any request, searchCentre is null and the area is built around the
					// current camera target.
					float diagonal = (float) GeoUtils.sideFromDiagonal(distanceMeters);

					// initial bounds
					LatLngBounds searchArea = GeoUtils.boundsAround(currentMapCentre, diagonal, diagonal);
					LatLngBounds visibleMap = map.getProjection().getVisibleRegion().latLngBounds;


					// search again when the visible map leaves the searched area
					if ((visibleMap.southwest.longitude < searchArea.southwest.longitude) || (visibleMap.southwest.latitude < searchArea.southwest.latitude)
							|| (visibleMap.northeast.longitude > searchArea.northeast.longitude) || (visibleMap.northeast.latitude > searchArea.northeast.latitude) || firstSearch) {
						// Any visible edge past the matching edge of the search area, or
						// firstSearch, shows the progress bar and searches; a pending request
						// makes searchParkingSpaces do nothing.
						progressBar.setVisibility(View.VISIBLE);
						searchParkingSpaces();
					}

				}

				// Cleared on every camera change, so only the single move after a marker click or
				// list tap is skipped.
				markerClicked = false;
			}
		});
	}

	private void setCardServiceIcon(String type, ImageView imageViewIcon) {

		// Codes are compared ignoring case; BI and any other unlisted code only log and leave the
		// cell's layout image in place.
		if (type.equalsIgnoreCase("BC") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_bc);
		} else if (type.equalsIgnoreCase("CG") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_cg);
		} else if (type.equalsIgnoreCase("CP") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_cp);
		} else if (type.equalsIgnoreCase("DB") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_db);
		} else if (type.equalsIgnoreCase("") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_default);
		} else if (type.equalsIgnoreCase("SP") == true) {
			imageViewIcon.setImageResource(R.drawable.cardservice_sp);
		} else {
			Logger.logInfo(TAG, "not a valid ps");
		}


	}

    private void showResults(ArrayList<ParkingSpace> pParkingList) {
        // Clearing and refilling change the adapter's backing list, and setting the adapter again
        // makes the list rebuild its rows.
        adapter.clear();
        adapter.addAll(pParkingList);
        listView.setAdapter(adapter);
        listView.postInvalidate();

    }

	private class ParkingSpaceAdapter extends ArrayAdapter<ParkingSpace> {

		Context context;
		/**
		 * Same list object as the ArrayAdapter's backing list, so clear and addAll in showResults
		 * show up in items.
		 */
		ArrayList<ParkingSpace> items = new ArrayList<>();

		public ParkingSpaceAdapter(Context context,
								   ArrayList<ParkingSpace> parkingSpaces) {
			super(context, R.layout.layout_ps_cell, parkingSpaces);
			this.context = context;
			items = parkingSpaces;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Get the layout inflater
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// Inflate the cell layout
			View cellView = inflater.inflate(R.layout.layout_ps_cell, parent, false);

			// Get the ui-elements
			TextView textViewName = (TextView) cellView.findViewById(R.id.textview_ps_cell_name);
			TextView textViewDistance = (TextView) cellView.findViewById(R.id.textview_ps_cell_distance);
			ImageView imageViewCardSign = (ImageView) cellView.findViewById(R.id.imageview_ps_cell_icon);

			final ImageButton buttonGoToPSDetails = (ImageButton) cellView.findViewById(R.id.imagebutton_ps_cell_infoicon);

			final ParkingSpace parkingSpace = items.get(position);

			buttonGoToPSDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logInfo(TAG, "info clicked");

					Intent detailsActivity = new Intent(ParkingSpaceSearchActivity.this, ParkingSpaceDetailsActivity.class);
					detailsActivity.putExtra("KEY_PS", parkingSpace);

					startActivity(detailsActivity);

				}
			});

			// On a finger lift, shows the matching marker's info window and centres the camera on
			// it, with markerClicked keeping that move from searching; returning false lets the
			// touch go on to other handlers.
			cellView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Logger.logInfo(TAG, "list clicked");
					Logger.logInfo(TAG, v.toString());

					// Rows without a matching marker ignore touches.
					if (markers.size() > position){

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

			textViewName.setText(parkingSpace.name);
			// For example, a distance of 1.2345 shows as ca. 1.23 km, with the default locale's
			// decimal separator.
			DecimalFormat df = new DecimalFormat("#.##");
			String distanceString = "ca. " +df.format(parkingSpace.distance) + " km";
			textViewDistance.setText(distanceString);
			setCardServiceIcon(parkingSpace.type, imageViewCardSign);

			// Only the selected row gets the grey background; because cells are always new, the
			// others keep the layout's default.
			if (position == selectedIndex){

				cellView.setBackgroundResource(R.color.select_grey);
			}

			return cellView;
		}
	}

	private void centerOnUserLocation(){

		// Without either location permission, nothing is centred.
		if ((ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
			return;
		} else {
			// Turns on the map's own location layer once either permission is held.
			map.setMyLocationEnabled(true);
		}

		// Nothing moves until a location has arrived; onLocationUpdated stores lastLocation before
		// calling this.
		if (lastLocation != null){
			searchLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(searchLocation, 13));
		}

	}

	/* sets the header text colour depending on the brand's theme */
	private void applyHeaderTextColor() {
		if (AppConfig.getInstance().brand.darkForeground){
			((TextView)findViewById(R.id.pssHeader)).setTextColor(Color.BLACK);
		}else{
			((TextView)findViewById(R.id.pssHeader)).setTextColor(Color.WHITE);
		}
	}

	public static boolean isInternetAvailable(Context context) {
		final ConnectivityManager connectivityMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityMgr.getActiveNetworkInfo();
		// The result depends only on whether an active network exists; isConnected changes only
		// the log text.
		if (activeNetwork == null) {
			Logger.logInfo("StartActivity", "no internet connection");
			return false;
		} else {
			Logger.logInfo("StartActivity",
					activeNetwork.isConnected() ? " internet connection available..."
							: " internet connection");
			return true;
		}
	}

	private void searchParkingSpaces() {
        if (!isInternetAvailable(this)) {
            if (!noInternetShown) {
                noInternetShown = true;
                final ConfirmDialog dialog = new ConfirmDialog(this,
                        getResources().getString(R.string.error),
                        getResources().getString(R.string.no_internet), null,
                        getResources().getString(R.string.POPUP_BUTTON_OK));

                dialog.setYesListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            // Hides the progress bar shown by the camera change, since no request will answer.
            progressBar.setVisibility(View.GONE);
        } else {
            noInternetShown = false;
            // Returns silently while a request is pending or before the first user location is
            // known.
            if (!searchRunning) {

                if (searchLocation != null) {

                    searchRunning = true;
                    if (filter == null){
                        filter = "ALL";
                    }
                    // The request and the recorded search centre use the camera target, not
                    // searchLocation, so the next camera change measures its area around this
                    // point.
                    searchCentre = map.getCameraPosition().target;
                    webService = new InfoWebService(this);
                    // ALL sends an empty query; any other code filters on Parkplatz/Typ, so CP
                    // gives ?$filter=Parkplatz/Typ+eq+'CP'. The reply arrives in onResponse.
                    webService.requestParkingSpaces(this,
                            map.getCameraPosition().target.latitude,
                            map.getCameraPosition().target.longitude,
                            searchRadiusKm,
                            filter.equals("ALL") ? "" : "?$filter=Parkplatz/Typ+eq+'" + filter + "'");
                }
            }
        }
	}

}
