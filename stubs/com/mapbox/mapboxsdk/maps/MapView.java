// Stand-in for com.mapbox.mapboxsdk.maps.MapView (Mapbox Android SDK 5.5.0): draws no map (the real one is a native
// renderer), holds the MapboxMap, hands it out and saves/restores its camera.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {

    private static final String CAMERA_STATE = "mapbox_cameraPosition";

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStyleUrl(String url) {
        mapboxMap.styleUrl = url;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(CAMERA_STATE)) {
            double[] camera = savedInstanceState.getDoubleArray(CAMERA_STATE);
            mapboxMap.cameraPosition = new CameraPosition(new LatLng(camera[0], camera[1]), camera[2], camera[3]);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(CAMERA_STATE, new double[]{
                camera.target.getLatitude(), camera.target.getLongitude(), camera.zoom, camera.tilt});
    }

    // The map is handed out from the main loop, later, as the real view does once the map is loaded.
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Posted on every call; the SDK answers at once when the map is already loaded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }

    // The rest of the lifecycle drives the native renderer: nothing to do here.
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

    public void onDestroy() {
        destroyed = true;
    }
}
