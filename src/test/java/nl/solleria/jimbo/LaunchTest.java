/*
 * Drives the route app under Robolectric, from the launch intent through the splash screens to the
 * route list, the list-and-map switcher and the plain list. Along the way it checks sorting by
 * distance, the Heritage theme filter, the map's marker clusters, tooltip taps and the intents
 * that open route details. One server from StandIn serves the whole class. Screens are opened and
 * run with AppStart's open, run and waitForNext, and until polls a condition while running the
 * app. Helpers read route ids from adapters, find rows by any text inside them, simulate a GPS fix
 * and tap a route's start on the map. The last test binds a route row by hand from the JSON files
 * in the server's data folder.
 */
package nl.solleria.jimbo;

import static nl.solleria.jimbo.AppStart.open;
import static nl.solleria.jimbo.AppStart.run;
import static nl.solleria.jimbo.AppStart.waitForNext;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.activity.RouteListActivity;
import nl.solleria.jimbo.route.activity.RouteListAndMapActivity;
import nl.solleria.jimbo.route.activity.SplashActivity;
import nl.solleria.jimbo.route.basevariant.RouteRowViewBinder;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.view.RouteTooltipView;
import nl.solleria.jimbo.route.view.overlay.RouteViewHelper;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.services.Service;

/**
 * From the launcher to route selection, and the route selection screens with the stand-in's routes
 * (live: 101 "Duinwandeling", 3.3 km, at 52.4046,4.5866; 102 "Fietsroute", 6.8 km, at 52.3915,4.6095;
 * 104 "Boswandeling", 3.9 km, at 52.392,4.62).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * This runs once before any test. StandIn keeps the server in a static field, so other test
     * classes reuse the same one.
     */
    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    /**
     * Robolectric's application is cast to JimboApplication, which holds the services registry,
     * blackboard and preferences the tests read.
     */
    private static JimboApplication app() {
        return (JimboApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Polls the condition, running the app for 100 ms between checks, and fails with "timed out"
     * once 30 s of wall-clock time have passed. The condition is checked before the clock, so one
     * that already holds returns at once.
     */
    private static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            run(100);
        }
    }

    /** What the splash does before route selection opens. */
    private static void startRouteService() {
        // Tests that open a route screen without going through the splash call this first, so the
        // screen finds a RouteService in the registry.
        app().getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
    }

    /**
     * Returns the item ids in row order, or an empty list while there is no adapter yet, so until
     * can poll before the screen is ready. Every item must be a Route or the cast fails.
     */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((Route) adapter.getItem(i)).getId());
        }
        return ids;
    }

    /**
     * Builds each row fresh from the adapter rather than reading on-screen children, and clicks
     * the first row whose texts include the exact string. The index is passed as both position and
     * id, and the test fails if no row matches.
     */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        fail("no row " + text);
    }

    /**
     * Collects the view's own text and then, depth first in child order, the text of every
     * TextView below it.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Returns the first text starting with "Heritage" in any filter row. It returns null while the
     * adapter is missing or no row has it yet. The whole text is returned because clickRow matches
     * texts exactly and only the prefix is fixed here.
     */
    private static String heritage(ListView filters) {
        for (int i = 0; filters.getAdapter() != null && i < filters.getAdapter().getCount(); i++) {
            for (String text : texts(filters.getAdapter().getView(i, null, filters))) {
                if (text.startsWith("Heritage")) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Chooses the Heritage theme in the screen's filter panel: 104 and 101 are in it, 102 is not. */
    private static void chooseHeritage(Activity screen, ListView list) throws Exception {
        // The wait first covers the filter rows loading. It then requires exactly 104 before 101.
        // That order holds both unsorted and sorted by distance from the fix near 102: about 0.7
        // km to 104 against about 2 km to 101.
        ListView filters = screen.findViewById(R.id.filterListView);
        until(() -> heritage(filters) != null);
        clickRow(filters, heritage(filters));
        until(() -> ids(list).equals(List.of("104", "101")));
    }

    private static void locateNear102() {
        // The simulated fix is 5 m accurate and lies 0.0001° from route 102's start in each
        // coordinate. Both the wall-clock time and the elapsed-realtime stamp are set, since a
        // Location carries both.
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.3916);
        location.setLongitude(4.6094);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    private static MapView map(View routesMap) {
        // The routes map view holds the MapView as child 0. The switcher test reads the tooltip
        // from child 1.
        return (MapView) ((ViewGroup) routesMap).getChildAt(0);
    }

    /**
     * Returns every MarkerClusterer among the map's overlays, in overlay order. Tests read the
     * last or the only one for the markers currently shown.
     */
    private static List<MarkerClusterer> clusterers(MapView map) {
        List<MarkerClusterer> clusterers = new ArrayList<>();
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof MarkerClusterer) {
                clusterers.add((MarkerClusterer) overlay);
            }
        }
        return clusterers;
    }

    /** A finger tap on the map where the route's start is. */
    private static void tap(Activity activity, MapView map, Route route) {
        Screenshots.save(activity, "tap");
        // The route's start is projected to pixels in the map's current view, so the tap lands on
        // its marker wherever the map is scrolled.
        Point point = map.getProjection().toPixels(new org.osmdroid.util.GeoPoint(
                route.getStartLocation().getLocation().getLatitude(),
                route.getStartLocation().getLocation().getLongitude()), null);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap, not a drag. Running 600 ms
        // afterwards gives the map time to handle it and show the tooltip.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        run(600);
    }

    @Test
    public void launcherWaitsForTheRoutesThenListsSortsFiltersAndOpensThem() throws Exception {
        // Starting from the package's launch intent lets the manifest decide which splash opens,
        // as a launcher would.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = open(launch);
        assertTrue(splash instanceof nl.solleria.jimbo.route.basevariant.SplashActivity);
        // The splash gets up to 30 s to start its next activity. By then the blackboard must
        // report the route sync as finished.
        Intent next = waitForNext(splash, 30_000);
        assertEquals(nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Service.SyncStatus.finish, app().getBlackboard().getVariable("routes.sync-status"));

        Activity screen = open(next);
        ListView list = screen.findViewById(R.id.routeList);
        // After all three routes load, the initial order is 104, 101, 102.
        until(() -> ids(list).size() == 3);
        assertEquals(List.of("104", "101", "102"), ids(list));

        // Sort by distance: first without a location, then near route 102.
        shadowOf(screen).clickMenuItem(R.id.sort_filter);
        ListView sorts = screen.findViewById(R.id.sortListView);
        // Without any location fix, choosing distance sort shows an alert with the
        // location_not_determined message.
        clickRow(sorts, "Nabijheid");
        assertEquals(screen.getString(R.string.location_not_determined), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        locateNear102();
        // After the fix, the same row is chosen again. Route 102 comes first, since the fix is
        // 0.0001° from its start, and the choice is saved under the "sort" preference as
        // "Location".
        run(200);
        clickRow(sorts, "Nabijheid");
        until(() -> ids(list).get(0).equals("102"));
        assertEquals("Location", app().getSharedPreferences().getString("sort", null));

        // The Heritage filter is applied on top of the distance sort.
        chooseHeritage(screen, list);
        Screenshots.save(screen, "selection-filter");

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        run(200);
        MapView map = map(screen.findViewById(R.id.routesMap));
        assertEquals(2, clusterers(map).get(clusterers(map).size() - 1).getItems().size());

        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        run(200);
        // This row text belongs to route 101, as the id extra on the started intent confirms.
        clickRow(list, "Dune walk Kopje van Bloemendaal");
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(nl.solleria.jimbo.route.basevariant.RouteDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("nl.solleria.jimbo.route.id"));
    }

    @Test
    public void genericSplashAlsoWaitsForTheOfflinePackages() {
        // The generic SplashActivity, opened directly, must also wait for the offline package sync
        // before moving on.
        Activity splash = open(new Intent(app(), SplashActivity.class));
        Intent next = waitForNext(splash, 30_000);
        assertNotNull(next);
        assertEquals(Service.SyncStatus.finish, app().getBlackboard().getVariable("offline_packages.package-sync-state"));
    }

    @Test
    public void switcherScreenFiltersShowsDownloadedRoutesAndOpensATappedMarker() throws Exception {
        startRouteService();
        RouteListAndMapActivity screen = (RouteListAndMapActivity) open(new Intent(app(), RouteListAndMapActivity.class));
        ListView list = screen.findViewById(R.id.routesList);
        until(() -> ids(list).size() == 3);

        shadowOf(screen).clickMenuItem(R.id.sort_filter);
        // The sort_filter menu item is clicked before choosing the theme, then clicked once more
        // before the map is shown.
        chooseHeritage(screen, list);
        Screenshots.save(screen, "switcher-filter");
        shadowOf(screen).clickMenuItem(R.id.sort_filter);

        ViewGroup switcher = screen.findViewById(R.id.stateSwitcher);
        // Child 1 of the state switcher brings the routes map into view.
        switcher.getChildAt(1).performClick();
        View routesMap = screen.findViewById(R.id.routesMap);
        assertEquals(View.VISIBLE, routesMap.getVisibility());
        MapView map = map(routesMap);
        run(500);
        // There is a single clusterer, and it holds the 2 filtered routes.
        assertEquals(1, clusterers(map).size());
        assertEquals(2, clusterers(map).get(0).getItems().size());

        // Under the Heritage filter, row 0 is route 104.
        Route route = (Route) list.getAdapter().getItem(0);
        tap(screen, map, route);
        // The tooltip must name the tapped route. Clicking it must start an activity carrying that
        // route's id.
        RouteTooltipView tooltip = (RouteTooltipView) ((ViewGroup) routesMap).getChildAt(1);
        assertEquals(route.getId(), tooltip.getRoute().getId());
        Screenshots.save(screen, "switcher-map-tooltip");
        tooltip.performClick();
        assertEquals(route.getId(), shadowOf(screen).getNextStartedActivity().getStringExtra("nl.solleria.jimbo.route.id"));

        ViewGroup downloaded = screen.findViewById(R.id.downloadedSwitcher);
        // Choosing child 1 of the downloaded switcher empties the clusterer, while the map still
        // has exactly one.
        downloaded.getChildAt(1).performClick();
        until(() -> clusterers(map).get(0).getItems().isEmpty());
        assertEquals(1, clusterers(map).size());

        screen.findViewById(R.id.offlinePages).performClick();
        assertEquals(nl.solleria.jimbo.route.activity.OfflinePagesManagementActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routeListsWithdrawTheirLocationRequestWhenLeft() {
        startRouteService();
        // The service comes from the registry, so both screens below register with this same
        // instance and its state can be observed.
        LocationTrackingService location = (LocationTrackingService) app().getServicesRegistry()
                .getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        // The plain list requests updates after setup and withdraws them by the time it is
        // destroyed. The switcher screen has already withdrawn once paused.
        ActivityController<RouteListActivity> list = Robolectric.buildActivity(RouteListActivity.class).setup();
        assertTrue(location.locationUpdatesActive());
        list.pause().stop().destroy();
        assertFalse(location.locationUpdatesActive());
        ActivityController<RouteListAndMapActivity> switcher = Robolectric.buildActivity(RouteListAndMapActivity.class).setup();
        assertTrue(location.locationUpdatesActive());
        switcher.pause();
        assertFalse(location.locationUpdatesActive());
    }

    @Test
    public void plainListSortsByDistanceAndOpensATappedRoute() throws Exception {
        startRouteService();
        RouteListActivity screen = (RouteListActivity) open(new Intent(app(), RouteListActivity.class));
        ListView list = screen.findViewById(R.id.routeList);
        until(() -> ids(list).size() == 3);
        locateNear102();
        shadowOf(screen).clickMenuItem(R.id.menu_sort_by_distance);
        until(() -> ids(list).get(0).equals("102"));
        Screenshots.save(screen, "route-list");
        clickRow(list, "Dune walk Kopje van Bloemendaal");
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertNotNull(details);
        assertEquals("101", details.getStringExtra("nl.solleria.jimbo.route.id"));
    }

    @Test
    public void routeRowShowsTheThumbnailAlsoWithoutDescriptionOrProgressBar() throws Exception {
        // Route 101 is read straight from the server's data files. Its description is then cleared
        // and it gets one image, whose URLs point at local files.
        Route route = new Route().fromJson(new JsonReader(new FileReader("stubs/server/data/routes/101/route.json")));
        route.setId("101");
        route.setDescription(null);
        Image image = new Image();
        image.setImage_url("file://" + new File("stubs/server/data/images/route-101.png").getAbsolutePath());
        image.setThumbnail_url("file://" + new File("stubs/server/data/icons/theme-natuur-map.png").getAbsolutePath());
        route.setImages(List.of(image));

        View row = LayoutInflater.from(app()).inflate(R.layout.base_route_item, null);
        new RouteRowViewBinder().bindViewTo(app(), app().getBlackboard(), row, route);
        ImageView thumb = row.findViewById(R.id.routethumb);
        // The thumbnail arrives later, and the drawable may first be something else. The test
        // therefore waits for a BitmapDrawable at most 64 px wide, then expects exactly 32 px.
        until(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() <= 64);
        assertEquals(32, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        // A null description is shown as empty text.
        assertEquals("", ((TextView) row.findViewById(R.id.routedescription)).getText().toString());

        // A row layout without the progress bar
        ViewGroup bare = (ViewGroup) LayoutInflater.from(app()).inflate(R.layout.base_route_item, null);
        // Without the progress bar view, RouteViewHelper must still bind the route and show the
        // download icon.
        bare.removeView(bare.findViewById(R.id.download_progress_bar_routeitem));
        new RouteViewHelper(app(), bare, app().getBlackboard()).setRoute(route);
        assertEquals(View.VISIBLE, bare.findViewById(R.id.toDownloadRouteIcon).getVisibility());
    }
}
