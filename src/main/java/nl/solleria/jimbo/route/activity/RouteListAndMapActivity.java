/*
 * Shows the available routes either as a list or on a map, with a switch between all routes and
 * installed routes only, and a sort/filter panel that can be shown or hidden. Shared state lives
 * on the application blackboard: the RouteFilter under "routes.filter" is read, changed and
 * written back by the downloaded switch, location updates, sort choices and role/theme toggles,
 * while listeners on "routes.routes", "routes.filter" and "routes.filter.amounts" push new values
 * into the views. Creation runs in a fixed order: osmdroid paths are set, the layout is inflated,
 * the views are looked up, saved state is restored through the switcher setters, and then services
 * and listeners are set up. Picking a route in either view opens a detail screen, which depends on
 * whether the route is planned.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.util.List;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.BaseFilterView;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.route.view.RoutesMapView;
import nl.solleria.jimbo.route.view.RoutesSortFilterView;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.widget.StateSwitcher;

import org.osmdroid.config.Configuration;

public class RouteListAndMapActivity extends BaseActivity implements StateSwitcher.StateListener,
        RoutesListView.RouteSelectedListener {

    protected static final String TAG = "route_list_map";
    /**
     * Bundle keys: the two switcher keys hold enum ordinals, and the menu key holds whether the
     * sort/filter panel was visible.
     */
    protected static final String SAVED_DISPLAY_SWITCHER_STATE = "SAVED_DISPLAY_SWITCHER_STATE";
    protected static final String SAVED_DOWNLOADED_SWITCHER_STATE = "SAVED_DOWNLOADED_SWITCHER_STATE";
    protected static final String SAVED_MENU_STATE = "SAVED_MENU_STATE";

    protected RoutesListView listView;
    protected RoutesMapView mapView;
    protected RoutesSortFilterView routesSortFilterView;
    protected StateSwitcher listMapSwitcher;
    protected StateSwitcher downloadedSwitcher;
    protected LocationTrackingService.LocationListener locationListener;
    /**
     * True only while onStateChanged handles a switcher tap, so the setters don't push the state
     * back into the switcher that already shows it.
     */
    protected boolean userChange = false;

    /**
     * Callers change the returned filter and then hand it to setRouteFilter, which puts it back
     * under the same blackboard key that the "routes.filter" listener in initListeners watches.
     */
    protected RouteFilter getRouteFilter(){
        return (RouteFilter)jimboApplication.getBlackboard().getVariable("routes.filter");
    }
    protected void setRouteFilter(RouteFilter filter){
        jimboApplication.getBlackboard().putVariable("routes.filter", filter);
    }

    /**
     * Ordinals match the list/map switcher's state index: List is 0 and Map is 1. Conversion uses
     * ordinal() one way and values()[state] the other.
     */
    public static enum RouteDisplayMode {
        List, Map;
    }

    /**
     * Updates the switcher only when the change came from code, then makes exactly one of the list
     * and map visible.
     */
    public void setRouteDisplayMode(RouteDisplayMode state) {
        Log.d(TAG, "Setting display mode to: " + state.name());
        if (!userChange) {
            listMapSwitcher.setState(state.ordinal());
        }
        boolean isList = (state == RouteDisplayMode.List);
        listView.setVisibility(isList ? View.VISIBLE : View.GONE);
        mapView.setVisibility(!isList ? View.VISIBLE : View.GONE);
        // Each switch into map mode refits the zoom to show every route, for example when coming
        // back from the list.
        if (!isList) {
            mapView.zoomToShowAllRoutes();
        }
    }

    /**
     * Ordinals match the downloaded switcher's index: AllRoutes is 0 and MyRoutes is 1.
     */
    public static enum RouteDownloadedState {
        AllRoutes, MyRoutes;
    }

    public void setDownloadedState(RouteDownloadedState state) {
        Log.d(TAG, "Setting downloaded state to: " + state.name());
        RouteFilter filter = getRouteFilter();
        // MyRoutes turns the installed-only filter on and AllRoutes turns it off. The filter is
        // then stored again.
        filter.setFilterInstalled(state == RouteDownloadedState.MyRoutes);
        setRouteFilter(filter);

        if (!userChange) {
            downloadedSwitcher.setState(state.ordinal());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // Only the sort_filter item is handled here; every other item goes to BaseActivity.
        if (item.getItemId() == R.id.sort_filter) {
            toggleSortFilter();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Subclasses can override this to supply another layout, which init passes to setContentView.
     */
    protected int getContentViewId() {
        return R.layout.route_list_and_map;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(savedInstanceState);
    }

    protected void init(Bundle savedInstanceState) {
        // Runs before the layout is inflated, so the osmdroid paths are in place before any view
        // built from it can read them.
        initTileCache();

        setContentView(getContentViewId());
        initView();
        // Must follow initView, because the setters it calls use the switchers and views looked up
        // there.
        restoreState(savedInstanceState);

        initServices();
        // Registered last, once the views exist, because the callbacks write into listView,
        // mapView and routesSortFilterView.
        initListeners();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = this.findViewById(R.id.titleBar);
        // The null check installs the toolbar as the action bar only once, even if setContentView
        // is called again. The test-mode marker is shown only in test mode, and INVISIBLE keeps
        // its space in the layout.
        if (toolbar != null && getSupportActionBar() == null) {
            setSupportActionBar(toolbar);
            View testModeMarker = this.findViewById(R.id.testMode);
            if (testModeMarker != null) {
                testModeMarker.setVisibility(((JimboApplication) getApplication()).isTestMode() ? View.VISIBLE : View.INVISIBLE);
            }
        }

    }

    protected void initServices() {
        RouteService routeService = (RouteService) jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
    }

    /**
     * Tiles are kept under the app-private "osmdroid" directory, which getDir creates when it is
     * missing, with the tile cache in its "tilecache" subfolder.
     */
    protected void initTileCache() {
        File basePath = this.getDir("osmdroid", Context.MODE_PRIVATE);
        Configuration.getInstance().setOsmdroidBasePath(basePath);
        File tileCache = new File(basePath, "tilecache");
        Configuration.getInstance().setOsmdroidTileCache(tileCache);
    }

    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, which maps to List. Stored values come from
            // saveInstanceState, so they index the enum values.
            int displayIndex = savedInstanceState.getInt(SAVED_DISPLAY_SWITCHER_STATE);
            setRouteDisplayMode(RouteDisplayMode.values()[displayIndex]);

            int downloadedIndex = savedInstanceState.getInt(SAVED_DOWNLOADED_SWITCHER_STATE);
            setDownloadedState(RouteDownloadedState.values()[downloadedIndex]);

            boolean visible = savedInstanceState.getBoolean(SAVED_MENU_STATE);
            // initView leaves the panel INVISIBLE, so one toggle makes it visible again.
            if (visible) {
                toggleSortFilter();
            }
        } else {
            // On a fresh start the activity shows the list with all routes.
            setRouteDisplayMode(RouteDisplayMode.List);
            setDownloadedState(RouteDownloadedState.AllRoutes);
        }
    }

    protected void initListeners() {
        addListener("routes.routes", new Blackboard.AppStateListener<List<Route>>() {
            @Override
            public void onStateChanged(String key, List<Route> value) {
                // A null list is ignored by notifyRoutesChanged.
                notifyRoutesChanged(value);
            }
        });

        addListener("routes.filter", new Blackboard.AppStateListener<RouteFilter>() {
            @Override
            public void onStateChanged(String key, RouteFilter value) {
                routesSortFilterView.setRouteFilter(value);
            }
        });
        addListener("routes.filter.amounts", new Blackboard.AppStateListener<RoleThemeAmounts>() {
            @Override
            public void onStateChanged(String key, RoleThemeAmounts value) {
                routesSortFilterView.setRoleThemeAmounts(value);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocationTrackingService locationTrackingService = (LocationTrackingService) jimboApplication.getServicesRegistry()
                .getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        // The listener is kept in a field so that onPause can pass the same instance to
        // stopRetrievingLocation.
        locationTrackingService.startRetrievingLocation(locationListener = new LocationTrackingService.LocationListener() {
            @Override
            public void onWorldLocationChange(Location location) {
                // Update route-filter.
                RouteFilter filter = getRouteFilter();
                // Converts the platform Location into the app's Location, keeping only latitude
                // and longitude. This is the location that the Location sort order needs.
                filter.setLocation(new nl.solleria.jimbo.objects.Location(location.getLatitude(), location.getLongitude()));
                setRouteFilter(filter);
            }
        });
    }

    @Override
    protected void onPause() {
        // The request made in onResume is withdrawn while it still waits for a fix; onResume makes
        // a new one.
        ((LocationTrackingService) jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class)).stopRetrievingLocation(locationListener);
        super.onPause();
    }

    protected void saveInstanceState(Bundle outState) {
        outState.putInt(SAVED_DISPLAY_SWITCHER_STATE, listMapSwitcher.getState());
        outState.putInt(SAVED_DOWNLOADED_SWITCHER_STATE, downloadedSwitcher.getState());
        // Only VISIBLE counts as shown; restoreState toggles the panel back on from this flag.
        outState.putBoolean(SAVED_MENU_STATE, routesSortFilterView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The activity's own keys are written before the base class saves its state.
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    protected void notifyRoutesChanged(List<Route> routes) {
        // With a null list, both views keep showing their previous routes.
        if (routes != null) {
            listView.setRoutes(routes, jimboApplication.getBlackboard());
            mapView.setRoutes(routes, jimboApplication.getBlackboard());
        }
    }

    protected void initView() {
        mapView = findViewById(R.id.routesMap);
        mapView.addRouteSelectedListener(this);
        mapView.setMarkerFactory(new RouteIconFactoryImpl(this, null, null, R.drawable.ic_map_marker_background));

        listView = findViewById(R.id.routesList);
        listView.addRouteSelectedListener(this);

        listMapSwitcher = findViewById(R.id.stateSwitcher);
        listMapSwitcher.addStateListener(this);

        downloadedSwitcher = findViewById(R.id.downloadedSwitcher);
        downloadedSwitcher.addStateListener(this);

        routesSortFilterView = findViewById(R.id.routesSortFilter);
        // The layout may lack the panel; in that case all of the sort/filter wiring is skipped.
        if (routesSortFilterView != null) {
            routesSortFilterView.setSortOrders(RouteFilter.sortOrders);
            routesSortFilterView.addSortOrderListener(new RoutesSortFilterView.SortOrderListener() {
                @Override
                public void onSortChanged(View origin, RouteFilter.SortOrder sortOrder) {
                    RouteFilter routeFilter = getRouteFilter();
                    // If the user picks Location sort before any location is known, for example
                    // before the first fix, a message is shown and the filter and preference stay
                    // unchanged.
                    if ((sortOrder == RouteFilter.SortOrder.Location) && (routeFilter.getLocation() == null)) {
                        DialogHelper.inform(RouteListAndMapActivity.this,
                                RouteListAndMapActivity.this.getResources().getString(R.string.location_not_determined));
                    } else {
                        routeFilter.setSortOrder(sortOrder);
                        setRouteFilter(routeFilter);
                        SharedPreferences prefs = jimboApplication.getSharedPreferences();
                        SharedPreferences.Editor editor = prefs.edit();
                        // The chosen order is stored by enum name under "sort"; apply() writes the
                        // preference in the background.
                        editor.putString("sort", sortOrder.name());
                        editor.apply();
                    }
                }
            });

            routesSortFilterView.addFilterListener(new BaseFilterView.RoleThemeListener() {
                @Override
                public void onRoleThemeSelected(View origin, RoleThemeAmounts.RoleThemeAmount roleTheme) {
                    RouteFilter routeFilter = getRouteFilter();
                    // Flips the chosen role/theme in or out of the filter before storing the
                    // filter again.
                    routeFilter.toggle(roleTheme);
                    setRouteFilter(routeFilter);
                }
            });

            // Starts hidden; INVISIBLE keeps its layout space, and both toggleSortFilter and
            // saveInstanceState compare against VISIBLE.
            routesSortFilterView.setVisibility(View.INVISIBLE);
        }
    }

    protected void toggleSortFilter() {
        boolean visible = routesSortFilterView.getVisibility() == View.VISIBLE;
        // Loads the current filter into the panel before each show or hide, so the panel reflects
        // changes made while it was hidden.
        routesSortFilterView.setRouteFilter(getRouteFilter());
        routesSortFilterView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        removeListeners();
        super.onDestroy();
    }

    protected void removeListeners() {
        // Unregisters this activity from the list/map switcher and from both route views.
        listMapSwitcher.removeListener(this);
        mapView.removeRouteSelectedListener(this);
        listView.removeRouteSelectedListener(this);
    }

    @Override
    public void onStateChanged(View origin, int state) {
        // userChange is raised only around the setter call. For example, tapping Map (state 1)
        // calls setRouteDisplayMode(Map), which then skips listMapSwitcher.setState.
        synchronized (this) {
            userChange = true;
            if (origin == listMapSwitcher) {
                setRouteDisplayMode(RouteDisplayMode.values()[state]);
            } else {
                // Any origin other than listMapSwitcher is treated as the downloaded switcher.
                setDownloadedState(RouteDownloadedState.values()[state]);
            }
            userChange = false;
        }
    }

    @Override
    public void onRouteSelected(Route route) {
        Intent intent = jimboApplication.getIntentForActivity("onRouteSelected");
        // Planned routes open the activity registered under "onPlannedRouteSelected"; all other
        // routes open "onRouteSelected".
        if (route.isPlanned()) {
            intent = jimboApplication.getIntentForActivity("onPlannedRouteSelected");
        }
        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        // The route id travels both as an intent extra and as a blackboard variable under the same
        // key.
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", route.getId());
        startActivity(intent);
    }

    /**
     * Has the View-parameter signature of a layout click handler and opens offline package
     * management.
     */
    public void offlinePackageManagement(View view) {
        Intent intent = jimboApplication.getIntentForActivity("onOfflinePagesManagement");
        startActivity(intent);
    }

}
