// Stand-in for osmbonuspack's org.osmdroid.bonuspack.clustering.MarkerClusterer (not served on
// any registry reachable here): only the members the app's clusterers use.
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An overlay that shows its markers grouped in clusters. Clusters are made again when the zoom
 * level or the markers change; a cluster of one shows its own marker, a bigger one a marker made
 * by buildClusterMarker. Touch events go to the cluster markers, topmost first.
 */
public abstract class MarkerClusterer extends Overlay {
    protected final ArrayList<Marker> mItems = new ArrayList<>();
    protected Bitmap mClusterIcon;
    protected ArrayList<StaticCluster> mClusters = new ArrayList<>();
    private ArrayList<Marker> mClusteredItems = null;
    private int mClusteredZoomLevel = -1;

    public MarkerClusterer(Context context) {
        super(context);
    }

    public void setIcon(Bitmap icon) {
        mClusterIcon = icon;
    }

    public void add(Marker marker) {
        mItems.add(marker);
    }

    /**
     * The live list: changes to it show at the next draw.
     */
    public ArrayList<Marker> getItems() {
        return mItems;
    }

    public abstract ArrayList<StaticCluster> clusterer(MapView mapView);

    public abstract Marker buildClusterMarker(StaticCluster cluster, MapView mapView);

    /**
     * Gives each cluster its marker and draws it.
     */
    public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
        for (StaticCluster cluster : clusters) {
            if (cluster.getMarker() == null) {
                cluster.setMarker(cluster.getSize() == 1 ? cluster.getItem(0) : buildClusterMarker(cluster, mapView));
            }
            cluster.getMarker().draw(canvas, mapView, false);
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        // Items added or removed here cause a recluster at the next draw. In osmbonuspack,
        // clusters are rebuilt only when the zoom level changes, unless invalidate() is called
        // after changing the items.
        if (mapView.getZoomLevel() != mClusteredZoomLevel || !mItems.equals(mClusteredItems)) {
            mClusters = clusterer(mapView);
            mClusteredZoomLevel = mapView.getZoomLevel();
            mClusteredItems = new ArrayList<>(mItems);
        }
        renderer(mClusters, canvas, mapView);
    }

    /**
     * The clusters, last drawn (topmost) first.
     */
    public Iterable<StaticCluster> reversedClusters() {
        ArrayList<StaticCluster> reversed = new ArrayList<>(mClusters);
        Collections.reverse(reversed);
        return reversed;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onLongPress(event, mapView)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onTouchEvent(event, mapView)) {
                return true;
            }
        }
        return false;
    }
}
