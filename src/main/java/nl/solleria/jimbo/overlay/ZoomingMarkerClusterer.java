/*
 * Changes radius-based marker clustering so that tapping a cluster zooms the map to fit all of
 * that cluster's items. onSingleTapConfirmed asks each cluster marker, in reversed cluster order,
 * whether it was hit, and zooms to the bounding box of the first one that was. Each cluster marker
 * gets a click listener that only logs the click and consumes it.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ZoomingMarkerClusterer extends RadiusMarkerClusterer {
    protected static final String TAG = "zoomingMarkerClusterer";

    public ZoomingMarkerClusterer(Context context) {
        super(context);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        boolean handled = false;

        // Only the first cluster whose marker claims the tap is zoomed to, and the loop then
        // stops.
        for (StaticCluster cluster : reversedClusters()) {
            if (cluster.getMarker().onSingleTapConfirmed(event, mapView)) {
                List<GeoPoint> points = new ArrayList<>();
                for (int n = 0; n < cluster.getSize(); n++) {
                    points.add(cluster.getItem(n).getPosition());
                }
                BoundingBox bb = BoundingBox.fromGeoPoints(points);
                // Passing false disables the animation, so the view jumps straight to the box.
                mapView.zoomToBoundingBox(bb, false);
                handled = true;
                break;
            }
        }

        return handled;
    }

    @Override
    public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
        Marker marker = super.buildClusterMarker(cluster, mapView);
        // The listener returns true, so the marker's default click handling does not run.
        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                Log.d(TAG, "marker clicked: " + marker);
                return true;
            }
        });
        return marker;
    }
};
