/*
 * Tests the osmdroid walk screen, the routepoint list and detail screens and the media viewers for
 * an installed route 101, plus one image-loading case. prepare gives the app Wi-Fi, mounted
 * external storage, the fine location permission and GPS; installAndGo fetches the route details,
 * runs the download service by hand and returns the walk intent. walk, list, select and open then
 * build each screen from the intent the previous one queued. await and run advance the main looper
 * between real-time sleeps so background loading and delayed posts complete; RouteVectorMapTest
 * reuses these static helpers.
 */
package nl.solleria.jimbo.route.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import nl.solleria.jimbo.activity.ViewAudioActivity;
import nl.solleria.jimbo.activity.ViewVideoActivity;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Routepoint;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.stream.JsonReader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.time.Duration;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import nl.solleria.jimbo.Screenshots;
import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.RouteActivity;
import nl.solleria.jimbo.route.basevariant.RoutepointDetailActivity;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.util.RoutePointMediaHelper;

@RunWith(RobolectricTestRunner.class)
public class RouteWalkTest {

    /**
     * Set again before each test by setUp.
     */
    JimboApplication app;

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so the device settings in prepare are
        // applied per test.
        app = prepare();
    }

    /** The app with external storage, location permission, GPS and Wi-Fi. */
    static JimboApplication prepare() {
        JimboApplication app = (JimboApplication) RuntimeEnvironment.getApplication();
        // Arguments: connected detailed state, Wi-Fi type, subtype 0, available, connected state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return app;
    }

    /**
     * Polls for up to 60 s: each round advances the looper clock 50 ms so delayed posts fire,
     * fails once past the deadline, then sleeps 20 ms for other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * What the route detail screen's button does: install the route (its download service run as Android
     * would), then start the walk with the route's id.
     */
    static Intent installAndGo(JimboApplication app, String routeId) throws Exception {
        RouteService routeService = (RouteService) app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        // The request is repeated on every poll until the blackboard's details belong to this id,
        // so details left there by another route never satisfy the wait.
        await(() -> {
            routeService.startRetrievingRouteDetails(routeId);
            Route r = app.getBlackboard().getVariable(RouteService.ROUTES_ROUTE_DETAILS);
            return r != null && r.getId().equals(routeId);
        });
        Route route = app.getBlackboard().getVariable(RouteService.ROUTES_ROUTE_DETAILS);
        // Installing only queues the download service; it is run below.
        routeService.startInstalling(route);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(RouteBackgroundDownloadService.class.getName(), download.getComponent().getClassName());
        RouteBackgroundDownloadService service = Robolectric.buildService(RouteBackgroundDownloadService.class, download).create().startCommand(0, 1).get();
        // The download counts as finished once the service has stopped itself; the idle then
        // delivers its results on the main thread.
        await(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        // Details are fetched again so the blackboard reflects the install, and the assert reads
        // them immediately.
        routeService.startRetrievingRouteDetails(routeId);
        assertTrue(PackageUtils.isInstalled(app.getBlackboard().getVariable(RouteService.ROUTES_ROUTE_DETAILS)));
        // The walk intent comes from the app's mapping for "onRouteGo", with the route id added.
        return app.getIntentForActivity("onRouteGo").putExtra("nl.solleria.jimbo.route.id", routeId);
    }

    /**
     * A GPS fix with 5 m accuracy, stamped with the current wall-clock and elapsed-realtime times.
     */
    static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Runs for millis of wall-clock time; each round advances the looper 100 ms and sleeps 50 ms,
     * so the looper clock runs ahead. Example: run(3000) makes at most 60 rounds, advancing the
     * looper by up to 6 s.
     */
    static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    static RouteActivity walk(JimboApplication app) throws Exception {
        Intent go = installAndGo(app, "101");
        assertEquals(RouteActivity.class.getName(), go.getComponent().getClassName());
        RouteActivity walk = Robolectric.buildActivity(RouteActivity.class, go).setup().get();
        // The clusterer is created once routepoints are loaded, so its presence marks a ready walk
        // screen.
        await(() -> walk.routepointsClusterer != null);
        return walk;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the intent names another screen, before the activity is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Counts osmdroid Marker overlays; tests expect exactly one, since routepoints are counted
     * through the clusterer, not as overlays.
     */
    static int startMarkers(RouteActivity walk) {
        int markers = 0;
        for (Overlay overlay : walk.mapView.getOverlays()) if (overlay instanceof Marker) markers++;
        return markers;
    }

    @Test
    public void walksRouteOnOfflineMap() throws Exception {
        RouteActivity walk = walk(app);
        // the first drawing asks for the tiles, the next one shows them
        Screenshots.save(walk, "walk-raster");
        run(3000);
        Screenshots.save(walk, "walk-raster");
        // the centre tile comes from the route's archive
        IGeoPoint center = walk.mapView.getMapCenter();
        // Standard slippy-map tile index: x = floor((lon + 180) / 360 · 2^z), y = floor((1 −
        // ln(tan φ + sec φ) / π) / 2 · 2^z). Example: centre (0, 0) at zoom 1 gives n = 2, x = 1,
        // and y = (1 − 0) / 2 · 2 = 1. The int casts truncate, which equals floor for these
        // non-negative values.
        int zoom = walk.mapView.getZoomLevel(), n = 1 << zoom;
        double lat = Math.toRadians(center.getLatitude());
        MapTile tile = new MapTile(zoom, (int) ((center.getLongitude() + 180) / 360 * n), (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n));
        assertNotNull(walk.tileProvider.getMapTile(tile));
        // the default configuration installs no vector map style
        assertFalse(new File(app.getFilesDir(), "mapstyle").exists());
        // The first view fits the route at zoom 12 or closer.
        assertTrue(walk.mapView.getZoomLevel() >= 12);
        assertEquals(walk.routepoints.size(), walk.routepointsClusterer.getItems().size());
        int all = walk.routepointsClusterer.getItems().size();
        assertEquals(1, startMarkers(walk));

        // the filter panel on the map: fewer points, still one start marker
        walk.toggleFilter(null);
        // Choosing "nothing" in a filter drops points, so fewer items stay in the clusterer while
        // the start marker stays.
        chooseNothing(walk);
        await(() -> walk.routepointsClusterer.getItems().size() < all);
        assertEquals(1, startMarkers(walk));
        walk.toggleFilter(null);

        // following without a location says so
        walk.findViewById(R.id.userTrackingToggle).performClick();
        // Tracking without any fix shows an alert carrying the location_not_determined message,
        // dismissed so later dialogs are not confused with it.
        assertEquals(app.getString(R.string.location_not_determined), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Leaving overview mode zooms the map to 16.
        walk.findViewById(R.id.routeModeToggle).performClick();
        assertFalse(walk.isOverview);
        assertEquals(16, walk.mapView.getZoomLevel());
    }

    @Test
    public void locationRaisesAlertsAndOpensDetails() throws Exception {
        RouteActivity walk = walk(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // at an instruction: its tooltip
        shadowOf(locationManager).simulateLocation(location(52.4071, 4.5831));
        shadowOf(Looper.getMainLooper()).idle();
        // The fix puts exactly one item into the user location overlay.
        assertEquals(1, walk.userLocationOverlay.size());
        assertEquals(View.VISIBLE, walk.tooltip.getVisibility());
        assertEquals("Linksaf", ((TextView) walk.tooltip.findViewById(R.id.routepointName)).getText().toString());
        // at a media point: notification, vibration, alert button, analytics hit
        shadowOf(locationManager).simulateLocation(location(52.4105, 4.5812));
        shadowOf(Looper.getMainLooper()).idle();
        Screenshots.save(walk, "walk-raster-alert");
        assertEquals(View.VISIBLE, walk.alertButton.getVisibility());
        // Besides the alert button, the media point triggers a 400 ms vibration.
        assertEquals(400, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RouteActivity2.NOTIFICATION_ID);
        assertEquals("Duinvallei", shadowOf(notification).getContentTitle().toString());
        // Dispatch sends the tracker's queued hits; the wait scans the server's hits for one whose
        // e_a is "alert".
        app.getTracker().dispatch();
        await(() -> { for (Map<String, String> hit : StandIn.server().getAnalyticsHits()) if ("alert".equals(hit.get("e_a"))) return true; return false; });

        // the notification opens the alerted point
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        RoutepointDetailActivity fromNotification = open(RoutepointDetailActivity.class, intents[intents.length - 1]);
        assertEquals("Duinvallei", fromNotification.routepoint.getName());
        // and so does the alert button
        walk.alertButton.performClick();
        RoutepointDetailActivity detail = open(RoutepointDetailActivity.class, shadowOf(walk).getNextStartedActivity());
        assertEquals("Duinvallei", detail.routepoint.getName());
    }

    /**
     * Linear search by name; with duplicates the first position wins, and a missing name fails the
     * test through AssertionError.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Routepoint) list.getAdapter().getItem(i)).getName())) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    static <T extends Activity> T select(Activity list, String name, Class<T> type) {
        ListView listView = list.findViewById(R.id.listItems);
        int i = position(listView, name);
        // Clicks the row with no view, using the position as id too, which is enough for the
        // list's click listener.
        listView.performItemClick(null, i, i);
        return open(type, shadowOf(list).getNextStartedActivity());
    }

    /** Chooses "nothing" in the screen's filter panel. */
    static void chooseNothing(Activity activity) {
        ListView filters = activity.findViewById(R.id.filterListView);
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            if (((RoleThemeAmounts.RoleThemeAmount) filters.getAdapter().getItem(i)).getAmountType() == RoleThemeAmounts.AmountType.Nothing) {
                filters.performItemClick(null, i, i);
            }
        }
    }

    static RoutepointListActivity list(JimboApplication app) throws Exception {
        RouteActivity walk = walk(app);
        walk.toList(null);
        RoutepointListActivity list = open(RoutepointListActivity.class, shadowOf(walk).getNextStartedActivity());
        // The adapter is set after the points load, so its presence marks a ready list.
        await(() -> list.listView.getAdapter() != null);
        return list;
    }

    @Test
    public void listsRoutepointsWithFilter() throws Exception {
        RoutepointListActivity list = list(app);
        int all = list.listView.getAdapter().getCount();
        assertTrue(all > 0);
        // Gives thumbnails time to load before the screenshot.
        run(1500);
        Screenshots.save(list, "routepoint-list");
        position(list.listView, "Film van de duinen");
        for (String name : new String[]{"Duinvallei", "Visitor centre De Zandwaaier"}) {
            Routepoint point = (Routepoint) list.listView.getAdapter().getItem(position(list.listView, name));
            // Thumbnail URLs of these points resolve to files that exist locally.
            assertTrue(new File(Uri.parse(point.getThumbNailImageUrl()).getPath()).isFile());
        }

        list.toggleFilter(null);
        assertEquals(View.VISIBLE, list.routepointFilterView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screenshots.save(list, "routepoint-list-filter");
        chooseNothing(list);
        await(() -> list.listView.getAdapter().getCount() < all);
    }

    @Test
    public void routepointDetailShowsTemplateAndCalls() throws Exception {
        RoutepointDetailActivity detail = select(list(app), "Visitor centre De Zandwaaier", RoutepointDetailActivity.class);
        // Reads the HTML file the web view last loaded and checks the point's name and description
        // text in it.
        String html = new String(Files.readAllBytes(Paths.get(Uri.parse(shadowOf(detail.htmlTemplateView.getWebView()).getLastLoadedUrl()).getPath())), "UTF-8");
        assertTrue(html.contains("Visitor centre De Zandwaaier"));
        assertTrue(html.contains("wisselende tentoonstellingen"));
        run(1500);
        Screenshots.save(detail, "routepoint-detail");

        assertEquals("Bel +31 23 123 4501", detail.callButton.getText().toString());
        // The call button first asks for CALL_PHONE; Robolectric delivers no answer, so the
        // permission is granted and the result is passed in by hand, after which the call intent
        // starts.
        detail.callButton.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(detail.PERMISSION_REQUEST, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+31 23 123 4501", call.getDataString());

        detail.webButton.performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://zandwaaier.example.org", web.getDataString());
        detail.directionsButton.performClick();
        // The geo URI repeats the point's coordinates, six decimals each, as query.
        assertEquals("geo:52.404900,4.587200?q=52.404900,4.587200", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.imageView.performClick();
        Intent image = shadowOf(detail).getNextStartedActivity();
        assertEquals(app.getIntentForActivity("onViewImage").getComponent(), image.getComponent());
        assertTrue(image.getStringExtra("source"), image.getStringExtra("source").endsWith("poi_images/spot-3001.png"));
        // no offline package installed: the link leads to package management
        WebView text = detail.htmlTemplateView.getWebView();
        // The offline page scheme is intercepted (true) and, with no offline package installed,
        // opens package management.
        assertTrue(shadowOf(text).getWebViewClient().shouldOverrideUrlLoading(text, "jimbo_offline_page://duinen.html"));
        assertEquals(OfflinePagesManagementActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void routepointScreensFollowTheirIntentAndLetGoWhenClosed() throws Exception {
        // a closed detail screen no longer shows the points selected after it
        RoutepointListActivity list = list(app);
        ListView listView = list.findViewById(R.id.listItems);
        int i = position(listView, "Film van de duinen");
        listView.performItemClick(null, i, i);
        // This detail screen is built from the queued intent and then destroyed before the next
        // selection.
        ActivityController<RoutepointDetailActivity> closed = Robolectric.buildActivity(RoutepointDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        closed.pause().stop().destroy();
        assertEquals("Visitor centre De Zandwaaier", select(list, "Visitor centre De Zandwaaier", RoutepointDetailActivity.class).routepoint.getName());
        assertEquals("Film van de duinen", closed.get().routepoint.getName());

        // the intent's routepoint id wins over the one last put on the blackboard
        app.getBlackboard().putVariable("nl.solleria.jimbo.route.point.id", "media-101-1");
        Intent intent = new Intent(app, RoutepointListActivity.class).putExtra("nl.solleria.jimbo.route.id", "101")
                .putExtra("nl.solleria.jimbo.route.point.id", "media-101-2");
        assertEquals("media-101-2", Robolectric.buildActivity(RoutepointListActivity.class, intent).setup().get().routepointId);
    }

    @Test
    public void playsVideoAndAudioOfRoutepoints() throws Exception {
        RoutepointListActivity list = list(app);
        RoutepointDetailActivity videoPoint = select(list, "Film van de duinen", RoutepointDetailActivity.class);
        videoPoint.findViewById(R.id.fab).performClick();
        ViewVideoActivity video = open(ViewVideoActivity.class, shadowOf(videoPoint).getNextStartedActivity());
        VideoView videoView = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(videoView).getVideoURIString().endsWith("media/media-101-3.mp4"));
        // The viewer starts playback as soon as it is set up.
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        Screenshots.save(video, "view-video");
        // Playback completion finishes the video screen.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        RoutepointDetailActivity audioPoint = select(list, "Geluid van de veldleeuwerik", RoutepointDetailActivity.class);
        audioPoint.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(audioPoint).getNextStartedActivity();
        // ShadowMediaPlayer needs media info registered for a data source before it can be
        // prepared: here 2000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(intent.getStringExtra("source"))), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ViewAudioActivity audio = open(ViewAudioActivity.class, intent);
        assertFalse(audio.isFinishing());
        Screenshots.save(audio, "view-audio");
        // Three seconds on the looper clock pass the 2000 ms duration, and the audio screen
        // finishes on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.isFinishing());
    }

    @Test
    public void aRoutepointImageIsNotOverwrittenByTheEarlierPointsPicture() throws Exception {
        // Built from route 101's stub JSON, read by a path relative to the working directory.
        RouteIconFactoryImpl icons = new RouteIconFactoryImpl(app, new Route().fromJson(new JsonReader(new FileReader("stubs/server/data/routes/101/route.json"))), null);
        String picture = new File("stubs/server/data/images/event-4001.png").getAbsolutePath();
        // A photo point with a real image file and a film point whose path points at no file,
        // typed through their _clazz values.
        MediaRoutepoint photo = new MediaRoutepoint("/m/", picture).fromJson(new JsonReader(new StringReader(
                "{\"guid\":\"p\",\"_clazz\":\"uso.components.route.model.RouteMediaImage\"}")));
        MediaRoutepoint film = new MediaRoutepoint("/m/", "/m/film.mp4").fromJson(new JsonReader(new StringReader(
                "{\"guid\":\"v\",\"_clazz\":\"uso.components.route.model.RouteMediaMovie\"}")));
        ImageView view = new ImageView(app);
        // The photo's load starts first; the film's icon set right after must stay in the view
        // even when that load completes later.
        RoutePointMediaHelper.setImage(app, photo, view, icons, false);
        RoutePointMediaHelper.setImage(app, film, view, icons, false);

        // The same picture loaded into another view: when it is there, a load still bound to the first view has landed too
        ImageView other = new ImageView(app);
        // NO_CACHE forces a fresh decode of the same file, so once this view shows it, the photo's
        // earlier load for the first view has finished too.
        Picasso.with(app).load("file://" + picture).memoryPolicy(MemoryPolicy.NO_CACHE).into(other);
        await(() -> other.getDrawable() instanceof BitmapDrawable);
        // The film icon's exact bitmap, compared by identity, must still be in the first view.
        assertSame(icons.getIconForRoutepoint(film), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }
}
