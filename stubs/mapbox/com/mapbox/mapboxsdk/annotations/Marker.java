// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker {
    private long id = -1;
    private MapboxMap mapboxMap;
    private LatLng position;
    private Icon icon;

    Marker(LatLng position, Icon icon) {
        this.position = position;
        this.icon = icon;
    }

    /** Set by MapboxMap when the marker is added. */
    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** Set by MapboxMap when the marker is added. */
    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    private void update() {
        if (mapboxMap != null)
            mapboxMap.updateMarker(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        update();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        update();
    }

    /** The stand-in shows no info window text. */
    public void setTitle(String title) {
    }
}
