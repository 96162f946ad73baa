// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

/**
 * Web Mercator from the live camera (target, zoom; no tilt or bearing): the world is 256 px
 * times 2^zoom wide, in pixels of the MapView, with the target at the view's centre.
 */
public class Projection {
    private static final double MAX_LATITUDE = 85.05112878;
    private final MapboxMap map;
    private final MapView view;

    Projection(MapboxMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    /** The view's size; before layout its LayoutParams, else 1080x1920. */
    private float[] size() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float width = view.getWidth() > 0 ? view.getWidth() : params != null && params.width > 0 ? params.width : 1080;
        float height = view.getHeight() > 0 ? view.getHeight() : params != null && params.height > 0 ? params.height : 1920;
        return new float[] { width, height };
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * Math.pow(2, camera.zoom);
        float[] size = size();
        return new PointF((float) ((worldX(location.getLongitude()) - worldX(camera.target.getLongitude())) * scale + size[0] / 2),
                (float) ((worldY(location.getLatitude()) - worldY(camera.target.getLatitude())) * scale + size[1] / 2));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = 256 * Math.pow(2, camera.zoom);
        float[] size = size();
        double x = worldX(camera.target.getLongitude()) + (point.x - size[0] / 2) / scale;
        double y = worldY(camera.target.getLatitude()) + (point.y - size[1] / 2) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        float[] size = size();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng nearRight = fromScreenLocation(new PointF(size[0], size[1]));
        return new VisibleRegion(nearRight, LatLngBounds.from(farLeft.getLatitude(), nearRight.getLongitude(), nearRight.getLatitude(), farLeft.getLongitude()));
    }
}
