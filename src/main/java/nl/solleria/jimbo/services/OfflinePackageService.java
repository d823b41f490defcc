/*
 * Manages the list of offline packages. On initialize it reads the package URL and local file name
 * from ConfigurationService. When both keys are present, it sets up an HTTP client and a local
 * client and starts an asynchronous list retrieval. A fetched list is put on the blackboard under
 * OFFLINE_PACKAGES and passed to startAutoUpdates. The start, error and finish states of each sync
 * are also posted on the blackboard.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.app.PendingIntent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ResultsCallBack;
import nl.solleria.jimbo.objects.OfflinePackage;

public class OfflinePackageService extends PackageService<OfflinePackage, PackageFilter> implements Service {

    /**
     * Remembers the last list retrieval so startUpdatingFromOnline can tell whether one is still
     * pending or running.
     */
    protected GetListParallelTask<PackageFilter, List<OfflinePackage>> onlineRetrievalTask;

    public static final String name = "OfflinePackageService";

    public static final String OFFLINE_PACKAGES = "offline_packages.packages";
    public static final String OFFLINE_PACKAGES_SYNC_STATE = "offline_packages.package-sync-state";
    public static final String OFFLINE_PACKAGE_URL = "OFFLINE_PACKAGE_URL";
    public static final String OFFLINE_PACKAGES_FILE = "OFFLINE_PACKAGES_FILE";

    @Override
    public void initialize(Application application) {
        // Runs before the configuration lookup below, which reaches the services registry through
        // the inherited application field.
        super.initialize(application);

        autoUpdatePreferenceKey = "AUTO_UPDATE_OFFLINE_PACKAGES";
        shouldAutoInstall = true;

        // Initialize package service based on configuration
        ConfigurationService config = (ConfigurationService) this.application.getServicesRegistry().getOrCreateService(ConfigurationService.name, ConfigurationService.class);

        // Both keys are checked first because getAsString throws NotFoundException for a missing
        // key. If either is absent, no clients are created and no retrieval starts.
        if ( config.hasKey(OFFLINE_PACKAGE_URL) && config.hasKey(OFFLINE_PACKAGES_FILE) ) {
            createHttpClient(config.getAsString(OFFLINE_PACKAGE_URL));
            createLocalClient(config.getAsString(OFFLINE_PACKAGES_FILE));
            startUpdatingFromOnline();
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected Class getDownloadServiceClass() {
        return OfflinePackageDownloadService.class;
    }

    @Override
    protected Class<OfflinePackage> getImplementingClass() {
        return OfflinePackage.class;
    }

    @Override
    protected boolean hasNotifications(String packageId) {
        // An id that getPackageFromId cannot resolve yields null, so no notifications are shown
        // for it.
        OfflinePackage downloadingPackage = getPackageFromId(packageId);
        return downloadingPackage != null;
    }

    @Override
    protected int getNotificationId(String packageId) {
        // Every package id gets the same value, 43.
        return 43;
    }

    @Override
    protected PendingIntent getNotificationIntent(String id) {
        // TODO nothing for now, maybe present the user the option to do something
        return null;
    }

    public void startUpdatingFromOnline() {
        // A new retrieval starts only when none was made yet or the last one has FINISHED; a call
        // while one is pending or running does nothing.
        if ( onlineRetrievalTask == null || onlineRetrievalTask.getStatus() == AsyncTask.Status.FINISHED ) {
            PackageFilter filter = new PackageFilter();
            // Test mode asks for non-live packages, and normal mode asks for live ones.
            filter.setLive( ! application.isTestMode() );

            onlineRetrievalTask =
                getListAsync(filter, new ResultsCallBack<List<OfflinePackage>>() {
                    @Override
                    public void processResults(List<OfflinePackage> result) {
                        // The list is published on the blackboard before auto updates start, so
                        // observers see it even if startAutoUpdates fails.
                        application.getBlackboard().putVariable(OFFLINE_PACKAGES, result);
                        startAutoUpdates(result);
                    }

                    @Override
                    public void processError(Exception e) {
                        Log.e(TAG, "Error retrieving list", e);
                        application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, Service.SyncStatus.error);
                    }

                    @Override
                    public void onStart() {
                        application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, Service.SyncStatus.start);
                    }

                    @Override
                    public void onEnd() {
                        application.getBlackboard().putVariable(OFFLINE_PACKAGES_SYNC_STATE, Service.SyncStatus.finish);
                    }
                });
        }

    }

}
