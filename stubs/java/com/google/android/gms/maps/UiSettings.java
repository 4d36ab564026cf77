// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps;

/** The map's controls and gestures; the stand-in's view acts on scroll gestures (dragging moves the camera). */
public final class UiSettings {

    boolean zoomControlsEnabled;
    boolean myLocationButtonEnabled = true;
    boolean compassEnabled;
    boolean scrollGesturesEnabled;
    boolean zoomGesturesEnabled;
    boolean tiltGesturesEnabled;
    boolean rotateGesturesEnabled;

    UiSettings(GoogleMapOptions options) {
        zoomControlsEnabled = options.zoomControlsEnabled;
        compassEnabled = options.compassEnabled;
        scrollGesturesEnabled = options.scrollGesturesEnabled;
        zoomGesturesEnabled = options.zoomGesturesEnabled;
        tiltGesturesEnabled = options.tiltGesturesEnabled;
        rotateGesturesEnabled = options.rotateGesturesEnabled;
    }

    /**
     * Only three setters and no getters exist here, unlike the library's UiSettings, which also
     * sets and reads the compass and every gesture.
     */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
