// Stand-in for com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterManagerPlugin (Mapbox cluster plugin): groups the
// items that lie within MAX_DISTANCE dp of each other on screen at the map's zoom (Web Mercator), has the renderer put
// them on the map, reclusters when the camera comes to rest and passes marker taps on to the click listeners.
package com.mapbox.mapboxsdk.plugins.cluster.clustering;

import android.content.Context;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ClusterManagerPlugin<T extends ClusterItem> implements MapboxMap.OnCameraIdleListener, MapboxMap.OnMarkerClickListener {

    private static final double MAX_DISTANCE = 100;
    // Web Mercator: at zoom z the world is TILE_SIZE * 2^z dp wide
    private static final double TILE_SIZE = 512;

    private final MapboxMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private OnClusterItemClickListener<T> onClusterItemClickListener;

    public ClusterManagerPlugin(Context context, MapboxMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        // Only swaps the renderer; the plugin also clears the old markers and reclusters.
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        onClusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    /**
     * Each item not yet taken starts a cluster of itself and every untaken item within MAX_DISTANCE of it.
     */
    public void cluster() {
        // Clusters and renders at once on the calling thread; the plugin does this in a background
        // task.
        double worldSize = TILE_SIZE * Math.pow(2, map.getCameraPosition().zoom);
        List<Cluster<T>> clusters = new ArrayList<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            double[] first = toScreen(left.get(0), worldSize);
            List<T> members = new ArrayList<>();
            for (Iterator<T> iterator = left.iterator(); iterator.hasNext(); ) {
                T item = iterator.next();
                double[] point = toScreen(item, worldSize);
                if (Math.abs(point[0] - first[0]) <= MAX_DISTANCE && Math.abs(point[1] - first[1]) <= MAX_DISTANCE) {
                    members.add(item);
                    iterator.remove();
                }
            }
            clusters.add(new Cluster<>(members));
        }
        renderer.onClustersChanged(clusters);
    }

    private static double[] toScreen(ClusterItem item, double worldSize) {
        double phi = Math.toRadians(item.getPosition().getLatitude());
        return new double[]{
                (item.getPosition().getLongitude() + 180) / 360 * worldSize,
                (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize};
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && onClusterItemClickListener != null && onClusterItemClickListener.onClusterItemClick(item);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }
}
