// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; it lives in its map's marker list until removed. */
public final class Marker {

    private final List<Marker> markersOfMap;
    private final LatLng position;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which adds it to the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> markersOfMap) {
        this.markersOfMap = markersOfMap;
        // Only the position is kept from the options, unlike the library's Marker, which also
        // gives title and snippet and has setters.
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        markersOfMap.remove(this);
    }

    /** At most one info window is open on a map. */
    public void showInfoWindow() {
        for (Marker marker : markersOfMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
