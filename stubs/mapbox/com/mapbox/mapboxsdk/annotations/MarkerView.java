// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.annotations;

public class MarkerView extends Marker {
    MarkerView() {
        super(null, null);
    }
}
