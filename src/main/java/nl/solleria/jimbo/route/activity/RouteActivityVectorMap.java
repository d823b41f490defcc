/*
 * Shows a route on a Mapbox vector map, with clustered routepoint markers, a line for each route
 * part, the user's position, and proximity alerts for media and instruction routepoints. onCreate
 * builds the views, restores follow and overview state, registers two listeners on the shared
 * LocationTrackingService, starts location updates and requests the map asynchronously. onMapReady
 * then sets up the location layer and cluster manager and calls init, which starts fetching route
 * details. update() does nothing until map, view, route and routepoints all exist; it then
 * rebuilds markers and lines only when it receives a different list or route object. Alerts from
 * the service raise a notification and either flash the alert button or open the tooltip, and
 * every lifecycle callback is forwarded to the MapView.
 */
package nl.solleria.jimbo.route.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ToggleButton;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.Cluster;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterItem;
import com.mapbox.mapboxsdk.plugins.cluster.clustering.ClusterManagerPlugin;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.location.LocationEngineAdapter;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.RoutePart;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutepointTooltipView;
import nl.solleria.jimbo.route.view.renderer.RoutepointClusterRenderer;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;

import org.piwik.sdk.TrackHelper;

public class RouteActivityVectorMap extends BaseRoutepointActivity implements OnMapReadyCallback {

    /**
     * Bundle key for followMode, written in onSaveInstanceState and read back in
     * initializeViewState.
     */
    private static final String CHOSEN_FOLLOW = "map.follow";
    /**
     * Bundle key for isOverview, saved and restored together with CHOSEN_FOLLOW.
     */
    private static final String CHOSEN_ROUTE_MODE = "map.route.mode";

    /**
     * Each alert is posted under this one id, so a new alert notification replaces the previous
     * one instead of stacking up.
     */
    public static final int NOTIFICATION_ID = 44;

    protected MapView mapView;

    protected ToggleButton routeModeToggle;
    protected ToggleButton trackingButton;

    /**
     * While true, every location fix from the service moves the camera onto the user.
     */
    protected boolean followMode = false;
    protected boolean isOverview = true;
    /**
     * Decides whether updateRoutePoints fits the camera to the whole route (fresh start) or only
     * reclusters (restored activity).
     */
    protected boolean hasSavedInstance = false;
    /**
     * Stays null until onMapReady, and doNoUpdate blocks drawing until then.
     */
    private MapboxMap mapboxMap = null;
    protected static final String TAG = "routeActivity";

    private ClusterManagerPlugin clusterManagerPlugin = null;
    private RoutepointClusterRenderer clusterRenderer;

    /**
     * Route whose polylines were last added, compared by reference in updateRouteLine so the same
     * route is drawn only once.
     */
    protected Route drawnRoute = null;

    protected Animation mediaDiscoveredAnimation;

    protected LocationEngineAdapter locationEngineAdapter;
    private LocationLayerPlugin locationLayerPlugin;

    protected int walkLevel;

    protected LocationTrackingService.LocationListener alertListener;

    protected LocationTrackingService.LocationListener locationListener;

    protected LocationTrackingService locationTrackingService;

    /**
     * Routepoint list last turned into cluster items and alerts, compared by reference with
     * routepoints in updateRoutePoints.
     */
    protected List<Routepoint> addedRoutepoints;

    /**
     * Starts without route or themes and is replaced in updateRoutePoints; the tooltip and cluster
     * renderer are pointed at the same instance.
     */
    protected RouteIconFactory markerFactory;

    protected RoutepointTooltipView tooltip;
    /**
     * Created once and reused, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    protected Runnable tooltipHider;
    protected Routepoint selectedRoutepoint;
    protected Runnable alertButtonHider;

    protected Button alertButton;

    /**
     * Last media routepoint alerted; a repeat alert for an equal routepoint is ignored until a
     * different one arrives.
     */
    protected Routepoint currentMediaAlert;
    /**
     * Last instruction alerted, tracked separately from media alerts so each kind suppresses only
     * its own repeats.
     */
    protected InstructionRoutepoint currentInstruction;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        markerFactory = new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background);

        // zoom level used while following the user
        walkLevel = getResources().getInteger(R.integer.WALKING_ZOOM_LEVEL);

        // Recorded here because the route points only arrive later, in updateRoutePoints.
        hasSavedInstance = savedInstanceState != null;
        // Mapbox must be initialised with the access token before the layout inflates the MapView.
        Mapbox.getInstance(this, getResources().getString(R.string.mapBoxAccesToken));
        // Must run before initializeViewState, which sets the state of trackingButton found here.
        initializeView();
        initializeViewState(savedInstanceState);
        initFilter();
        checkGPSEnabled();

        // set up alert listener
        alertListener = new LocationTrackingService.LocationListener() {
            @Override
            public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint alert) {
                // Alerts whose object is not a Routepoint are ignored.
                Object alertObject = alert.getObject();
                if (alertObject instanceof Routepoint) {
                    Routepoint routepoint = (Routepoint) alertObject;
                    showNotification(routepoint);
                    RouteActivityVectorMap.this.alertTriggered(routepoint);

                    final String routepointName = routepoint.getDefaultName();
                    final String routeId = RouteActivityVectorMap.this.route.getId();
                    final String routepointId = routepoint.getGuid();
                    // the alert event is named by its routepoint.
                    final String label = String.format("%s~%s~%s", routepointName, routeId, routepointId);

                    TrackHelper.track().event("Route", "alert").name(label).value(1f).with(jimboApplication.getTracker());
                }
            }
        };

        // The service comes from the application registry and can outlive this activity, so both
        // listeners added here are removed in onDestroy.
        locationTrackingService = (LocationTrackingService) jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        locationTrackingService.addListener(alertListener);

        locationEngineAdapter = new LocationEngineAdapter();
        locationListener = new LocationTrackingService.LocationListener() {
            @Override
            public void onWorldLocationChange(Location worldLocation) {
                // Every fix goes to the adapter, which feeds the location layer; the camera only
                // moves in follow mode.
                locationEngineAdapter.onLocationChanged(worldLocation);
                if (followMode) {
                    centerMapOnUser(worldLocation);
                }
            }
        };
        locationTrackingService.addListener(locationListener);

        // Updates start before the map is ready, and onMapReady passes on the last known fix.
        locationTrackingService.startLocationUpdates();

        // Must run before routeId is used to locate the map style file.
        retrieveIds();

        final String styleUrl = "file://" + getRouteService().getMapStyleFile(routeId).getAbsolutePath();
        mapView = findViewById(R.id.mapView);
        mapView.setStyleUrl(styleUrl);

        // MapView needs onCreate with the same bundle before getMapAsync; onMapReady is called
        // back later.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

    }

    @Override
    protected void init() {
        // Runs from onMapReady, so route details are only requested once the map and cluster
        // manager exist to draw them.
        initListeners();
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;

        locationLayerPlugin = new LocationLayerPlugin(mapView, mapboxMap, locationEngineAdapter);
        locationLayerPlugin.setLocationLayerEnabled(4);

        // switch follow mode off when the user moves the map
        mapboxMap.setOnScrollListener(new MapboxMap.OnScrollListener() {
            @Override
            public void onScroll() {
                setFollowMode(false);
            }
        });

        // create cluster manager and custom renderer
        clusterManagerPlugin = new ClusterManagerPlugin<>(this, mapboxMap);
        clusterRenderer = new RoutepointClusterRenderer<>(this, mapboxMap, clusterManagerPlugin);
        clusterRenderer.setMarkerFactory(markerFactory);
        clusterManagerPlugin.setRenderer(clusterRenderer);

        clusterManagerPlugin.setOnClusterClickListener(new ClusterManagerPlugin.OnClusterClickListener<RoutePointsClusterItem>() {
            @Override
            public boolean onClusterClick(Cluster<RoutePointsClusterItem> cluster) {
                // move one zoomlevel when clicking a cluster
                CameraPosition currentCameraPosition = RouteActivityVectorMap.this.mapboxMap.getCameraPosition();
                // Zooms one level in on the cluster and keeps the tilt; for example, zoom 12
                // becomes 13, centred on the cluster's position.
                CameraPosition position = new CameraPosition.Builder()
                        .target(cluster.getPosition())
                        .zoom(currentCameraPosition.zoom + 1d)
                        .tilt(currentCameraPosition.tilt)
                        .build();
                RouteActivityVectorMap.this.mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                return false;
            }
        });

        clusterManagerPlugin.setOnClusterItemClickListener(new ClusterManagerPlugin.OnClusterItemClickListener<RoutePointsClusterItem>() {
            @Override
            public boolean onClusterItemClick(RoutePointsClusterItem item) {
                showRoutepoint(item.getRoutepoint());
                // consume the click, the tooltip is shown instead
                return true;
            }
        });

        // The plugin reclusters when the camera stops moving and routes marker clicks to the two
        // listeners set above.
        mapboxMap.setOnCameraIdleListener(clusterManagerPlugin);
        mapboxMap.setOnMarkerClickListener(clusterManagerPlugin);

        // Called only after the cluster listeners are in place.
        init();

        // Passes on the last known fix so the location layer can show the user before the next
        // update arrives.
        if (locationTrackingService.getLocation() != null) {
            locationEngineAdapter.onLocationChanged(locationTrackingService.getLocation());
        }

    }

    protected void initializeViewState(Bundle savedInstanceState) {

        // Values come from the keys written in onSaveInstanceState; without a bundle both modes
        // start in their defaults.
        if (savedInstanceState != null) {
            isOverview = savedInstanceState.getBoolean(CHOSEN_ROUTE_MODE);
            followMode = savedInstanceState.getBoolean(CHOSEN_FOLLOW);
        } else {
            // start in overview mode
            isOverview = true;
            // not follow
            followMode = false;
        }

        // Keeps the toggle consistent with the restored follow mode.
        trackingButton.setChecked(followMode);
    }

    protected int getContentViewId() {
        return R.layout.base_route_vectormap;
    }

    protected void initializeView() {

        // keep content window alive
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // no titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getContentViewId());

        routeModeToggle = findViewById(R.id.routeModeToggle);
        trackingButton = findViewById(R.id.userTrackingToggle);

        alertButton = findViewById(R.id.mediaAlertButton);

        tooltip = findViewById(R.id.routepointTooltip);
        // The tooltip starts hidden and only appears through showRoutepoint.
        tooltip.dismiss(false);
        // Loaded once and replayed on the alert button by alertTriggered.
        mediaDiscoveredAnimation = AnimationUtils.loadAnimation(this, R.anim.moi_discovery_animation);

    }

    @Override
    public void back(View v) {

        super.back(v);
        // Leaving by the back action also drops all alerts and stops updates; onDestroy checks
        // locationUpdatesActive before stopping again.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.stopLocationUpdates();

    }

    protected void showNotification(Routepoint routepoint) {

        String key = "onRoutepointSelected";

        // The notification target is looked up by key rather than named directly.
        Class<?> targetActivity = jimboApplication.getActivityClass(key);
        Intent resultIntent = new Intent(this, targetActivity);
        resultIntent.putExtra("nl.solleria.jimbo.route.id", routeId);
        resultIntent.putExtra("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the target's parent activities, so pressing back after opening from the
        // notification goes up through them.
        stackBuilder.addParentStack(targetActivity);
        stackBuilder.addNextIntent(resultIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused, and its
        // extras are replaced by the latest routepoint.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The description is HTML and is rendered with Html.fromHtml; setAutoCancel removes the
        // notification when tapped.
        builder
                .setContentIntent(resultPendingIntent)
                .setContentTitle(routepoint.getName())
                .setContentText(Html.fromHtml(routepoint.getDescription(this)))
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());

    }

    public void setFollowMode(boolean followMode) {

        this.followMode = followMode;
        // Also keeps the toggle in sync when follow mode is turned off by the scroll listener.
        trackingButton.setChecked(followMode);
        // Without a known location only the flag changes; otherwise the camera goes to walkLevel,
        // centred on the last fix.
        if (followMode && locationTrackingService.getLocation() != null) {
            Location location = locationTrackingService.getLocation();
            LatLng center = new LatLng(location.getLatitude(), location.getLongitude());
            setMapZoomAndCenter(walkLevel, center);
        }
    }

    public void setIsOverview(boolean isOverview, boolean animated) {

        // Overview and follow are opposites: entering overview fits the route and turns follow
        // off, and leaving it turns follow on.
        this.isOverview = isOverview;
        if (isOverview) {
            showWholeRoute();
        }
        setFollowMode(!isOverview);

    }

    protected void showWholeRoute() {

        assert this.mapboxMap != null;
        assert this.route != null;

        // The camera fits the route's bounding box from its two corners, with 50 pixels of
        // padding, using an eased move.
        GeoPoint ne = this.route.getBbox().getNorthEast();
        GeoPoint sw = this.route.getBbox().getSouthWest();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
                .include(new LatLng(ne.getLatitude(), ne.getLongitude()))
                .include(new LatLng(sw.getLatitude(), sw.getLongitude()))
                .build(), 50);
        mapboxMap.easeCamera(cameraUpdate);

    }

    protected void setMapZoomAndCenter(int zoom, LatLng center) {

        // Only target and zoom change; the current tilt is carried over.
        CameraPosition currentCameraPosition = mapboxMap.getCameraPosition();
        CameraPosition position = new CameraPosition.Builder()
                .target(center)
                .zoom(zoom)
                .tilt(currentCameraPosition.tilt)
                .build();

        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));

    }

    /**
     * alert notification
     */
    public void alertTriggered(final Routepoint routepoint) {

        // Only media and instruction routepoints react, and only when they differ by equals from
        // the last alert of the same kind.
        if (routepoint instanceof MediaRoutepoint && !routepoint.equals(currentMediaAlert)) {

            // Vibrates for 400 milliseconds.
            vibrator.vibrate(400);
            currentMediaAlert = routepoint;
            alertButton.setVisibility(View.VISIBLE);

            // setBackground needs API 16; on older devices the button keeps its own background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable iconDrawable = markerFactory.getDrawableIconForRoutepoint(routepoint);
                alertButton.setBackground(iconDrawable);
            }
            alertButton.clearAnimation();
            alertButton.startAnimation(mediaDiscoveredAnimation);


            if (alertButtonHider == null) {
                alertButtonHider = new Runnable() {
                    @Override
                    public void run() {
                        alertButton.setVisibility(View.INVISIBLE);
                        alertButton.clearAnimation();
                    }
                };
            }
            // Cancelling the pending hide before reposting restarts the timeout, so repeated
            // alerts keep the button visible for a full AUTOHIDE_DELAY.
            alertButton.removeCallbacks(alertButtonHider);
            alertButton.postDelayed(alertButtonHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));

        } else if (routepoint instanceof InstructionRoutepoint && !routepoint.equals(currentInstruction)) {

            vibrator.vibrate(400);
            currentInstruction = (InstructionRoutepoint) routepoint;
            // Instructions are shown in the tooltip instead of on the alert button.
            showRoutepoint(currentInstruction);

        }

    }

    public void showRoutepoint(Routepoint routepoint) {

        // selectedRoutepoint is kept for tooltipDetails, which opens the details of whatever the
        // tooltip last showed.
        tooltip.setRoutepoint(routepoint);
        selectedRoutepoint = routepoint;

        if (tooltipHider == null) {
            tooltipHider = new Runnable() {
                @Override
                public void run() {
                    tooltip.dismiss(true);
                }
            };
        }

        // Restarts the auto-hide delay, so a new routepoint gets its full display time.
        tooltip.removeCallbacks(tooltipHider);
        tooltip.postDelayed(tooltipHider, getResources().getInteger(R.integer.AUTOHIDE_DELAY));

    }

    public void toList(View v) {

        Intent intent = jimboApplication.getIntentForActivity("onRoutepointListActivity");
        // Uses route.getId(), so this needs the route to be loaded.
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        startActivity(intent);

    }

    public void toggleFollowMode(View v) {

        // Follow mode can only be switched, on or off, once a location is known; otherwise the
        // user gets a dialog.
        if (locationTrackingService.getLocation() != null) {
            setFollowMode(!followMode);
        } else {
            DialogHelper.inform(this, getResources().getString(R.string.location_not_determined));
        }

    }

    public void toggleIsOverview(View v) {

        setIsOverview(!isOverview, true);

    }

    public void showAlert(View v) {

        // Hidden with GONE here, while the timed hider in alertTriggered uses INVISIBLE.
        this.alertButton.setVisibility(View.GONE);
        onRoutepointSelected(currentMediaAlert);

    }

    public void tooltipDetails(View v) {

        // The tooltip is closed first, then the details of the selected routepoint are opened if
        // there is one.
        dismissTooltip(v);
        if (selectedRoutepoint != null) {
            onRoutepointSelected(selectedRoutepoint);
        }

    }

    public void dismissTooltip(View v) {

        tooltip.dismiss(true);

    }

    protected void centerMapOnUser(Location location) {
        // Only the target changes, so the current zoom is kept; a null location is ignored.
        if( location != null ) {
            LatLng targetLocation = new LatLng(location);
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLng(targetLocation));
        }
    }

    protected boolean doNoUpdate() {
        // True while any of the map, view, route or routepoint list is still missing.
        return mapboxMap == null || mapView == null || route == null || routepoints == null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void update() {

        // Stops early until all required parts exist; points are updated before the line.
        if (doNoUpdate()) {
            return;
        }

        updateRoutePoints();
        updateRouteLine();

    }

    public void updateRoutePoints() {

        // Compared by reference: a new list instance triggers a full rebuild, while changes made
        // inside the same list are not picked up.
        if (routepoints != addedRoutepoints) {
            addedRoutepoints = routepoints;
            tooltip.dismiss(true);
            // Rebuilt now that route and themes are known, and shared with the tooltip and
            // renderer so both draw the same icons.
            markerFactory = new RouteIconFactoryImpl(this, route, routeThemes, R.drawable.ic_map_marker_background);
            tooltip.setIconFactory(markerFactory);
            clusterRenderer.setMarkerFactory(markerFactory);

            // Old alerts are cleared first, so alerts from a previous list cannot fire.
            locationTrackingService.clearProximityAlerts();

            clusterManagerPlugin.clearItems();

            List<RoutePointsClusterItem> routePointsClusterItems = new ArrayList<>();
            for (Routepoint routepoint : routepoints) {
                RoutePointsClusterItem routePointsClusterItem = new RoutePointsClusterItem(routepoint);
                routePointsClusterItems.add(routePointsClusterItem);

                // add proximity alert
                if (routepoint instanceof MediaRoutepoint
                        || routepoint instanceof InstructionRoutepoint
                        ) {
                    // Only media and instruction routepoints get an alert, placed at their trigger
                    // location and not at the marker position.
                    locationTrackingService.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(routepoint.getTriggerLocation(), routepoint));
                }

            }

            clusterManagerPlugin.addItems(routePointsClusterItems);

            // On a fresh start the camera fits the whole route; after a restore it is left where
            // it is.
            if (!hasSavedInstance) {
                showWholeRoute();
            } else {
                // forces the clusterrendere to reinitialize with current mapbox settings.
                clusterManagerPlugin.cluster();
            }

        }

    }

    public void updateRouteLine() {

        // Compared by reference; a different Route object adds its own polylines.
        if (route != null && route != drawnRoute) {

            // Set before drawing, so a route without parts is still marked drawn and is not
            // checked again.
            drawnRoute = route;

            if (route.getRouteParts() != null) {
                // create polyline for each route part
                for (RoutePart routePart : route.getRouteParts()) {
                    List<LatLng> points = new ArrayList<>();
                    for (nl.solleria.jimbo.objects.Location p : routePart.getCoordinates()) {
                        points.add(new LatLng(p.getLat(), p.getLng()));
                    }
                    // Each route part becomes a separate polyline, 6 wide, in a fixed colour.
                    mapboxMap.addPolyline(new PolylineOptions()
                            .addAll(points)
                            .color(Color.parseColor("#c2185b"))
                            .width(6));
                }
            }

        }

    }

    @Override
    public void onStart() {

        super.onStart();
        mapView.onStart();
        // The plugin only exists after onMapReady, which can come after the first onStart.
        if (locationLayerPlugin != null) {
            locationLayerPlugin.onStart();
        }
        // Asks the adapter that feeds the location layer for location updates.
        locationEngineAdapter.requestLocationUpdates();

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // keep location services running
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
        // Same null guard as in onStart, for a stop that comes before the map is ready.
        if (locationLayerPlugin != null) {
            locationLayerPlugin.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared service would otherwise keep its alerts and call both listeners on a
        // destroyed activity.
        locationTrackingService.clearProximityAlerts();
        locationTrackingService.removeListener(alertListener);
        locationTrackingService.removeListener(locationListener);
        // Guarded because back may already have stopped the updates.
        if (locationTrackingService.locationUpdatesActive()) {
            locationTrackingService.stopLocationUpdates();
        }
        mapView.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Map state goes into the same bundle that mapView.onCreate reads back on recreation.
        mapView.onSaveInstanceState(outState);
        outState.putBoolean(CHOSEN_FOLLOW, followMode);
        outState.putBoolean(CHOSEN_ROUTE_MODE, isOverview);
        super.onSaveInstanceState(outState);
    }

    /**
     * An inner class, so getSnippet can use the activity's application context to build the
     * description.
     */
    public class RoutePointsClusterItem implements ClusterItem {
        private final LatLng position;
        private final Routepoint routepoint;

        public RoutePointsClusterItem(Routepoint routepoint) {
            // Position is taken once from getLocation when the item is created, so markers sit at
            // the routepoint's location, not its trigger location.
            position = new LatLng(routepoint.getLocation().getLat(), routepoint.getLocation().getLng());
            this.routepoint = routepoint;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public String getTitle() {
            return routepoint.getName();
        }

        @Override
        public String getSnippet() {
            // The description is built again on every call, using the application context.
            return routepoint.getDescription(getApplicationContext());
        }

        public Routepoint getRoutepoint() {
            return routepoint;
        }
    }

}
