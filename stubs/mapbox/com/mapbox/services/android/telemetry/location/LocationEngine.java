// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.services.android.telemetry.location;

import android.location.Location;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LocationEngine {
    protected final List<LocationEngineListener> locationListeners = new CopyOnWriteArrayList<>();

    public abstract void activate();

    public abstract Location getLastLocation();

    public boolean addLocationEngineListener(LocationEngineListener listener) {
        return !locationListeners.contains(listener) && locationListeners.add(listener);
    }

    public boolean removeLocationEngineListener(LocationEngineListener listener) {
        return locationListeners.remove(listener);
    }
}
