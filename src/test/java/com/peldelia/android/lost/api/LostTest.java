/*
 * Exercises LOST's geofencing under Robolectric and the parcel round trip of LocationAvailability.
 * The geofence test connects a LostApiClient, registers one ENTER-only geofence with a broadcast
 * PendingIntent, and then finds the intent id LOST assigned by probing every millisecond in the
 * window around the add call. It then feeds GeofencingIntentSender two hand-built alerts carrying
 * that id. Broadcasts recorded by the shadow application are filtered by action, so only what the
 * sender forwarded is counted.
 */
package com.peldelia.android.lost.api;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.mapzen.android.lost.api.Geofence;
import com.mapzen.android.lost.api.GeofencingApi;
import com.mapzen.android.lost.api.LostApiClient;
import com.mapzen.android.lost.internal.GeofencingApiImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GeofencingIntentSender hands a proximity alert on to the geofence's pending intent; LocationAvailability parcels a flag.
 */
@RunWith(RobolectricTestRunner.class)
public class LostTest {

    @Test
    public void geofenceTransitionSendsItsPendingIntent() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LostApiClient client = new LostApiClient.Builder(app).build();
        client.connect();
        // Runs whatever connect posted to the main looper before the geofencing API is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // The implementation type is needed for connect(app) and pendingIntentForIntentId below.
        GeofencingApiImpl geofencing = (GeofencingApiImpl) LocationServices.GeofencingApi;
        geofencing.connect(app);
        Geofence reef = new Geofence.Builder().setRequestId("reef").setCircularRegion(38.2262, 13.3405, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();
        PendingIntent target = PendingIntent.getBroadcast(app, 0, new Intent("test.GEOFENCE"),
                PendingIntent.FLAG_MUTABLE);
        long before = System.currentTimeMillis();
        geofencing.addGeofences(client, Collections.singletonList(reef), target);
        long after = System.currentTimeMillis();
        // the id LOST gave the geofence (its clock at registration), as the category of its proximity alert
        int id = 0;
        // Probes each millisecond between the two clock readings, truncated to int. For example,
        // before=1000 and after=1002 tries 1000, 1001 and 1002, and keeps the one whose pending
        // intent is the very same target object.
        for (long t = before; t <= after; t++)
            if (geofencing.pendingIntentForIntentId((int) t) == target) id = (int) t;
        // Zero means no id in the window mapped back to target.
        assertTrue(id != 0);

        GeofencingIntentSender sender = new GeofencingIntentSender(app, LocationServices.GeofencingApi);
        // The alert carries KEY_PROXIMITY_ENTERING false, an exit, against a geofence built for
        // ENTER only.
        sender.sendIntent(alert(id, false));
        assertTrue("exit is not a transition this geofence asked for", broadcasts(app).isEmpty());

        sender.sendIntent(alert(id, true));
        List<Intent> sent = broadcasts(app);
        assertEquals(1, sent.size());
        assertEquals("test.GEOFENCE", sent.get(0).getAction());
        // LOST 2.1.2's GeofencingEvent.fromIntent reads nothing, so the extras are read under LOST's own keys
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, sent.get(0).getIntExtra(GeofencingApi.EXTRA_TRANSITION, 0));
        List<?> fences = (List<?>) sent.get(0).getSerializableExtra(GeofencingApi.EXTRA_GEOFENCE_LIST);
        assertEquals("reef", ((Geofence) fences.get(0)).getRequestId());
        client.disconnect();
    }

    private static Intent alert(int id, boolean entering) {
        // The id goes in as decimal text in the category, and the entering flag goes under the
        // location manager's proximity key.
        return new Intent().addCategory(String.valueOf(id)).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering);
    }

    private static List<Intent> broadcasts(Application app) {
        List<Intent> found = new java.util.ArrayList<>();
        // The shadow keeps every broadcast sent in this test; keeping only the test action stops
        // any other broadcast from upsetting the size checks.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("test.GEOFENCE".equals(intent.getAction())) found.add(intent);
        return found;
    }

    @Test
    public void flagComesBackFromParcel() {
        Parcel parcel = Parcel.obtain();
        new LocationAvailability(true).writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads exactly what writeToParcel wrote.
        parcel.setDataPosition(0);
        LocationAvailability read = LocationAvailability.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(new LocationAvailability(true), read);
        // Equality must depend on the flag, not only on the type.
        assertFalse(read.equals(new LocationAvailability(false)));
    }
}
