/*
 * Lists the routes published under "routes.routes" and opens the right detail activity when one is
 * picked. A location listener writes each new device position into the shared "routes.filter" on
 * the blackboard, and the sort menu edits the same filter. Both follow the same read, change and
 * put back pattern. The location request starts in onCreate and is stopped in onDestroy with the
 * same listener.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.services.LocationTrackingService;

public class RouteListActivity extends BaseActivity implements RoutesListView.RouteSelectedListener {
    protected static final String TAG = "RouteListActivity";

    protected RoutesListView routeListView;
    /**
     * Kept so onDestroy can stop exactly the listener that was registered.
     */
    protected LocationTrackingService.LocationListener locationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.route_list );

        initView();
        addListener("routes.routes", new Blackboard.AppStateListener<List<Route>>() {
            @Override
            public void onStateChanged(String name, List<Route> routes) {
                notifyRoutesChanged(routes);
            }
        });

        /*
         request location tracking.
         */
        LocationTrackingService locationTrackingService = (LocationTrackingService) this.jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        locationTrackingService.startRetrievingLocation(locationListener = new LocationTrackingService.LocationListener() {

            @Override
            public void onWorldLocationChange(Location newLocation) {
                // The filter is changed in place and then put back, so that listeners on
                // "routes.filter" see the new location.
                RouteFilter routeFilter = (RouteFilter) RouteListActivity.this.jimboApplication.getBlackboard().getVariable("routes.filter");
                routeFilter.setLocation(new nl.solleria.jimbo.objects.Location(newLocation.getLatitude(), newLocation.getLongitude()));
                RouteListActivity.this.jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
            }
        });
    }

    protected void notifyRoutesChanged(List<Route> routes) {
        // A null list is ignored and the current list stays on screen.
        if (routes != null) {
            this.routeListView.setRoutes(routes, jimboApplication.getBlackboard());
        }
    }

    private void initView() {

        routeListView = findViewById(R.id.routeList);

        View emptyView = findViewById(R.id.emptyView);
        // Made visible here; from then on the list view decides when to show it instead of the
        // list.
        emptyView.setVisibility(View.VISIBLE);
        this.routeListView.setEmptyView(emptyView);

        this.routeListView.addRouteSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        this.routeListView.removeRouteSelectedListener(this);
        // A location request still waiting for its first fix is withdrawn, with the updates it
        // started.
        ((LocationTrackingService) jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class)).stopRetrievingLocation(locationListener);
        super.onDestroy();
    }

    @Override
    public void onRouteSelected(Route route) {
        Intent intent = jimboApplication.getIntentForActivity("onRouteSelected");

        // Planned routes open the activity registered under "onPlannedRouteSelected", all others
        // "onRouteSelected".
        if (route.isPlanned())
            intent = jimboApplication.getIntentForActivity("onPlannedRouteSelected");

        intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
        // The id is also stored on the blackboard, which RouteDetailActivity reads when its intent
        // has no id.
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", route.getId());

        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main2, menu);

        RouteFilter routeFilter = (RouteFilter) jimboApplication.getBlackboard().getVariable("routes.filter");
        // Checks the menu item matching the filter's current sort order.
        switch (routeFilter.getSortOrder()) {
            case Length:
                menu.findItem(R.id.menu_sort_by_length).setChecked(true);
                break;
            case Alphabet:
                menu.findItem(R.id.menu_sort_by_name).setChecked(true);
                break;
            case Location:
                menu.findItem(R.id.menu_sort_by_distance).setChecked(true);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        RouteFilter routeFilter = (RouteFilter) jimboApplication.getBlackboard().getVariable("routes.filter");

        if (item.getItemId() == R.id.menu_sort_by_length) {
            routeFilter.setSortOrder(RouteFilter.SortOrder.Length);
        } else if (item.getItemId() == R.id.menu_sort_by_name) {
            routeFilter.setSortOrder(RouteFilter.SortOrder.Alphabet);
        } else if (item.getItemId() == R.id.menu_sort_by_distance) {
            routeFilter.setSortOrder(RouteFilter.SortOrder.Location);
        } else
            return super.onOptionsItemSelected(item);
        jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
        item.setChecked(true);
        return handled;
    }
}
