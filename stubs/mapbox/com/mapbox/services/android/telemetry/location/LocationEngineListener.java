// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.services.android.telemetry.location;

import android.location.Location;

public interface LocationEngineListener {
    void onConnected();

    void onLocationChanged(Location location);
}
