/*
 * Checks the example screen's map: the spots overlay filled from the server with its marker
 * colours, a marker tap reported to the activity, the zoom buttons and the location overlay's
 * centre button. The server runs for the whole class, and GPS is switched on before each test.
 * Screens and gestures come from WidgetsTest's screen, tap, touch and waitFor helpers, which step
 * Robolectric's main looper.
 */
package nl.solleria.jimbo;

import static nl.solleria.jimbo.WidgetsTest.screen;
import static nl.solleria.jimbo.WidgetsTest.tap;
import static nl.solleria.jimbo.WidgetsTest.touch;
import static nl.solleria.jimbo.WidgetsTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The spots map of the README's example screen with its overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOverlaysTest {

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    @Before
    public void gpsOn() {
        // The GPS provider is enabled before every test, ahead of the fix the location test
        // simulates.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @SuppressWarnings("unchecked")
    private static ItemizedIconOverlay<OverlayItem> spots(ControlsExampleActivity screen) {
        // The spots overlay is expected first in the overlay list, ahead of the location overlay
        // the activity appends.
        return (ItemizedIconOverlay<OverlayItem>) screen.map.getOverlays().get(0);
    }

    private static List<String> names(ItemizedIconOverlay<OverlayItem> spots) {
        List<String> names = new ArrayList<>();
        for (int n = 0; n < spots.size(); n++) {
            names.add(spots.getItem(n).getTitle());
        }
        return names;
    }

    private static int markerColour(OverlayItem item) {
        // Reads the ARGB value of one marker pixel at (32, 37). The two spots' markers are told
        // apart by their colour at this point.
        return ((BitmapDrawable) item.getMarker(0)).getBitmap().getPixel(32, 37);
    }

    @Test
    public void spotsOverlayShowsTheServersSpotsInViewWithTheirMarkersAndAsksAgainWhenTheMapMoves() {
        ControlsExampleActivity screen = screen();
        ItemizedIconOverlay<OverlayItem> spots = spots(screen);
        // The spots come from a background request, so the test polls instead of asserting at
        // once.
        waitFor("the spots in view", () -> spots.size() > 0);
        assertEquals("[Restaurant Parnassia, Frans Hals Museum]", names(spots).toString());
        assertEquals(0xFF757575, markerColour(spots.getItem(0)));
        assertEquals(0xFF8E24AA, markerColour(spots.getItem(1)));
        Screenshots.save(screen, "controls_example_map");
        Point restaurant = screen.map.getProjection().toPixels(spots.getItem(0).getPoint(), null);
        // Tapping 5 px above the restaurant's projected point still hits its marker, and the
        // activity records the spot in informed.
        tap(screen.map, restaurant.x, restaurant.y - 5);
        assertEquals("Restaurant Parnassia", screen.informed.get(0).getName());

        // Drags from x 20 to x 180 at y 20, which moves the map. The new view holds only one of
        // the two spots.
        touch(screen.map, 20, 20, 180);
        waitFor("the spots after the move", () -> spots.size() == 1);
        assertEquals("[Restaurant Parnassia]", names(spots).toString());
    }

    @Test
    public void zoomOverlayZoomsInAndOut() {
        ControlsExampleActivity screen = screen();
        Screenshots.save(screen, "controls_example_zoom");
        int zoom = screen.map.getZoomLevel();
        int right = screen.map.getWidth(), bottom = screen.map.getHeight();
        // With right and bottom as the map size, the first tap is at (right - 88, bottom - 32) and
        // raises the zoom by one. The second point is at (right - 32, bottom - 32), 56 px further
        // right.
        tap(screen.map, right - 8 - 48 - 8 - 24, bottom - 8 - 24);
        // Idling 2 s of looper time lets the zoom finish before the level is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(zoom + 1, screen.map.getZoomLevel());
        // Two separate taps, each followed by tap's double-tap idle, lower the zoom by two. That
        // gives zoom + 1 - 2 = zoom - 1.
        tap(screen.map, right - 8 - 24, bottom - 8 - 24);
        tap(screen.map, right - 8 - 24, bottom - 8 - 24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(zoom - 1, screen.map.getZoomLevel());
    }

    @Test
    public void locationOverlayShowsTheUserAndItsButtonCentresTheMapOnThem() {
        ControlsExampleActivity screen = screen();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.4049);
        here.setLongitude(4.5872);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor("the user's location", () -> screen.locationOverlay.getMyLocation() != null);
        // Having a fix does not turn on following by itself; only the button does.
        assertFalse(screen.locationOverlay.isFollowLocationEnabled());
        View window = screen.getWindow().getDecorView();
        // The whole window is drawn once into a throwaway bitmap, as a frame would be, before the
        // button is tapped.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));

        // The tap point is 26 px in from the map's left and bottom edges.
        tap(screen.map, 16 + 10, screen.map.getHeight() - 16 - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screenshots.save(screen, "controls_example_location");
        assertTrue(screen.locationOverlay.isFollowLocationEnabled());
        // The map centre must end within 0.0005° of the fix in each coordinate.
        assertEquals(52.4049, screen.map.getMapCenter().getLatitude(), 0.0005);
        assertEquals(4.5872, screen.map.getMapCenter().getLongitude(), 0.0005);
    }
}
