/*
 * Detail screen for one route in the base variant, where a single floating action button changes
 * meaning with the route's package state: download, cancel the download, or start the route.
 * initView binds the layout. initListeners follows the route details and the per-package state and
 * progress maps on the blackboard, keyed by route id. updateButtons and updateMenu show that state
 * in the button icon, the progress bar and the overflow menu. Menu items call the inherited action
 * methods with a null view.
 */
package nl.solleria.jimbo.route.basevariant;

import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.objects.Package.Progress;
import nl.solleria.jimbo.objects.Package.State;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;

public class RouteDetailActivity extends nl.solleria.jimbo.route.activity.RouteDetailActivity {
    protected FloatingActionButton actionButton;


    @Override
    protected void initView() {
        setContentView(R.layout.base_route_detail);

        progressBar = findViewById(R.id.download_progress_bar);

        routeDescription = findViewById(R.id.routedescription);

        routeImageView = findViewById(R.id.routedetailimage);

        actionButton = findViewById(R.id.fab);
        // States without a case here, such as INSTALLING, make the tap do nothing, and so does a
        // tap while route is null.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (route != null) {
                    switch (route.getState()) {
                        case NOT_INSTALLED:
                            installRoute(null);
                            break;
                        case DOWNLOADING:
                            cancelInstall(null);
                            break;
                        case INSTALLED:
                            startRoute(null);
                            break;
                    }
                }
            }
        });
    }

    @Override
    protected void initListeners() {
        addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
            @Override
            public void onStateChanged(String key, Route newRoute) {
                RouteDetailActivity.this.route = newRoute;
                RouteDetailActivity.this.updateRoute();

                // Routepoints are fetched only once the route's package is installed.
                if (PackageUtils.isInstalled(RouteDetailActivity.this.route)) {
                    // start updating routepoints for the selected route
                    RouteDetailActivity.this.getRoutepointService().startRetrievingRoutepoints(RouteDetailActivity.this.route);
                }
            }
        });
        addListener("package.state-map", new Blackboard.AppStateListener<Map<String, State>>() {
            @Override
            public void onStateChanged(String key, Map<String, State> stateMap) {
                // Both maps hold entries for all packages; only the entry whose key is this
                // route's id is used.
                if (RouteDetailActivity.this.route != null && stateMap.containsKey(RouteDetailActivity.this.route.getId())) {
                    RouteDetailActivity.this.setRouteState(stateMap.get(RouteDetailActivity.this.route.getId()));
                }
            }
        });
        addListener("package.progress-map", new Blackboard.AppStateListener<Map<String, Progress>>() {
            @Override
            public void onStateChanged(String key, Map<String, Progress> progressMap) {
                // Max is the total size and progress the amount done, so totalSize 2000 with
                // progress 500 fills a quarter of the bar.
                if (RouteDetailActivity.this.progressBar != null && RouteDetailActivity.this.route != null && progressMap.containsKey(RouteDetailActivity.this.route.getId())) {
                    Progress progress = progressMap.get(RouteDetailActivity.this.route.getId());
                    RouteDetailActivity.this.progressBar.setMax(progress.totalSize);
                    RouteDetailActivity.this.progressBar.setProgress(progress.progress);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating and calling updateState because updateMenu reads optionsMenu
        // directly.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.base_route_detail, menu);
        updateState();
        return true;
    }

    @Override
    protected void updateButtons(boolean hasRoute, boolean hasUpdate, boolean isInstalling) {
        // The progress bar is visible only while installing and is removed from layout otherwise.
        progressBar.setVisibility(isInstalling ? View.VISIBLE : View.GONE);

        if (route != null) {
            // INSTALLING has no case, so the button keeps whatever icon it had before.
            switch (route.getState()) {
                case NOT_INSTALLED:
                    actionButton.setImageResource(R.drawable.ic_route_detail_download);
                    break;
                case DOWNLOADING:
                    actionButton.setImageResource(R.drawable.ic_route_detail_cancel_download);
                    break;
                case INSTALLED:
                    actionButton.setImageResource(R.drawable.ic_route_detail_map);
                    break;
            }
        }
    }

    @Override
    protected void updateMenu(boolean hasUpdate) {
        // Needs optionsMenu from onCreateOptionsMenu and a non-null route, since both are
        // dereferenced without checks.
        MenuItem deleteItem = optionsMenu.findItem(R.id.menu_route_detail_delete);
        MenuItem updateItem = optionsMenu.findItem(R.id.menu_route_detail_download_update);

        // If either item is missing from the inflated menu, visibility is left unchanged.
        if (deleteItem != null && updateItem != null) {
            switch (route.getState()) {
                case NOT_INSTALLED:
                case INSTALLING:
                case DOWNLOADING:
                    updateItem.setVisible(false);
                    deleteItem.setVisible(false);
                    break;
                // Delete shows for any installed route; the update item shows only when an update
                // is also available.
                case INSTALLED:
                    deleteItem.setVisible(true);
                    if (hasUpdate) {
                        updateItem.setVisible(true);
                    } else {
                        updateItem.setVisible(false);
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown items lets Android pass them on to other handlers.
        boolean handled = true;

        if (item.getItemId() == R.id.menu_route_detail_download_update) {
            updateRoute(null);
        } else if (item.getItemId() == R.id.menu_route_detail_delete) {
            uninstallRoute(null);
        } else if (item.getItemId() == R.id.menu_route_detail_share) {
            shareRoute(null);
        } else if (item.getItemId() == R.id.menu_route_detail_directions) {
            routeDirections(null);
        } else if (item.getItemId() == R.id.menu_colofon) {
            colofon(null);
        } else if (item.getItemId() == R.id.menu_settings) {
            settings(null);
        } else {
            // no menu item is handled
            handled = false;
        }

        return handled;
    }
}
