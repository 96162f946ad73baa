package com.peldelia.android.lost.a;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.peldelia.android.lost.internal.r;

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
    private com.peldelia.android.lost.internal.i c;
    private com.peldelia.android.lost.internal.g b;
    private com.peldelia.android.lost.internal.h d;

    public d(Context context, c_2 geofenceStore) {
        this.a = context;
        // The store must be this concrete type, or the cast throws ClassCastException when the
        // object is built.
        this.c = (com.peldelia.android.lost.internal.i) geofenceStore;
        this.b = new com.peldelia.android.lost.internal.g(context, null);
        this.d = new com.peldelia.android.lost.internal.h();
    }

    /**
     * Builds the fill-in intent: the transition, a one-element geofence list and the location that
     * triggered it.
     */
    public Intent a(Intent receivedIntent, Location triggerLocation) {
        int id = d.b(receivedIntent);
        b_2 geofence = c.b(id);
        ArrayList<b_2> triggeredList = new ArrayList<>();
        triggeredList.add(geofence);
        Intent intent = new Intent();
        intent.putExtra("com.peldelia.lost.extra.transition",
                d.a(receivedIntent));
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
            Intent pendingIntent = a(intent, this.b.a());
            int id = d.b(intent);
            PendingIntent service = c.a(id);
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
        int transitionType = d.a(intent);
        int geofenceId = d.b(intent);
        r geofence = (r) c.b(geofenceId);
        return (transitionType & geofence.a()) != 0;
    }
}
