// Stand-in for com.mapbox.mapboxsdk.plugins.cluster.clustering.Cluster (Mapbox cluster plugin): items that lie close
// together on screen, placed at their mean position.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Collection;

public class Cluster<T extends ClusterItem> {

    private final Collection<T> items;
    private final LatLng position;

    /**
     * A class here; the plugin's Cluster is an interface.
     */
    Cluster(Collection<T> items) {
        this.items = items;
        double latitude = 0, longitude = 0;
        for (T item : items) {
            latitude += item.getPosition().getLatitude();
            longitude += item.getPosition().getLongitude();
        }
        position = new LatLng(latitude / items.size(), longitude / items.size());
    }

    public LatLng getPosition() {
        return position;
    }

    public Collection<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
