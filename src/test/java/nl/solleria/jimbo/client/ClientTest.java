/*
 * Each client test builds a task with a fresh Recorder as its callback, runs it through run, and
 * compares what the Recorder caught with the ids, names and counts the server returns, so changing
 * the server's data means changing these lists. run executes the AsyncTask and idles the main
 * looper with await until the task reports FINISHED, then hands back the Recorder it read from the
 * task's callback field. Crash reports and analytics hits are looked up by message or event name
 * among what StandIn.server() has received. The analytics tests change the network type on the
 * ConnectivityManager of the context the process-wide Piwik instance holds, which decides whether
 * hits may be sent.
 */
package nl.solleria.jimbo.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.net.URL;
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
import org.piwik.sdk.Piwik;
import org.piwik.sdk.TrackHelper;
import org.piwik.sdk.dispatcher.OfflineDispatcher;
import org.piwik.sdk.dispatcher.Packet;
import org.piwik.sdk.dispatcher.PacketEntryContract.PacketEntry;
import org.piwik.sdk.dispatcher.PacketStoreDbHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.event.EventsFilter;
import nl.solleria.jimbo.event.GetEventTask;
import nl.solleria.jimbo.event.GetEventsTask;
import nl.solleria.jimbo.event.HttpEventsProvider;
import nl.solleria.jimbo.general.BoundingBox;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.general.categorisation.GetCategorisationTask;
import nl.solleria.jimbo.general.categorisation.HttpCategorisationProvider;
import nl.solleria.jimbo.meta.ApiVersion;
import nl.solleria.jimbo.meta.GetApiVersion;
import nl.solleria.jimbo.meta.HttpApiVersionProvider;
import nl.solleria.jimbo.objects.Event;
import nl.solleria.jimbo.objects.EventResult;
import nl.solleria.jimbo.objects.RelatedObject;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;
import nl.solleria.jimbo.related.GetRelatedObjectsTask;
import nl.solleria.jimbo.related.HttpRelatedObjectsProvider;
import nl.solleria.jimbo.related.RelatedObjectsFilter;
import nl.solleria.jimbo.spot.GetSpotsTask;
import nl.solleria.jimbo.spot.HttpSpotProvider;
import nl.solleria.jimbo.spot.SpotRetrievalTask;
import nl.solleria.jimbo.spot.SpotsFilter;
import nl.solleria.jimbo.spot.SpotsFilter.SpotFilterBuilder;

/**
 * The client library's tasks against the stand-in server (five spots, three events), and the
 * crash reports and analytics hits the app sends to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /** Base addresses as the library takes them: without a scheme, here with a port. */
    private static final String API = "localhost:8089/api/";

    /**
     * Set again before each test, because Robolectric gives each test its own application object.
     */
    private JimboApplication app;

    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    @Before
    public void setUp() {
        app = (JimboApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void spotsNearALocationInABoxByIdsBySearchAndByTheme() throws Exception {
        HttpSpotProvider spots = new HttpSpotProvider(API + "spots");
        // nrResults(3) limits the answer to three of the five spots, nearest first.
        Recorder<List<SpotResult>> near = run(new GetSpotsTask(spots, new Recorder<List<SpotResult>>()),
                new SpotFilterBuilder().location(new GeoPoint(52.4049, 4.5872)).nrResults(3).build());
        // onEnd is recorded before processResults, so a callback cannot count on having the result
        // when onEnd runs.
        assertEquals(asList("start", "end", "result"), near.calls);
        assertEquals(asList("3001", "3005", "3003"), spotIds(near.result));
        assertEquals(0.99, near.result.get(1).getDistance(), 0.01);

        BoundingBox box = new BoundingBox(new GeoPoint(52.39, 4.57), new GeoPoint(52.41, 4.60));
        // Only 3001 and 3003 lie inside the box between the two corners.
        assertEquals(asList("3001", "3003"), spotIds(run(new GetSpotsTask(spots, new Recorder<List<SpotResult>>()),
                new SpotFilterBuilder().boundingBox(box).build()).result));
        // With ids the search is left out
        assertEquals(asList("3002", "3004"), spotIds(run(new GetSpotsTask(spots, new Recorder<List<SpotResult>>()),
                new SpotFilterBuilder().search("museum").relatedObjects(relations("3004", "3002")).build()).result));
        assertEquals(asList("3003", "3005"), spotIds(run(new GetSpotsTask(spots, new Recorder<List<SpotResult>>()),
                new SpotFilterBuilder().search("duinen").build()).result));

        // The themes task takes no filter, so null is passed.
        Categorisation themes = run(new GetCategorisationTask(new HttpCategorisationProvider(API + "themes"), new Recorder<Categorisation>()), null).result;
        assertEquals(2, themes.getRootCategories().length);
        // A category found by id in the fetched themes serves as the main category of the filter.
        assertEquals(asList("3004", "3005"), spotIds(run(new GetSpotsTask(spots, new Recorder<List<SpotResult>>()),
                new SpotFilterBuilder().setMainCategory(themes.find("theme-historie")).build()).result));
    }

    @Test
    public void anEditedCopyOfASpotsFilterLeavesTheOriginalAsItWas() {
        SpotsFilter original = new SpotFilterBuilder().search("duinen").extraParams(new String[] {"season|summer"}).build();
        // cloneSpotsFilter copies the original into a new builder; the added key|value pair joins
        // the copied one, while the original's map must keep only season.
        SpotsFilter edited = new SpotFilterBuilder().cloneSpotsFilter(original).extraParams(new String[] {"dogs|yes"}).build();
        assertEquals(Collections.singletonMap("season", "summer"), original.getExtraParams());
        assertEquals("yes", edited.getExtraParams().get("dogs"));
        assertEquals("summer", edited.getExtraParams().get("season"));
    }

    @Test
    public void addressesWithASchemeKeepIt() {
        // httpUrl adds the http scheme only to an address that has none.
        assertEquals("https://example.org/api/spots", BaseHttpClient.httpUrl("https://example.org/api/spots"));
        assertEquals("http://" + API + "spots", BaseHttpClient.httpUrl(API + "spots"));
    }

    @Test
    public void oneSpotAndAnUnknownOne() throws Exception {
        HttpSpotProvider spots = new HttpSpotProvider(API + "spots");
        // SpotRetrievalTask takes a full address with a scheme, unlike the providers' base
        // addresses.
        Spot spot = run(new SpotRetrievalTask(spots, new Recorder<Spot>()), "http://" + API + "spots/3003").result;
        assertEquals("+31 23 123 4503", spot.getContactInfo().getPhone());
        Recorder<Spot> unknown = run(new SpotRetrievalTask(spots, new Recorder<Spot>()), "http://" + API + "spots/9999");
        // An unknown spot gives start, end and error, with no result callback.
        assertEquals(asList("start", "end", "error"), unknown.calls);
    }

    @Test
    public void eventsOfADayNearALocationAndOneEvent() throws Exception {
        HttpEventsProvider events = new HttpEventsProvider(API + "events");
        // GregorianCalendar counts months from 0, so the 6 here is the seventh month.
        EventsFilter filter = new EventsFilter(new GregorianCalendar(2026, 6, 11).getTime(), new GeoPoint(52.4003, 4.572), null, new String[0]);
        List<EventResult> found = run(new GetEventsTask(events, new Recorder<List<EventResult>>()), filter).result;
        assertEquals(asList("Summer festival Parnassia", "Exhibition Dunes through the ages"),
                asList(found.get(0).getEvent().getName(), found.get(1).getEvent().getName()));

        // The event's link href from the list result is the full address that GetEventTask
        // fetches.
        Event event = run(new GetEventTask(events, new Recorder<Event>()), found.get(1).getEvent().getLink().getHref()).result;
        assertEquals("Visitor centre De Zandwaaier", event.getSpot().getName());
    }

    @Test
    public void relatedObjectsLeadToTheirSpots() throws Exception {
        List<RelatedObject> related = run(new GetRelatedObjectsTask(new HttpRelatedObjectsProvider(API + "related"),
                new Recorder<List<RelatedObject>>()), new RelatedObjectsFilter("3001")).result;
        List<String> ids = new ArrayList<>();
        for (RelatedObject object : related) {
            ids.add(object.getId());
        }
        // Related objects keep the server's order, which is not sorted.
        assertEquals(asList("4001", "3005", "3003", "4002", "3002"), ids);
        // Of these five, only 3002, 3003 and 3005 come back as spots, in ascending order.
        assertEquals(asList("3002", "3003", "3005"), spotIds(run(new GetSpotsTask(new HttpSpotProvider(API + "spots"),
                new Recorder<List<SpotResult>>()), new SpotFilterBuilder().relatedObjects(related).build()).result));
    }

    @Test
    public void apiVersion() throws Exception {
        ApiVersion version = run(new GetApiVersion(new HttpApiVersionProvider(API + "version"), new Recorder<ApiVersion>()), null).result;
        assertEquals("1.4", version.getVersion());
    }

    @Test
    public void crashReportReachesTheServer() throws Exception {
        String clientUid = app.getSharedPreferences().getString("appInstance", null);
        // The uncaught exception goes to the default handler the app set at start; the install id
        // in the message lets the report be found again.
        Thread crashing = new Thread(() -> { throw new IllegalStateException("kapot " + clientUid); });
        crashing.start();
        crashing.join();
        // Polls until the report arrives, then reads it again for the assertions.
        await(() -> report("kapot " + clientUid) != null);
        Map<String, String> report = report("kapot " + clientUid);
        assertEquals(asList(app.getPackageName(), "2.0.1", clientUid),
                asList(report.get("appname"), report.get("version"), report.get("clientUid")));
    }

    @Test
    public void analyticsHitsReachTheServerAlsoWhenTrackedOffWifi() throws Exception {
        // The Piwik SDK keeps one instance per process: its context is the first test's application
        ConnectivityManager network = (ConnectivityManager) Piwik.getInstance(app).getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TrackHelper.track().event("Route", "startDownload").name("single").value(1f).with(app.getTracker());
        // dispatch() asks the tracker to send queued hits now rather than at its next round.
        app.getTracker().dispatch();
        await(() -> hit("single") != null);
        assertEquals("startDownload", hit("single").get("e_a"));
        TrackHelper.track().event("Route", "finishDownload").name("bulk1").with(app.getTracker());
        TrackHelper.track().event("Route", "finishDownload").name("bulk2").with(app.getTracker());
        app.getTracker().dispatch();
        await(() -> hit("bulk1") != null && hit("bulk2") != null);

        // On a mobile network the hit stays queued: a second later it must still be missing from
        // the server.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        TrackHelper.track().event("Route", "finishUninstall").name("offline").with(app.getTracker());
        app.getTracker().dispatch();
        Thread.sleep(1000);
        assertNull(hit("offline"));
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        long sent = System.currentTimeMillis();
        // Once Wi-Fi is back, this dispatch must send the queued hit within 6 s rather than at the
        // dispatcher's next regular round.
        app.getTracker().dispatch();
        await(() -> hit("offline") != null);
        assertTrue("dispatch waited a full interval", System.currentTimeMillis() - sent < 6000);
    }

    @Test
    public void analyticsHitsTrackedOffWifiAreStoredUpToTheLimit() throws Exception {
        Context piwik = Piwik.getInstance(app).getContext();
        // A mobile network keeps the dispatcher from sending, so hits stay in the store.
        shadowOf((ConnectivityManager) piwik.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The store as an earlier session left it, with 4990 hits not sent yet (the app's dispatcher makes the table)
        SQLiteDatabase[] store = new SQLiteDatabase[1];
        // await retries opening the store until it no longer throws SQLiteException.
        await(() -> {
            try {
                store[0] = new PacketStoreDbHelper(piwik).getWritableDatabase();
                return true;
            } catch (SQLiteException tableMadeMeanwhile) {
                return false;
            }
        });
        String earlier = "http://localhost:8089/piwik.php?e_n=earlier", now = "http://localhost:8089/piwik.php?e_n=now";
        store[0].beginTransaction();
        // Tops the table up from however many rows it already holds to 4990; for example, 12 rows
        // already there means 4978 inserts, all committed as one transaction.
        for (long n = DatabaseUtils.queryNumEntries(store[0], PacketEntry.TABLE_NAME); n < 4990; n++) {
            ContentValues row = new ContentValues();
            row.put(PacketEntry.COLUMN_NAME_TARGETURL, earlier);
            store[0].insert(PacketEntry.TABLE_NAME, null, row);
        }
        store[0].setTransactionSuccessful();
        store[0].endTransaction();

        OfflineDispatcher dispatcher = new OfflineDispatcher(Piwik.getInstance(app), new URL(now), null);
        for (int n = 0; n < 10; n++) {
            // Ten more packets bring the store to 4990 + 10 = 5000 rows, and each dispatch must
            // report success.
            assertTrue(dispatcher.dispatch(new Packet(new URL(now))));
        }
        String[] urls = {earlier, now};
        // Counted before the cleanup, and all ten new packets must have been kept.
        long stored = DatabaseUtils.queryNumEntries(store[0], PacketEntry.TABLE_NAME, PacketEntry.COLUMN_NAME_TARGETURL + " = ?", new String[]{now});
        // Both kinds of rows are removed before the assertion, so they are gone whether or not it
        // holds.
        store[0].delete(PacketEntry.TABLE_NAME, PacketEntry.COLUMN_NAME_TARGETURL + " in (?, ?)", urls);
        assertEquals(10, stored);
    }

    // ------------------------------------------------------------------------------------------

    /** Callbacks of a task, in their order, with the result or error. */
    static class Recorder<T> implements ResultsCallBack<T>, ResultCallBack<T> {
        /**
         * Callback names in the order they arrive; result keeps the last value handed in.
         */
        final List<String> calls = new ArrayList<>();
        T result;

        public void onStart() { calls.add("start"); }
        public void onEnd() { calls.add("end"); }
        public void processError(Exception error) { calls.add("error"); }
        public void processResults(T results) { calls.add("result"); result = results; }
        /**
         * Single-object tasks record like list tasks, so the same checks apply to both.
         */
        public void processResult(T result) { processResults(result); }
    }

    @SuppressWarnings("unchecked")
    private static <P, T> Recorder<T> run(GetListTask<P, T> task, P filter) throws Exception {
        // The cast holds because every test passes a new Recorder into the task's constructor; the
        // two overloads differ because GetListTask and GetObjectTask take their type parameters in
        // opposite order.
        Recorder<T> recorder = (Recorder<T>) task.resultsCallBack;
        task.execute(filter);
        // AsyncTask sets FINISHED only after onPostExecute has run, so callbacks made there are
        // recorded by the time this returns.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return recorder;
    }

    @SuppressWarnings("unchecked")
    private static <P, T> Recorder<T> run(GetObjectTask<T, P> task, P filter) throws Exception {
        Recorder<T> recorder = (Recorder<T>) task.resultCallBack;
        task.execute(filter);
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return recorder;
    }

    private static List<String> spotIds(List<SpotResult> results) {
        List<String> ids = new ArrayList<>();
        for (SpotResult result : results) {
            ids.add(result.getSpot().getUsoId());
        }
        return ids;
    }

    /** Related objects as the server lists them ({"_clazz", "id"}), here spots. */
    private static List<RelatedObject> relations(String... ids) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String id : ids) {
            // A comma goes before every entry but the first: right after the opening bracket the
            // builder's length is 1, so relations("3004", "3002") gives two objects joined by one
            // comma.
            json.append(json.length() > 1 ? "," : "").append("{\"_clazz\":\"uso.db.model.AddressableSpot\",\"id\":\"").append(id).append("\"}");
        }
        return RelatedObject.listFromJson(new com.google.gson.stream.JsonReader(new java.io.StringReader(json.append("]").toString())));
    }

    /**
     * Gives the first crash report whose stacktrace holds the message, or null while none has
     * arrived.
     */
    private static Map<String, String> report(String message) {
        for (Map<String, String> report : StandIn.server().getCrashReports()) {
            if (report.get("stacktrace").contains(message)) {
                return report;
            }
        }
        return null;
    }

    /**
     * Gives the first analytics hit with this event name, or null.
     */
    private static Map<String, String> hit(String name) {
        for (Map<String, String> hit : StandIn.server().getAnalyticsHits()) {
            if (name.equals(hit.get("e_n"))) {
                return hit;
            }
        }
        return null;
    }

    /** Runs the main looper, where tasks hand in their results, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Unlike eventually in JimboApplicationTest, this checks before idling and fails the test
        // with "timed out" after 20 s instead of returning false.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
