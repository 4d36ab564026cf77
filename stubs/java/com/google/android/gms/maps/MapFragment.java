// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A framework fragment whose plain view carries a GoogleMap. */
public class MapFragment extends Fragment {

    private final MapHolder holder = new MapHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Always builds the map with default options, unlike the library's MapFragment, which also
        // takes options given to newInstance.
        return holder.createView(new View(inflater.getContext()), new GoogleMapOptions());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
