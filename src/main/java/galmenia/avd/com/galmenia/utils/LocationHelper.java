/*
 * Tracks the device location for one activity at a time and reports positions and street addresses
 * through a LocationCallback. startLocationService stores the activity and callback, checks
 * runtime permissions, and registers one shared listener with the network and GPS providers. When
 * permission is missing, it requests it and expects the activity to route the answer to
 * handlePermissionResult, which restarts the service once permission is granted. Each incoming
 * location must pass isBetterLocation before it replaces lastLocation and triggers a
 * reverse-geocoding thread. stopService unregisters the listener, while the shared instance keeps
 * lastLocation, callback and activity.
 */
package galmenia.avd.com.galmenia.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Main helper class to call from the activity to start the location manager.
 */
public class LocationHelper {

	private final static String TAG = "LocationHelper";
	/**
	 * This is the shared instance; the public constructor still allows separate instances, each
	 * with its own state.
	 */
	private final static LocationHelper INSTANCE = new LocationHelper();

	// minimum distance between location updates in meters
	private final long minDistance = 10;
	// minimum update interval
	private final long updateIntervalMs = 5000;

	// minimum interval between measurements to use a newer location
	private final long maxLocationAgeMs = 1000 * 60 * 2;

	// cached system service to get and query location updates
	private LocationManager locationManager = null;

	// check if network or gps are enabled
	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;

	// track the users permission handling
	private boolean permissionRequested = false;

	// class callback to inform about location and address updates
	private LocationCallback callback;

	// cached location and activity to make geocoder work and calculate location time
	private Location lastLocation;
	/**
	 * It is set on every startLocationService call that gets past the pending-request check, and
	 * the Geocoder keeps whichever activity it saw on first use.
	 */
	private Activity activity;

	// cache to request geocoded location
	private Geocoder geocoder;

	/**
	 * Singleton access to the shared instance.
	 *
	 * @return the singleton instance
	 */
	public static LocationHelper getInstance() {
		return INSTANCE;
	}

	public LocationHelper() {
	}

	/**
	 * Ensure that the following permissions are given to get the device's coarse and fine location:
	 *
	 * - ACCESS_COARSE_LOCATION
	 * - ACCESS_FINE_LOCATION
	 *
	 * if no, asks for them
	 */
	private boolean ensurePermissions(Activity activity) {

		// in lower API level, we don't need to check
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// check permissions
			final int accessCoarseLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
			final int accessFineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);

			// if permission is not given yet, request them
			if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED || accessFineLocation != PackageManager.PERMISSION_GRANTED) {
				// Both permissions are requested together whenever either is missing; request code
				// 100 is what handlePermissionResult matches.
				android.support.v4.app.ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
				// Marks a pending request so the next startLocationService call returns early
				// instead of asking again.
				this.permissionRequested = true;
				return false;
			}
		}
		return true;
	}

	/**
	 * Location listener to handle position changes and location service changes.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Locations that do not beat lastLocation are dropped. A better location is stored
			// even while no callback is set, but nothing is reported then.
			if (location != null && isBetterLocation(location, lastLocation)) {
				lastLocation = location;
				Logger.logInfo(TAG, "onLocationChanged: better location found: " + location.toString());
				if (callback != null) {
					callback.onLocationUpdated(location);
					// Each accepted location starts a new geocoding thread.
					fetchAddress();
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.logInfo(TAG, "onProviderEnabled: provider was enabled: " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.logInfo(TAG, "onProviderDisabled: provider was disabled: " + provider);
		}
	};

	/**
	 * Helper to determine if the new Location is a better indicator. To check for reliability this methods compares
	 * the given Location to the previously retrieved one.
	 *
	 * @param location			the new location to check
	 * @param prevLocation		the previous location to compare to location
	 * @return is the new location more reliable
	 */
	private boolean isBetterLocation(Location location, Location prevLocation) {


		// always use a new location value if there's nothing to check against
		if (prevLocation == null) {
			return true;
		}

		// check whether the current location is newer or older
		long timeDifference = location.getTime() - prevLocation.getTime();
		boolean newer = timeDifference > 0;
		// maxLocationAgeMs is 120000 ms, so a fix more than two minutes newer always wins and one
		// more than two minutes older always loses, whatever their accuracy.
		boolean significantlyNewer = timeDifference > maxLocationAgeMs;
		boolean significantlyOlder = timeDifference < -maxLocationAgeMs;

		 // if it's much newer, use it
		if (significantlyNewer) {
			return true;
		}
		// if it's really old, reject it!
		else if (significantlyOlder) {
			return false;
		}

		// check if accuracy has changed significantly
		int accuracyDiff = (int) (location.getAccuracy() - prevLocation.getAccuracy());
		boolean moreAccurate = accuracyDiff < 0;
		boolean worseAccuracy = accuracyDiff > 0;
		boolean significantlyWorseAccuracy = accuracyDiff > 200;

		// check if the provider has changed. Consider the same when both providers are null
		boolean isFromSameProvider = isSameProvider(location.getProvider(), prevLocation.getProvider());

		// based on all checks, only use the value with the newest time and better accuracy
		if (moreAccurate) {
			return true;
		} else if (newer && !worseAccuracy) {
			return true;
		} else if (newer && !significantlyWorseAccuracy && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Helper to determine if string representation is the same
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Get stored or initialise help class to retrieve street address from location
	 */
	private Geocoder getGeocoder() {
		if(geocoder == null) {
			// It is built once, with the activity stored at the time of first use, and that first
			// use can happen on a geocoding thread.
			geocoder = new Geocoder(activity, Locale.getDefault());
		}
		return geocoder;
	}

	/**
	 * Fetch the address on a different thread.
	 */
	private void fetchAddress() {
		Logger.logInfo(TAG, "getAddress: fetching address information for location: " + lastLocation);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// lastLocation is read when the thread runs, so a newer location accepted in
					// between is the one geocoded; at most one address is requested.
					List<Address> addresses = getGeocoder().getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
					if (!addresses.isEmpty()) {
						Address address = addresses.get(0);
						final String adressLine = address.getAddressLine(0);
						// getAddressLine returns null when the address has fewer lines, so this
						// second line may be null.
						final String adressLine2 = address.getAddressLine(1);
						final AddressInformation addressInformation = new AddressInformation(adressLine, adressLine2);
						Logger.logInfo(TAG, "getAddress: address found: " + addressInformation);
						// This runs on the background thread, not the main thread, so UI updates
						// made in the callback need to be posted.
						callback.onAddressFound(addressInformation);
					}
				} catch (IOException e) {
					Logger.logErrorWithException(TAG, "getAddress: failed getting geocoder location", e);
				}
			}
		});
		thread.start();
	}

	/**
	 * Call to handle the user's permission response for better location reporting.
	 *
	 * Call this from your Activity's onRequestPermissionResult.
	 */
	@TargetApi(23)
	public void handlePermissionResult(Activity activity, int requestCode, int grantResults[]) {
		// The callback is set by an earlier startLocationService call before it asks for
		// permission; without that call there is nothing to notify.
		if (this.callback == null) {
			Logger.logWarning(TAG, "handleRequestPermissionResult: Consider calling 'startLocationService' first and provide a LocationServiceHelperInterface.");
			return;
		}
		switch (requestCode) {
		case 100:
			// If request is cancelled, the result arrays are empty.
			boolean permissionsGranted = grantResults.length == 2 //
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED //
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED;
			if (permissionsGranted) {
				Logger.logInfo(TAG, "handleRequestPermissionResult: permissions granted");
				this.permissionRequested = false;
				// permissionRequested is cleared first so this restart gets past the early return.
				startLocationService(activity, this.callback);
			} else {
				// permission can still show up in future
				boolean showRational1 = activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
				boolean showRational2 = activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
				// The denial is treated as temporary only when the system would still show a
				// rationale for both permissions; if either returns false, it is reported as
				// permanent.
				if(showRational1 && showRational2) {
					Logger.logInfo(TAG, "handleRequestPermissionResult: permissions denied");
					this.callback.onPermissionDenied();
				}
				// permission will never show up again, notify the user
				else {
					Logger.logInfo(TAG, "handleRequestPermissionResult: permissions denied with flag checked");
					this.callback.onPermissionDeniedPermanently();
				}
			}
			break;
		}
	}

	public void startLocationService(Activity activity, LocationCallback callback) {
		Logger.logInfo(TAG, "startLocationService: Starting service");
		Logger.logWarning(TAG, "startLocationService: Don't forget to call 'stopService' in the activity's onPause");


		// A call made while a request is pending only clears the flag and returns, without storing
		// the new activity or callback.
		if(permissionRequested) {
			Logger.logInfo(TAG, "startLocationService: asked for permission");
			this.permissionRequested = false;
			return;
		}

		// These are stored before the permission check so handlePermissionResult and the geocoder
		// can use them after the asynchronous permission answer.
		this.callback = callback;
		this.activity = activity;

		boolean permissionEnsured = ensurePermissions(activity);

		if (!permissionEnsured) {
			Logger.logWarning(TAG, "startLocationService: No permissions to receive location. " +
					"Handle in activity's onRequestPermissionResult and call handleRequestPermissionResult");
			return;
		}

		// notify caller that the service started
		this.callback.onLocationServiceStarted();

		// System service to query location updates
		if (locationManager == null) {
			// The manager is created once and reused. Provider availability is read only here, so
			// later provider changes show up only after stopService clears the manager.
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			Logger.logInfo(TAG, "startLocationService: network enabled: " + networkEnabled);
			Logger.logInfo(TAG, "startLocationService: gps enabled: " + gpsEnabled);
		}

		// stop the service completely if neither network nor gps are available
		if (!gpsEnabled && !networkEnabled) {
			Logger.logInfo(TAG, "startLocationService: network and gps service are disabled. No Location can be determined.");
			// onLocationServiceStarted has already been sent by this point, so callers may see it
			// followed by onLocationUnavailable.
			callback.onLocationUnavailable();
			return;
		}

		// if gps is not enabled, notify the activity
		if (!gpsEnabled) {
			Logger.logInfo(TAG, "startLocationService: gps is disabled. Notify user.");
			callback.onGpsDisabled();
		}

		// network is quick and inaccurate
		if (networkEnabled) {
			Logger.logInfo(TAG, "startLocationService: starting network location updates");
			// throttle location updates
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervalMs, minDistance, locationListener);
			// get quick way to get the last memorized location from the network
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The cached network fix only seeds lastLocation; it is reported at the end along with
			// any GPS fix.
			if (networkLocation != null && isBetterLocation(networkLocation, lastLocation)) {
				lastLocation = networkLocation;
			}
		}

		// gps is slow and more accurate
		if (gpsEnabled) {
			Logger.logInfo(TAG, "startLocationService: starting gps location updates");
			// explicitly request a single location update
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListener, null);
			// throttle location updates
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervalMs, minDistance, locationListener);
			// get quick way to get the last memorized location from gps
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// This runs after the network seed, so a cached GPS fix replaces it only if
			// isBetterLocation prefers it.
			if (gpsLocation != null && isBetterLocation(gpsLocation, lastLocation)) {
				lastLocation = gpsLocation;
			}
		}

		// fetch the location results if any previous is known
		// this also fetches the location address
		if (lastLocation != null) {
			// lastLocation survives stopService, so a restart reports the previous fix at once,
			// even if no provider has a newer one.
			this.callback.onLocationUpdated(lastLocation);
			fetchAddress();
		}
	}

	public void stopService() {
		if (locationManager != null) {
			Logger.logInfo(TAG, "stopService: Stopping service");
			// One listener serves both providers, so this single call ends network and GPS
			// updates; callback, activity and lastLocation are kept.
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	public Location getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Interface to notify the caller about location and address updates.
	 */
	public interface LocationCallback {
		/**
		 * Sent after permissions are confirmed but before providers are checked.
		 */
		void onLocationServiceStarted();
		void onLocationUpdated(Location location);
		/**
		 * Invoked from the geocoding worker thread.
		 */
		void onAddressFound(AddressInformation addressInformation);
		void onGpsDisabled();
		void onLocationUnavailable();
		void onPermissionDenied();
		void onPermissionDeniedPermanently();
	}

	/**
	 * Address information wrapper.
	 */
	public class AddressInformation {

		/**
		 * Either line may be null when the geocoder returned fewer lines.
		 */
		String adressLine;
		String adressLine2;

		/**
		 * Only code in this package can create instances; as a non-static inner class, each
		 * instance holds a reference to its LocationHelper.
		 */
		AddressInformation(String adressLine, String adressLine2) {
			this.adressLine = adressLine;
			this.adressLine2 = adressLine2;
		}

		public String getAddressLine() {
			return adressLine;
		}

		public String getAddressLine2() {
			return adressLine2;
		}

		@Override
		public String toString() {
			return "AddressInformation{" +
					"adressLine='" + adressLine + '\'' +
					", adressLine2='" + adressLine2 + '\'' +
					'}';
		}
	}
}
