package com.peldelia.android.lost.a;

import com.mapzen.android.lost.api.FusedLocationProviderApi;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.api.SettingsApi;
import com.mapzen.android.lost.internal.PendingIntentIdGenerator;
import com.mapzen.android.lost.internal.SettingsApiImpl;

/**
 * Factory that provides implementations of the various Lost interfaces.
 */
public class j {
    public final static FusedLocationProviderApi a;
    public final static GeofencingApi b;
    public final static SettingsApi c;

    static {
        a = new com.mapzen.android.lost.internal.FusedLocationProviderApiImpl(
                new com.mapzen.android.lost.internal.FusedLocationServiceConnectionManager());
        b = new com.mapzen.android.lost.internal.GeofencingApiImpl(
                new com.mapzen.android.lost.internal.GeofencingServiceIntentFactory(),
                new com.mapzen.android.lost.internal.DwellServiceIntentFactory(), new PendingIntentIdGenerator());
        c = new SettingsApiImpl();
    }
}
