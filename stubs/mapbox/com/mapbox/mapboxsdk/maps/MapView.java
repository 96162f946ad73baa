// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.Marker;

/**
 * A flat sea-blue view with the markers drawn on it (icon bitmap, or a red dot without one). The
 * lifecycle calls do nothing; getMapAsync hands over the one MapboxMap from the main looper.
 */
public class MapView extends FrameLayout {
    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFAAD3DF);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** Callbacks still pending are dropped, as in Mapbox. */
    public void onDestroy() {
        destroyed = true;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed)
                    callback.onMapReady(mapboxMap);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size shows another region, so the camera listener hears of it.
        mapboxMap.notifyCameraChange();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        for (Marker marker : mapboxMap.getMarkers()) {
            if (marker.getPosition() == null)
                continue;
            PointF point = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), point.x - marker.getIcon().getBitmap().getWidth() / 2f, point.y - marker.getIcon().getBitmap().getHeight() / 2f, null);
            } else {
                paint.setColor(0xFFFFFFFF);
                canvas.drawCircle(point.x, point.y, 8 * density, paint);
                paint.setColor(0xFFE53935);
                canvas.drawCircle(point.x, point.y, 6 * density, paint);
            }
        }
    }
}
