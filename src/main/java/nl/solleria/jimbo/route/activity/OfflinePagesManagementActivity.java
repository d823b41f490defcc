/*
 * Lets the user download, update, cancel or delete an offline data package. onCreate binds the
 * buttons, progress bar, auto-update switch and explanation template, then listens on the
 * blackboard. The package list selects the first package, the state and progress maps update that
 * package and the progress bar, and errors become toasts. updateOfflinePackage decides which
 * buttons show from the package's installed, update and installing flags. The action handlers
 * forward to OfflinePackageService, and delete and cancel ask for confirmation first.
 */
package nl.solleria.jimbo.route.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.OfflinePackage;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.FormatUtils;
import nl.solleria.jimbo.util.ToastFactory;

public class OfflinePagesManagementActivity extends BaseActivity {
    protected static final String TAG = "offlinePages";

    protected Button deleteButton;
    protected Button installButton;
    protected Button cancelButton;
    protected Switch autoUpdate;
    /**
     * Only the first package from the list is managed here. The install, delete and cancel actions
     * do nothing while this is null.
     */
    protected OfflinePackage offlinePackage;
    protected OfflinePackageService offlinePackageService;

    protected ProgressBar progressBar;
    protected HtmlTemplateView explanation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offlinepages);
        offlinePackageService = (OfflinePackageService) jimboApplication.getServicesRegistry().getOrCreateService("OfflinePackageService", OfflinePackageService.class);

        progressBar = findViewById(R.id.download_progress_bar);
        installButton = findViewById(R.id.install);
        deleteButton = findViewById(R.id.delete);
        cancelButton = findViewById(R.id.cancel);

        autoUpdate = findViewById(R.id.autoUpdateSwitch);
        // The switch is optional in the layout. It is disabled when the service cannot
        // auto-update, and its checked state is only loaded when it can.
        if(autoUpdate != null) {
            autoUpdate.setEnabled(offlinePackageService.supportsAutoUpdate());
            if(offlinePackageService.supportsAutoUpdate()) {
                autoUpdate.setChecked(offlinePackageService.shouldAutoUpdate());
            }
        }


        explanation = findViewById(R.id.explanation);
        explanation.bindToTemplate("offlinepackage");
        explanation.show();

        addListener("offline_packages.packages", new Blackboard.AppStateListener<List<OfflinePackage>>() {
            @Override
            public void onStateChanged(String key, List<OfflinePackage> offlinePackages) {
                // A null or empty list leaves the current package unchanged; when there are
                // several packages, only index 0 is used.
                if (offlinePackages != null && offlinePackages.size() > 0) {
                    offlinePackage = offlinePackages.get(0);
                    updateOfflinePackage();
                }
            }
        });

        addListener("package.state-map", new Blackboard.AppStateListener<Map<String, Package.State>>() {
            @Override
            public void onStateChanged(String key, Map<String, Package.State> stateMap) {
                // Only the entry for the current package matters, and its state is copied onto the
                // package before redrawing. State updates that arrive before the package list are
                // dropped.
                if (offlinePackage != null && stateMap.containsKey(offlinePackage.getId())) {
                    offlinePackage.setState(stateMap.get(offlinePackage.getId()));
                    updateOfflinePackage();
                }
            }
        });
        addListener("package.progress-map", new Blackboard.AppStateListener<Map<String, Package.Progress>>() {
            @Override
            public void onStateChanged(String key, Map<String, Package.Progress> progressMap) {
                // Progress for other packages is ignored. The bar's max is the total size and its
                // position is the progress so far, so totalSize 2000 with progress 500 fills a
                // quarter of the bar.
                if (progressBar != null && offlinePackage != null && progressMap.containsKey(offlinePackage.getId())) {
                    Package.Progress progress = progressMap.get(offlinePackage.getId());
                    progressBar.setMax(progress.totalSize);
                    progressBar.setProgress(progress.progress);
                }
            }
        });

        addListener("application.error", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String text) {
                ToastFactory.makeText(jimboApplication, text, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Install shows unless the package is installed with no update, or is installing. Delete shows
     * only when the package is installed and not installing, and cancel and the progress bar show
     * only while it is installing. For example, an installed package with an update pending that
     * is not installing shows both install and delete.
     */
    protected void updateOfflinePackage() {
        if (offlinePackage != null) {

            boolean isInstalled = PackageUtils.isInstalled(offlinePackage);
            boolean hasUpdate   = PackageUtils.hasUpdate(offlinePackage);
            boolean isInstalling = PackageUtils.isInstalling(offlinePackage);

            // && binds tighter than ||, so this reads as (installed and no update) or installing.
            installButton.setVisibility( isInstalled && !hasUpdate || isInstalling ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(isInstalled && !isInstalling ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(isInstalling ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(isInstalling ? View.VISIBLE : View.GONE);

            // The label appends the result of passing getDataLinks to humanReadableByteCount. An
            // installed package with no update keeps its old label, but the button is hidden in
            // that case.
            if (!isInstalled) {
                installButton.setText(getResources().getText(R.string.label_download_route) + " (" + FormatUtils.humanReadableByteCount(offlinePackage.getDataLinks(), true) + ")");
            }
            else if(hasUpdate) {
                installButton.setText(getResources().getText(R.string.label_update_route) + " (" + FormatUtils.humanReadableByteCount(offlinePackage.getDataLinks(), true) + ")");
            }
        }
    }

    /**
     * Also called by switchAutoupdate when auto-update is turned on for a package that is not yet
     * installed.
     */
    public void installPackage(View v) {
        if (offlinePackage != null) {
            offlinePackageService.startInstalling(offlinePackage);
        }
    }

    /**
     * Uninstalls only after the user confirms; the callback reads offlinePackage when it runs, not
     * when the dialog opens.
     */
    public void uninstallPackage(View v) {
        if (offlinePackage != null) {
            DialogHelper.confirm(this, getResources().getString(R.string.delete_route_yn), new DialogHelper.SimpleConfirmCallback() {
                @Override
                public void confirm() {
                    offlinePackageService.uninstall(offlinePackage);
                }
            });
        }
    }

    /**
     * Toggles the service's stored setting instead of reading the switch's checked state. Turning
     * auto-update on also starts a download when the package is not installed.
     */
    public void switchAutoupdate(View v) {
        boolean enable = !offlinePackageService.shouldAutoUpdate();
        offlinePackageService.setAutoUpdate(enable);
        if(enable) {
            // start updating route if not installed yet
            if(!PackageUtils.isInstalled(offlinePackage)) {
                installPackage(v);
            }
        }
    }

    /**
     * Cancelling an install also needs confirmation; the cancel button is visible only while an
     * install is in progress.
     */
    public void cancelInstall(View v) {
        if (offlinePackage != null) {
            DialogHelper.confirm(this, getResources().getString(R.string.cancel_confirmation), new DialogHelper.SimpleConfirmCallback() {
                @Override
                public void confirm() {
                    offlinePackageService.cancel(offlinePackage);
                }
            });
        }
    }
}
