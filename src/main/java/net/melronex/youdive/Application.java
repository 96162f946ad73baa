/*
 * Initialises the Mapbox SDK with an access token when the application process is created.
 */
package net.melronex.youdive;

import com.mapbox.mapboxsdk.Mapbox;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN");
    }
}
