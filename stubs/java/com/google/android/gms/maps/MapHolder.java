// Stand-in for Google Maps (Play services) so the project's code runs under Robolectric.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The map of a map fragment: getMapAsync hands it over once the fragment's view exists. */
final class MapHolder {

    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    View createView(View view, GoogleMapOptions options) {
        map = new GoogleMap(view, options);
        for (OnMapReadyCallback callback : waiting) {
            handOver(callback);
        }
        waiting.clear();
        return view;
    }

    /** The callback runs on the main thread, after the current message. */
    void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            handOver(callback);
        }
    }

    private void handOver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }
}
