// Stand-in for com.mapbox.mapboxsdk.camera.CameraUpdate (Mapbox Android SDK 5.5.0): a camera move, worked out against the map.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
