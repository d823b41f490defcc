/*
 * Route screen for the base variant that uses its own layout and listens to two blackboard keys.
 * It stores the routepoints and route they carry and calls update. When route details arrive it
 * also points the routepoint filter at the route and, for an installed route, starts routepoint
 * retrieval.
 */
package nl.solleria.jimbo.route.basevariant;

import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.activity.RouteActivity2;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.services.RoutepointFilter;

public class RouteActivity extends RouteActivity2 {
    @Override
    protected void initListeners() {
        addListener("routes.routepoints", new Blackboard.AppStateListener<List<Routepoint>>() {
            @Override
            public void onStateChanged(String key, List<Routepoint> routepoints) {
                // A null list is ignored, so the routepoints already held stay in place.
                if (routepoints == null) {
                    return;
                }

                RouteActivity.this.routepoints = routepoints;
                RouteActivity.this.update();
            }
        });
        addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
            @Override
            public void onStateChanged(String key, Route route) {
                // The route is stored and update runs before the filter is changed or retrieval is
                // started.
                RouteActivity.this.route = route;
                RouteActivity.this.update();

                RoutepointFilter routepointFilter = RouteActivity.this.getRoutepointFilter();
                routepointFilter.setRoute(route);
                RouteActivity.this.setRoutepointFilter(routepointFilter);

                // Routepoints are only requested for routes whose package is installed.
                if (PackageUtils.isInstalled(route)) {
                    RouteActivity.this.getRoutepointService().startRetrievingRoutepoints(route);
                }
            }
        });
    }

    @Override
    protected int getContentViewId() {
        return R.layout.base_route;
    }

    @Override
    protected boolean doNoUpdate() {
        // Returns true, meaning update should be skipped, while the map view, the route or its
        // routepoints is still missing.
        return mapView == null || route == null || routepoints == null;
    }
}
