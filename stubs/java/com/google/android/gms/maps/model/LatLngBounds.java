// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle; when southwest.longitude > northeast.longitude it crosses the 180th meridian. */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // Nothing is checked here, unlike the library, which throws when the southwest latitude is
        // above the northeast one.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    private static boolean containsLongitude(double west, double east, double longitude) {
        return west <= east ? (west <= longitude && longitude <= east) : (west <= longitude || longitude <= east);
    }

    /** Grows the smallest bounds around the included points. */
    public static final class Builder {

        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double longitude = point.longitude;
            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(west, east, longitude)) {
                // Extends to the side that needs the shorter stretch.
                double westward = ((west - longitude) % 360.0 + 360.0) % 360.0;
                double eastward = ((longitude - east) % 360.0 + 360.0) % 360.0;
                if (westward < eastward) {
                    west = longitude;
                } else {
                    east = longitude;
                }
            }
            return this;
        }

        public LatLngBounds build() {
            // With no point included this gives south 90, north -90 and NaN longitudes, unlike the
            // library's build(), which throws.
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
