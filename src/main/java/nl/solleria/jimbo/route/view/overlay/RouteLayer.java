/*
 * Draws a Route on an osmdroid MapView as a red line over a wider black outline, one pair of
 * polylines per route part. The constructor works out the stroke widths from the screen density
 * and attaches one folder overlay to the map. setRoute then adds the polylines for each part to
 * that folder and asks the map to redraw.
 */
package nl.solleria.jimbo.route.view.overlay;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.RoutePart;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;

public class RouteLayer{
    /**
     * Holds every polyline this layer draws. It is added to the map only once, so polylines added
     * here later show up without changing the map's overlay list.
     */
    protected FolderOverlay routeParts;

    protected int outlineWidth;
    protected  int routeWidth;

    protected MapView mapView;

    public RouteLayer(MapView mapView) {
        this.mapView = mapView;
        double density = this.mapView.getResources().getDisplayMetrics().density;
        // The outline is two density units wider than the route line, so one unit of black shows
        // on each side. For example, at density 2.0 the outline is 12 px and the route line is 8
        // px.
        outlineWidth = (int) (6.0 * density);
        routeWidth = (int) (4.0 * density);
        routeParts = new FolderOverlay();
        this.mapView.getOverlays().add(routeParts);
    }

    /**
     * Adds the route's parts to whatever the folder already holds. If the part list is null,
     * nothing is added and the map is not redrawn.
     */
    public void setRoute(Route route){
        if(route.getRouteParts() != null){
            for (RoutePart routePart : route.getRouteParts()){
                Polyline routePartOutline = new Polyline();
                List<GeoPoint> routePartPoints = new ArrayList<>();
                for (Location p : routePart.getCoordinates()){
                    routePartPoints.add( new GeoPoint(p.getLat(), p.getLng()));
                }
                // The outline and the red line share the same point list, so both follow the same
                // path.
                routePartOutline.setPoints(routePartPoints);
                routePartOutline.getPaint().setColor(Color.BLACK);
                routePartOutline.getPaint().setStrokeCap(Paint.Cap.ROUND);
                routePartOutline.getPaint().setStrokeJoin(Paint.Join.ROUND);
                routePartOutline.getPaint().setStrokeWidth(outlineWidth);
                // The outline is added before the red line, so the red line is drawn on top of it.
                routeParts.add(routePartOutline);

                Polyline routePartLine = new Polyline();
                routePartLine.setPoints(routePartPoints);
                routePartLine.getPaint().setColor(Color.RED);
                routePartLine.getPaint().setStrokeCap(Paint.Cap.ROUND);
                routePartLine.getPaint().setStrokeJoin(Paint.Join.ROUND);
                routePartLine.getPaint().setStrokeWidth(routeWidth);
                routeParts.add(routePartLine);
            }
            // Called once after all parts are added, so the map redraws a single time.
            mapView.invalidate();
        }
    }
}
