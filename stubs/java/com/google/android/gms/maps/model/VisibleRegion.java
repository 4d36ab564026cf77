// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps.model;

/** The part of the earth the map view shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    /**
     * Only the bounds are held, unlike the library's VisibleRegion, which also gives the four
     * corner points nearLeft, nearRight, farLeft and farRight.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
