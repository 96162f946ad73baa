/*
 * Turns a received geofence transition intent into a send of the pending intent registered for the
 * same geofence. Both the geofence and its pending intent come from the GeofencingApiImpl store,
 * keyed by the id GeofenceIntentHelper reads from the received intent. sendIntent first calls
 * shouldSendIntent. If that passes, it builds the fill-in intent with generateIntent, using the
 * fusion engine's last location.
 */
package com.peldelia.android.lost.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.mapzen.android.lost.api.Geofence;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.internal.FusionEngine;
import com.mapzen.android.lost.internal.GeofenceIntentHelper;
import com.mapzen.android.lost.internal.GeofencingApiImpl;
import com.mapzen.android.lost.internal.ParcelableGeofence;

import java.util.ArrayList;

/**
 * Checks an intent describing a geofence transition against its registered geofence and, if the
 * transition matches, sends the geofence's pending intent with the transition details.
 */
public class GeofencingIntentSender {
    private Context context;
    private GeofencingApiImpl geofencingApi;
    private FusionEngine fusionEngine;
    private GeofenceIntentHelper intentHelper;

    public GeofencingIntentSender(Context context, GeofencingApi geofenceStore) {
        this.context = context;
        // The cast means the passed GeofencingApi must be a GeofencingApiImpl, or construction
        // throws ClassCastException.
        this.geofencingApi = (GeofencingApiImpl) geofenceStore;
        this.fusionEngine = new FusionEngine(context, null);
        this.intentHelper = new GeofenceIntentHelper();
    }

    /**
     * Builds a new intent rather than copying the received one, so only these three extras reach
     * the receiver.
     */
    public Intent generateIntent(Intent receivedIntent, Location triggerLocation) {
        int id = intentHelper.extractIntentId(receivedIntent);
        Geofence geofence = geofencingApi.geofenceForIntentId(id);
        // The extra holds a list of triggered geofences, even though only one geofence fires here.
        ArrayList<Geofence> triggeredList = new ArrayList<>();
        triggeredList.add(geofence);
        Intent intent = new Intent();
        intent.putExtra(GeofencingApi.EXTRA_TRANSITION,
                intentHelper.transitionForIntent(receivedIntent));
        intent.putExtra(GeofencingApi.EXTRA_GEOFENCE_LIST, triggeredList);
        intent.putExtra(GeofencingApi.EXTRA_TRIGGERING_LOCATION, triggerLocation);
        return intent;
    }

    /**
     * Sends only when shouldSendIntent(intent) accepts the transition; a cancelled pending intent
     * is logged and nothing is retried.
     */
    public void sendIntent(Intent intent) {
        if (shouldSendIntent(intent)) {
            Intent fillInIntent = generateIntent(intent, fusionEngine.getLastLocation());
            int id = intentHelper.extractIntentId(intent);
            PendingIntent pendingIntent = geofencingApi.pendingIntentForIntentId(id);
            try {
                // As a fill-in intent, its extras are merged into the intent the pending intent
                // wraps; 0 is the result code.
                pendingIntent.send(context, 0, fillInIntent);
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean shouldSendIntent(Intent intent) {
        int transitionType = intentHelper.transitionForIntent(intent);
        int geofenceId = intentHelper.extractIntentId(intent);
        // The cast is needed to read getTransitionTypes.
        ParcelableGeofence geofence = (ParcelableGeofence) geofencingApi.geofenceForIntentId(geofenceId);
        // Bitwise match: a transition of 1 against types 3 gives 1, so the intent is sent; 4
        // against 3 gives 0, so it is not.
        return (transitionType & geofence.getTransitionTypes()) != 0;
    }
}
