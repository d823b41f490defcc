/*
 * Renders Mapbox cluster items as markers whose icon is a bitmap built from the item's route
 * point. A RouteIconFactory must be given through setMarkerFactory before items render, because
 * the render hook uses it without a null check.
 */
package nl.solleria.jimbo.route.view.renderer;

import android.content.Context;
import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterItem;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterManagerPlugin;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.view.DefaultClusterRenderer;

import nl.solleria.jimbo.route.activity.RouteActivityVectorMap;
import nl.solleria.jimbo.route.util.RouteIconFactory;

public class RoutepointClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {
    protected IconFactory iconFactory;
    protected RouteIconFactory markerFactory;

    public RoutepointClusterRenderer(Context context, MapboxMap map, ClusterManagerPlugin<T> clusterManager) {
        super(context, map, clusterManager);
        this.iconFactory = IconFactory.getInstance(context);
    }

    public void setMarkerFactory(RouteIconFactory routeIconFactory) {
        this.markerFactory = routeIconFactory;
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        // The cast requires that the cluster manager holds only
        // RouteActivityVectorMap.RoutePointsClusterItem items.
        RouteActivityVectorMap.RoutePointsClusterItem routePointClusterItem = (RouteActivityVectorMap.RoutePointsClusterItem) item;
        // An icon is built only when the marker options have none, so an icon that is already set
        // is kept.
        if (markerOptions.getIcon() == null) {

            //Generate small icon
            markerFactory.getDrawableIconForRoutepoint(routePointClusterItem.getRoutepoint());

            //Generate large icon
            Bitmap markerBitmap = markerFactory.getFullIconForRoutepoint(routePointClusterItem.getRoutepoint());
            // The full-size route point bitmap is wrapped as a Mapbox Icon using a factory for the
            // application context.
            Icon markerIcon = IconFactory.getInstance(Mapbox.getApplicationContext()).fromBitmap(markerBitmap);

            //Set marker options
            markerOptions.setIcon(markerIcon);
        }
    }

}
