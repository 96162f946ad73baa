// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private final Context context;

    private Mapbox(Context context) {
        this.context = context;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new Mapbox(context.getApplicationContext());
        return instance;
    }
}
