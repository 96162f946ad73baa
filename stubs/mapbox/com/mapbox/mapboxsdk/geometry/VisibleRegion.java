// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.geometry;

public class VisibleRegion {
    public final LatLng nearRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearRight, LatLngBounds latLngBounds) {
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
