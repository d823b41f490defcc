/*
 * Declares the icons the route screens need: drawables and bitmaps for routepoints, start
 * locations and routes, plus bitmaps for the user location and for map clusters, so callers stay
 * independent of how icons are made.
 */
package nl.solleria.jimbo.route.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.StartLocation;

public interface RouteIconFactory {
    Drawable getDrawableIconForRoutepoint(Routepoint routepoint);
    Drawable getDrawableIconForStartingPoint(StartLocation startLocation);
    Drawable getDrawableIconForRoute(Route route);
    Bitmap getIconForUserLocation();
    Bitmap getIconForRoute(Route route);
    Bitmap getIconForRoutepoint(Routepoint routepoint);
    Bitmap getIconForStartLocation(StartLocation startLocation);
    Bitmap getFullIconForRoutepoint(Routepoint routepoint);
    Bitmap getBitmapForCluster();
}
