// Stand-in for com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterItem (Mapbox cluster plugin): one thing on the map.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import com.mapbox.mapboxsdk.geometry.LatLng;

public interface ClusterItem {

    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
