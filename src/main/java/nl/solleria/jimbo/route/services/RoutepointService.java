/*
 * Loads the routepoints of a route from that route's spatialite database and publishes them on the
 * application blackboard. initialize looks up the route service and registers two blackboard
 * listeners. A change to the routepoint filter starts an asynchronous retrieval, and a selected
 * routepoint id is matched against the last published list. Retrieval runs on a
 * GetListParallelTask backed by an inner sqlite provider, which is kept while the route id stays
 * the same and replaced when it changes. When the task delivers, the list and the per-theme
 * amounts are written to the blackboard.
 */
package nl.solleria.jimbo.route.services;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsqlite.Stmt;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallbackLight;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.model.AmenityRoutepoint;
import nl.solleria.jimbo.route.model.InstructionRoutepoint;
import nl.solleria.jimbo.route.model.MediaRoutepoint;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.services.Service;
import nl.solleria.spatialite.SpatialiteService;

public class RoutepointService implements Service {

    /**
     * Blackboard keys for the published routepoint list, the current filter, the amounts computed
     * for that filter, and the routepoint chosen by the selected-id listener.
     */
    public static final String ROUTEPOINTS = "routes.routepoints";
    public static final String ROUTEPOINTS_FILTER = "routes.routepoints.filter";
    public static final String ROUTEPOINTS_FILTER_AMOUNTS = "routes.routepoints.amounts";
    public static final String ROUTEPOINT_DETAILS = "routes.routepoint.details";

    public static final String name = "RoutepointService";
    public static final String MEDIA_DIR = "media";
    public static final String SPOT_MEDIA = "poi_images";
    public static final String MEDIA_PREFIX = MEDIA_DIR + "/";
    public static final String SPOT_MEDIA_PREFIX = SPOT_MEDIA + "/";

    protected JimboApplication application;

    protected RoutepointSqliteService sqliteService;

    protected RouteService routeService;

    protected Blackboard.AppStateListener<RoutepointFilter> filterChangeListener;

    /**
     * Read by the filter listener: a filter change starts a retrieval only while this is true.
     * prepareFilterAndListeners keeps it false during setup and sets it true at its end.
     */
    protected boolean shouldUpdate;

    /**
     * The most recent retrieval. A new retrieval cancels it first if it has not finished, so an
     * older request does not keep running alongside the new one.
     */
    protected GetListParallelTask<RoutepointFilter, List<Routepoint>> routepointTask;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void initialize(Application application) {
        // The application must be a JimboApplication, otherwise this cast throws; every later
        // blackboard access goes through this field.
        this.application = (JimboApplication) application;
        routeService = (RouteService) this.application.getServicesRegistry().getOrCreateService("RouteService",
                RouteService.class);
        prepareFilterAndListeners();
    }

    /**
     * Keeps one database provider per route. The existing provider is reused when its route id
     * matches. Otherwise it is destroyed and a new one is opened on the route's mois sqlite file.
     * Example: switching from route A to route B closes A's database before B's is opened.
     */
    protected void createSqliteService(Route route) {
        if (sqliteService == null || !sqliteService.getRouteId().equals(route.getId())) {
            if (sqliteService != null) {
                sqliteService.destroy();
            }

            String routeMois = routeService.getMoiSqliteFile(route.getId()).getAbsolutePath();
            sqliteService = new RoutepointSqliteService(route.getId(), routeMois);
        }
    }

    /**
     * Does nothing when the filter carries no route, so no task is started and the blackboard is
     * left unchanged.
     */
    protected void startRetrievingRoutepoints(final RoutepointFilter routepointFilter) {
        final Route route = routepointFilter.getRoute();
        if (route != null) {

            if (routepointTask != null && routepointTask.getStatus() != AsyncTask.Status.FINISHED) {
                routepointTask.cancel(true);
            }

            // Must run before the task is built, because both the task and its callback use
            // whichever provider sqliteService holds.
            createSqliteService(routepointFilter.getRoute());

            routepointTask = new GetListParallelTask<>(sqliteService,
                    new ResultsCallbackLight<List<Routepoint>>() {
                        @Override
                        public void processResults(
                                List<Routepoint> results) {
                            // The list is published first, and the amounts are published after it;
                            // retrieveAmounts runs its own instruction and media queries for the
                            // same filter.
                            application.getBlackboard().putVariable(ROUTEPOINTS, results);
                            Categorisation routeThemes = application.getBlackboard().getVariable(RouteService.ROUTES_THEMES);
                            // sqliteService is read when the callback runs, so it is the provider
                            // from the latest createSqliteService call.
                            RoleThemeAmounts amounts = sqliteService.retrieveAmounts(routepointFilter);
                            amounts.setRouteThemes(routeThemes);
                            application.getBlackboard().putVariable(ROUTEPOINTS_FILTER_AMOUNTS, amounts);
                        }
                    });
            routepointTask.doExecute(routepointFilter);
        }
    }

    /**
     * Reuses the filter already stored on the blackboard and changes its route in place.
     * initialize must have run first, otherwise the lookup finds no filter.
     */
    public void startRetrievingRoutepoints(Route route) {
        RoutepointFilter filter = application.getBlackboard().getVariable(ROUTEPOINTS_FILTER);
        filter.setRoute(route);
        startRetrievingRoutepoints(filter);
    }

    protected void prepareFilterAndListeners() {
        shouldUpdate = false;

        // A fresh filter is stored before the listener is added, so this initial put does not
        // reach the filter listener.
        final RoutepointFilter routepointFilter = new RoutepointFilter();
        application.getBlackboard().putVariable(ROUTEPOINTS_FILTER, routepointFilter);

        filterChangeListener = new Blackboard.AppStateListener<RoutepointFilter>() {
            @Override
            public void onStateChanged(String id, RoutepointFilter routepointFilter) {
                if (shouldUpdate) {
                    startRetrievingRoutepoints(routepointFilter);
                }
            }

        };

        application.getBlackboard().addAppStateListener(ROUTEPOINTS_FILTER, filterChangeListener);

        application.getBlackboard().addAppStateListener(ActivityConstants.SELECTED_ROUTEPOINT_ID,
                new Blackboard.AppStateListener<String>() {
                    @Override
                    public void onStateChanged(String key, String value) {
                        // Scans the last published list for routepoints whose combined id equals
                        // the selected value. With duplicates, the last match is the one left as
                        // details. With no match, or before any list exists, the details variable
                        // is not touched.
                        List<Routepoint> routepoints = application.getBlackboard().getVariable(ROUTEPOINTS);
                        if (routepoints != null) {
                            for (Routepoint routepoint : routepoints) {
                                if (value.equals(routepoint.getCombinedId())) {
                                    application.getBlackboard().putVariable(ROUTEPOINT_DETAILS, routepoint);
                                }
                            }
                        }
                    }
                });
        shouldUpdate = true;
    }

    @Override
    public void destroy() {

        if (sqliteService != null) {
            sqliteService.destroy();
        }

    }

    /**
     * Resolves to the "media" folder inside the route's package path; getMedia builds image paths
     * from it.
     */
    public File getMediaPath(String routeId) {
        return new File(routeService.getPackagePath(routeId), MEDIA_DIR);
    }

    /**
     * Resolves to the "poi_images" folder inside the route's package path; it is used as the media
     * base for spot routepoints.
     */
    public File getSpotMediaPath(String routeId) {
        return new File(routeService.getPackagePath(routeId), SPOT_MEDIA);
    }

    /**
     * Reads the route's amenities, instructions, mois and pois tables and turns each row's json
     * into a routepoint model. A row that fails to parse is logged and skipped. A failing query is
     * logged, and the rows collected before the failure are returned.
     */
    private class RoutepointSqliteService extends SpatialiteService implements
            ListDataProvider<List<Routepoint>, RoutepointFilter> {

        protected static final String AMENITY_QUERY = "select id, json from amenities;";

        protected static final String INSTRUCTION_QUERY = "select id, json from instructions;";

        protected static final String MEDIA_QUERY = "select location, json from mois;";

        protected static final String SPOT_QUERY = "select json from pois;";

        protected String routeId;

        public RoutepointSqliteService(String routeId, String sqliteFile) {
            super(sqliteFile);
            this.routeId = routeId;
        }

        public String getRouteId() {
            return routeId;
        }

        /**
         * Only media are checked against the filter: a row is kept when it passes the filter and
         * is open on the filter's date.
         */
        public List<Routepoint> getMedia(final RoutepointFilter routepointFilter) {

            final List<Routepoint> results = new ArrayList<>();
            try {
                performQuery(MEDIA_QUERY, new ResultSetCallback() {
                    @Override
                    public void handleResult(Stmt statement) throws jsqlite.Exception {

                        try {
                            String mediaLocation = statement.column_string(0);
                            String json = statement.column_string(1);
                            // The trailing slash is part of the base path handed to
                            // MediaRoutepoint; the image path joins that base with the row's
                            // location column.
                            String mediaPath = getMediaPath(routepointFilter.getRoute().getId()).getAbsolutePath() + "/";
                            String imagePath = new File(mediaPath, mediaLocation).getAbsolutePath();
                            MediaRoutepoint media = new MediaRoutepoint(mediaPath, imagePath).fromJson(new JsonReader(new StringReader(json)));
                            if (routepointFilter.passesFilter(media) && media.isOpen(routepointFilter.getDate())) {
                                results.add(media);
                            }
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }
            return results;
        }

        /**
         * Spots are not filtered; the filter only supplies the route id for the spot media folder.
         */
        public List<Routepoint> getSpots(final RoutepointFilter routepointFilter) {

            final List<Routepoint> results = new ArrayList<>();
            try {
                performQuery(SPOT_QUERY, new ResultSetCallback() {
                    @Override
                    public void handleResult(Stmt statement) throws jsqlite.Exception {

                        try {
                            String json = statement.column_string(0);
                            Spot spot = new Spot().fromJson(new JsonReader(new StringReader(json)));
                            String mediaPath = getSpotMediaPath(routepointFilter.getRoute().getId()).getAbsolutePath() + "/";
                            SpotRoutepoint spotRoutepoint = new SpotRoutepoint(mediaPath, spot);
                            results.add(spotRoutepoint);
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }
            return results;
        }

        /**
         * Amenities ignore the filter entirely, so every parsable row is returned.
         */
        public List<Routepoint> getAmenities(final RoutepointFilter routepointFilter) {

            final List<Routepoint> results = new ArrayList<>();
            try {
                performQuery(AMENITY_QUERY, new ResultSetCallback() {
                    @Override
                    public void handleResult(Stmt statement) throws jsqlite.Exception {

                        try {
                            String id = statement.column_string(0);
                            String json = statement.column_string(1);

                            AmenityRoutepoint amenityRoutepoint = new AmenityRoutepoint(id).fromJson(new JsonReader(new StringReader(json)));

                            results.add(amenityRoutepoint);
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }
            return results;
        }

        /**
         * Instructions also ignore the filter here. Whether they appear at all is decided in
         * getList.
         */
        public List<Routepoint> getInstructions(final RoutepointFilter routepointFilter) {

            final List<Routepoint> results = new ArrayList<>();

            try {
                performQuery(INSTRUCTION_QUERY, new ResultSetCallback() {
                    @Override
                    public void handleResult(Stmt statement) throws jsqlite.Exception {

                        try {
                            String id = statement.column_string(0);
                            String json = statement.column_string(1);

                            InstructionRoutepoint instructionRoutepoint = new InstructionRoutepoint(id).fromJson(new JsonReader(new StringReader(json)));

                            results.add(instructionRoutepoint);
                        } catch (Exception e) {
                            Log.e("spatialite_service", "Error handling SQL result", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("spatialite_service", "Error getting routepoints from db", e);
            }
            return results;
        }

        /**
         * Result order is media, then instructions, then spots, then amenities. When
         * noInstructionsAndMedia is true, only spots and amenities are returned. Instructions
         * additionally need instructions() to be true.
         */
        @Override
        public List<Routepoint> getList(RoutepointFilter routepointFilter) {
            List<Routepoint> results = new ArrayList<>();
            if(!routepointFilter.noInstructionsAndMedia()) {
                results.addAll(getMedia(routepointFilter));
                if (routepointFilter.instructions()) {
                    results.addAll(getInstructions(routepointFilter));
                }
            }
            results.addAll(getSpots(routepointFilter));
            results.addAll(getAmenities(routepointFilter));
            return results;
        }

        /**
         * Counts against a copy of the filter with no selected themes, so per-theme totals are not
         * limited by the user's current theme choice.
         */
        public RoleThemeAmounts retrieveAmounts(RoutepointFilter routepointFilter) {
            RoleThemeAmounts result = new RoleThemeAmounts();
            RoutepointFilter clearFilter = new RoutepointFilter(routepointFilter);
            clearFilter.setSelectedThemes(Collections.<String>emptyList());

            List<Routepoint> instructions = getInstructions(clearFilter);
            List<Routepoint> media = getMedia(clearFilter);

            // The total covers media plus instructions. Example: 3 media and 2 instructions give
            // all = 5 and instructions = 2.
            List<Routepoint> all = new ArrayList<>(media);
            all.addAll(instructions);

            result.setInstructions(instructions.size());
            result.setNothing();
            result.setAll(all.size());

            // A routepoint counts toward a theme only when the route maps its guid to a theme id
            // and it is open on the filter's date. Example: if two open items map to theme "t",
            // that theme's amount becomes 2. Without a theme map, no theme amounts are set.
            Route.MediaThemes mediaThemes = routepointFilter.getRoute().getMediaThemes();
            if (mediaThemes != null) {
                for (Routepoint routepoint : all) {
                    String themeId = mediaThemes.get(routepoint.getGuid());
                    if (themeId != null && routepoint.isOpen(clearFilter.getDate())) {
                        int amount = result.getAmount(themeId);
                        result.setThemeAmount(themeId, amount + 1);
                    }
                }
            }
            return result;
        }
    }
}
