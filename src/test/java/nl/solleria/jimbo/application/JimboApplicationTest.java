package nl.solleria.jimbo.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.TrackHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.services.ConfigurationService;
import nl.solleria.jimbo.services.LocationTrackingService;

@RunWith(RobolectricTestRunner.class)
public class JimboApplicationTest {

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    private static JimboApplication app() {
        return (JimboApplication) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static boolean eventually(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void boots() {
        JimboApplication app = app();
        assertNotNull(app.getServicesRegistry());
        assertNotNull(app.getIntentForActivity("onRouteSelection"));
    }

    @Test
    public void blackboardTellsOnTheMainThreadAndHandsTheCurrentValue() throws Exception {
        Blackboard blackboard = app().getBlackboard();
        final List<Thread> threads = new ArrayList<>();
        blackboard.addAppStateListener("k", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String value) {
                threads.add(Thread.currentThread());
            }
        });
        Thread worker = new Thread(() -> blackboard.putVariable("k", "v"));
        worker.start();
        worker.join();
        assertTrue(eventually(() -> threads.size() == 1));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        final List<String> late = new ArrayList<>();
        blackboard.addAppStateListener("k", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String value) {
                late.add(value);
            }
        });
        assertEquals("v", late.get(0));
    }

    @Test
    public void configurationComesFromTheAsset() {
        ConfigurationService config = (ConfigurationService) app().getServicesRegistry()
                .getOrCreateService("ConfigurationService", ConfigurationService.class);
        assertEquals("http://localhost:8089/api/routes", config.getAsString("ROUTE_API_URL"));
        assertNull(config.tryAsString("NO_SUCH_KEY"));
        try {
            config.getAsString("NO_SUCH_KEY");
            fail();
        } catch (Resources.NotFoundException expected) {
        }
    }

    @Test
    public void analyticsHitsReachTheServerOnWifi() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String name = "test~" + System.nanoTime();
        TrackHelper.track().event("Route", "startDownload").name(name).value(1f).with(app().getTracker());
        assertTrue(eventually(() -> {
            app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            for (Map<String, String> hit : StandIn.server().getAnalyticsHits()) {
                if (name.equals(hit.get("e_n"))) {
                    return "startDownload".equals(hit.get("e_a"));
                }
            }
            return false;
        }));
    }

    @Test
    public void crashReportIsPostedToTheServer() throws Exception {
        String message = "crash " + System.nanoTime();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
        assertTrue(eventually(() -> {
            for (Map<String, String> report : StandIn.server().getCrashReports()) {
                if (report.get("stacktrace").contains(message)) {
                    return app().getPackageName().equals(report.get("appname")) && "2.0.1".equals(report.get("version"));
                }
            }
            return false;
        }));
    }

    @Test
    public void locationIsPublishedAndProximityAlertsEnterAndLeave() {
        LocationTrackingService service = (LocationTrackingService) app().getServicesRegistry()
                .getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final List<String> events = new ArrayList<>();
        service.addListener(new LocationTrackingService.LocationListener() {
            @Override
            public void enteredProximityAlert(LocationTrackingService.ProximityAlertPoint point) {
                events.add("in " + point.getObject());
            }

            @Override
            public void exitedProximityAlert(LocationTrackingService.ProximityAlertPoint point) {
                events.add("out " + point.getObject());
            }
        });
        service.addProximityAlert(new LocationTrackingService.SimpleProximityAlert(
                new nl.solleria.jimbo.objects.Location(52.0, 5.0), "p"));
        service.startLocationUpdates();

        Location near = fix(52.0001, 5.0, 1);
        locationManager.simulateLocation(near);
        shadowOf(Looper.getMainLooper()).idle();
        Location published = app().getBlackboard().getVariable(LocationTrackingService.LOCATION);
        assertEquals(52.0001, published.getLatitude(), 1e-9);

        locationManager.simulateLocation(fix(52.001, 5.0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("in p", "out p"), events);

        service.stopLocationUpdates();
        assertFalse(service.locationUpdatesActive());
    }

    private static Location fix(double lat, double lng, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(second * 1000);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return location;
    }
}
