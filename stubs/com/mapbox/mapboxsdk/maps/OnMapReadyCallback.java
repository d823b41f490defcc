// Stand-in for com.mapbox.mapboxsdk.maps.OnMapReadyCallback (Mapbox Android SDK 5.5.0).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
