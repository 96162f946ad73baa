// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    // As in Mapbox, the options keep one MarkerView and getMarker() returns it with the options applied.
    private final MarkerView marker = new MarkerView();
    private LatLng position;

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The stand-in shows no info window text. */
    public MarkerViewOptions snippet(String snippet) {
        return this;
    }

    public MarkerView getMarker() {
        marker.setPosition(position);
        return marker;
    }
}
