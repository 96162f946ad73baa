// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

/**
 * The device's location engine, handing on to android.location.LocationManager: activate()
 * registers for GPS and network updates as far as the permissions allow and tells the listeners
 * onConnected(); each update reaches them through onLocationChanged().
 */
public class LocationSource extends LocationEngine implements LocationListener {
    private static LocationSource instance;
    private final Context context;
    private final LocationManager locationManager;

    private LocationSource(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One engine per application context. */
    public static synchronized LocationEngine getLocationEngine(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LocationSource(context.getApplicationContext());
        return instance;
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void activate() {
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : locationManager.getAllProviders())
            if ((provider.equals(LocationManager.GPS_PROVIDER) && fine) || (provider.equals(LocationManager.NETWORK_PROVIDER) && coarse))
                locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        for (LocationEngineListener listener : locationListeners)
            listener.onConnected();
    }

    /** The newest last-known fix of the GPS and network providers, or null. */
    @Override
    @SuppressWarnings("MissingPermission")
    public Location getLastLocation() {
        Location best = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = locationManager.getAllProviders().contains(provider) ? locationManager.getLastKnownLocation(provider) : null;
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    @Override
    public void onLocationChanged(Location location) {
        for (LocationEngineListener listener : locationListeners)
            listener.onLocationChanged(location);
    }
}
