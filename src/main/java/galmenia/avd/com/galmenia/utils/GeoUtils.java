/*
 * Static helpers for distances on the Earth's surface and for map bounds. The distance methods all
 * go through haversineDistanceKm, which returns kilometres rounded to one decimal. boundsAround
 * instead measures with Location.distanceBetween and searches numerically for the degree offsets
 * that match a requested size, then wraps the four edge points in a LatLngBounds.
 */
package galmenia.avd.com.galmenia.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.DecimalFormat;

public class GeoUtils {

    /**
     * Gives the side of a square from its diagonal as sqrt(d²/2); a diagonal of 10 gives about
     * 7.07.
     */
    public static double sideFromDiagonal(double diagonal){
        return Math.sqrt(Math.pow(diagonal,2) / 2);
    }


	public static double distanceKm(double lat1, double lng1, double lat2, double lng2)
	{
		// The result is rounded to 0.1 km, so points less than about 50 m apart come back as 0.0.
		return haversineDistanceKm(lat2, lng2, lat1, lng1);
	}

    public static double distanceToLocation(Location loc, double latitude, double longitude){
        return haversineDistanceKm(latitude,longitude,loc.getLatitude(),loc.getLongitude());
    }


    /**
     * Width and height are full extents, halved here so each side of coords gets half; a 1000 m
     * width places points 500 m east and west.
     */
    public static LatLngBounds boundsAround(LatLng coords, float radiusHeightInMeters, float radiusWidthInMeters){
        radiusHeightInMeters=radiusHeightInMeters/2;
        radiusWidthInMeters=radiusWidthInMeters/2;


        LatLngBounds.Builder builder = LatLngBounds.builder();


        // The offset starts at 1 degree and doubles until the measured distance overshoots, then
        // moves back or forward by half the last step. The loop stops once the last measured
        // distance is within 1% of the target. For a 500 m target, 1 degree already overshoots, so
        // the offset halves repeatedly toward roughly 0.0045 degrees before settling.
        double dist = 1; // offset in degrees
        double prevDist = 0;
        float[] results = new float[1];
        float distToReach = radiusWidthInMeters;
        boolean increase=false;
        do {
            android.location.Location.distanceBetween(coords.latitude, coords.longitude, coords.latitude, coords.longitude+dist, results);

            if (results[0]-distToReach < 0){
                double next;
                if(!increase){
                    next=dist*2; // double the distance if necessary
                }else{
                    next=dist+(dist-prevDist)/2;// step forward by half of the last step
                }
                prevDist=dist;
                dist=next;
            } else {
                increase=true;
                dist-=(dist-prevDist)/2;// step back by half of the last step
            }
        } while(Math.abs(results[0] - distToReach) > distToReach * 0.01f); // 0.01 = error tolerance
        builder.include(new LatLng(coords.latitude, coords.longitude + dist));
        // Only the east offset is searched; the west point reuses it because the east-west
        // distance is symmetric about coords at a fixed latitude.
        builder.include(new LatLng(coords.latitude, coords.longitude - dist));

        // North and south each get their own search against the height target, using the same step
        // rules as the east search.
        dist = 1; // offset in degrees
        // reset variables for the usage in the North
        prevDist = 0;
        increase=false;
        distToReach = radiusHeightInMeters;
        do {
            android.location.Location.distanceBetween(coords.latitude, coords.longitude, coords.latitude + dist, coords.longitude, results);
            if (results[0]-distToReach < 0){
                double next;
                if(!increase){
                    next=dist*2; // double the distance if necessary
                }else{
                    next=dist+(dist-prevDist)/2;// step forward by half of the last step
                }
                prevDist=dist;
                dist=next;
            } else {
                increase=true;
                dist-=(dist-prevDist)/2;// step back by half of the last step
            }
        } while(Math.abs(results[0] - distToReach) > distToReach * 0.01f);
        builder.include(new LatLng(coords.latitude + dist, coords.longitude));

        dist = 1; // offset in degrees
        // reset variables for the usage in the South
        prevDist = 0;
        increase=false;
        distToReach = radiusHeightInMeters;
        do {
            android.location.Location.distanceBetween(coords.latitude, coords.longitude, coords.latitude-dist, coords.longitude, results);
            if (results[0]-distToReach < 0){
                double next;
                if(!increase){
                    next=dist*2; // double the distance if necessary
                }else{
                    next=dist+(dist-prevDist)/2;// step forward by half of the last step
                }
                prevDist=dist;
                dist=next;
            } else {
                increase=true;
                dist-=(dist-prevDist)/2;// step back by half of the last step
            }
        } while(Math.abs(results[0] - distToReach) > distToReach * 0.01f);
        builder.include(new LatLng(coords.latitude - dist, coords.longitude));

        return builder.build();
    }


	private static double toRadians(double deg) {
		return (deg * Math.PI / 180);
	}

	private static double haversineDistanceKm(double lat1, double lon1, double lat2, double lon2) {
		double theta = lon1 - lon2;
		double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
		dist = Math.acos(dist);
		dist = toDegrees(dist);

		// dist is the central angle in degrees; 60 × 1.1515 turns it into statute miles and
		// 1.609344 into kilometres, so one degree gives about 111.19 km, returned as 111.2.
		dist = dist * 60 * 1.1515 * 1.609344;//in Meilen zu km umrechnen

		DecimalFormat df=new DecimalFormat("#.0"); //nur eine Nachkommastelle
		String d = df.format(dist);
		// DecimalFormat follows the default locale, which may use a comma separator; swapping it
		// for a dot keeps Double.valueOf from throwing NumberFormatException.
		if(d.contains(",")){
			d=d.replace(",",".");
		}
		return Double.valueOf(d);
	}

	private static double toDegrees(double rad) {
		return (rad * 180 / Math.PI);
	}
}
