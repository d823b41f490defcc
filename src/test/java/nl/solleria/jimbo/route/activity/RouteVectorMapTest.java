/*
 * Installs route 103 with vector tiles switched on and walks it on the vector map screen. The test
 * first checks the files the install wrote: a tile in the z/x/y layout, a tiles.json and a map
 * style whose URLs now point at the package directory and the shared mapstyle directory. It then
 * opens RouteActivityVectorMap, grabs its map, and checks the style, polylines, camera, marker
 * clustering, tooltip, follow mode and alert, reusing RouteWalkTest's prepare, installAndGo, await
 * and location helpers.
 */
package nl.solleria.jimbo.route.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.solleria.jimbo.Screenshots;
import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.RoutepointDetailActivity;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.Configurations;

@RunWith(RobolectricTestRunner.class)
public class RouteVectorMapTest {

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    /**
     * Reads the whole file as UTF-8 and parses it; a top-level value that is not a JSON object
     * makes getAsJsonObject throw.
     */
    static JsonObject json(File file) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonObject();
    }

    @Test
    public void installsVectorRouteAndWalksItOnTheVectorMap() throws Exception {
        JimboApplication app = RouteWalkTest.prepare();
        // The flag is set before installing so the install fetches vector tiles and the map style.
        Configurations.set(app, RouteService.USE_VECTOR_TILES, true);
        // route 103, the one with vector tiles, is a test route
        app.setTestMode(true);
        RouteWalkTest.installAndGo(app, "103");

        // The registry's RouteService is the one the install above went through, so its package
        // paths match the files written.
        RouteService routeService = (RouteService) app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        File dir = routeService.getPackagePath("103");
        File styles = new File(app.getFilesDir(), "mapstyle");
        assertTrue(new File(dir, "15/16805/10767.pbf").exists());
        // The first tile URL in tiles.json is rewritten to a file URL with {z}/{x}/{y}
        // placeholders under the package directory.
        assertEquals("file://" + dir + "/{z}/{x}/{y}.pbf", json(new File(dir, "tiles.json")).getAsJsonArray("tiles").get(0).getAsString());
        JsonObject style = json(routeService.getMapStyleFile("103"));
        // The style's composite source reads the local tiles.json, while sprites and glyphs come
        // from the mapstyle directory shared by all routes.
        assertEquals("file://" + dir + "/tiles.json", style.getAsJsonObject("sources").getAsJsonObject("composite").get("url").getAsString());
        assertEquals("file://" + styles + "/sprites/outdoors", style.get("sprite").getAsString());
        assertEquals("file://" + styles + "/glyphs/{fontstack}/{range}.pbf", style.get("glyphs").getAsString());
        assertTrue(new File(styles, "sprites/outdoors.png").exists());
        assertTrue(new File(styles, "glyphs/Open Sans Regular/0-255.pbf").exists());

        // the vector screen is started by its class with the route id
        Intent intent = new Intent(app, RouteActivityVectorMap.class).putExtra("nl.solleria.jimbo.route.id", "103");
        RouteActivityVectorMap walk = Robolectric.buildActivity(RouteActivityVectorMap.class, intent).setup().get();
        RouteWalkTest.await(() -> walk.addedRoutepoints != null);
        // A one-slot array holds the map because the lambda can only write into an effectively
        // final variable; the idle below runs the callback.
        MapboxMap[] maps = new MapboxMap[1];
        walk.mapView.getMapAsync(m -> maps[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        MapboxMap map = maps[0];
        // The map's style URL is a file URI that must resolve to the route's own style file.
        assertEquals(routeService.getMapStyleFile("103"), new File(URI.create(map.getStyleUrl())));
        // One polyline is drawn per route part.
        assertEquals(walk.route.getRouteParts().size(), map.getPolylines().size());
        double lat = map.getCameraPosition().target.getLatitude(), lng = map.getCameraPosition().target.getLongitude();
        // The camera target must lie strictly inside the route's bounding box on both axes.
        assertTrue(lat > walk.route.getBbox().getSouthWest().getLatitude() && lat < walk.route.getBbox().getNorthEast().getLatitude());
        assertTrue(lng > walk.route.getBbox().getSouthWest().getLongitude() && lng < walk.route.getBbox().getNorthEast().getLongitude());
        Screenshots.save(walk, "walk-vector");

        // zoomed out, the points make one cluster, and a tap on it zooms in by one
        double zoom = map.getCameraPosition().zoom;
        // Zooming out by 3 merges all points into one cluster marker; a tap on it returns false
        // and zooms in by one, so the zoom ends at the start value minus 2.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(map.getCameraPosition().target).zoom(zoom - 3).build()));
        assertEquals(1, map.getMarkers().size());
        assertFalse(map.performMarkerClick(map.getMarkers().get(0)));
        assertEquals(zoom - 2, map.getCameraPosition().zoom, 0.001);
        // the overview fits the route again, where each point shows; a tap on one shows its tooltip
        walk.toggleIsOverview(null);
        // Two toggles end back in overview, which restores the start zoom where every routepoint
        // has its own marker.
        walk.toggleIsOverview(null);
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);
        assertEquals(walk.routepoints.size(), map.getMarkers().size());
        Marker item = map.getMarkers().get(0);
        // A tap on a single point is consumed and shows the tooltip with that marker's title.
        assertTrue(map.performMarkerClick(item));
        assertEquals(View.VISIBLE, walk.tooltip.getVisibility());
        assertEquals(item.getTitle(), ((TextView) walk.tooltip.findViewById(R.id.routepointName)).getText().toString());
        walk.tooltipDetails(null);
        assertEquals(RoutepointDetailActivity.class.getName(), shadowOf(walk).getNextStartedActivity().getComponent().getClassName());

        // a location at the media point: the camera follows, the alert is raised
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // After two toggles around the simulated fix, follow mode is on and the camera sits on the
        // fix's latitude at zoom 16.
        walk.toggleFollowMode(null);
        shadowOf(locationManager).simulateLocation(RouteWalkTest.location(52.3815, 4.6367));
        shadowOf(Looper.getMainLooper()).idle();
        walk.toggleFollowMode(null);
        assertTrue(walk.followMode);
        assertEquals(52.3815, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(16, map.getCameraPosition().zoom, 0.001);
        assertEquals(View.VISIBLE, walk.alertButton.getVisibility());
        // The alert also posts a notification under the screen's NOTIFICATION_ID.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(RouteActivityVectorMap.NOTIFICATION_ID));
        Screenshots.save(walk, "walk-vector-alert");

        walk.toList(null);
        assertEquals(RoutepointListActivity.class.getName(), shadowOf(walk).getNextStartedActivity().getComponent().getClassName());
    }
}
