/*
 * Drives JimboApplication under Robolectric through its start-up steps, shared services and helper
 * classes, one behaviour per test. Work that ends on other threads is awaited with eventually,
 * which idles the main looper so callbacks posted there can run, and then checks the condition.
 * Crash reports and analytics hits are looked up in what StandIn.server() has received, matched by
 * a message or event name made unique with System.nanoTime(). To act out the next start of the
 * app, tests call start-up methods such as initTestMode, initExceptionLogging or onCreate again on
 * the same application object. The default locale and the LocalBroadcastManager instance are
 * process-wide, so the tests that change them put them back in finally blocks.
 */
package nl.solleria.jimbo.application;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.piwik.sdk.TrackHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.Downloader;
import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity;
import nl.solleria.jimbo.services.BackgroundDownloadService;
import nl.solleria.jimbo.services.CategorisationService;
import nl.solleria.jimbo.services.ConfigurationService;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.services.ServicesRegistry;

@RunWith(RobolectricTestRunner.class)
public class JimboApplicationTest {

    /**
     * Runs once before the first test; the themes test stops the server and calls StandIn.server()
     * again in its finally block, so the tests after it can still reach it.
     */
    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    /**
     * Read on each call, because Robolectric hands each test its own application object.
     */
    private static JimboApplication app() {
        return (JimboApplication) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static boolean eventually(Callable<Boolean> condition) throws Exception {
        // The deadline is on wall-clock time; with the 100 ms sleep below, that allows roughly 200
        // rounds.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Idling first lets messages that worker threads posted to the main looper run, so the
            // condition sees their effects; a condition that already holds returns before any
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(100);
        }
        // Gives false on timeout instead of throwing, so each caller wraps the call in assertTrue.
        return false;
    }

    @Test
    public void startMapsActivityKeysAndReadsTestModeOnTheNextStart() {
        JimboApplication app = app();
        assertEquals(RouteListAndMapActivity.class.getName(),
                app.getIntentForActivity("onRouteSelection").getComponent().getClassName());
        assertNull(app.getIntentForActivity("noSuchKey"));
        assertFalse(app.isTestMode());
        // commit() stores the flag before it returns, so the initTestMode call that follows
        // already reads true.
        app.getSharedPreferences().edit().putBoolean("testMode", true).commit();
        app.initTestMode(); // the next start
        assertTrue(app.isTestMode());
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageIsThePhoneLanguageWhenSupportedElseTheDefault() {
        // The configuration asks for French, which getCurrentLocale does not take up, so it falls
        // back to nl.
        assertEquals("nl", JimboApplication.getCurrentLocale());
        Locale phone = Locale.getDefault();
        // Locale.setDefault is process-wide, so the phone locale saved above is put back in
        // finally for the tests that follow.
        try {
            Locale.setDefault(Locale.ENGLISH);
            // initLocale reads the default locale again; English is taken up, so ApplicationLocale
            // switches to en.
            app().initLocale();
            assertEquals("en", ApplicationLocale.getLocale().getLanguageCode());
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void blackboardTellsOnTheMainThreadAndHandsTheCurrentValue() throws Exception {
        Blackboard blackboard = app().getBlackboard();
        final List<Thread> threads = new ArrayList<>();
        // The first listener records which thread each change arrives on.
        blackboard.addAppStateListener("k", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String value) {
                threads.add(Thread.currentThread());
            }
        });
        // putVariable runs on a worker thread, yet the change must reach the listener on the main
        // looper's thread, which happens only once eventually idles that looper.
        Thread worker = new Thread(() -> blackboard.putVariable("k", "v"));
        worker.start();
        worker.join();
        assertTrue(eventually(() -> threads.size() == 1));
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        final List<String> late = new ArrayList<>();
        // No idle happens between adding this listener and reading late, so the stored value v
        // must be handed over during addAppStateListener itself.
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
        ServicesRegistry registry = app().getServicesRegistry();
        // getOrCreateService keys instances by name: a second call with the same name must give
        // back the very same object.
        ConfigurationService config = (ConfigurationService) registry
                .getOrCreateService("ConfigurationService", ConfigurationService.class);
        assertSame(config, registry.getOrCreateService("ConfigurationService", ConfigurationService.class));
        assertEquals("http://localhost:8089/api/routes", config.getAsString("ROUTE_API_URL"));
        assertNull(config.tryAsString("NO_SUCH_KEY"));
        assertFalse(config.tryAsBoolean("NO_SUCH_KEY"));
        // The strict getters must throw Resources.NotFoundException instead; fail() throws an
        // AssertionError, which the catch does not take, so a getter that returns normally ends
        // the test.
        for (Runnable strict : List.<Runnable>of(() -> config.getAsString("NO_SUCH_KEY"), () -> config.getAsBoolean("NO_SUCH_KEY"))) {
            try {
                strict.run();
                fail();
            } catch (Resources.NotFoundException expected) {
            }
        }
    }

    @Test
    public void themesComeFromTheServerAndThenFromTheCachedFile() {
        ServicesRegistry registry = app().getServicesRegistry();
        ConfigurationService config = (ConfigurationService) registry.getOrCreateService("ConfigurationService", ConfigurationService.class);
        CategorisationService themes = (CategorisationService) registry.getOrCreateService(CategorisationService.name, CategorisationService.class);
        String url = config.getAsString("ROUTE_THEMES_URL"), file = config.getAsString("ROUTE_THEMES_FILE");
        // The first call reads the themes from ROUTE_THEMES_URL and must find two root categories.
        assertEquals(2, themes.addNamedService("themes", url, file).getObject(null).getRootCategories().length);
        // With the server stopped, the same call must still give two root categories and the icon
        // address, which the test name expects from the file named by ROUTE_THEMES_FILE.
        StandIn.stop();
        try {
            Categorisation cached = themes.addNamedService("themes", url, file).getObject(null);
            assertEquals(2, cached.getRootCategories().length);
            assertEquals("http://localhost:8089/icons/theme-historie.png", cached.find("theme-historie").getIconImageUrl());
        } finally {
            // Restarted in finally, so a failed assertion above does not leave the server down for
            // later tests.
            StandIn.server();
        }
    }

    @Test
    public void downloaderFetchesEachFileAndReportsIt() throws Exception {
        Downloader downloader = new Downloader();
        final List<String> progress = new ArrayList<>();
        final boolean[] finished = {false};
        downloader.addDownloadListener(new Downloader.DownloadListener() {
            @Override
            public void updateProgress(String source, String destination) {
                progress.add(source);
            }

            @Override
            public void downloadFinished() {
                finished[0] = true;
            }

            @Override
            public void downloadFailed() {
            }
        });
        // Order matters here: progress is compared by index, so files must be reported in the
        // order they were added.
        List<String> names = List.of("theme-natuur.png", "theme-historie.png");
        for (String name : names) {
            // Destinations are relative paths; the check below looks for them under
            // Environment.getExternalStorageDirectory().
            downloader.addFile("http://localhost:8089/icons/" + name, "dl/" + name);
        }
        // The test then waits for downloadFinished through eventually before it counts the two
        // progress reports.
        downloader.startDownloading();
        assertTrue(eventually(() -> finished[0]));
        assertEquals(2, progress.size());
        for (String name : names) {
            assertEquals("http://localhost:8089/icons/" + name, progress.get(names.indexOf(name)));
            // Each saved file must match, byte for byte, its file under stubs/server/data/icons, a
            // path relative to the test run's working directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/icons", name)),
                    Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dl/" + name).toPath()));
        }
    }

    @Test
    public void startUpAndEventHitsReachTheServerOnWifi() throws Exception {
        Context piwik = app().getPiwik().getContext(); // one per process: the first test's application
        ConnectivityManager cm = (ConnectivityManager) piwik.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set on the ConnectivityManager of the Piwik context, which may belong to
        // another test's application than app().
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SharedPreferences prefs = piwik.getSharedPreferences("org.piwik.sdk", Context.MODE_PRIVATE);
        prefs.edit().remove("downloaded:201").commit(); // as on the first start of this version
        // onCreate runs again as a fresh start and must send the start-up hit checked below; the
        // same 201 as in the removed key appears in that hit's download address.
        app().onCreate();
        // System.nanoTime() makes the event name unique, so hits left on the server by earlier
        // tests or runs cannot satisfy the check.
        String name = "test~" + System.nanoTime();
        TrackHelper.track().event("Route", "startDownload").name(name).value(1f).with(app().getTracker());
        // The visitor id that onCreate left in the Piwik preferences; the start-up hit must carry
        // it as _id.
        String visitor = prefs.getString("tracker.visitorid", null);
        assertTrue(eventually(() -> {
            // Each round reports the UI as hidden before reading the hits, as when the app goes to
            // the background; the test counts on this to get the queued hits sent.
            app().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            boolean startUp = false, event = false;
            for (Map<String, String> hit : StandIn.server().getAnalyticsHits()) {
                // String.valueOf turns a hit without a download field into the text null, so
                // startsWith is false there instead of throwing.
                startUp |= visitor.equals(hit.get("_id"))
                        && String.valueOf(hit.get("download")).startsWith("http://" + app().getPackageName() + ":201/");
                event |= name.equals(hit.get("e_n")) && "startDownload".equals(hit.get("e_a"));
            }
            return startUp && event;
        }));
    }

    @Test
    public void crashReportIsPostedWithTheInstallIdKeptAcrossStarts() throws Exception {
        // The install id the first start stored under APP_INSTANCE_KEY; after
        // initInstanceIdentifier runs again, the report must still carry it as clientUid.
        String installId = app().getSharedPreferences().getString(app().getString(nl.solleria.common.R.string.APP_INSTANCE_KEY), null);
        Thread.setDefaultUncaughtExceptionHandler(null); // the next start, in a new process
        app().initInstanceIdentifier();
        // Puts the app's own default handler in place; it posts the report and, as the next test
        // shows, then hands on to the handler that was set before it.
        app().initExceptionLogging();
        String message = "crash " + System.nanoTime();
        // The exception is uncaught, so the default handler runs on this thread before the thread
        // ends and join returns; the test still polls for the report on the server.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
        assertTrue(eventually(() -> {
            for (Map<String, String> report : StandIn.server().getCrashReports()) {
                // Only the report carrying this run's message counts: its appname, version and
                // clientUid must all match, and the first such report decides the result.
                if (report.get("stacktrace").contains(message)) {
                    return app().getPackageName().equals(report.get("appname")) && "2.0.1".equals(report.get("version"))
                            && installId.equals(report.get("clientUid"));
                }
            }
            return false;
        }));
    }

    @Test
    public void crashReportIsPostedBeforeThePlatformEndsTheProcess() throws Exception {
        String message = "crash " + System.nanoTime();
        // Records, for each call of the platform handler, whether the report was already on the
        // server at that moment.
        List<Boolean> postedWhenEnded = new ArrayList<>();
        // The platform's handler, which ends the process at once
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> postedWhenEnded.add(
                StandIn.server().getCrashReports().stream().anyMatch(report -> report.get("stacktrace").contains(message))));
        // Installed after the platform handler, so the app's handler is the one the crash reaches
        // first.
        app().initExceptionLogging();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        crashing.start();
        crashing.join();
        // List.of(true) needs the platform handler to run exactly once and only after the report
        // was posted; a report still being sent when that handler ran would give false.
        assertEquals(List.of(true), postedWhenEnded);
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

        // 52.0001 lies about 11 m north of the alert point and 52.001 about 111 m, so the first
        // fix must fall inside the alert's radius and the second outside it.
        Location near = fix(52.0001, 5.0, 1);
        locationManager.simulateLocation(near);
        // Idled so anything the fix posted to the main looper has run before the blackboard is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The service publishes the latest fix on the blackboard under LOCATION.
        Location published = app().getBlackboard().getVariable(LocationTrackingService.LOCATION);
        assertEquals(52.0001, published.getLatitude(), 1e-9);

        locationManager.simulateLocation(fix(52.001, 5.0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The first fix gives only the entry and the second only the exit, so the list must hold
        // exactly these two events.
        assertEquals(List.of("in p", "out p"), events);

        service.stopLocationUpdates();
        assertFalse(service.locationUpdatesActive());
    }

    @Test
    public void downloadServiceStartsInAFreshProcessAndHandsOnNoPartFile() throws Exception {
        // A fresh process, where nothing used the local broadcasts yet
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object broadcasts = instance.get(null);
        instance.set(null, null);
        ServiceController<PartDownloadService> service;
        try {
            // create() runs onCreate inside the cleared window; startCommand below runs after the
            // old instance is back.
            service = Robolectric.buildService(PartDownloadService.class,
                    new Intent(app(), PartDownloadService.class).setData(Uri.parse("p1"))).create();
        } finally {
            instance.set(null, broadcasts);
        }
        service.startCommand(0, 1);
        List<String> calls = service.get().calls;
        // The reported id is the intent's data, p1; waiting for the error and then checking the
        // whole list makes sure no file, cancel or done call came with it.
        assertTrue(eventually(() -> calls.contains("error p1")));
        assertEquals(List.of("error p1"), calls);
    }

    /** Downloads one file whose connection breaks after the first kilobyte. */
    public static class PartDownloadService extends BackgroundDownloadService {
        /**
         * A copy-on-write list, because the handlers may add to it from another thread than the
         * one the test reads on.
         */
        final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public List<URL> getURLs(Intent intent) {
            try {
                // A URL with its own URLStreamHandler, so opening it yields the connection below
                // and never touches the network.
                return List.of(new URL(null, "http://localhost:8089/data/part.zip", new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return new HttpURLConnection(url) {
                            @Override public int getResponseCode() { return HTTP_OK; }
                            // Announces 4096 bytes, but the stream delivers only 1024, so the
                            // download breaks a quarter of the way through.
                            @Override public int getContentLength() { return 4096; }
                            @Override public void connect() {}
                            @Override public void disconnect() {}
                            @Override public boolean usingProxy() { return false; }
                            @Override public InputStream getInputStream() {
                                return new InputStream() {
                                    int left = 1024;

                                    @Override
                                    public int read() throws IOException {
                                        // left starts at 1024: reads 1 to 1024 return x, read 1025
                                        // finds left at 0 and throws, and left keeps going down,
                                        // so every later read throws too.
                                        if (left-- <= 0) {
                                            throw new IOException("connection reset");
                                        }
                                        return 'x';
                                    }
                                };
                            }
                        };
                    }
                }));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override protected void handleDownloadedFile(String id, File file) { calls.add("file " + id); }
        @Override protected void handleError(String id, Exception e) { calls.add("error " + id); downloads.put(id, false); }
        @Override protected void handleCancel(String id) { calls.add("cancel " + id); }
        @Override protected void postDownload(String id) { calls.add("done " + id); }
    }

    @Test
    public void configurationThatCannotBeLoadedHasNoKeys() {
        Resources resources = app().getResources();
        // An application whose resources answer every string lookup with the address of an asset
        // that does not exist, so the configuration is pointed at a file it cannot load.
        Application elsewhere = new Application() {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "file:///android_asset/missing.json";
                    }
                };
            }

            @Override
            public AssetManager getAssets() {
                return resources.getAssets();
            }
        };
        ConfigurationService config = new ConfigurationService();
        // initialize must cope with the missing file without throwing and leave the service with
        // no keys.
        config.initialize(elsewhere);
        assertFalse(config.hasKey("ROUTE_DB"));
        assertNull(config.tryAsString("ROUTE_DB"));
    }

    @Test
    public void listAdapterKeepsItsItemsWhenHandedTheSameList() {
        List<String> items = new ArrayList<>(List.of("duinen", "bos"));
        BaseListAdapter2<String> adapter = new BaseListAdapter2<>(app(), android.R.layout.simple_list_item_1, items, null, null);
        // Hands the adapter the very list it already holds; an adapter that emptied its list
        // before copying the new items in would empty this one too, so both items must still be
        // there.
        adapter.setObjects(items);
        assertEquals(2, adapter.getCount());
        assertEquals("bos", adapter.getItem(1));
    }

    /**
     * Wall time and elapsed realtime come from the same second count, so second 2 gives 2000 ms
     * and 2,000,000,000 ns, newer than second 1 on both clocks; accuracy is 5 m.
     */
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
