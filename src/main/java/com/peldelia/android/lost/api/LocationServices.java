/*
 * Holds one instance of each location interface, built once in the static initializer when the
 * class is first loaded, so every caller reading a field gets that same object for the life of the
 * process.
 */
package com.peldelia.android.lost.api;

import com.mapzen.android.lost.api.FusedLocationProviderApi;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.api.SettingsApi;
import com.mapzen.android.lost.internal.DwellServiceIntentFactory;
import com.mapzen.android.lost.internal.FusedLocationProviderApiImpl;
import com.mapzen.android.lost.internal.FusedLocationServiceConnectionManager;
import com.mapzen.android.lost.internal.GeofencingApiImpl;
import com.mapzen.android.lost.internal.GeofencingServiceIntentFactory;
import com.mapzen.android.lost.internal.PendingIntentIdGenerator;
import com.mapzen.android.lost.internal.SettingsApiImpl;

/**
 * Factory that provides implementations of the various Lost interfaces.
 */
public class LocationServices {
    public final static FusedLocationProviderApi FusedLocationApi;
    public final static GeofencingApi GeofencingApi;
    public final static SettingsApi SettingsApi;

    static {
        FusedLocationApi = new FusedLocationProviderApiImpl(
                new FusedLocationServiceConnectionManager());
        // The geofencing instance is built from two intent factories and an id generator, and it
        // shares no object with the fused location instance built above.
        GeofencingApi = new GeofencingApiImpl(
                new GeofencingServiceIntentFactory(),
                new DwellServiceIntentFactory(), new PendingIntentIdGenerator());
        SettingsApi = new SettingsApiImpl();
    }
}
