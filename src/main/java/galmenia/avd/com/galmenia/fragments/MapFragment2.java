/*
 * Shows a fixed, non-interactive map centred on the device, with address and coordinate readouts,
 * up to three home-screen tiles and an emergency countdown overlay. Once getMapAsync delivers the
 * map, setupMap starts LocationHelper with this fragment as callback. onLocationServiceStarted
 * then turns on the my-location layer, onLocationUpdated stores each fix and moves the camera, and
 * onAddressFound fills the text views. The emergency button shows the overlay and posts pulseTask
 * and counterTask on one shared Handler, and reaching zero dials. shareLocation needs both a
 * stored fix and an address before it builds its text.
 */
package galmenia.avd.com.galmenia.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.homescreen.HomeScreenTiles;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.LocationHelper;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.utils.StatusBarHelper;

public class MapFragment2 extends Fragment implements
        LocationHelper.LocationCallback {
  private static final String TAG = MapFragment2.class.getSimpleName();
  /**
   * Set by onAddressFound from two address lines joined by ", ". shareLocation treats null or
   * empty as not ready.
   */
  String address;
  ImageView tile4;
  ImageView tile5;
  ImageView tile6;
  /**
   * Built in onAddressFound from the stored fix and reused as-is by shareLocation.
   */
  String coordinates;
  private TextView addressText;
  private TextView coordText;
  private TextView counter;
  private View rootView;

  private SupportMapFragment mapFragment;

  private RelativeLayout callLayout;
  private GoogleMap map;

  /**
   * Both runnables go through this one handler, so removeCallbacks on it is what stops the pulse
   * and the countdown.
   */
  private Handler handler = new Handler();

  /**
   * Replays the pulse animation on the overlay each second. showCallButton first posts it 200 ms
   * after its pulse_start animation.
   */
  private Runnable pulseTask = new Runnable() {
    @Override
    public void run() {
      Animation pulseAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
      callLayout.startAnimation(pulseAnimation);
      // Reposts itself every second until dialEmergency, the cancel tap or onPause removes it.
      handler.postDelayed(pulseTask, 1000);
    }
  };

  // Counts down once per second and places the emergency call when zero is reached.
  private Runnable counterTask = new Runnable() {
    @Override
    public void run() {
      // The remaining seconds live only in the counter text. Example with 3 configured: the ticks
      // at 1, 2 and 3 s show 2, 1 and 0, and the tick at 4 s dials, so the call comes about
      // countdownSeconds + 1 seconds after the overlay appears.
      int time = Integer.parseInt(counter.getText().toString());
      if (time == 0) {
        dialEmergency();
        // Returning without reposting ends the loop, and dialEmergency also removes any copy still
        // queued.
        return;
      }
      time--;
      String timeStr = String.valueOf(time);
      counter.setText(timeStr);
      handler.postDelayed(counterTask, 1000);
    }
  };

  /**
   * Called from onMapReady. The map is assigned before the location service starts because
   * updateCamera and enableMyLocation, reached from its callbacks, dereference it.
   */
  private void setupMap(GoogleMap map) {
    this.map = map;
    LocationHelper.getInstance().startLocationService(getActivity(), this);
    this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    this.map.getUiSettings().setMyLocationButtonEnabled(false);
  }

  private void initMap() {
    // With every gesture and control off, the map only moves when the camera is set from code.
    GoogleMapOptions mapOptions = new GoogleMapOptions()
            .compassEnabled(false)
            .mapType(GoogleMap.MAP_TYPE_NORMAL)
            .rotateGesturesEnabled(false)
            .scrollGesturesEnabled(false)
            .tiltGesturesEnabled(false)
            .zoomControlsEnabled(false)
            .zoomGesturesEnabled(false)
            .zoomControlsEnabled(false);

    // Reuses a map fragment already registered under "map", so re-creating this view does not add
    // a second one. onDestroyView() looks it up by the same tag.
    mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");

    if (mapFragment == null) {
      mapFragment = SupportMapFragment.newInstance(mapOptions);
      FragmentManager fragmentManager = getChildFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.add(R.id.map_fragment, mapFragment, "map");
      transaction.commit();
    }
    // Runs for both a newly added and a reused fragment, so setupMap runs again on each view
    // creation.
    mapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap map) {
        setupMap(map);
      }
    });

  }

  /**
   * Returns early until onLocationUpdated has stored a fix. Otherwise it centres on that fix at
   * zoom 12.
   */
  private void updateCamera() {
    if (location == null) {
      return;
    }
    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12f).build();
    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
  }

  /**
   * Last fix from onLocationUpdated. It is read by updateCamera, onAddressFound and shareLocation.
   */
  Location location;

  /**
   * Hides the overlay and removes both pending tasks before dialing, so no pulse or further tick
   * runs afterwards. ACTION_CALL places the call directly, which needs the CALL_PHONE permission;
   * without it ACTION_DIAL opens the dialer with the number.
   */
  private void dialEmergency() {
    callLayout.setVisibility(View.GONE);
    callLayout.clearAnimation();
    handler.removeCallbacks(counterTask);
    handler.removeCallbacks(pulseTask);
    String action = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
    startActivity(new Intent(action, Uri.parse("tel:" + "112")));
  }

  /**
   * All three tiles start invisible. Only config entries for page 0 with field 4, 5 or 6 bind and
   * show a tile. Other fields are skipped, and a later entry for the same field overwrites an
   * earlier one.
   */
  private void setupTiles() {
    tile4 = (ImageView) rootView.findViewById(R.id.homescreen_tile_4);
    tile4.setVisibility(View.INVISIBLE);
    tile5 = (ImageView) rootView.findViewById(R.id.homescreen_tile_5);
    tile5.setVisibility(View.INVISIBLE);
    tile6 = (ImageView) rootView.findViewById(R.id.homescreen_tile_6);
    tile6.setVisibility(View.INVISIBLE);

    for (AppConfig.HomescreenPage page : AppConfig.getInstance().homescreen.pages) {
      if (page.page == 0) {
        switch (page.field) {
          case 4:
            tile4.setImageDrawable(HomeScreenTiles.bindTile(tile4, page.functionCode, getActivity()));
            tile4.setVisibility(View.VISIBLE);
            break;
          case 5:
            tile5.setImageDrawable(HomeScreenTiles.bindTile(tile5, page.functionCode, getActivity()));
            tile5.setVisibility(View.VISIBLE);
            break;
          case 6:
            tile6.setImageDrawable(HomeScreenTiles.bindTile(tile6, page.functionCode, getActivity()));
            tile6.setVisibility(View.VISIBLE);
            break;
        }
      }
    }

  }


  public static MapFragment2 newInstance() {
    return new MapFragment2();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_map, container, false);
    ImageButton emergencyButton = (ImageButton) rootView.findViewById(R.id.buttonEmergency);
    ImageView emergencyImage = (ImageView) rootView.findViewById(R.id.imgEmergemcyFront);
    addressText = (TextView) rootView.findViewById(R.id.addressTextView);
    counter = (TextView) rootView.findViewById(R.id.counter);
    callLayout = (RelativeLayout) rootView.findViewById(R.id.viewCallAmb);
    coordText = (TextView) rootView.findViewById(R.id.coordTextView);
    emergencyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCallButton();
      }
    });

    // brand.backgroundColor is stored without the leading '#', so "FF8800" becomes "#FF8800". A value
    // parseColor cannot read throws IllegalArgumentException.
    StatusBarHelper.setStatusBarColor(getActivity(), getResources(), rootView.findViewById(R.id.statusBarBackground), Color.parseColor("#"+ AppConfig.getInstance().brand.backgroundColor));
    emergencyButton.setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
    // Sets the starting value that counterTask later parses.
    counter.setText(String.valueOf(AppConfig.getInstance().sos.countdownSeconds));

    // Tapping the overlay cancels: it stops both tasks, resets the counter for the next run and
    // hides the overlay, which also keeps onResume from restarting it.
    callLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callLayout.clearAnimation();
        counter.setText(String.valueOf(AppConfig.getInstance().sos.countdownSeconds));
        handler.removeCallbacks(pulseTask);
        handler.removeCallbacks(counterTask);
        callLayout.setVisibility(View.GONE);
      }
    });

    // Must come before the darkForeground check below, which uses the tile4 to tile6 views that
    // setupTiles assigns.
    setupTiles();

    if (AppConfig.getInstance().brand.darkForeground) {
      tile4.setColorFilter(Color.BLACK);
      tile5.setColorFilter(Color.BLACK);
      tile6.setColorFilter(Color.BLACK);
    }

    initMap();

    callLayout.setBackgroundColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));

    if (AppConfig.getInstance().brand.darkForeground) {
      emergencyImage.setColorFilter(Color.BLACK);
      addressText.setTextColor(Color.BLACK);
      coordText.setTextColor(Color.BLACK);
      ((TextView)rootView.findViewById(R.id.tapToCancle)).setTextColor(Color.BLACK);
      ((TextView)rootView.findViewById(R.id.callAmb)).setTextColor(Color.BLACK);
      counter.setTextColor(Color.BLACK);
    } else {
      emergencyImage.setColorFilter(Color.WHITE);
      addressText.setTextColor(Color.WHITE);
      coordText.setTextColor(Color.WHITE);
      ((TextView)rootView.findViewById(R.id.tapToCancle)).setTextColor(Color.WHITE);
      ((TextView)rootView.findViewById(R.id.callAmb)).setTextColor(Color.WHITE);
      counter.setTextColor(Color.WHITE);
    }

    return rootView;
  }

  @Override
  public void onLocationUpdated(Location location) {
    // Stores the fix first so that updateCamera, and later onAddressFound and shareLocation, see
    // it.
    this.location = location;
    updateCamera();
  }

  @Override
  public void onAddressFound(final LocationHelper.AddressInformation address) {
    // An address can arrive after the fragment is detached; with no activity there is nothing to
    // post to.
    if (getActivity() == null) {
      return;
    }

    // The inner runnables queue each text update behind this one on the UI thread, after the field
    // they display has been set.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MapFragment2.this.address = address.getAddressLine() + ", " + address.getAddressLine2();
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            addressText.setText(MapFragment2.this.address);
          }
        });
        // Uses the stored fix, not the address. Example: latitude 48.2, longitude 16.37 and
        // accuracy 12.0 give "N: 48.2 | O: 16.37 | ± 12.0m".
        coordinates = "N: " + location.getLatitude() + " | " + "O: " + location.getLongitude() + " | "  + "\u00b1 " + location.getAccuracy() + "m";
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            coordText.setText(coordinates);
          }
        });
      }
    });


  }

  /**
   * Permission refusals, a disabled GPS and a missing location only leave the map without a fix;
   * these callbacks change nothing here.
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

  @Override
  public void onLocationUnavailable() {

  }

  /**
   * The my-location layer is enabled only after LocationHelper reports that its service has
   * started.
   */
  @Override
  public void onLocationServiceStarted() {
    enableMyLocation();
  }

  @SuppressWarnings("MissingPermission")
  public void enableMyLocation() {
    if (getActivity() == null) {
      return ;
    }
    // Either fine or coarse permission is enough. With neither, the layer stays off and the camera
    // is not moved here.
    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
            .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
            .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      return;
    }


    map.setMyLocationEnabled(true);
    // The last known location can be null before a first fix. In that case the camera waits for
    // onLocationUpdated.
    Location lastLocation = LocationHelper.getInstance().getLastLocation();
    if (lastLocation != null) {
      LatLng latlng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 13));
      // If a fix is already stored, this re-centres on it at zoom 12, replacing the zoom-13 move
      // just made.
      updateCamera();
    }
  }

  // Leaving the screen holds a running countdown; coming back goes on with it.
  @Override
  public void onPause() {
    handler.removeCallbacks(pulseTask);
    handler.removeCallbacks(counterTask);
    super.onPause();
  }

  /**
   * The overlay's visibility is the only record that a countdown was running. The counter text
   * keeps the remaining seconds, so ticking resumes from there.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (callLayout.getVisibility() == View.VISIBLE) {
      handler.postDelayed(pulseTask, 200);
      handler.postDelayed(counterTask, 1000);
    }
  }

  /**
   * Removes the child map fragment that initMap registered under "map". commitAllowingStateLoss
   * lets this run even after the host has saved its state.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    FragmentManager fm = getChildFragmentManager();
    Fragment xmlFragment = fm.findFragmentByTag("map");
    FragmentTransaction ft = fm.beginTransaction();
    ft.remove(xmlFragment);
    ft.commitAllowingStateLoss();
  }

  /**
   * Resets the counter to the configured seconds on every call. The first pulse comes at 200 ms
   * and the first tick at 1 s.
   */
  public void showCallButton() {
    callLayout.setVisibility(View.VISIBLE);
    counter.setText(String.valueOf(AppConfig.getInstance().sos.countdownSeconds));
    Animation pulseStart = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_start);
    callLayout.startAnimation(pulseStart);
    handler.postDelayed(pulseTask, 200);
    handler.postDelayed(counterTask, 1000);
  }

  /**
   * With no fix or no address yet, shows a dialog whose OK button only dismisses it, and shares
   * nothing.
   */
  public void shareLocation() {
    if (location == null || address == null || address.isEmpty()) {
      final ConfirmDialog dialog = new ConfirmDialog(getActivity(), getResources().getString(R.string.POPUP_FREEUSE_WARNING_TITLE), getResources().getString(R.string.POPUP_COORDINATE_NOT_AVAILABLE), null,
              getResources().getString(R.string.POPUP_BUTTON_OK));
      dialog.setYesListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      });
      dialog.show();
      return;
    }
    // The text joins localized labels with the address, the coordinate line and a map query link
    // ending in latitude,longitude, for example 48.2,16.37.
    String shareBody = "";
    shareBody += getActivity().getString(R.string.ich_bin_an_dieser_adresse);
    shareBody += address;
    shareBody += getActivity().getString(R.string.koordinaten_sind);
    shareBody += coordinates;
    shareBody += getActivity().getString(R.string.position_bei_gmaps);
    shareBody += "http://maps.google.com?q=";
    shareBody += location.getLatitude();
    shareBody += ",";
    shareBody += location.getLongitude();
    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
    startActivity(Intent.createChooser(sharingIntent, getActivity().getString(R.string.senden_mit)));
  }

  /**
   * Skips stopping when neither location permission is granted. Any exception thrown inside is
   * logged rather than passed to the caller.
   */
  public void stopLocationUpdates() {
    try {
      if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager
              .PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission
              .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return;
      }
      if (getActivity() != null) {
        LocationHelper.getInstance().stopService();
      }
    } catch (Exception e) {
      Logger.logErrorWithException(TAG, "Error checking for permission", e);
    }
  }

  /**
   * Registers this fragment again as the callback. Without an activity it does nothing.
   */
  public void startLocationUpdates() {
    if (getActivity() != null) {
      LocationHelper.getInstance().startLocationService(getActivity(), this);
    }
  }
}
