// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.maps.widgets;

public class MyLocationViewSettings {
    private int foregroundTintColor;
    private int backgroundTintColor;

    public void setForegroundTintColor(int color) {
        foregroundTintColor = color;
    }

    public void setBackgroundTintColor(int color) {
        backgroundTintColor = color;
    }
}
