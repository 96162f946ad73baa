/*
 * Boots HomeActivity with native graphics so drawing yields real pixels. The map is captured
 * through getMapAsync into a one-slot array, because the callback cannot assign a local variable.
 * Once markers are on the map, the decor view is drawn into an ARGB bitmap and saved as a PNG, and
 * the camera position and marker count are printed. print then walks the view tree depth first,
 * listing every non-empty TextView and skipping any subtree that is not VISIBLE.
 */
package net.melronex.youdive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import net.melronex.youdive.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this host: launches the manifest's launcher activity under Robolectric against the gateway
 * stand-in, lets it sync, writes target/home.png and prints what the screen shows.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) home.findViewById(R.id.mapview)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                map[0] = mapboxMap;
            }
        });
        // Markers on the map are taken as the sign the data is in; the wait gives up after 30
        // seconds.
        Ui.waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 30000);
        // A further second of looper time lets pending layout and drawing settle before the
        // capture.
        Ui.idle(1000);
        View root = home.getWindow().getDecorView();
        // createBitmap needs a positive width and height, so this depends on setup() having laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + home.getClass().getSimpleName() + ", " + map[0].getMarkers().size()
                + " markers on the map, camera " + map[0].getCameraPosition());
        print(root, "  ");
        System.out.println("Picture: target/home.png");
    }

    private static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped, so text under GONE or INVISIBLE parents is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
