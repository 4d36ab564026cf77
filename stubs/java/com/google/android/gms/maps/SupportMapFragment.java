// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A support fragment whose plain view carries a GoogleMap. */
public class SupportMapFragment extends Fragment {

    private static final String ARG_OPTIONS = "MapOptions";

    private final MapHolder holder = new MapHolder();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle args = new Bundle();
        // Kept as Serializable here, whereas the library's GoogleMapOptions is Parcelable and is
        // stored as such.
        args.putSerializable(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GoogleMapOptions options = getArguments() != null ? (GoogleMapOptions) getArguments().getSerializable(ARG_OPTIONS) : null;
        return holder.createView(new View(inflater.getContext()), options != null ? options : new GoogleMapOptions());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        holder.getMapAsync(callback);
    }
}
