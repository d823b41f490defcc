/*
 * A route-following map screen: it shows an offline tile map with the route line, clustered
 * routepoint markers, start-location markers and the user's position, and reacts when the user
 * walks into a routepoint's proximity zone. onCreate sets up the views and the location service,
 * registers an alert listener and a location listener, starts location updates, then builds the
 * map and restores the overview and follow modes. update() rebuilds the markers and proximity
 * alerts once route, themes and routepoints are all present. An entered alert posts a notification
 * and then either flashes the alert button (media points) or opens the tooltip (instruction
 * points); both hide again after AUTOHIDE_DELAY. Zoom, center, follow mode and overview mode are
 * saved to the instance state and restored from it.
 */
package nl.solleria.jimbo.route.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.osmdroid.tileprovider.MapArchiveTileProviderBasic;
import nl.solleria.jimbo.overlay.ZoomingMarkerClusterer;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.StartLocation;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutepointTooltipView;
import nl.solleria.jimbo.route.view.RoutesMapView;
import nl.solleria.jimbo.route.view.overlay.RouteLayer;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;

import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.piwik.sdk.TrackHelper;

/**
 * route, routepoints, routeThemes, routeId, vibrator and jimboApplication are not declared here
 * and come from the superclass.
 */
public class RouteActivity2 extends BaseRoutepointActivity {

    protected final static String TAG = "routeActivity";

    /**
     * Instance-state keys for the map center and zoom; both initializeView and prepareMap read
     * them back.
     */
    private static final String CHOSEN_CENTER_LAT = "map.x";
    private static final String CHOSEN_CENTER_LNG = "map.y";
    private static final String CHOSEN_ZOOM_LVL = "map.zoom";

    private static final String CHOSEN_FOLLOW = "map.follow";
    private static final String CHOSEN_ROUTE_MODE = "map.route.mode";

    /**
     * A fixed id means each new proximity notification replaces the previous one instead of
     * stacking up.
     */
    public static final int NOTIFICATION_ID = 44;

    /**
     * Minimum zoom read from resources; setIsOverview raises the map to at least this level.
     */
    protected int walkLevel;
    /**
     * When true, every location update recenters the map; dragging the map clears it.
     */
    protected boolean followMode = false;

    protected Button alertButton;
    protected MapView mapView;
    protected Runnable alertButtonHider;
    protected Runnable tooltipHider;
    protected RoutepointTooltipView tooltip;
    protected ToggleButton routeModeToggle;
    protected ToggleButton trackingButton;
    protected ItemizedIconOverlay<UserLocationOverlay> userLocationOverlay;
    protected RouteIconFactory markerFactory;
    protected RouteLayer routeLayer;
    protected MapArchiveTileProviderBasic tileProvider;

    protected LocationTrackingService.LocationListener alertListener;
    protected LocationTrackingService locationTrackingService;

    protected Animation mediaDiscoveredAnimation;
    protected Routepoint currentMediaAlert;
    protected InstructionRoutepoint currentInstruction;
    protected Routepoint selectedRoutepoint;
    protected ZoomingMarkerClusterer routepointsClusterer;

    /**
     * True means the route's bounding box is shown and follow mode is off; false means the map
     * follows the user.
     */
    protected boolean isOverview = true;

    /**
     * Filled only from a saved instance state; while they are non-null, every update() restores
     * this position instead of zooming to the route.
     */
    protected Integer savedZoom = null;
    protected Double savedLat = null;
    protected Double savedLng = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        initializeView(savedInstanceState);
        checkGPSEnabled();

        // start location updates.
        alertListener = new LocationTrackingService.LocationListener() {
            @Override
            public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint alert) {
                // Only alerts whose payload is a Routepoint are handled; any other payload is
                // ignored.
                Object alertObject = alert.getObject();
                if (alertObject instanceof Routepoint) {
                    Routepoint routepoint = (Routepoint) alertObject;
                    showNotification(routepoint);
                    alertTriggered(routepoint);
                    // The label joins default name, route id and routepoint guid with "~", e.g.
                    // "Mill~12~abc".
                    String label = String.format("%s~%s~%s", routepoint.getDefaultName(), route.getId(), routepoint.getGuid());

                    // Each entered alert counts as one "alert" event, named by its routepoint.
                    TrackHelper.track().event("Route", "alert").name(label).value(1f).with(jimboApplication.getTracker());
                }
            }
        };
        locationTrackingService.addListener(alertListener);

        // Each change of the "location.location" state key redraws the user marker and, in follow
        // mode, recenters the map.
        addListener("location.location", new Blackboard.AppStateListener<Location>() {
            @Override
            public void onStateChanged(String key, Location location) {
                updateLocation(location);
            }
        });

        locationTrackingService.startLocationUpdates();

        // prepareMap must come before initializeViewState, since setIsOverview reads mapView and
        // walkLevel.
        prepareMap(savedInstanceState);
        initializeViewState(savedInstanceState);
    }

    protected void initializeViewState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            setIsOverview(savedInstanceState.getBoolean(CHOSEN_ROUTE_MODE), false);
            setFollowMode(savedInstanceState.getBoolean(CHOSEN_FOLLOW));
        } else {
            setIsOverview(true, false);
            setFollowMode(false);
        }
    }

    protected int getContentViewId() {
        return R.layout.route;
    }

    protected void initializeView(Bundle savedInstanceState) {
        // This first factory has no route or themes; it serves the user-location icon until
        // update() replaces it with one built from the loaded route.
        markerFactory = new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background);
        walkLevel = getResources().getInteger(R.integer.WALKING_ZOOM_LEVEL);
        if (savedInstanceState != null) {
            savedZoom = savedInstanceState.getInt(CHOSEN_ZOOM_LVL);
            savedLat = savedInstanceState.getDouble(CHOSEN_CENTER_LAT);
            savedLng = savedInstanceState.getDouble(CHOSEN_CENTER_LNG);
        }

        // keep screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getContentViewId());
        routeModeToggle = findViewById(R.id.routeModeToggle);
        trackingButton = findViewById(R.id.userTrackingToggle);
        alertButton = findViewById(R.id.mediaAlertButton);
        tooltip = findViewById(R.id.routepointTooltip);
        // The tooltip starts hidden, without animation.
        tooltip.dismiss(false);
        initFilter();
        mediaDiscoveredAnimation = AnimationUtils.loadAnimation(this, R.anim.moi_discovery_animation);
        locationTrackingService = (LocationTrackingService) jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
    }

    /**
     * Closes the tile archive, then clears the alerts and removes the listener so this activity
     * gets no more alerts; updates are stopped only if still active.
     */
    @Override
    protected void onDestroy() {
        // close sources
        tileProvider.closeSources();
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.removeListener(alertListener);
        if (locationTrackingService.locationUpdatesActive()) {
            locationTrackingService.stopLocationUpdates();
        }
        super.onDestroy();
    }


    @Override
    public void back(View v) {
        super.back(v);
        // Alerts are cleared and updates stopped on back, so onDestroy's locationUpdatesActive
        // check then skips its own stop call.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.stopLocationUpdates();
    }

    protected void showNotification(Routepoint routepoint) {
        // The notification opens the activity registered under "onRoutepointSelected" with this
        // route id and the point's combined id.
        Class targetActivity = jimboApplication.getActivityClass("onRoutepointSelected");
        Intent resultIntent = new Intent(this, targetActivity);
        resultIntent.putExtra("nl.solleria.jimbo.route.id", routeId);
        resultIntent.putExtra("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The back stack is built from the target's declared parent activities, so Back from the
        // opened screen leads to its parent. With request code 0 and FLAG_UPDATE_CURRENT, one
        // PendingIntent is reused and its extras are replaced by the latest routepoint.
        stackBuilder.addParentStack(targetActivity);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(resultPendingIntent)
                .setContentTitle(routepoint.getName())
                .setContentText(Html.fromHtml(routepoint.getDescription(this)))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // the notification id allows updating the notification later on.
        nm.notify(NOTIFICATION_ID, builder.build());

    }

    /**
     * Sets the flag and the toggle; the map is centered at once only when a location is already
     * known.
     */
    public void setFollowMode(boolean followMode) {
        this.followMode = followMode;
        trackingButton.setChecked(followMode);
        if (followMode && locationTrackingService.getLocation() != null) {
            centerOnUser(locationTrackingService.getLocation());
        }
    }

    public void setIsOverview(boolean isOverview, boolean animated) {
        this.isOverview = isOverview;

        // Applies in both modes: with walkLevel 16 and zoom 12 the map goes to 16, and in overview
        // the bounding-box zoom that follows may change it again.
        if(mapView.getZoomLevel() < walkLevel){
            mapView.getController().setZoom(walkLevel);
        }

        // With no route loaded yet, only the flags change.
        if (isOverview && route != null) {
            RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), animated);
        }
        // in overview mode, we disable the follow mode.
        setFollowMode(!isOverview);
    }

    public void alertTriggered(Routepoint routepoint) {
        // Re-entering the point that is already current does nothing, so a point alerts once until
        // a different point of the same kind triggers.
        if (routepoint instanceof MediaRoutepoint && !routepoint.equals(currentMediaAlert)) {
            vibrator.vibrate(400);
            this.currentMediaAlert = routepoint;
            alertButton.setVisibility(View.VISIBLE);
            // setBackground needs API 16; on older devices the button keeps its default
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable icon = markerFactory.getDrawableIconForRoutepoint(routepoint);
                alertButton.setBackground(icon);
            }
            // Clearing first makes the animation restart from its beginning on each new alert.
            alertButton.clearAnimation();
            alertButton.startAnimation(mediaDiscoveredAnimation);

            // The hider is created once and reused, so removeCallbacks can cancel the pending hide
            // and each new alert restarts the full delay.
            if (alertButtonHider == null) {
                alertButtonHider = new Runnable() {
                    @Override
                    public void run() {
                        alertButton.setVisibility(View.INVISIBLE);
                        alertButton.clearAnimation();
                    }
                };
            }
            alertButton.removeCallbacks(alertButtonHider);
            alertButton.postDelayed(alertButtonHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));
        } else if (routepoint instanceof InstructionRoutepoint && !routepoint.equals(this.currentInstruction)) {
            vibrator.vibrate(400);
            this.currentInstruction = (InstructionRoutepoint) routepoint;
            showRoutepoint(this.currentInstruction);
        }

    }

    /**
     * Stores the point for tooltipDetails and restarts the tooltip's auto-hide timer. As a marker
     * click handler, returning false reports the click as not handled.
     */
    public boolean showRoutepoint(Routepoint routepoint) {
        tooltip.setRoutepoint(routepoint);
        selectedRoutepoint = routepoint;
        // auto hide too.
        if (tooltipHider == null) {
            tooltipHider = new Runnable() {
                @Override
                public void run() {
                    tooltip.dismiss(true);
                }
            };
        }
        tooltip.removeCallbacks(tooltipHider);
        tooltip.postDelayed(tooltipHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));
        return false;
    }

    public void toList(View v) {
        Intent intent = jimboApplication.getIntentForActivity("onRoutepointListActivity");
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        startActivity(intent);
    }

    public void toggleFollowMode(View v) {
        // Follow mode cannot be switched while no location is known; a dialog says so instead.
        if (locationTrackingService.getLocation() == null) {
            DialogHelper.inform(this, getResources().getString(R.string.location_not_determined));
        } else {
            setFollowMode(!followMode);
        }
    }

    public void toggleIsOverview(View v) {
        setIsOverview(!isOverview, true);
    }


    public void showAlert(View v) {
        // GONE here, while the auto-hider sets INVISIBLE.
        alertButton.setVisibility(View.GONE);
        onRoutepointSelected(currentMediaAlert);
    }


    public void tooltipDetails(View v) {
        // The tooltip is dismissed first, then the remembered point is opened if one was set.
        dismissTooltip(v);
        if (selectedRoutepoint != null) {
            onRoutepointSelected(selectedRoutepoint);
        }
    }

    public void dismissTooltip(View v) {
        tooltip.dismiss(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved keys match what initializeView, prepareMap and initializeViewState read back;
        // super is called last.
        outState.putInt(CHOSEN_ZOOM_LVL, mapView.getZoomLevel());
        outState.putDouble(CHOSEN_CENTER_LAT, mapView.getMapCenter().getLatitude());
        outState.putDouble(CHOSEN_CENTER_LNG, mapView.getMapCenter().getLongitude());
        outState.putBoolean(CHOSEN_FOLLOW, followMode);
        outState.putBoolean(CHOSEN_ROUTE_MODE, isOverview);

        super.onSaveInstanceState(outState);
    }

    protected void centerOnUser(Location location) {
        if (location != null) {
            mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Replaces the single user marker. Removing and re-adding the overlay moves it to the end of
     * the overlay list, so it is drawn above overlays added earlier, such as the clusterer.
     */
    protected void updateLocation(Location location) {
        if (followMode) {
            centerOnUser(location);
        }
        userLocationOverlay.removeAllItems();
        userLocationOverlay.addItem(new UserLocationOverlay(location));
        mapView.getOverlayManager().remove(userLocationOverlay);
        mapView.getOverlayManager().add(userLocationOverlay);
        mapView.invalidate();
    }

    /**
     * True while any of map, route, themes or routepoints is missing; update() then does nothing.
     */
    protected boolean doNoUpdate() {
        return mapView == null || route == null || routeThemes == null || routepoints == null;
    }

    @Override
    protected void update() {
        if (doNoUpdate()) {
            return;
        }

        tooltip.dismiss(true);
        // The factory is rebuilt with the route and its themes, and the tooltip is given the same
        // one.
        markerFactory = new RouteIconFactoryImpl(this, route, routeThemes, R.drawable.ic_map_marker_background);
        tooltip.setIconFactory(markerFactory);
        // The old clusterer is removed first so that repeated updates do not stack duplicate
        // markers.
        if (routepointsClusterer != null) {
            mapView.getOverlayManager().remove(routepointsClusterer);
        }
        routepointsClusterer = new ZoomingMarkerClusterer(this);
        mapView.getOverlayManager().add(routepointsClusterer);
        routepointsClusterer.setIcon(markerFactory.getBitmapForCluster());
        // Alerts are cleared before re-adding, so each media or instruction point is registered
        // exactly once per update.
        locationTrackingService.clearProximityAlerts();
        routeLayer.setRoute(route);
        for (final Routepoint routepoint : routepoints) {
            routepointsClusterer.add(createRoutepointMarker(routepoint));
            // also add routepoints to proximity alerts.
            if (routepoint instanceof MediaRoutepoint || routepoint instanceof InstructionRoutepoint) {
                // Alerts fire at the point's trigger location, which is a separate value from its
                // marker location.
                locationTrackingService.addProximityAlert(
                        new LocationTrackingService.SimpleProximityAlert(routepoint.getTriggerLocation(), routepoint));
            }
        }

        mapView.invalidate();

        /**
         * restore a saved map position; otherwise, in overview mode,
         * zoom to the route.
         */
        if (savedZoom != null && savedLat != null && savedLng != null) {
            mapView.getController().setZoom(savedZoom);
            mapView.getController().setCenter(new GeoPoint(savedLat, savedLng));
        } else if (isOverview) {
            RoutesMapView.zoomToBoundingBox(mapView, route.getBbox(), false);
        }

        /**
         * Show any starting locations if any
         */
        List<StartLocation> startLocationList = route.getStartingSpots();
        // The loop iterates over a copy so that removing from the live list is allowed. It removes
        // all direct Marker overlays, meaning the previous start markers; routepoint markers sit
        // inside the clusterer and stay.
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            if (overlay instanceof Marker) mapView.getOverlays().remove(overlay);
        }
        for (StartLocation startLocation : startLocationList) {

            Marker startLocationMarker = createStartLocationMarker(startLocation);

            // Start markers are centered on their point rather than using the default anchor.
            startLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
            this.mapView.getOverlays().add(startLocationMarker);
        }
    }

    protected Marker createStartLocationMarker(StartLocation startLocation) {
        Marker startLocationMarker = new Marker(mapView);
        GeoPoint location = new GeoPoint(startLocation.getLocation().getLatitude(), startLocation.getLocation().getLongitude());
        Drawable icon = markerFactory.getDrawableIconForStartingPoint(startLocation);
        startLocationMarker.setIcon(icon);
        startLocationMarker.setPosition(location);
        return startLocationMarker;
    }

    protected Marker createRoutepointMarker(final Routepoint routepoint) {
        Marker routepointMarker = new Marker(mapView);
        GeoPoint location = new GeoPoint(routepoint.getLocation().getLat(), routepoint.getLocation().getLng());
        Drawable icon = markerFactory.getDrawableIconForRoutepoint(routepoint);
        routepointMarker.setIcon(icon);
        routepointMarker.setPosition(location);
        // The listener captures this routepoint, so a tap shows its tooltip.
        routepointMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                return showRoutepoint(routepoint);
            }
        });
        return routepointMarker;
    }

    /**
     * Map item with empty title and snippet at the user's location, drawn with the factory's user
     * icon centered on that spot.
     */
    class UserLocationOverlay extends OverlayItem {
        public UserLocationOverlay(Location location) {
            super("", "", new GeoPoint(location));
            Bitmap icon = markerFactory.getIconForUserLocation();
            setMarker(new BitmapDrawable(getResources(), icon));
            setMarkerHotspot(HotspotPlace.CENTER);
        }
    }

    protected void prepareMap(Bundle savedInstanceState) {
        // setup map
        File base = getDir("osmdroid", Context.MODE_PRIVATE);
        Configuration.getInstance().setOsmdroidBasePath(base);
        Configuration.getInstance().setOsmdroidTileCache(new File(base, "tilecache"));

        mapView = findViewById(R.id.mapView);
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);

        // create offline tileprovider.
        tileProvider = new MapArchiveTileProviderBasic(getBaseContext(), getRouteService().getPixelTilesFile(routeId).getAbsolutePath());

        mapView.setTileProvider(tileProvider);
        // Any drag switches follow mode off and unchecks the toggle; returning false leaves the
        // gesture to the map.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean res = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    followMode = false;
                    // stop following the user while the map is being moved.
                    trackingButton.setChecked(false);
                }
                return res;
            }
        });

        // Route layer
        this.routeLayer = new RouteLayer(mapView);

        // Starts empty with no gesture listener; updateLocation fills it with one item.
        userLocationOverlay = new ItemizedIconOverlay<UserLocationOverlay>(new ArrayList<UserLocationOverlay>(), null, this);
        mapView.getOverlayManager().add(userLocationOverlay);

        if (savedInstanceState != null) {
            // Zoom and center are restored here as well, and update() restores them again from the
            // saved fields.
            mapView.getController().setZoom(savedInstanceState.getInt(CHOSEN_ZOOM_LVL));
            mapView.getController().setCenter(new GeoPoint(savedInstanceState.getDouble(CHOSEN_CENTER_LAT), savedInstanceState.getDouble(CHOSEN_CENTER_LNG)));
        }
        // The last known location is drawn at once instead of waiting for the next update.
        if (locationTrackingService.getLocation() != null) {
            updateLocation(locationTrackingService.getLocation());
        }
    }

}
