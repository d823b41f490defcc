/*
 * Drives the route services through the Blackboard: each test writes a filter, or clears a result
 * key to null, and then `await` runs the main looper until the services publish the variable it
 * expects. The server is started once for the whole class. Every test that stops it starts it
 * again in a `finally`, so later tests still find it running. `syncedRouteService` waits for the
 * first list of live routes, so each test starts from a synced database. `install` starts the
 * download service by hand from the intent that `startInstalling` queued. `shown`, `listFor` and
 * `byId` read the published `ROUTES` list as ids or as routes.
 */
package nl.solleria.jimbo.route.services;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.basevariant.SplashActivity;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.services.PackageService;
import nl.solleria.jimbo.services.Service;

/**
 * The route jobs of RouteService, RouteSpatialiteService, RoutepointService and
 * RouteBackgroundDownloadService against the stand-in server, which holds the live routes 101,
 * 102 and 104 and the test route 103.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteServiceTest {

    /**
     * Role ids used as keys both in the `RoleThemeAmounts` counts and in the role lists that
     * `RouteFilter` takes.
     */
    private static final String WALK = "uso.db.route_roles.WalkRouteRole";
    private static final String BIKE = "uso.db.route_roles.BikeRouteRole";

    private JimboApplication app;
    /**
     * The shared board: services read filters from it and publish lists, amounts and details on
     * it.
     */
    private Blackboard board;

    /**
     * Runs once before any test.
     */
    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    @Before
    public void setUp() {
        app = (JimboApplication) RuntimeEnvironment.getApplication();
        board = app.getBlackboard();
    }

    @Test
    public void launcherSyncsLiveRoutesIntoTheDatabase() throws Exception {
        // The sync runs in the background, so the list is awaited rather than read straight after
        // the launcher is set up.
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> asList("104", "101", "102").equals(shown()));
        RouteService service = routeService();
        assertEquals("Boswandeling Elswout", service.getRoute("104").getName().getDefaultValue());
        // A null for 103 shows that only the live routes reach the database.
        assertNull(service.getRoute("103"));
        // Syncing stores the route list but no package files, so each route starts out not
        // installed.
        assertEquals(Package.State.NOT_INSTALLED, service.getRoute("104").getState());
    }

    @Test
    public void publishesTheStoredRoutesWhenTheServerIsUnreachable() throws Exception {
        RouteService service = syncedRouteService();
        StandIn.stop();
        try {
            // Clearing the list first makes the `await` below wait for a fresh publish instead of
            // passing on the list left over from syncing.
            board.putVariable(RouteService.ROUTES, null);
            service.startUpdatingFromOnline();
            await(() -> board.getVariable(RouteService.ROUTES) != null);
            // With the server down, all three ids still come back, so the list is read from the
            // database; the sync status records the failed online call.
            assertEquals(asList("104", "101", "102"), shown());
            assertEquals(Service.SyncStatus.error, board.getVariable(RouteService.ROUTES_ONLINE_SYNC_STATUS));
        } finally {
            StandIn.server();
        }
    }

    @Test
    public void listFollowsTheFilter() throws Exception {
        syncedRouteService();
        RouteFilter filter = board.getVariable(RouteService.ROUTES_FILTER);
        // Argument order is all, walk, bike, nature, heritage: 3 routes, 2 walking, 1 bike, 2 with
        // each theme.
        RoleThemeAmounts amounts = board.getVariable(RouteService.ROUTES_FILTER_AMOUNTS);
        assertAmounts(amounts, 3, 2, 1, 2, 2);

        filter.setSortOrder(RouteFilter.SortOrder.Length);
        assertEquals(asList("101", "104", "102"), listFor(filter));
        // Sorting by distance before the location is known falls back to the names
        filter.setSortOrder(RouteFilter.SortOrder.Location);
        assertEquals(asList("104", "101", "102"), listFor(filter));
        // In Overveen: 1.0 km from the start of 101, 1.1 km from 102 and 1.6 km from 104
        filter.setLocation(new Location(52.40, 4.60));
        assertEquals(asList("101", "102", "104"), listFor(filter));
        // The distance is in metres, with a 30 m margin around the 1.0 km in the comment above;
        // `byId` reads the list just published.
        assertEquals(1044, byId("101").getDistanceToCurrentLocation(), 30);

        filter.setSortOrder(RouteFilter.SortOrder.Alphabet);
        filter.setThemeIds(new ArrayList<>(asList("theme-historie")));
        assertEquals(asList("104", "101"), listFor(filter));
        // With the heritage theme only (104 and 101 left), the role counts follow the selection
        // (walk 2, bike 0) while all and both theme counts stay at their totals.
        assertAmounts(board.<RoleThemeAmounts>getVariable(RouteService.ROUTES_FILTER_AMOUNTS), 3, 2, 0, 2, 2);

        filter.setThemeIds(new ArrayList<String>());
        filter.setRoleIds(new ArrayList<>(asList(BIKE)));
        assertEquals(asList("102"), listFor(filter));
        // The other way round: with bike only (102 left), the role counts stay at 2 and 1, while
        // the theme counts follow the selection (nature 1, heritage 0).
        assertAmounts(board.<RoleThemeAmounts>getVariable(RouteService.ROUTES_FILTER_AMOUNTS), 3, 2, 1, 1, 0);

        filter.setRoleIds(new ArrayList<String>());
        filter.setFilterInstalled(true);
        // Nothing is installed yet; `listFor` waits for non-null, so an empty list still ends the
        // wait.
        assertEquals(Collections.emptyList(), listFor(filter));
    }

    @Test
    public void routeDetailsComeFromTheDatabaseAndTheServer() throws Exception {
        RouteService service = syncedRouteService();
        service.startRetrievingRouteDetails("102");
        // Read without awaiting, so details from the database are on the board as soon as the call
        // returns.
        Route details = board.getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        assertEquals("Fietsroute Overveen - Zandvoort", details.getName().getDefaultValue());

        List<String> calls = new ArrayList<>();
        service.startRetrievingRouteDetailsFromOnline("104", recorder(calls));
        await(() -> calls.size() == 3);
        // `onEnd` is recorded before `processResult`, so the result arrives after the end
        // callback.
        assertEquals(asList("start", "end", "result 104"), calls);
        Route online = board.getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        assertEquals("http://localhost:8089/api/routes/104", online.getLink().getHref());
        // Details fetched online still carry the route's local install state.
        assertEquals(Package.State.NOT_INSTALLED, online.getState());

        StandIn.stop();
        try {
            calls.clear();
            service.startRetrievingRouteDetailsFromOnline("101", recorder(calls));
            await(() -> calls.size() == 3);
            assertEquals("error", calls.get(2));
            // The failed fetch ends with `processError` and leaves the earlier details object on
            // the board.
            assertSame(online, board.getVariable(RouteService.ROUTES_ROUTE_DETAILS));
        } finally {
            StandIn.server();
        }
    }

    @Test
    public void installsAndUninstallsARoute() throws Exception {
        RouteService service = syncedRouteService();
        install(service, "101");

        File folder = service.getPackagePath("101");
        // After install the package folder holds both databases, the route media and the POI
        // images.
        for (String file : asList("mois.sqlite", "mapdata.sqlite", "media/media-101-1.png", "poi_images/spot-3001.png")) {
            assertTrue(file, new File(folder, file).isFile());
        }
        Map<String, Package.Progress> progress = board.getVariable(PackageService.PACKAGE_PROGRESS_MAP);
        // Delta 0: the progress must read exactly 100 percent.
        assertEquals(100, progress.get("101").getPercentage(), 0);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals(app.getString(nl.solleria.common.R.string.package_download_notification_complete),
                shadowOf(notification).getContentTitle());
        // The installed-only filter built here is reused by `listFor` after uninstalling.
        RouteFilter filter = new RouteFilter(board.<RouteFilter>getVariable(RouteService.ROUTES_FILTER));
        filter.setFilterInstalled(true);
        assertEquals(asList("101"), listFor(filter));

        // Another package service (offline pages) starting up keeps the recorded states, and its
        // list that can't be loaded doesn't stop it hearing of the route's state changes
        StandIn.stop();
        try {
            app.getServicesRegistry().getOrCreateService(OfflinePackageService.name, OfflinePackageService.class);
            service.startRetrievingRouteDetails("101");
            // Read without awaiting: the details show `INSTALLED` even though the offline service
            // failed to load its list.
            assertEquals(Package.State.INSTALLED, board.<Route>getVariable(RouteService.ROUTES_ROUTE_DETAILS).getState());

            service.uninstall(service.getRoute("101"));
            // Runs the main-thread work of `uninstall` before the folder and state are checked.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            StandIn.server();
        }
        assertFalse(folder.exists());
        assertEquals(Package.State.NOT_INSTALLED, service.getRoute("101").getState());
        // The same installed-only filter now gives an empty list.
        assertEquals(Collections.emptyList(), listFor(filter));

        // Files that can't be moved into place (none were unpacked) leave the route not installed
        try {
            // Calls `install` directly, not `startInstalling`, so it runs on this thread and its
            // exception reaches the test.
            service.install(service.getRoute("104"));
            fail("installed without files");
        } catch (RuntimeException expected) {
        }
        assertEquals(Collections.emptyList(), listFor(filter));
    }

    @Test
    public void routepointsOfAnInstalledRoute() throws Exception {
        RouteService service = syncedRouteService();
        RoutepointService routepoints = (RoutepointService) app.getServicesRegistry().getOrCreateService(RoutepointService.name, RoutepointService.class);
        RoutepointFilter filter = board.getVariable(RoutepointService.ROUTEPOINTS_FILTER);
        // Both media are open in June (media-101-2 only from April to November)
        filter.setDate(new GregorianCalendar(2026, 5, 15).getTime());

        // Not installed: no routepoints file yet
        routepoints.startRetrievingRoutepoints(service.getRoute("104"));
        await(() -> board.getVariable(RoutepointService.ROUTEPOINTS) != null);
        // For a route without a routepoints file, the published value is an empty list, not null.
        assertEquals(Collections.emptyList(), board.getVariable(RoutepointService.ROUTEPOINTS));

        install(service, "101");
        // Cleared so that the wait below ends only on amounts from this retrieval; the test then
        // reads `ROUTEPOINTS` at once, so it relies on both being published by then.
        board.putVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS, null);
        routepoints.startRetrievingRoutepoints(service.getRoute("101"));
        await(() -> board.getVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS) != null);
        List<Routepoint> points = board.getVariable(RoutepointService.ROUTEPOINTS);
        assertEquals(asList("Duinvallei", "Eerebegraafplaats", "Film van de duinen", "Geluid van de veldleeuwerik", "Linksaf", "Rechtdoor",
                "Visitor centre De Zandwaaier", "Bloemendaal Cemetery of Honour", "Parkeerplaats Koevlak", "Bushalte Zeeweg"), names(points));
        assertTrue(new File(points.get(0).getThumbNailImageUrl().substring("file://".length())).isFile());
        assertTrue(new File(points.get(6).getFullImageUrl().substring("file://".length())).isFile());
        RoleThemeAmounts amounts = board.getVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS);
        assertEquals(6, amounts.getAmount(RoleThemeAmounts.ALL));
        assertEquals(2, amounts.getAmount(RoleThemeAmounts.INSTRUCTIONS));
        assertEquals(1, amounts.getAmount("theme-natuur"));
        assertEquals(1, amounts.getAmount("theme-historie"));

        // Writing a point's combined id under this key makes the service publish that point's
        // details, read back at once without awaiting.
        board.putVariable("nl.solleria.jimbo.route.point.id", points.get(3).getCombinedId());
        // `assertSame` shows the details are the same object as in the published list, not a fresh
        // load.
        assertSame(points.get(3), board.getVariable(RoutepointService.ROUTEPOINT_DETAILS));

        // Heritage media only, on a December day when the cemetery's media point is closed
        filter.setSelectedThemes(new ArrayList<>(asList("theme-historie")));
        filter.setDate(new GregorianCalendar(2026, 11, 15).getTime());
        board.putVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS, null);
        // The same filter object, changed in place, is put back; putting it starts a new
        // retrieval.
        board.putVariable(RoutepointService.ROUTEPOINTS_FILTER, filter);
        await(() -> board.getVariable(RoutepointService.ROUTEPOINTS_FILTER_AMOUNTS) != null);
        assertEquals(asList("Visitor centre De Zandwaaier", "Bloemendaal Cemetery of Honour", "Parkeerplaats Koevlak",
                "Bushalte Zeeweg"), names(board.<List<Routepoint>>getVariable(RoutepointService.ROUTEPOINTS)));
    }

    // ------------------------------------------------------------------------------------------

    private RouteService routeService() {
        return (RouteService) app.getServicesRegistry().getOrCreateService(RouteService.name, RouteService.class);
    }

    /** The route service as the launcher starts it, once the server's live routes are listed. */
    private RouteService syncedRouteService() throws Exception {
        RouteService service = routeService();
        // `shown` gives null until a list is published, and `equals(null)` is false, so the wait
        // goes on until then.
        await(() -> asList("104", "101", "102").equals(shown()));
        return service;
    }

    /** Installs as the route screen does: the download service runs the intent it is started with. */
    private void install(RouteService service, String id) throws Exception {
        // Robolectric doesn't run started services by itself. The test takes the queued intent,
        // checks that it targets the download service, and creates the service and starts it with
        // that intent.
        service.startInstalling(service.getRoute(id));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RouteBackgroundDownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RouteBackgroundDownloadService.class, intent).create().startCommand(0, 1);
        // The `&&` means the progress map is read only once the state map shows `INSTALLED`.
        await(() -> Package.State.INSTALLED == board.<Map<String, Package.State>>getVariable(PackageService.PACKAGE_STATE_MAP).get(id)
                && board.<Map<String, Package.Progress>>getVariable(PackageService.PACKAGE_PROGRESS_MAP).get(id).progress == 100);
    }

    private List<String> listFor(RouteFilter filter) throws Exception {
        // The list is cleared before the filter is put, so the `await` sees only the list built
        // for this filter, even when the same filter object is put again.
        board.putVariable(RouteService.ROUTES, null);
        board.putVariable(RouteService.ROUTES_FILTER, filter);
        await(() -> board.getVariable(RouteService.ROUTES) != null);
        return shown();
    }

    private List<String> shown() {
        List<Route> routes = board.getVariable(RouteService.ROUTES);
        // Null means no list has been published yet; `await` conditions treat it as not ready.
        if (routes == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Route route : routes) {
            ids.add(route.getId());
        }
        return ids;
    }

    private Route byId(String id) {
        // Searches the list last published on the board.
        for (Route route : board.<List<Route>>getVariable(RouteService.ROUTES)) {
            if (route.getId().equals(id)) {
                return route;
            }
        }
        return null;
    }

    private static void assertAmounts(RoleThemeAmounts amounts, int all, int walk, int bike, int nature, int heritage) {
        // Comparing all five counts as one list makes a failure show every count together.
        assertEquals(asList(all, walk, bike, nature, heritage), asList(amounts.getAmount(RoleThemeAmounts.ALL),
                amounts.getAmount(WALK), amounts.getAmount(BIKE), amounts.getAmount("theme-natuur"), amounts.getAmount("theme-historie")));
    }

    private static List<String> names(List<Routepoint> points) {
        List<String> names = new ArrayList<>();
        for (Routepoint point : points) {
            names.add(point.getName());
        }
        return names;
    }

    /**
     * Records each callback as a string, so a test can check both the order of the calls and the
     * route id in the result.
     */
    private static ResultCallBack<Route> recorder(final List<String> calls) {
        return new ResultCallBack<Route>() {
            public void processResult(Route route) { calls.add("result " + route.getId()); }
            public void processError(Exception e) { calls.add("error"); }
            public void onStart() { calls.add("start"); }
            public void onEnd() { calls.add("end"); }
        };
    }

    /** Runs the main looper, where the background tasks hand in their results, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Gives the background work 20 seconds before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Results from background tasks are posted to the main looper, so it has to be run for
            // them to land on the board; the short sleep lets those threads get on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
