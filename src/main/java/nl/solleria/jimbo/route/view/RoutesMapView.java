/*
 * A RelativeLayout that hosts an osmdroid MapView showing one clustered marker per route at its
 * start location, plus a RouteTooltipView child. The constructors create the map in code, except
 * in the layout editor, and the tooltip is found among the inflated children. A marker factory
 * must be set before setRoutes. setRoutes swaps in a new clusterer, rebuilds the bounding box and
 * zooms to it. Tapping a marker shows the tooltip with an auto-hide timer, and tapping the tooltip
 * notifies the route-selected listeners.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.overlay.ZoomingMarkerClusterer;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.util.RouteIconFactory;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class RoutesMapView extends RelativeLayout {

    /**
     * The tag for logging
     */
    protected final static String TAG = "routesMapView";

    /**
     * The boundingbox of the currently known routes
     */
    protected BoundingBox boundingBox = BoundingBox.emptyBoundingBox;

    /**
     * Clusterer holding the route markers
     */
    protected ZoomingMarkerClusterer routesClusterer;

    /**
     * Reuses the list view's listener interface, so one listener can take selections from both the
     * list and the map.
     */
    protected List<RoutesListView.RouteSelectedListener> routeSelectedListeners = new ArrayList<RoutesListView.RouteSelectedListener>();

    protected RouteTooltipView routeTooltipView;
    /**
     * Created once, on the first marker tap, and then reused so that removeCallbacks can find and
     * cancel a hide still pending from an earlier tap.
     */
    protected Runnable tooltipHider;

    protected RouteIconFactory markerFactory;

    /**
     * Null in the layout editor, where initialize() skips creating it; the three getters below
     * then return null.
     */
    protected MapView mapView;

    public RoutesMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public RoutesMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutesMapView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Find the RouteTooltipView
        for (int n = 0; n < getChildCount(); n++) {
            // Each match overwrites the field, so if several RouteTooltipView children exist, the
            // last one is used.
            if (getChildAt(n) instanceof RouteTooltipView) {
                routeTooltipView = (RouteTooltipView) getChildAt(n);
                // Raised above the other children, including the map added in the constructor, and
                // hidden without animation until a marker is tapped.
                routeTooltipView.bringToFront();
                routeTooltipView.dismiss(false);
                routeTooltipView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports whichever route the tooltip currently holds, which is the one
                        // from the latest marker tap.
                        notifyListeners(routeTooltipView.getRoute());
                    }
                });
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

    }


    public void addRouteSelectedListener(RoutesListView.RouteSelectedListener listener) {
        routeSelectedListeners.add(listener);
    }

    public void removeRouteSelectedListener(RoutesListView.RouteSelectedListener listener) {
        routeSelectedListeners.remove(listener);
    }


    protected void notifyListeners(Route route) {
        for (RoutesListView.RouteSelectedListener routeSelectedListener : routeSelectedListeners) {
            routeSelectedListener.onRouteSelected(route);
        }
    }


    public void setMarkerFactory(RouteIconFactory markerFactory) {
        this.markerFactory = markerFactory;
    }

    public static void zoomToBoundingBox(MapView mapView, BoundingBox bbox, boolean animated) {
        // osmdroid's box takes north, east, south and west in that order, so the north-east corner
        // supplies the first two values and the south-west corner the last two.
        org.osmdroid.util.BoundingBox bb = new org.osmdroid.util.BoundingBox(
                bbox.getNorthEast().getLatitude(),
                bbox.getNorthEast().getLongitude(),
                bbox.getSouthWest().getLatitude(),
                bbox.getSouthWest().getLongitude());
        Log.d(TAG, "Zooming to " +
                bbox.getNorthEast().getLatitude() + "," +
                bbox.getNorthEast().getLongitude() + "," +
                bbox.getSouthWest().getLatitude() + "," +
                bbox.getSouthWest().getLongitude());

        // Start from a default zoom level when none is set
        if (mapView.getZoomLevel() == 0)
            mapView.getController().setZoom(10);


        // Zooming only works when the mapView has a valid height. When this is not yet the
        // case, delay the zoom until the layout is done.
        if (mapView.getScreenRect(null).height() > 0) {
            // The map already has a height, so the zoom applies immediately.
            mapView.zoomToBoundingBox(bb, animated);
        } else {
            // Final copies for the anonymous listener to capture.
            final MapView finalMapView = mapView;
            final ViewTreeObserver vto = mapView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    finalMapView.zoomToBoundingBox(bb, animated);
                    // The observer is fetched again because an observer obtained earlier may no
                    // longer be alive when the listener is removed.
                    ViewTreeObserver vto = finalMapView.getViewTreeObserver();

                    // removeGlobalOnLayoutListener is the name before API 16. Removing the
                    // listener makes the zoom happen once, instead of on every later layout pass.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        vto.removeGlobalOnLayoutListener(this);
                    } else {
                        vto.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }


    /**
     * Boxed types, so null can signal that no map exists.
     */
    public Integer getZoomLevel() {
        return mapView != null ? mapView.getZoomLevel() : null;
    }

    public Double getCenterLatitude() {
        return mapView != null ? mapView.getMapCenter().getLatitude() : null;
    }

    public Double getCenterLongitude() {
        return mapView != null ? mapView.getMapCenter().getLongitude() : null;
    }

    protected void initialize(Context context) {
        if (!isInEditMode()) {
            // The mapview is only added outside the layout editor
            mapView = new MapView(context);

            // Scales tiles to the screen density so map labels stay readable on high-density
            // screens.
            mapView.setTilesScaledToDpi(true);
            // set layout params to match parent
            mapView.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mapView.setClickable(true);
            mapView.setEnabled(true);
            mapView.setBuiltInZoomControls(false);
            // Zooming is by pinch gestures only, since the built-in buttons are off.
            mapView.setMultiTouchControls(true);

            // Added during construction, before any inflated children, so it is the first child
            // and is drawn beneath them.
            addView(mapView);
        }
    }

    public void zoomToShowAllRoutes() {
        // call invalidate(), flagging that the state of the mapview has changed
        mapView.invalidate();
        // Compares by reference, so the zoom is skipped only while the box is still the shared
        // empty instance, for example after setRoutes with an empty list.
        if (boundingBox != BoundingBox.emptyBoundingBox)
            zoomToBoundingBox(mapView, boundingBox, false);
    }

    /**
     * A new clusterer replaces the earlier one in the overlays on each call. The box is reset so it
     * covers only this set of routes, grown by each route's bbox.
     */
    public void setRoutes(List<Route> routes, Blackboard blackboard) {
        // The old clusterer is taken off the overlays before the new one is added, so markers from
        // an earlier call do not stay on the map.
        mapView.getOverlayManager().remove(routesClusterer);
        routesClusterer = new ZoomingMarkerClusterer(getContext());
        // markerFactory must be set through setMarkerFactory before this call; it also supplies
        // each route's marker icon.
        routesClusterer.setIcon(markerFactory.getBitmapForCluster());
        mapView.getOverlayManager().add(routesClusterer);

        // Requires onFinishInflate to have found a RouteTooltipView child. Any open tooltip is
        // closed because its route may not be in the new set.
        routeTooltipView.dismiss(true);
        routeTooltipView.setBlackboard(blackboard);

        routesClusterer.getItems().clear();
        boundingBox = BoundingBox.emptyBoundingBox; // reset bounding box

        // The box grows to enclose each route's bbox in turn. For example, routes spanning
        // latitudes 52.0–52.1 and 52.3–52.4 give a box spanning 52.0–52.4.
        for (final Route route : routes) {
            boundingBox = boundingBox.extend(route.getBbox());
            routesClusterer.add(createRouteMarker(route));
        }

        zoomToShowAllRoutes();
    }

    protected Marker createRouteMarker(final Route route) {
        // This is where the icon style is used.
        Marker routeMarker = new Marker(mapView);
        // The marker sits at the route's start location, not at the centre of its bbox.
        GeoPoint location = new GeoPoint(
                route.getStartLocation().getLocation().getLatitude(),
                route.getStartLocation().getLocation().getLongitude());
        routeMarker.setIcon(markerFactory.getDrawableIconForRoute(route));
        routeMarker.setPosition(location);
        routeMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // The route is captured per marker, so each marker reports its own route.
                return onRouteClicked(route);
            }
        });

        return routeMarker;
    }


    protected boolean onRouteClicked(Route route) {
        // Replaces the tooltip's route and shows it with animation, even if it is already visible
        // for another route.
        routeTooltipView.setRoute(route, true);

        if (tooltipHider == null) {
            tooltipHider = new Runnable() {
                @Override
                public void run() {
                    routeTooltipView.dismiss(true);
                }
            };
        }
        // Cancelling the pending hide first restarts the timer on every tap, so the tooltip stays
        // for the full AUTOHIDE_DELAY in milliseconds after the latest tap.
        routeTooltipView.removeCallbacks(tooltipHider);
        routeTooltipView.postDelayed(tooltipHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));
        // Returns false, so the marker tap is reported to osmdroid as not handled.
        return false;
    }
}
