// Stand-in for Mapbox (the real SDK needs its native renderer): only the members this app calls.
package com.mapbox.mapboxsdk.maps;

import android.Manifest;
import android.content.pm.PackageManager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationSource;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the camera and the markers; camera updates apply at once (eased ones too) and then call
 * the camera-change listener. The perform* methods are stand-in hooks for tests in place of gestures.
 */
public final class MapboxMap {
    private final MapView mapView;
    private final Projection projection;
    private final MyLocationViewSettings myLocationViewSettings = new MyLocationViewSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private long nextMarkerId;
    private volatile CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private double maxZoom = 20;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        double zoom = Math.max(0, Math.min(maxZoom, position.zoom));
        double latitude = Math.max(-85.05112878, Math.min(85.05112878, position.target.getLatitude()));
        cameraPosition = new CameraPosition(new LatLng(latitude, position.target.getLongitude()), zoom, position.tilt, position.bearing);
        mapView.postInvalidate();
        notifyCameraChange();
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** Also called by MapView when its size, and so the visible region, changes. */
    void notifyCameraChange() {
        if (onCameraChangeListener != null)
            onCameraChangeListener.onCameraChange(cameraPosition);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(options.getMarker());
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        return add(options.getMarker());
    }

    private synchronized <M extends Marker> M add(M marker) {
        marker.setId(nextMarkerId++);
        marker.setMapboxMap(this);
        markers.add(marker);
        mapView.postInvalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        marker.setMapboxMap(null);
        mapView.postInvalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Called by a marker whose position or icon changed. */
    public void updateMarker(Marker marker) {
        mapView.postInvalidate();
    }

    /**
     * As in Mapbox, ignored (and logged there) while no location permission is granted; enabling
     * starts the location engine's updates, as the map's location layer does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mapView.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;
        myLocationEnabled = enabled;
        if (enabled)
            LocationSource.getLocationEngine(mapView.getContext()).activate();
    }

    public MyLocationViewSettings getMyLocationViewSettings() {
        return myLocationViewSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** Stand-in hook for tests: a tap on the map at point. */
    public void performMapClick(LatLng point) {
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(point);
    }

    /** Stand-in hook for tests: a long press on the map at point. */
    public void performLongClick(LatLng point) {
        if (onMapLongClickListener != null)
            onMapLongClickListener.onMapLongClick(point);
    }

    /** Stand-in hook for tests: a tap on marker; returns the listener's answer (false without one). */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    /** Stand-in hook for tests: a tap on marker's info window; returns the listener's answer (false without one). */
    public boolean performInfoWindowClick(Marker marker) {
        return onInfoWindowClickListener != null && onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
