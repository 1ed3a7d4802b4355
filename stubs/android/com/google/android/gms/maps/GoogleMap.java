// Stand-in for the Maps SDK's GoogleMap (a renderer, not served by any registry): it draws no
// map; it keeps its markers and camera and lists them in the fragment's text view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraUpdate camera;
    private final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
    }

    /**
     * This returns nothing, unlike the real map, which returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void clear() {
        markers.clear();
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    private void show() {
        view.setText("Map " + (camera != null ? camera : "") + "\n" + markers);
    }
}
