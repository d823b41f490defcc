/*
 * Stores routes in a Spatialite table whose rows hold an online json copy, an optional installed
 * json copy and a start point. getList and retrieveAmounts turn a RouteFilter into sets of select,
 * from, where, order and group-by fragments through convertFilter, then pass them to the inherited
 * createQuery and performQuery. instantiateRoute rebuilds each row into a Route, preferring the
 * installed copy but keeping the online meta and links. update replaces the online copies after
 * dropping rows that are not installed, while installRoute and uninstallRoute write only the
 * installed column; each insert-or-replace keeps the other column through a subselect.
 */
package nl.solleria.jimbo.route.services;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jsqlite.Stmt;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.util.JsonTools;
import nl.solleria.spatialite.SpatialiteService;

public class RouteSpatialiteService extends SpatialiteService implements ListDataProvider<List<Route>, RouteFilter> {

    protected static final String SELECT_PART = "distinct r.json, r.installedJson";
    protected static final String FROM_PART = "routes r";
    protected static final String SINGLE_WHERE_PART = "r.id='%q'";
    protected static final String DELETE_ALL = "delete from routes;";
    /**
     * Removes rows that were never installed or were uninstalled, since uninstalling only nulls
     * installedJson.
     */
    protected static final String DELETE_UNINSTALLED_QUERY = "delete from routes where installedJson is null;";
    /**
     * Insert-or-replace rewrites the whole row, so the subselect carries the existing online json
     * over; only installedJson takes the new value. Parameters run id, lng, lat, json, id,
     * matching performUpdate.
     */
    protected static final String INSTALL_ROUTE_QUERY = "insert or replace into routes (id, location, installedJson, json) values ('%q', MakePoint(%q, %q, 4326), '%q', (select json from routes where id = '%q'));";
    protected static final String UNINSTALL_ROUTE_QUERY = "update routes set installedJson = null where id = '%q';";
    /**
     * Mirror of INSTALL_ROUTE_QUERY: json takes the new value and the subselect carries the
     * existing installedJson over, with the same parameter order.
     */
    protected static final String UPDATE_ROUTES_FROM_ONLINE_QUERY = "insert or replace into routes (id, location, json, installedJson) values ('%q', MakePoint(%q, %q, 4326), '%q', (select installedJson from routes where id = '%q'));";

    protected static final String TAG = "route_spatialite_client";

    public RouteSpatialiteService(String spatialiteFile) {
        super(spatialiteFile);
    }

    @Override
    public List<Route> getList(RouteFilter routeFilter) {

        // Insertion order matters: json and installedJson stay columns 0 and 1, so a distance
        // column added by convertFilter lands at index 2, where instantiateRoute reads it.
        Set<String> selectParts = new LinkedHashSet<>(Collections.singletonList(SELECT_PART));
        Set<String> fromParts = new LinkedHashSet<>(Collections.singletonList(FROM_PART));
        Set<String> whereParts = new HashSet<>();
        Set<String> orderParts = new HashSet<>();
        Set<String> groupByParts = new HashSet<>();

        convertFilter(routeFilter, selectParts, fromParts, whereParts, orderParts);

        final String query = createQuery(selectParts, fromParts, whereParts, orderParts, groupByParts);
        final List<Route> results = new ArrayList<>();
        // Must match the condition under which convertFilter adds the distance column; otherwise
        // column 2 would be read when it does not exist.
        final boolean isDistance = (routeFilter.getLocation() != null
                && routeFilter.getSortOrder() == RouteFilter.SortOrder.Location);
        try {
            performQuery(query, new ResultSetCallback() {
                @Override
                public void handleResult(Stmt stmt) throws jsqlite.Exception {
                    try {
                        results.add(instantiateRoute(stmt, isDistance));
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling SQL result", e);
                        // The RuntimeException stops the query and is caught by the outer handler,
                        // so the returned list holds only the rows read before the failure.
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting routes from db", e);
        }

        return results;
    }

    public Route getRoute(String id) {
        // The id's quotes are doubled so it stays inside the quoted literal.
        String query = "select json, installedJson from routes where id = '" + escapeLiteral(id) + "'";
        final List<Route> routes = new ArrayList<>();
        try {
            performQuery(query, new ResultSetCallback() {
                @Override
                public void handleResult(Stmt stmt) throws jsqlite.Exception {
                    try {
                        routes.add(instantiateRoute(stmt, false));
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling SQL result", e);
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error getting object from db", e);
        }
        // Null when no row matches or the query failed.
        return routes.size() > 0 ? routes.get(0) : null;
    }

    public Routepoint getRoutePoint(String id) {
        return null;
    }

    /**
     * Runs three queries into one result: a total count, per-role counts that ignore the role
     * selection, and per-theme counts that ignore the theme selection.
     */
    public RoleThemeAmounts retrieveAmounts(RouteFilter filter) {
        final RoleThemeAmounts result = new RoleThemeAmounts();
        Set<String> fromParts = new LinkedHashSet<>(Collections.singletonList(FROM_PART));
        Set<String> whereParts = new LinkedHashSet<>();
        Set<String> groupByParts = Collections.emptySet();
        // These immutable empty sets are safe to pass on because both filter copies below have no
        // sort order, so convertFilter never adds to orderParts.
        Set<String> orderParts = Collections.emptySet();

        try{
            if (filter.isFilterInstalled()) {
                whereParts.add("r.installedJson is not null");
            }

            // The total honours only the installed filter, not the role or theme selection.
            String allQuery = createQuery(Collections.singleton("count(*)"), fromParts, whereParts, orderParts, groupByParts);
            performQuery(allQuery, new ResultSetCallback() {
                @Override
                public void handleResult(Stmt stmt) throws jsqlite.Exception {
                    result.setAll(stmt.column_int(0));
                }
            });

            Set<String> selectParts = new LinkedHashSet<>(Arrays.asList("distinct jr.value as role", "count(jr.value) as amount"));
            // json_tree walks every node under $.roles; keeping nodes whose key is _clazz yields
            // one row per role entry, counted per role value.
            fromParts = new LinkedHashSet<>(Arrays.asList("routes r", "json_tree(r.json, '$.roles') jr"));
            whereParts = new LinkedHashSet<>(Collections.singleton("jr.key = '_clazz'"));
            groupByParts = new LinkedHashSet<>(Collections.singletonList("jr.value"));

            RouteFilter fltr = new RouteFilter(filter);
            // Clearing the roles keeps the counts from shrinking to the roles already chosen; a
            // null sort order stops convertFilter adding order terms or a distance column.
            fltr.setRoleIds(Collections.<String>emptyList());
            fltr.setSortOrder(null);
            if (fltr.getThemeIds().size() > 0) {
                // With themes selected, convertFilter joins the theme tree as jt, and grouping on
                // it as well gives one row per role and theme pair.
                groupByParts.add("jt.value");
            }
            convertFilter(fltr, selectParts, fromParts, whereParts, orderParts);

            String roleQuery = createQuery(selectParts, fromParts, whereParts, orderParts, groupByParts);
            performQuery(roleQuery, new ResultSetCallback() {
                @Override
                public void handleResult(Stmt stmt) throws jsqlite.Exception {
                    result.setRoleAmount(stmt.column_string(0), stmt.column_int(1));
                }
            });

            selectParts = new LinkedHashSet<>(Arrays.asList("distinct jt.value as routeThemeId", "count(jt.value) as amount"));
            // Same scheme for themes: nodes under $.routeThemeIds with key guid, counted per theme
            // value.
            fromParts = new LinkedHashSet<>(Arrays.asList("routes r", "json_tree(r.json, '$.routeThemeIds') jt"));
            whereParts = new LinkedHashSet<>(Collections.singleton("jt.key = 'guid'"));
            groupByParts = new LinkedHashSet<>(Collections.singletonList("jt.value"));

            fltr = new RouteFilter(filter);
            fltr.setThemeIds(Collections.<String>emptyList());
            fltr.setSortOrder(null);
            if (fltr.getRoleIds().size() > 0) {
                // With roles selected, convertFilter joins the role tree as jr, so each row is a
                // theme and role pair.
                groupByParts.add("jr.value");
            }
            convertFilter(fltr, selectParts, fromParts, whereParts, orderParts);

            String themeQuery = createQuery(selectParts, fromParts, whereParts, orderParts, groupByParts);
            performQuery(themeQuery, new ResultSetCallback() {
                @Override
                public void handleResult(Stmt stmt) throws jsqlite.Exception {
                    result.setThemeAmount(stmt.column_string(0), stmt.column_int(1));
                }
            });
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error querying amounts", e);
        }
        return result;
    }

    public void installRoute(Route route) throws jsqlite.Exception {
        performUpdate(route, INSTALL_ROUTE_QUERY);
    }

    public void uninstallRoute(Route route) throws jsqlite.Exception {
        executeQuery(UNINSTALL_ROUTE_QUERY, null, new String[]{route.getId()});
    }

    public void removeAllRoutes() throws jsqlite.Exception {
        executeQuery(DELETE_ALL, null, null);
    }

    public void update(List<Route> routes) throws jsqlite.Exception {
        // Deleting first matters: new rows are written with a null installedJson, so a later
        // delete would wipe them; installed rows survive and keep their installed copy through the
        // subselect.
        deleteUninstalledRoutes();
        for (Route route : routes) {
            performUpdate(route, UPDATE_ROUTES_FROM_ONLINE_QUERY);
        }
    }

    protected void deleteUninstalledRoutes() throws jsqlite.Exception {
        executeQuery(DELETE_UNINSTALLED_QUERY, null, null);
    }

    protected void convertFilter(RouteFilter routeFilter, Set<String> selectParts, Set<String> fromParts, Set<String> whereParts, Set<String> orderParts) {

        // A null sort order adds no ordering.
        if (routeFilter.getSortOrder() != null) {
            switch (routeFilter.getSortOrder()) {
                case Alphabet:
                    // Sorts by the value of the first entry in the name array.
                    orderParts.add("json_extract(r.json, '$.name[0].value')");
                    break;
                case Length:
                    orderParts.add("json_extract(r.json, '$.length')");
                    break;
                case Location:
                    if (routeFilter.getLocation() != null) {
                        // Coordinates go into WKT as decimal text, longitude first since a point
                        // is x then y; both points move from 4326 to 3035, whose units are metres,
                        // before Distance.
                        String lat = "" + routeFilter.getLocation().getLat();
                        String lng = "" + routeFilter.getLocation().getLng();
                        selectParts.add("Distance(Transform(GeomFromText('POINT(" + lng + " " + lat + ")', 4326), 3035), Transform(location, 3035)) as distance ");
                        orderParts.add("distance");
                    } else {
                        orderParts.add("json_extract(r.json, '$.name[0].value')");
                    }
                    break;
            }
        }

        if (routeFilter.isFilterInstalled()) {
            whereParts.add("r.installedJson is not null");
        }

        // Selected themes are OR-ed, e.g. ["a","b"] gives "(jt.value = 'a' or jt.value = 'b')"; a
        // route with both themes joins twice, and the distinct in SELECT_PART collapses those rows
        // in getList.
        if (routeFilter.getThemeIds() != null && routeFilter.getThemeIds().size() > 0) {
            ArrayList<String> themeWhereParts = new ArrayList<>();
            for (String themeId : routeFilter.getThemeIds()) {
                themeWhereParts.add("jt.value = '" + escapeLiteral(themeId) + "'");
            }
            fromParts.add("json_tree(r.json, '$.routeThemeIds') jt");
            whereParts.add("jt.key = 'guid'");
            whereParts.add("(" + TextUtils.join(" or ", themeWhereParts) + ")");
        }

        // Role conditions are AND-ed with the theme ones, so a route must match at least one
        // selected theme and at least one selected role.
        if (routeFilter.getRoleIds() != null && routeFilter.getRoleIds().size() > 0) {
            ArrayList<String> roleWhereParts = new ArrayList<>();
            for (String roleId : routeFilter.getRoleIds()) {
                roleWhereParts.add("jr.value = '" + escapeLiteral(roleId) + "'");
            }
            fromParts.add("json_tree(r.json, '$.roles') jr");
            whereParts.add("jr.key = '_clazz'");
            whereParts.add("(" + TextUtils.join(" or ", roleWhereParts) + ")");
        }
    }

    /**
     * Parameters run id, lng, lat, json, id, matching both insert queries, where MakePoint takes x
     * then y; the route needs a start location.
     */
    protected void performUpdate(Route route, String query) throws jsqlite.Exception {
        try {
            String routeJson = JsonTools.toJsonString(route);
            String routeId = route.getId();
            String lat = "" + route.getStartLocation().getLocation().getLatitude();
            String lng = "" + route.getStartLocation().getLocation().getLongitude();
            executeQuery(query, null, new String[]{routeId, lng, lat, routeJson, routeId});
        } catch (IOException ioe) {
            Log.e(TAG, "Error serializing route to json", ioe);
            // The IOException becomes a jsqlite.Exception so callers handle one type; its cause is
            // only logged.
            throw new jsqlite.Exception("Error serializing route to json");
        }
    }

    protected Route instantiateRoute(Stmt statement, boolean distanceQuery) throws jsqlite.Exception, IOException, InstantiationException, IllegalAccessException {
        Route route = JsonTools.fromJsonString(Route.class, statement.column_string(0));
        // Column 0 is the online copy and column 1 the installed copy.
        Route installedRoute = JsonTools.fromJsonString(Route.class, statement.column_string(1));
        if (installedRoute != null) {
            // The installed copy's own meta is kept as installedMeta, while meta and links come
            // from the online copy so they reflect the latest online data.
            installedRoute.setInstalledMeta(installedRoute.getMeta());
            installedRoute.setMeta(route.getMeta());
            installedRoute.setLink(route.getLink());
            installedRoute.setRouteDataLink(route.getRouteDataLink());
            installedRoute.setTilesDataLink(route.getTilesDataLink());
            installedRoute.setVectorTilesLink(route.getVectorTilesLink());
            route = installedRoute;
        }

        if (distanceQuery) {
            // Column 2 exists only when convertFilter added the distance select.
            route.setDistanceToCurrentLocation(statement.column_double(2));
        }

        return route;
    }

    // Doubles single quotes so the value can be placed inside a quoted SQL literal.
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
