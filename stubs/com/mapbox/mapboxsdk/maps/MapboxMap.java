// Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap (Mapbox Android SDK 5.5.0): draws nothing; keeps the style, the
// camera (moved at once, no animation), the markers and lines added and the listeners set.
package com.mapbox.mapboxsdk.maps;

import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {

    private static final double MAX_ZOOM = 20;
    // Web Mercator: at zoom z the world is TILE_SIZE * 2^z dp wide (Mapbox GL tiles are 512 wide)
    private static final double TILE_SIZE = 512;

    private final MapView mapView;
    String styleUrl;
    CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0);
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnScrollListener onScrollListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        moveTo(update);
    }

    public void easeCamera(CameraUpdate update) {
        moveTo(update);
    }

    private void moveTo(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        cameraPosition = new CameraPosition(position.target, Math.max(0, Math.min(MAX_ZOOM, position.zoom)), position.tilt);
        // The idle listener fires at once, inside the camera call; the SDK fires it later, once
        // the camera stops moving.
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /**
     * Centre and zoom that fit the bounds into the view less the padding (pixels: left, top, right, bottom).
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        // before layout the view has no size yet: take the screen's
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : metrics.widthPixels;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : metrics.heightPixels;
        double worldPixels = TILE_SIZE * metrics.density;
        double north = mercatorY(bounds.getLatNorth());
        double south = mercatorY(bounds.getLatSouth());
        double xSpan = (bounds.getLonEast() - bounds.getLonWest()) / 360 * worldPixels;
        double ySpan = (south - north) * worldPixels;
        double zoom = Math.min(log2((width - padding[0] - padding[2]) / xSpan), log2((height - padding[1] - padding[3]) / ySpan));
        double x = (bounds.getLonWest() + bounds.getLonEast()) / 2 + (padding[2] - padding[0]) / 2.0 / Math.pow(2, zoom) / worldPixels * 360;
        double y = (north + south) / 2 + (padding[3] - padding[1]) / 2.0 / Math.pow(2, zoom) / worldPixels;
        return new CameraPosition(new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x), zoom, cameraPosition.tilt);
    }

    // 0 at the top of the world, 1 at the bottom
    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Returns nothing and stores the options, where the SDK returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions polylineOptions) {
        polylines.add(polylineOptions);
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * Stand-in only: what the user panning the map sets off.
     */
    public void performScroll() {
        if (onScrollListener != null) {
            onScrollListener.onScroll();
        }
    }

    /**
     * Stand-in only: what the user tapping a marker sets off; true if a listener consumed the tap.
     */
    public boolean performMarkerClick(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public interface OnScrollListener {
        void onScroll();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
