/*
 * Robolectric tests drive the route detail screens from the route list to install, walk, delete,
 * share and settings. openDetail builds the list screen, waits until the blackboard's
 * "routes.routes" list is filled, selects one route by id and starts whatever activity that
 * selection's intent names, optionally retargeted to another detail class. Downloads only progress
 * when a test runs the queued service itself with runStartedDownload, and confirmation dialogs are
 * accepted with confirm. Between steps, waitFor keeps draining the main looper so posted work can
 * change the state being checked.
 */
package nl.solleria.jimbo.route.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.Screenshots;
import nl.solleria.jimbo.StandIn;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteBackgroundDownloadService;

/**
 * The route detail screens, opened from route selection on the stand-in's routes.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteDetailTest {

    /**
     * Runs once, before any test in the class, so StandIn.server() is first called before any
     * activity is built.
     */
    @BeforeClass
    public static void startServer() {
        StandIn.server();
    }

    /**
     * Polls the condition for up to 30 s of wall-clock time, idling the main looper so posted
     * callbacks run and sleeping 5 ms so other threads can advance. The deadline is only checked
     * when the condition is still false, so a condition already true never fails. Example: a
     * condition that turns true on its third call costs two idle-and-sleep rounds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Route selection (the launcher's next screen) opens the detail of route id. */
    static <T extends RouteDetailActivity> T openDetail(String id) throws Exception {
        return openDetail(id, null);
    }

    /** As above, in the given detail screen instead of the one the key names. */
    static <T extends RouteDetailActivity> T openDetail(String id, Class<T> screen) throws Exception {
        final JimboApplication app = (JimboApplication) RuntimeEnvironment.getApplication();
        final ActivityController<nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity> selection =
                Robolectric.buildActivity(nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity.class).setup();
        // Both checks are needed: the loop below would throw on a null list, and an empty one
        // would select nothing, leaving no started intent.
        waitFor(() -> app.getBlackboard().getVariable("routes.routes") != null
                && !((List<?>) app.getBlackboard().getVariable("routes.routes")).isEmpty());
        // Every route with a matching id is selected, but only the first intent is taken below;
        // with no match the intent is null and start fails with a NullPointerException.
        for (Route route : app.getBlackboard().<List<Route>>getVariable("routes.routes")) {
            if (route.getId().equals(id)) {
                selection.get().onRouteSelected(route);
            }
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is read once.
        Intent intent = shadowOf(selection.get()).getNextStartedActivity();
        if (screen != null) {
            // setClass changes only the target component, so the route id extras from the
            // selection still reach the other screen class.
            intent.setClass(app, screen);
        }
        final T detail = start(intent);
        // The route object is filled in after creation, so tests wait for it rather than reading
        // it straight after setup.
        waitFor(() -> detail.route != null);
        return detail;
    }

    /** Starts the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T start(Intent intent) throws Exception {
        // The cast to T is unchecked: a caller whose T differs from the class the intent names
        // gets a ClassCastException where the result is assigned.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the download service the app started, as Android would. */
    static void runStartedDownload() {
        // The service intent is removed from the queue; the assert fails the test if something
        // other than the download service was queued first.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RouteBackgroundDownloadService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services on its own, so onCreate and onStartCommand
        // (flags 0, start id 1) are called here.
        Robolectric.buildService(RouteBackgroundDownloadService.class, started).create().startCommand(0, 1);
    }

    /**
     * Accepts the most recent dialog, which must be an AlertDialog, then idles the looper so work
     * posted by the click runs before the caller checks state.
     */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsInstallsAndDeletesARoute() throws Exception {
        final nl.solleria.jimbo.route.basevariant.RouteDetailActivity detail = openDetail("101");
        // The rendered template text of the description view is checked for the route's name and
        // its starting spot.
        String html = ((HtmlTemplateView) detail.findViewById(R.id.routedescription)).getChunk().toString();
        assertTrue(html, html.contains("Kopje van Bloemendaal"));
        assertTrue(html, html.contains("Parkeerplaats Koevlak"));
        Screenshots.save(detail, "route_detail_base");

        // Before install the floating button queues the download; the delete item becomes visible
        // once the run service has installed the route.
        detail.findViewById(R.id.fab).performClick();
        runStartedDownload();
        waitFor(() -> detail.optionsMenu.findItem(R.id.menu_route_detail_delete).isVisible());
        Screenshots.save(detail, "route_detail_base_installed");

        // The same button on an installed route starts the walk screen, carrying the route id as
        // an extra.
        detail.findViewById(R.id.fab).performClick();
        Intent walk = shadowOf(detail).getNextStartedActivity();
        assertEquals(nl.solleria.jimbo.route.basevariant.RouteActivity.class.getName(), walk.getComponent().getClassName());
        assertEquals("101", walk.getStringExtra("nl.solleria.jimbo.route.id"));

        // Deleting goes through a confirmation dialog; once the route is back to NOT_INSTALLED the
        // delete item is hidden again.
        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_delete);
        confirm();
        waitFor(() -> detail.route.getState() == Package.State.NOT_INSTALLED);
        assertFalse(detail.optionsMenu.findItem(R.id.menu_route_detail_delete).isVisible());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        final nl.solleria.jimbo.route.basevariant.RouteDetailActivity detail = openDetail("102");
        // One click suffices for DOWNLOADING, even before the queued service has run.
        detail.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Package.State.DOWNLOADING, detail.route.getState());
        // A second click during the download opens the cancel confirmation, accepted further down.
        detail.findViewById(R.id.fab).performClick();
        Screenshots.save(detail, "route_detail_base_downloading");
        // Delaying the server's archive response keeps the download running when the cancel is
        // confirmed 300 ms after the service starts.
        StandIn.server().setZipDelay(1000);
        try {
            runStartedDownload();
            Thread.sleep(300);
            confirm();
            waitFor(() -> detail.route.getState() == Package.State.NOT_INSTALLED);
        } finally {
            // The delay is reset in finally so later tests get normal responses even if this one
            // fails.
            StandIn.server().setZipDelay(0);
        }
        // After waiting past the delayed response and draining the looper, both the state and the
        // missing packages/102 directory show the cancelled download did not complete the install.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Package.State.NOT_INSTALLED, detail.route.getState());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/102").exists());
    }

    @Test
    public void buttonsVersionInstallsAndFilters() throws Exception {
        // Route 101 is opened in RouteDetailActivity instead of the class the selection names,
        // through the setClass path in openDetail.
        final RouteDetailActivity detail = openDetail("101", RouteDetailActivity.class);
        assertTrue(detail.startButton.getText().toString().startsWith("Download route ("));
        // Route 101 shows two theme icons; they are added after the first layout, hence the wait.
        waitFor(() -> detail.themeIconContainer.getChildCount() == 2);

        detail.startButton.performClick();
        runStartedDownload();
        // Once installed, the start button's label switches from the download text to the walk
        // text.
        waitFor(() -> detail.startButton.getText().toString().equals("Start wandeling"));
        assertTrue(detail.optionsMenu.findItem(R.id.menu_route_detail_delete).isVisible());
        Screenshots.save(detail, "route_detail_buttons");

        shadowOf(detail).clickMenuItem(R.id.menu_filter);
        // The filter panel is visible right after the menu click, before the looper is idled.
        assertEquals(View.VISIBLE, detail.routepointFilterView.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        Screenshots.save(detail, "route_detail_buttons_filter");

        // On an installed route the start button opens the walk screen rather than downloading.
        detail.startButton.performClick();
        assertEquals(nl.solleria.jimbo.route.basevariant.RouteActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plannedRouteOpensItsOwnDetail() throws Exception {
        // 104 is the stand-in's planned route
        final PlannedRouteDetailActivity detail = openDetail("104");
        assertTrue(detail.startButton.getText().toString().startsWith("Download route ("));
        waitFor(() -> detail.themeIconContainer.getChildCount() == 1);
        detail.startButton.performClick();
        runStartedDownload();
        waitFor(() -> detail.startButton.getText().toString().equals("Start wandeling"));

        // chosen again once installed: its routepoint filter
        final PlannedRouteDetailActivity installed = openDetail("104");
        shadowOf(installed).clickMenuItem(R.id.menu_filter);
        final ListView filters = installed.findViewById(R.id.filterListView);
        // The filter list is filled after the screen opens, so it is awaited before any further
        // step.
        waitFor(() -> filters.getAdapter().getCount() > 0);
        // Advancing the looper clock 100 ms lets delayed posts run before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screenshots.save(installed, "route_detail_planned_filter");

        installed.startButton.performClick();
        Intent walk = shadowOf(installed).getNextStartedActivity();
        assertEquals(nl.solleria.jimbo.route.basevariant.RouteActivity.class.getName(), walk.getComponent().getClassName());
        assertEquals("104", walk.getStringExtra("nl.solleria.jimbo.route.id"));
    }

    @Test
    public void sharesNavigatesAndOpensTheOtherScreens() throws Exception {
        final JimboApplication app = (JimboApplication) RuntimeEnvironment.getApplication();
        nl.solleria.jimbo.route.basevariant.RouteDetailActivity detail = openDetail("101");

        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser intent
        // does.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wandelroute Dune walk Kopje van Bloemendaal", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // With activity checks on, startActivity throws when nothing resolves the intent, which
        // drives the directions item into its error toast; checks are switched off again
        // afterwards.
        shadowOf(app).checkActivities(true);
        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_directions);
        assertEquals(app.getString(R.string.msg_error_navigation_intent), ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        detail.findViewById(R.id.routedetailimage).performClick();
        // start() builds the viewer from the intent the image tap queued, so its class comes from
        // the intent.
        Activity viewer = start(shadowOf(detail).getNextStartedActivity());
        final ImageView image = (ImageView) content(viewer);
        // The bitmap arrives after the view is shown; only then is its width compared with the
        // served image's 64 pixels.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Screenshots.save(viewer, "view_image");

        shadowOf(detail).clickMenuItem(R.id.menu_colofon);
        Activity colofon = start(shadowOf(detail).getNextStartedActivity());
        String html = ((HtmlTemplateView) colofon.findViewById(R.id.templateView)).getChunk().toString();
        assertTrue(html, html.contains("<h1>Colofon</h1>"));
        Screenshots.save(colofon, "colofon");

        // Test mode: kept in the preferences, RouteService drops the live routes, new screens show the marker.
        shadowOf(detail).clickMenuItem(R.id.menu_settings);
        Activity settings = start(shadowOf(detail).getNextStartedActivity());
        // content() returns the root view the settings screen set, which here is the test mode
        // Switch.
        Switch testMode = (Switch) content(settings);
        assertFalse(testMode.isChecked());
        testMode.performClick();
        // Idling lets the preference write and the route reload posted by the toggle run before
        // the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        Screenshots.save(settings, "settings");
        assertTrue(app.isTestMode());
        assertTrue(app.getSharedPreferences().getBoolean("testMode", false));
        waitFor(() -> ((List<?>) app.getBlackboard().getVariable("routes.routes")).isEmpty());
        // A screen built after the switch is needed to see the marker.
        Activity selection = Robolectric.buildActivity(nl.solleria.jimbo.route.basevariant.RouteListAndMapActivity.class).setup().get();
        assertEquals(View.VISIBLE, selection.findViewById(R.id.testMode).getVisibility());
    }

    /** A detail screen whose layout has no routepoint filter panel. */
    public static class NoFilterDetail extends RouteDetailActivity {
        /**
         * The base layout carries no filter panel, so routepointFilterView stays null in this
         * subclass.
         */
        @Override
        protected int getContentViewId() {
            return R.layout.base_route_detail;
        }
    }

    @Test
    public void opensWithoutFilterPanelImageOrStart() throws Exception {
        // the route image tapped while the details have not arrived (103 is a test route, not stored live)
        Intent early = new Intent(RuntimeEnvironment.getApplication(), nl.solleria.jimbo.route.basevariant.RouteDetailActivity.class);
        // Route 103 is only listed in test mode, which is off here, so its details never arrive
        // and route stays null.
        RouteDetailActivity waiting = start(early.putExtra("nl.solleria.jimbo.route.id", "103"));
        assertNull(waiting.route);
        // With no route loaded, tapping the image starts nothing.
        waiting.findViewById(R.id.routedetailimage).performClick();
        assertNull(shadowOf(waiting).getNextStartedActivity());

        // Built without extras, only to check that a layout without the panel leaves the field
        // null.
        ActivityController<NoFilterDetail> noFilter = Robolectric.buildActivity(NoFilterDetail.class).setup();
        assertNull(noFilter.get().routepointFilterView);
        // The activity is taken down through pause, stop and destroy so it does not linger into
        // the next steps.
        noFilter.pause().stop().destroy();

        // directions for a route without a start
        RouteDetailActivity detail = openDetail("102");
        // Emptying the starting spots leaves directions with no target, so the menu item starts
        // nothing.
        detail.route.setStartingSpots(new ArrayList<>());
        shadowOf(detail).clickMenuItem(R.id.menu_route_detail_directions);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /**
     * Returns the first child of the android.R.id.content frame, the root view the activity set as
     * its content.
     */
    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
