/*
 * Base for services that keep a list of downloadable packages in sync between a server and a local
 * JSON file, and that move each package through download, unzip, install and uninstall in app
 * storage. Subclasses supply the package class, the download service, the notification id and
 * intent, and whether a package gets notifications. State changes and download progress travel as
 * local broadcasts. The receivers registered in initialize record them in two blackboard maps
 * shared by all package services and redraw a notification for each package. Files live in a
 * configured directory: preInstall fills a '<id>.installation' staging dir, and install moves it
 * to '<id>'.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.solleria.common.R;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler.AnyObjectJsonWriter;
import nl.solleria.jimbo.client.AnyObjectResponseJsonHandler.AnyObjectSearchResultsJsonHandler;
import nl.solleria.jimbo.client.BaseHttpClient;
import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ListSearchResult;
import nl.solleria.jimbo.client.LocalFileClient;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.Progress;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.util.FileUtils;
import nl.solleria.jimbo.util.ToastFactory;

/**
 * A service for downloading, installing and updating packages.
 *
 * Types: PackageType defines the package type that will be used by the service
 * and should conform to the Package interface
 */
public abstract class PackageService<PackageType extends Package & JsonListSerializable<PackageType>, PackageFilterType extends FilterWithHttpSupport>
        extends OnAndOfflineListService<List<PackageType>, PackageFilterType> implements Service
{
    /**
     * Blackboard keys for the maps from package id to Progress and from package id to State.
     * startListening creates both maps once, and the receivers update them on each broadcast.
     */
    public static final String PACKAGE_PROGRESS_MAP = "package.progress-map";
    public static final String PACKAGE_STATE_MAP = "package.state-map";
    /**
     * Configuration key whose value names the package directory inside the app's files dir;
     * initialize reads it.
     */
    public static final String OFFLINE_PACKAGES_BASE_PATH = "OFFLINE_PACKAGES_BASE_PATH";
    protected static String TAG = "package_service";
    protected JimboApplication application;
    /**
     * Root for all package directories; every path built from a package id is checked by
     * resolveInLocalStorage to stay strictly inside it.
     */
    protected File localStorage;

    // parsing
    protected String metaTag = "meta";
    /**
     * These tags, together with metaTag, are used both to parse server and local lists and to
     * write the local file, so a stored file keeps the layout the readers expect.
     */
    protected String objectsTag = "objects";
    protected String objectTag = "object";

    /**
     * File name that store passes to the local client; createLocalClient receives its file name as
     * its own argument.
     */
    protected String localSource;
    protected BroadcastReceiver packageStateReceiver;
    protected BroadcastReceiver packageProgressReceiver;
    /**
     * A subclass sets a SharedPreferences key here to enable auto updates; while it is null,
     * supportsAutoUpdate is false and startAutoUpdates does nothing.
     */
    protected String autoUpdatePreferenceKey = null;
    /**
     * When true, startAutoUpdates also installs packages that are not installed yet, not only
     * packages that have updates.
     */
    protected boolean shouldAutoInstall = false;

    // Prevent multiple notifications for same package so notification never gets
    // destroyed by error notifications
    protected final Set<String> blockNotifications = new HashSet<>();

    @Override
    public void initialize(Application application)
    {
        // The cast requires the hosting application to be a JimboApplication; the registry creates
        // and initializes ConfigurationService on first request.
        this.application = (JimboApplication) application;
        // Set-up this local storage location
        ConfigurationService cs = (ConfigurationService) this.application
                .getServicesRegistry().getOrCreateService(
                        ConfigurationService.name, ConfigurationService.class);
        String localBasePath = cs.getAsString(OFFLINE_PACKAGES_BASE_PATH);
        // The package root sits under the app-private files dir, for example files/<configured
        // path>.
        localStorage = new File(application.getFilesDir(), localBasePath);

        // Try to create the app folder if it doesn't exist
        if (!localStorage.exists())
        {
            // A failed mkdirs is only reported through the blackboard error variable;
            // initialization goes on and the receivers are still registered.
            if (!localStorage.mkdirs())
            {
                // we need to show an error message
                this.application.getBlackboard().putVariable(
                        JimboApplication.APPLICATION_ERROR,
                        application.getString(R.string.initialisation_error));
            }
        }
        startListening();
    }

    /**
     * Wraps the server base URI in a PackageHttpClient, which fetches package lists narrowed by
     * the given filter.
     */
    protected void createHttpClient(String baseUri)
    {
        PackageHttpClient httpClient = new PackageHttpClient(baseUri);
        setHttpClient(httpClient);
    }

    /**
     * store casts getLocalClient() back to LocalPackageClient, so the local client must be the one
     * set here.
     */
    protected void createLocalClient(String localSource)
    {
        LocalPackageClient localClient = new LocalPackageClient(application,
                localSource);
        setLocalClient(localClient);
    }

    /**
     * Builds both receivers, makes sure the shared blackboard maps exist, and registers the
     * receivers for local broadcasts; destroy unregisters them.
     */
    protected void startListening()
    {
        // Register receiver for package state and progress changes
        packageStateReceiver = new BroadcastReceiver()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String packageId = intent
                        .getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID);
                // The extra is the State object that setAndBroadcastState attached; the map keeps
                // only each package's latest state, replacing any earlier one.
                State state = (State) intent.getExtras().get(
                        BroadcastConstants.EXTRA_PACKAGE_STATE);

                // The map is present because startListening creates it before registering this
                // receiver, unless another package service created it earlier.
                Map<String, State> stateMap = (Map) application.getBlackboard()
                        .getVariable(PACKAGE_STATE_MAP);
                stateMap.put(packageId, state);
                application.getBlackboard().putVariable(PACKAGE_STATE_MAP,
                        stateMap);
                // Issue a (new) notification if it isn't suppressed
                synchronized(blockNotifications) {
                    // Passes 1 of 1, so a plain state change draws a full bar unless the package
                    // is already installed.
                    sendNotificationIfNeeded(packageId, false, 1, 1);
                }
            }
        };
        packageProgressReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String packageId = intent
                        .getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID);
                // Missing extras read as 0 of 1, so the ratio logged in buildNotification stays
                // finite.
                int progress = intent.getIntExtra(
                        BroadcastConstants.EXTRA_DOWNLOAD_PROGRESS, 0);
                int total = intent.getIntExtra(
                        BroadcastConstants.EXTRA_DOWNLOAD_TOTAL, 1);

                // Each report replaces the package's previous Progress in the shared map; for
                // example, 40 of 160 is stored as Progress(40, 160).
                Package.Progress packageProgress = new Progress(progress, total);
                @SuppressWarnings("unchecked")
                Map<String, Package.Progress> progressMap = (Map<String, Progress>) application
                        .getBlackboard().getVariable(PACKAGE_PROGRESS_MAP);
                progressMap.put(packageId, packageProgress);
                application.getBlackboard().putVariable(PACKAGE_PROGRESS_MAP,
                        progressMap);
                // Issue a (new) notification if it isn't suppressed
                synchronized(blockNotifications) {
                    sendNotificationIfNeeded(packageId, false, total, progress);
                }
            }
        };

        // Both maps are made by the first package service; later ones keep the recorded progress
        // and state.
        if (this.application.getBlackboard().getVariable(PackageService.PACKAGE_STATE_MAP) == null) {
            this.application.getBlackboard().putVariable(
                    PackageService.PACKAGE_PROGRESS_MAP,
                    new HashMap<String, Progress>());
            this.application.getBlackboard().putVariable(
                    PackageService.PACKAGE_STATE_MAP,
                    new HashMap<String, State>());
        }

        // Registration happens after the maps exist, so no broadcast reaches a receiver before its
        // map is in place.
        IntentFilter stateFilter = new IntentFilter(
                BroadcastConstants.PACKAGE_STATE_CHANGE);
        LocalBroadcastManager.getInstance(application).registerReceiver(
                packageStateReceiver, stateFilter);

        IntentFilter progressFilter = new IntentFilter(
                BroadcastConstants.DOWNLOAD_PROGRESS);
        LocalBroadcastManager.getInstance(application).registerReceiver(
                packageProgressReceiver, progressFilter);
    }

    @Override
    public void destroy()
    {
        // Only the receivers are removed; the shared blackboard maps stay in place for other
        // package services.
        LocalBroadcastManager.getInstance(application).unregisterReceiver(
                packageStateReceiver);
        LocalBroadcastManager.getInstance(application).unregisterReceiver(
                packageProgressReceiver);
    }

    /**
     * Posts or replaces the package's notification, which has one slot per package keyed by
     * getNotificationId. It does so only when the subclass wants notifications for this package
     * and the id is not blocked.
     */
    protected void sendNotificationIfNeeded(String packageId, boolean error, int total, int progress) {
        synchronized(blockNotifications) {
            if (hasNotifications(packageId) && !blockNotifications.contains(packageId)) {
                NotificationManager notifyManager = (NotificationManager) application
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification;
                Builder builder = buildNotification(application, error, total,
                        progress, packageId);
                // A null builder, which an override of buildNotification may return, posts
                // nothing, but an error still blocks the id.
                if (builder != null) {
                    notification = builder.build();
                    notifyManager.notify(getNotificationId(packageId),
                            notification);
                }
                // After an error notification the id is blocked, so later progress or state
                // broadcasts cannot replace the error message; startInstalling removes the block.
                if (error) {
                    blockNotifications.add(packageId);
                }
            }
        }
    }

    /**
     * The subclass decides per package whether progress and errors appear as notifications; cancel
     * checks it as well.
     */
    protected abstract boolean hasNotifications(String packageId);

    /**
     * May return null; the notification then has no content intent.
     */
    protected abstract PendingIntent getNotificationIntent(String packageId);

    /**
     * Must stay stable per package, so repeated notifies replace the same notification and cancel
     * can remove it.
     */
    protected abstract int getNotificationId(String packageId);

    /**
     * The title and bar depend on the package. Installed gives the complete title with no bar, an
     * error gives the error title with no bar, and anything else gets a determinate bar. For
     * example, progress 30 of total 120 fills a quarter of the bar and logs 0.25.
     */
    protected Builder buildNotification(JimboApplication application,
            boolean error, int totalSize, int progress, String packageId)
    {
        PackageType pkg = getPackageFromId(packageId);
        Log.d(TAG, "Building notification for " + pkg
                + " (" + (((float) progress) / totalSize));

        Builder builder = new Builder(application);
        // This title is the default; it is replaced below for installed or failed packages, while
        // a download in progress keeps it.
        builder.setContentTitle(
                application.getString(R.string.package_download_notification_title))
                .setContentText(getPackageFromId(packageId).getName().getLocalizedValue())
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setAutoCancel(true);
        if (getNotificationIntent(packageId) != null)
        {
            builder.setContentIntent(getNotificationIntent(packageId));
        }

        // Installed takes precedence over error, so an error reported after install still shows as
        // complete.
        if (PackageUtils.isInstalled(pkg))
        {
            builder.setContentTitle(
                    application.getString(R.string.package_download_notification_complete))
                    .setProgress(0, 0, false);
        }
        else
        {
            if (error)
            {
                builder.setContentTitle(
                        application.getString(R.string.package_download_error)).setProgress(
                        0, 0, false);
            }
            else
            {
                builder.setProgress(totalSize, progress, false);
            }
        }

        return builder;
    }

    // Util
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    public List<PackageType> getPackages()
    {
        // Returns the service's own result list, not a copy, so changes made through it affect
        // what store writes; it may be null, as getPackageFromId allows.
        return results;
    }

    /**
     * The server list decides which packages appear and in what order; the device only contributes
     * installedMeta. For example, server [A, B] and local [A installed, C] give [A with the local
     * installedMeta, B], and C is dropped. With no server list the local list is returned; with no
     * local list a copy of the server list is returned.
     */
    @Override
    public List<PackageType> combine(List<PackageType> localResults,
            List<PackageType> httpResults)
    {
        // We need to override this method to assure that the package state on
        // the device is leading!
        if (httpResults != null)
        {
            // Preserve all servers results and update the installed meta for
            // packages
            // that are already installed
            List<PackageType> results = new ArrayList<PackageType>(httpResults);
            for (PackageType pkg : httpResults)
            {
                if(localResults == null){
                    break;
                }
                // contains and indexOf pair packages through PackageType.equals, not by reference.
                if (localResults.contains(pkg))
                {
                    int idx = localResults.indexOf(pkg);
                    PackageType installedPackage = localResults.get(idx);
                    // Only installed local copies pass on their metadata; a local entry without
                    // install data leaves the server package unchanged.
                    if (PackageUtils.isInstalled(installedPackage))
                    {
                        pkg.setInstalledMeta(installedPackage.getInstalledMeta());
                        idx = results.indexOf(pkg);
                        results.set(idx, pkg);
                    }
                }
            }
            return results;
        }
        else
        {
            return localResults;
        }
    }

    /**
     * The filter is ignored; the whole combined list is written to the local file through
     * LocalPackageClient.
     */
    @Override
    public void store(List<PackageType> combinedResults,
            PackageFilterType filter)
    {
        ((LocalPackageClient) getLocalClient()).store(combinedResults,
                localSource);
    }

    /**
     * The non-short-circuit |= visits every package; the result is true if at least one package is
     * new or has an update, and false for an empty list.
     */
    public boolean hasNewOrUpdatedPackages(List<PackageType> packages)
    {
        boolean newOrUpdates = false;
        for (PackageType pkg : packages)
        {
            newOrUpdates |= PackageUtils.isNew(pkg)
                    || PackageUtils.hasUpdate(pkg);
        }
        return newOrUpdates;
    }

    /**
     * Counts packages whose installedMeta is set, the same field that install sets and uninstall
     * clears; returns 0 for an empty list.
     */
    public int packagesInstalled(List<PackageType> packages)
    {
        int installed = 0;
        for (PackageType pkg : packages)
        {
            installed += pkg.getInstalledMeta() != null ? 1 : 0;
        }
        return installed;
    }

    /**
     * Linear search; returns null when no package has this id, also while no list is loaded.
     */
    public PackageType getPackageFromId(String id)
    {
        if (results == null)
        {
            return null;
        }
        for (PackageType p : results)
        {
            // Returns the first match in list order; a null id argument matches nothing, since
            // equals with null is false.
            if (p.getId().equals(id))
            {
                return p;
            }
        }
        return null;
    }

    // Download and install
    // //////////////////////////////////////////////////////////////////////////////////

    public File getPackageInstallPath(PackageType pkg)
    {
        // Staging directory for an unpacked download, named '<id>.installation' next to the final
        // '<id>' directory.
        return resolveInLocalStorage(pkg.getId() + ".installation");
    }

    public File getPackagePath(String pkgId)
    {
        return resolveInLocalStorage(pkgId);
    }

    /**
     * Resolves a name against localStorage and rejects any name whose canonical path is not
     * strictly below it. With root /files/pkgs, 'a' gives /files/pkgs/a, while '../b' resolves to
     * /files/b and throws.
     */
    private File resolveInLocalStorage(String name)
    {
        File file = new File(this.localStorage, name);
        try
        {
            String base = this.localStorage.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as /files/pkgs2 from passing as inside
            // /files/pkgs.
            if (!path.startsWith(base + File.separator))
            {
                throw new IllegalArgumentException("Invalid package id: " + name);
            }
        }
        catch (IOException e)
        {
            // Canonicalization failures are reported the same way, so callers see a single
            // exception type for any unusable id.
            throw new IllegalArgumentException("Invalid package id: " + name, e);
        }
        return file;
    }

    /**
     * Service class that startInstalling starts, with the package id as the intent data.
     */
    abstract protected Class getDownloadServiceClass();

    public void startInstalling(PackageType pkg)
    {
        // Removes the block, so a retry after an error or a cancel shows progress again.
        blockNotifications.remove(pkg.getId());
        setAndBroadcastState(pkg, State.DOWNLOADING);

        Intent downloadIntent = new Intent(application,
                getDownloadServiceClass());
        // The download service receives only the package id, carried as the intent's data URI.
        downloadIntent.setData(Uri.parse(pkg.getId()));
        application.startService(downloadIntent);
    }

    public void startInstalling(List<PackageType> packages)
    {
        for (PackageType pkg : packages)
        {
            startInstalling(pkg);
        }
    }

    /**
     * Sends the cancel broadcast, then removes the notification and blocks the id, so progress
     * broadcasts still in flight do not bring it back; startInstalling clears the block.
     */
    public void cancel(PackageType pkg)
    {
        BackgroundDownloadService.broadcastCancel(application, pkg.getId());
        if (hasNotifications(pkg.getId())) {
            NotificationManager notifyManager = (NotificationManager) application
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notifyManager.cancel(getNotificationId(pkg.getId()));
            blockNotifications.add(pkg.getId());
        }
    }

    /**
     * Unzips the downloaded archive into the staging dir and broadcasts INSTALLING with that dir
     * as the location. Any failure, including a rejected id, is logged and rethrown unchecked.
     */
    public void preInstall(PackageType pkg, File downloadedFile)
    {
        try
        {
            File packageDir = getPackageInstallPath(pkg);
            FileUtils.unzip(downloadedFile, packageDir);
            setAndBroadcastState(pkg, State.INSTALLING,
                    packageDir.getAbsolutePath());
        }
        catch (Exception e)
        {
            Log.e(TAG, "error during preInstall", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves the staging dir to the final '<id>' dir, copies meta into installedMeta and saves the
     * whole list before broadcasting INSTALLED; the staging dir must already have been filled by
     * preInstall.
     */
    public void install(PackageType pkg)
    {
        cleanUpAfterInstall(pkg, getPackageInstallPath(pkg).getAbsolutePath());
        // installedMeta is set before store, so the written file records the install, which
        // combine later reads back from the local list.
        pkg.setInstalledMeta(pkg.getMeta());
        store(this.results, null);
        setAndBroadcastState(pkg, State.INSTALLED);
    }

    /**
     * The old package dir is deleted first because File.renameTo does not reliably replace an
     * existing directory.
     */
    protected void cleanUpAfterInstall(PackageType pkg, String location)
    {
        File packageInstallDir = new File(location);
        File packagePath = resolveInLocalStorage(pkg.getId());
        FileUtils.deleteRecursively(packagePath);
        // A failed move stops the install, so the package is not marked installed.
        if (!packageInstallDir.renameTo(packagePath)) {    // move dir
            throw new RuntimeException("Failed to move installation dir " + packageInstallDir
                    + " to " + packagePath);
        }
        Log.d(TAG, "Moved installation dir " + packageInstallDir + " to "
                + packagePath);
    }

    /**
     * Deletes the given directory recursively; cleanUp(pkg) applies it to the package's staging
     * dir.
     */
    public void cleanUp(PackageType pkg, String location)
    {
        File packageDir = new File(location);
        FileUtils.deleteRecursively(packageDir);
        Log.d(TAG, "Cleaned up installation dir " + location
                + " for package " + pkg);
    }

    public void cleanUp(PackageType pkg)
    {
        cleanUp(pkg, getPackageInstallPath(pkg).getAbsolutePath());
    }

    /**
     * Sends a final report of 100 of 100 and then INSTALLED again, so the receivers record full
     * progress and the installed state.
     */
    public void postInstall(PackageType pkg)
    {
        reportProgress(pkg.getId(), 100, 100);
        setAndBroadcastState(pkg, State.INSTALLED);
    }

    public void preUninstall(PackageType pkg)
    {
        setAndBroadcastState(pkg, State.UNINSTALLING);
    }

    /**
     * Removes the final package dir, clears installedMeta, broadcasts NOT_INSTALLED and saves the
     * list, so combine no longer copies install data for this package.
     */
    public void uninstall(PackageType pkg)
    {
        File packageDir = resolveInLocalStorage(pkg.getId());
        FileUtils.deleteRecursively(packageDir);
        pkg.setInstalledMeta(null);
        setAndBroadcastState(pkg, State.NOT_INSTALLED);
        store(this.results, null);
    }

    public void postUninstall(PackageType pkg)
    {
    }

    /**
     * Each state change made here updates the package object in memory. A local broadcast then
     * carries the id, the optional location and the state to packageStateReceiver, which records
     * the state and refreshes the notification.
     */
    public void setAndBroadcastState(PackageType pkg, State state)
    {
        setAndBroadcastState(pkg, state, null);
    }

    public void setAndBroadcastState(PackageType pkg, State state,
            String location)
    {
        Log.d(TAG, "Broadcasting state change message: " + pkg.getId() + ", "
                + state + (location != null ? ", @" + location : ""));
        pkg.setState(state);

        Intent statusBroadcast = new Intent(BroadcastConstants.PACKAGE_STATE_CHANGE)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, pkg.getId())
                .putExtra(BroadcastConstants.EXTRA_PACKAGE_LOCATION, location)
                .putExtra(BroadcastConstants.EXTRA_PACKAGE_STATE, state);
        LocalBroadcastManager.getInstance(application).sendBroadcast(
                statusBroadcast);
    }

    /**
     * Progress is not stored on the package; it reaches the blackboard map and the notification
     * only through packageProgressReceiver.
     */
    public void reportProgress(String id, int progress, int totalSize)
    {
        Intent statusBroadcast = new Intent(BroadcastConstants.DOWNLOAD_PROGRESS)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_PROGRESS, progress)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_TOTAL, totalSize)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, id);
        LocalBroadcastManager.getInstance(application).sendBroadcast(
                statusBroadcast);

    }

    /**
     * Shows a long toast and posts the error notification. Once posted, that notification blocks
     * further notifications for the id until startInstalling.
     */
    public void onError(PackageType pkg, Exception error) {
        // Make sure nothing shows when already broadcasting a state.
        synchronized(blockNotifications) {
            ToastFactory.makeText(application,
                    application.getText(R.string.package_download_error), Toast.LENGTH_LONG);
            sendNotificationIfNeeded(pkg.getId(), true, 1, 1);
        }
    }

    /* Package result keeping */
    /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the package directory.
     */
    public File getLocalStorage()
    {
        return localStorage;
    }

    /**
     * Fetches the package list from the server. The URL is built from baseUri and the filter, and
     * the JSON is parsed into instances of getImplementingClass() using the meta, objects and
     * object tags.
     */
    private class PackageHttpClient extends BaseHttpClient implements
            ListDataProvider<List<PackageType>, PackageFilterType>
    {
        protected String baseUri;

        PackageHttpClient(String baseUri)
        {
            this.baseUri = baseUri;
        }

        @Override
        public List<PackageType> getList(PackageFilterType filter)
        {
            FilterQueryBuilder query = new FilterQueryBuilder<PackageFilterType>(
                    baseUri, filter);
            String requestURL = query.buildRequestURL();
            ListSearchResult<PackageType> results = getAndProcessData(
                    requestURL,
                    new AnyObjectSearchResultsJsonHandler<PackageType>(
                            getImplementingClass(), metaTag, objectsTag,
                            objectTag));
            return results.getList();
        }
    }

    /**
     * The concrete package class; it is used for JSON parsing, and SinglePackageHttpClient creates
     * it through its no-argument constructor.
     */
    protected abstract Class<PackageType> getImplementingClass();

    /**
     * Reads and writes the local package file with the same tags the server parser uses, so a
     * stored list reads back the same way; both directions wrap any failure in a RuntimeException.
     */
    private class LocalPackageClient extends LocalFileClient implements
            ListDataProvider<List<PackageType>, PackageFilterType>
    {

        LocalPackageClient(Context context, String filename)
        {
            super(context, filename);
        }

        @Override
        public List<PackageType> getList(PackageFilterType filter)
        {
            try
            {
                ListSearchResult<PackageType> results = getAndProcessData(new AnyObjectSearchResultsJsonHandler<PackageType>(
                        getImplementingClass(), metaTag, objectsTag, objectTag));
                return results.getList();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        void store(List<PackageType> packages, String localSource)
        {
            try
            {
                AnyObjectJsonWriter<PackageType> handler = new AnyObjectJsonWriter<>(
                        metaTag, objectsTag, objectTag);
                writeData(handler, packages);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Fetches a single package from baseUri and acts as its own input handler, so getObject passes
     * the response stream to process.
     */
    public class SinglePackageHttpClient extends BaseHttpClient implements ObjectDataProvider<PackageType, Void>, BaseInputHandler<PackageType> {

        protected String baseUri;

        public SinglePackageHttpClient(String baseUri)
        {
            this.baseUri = baseUri;
        }

        @Override
        public PackageType process(InputStream is) throws IOException {
            try
            {
                // newInstance needs an accessible no-argument constructor; the new instance then
                // fills itself from the stream through fromJson, and any failure is rethrown as an
                // IOException.
                PackageType pkg = getImplementingClass().newInstance();
                return pkg.fromJson(new JsonReader(new InputStreamReader(is)));
            }
            catch(Exception e){
                throw new IOException(e);
            }
        }

        @Override
        public PackageType getObject(Void nothing) {
            // The argument is unused; the object always comes from baseUri.
            return getAndProcessData(baseUri, this);
        }
    }

    public boolean supportsAutoUpdate()
    {
        return autoUpdatePreferenceKey != null;
    }

    /**
     * An unset preference counts as enabled; callers check supportsAutoUpdate first, because the
     * key may be null.
     */
    public boolean shouldAutoUpdate()
    {
        SharedPreferences settings = this.application.getSharedPreferences();
        return settings.getBoolean(autoUpdatePreferenceKey, true);
    }

    public void setAutoUpdate(boolean autoUpdate)
    {
        if (supportsAutoUpdate())
        {
            SharedPreferences settings = this.application.getSharedPreferences();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(autoUpdatePreferenceKey, autoUpdate);
            // apply sets the in-memory value at once and writes it to disk in the background.
            editor.apply();
            Log.d(TAG, "Auto update set to " + autoUpdate);
        }
        else
        {
            Log.d(TAG, "Auto updates not supported");
        }
    }

    public void startAutoUpdates(List<PackageType> packages)
    {
        // The checks short-circuit, so shouldAutoUpdate reads the preference only after the key is
        // known to be set, and only while connectedToWifi() is true.
        if (this.application.connectedToWifi() && supportsAutoUpdate()
                && shouldAutoUpdate())
        {
            Log.d(TAG, "Performing auto updates.");
            for (PackageType pkg : packages)
            {
                // Each qualifying package starts its own download through startInstalling; for
                // example, with shouldAutoInstall false only packages that have updates are
                // fetched.
                if (PackageUtils.hasUpdate(pkg)
                        || (shouldAutoInstall && !PackageUtils.isInstalled(pkg)))
                {
                    Log.d(TAG, "Installing/updating: " + pkg);
                    startInstalling(pkg);
                }
            }
        }
    }
}
