// Stand-in for com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin (Mapbox location layer plugin for SDK 5.5.0):
// draws no user marker; keeps the mode and the last location its engine passes on (from creation, and again from each
// onStart, until onStop).
package com.mapbox.mapboxsdk.plugins.locationlayer;

import android.location.Location;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.telemetry.location.LocationEngine;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

public final class LocationLayerPlugin implements LocationEngineListener {

    private final LocationEngine locationEngine;
    private int locationLayerMode;
    private Location lastLocation;

    /**
     * mapView and mapboxMap are ignored.
     */
    public LocationLayerPlugin(MapView mapView, MapboxMap mapboxMap, LocationEngine locationEngine) {
        this.locationEngine = locationEngine;
        locationEngine.addLocationEngineListener(this);
    }

    public void setLocationLayerEnabled(int locationLayerMode) {
        this.locationLayerMode = locationLayerMode;
    }

    public int getLocationLayerMode() {
        return locationLayerMode;
    }

    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void onStart() {
        locationEngine.addLocationEngineListener(this);
    }

    public void onStop() {
        locationEngine.removeLocationEngineListener(this);
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }
}
