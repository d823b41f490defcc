// Stand-in for com.mapbox.mapboxsdk.geometry.LatLng (Mapbox Android SDK 5.5.0): a latitude/longitude pair.
package com.mapbox.mapboxsdk.geometry;

import android.location.Location;

/**
 * Lacks Mapbox's equals and hashCode, so equal points compare unequal.
 */
public class LatLng {

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
