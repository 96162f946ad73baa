package com.peldelia.android.lost.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.mapzen.android.lost.api.Geofence;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.internal.ParcelableGeofence;

import java.util.ArrayList;

/**
 * Checks an intent describing a geofence transition against its registered geofence and, if the
 * transition matches, sends the geofence's pending intent with the transition details.
 */
public class d {
    /**
     * Two fields share the name pattern; c holds the store and b the location source used for the
     * triggering location.
     */
    private Context a;
    private com.mapzen.android.lost.internal.GeofencingApiImpl c;
    private com.mapzen.android.lost.internal.FusionEngine b;
    private com.mapzen.android.lost.internal.GeofenceIntentHelper d;

    public d(Context context, GeofencingApi geofenceStore) {
        this.a = context;
        // The store must be this concrete type, or the cast throws ClassCastException when the
        // object is built.
        this.c = (com.mapzen.android.lost.internal.GeofencingApiImpl) geofenceStore;
        this.b = new com.mapzen.android.lost.internal.FusionEngine(context, null);
        this.d = new com.mapzen.android.lost.internal.GeofenceIntentHelper();
    }

    /**
     * Builds the fill-in intent: the transition, a one-element geofence list and the location that
     * triggered it.
     */
    public Intent a(Intent receivedIntent, Location triggerLocation) {
        int id = d.extractIntentId(receivedIntent);
        Geofence geofence = c.geofenceForIntentId(id);
        ArrayList<Geofence> triggeredList = new ArrayList<>();
        triggeredList.add(geofence);
        Intent intent = new Intent();
        intent.putExtra("com.peldelia.lost.extra.transition",
                d.transitionForIntent(receivedIntent));
        intent.putExtra("com.peldelia.lost.extra.geofence_list", triggeredList);
        intent.putExtra("com.peldelia.lost.extra.triggering_location", triggerLocation);
        return intent;
    }

    /**
     * Sends only when b(intent) accepts the transition; a cancelled pending intent is logged and
     * nothing is retried.
     */
    public void a(Intent intent) {
        if (b(intent)) {
            Intent pendingIntent = a(intent, this.b.getLastLocation());
            int id = d.extractIntentId(intent);
            PendingIntent service = c.pendingIntentForIntentId(id);
            try {
                service.send(a, 0, pendingIntent);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bitwise test of the transition against the geofence's mask, e.g. 1 & 3 = 1 passes, 4 & 3 = 0
     * is dropped.
     */
    public boolean b(Intent intent) {
        int transitionType = d.transitionForIntent(intent);
        int geofenceId = d.extractIntentId(intent);
        ParcelableGeofence geofence = (ParcelableGeofence) c.geofenceForIntentId(geofenceId);
        return (transitionType & geofence.getTransitionTypes()) != 0;
    }
}
