/*
 * Keeps hiking routes available as installable packages. It opens a local Spatialite route
 * database copied from the app assets and an HTTP client for the online route API, then publishes
 * route lists, details, themes and filter counts as blackboard variables. The online list is
 * fetched first and written into the local database in the background. The local list is then
 * re-read with the current filter, or re-read directly if the online fetch fails. Install and
 * uninstall mark the route in SQLite around the base package work, can write vector-tile style
 * files, and send analytics events. Route states are shared with other code through the blackboard
 * map "package.state-map".
 */
package nl.solleria.jimbo.route.services;

import android.app.Application;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.services.BlackboardServiceListTask;
import nl.solleria.jimbo.services.BlackboardServiceTask;
import nl.solleria.jimbo.services.CategorisationService;
import nl.solleria.jimbo.services.ConfigurationService;
import nl.solleria.jimbo.services.PackageService;
import nl.solleria.jimbo.util.FileUtils;
import nl.solleria.jimbo.vectortiles.JsonStyleFileUtils;

import org.piwik.sdk.TrackHelper;

public class RouteService extends PackageService<Route,RouteFilter> {

    /**
     * Read from configuration in initialize; false until then.
     */
    protected boolean plannerSupported=false;
    protected boolean loginSupported=false;
    protected boolean useVectorTiles=false;
    /**
     * Stays null when the themes URL or file is not configured, which turns
     * startRetrievingRouteThemes into a no-op.
     */
    protected CategorisationService.NamedCategorisationService categorisationService;

    public static final String name="RouteService";

    public static final String USE_VECTOR_TILES = "USE_VECTOR_TILES";
    public static final String ROUTEPLANNER_SUPPORTED = "ROUTEPLANNER_SUPPORTED";
    public static final String USER_LOGIN_SUPPORTED = "USER_LOGIN_SUPPORTED";
    /**
     * Blackboard variable names: ROUTES holds the local filtered list, ROUTES_ONLINE the online
     * list, ROUTES_FILTER the active filter and ROUTES_FILTER_AMOUNTS the counts for it; each
     * *_SYNC_STATUS pairs with a task bound to the matching list.
     */
    public static final String ROUTES ="routes.routes";
    public static final String ROUTES_ONLINE ="routes.online-routes";
    public static final String ROUTES_SYNC_STATUS ="routes.sync-status";
    public static final String ROUTES_ONLINE_SYNC_STATUS ="routes.online.sync-status";
    public static final String ROUTES_THEMES ="routes.themes";
    public static final String ROUTES_THEMES_SYNC_STATUS ="routes.themes.sync-status";
    public static final String ROUTES_ROUTE_DETAILS="routes.route.details";
    public static final String ROUTES_FILTER = "routes.filter";
    public static final String ROUTES_FILTER_AMOUNTS = "routes.filter.amounts";

    /**
     * Themes are only loaded when both of these configuration keys have a value.
     */
    public static final String ROUTE_THEMES_URL_KEY = "ROUTE_THEMES_URL";
    public static final String ROUTE_THEMES_FILE_KEY = "ROUTE_THEMES_FILE";


    public static final String ROUTE_THEMES_SERVICE = "ROUTE_THEMES";
    public static final String ROUTE_API_URL = "ROUTE_API_URL";
    public static final String ROUTE_DB = "ROUTE_DB";
    /**
     * File names inside each route's package directory.
     */
    public static final String PIXEL_TILES_FILE = "mapdata.sqlite";
    public static final String ROUTEPOINTS_SQLITE_FILE = "mois.sqlite";
    public static final String DEFAULT_VECTOR_STYLE_NAME = "DEFAULT_VECTOR_STYLE_NAME";
    public static final String OFFLINE_MAPSTYLE_BASE_PATH = "OFFLINE_MAPSTYLE_BASE_PATH";

    /**
     * Both are used by installVectorTiles to find the bundled style assets and the shared
     * extraction directory.
     */
    protected String defaultVectorStyleName;
    protected String offlineMapStyleBasePath;


    protected Blackboard.AppStateListener<RouteFilter> filterChangeListener;
    protected Blackboard.AppStateListener<Boolean> testModeChangeListener;

    /**
     * Kept so a new request can cancel the running one (routes, updates) or be skipped while one
     * runs (online, themes).
     */
    protected BlackboardServiceListTask<RouteFilter, List<Route>> routesRetrievalTask;
    protected BlackboardServiceListTask<RouteFilter,List<Route>> onlineRetrievalTask;

    protected BlackboardServiceTask<Categorisation, Void> themesTask;

    protected AsyncTask<Route, Void, Void> updateTask;


    @Override
    public void initialize(Application application) {
        // Must run first: it sets the application field used by every later step.
        super.initialize(application);

        final ConfigurationService config = (ConfigurationService)this.application.getServicesRegistry().getOrCreateService("ConfigurationService", ConfigurationService.class);
        CategorisationService catService = (CategorisationService)this.application.getServicesRegistry().getOrCreateService("CategorisationService", CategorisationService.class);

        try {
            String localBasePath = config.getAsString("OFFLINE_PACKAGES_BASE_PATH");
            File localStorage = new File(application.getFilesDir(),localBasePath);
            String localSource = config.getAsString(ROUTE_DB);
            // The route database ships as an asset and is copied under OFFLINE_PACKAGES_BASE_PATH
            // before Spatialite opens it from disk.
            String sqliteFile = FileUtils.copyAsset("file:///android_asset/" + localSource, application.getAssets(), localStorage, false).getAbsolutePath();

            RouteSpatialiteService localClient = new RouteSpatialiteService(sqliteFile);

            useVectorTiles = config.tryAsBoolean(USE_VECTOR_TILES);
            defaultVectorStyleName = config.tryAsString(DEFAULT_VECTOR_STYLE_NAME);
            offlineMapStyleBasePath = config.tryAsString(OFFLINE_MAPSTYLE_BASE_PATH);
            // Inside the try, so a failed copy also leaves the vector-tile settings, HTTP client
            // and local client unset.
            createHttpClient(config.getAsString(ROUTE_API_URL));
            setLocalClient(localClient);
        }
        catch(IOException ioe) {
            Log.e(TAG, "Error copying sqlite from assets", ioe);
            // The error message is published for the UI instead of being thrown, so initialization
            // goes on.
            this.application.getBlackboard().putVariable("application.error",application.getString(R.string.initialisation_error));
        }
        
        String themesURL = config.tryAsString(ROUTE_THEMES_URL_KEY );
        String themesFile = config.tryAsString(ROUTE_THEMES_FILE_KEY );

        if(themesURL!=null && themesFile!=null) {
            this.categorisationService = catService.addNamedService(ROUTE_THEMES_SERVICE, themesURL, themesFile);
            // Themes are fetched right after the named service is registered, in parallel with the
            // route fetches started below.
            startRetrievingRouteThemes();
        }

        objectTag = "route";
        objectsTag = "routes";

        loginSupported = config.getAsBoolean(USER_LOGIN_SUPPORTED);
        plannerSupported = config.getAsBoolean(ROUTEPLANNER_SUPPORTED);
        // Must come before startUpdatingFromOnline, because its error path calls
        // startRetrievingRoutes, which reads ROUTES_FILTER from the blackboard.
        prepareFilterAndListeners();
        startUpdatingFromOnline();
    }

    @Override
    protected Class<Route> getImplementingClass() {
        return Route.class;
    }

    @Override
    protected Class getDownloadServiceClass() {
        return RouteBackgroundDownloadService.class;
    }


    @Override
    public Route getPackageFromId(String id) {
        return getRoute(id);
    }

    @Override
    protected boolean hasNotifications(String packageId) {
        return getRoute(packageId) != null;
    }

    @Override
    protected int getNotificationId(String id) {
        // The same id is returned for every route.
        return 42;
    }

    @Override
    protected PendingIntent getNotificationIntent(String id) {
        return null;
    }

    @Override
    protected NotificationCompat.Builder buildNotification(JimboApplication application, boolean error, int totalSize, int progress, String id) {
        return super.buildNotification(application, error, totalSize, progress, id);
    }

    public SinglePackageHttpClient newSingleRouteClient(String uri) {
        return new SinglePackageHttpClient(uri);
    }

    public File getPixelTilesFile(String routeId) {
        return new File(getPackagePath(routeId),PIXEL_TILES_FILE);
    }

    public File getMapStyleFile(String routeId) {
        return new File(getPackagePath(routeId),"style.json");
    }

    public File getMoiSqliteFile(String routeId) {
        return new File(getPackagePath(routeId),ROUTEPOINTS_SQLITE_FILE);
    }

    /**
     * Copies a bundled JSON asset to a local file, overwriting it, while
     * JsonStyleFileUtils.changePaths swaps the values at the given paths (for example
     * "$.tiles[0]") for the mapped strings. The writers are flushed from the outermost inward, so
     * buffered JSON reaches the file before closing.
     */
    protected void writeJsonFile(File localStyleJsonUrl, String jsonAssetUrl, Map<String,String> replacements) throws IOException {

        OutputStream localRouteStyleJsonOutputStream = null;
        OutputStreamWriter localRouteStyleJsonOutputStreamWriter  = null ;
        InputStream styleJsonStream  = null;
        JsonWriter jsonWriter = null;
        JsonReader jsonReader = null;
        try {
            localRouteStyleJsonOutputStream = new FileOutputStream(localStyleJsonUrl);
            localRouteStyleJsonOutputStreamWriter = new OutputStreamWriter(localRouteStyleJsonOutputStream);
            styleJsonStream = FileUtils.openFromAssets(getJimboApplication().getAssets(), jsonAssetUrl);

            jsonWriter = new JsonWriter(localRouteStyleJsonOutputStreamWriter);
            jsonReader = new JsonReader(new InputStreamReader(styleJsonStream));

            JsonStyleFileUtils.changePaths(jsonReader, jsonWriter, replacements);

            jsonWriter.flush();
            localRouteStyleJsonOutputStreamWriter.flush();
            localRouteStyleJsonOutputStream.flush();
        }
        finally {
            // Each stream is closed only if it was opened, so a failure partway through setup
            // still releases what was created.
            if(jsonReader!=null) jsonReader.close();
            if(jsonWriter!=null) jsonWriter.close();
            if(styleJsonStream!=null) styleJsonStream.close();
            if(localRouteStyleJsonOutputStreamWriter!=null) localRouteStyleJsonOutputStreamWriter.close();
            if(localRouteStyleJsonOutputStream!=null) localRouteStyleJsonOutputStream.close();
        }
    }

    /**
     * Sprites and glyphs are shared by all routes and are extracted only once. The existence of
     * the base directory is the marker that this was done. Each route then gets its own tiles.json
     * and style.json that point at local files.
     */
    protected void installVectorTiles(Route route) throws IOException {
        File mapStyleBaseDir = new File(getJimboApplication().getFilesDir(), offlineMapStyleBasePath);

        if(!mapStyleBaseDir.exists()) {
            try {
                //sprites
                String spritesZipAsset = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/sprites.zip";
                // Each zip is copied out of the assets, unpacked in place and then deleted, so
                // only the extracted files remain.
                File spritesZip = FileUtils.copyAsset(spritesZipAsset, getJimboApplication().getAssets(), mapStyleBaseDir, true);
                FileUtils.unzip(spritesZip, mapStyleBaseDir);
                spritesZip.delete();

                //glyphs
                String glyphsZipAsset = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/glyphs.zip";
                File glyphsZip = FileUtils.copyAsset(glyphsZipAsset, getJimboApplication().getAssets(), mapStyleBaseDir, true);
                FileUtils.unzip(glyphsZip, mapStyleBaseDir);
                glyphsZip.delete();
            }
            catch(IOException e) {
                // A half-filled directory is removed, because leaving it would make the exists()
                // check skip extraction on the next install.
                if (mapStyleBaseDir.exists()) {
                    FileUtils.deleteRecursively(mapStyleBaseDir);
                }
                throw e;
            }
        }

        //Tiles.json
        String tilesDir = "file://" + getPackagePath(route.getId()).getAbsolutePath() + "/{z}/{x}/{y}.pbf";
        String tilesJsonAssetsUrl  = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/tiles.json";
        File localTilesJsonUrl = new File(getPackagePath(route.getId()),"tiles.json");

        Map<String,String> tileJsonReplacements = new HashMap<String, String>(1);
        tileJsonReplacements.put("$.tiles[0]", tilesDir);

        writeJsonFile(localTilesJsonUrl,tilesJsonAssetsUrl,tileJsonReplacements);

        //Styles.json
        String styleJsonAssetsUrl  = "file:///android_asset/mapstyle/" + defaultVectorStyleName + "/style.json";
        File localStyleJsonUrl = new File(getPackagePath(route.getId()),"style.json");

        String sourcesCompositeUrl =  "file://" + getPackagePath(route.getId()).getAbsolutePath() + "/tiles.json";
        String sprites = "file://" + mapStyleBaseDir.getAbsolutePath() + "/sprites/outdoors";
        String glyphs = "file://" + mapStyleBaseDir.getAbsolutePath() + "/glyphs/{fontstack}/{range}.pbf";

        Map<String,String> styleJsonReplacements = new HashMap<String, String>(1);
        // Both the mapbox and the composite source are pointed at the same local tiles.json.
        styleJsonReplacements.put("$.sources.mapbox.url",sourcesCompositeUrl);
        styleJsonReplacements.put("$.sources.composite.url",sourcesCompositeUrl);
        styleJsonReplacements.put("$.sprite",sprites);
        styleJsonReplacements.put("$.glyphs", glyphs);

        writeJsonFile(localStyleJsonUrl,styleJsonAssetsUrl,styleJsonReplacements);
    }

    protected JimboApplication getJimboApplication() {
        return application;
    }

    /**
     * SQLite is marked first; the base install is undone in SQLite if it fails. Vector tiles and
     * the finishDownload event only happen after both succeed. Checked SQLite and IO errors are
     * logged and rethrown unchecked.
     */
    @Override
    public void install(Route installedRoute) {
        try {

            getSQLiteClient().installRoute(installedRoute);
            try {
                super.install(installedRoute);
            } catch (RuntimeException e) {
                // A base install that fails (the files can't be moved into place) leaves the route
                // stored as not installed.
                getSQLiteClient().uninstallRoute(installedRoute);
                throw e;
            }

            if (useVectorTiles) {
                installVectorTiles(installedRoute);
            }

            String analyticsId = getRouteAnalyticsId(installedRoute);

            TrackHelper.track()
                    .event("Route", "finishDownload")
                    .name(analyticsId).value(1f).with(getJimboApplication().getTracker());


        }
        catch(jsqlite.Exception e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        } catch (IOException e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A route whose default name is "Coast Walk" and id is "17" gives "Coast Walk~17".
     */
    private String getRouteAnalyticsId(Route installedRoute) {
        String defaultName = installedRoute.getName().getDefaultValue();
        return String.format("%s~%s",defaultName, installedRoute.getId());
    }

    @Override
    public void startInstalling(Route route) {
        String analyticsId = getRouteAnalyticsId(route);
        // The start event is tracked before the base class begins the download.
        TrackHelper.track()
                .event("Route", "startDownload")
                .name(analyticsId).value(1f).with(getJimboApplication().getTracker());

        super.startInstalling(route);

    }

    /**
     * The SQLite mark is removed before the base uninstall, and the event is only tracked when
     * both return normally.
     */
    @Override
    public void uninstall(Route route) {
        try {

            getSQLiteClient().uninstallRoute(route);
            super.uninstall(route);

            String analyticsId = getRouteAnalyticsId(route);
            
            TrackHelper.track()
                    .event("Route", "finishUninstall")
                    .name(analyticsId).value(1f).with(getJimboApplication().getTracker());
        }
        catch(jsqlite.Exception e) {
            Log.e(TAG, "Error installing route", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Does nothing; route lists are written to SQLite through updateRoutes instead.
     */
    @Override
    public void store(List<Route> combinedResults, RouteFilter filter) {
    }

    /**
     * Cancels any running retrieval so that only the latest filter's results reach the blackboard.
     * The filter read here is used both for the query and for the counts.
     */
    public void startRetrievingRoutes() {
        if(routesRetrievalTask!=null) {
            routesRetrievalTask.cancel(true);
        }

        final RouteFilter routeFilter = application.getBlackboard().getVariable(ROUTES_FILTER);
        routesRetrievalTask = new BlackboardServiceListTask<RouteFilter, List<Route>>(localClient,application,ROUTES,ROUTES_SYNC_STATUS) {
            @Override
            public void processResults(List<Route> result) {
                super.processResults(result);

                //Update route states
                Map<String, nl.solleria.jimbo.objects.Package.State> stateMap = RouteService.this.application.getBlackboard().getVariable("package.state-map");
                for (Route route : result) {
                    route.setState(nl.solleria.jimbo.objects.Package.PackageUtils.isInstalled(route)?nl.solleria.jimbo.objects.Package.State.INSTALLED:nl.solleria.jimbo.objects.Package.State.NOT_INSTALLED );
                    if(!stateMap.containsKey(route.getId())) {
                        stateMap.put(route.getId(),route.getState());
                    }
                }
                RouteService.this.application.getBlackboard().putVariable("package.state-map",stateMap);

                //Update amounts based on themes
                RoleThemeAmounts amounts = getSQLiteClient().retrieveAmounts(routeFilter);
                amounts.setRouteThemes(RouteService.this.application.getBlackboard().getVariable(ROUTES_THEMES));
                RouteService.this.application.getBlackboard().putVariable(ROUTES_FILTER_AMOUNTS, amounts);
            }
        };
        routesRetrievalTask.execute(routeFilter);
    }

    /**
     * Reads only the local database and publishes right away. An unknown id publishes nothing, so
     * the previous details stay on the blackboard.
     */
    public void startRetrievingRouteDetails(String routeId) {
        Route route = getRoute(routeId);
        if(route!=null) {
            application.getBlackboard().putVariable(ROUTES_ROUTE_DETAILS, route);
        }
    }

    /**
     * Fetches the full route from its online link. An unknown id starts no request and calls none
     * of the callbacks.
     */
    public void startRetrievingRouteDetailsFromOnline(String  routeId,final ResultCallBack<Route> resultCallBack) {
        final Route route = getRoute(routeId);
        if(route!=null) {
            ObjectDataProvider<Route, Void> singleRouteHttpClient = newSingleRouteClient(route.getLink().getHref());
            // The state map is read when the request starts and consulted when the result arrives.
            final Map<String,nl.solleria.jimbo.objects.Package.State> stateMap = application.getBlackboard().getVariable("package.state-map");

            GetObjectParallelTask<Route, Void> getRouteDetailsTask = new GetObjectParallelTask<Route, Void>(singleRouteHttpClient, new ResultCallBack<Route>() {
                @Override
                public void processResult(Route onlineRoute) {
                    // The online copy lacks local install data, so the installed metadata is taken
                    // from the local route and the state from the shared map.
                    onlineRoute.setInstalledMeta(getRoute(route.getId()).getInstalledMeta());
                    onlineRoute.setState(stateMap.get(route.getId()));
                    RouteService.this.application.getBlackboard().putVariable(ROUTES_ROUTE_DETAILS,onlineRoute);
                    resultCallBack.processResult(onlineRoute);
                }

                @Override
                public void processError(Exception exception) {
                    resultCallBack.processError(exception);
                }

                @Override
                public void onStart() {
                    resultCallBack.onStart();
                }

                @Override
                public void onEnd() {
                    resultCallBack.onEnd();
                }
            });

            getRouteDetailsTask.doExecute();
        }
    }

    /**
     * The state held in the shared map overrides whatever the database stored; an id missing from
     * the map leaves the state null.
     */
    protected Route getRoute(String routeId) {
        Route route = getSQLiteClient().getRoute(routeId);
        if(route!=null) {
            final Map<String,nl.solleria.jimbo.objects.Package.State> stateMap = application.getBlackboard().getVariable("package.state-map");
            route.setState(stateMap.get(route.getId()));

        }
        return route;
    }

    /**
     * Unlike startRetrievingRoutes, a call while a fetch is still running is ignored rather than
     * cancelling it. live is false in test mode.
     */
    public void startUpdatingFromOnline() {
        if(onlineRetrievalTask==null  ||  onlineRetrievalTask.getStatus()== AsyncTask.Status.FINISHED) {
            RouteFilter filter = new RouteFilter();
            filter.setLive(!application.isTestMode());
            onlineRetrievalTask = new BlackboardServiceListTask<RouteFilter,List<Route>>(httpClient,application,ROUTES_ONLINE,ROUTES_ONLINE_SYNC_STATUS) {
                @Override
                public void processResults(List<Route> result) {
                    super.processResults(result);
                    updateRoutes(result);
                }

                @Override
                public void processError(Exception exception) {
                    super.processError(exception);
                    // When the online source fails, the local database is still queried so the
                    // list is filled from what was stored before.
                    startRetrievingRoutes();
                }
            };
            onlineRetrievalTask.doExecute(filter);
        }
    }

    /**
     * Same skip-while-running rule as the online fetch. The task takes no input, hence the null
     * argument.
     */
    public void startRetrievingRouteThemes() {
        if(categorisationService!=null  && (themesTask ==null  || themesTask.getStatus()==AsyncTask.Status.FINISHED)) {
            themesTask = new BlackboardServiceTask<Categorisation, Void>(categorisationService, application, ROUTES_THEMES, ROUTES_THEMES_SYNC_STATUS) {
                @Override
                public void processResult(Categorisation categorisation) {
                    super.processResult(categorisation);

                    RoleThemeAmounts amounts = RouteService.this.application.getBlackboard().getVariable(ROUTES_FILTER_AMOUNTS);
                    // Counts published before the themes arrived are updated in place and
                    // published again.
                    if(amounts!=null) {
                        amounts.setRouteThemes(categorisation);
                        RouteService.this.application.getBlackboard().putVariable(ROUTES_FILTER_AMOUNTS, amounts);
                    }


                    if(categorisation!=null)
                    categorisation.preloadIcons(RouteService.this.application);

                }
            };

            themesTask.doExecute(null);
        }
    }

    /**
     * Runs when test mode changes. It empties the local routes, refreshes the list and re-reads
     * the details of the route shown, if any.
     */
    public void deleteAllData() {
        try {
            getSQLiteClient().removeAllRoutes();
            startRetrievingRoutes();

            Route route = application.getBlackboard().getVariable(ROUTES_ROUTE_DETAILS);
            if(route!=null) startRetrievingRouteDetails(route.getId());
        } catch (jsqlite.Exception e) {
            Log.e(TAG,"Error removing routes",e);
        }

    }

    /**
     * Cancels an unfinished earlier update and writes the new list on the thread pool. AsyncTask
     * skips onPostExecute for a cancelled task, so only the last update triggers the reload.
     */
    protected void updateRoutes(List<Route> routes) {

        if(updateTask!=null  && updateTask.getStatus()!=AsyncTask.Status.FINISHED) updateTask.cancel(true);

        updateTask = new AsyncTask<Route,Void,Void>() {
            @Override
            protected Void doInBackground(Route... routes) {
                try {
                    // A database error is only logged; onPostExecute still reloads the local list.
                    getSQLiteClient().update(new ArrayList<Route>(Arrays.asList(routes)));

                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "Error updating routes from online source", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void object) {
                startRetrievingRoutes();
            }
        };

        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, routes.toArray(new Route[0]));
    }

    /**
     * Relies on initialize having set a RouteSpatialiteService as the local client.
     */
    protected RouteSpatialiteService getSQLiteClient() {
        return (RouteSpatialiteService) localClient;
    }

    protected void prepareFilterAndListeners() {
        RouteFilter routeFilter = new RouteFilter();
        routeFilter.setLive(!this.application.isTestMode());

        SharedPreferences prefs = this.application.getSharedPreferences();
        // The saved sort order defaults to Alphabet. A stored value that names no SortOrder
        // constant makes valueOf throw.
        RouteFilter.SortOrder sortOrder = RouteFilter.SortOrder.valueOf(prefs.getString("sort", RouteFilter.SortOrder.Alphabet.name()));
        routeFilter.setSortOrder(sortOrder);

        this.application.getBlackboard().putVariable(ROUTES_FILTER, routeFilter);

        // Any change to ROUTES_FILTER re-runs the local query.
        filterChangeListener = new Blackboard.AppStateListener<RouteFilter>() {
            @Override
            public void onStateChanged(String variable, RouteFilter value) {
                startRetrievingRoutes();
            }
        };
        this.application.getBlackboard().addAppStateListener(ROUTES_FILTER, filterChangeListener);

        testModeChangeListener = this.application.getBlackboard().addAppStateListener("TEST_MODE_STATUS_CHANGE", new Blackboard.AppStateListener<Boolean>() {
            @Override
            public void onStateChanged(String variable, Boolean value) {
                deleteAllData();
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        this.application.getBlackboard().removeAppStateListener(filterChangeListener);
        this.application.getBlackboard().removeAppStateListener(testModeChangeListener);
    }

    public boolean isPlannerSupported() {
        return plannerSupported;
    }

    public boolean isLoginSupported() {
        return loginSupported;
    }

    @Override
    public String getName() {
        return name;
    }
}
