// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.camera;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Keeps the current tilt and bearing. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return map -> new CameraPosition(latLng, zoom, map.getCameraPosition().tilt, map.getCameraPosition().bearing);
    }

    /**
     * The largest zoom at which the bounds fit the view less the padding, centred in the padded
     * area; tilt and bearing go to 0. The map clamps the zoom to its min/max preference.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
        return map -> {
            Projection projection = map.getProjection();
            // The view's size is the screen position of the visible region's near-right corner.
            PointF viewport = projection.toScreenLocation(projection.getVisibleRegion().nearRight);
            PointF ne = projection.toScreenLocation(new LatLng(bounds.getLatNorth(), bounds.getLonEast()));
            PointF sw = projection.toScreenLocation(new LatLng(bounds.getLatSouth(), bounds.getLonWest()));
            float scaleX = (viewport.x - paddingLeft - paddingRight) / (ne.x - sw.x);
            float scaleY = (viewport.y - paddingTop - paddingBottom) / (sw.y - ne.y);
            float minScale = Math.min(scaleX, scaleY);
            double zoom = map.getCameraPosition().zoom + Math.log(minScale) / Math.log(2);
            PointF center = new PointF(((ne.x + paddingRight / minScale) + (sw.x - paddingLeft / minScale)) / 2,
                    ((ne.y - paddingTop / minScale) + (sw.y + paddingBottom / minScale)) / 2);
            return new CameraPosition(projection.fromScreenLocation(center), zoom, 0, 0);
        };
    }
}
