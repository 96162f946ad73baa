// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.maps.widgets;

/** The stand-in draws no location dot, so its colours are not kept. */
public class MyLocationViewSettings {
    public void setForegroundTintColor(int color) {
    }

    public void setBackgroundTintColor(int color) {
    }
}
