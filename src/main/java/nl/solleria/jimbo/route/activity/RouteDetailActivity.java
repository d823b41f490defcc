/*
 * Shows one route's details and lets the user install, update, cancel, uninstall, share, walk, or
 * get directions to the route's start. onCreate calls init, which gets the services, builds the
 * view, registers blackboard listeners, and only then asks RouteService for the route's details.
 * Those details come back under "routes.route.details" and are stored in the route field, which
 * drives the image, buttons, menu, theme icons and HTML description. Package state and progress
 * maps keyed by route id keep the buttons, menu and progress bar current. The routepoint filter is
 * kept on the blackboard, not in this activity.
 */
package nl.solleria.jimbo.route.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.x5.template.Chunk;

import java.util.Map;
import java.util.regex.Matcher;

import nl.solleria.android.widgets.HtmlTemplateView;
import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.ApplicationLocale;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.route.view.BaseFilterView;
import nl.solleria.jimbo.route.view.RoutepointFilterView;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.FormatUtils;

public class RouteDetailActivity extends BaseActivity {
    protected static final String TAG = "routeDetails";

    protected RouteService routeService;

    protected RoutepointService routepointService;

    protected ProgressBar progressBar;
    protected Route route;
    protected Button startButton;
    protected Button updateButton;

    protected ViewGroup themeIconContainer;

    protected HtmlTemplateView routeDescription;

    protected ImageView routeImageView;

    /**
     * Stays null until onCreateOptionsMenu runs, so updateState only touches the menu once it
     * exists.
     */
    protected Menu optionsMenu = null;

    /**
     * Set by the "routes.themes" listener. updateIcons needs both this and route, so icons are
     * drawn by whichever of the two arrives last.
     */
    protected Categorisation routeThemes;

    /**
     * Null when the layout has no filter view; the filter menu item is then hidden and
     * toggleFilter does nothing.
     */
    protected RoutepointFilterView routepointFilterView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init(savedInstanceState);
    }

    /**
     * Listeners are registered before initRoute requests the details, so they already exist when
     * the details are requested.
     */
    protected void init(Bundle savedInstanceState) {

        initServices();
        initView();
        initListeners();

        initRoute();
    }

    protected void initServices() {
        // Each service is looked up by name in the application's registry, created there if
        // needed, and cast to its class.
        routeService = (RouteService) jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
        routepointService = (RoutepointService) jimboApplication.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);
    }

    protected RouteService getRouteService() {
        return routeService;
    }

    public RoutepointService getRoutepointService() {
        return routepointService;
    }

    /**
     * The filter is shared through the blackboard key "routes.routepoints.filter", which the
     * listener registered in initView also watches.
     */
    protected RoutepointFilter getRoutepointFilter() {
        return (RoutepointFilter) jimboApplication.getBlackboard().getVariable("routes.routepoints.filter");
    }

    protected void setRoutepointFilter(RoutepointFilter filter) {
        jimboApplication.getBlackboard().putVariable("routes.routepoints.filter", filter);
    }

    protected int getContentViewId() {
        return R.layout.route_detail;
    }

    /**
     * The action bar is only set up when none exists yet, so later calls to setContentView keep
     * the first one.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // use the title bar as action bar and show the test mode indicator
        Toolbar titleBar = findViewById(R.id.titleBar);
        if (titleBar != null && getSupportActionBar() == null) {
            setSupportActionBar(titleBar);
            View testMode = findViewById(R.id.testMode);
            if (testMode != null)
                testMode.setVisibility(((JimboApplication) getApplication()).isTestMode() ? View.VISIBLE : View.INVISIBLE);

        }
    }

    /**
     * Views are looked up in the layout chosen by getContentViewId, which subclasses can override
     * to supply another layout.
     */
    protected void initView() {

        setContentView(getContentViewId());

        progressBar = findViewById(R.id.download_progress_bar);

        startButton = findViewById(R.id.startroute);
        updateButton = findViewById(R.id.updateroute);

        themeIconContainer = findViewById(R.id.routeThemeIcons);

        routeDescription = findViewById(R.id.routedescription);

        routeImageView = findViewById(R.id.routedetailimage);

        try {
            this.routepointFilterView = this.findViewById(R.id.routepointsFilter);
            // Without the filter view in the layout, the two filter listeners below are never
            // registered.
            if (this.routepointFilterView == null) return;
            this.routepointFilterView.addFilterListener(new BaseFilterView.RoleThemeListener() {
                @Override
                public void onRoleThemeSelected(View origin, RoleThemeAmounts.RoleThemeAmount change) {
                    // Read, toggle, write back: putting the filter back under its key republishes
                    // it, and the listener at the next registration passes it on to the view.
                    RoutepointFilter filter = getRoutepointFilter();
                    filter.toggle(change);
                    setRoutepointFilter(filter);
                }
            });
            // Starts hidden; only toggleFilter shows it.
            this.routepointFilterView.setVisibility(View.GONE);

            this.addListener("routes.routepoints.filter", new Blackboard.AppStateListener<RoutepointFilter>() {
                @Override
                public void onStateChanged(String name, RoutepointFilter state) {
                    routepointFilterView.setRoutepointFilter(state);
                }
            });

            this.addListener("routes.routepoints.amounts", new Blackboard.AppStateListener<RoleThemeAmounts>() {
                @Override
                public void onStateChanged(String name, RoleThemeAmounts state) {
                    routepointFilterView.setRoleThemeAmounts(state);
                }
            });
        } catch (NoSuchFieldError e) {
            // the routepoint filter view is optional
        }
    }

    protected void initListeners() {
        // Each published route replaces the current one wholesale, and the whole screen is
        // refreshed from it.
        addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
            @Override
            public void onStateChanged(String name, Route state) {
                route = state;
                updateRoute();

                // start service for retrieving routepoints if route is already installed
                if (PackageUtils.isInstalled(route)) {
                    getRoutepointService().startRetrievingRoutepoints(route);
                }
            }
        });
        addListener("routes.themes", new Blackboard.AppStateListener<Categorisation>() {
            @Override
            public void onStateChanged(String key, Categorisation value) {
                routeThemes = value;
                updateIcons();
            }
        });

        // Maps are keyed by route id. Updates that arrive before the route is known, or that lack
        // this route's id, are ignored.
        addListener("package.state-map", new Blackboard.AppStateListener<Map<String, Package.State>>() {
            @Override
            public void onStateChanged(String key, Map<String, Package.State> stateMap) {
                if (route != null && stateMap.containsKey(route.getId())) {
                    setRouteState(stateMap.get(route.getId()));
                }
            }
        });

        addListener("package.progress-map", new Blackboard.AppStateListener<Map<String, Package.Progress>>() {
            @Override
            public void onStateChanged(String key, Map<String, Package.Progress> progressMap) {
                if (progressBar != null && route != null && progressMap.containsKey(route.getId())) {
                    Package.Progress progress = progressMap.get(route.getId());
                    // The bar is scaled to the package size, e.g. totalSize 2000 and progress 500
                    // fills a quarter of it.
                    progressBar.setMax(progress.totalSize);
                    progressBar.setProgress(progress.progress);
                }
            }
        });
    }

    protected void initRoute() {
        // The id comes from the intent extra, with a fallback to the blackboard value that
        // RouteListActivity also writes when a route is picked. If both are missing, null is
        // passed on to the service.
        String routeId = getIntent().getStringExtra("nl.solleria.jimbo.route.id");
        if (routeId == null) {
            Log.d(TAG, "routeId is null, retrieving from blackboard");
            routeId = (String) jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.id");
        }
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so later state changes can update it. updateState runs here because the
        // route may have loaded before the menu was created.
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.route_detail, menu);

        updateState();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The handlers also serve as button click handlers, so they get a null view here. Only ids
        // not listed fall through to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.menu_route_detail_wandelen)
            startRoute(null);
        else if (item.getItemId() == R.id.menu_route_detail_download_update)
            updateRoute(null);
        else if (item.getItemId() == R.id.menu_route_detail_delete)
            uninstallRoute(null);
        else if (item.getItemId() == R.id.menu_route_detail_share)
            shareRoute(null);
        else if (item.getItemId() == R.id.menu_route_detail_cancel)
            cancelInstall(null);
        else if (item.getItemId() == R.id.menu_route_detail_directions)
            routeDirections(null);
        else if (item.getItemId() == R.id.menu_colofon)
            colofon(null);
        else if (item.getItemId() == R.id.menu_filter)
            toggleFilter(null);
        else if (item.getItemId() == R.id.menu_settings)
            settings(null);
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Applies a package state change to the shown route. The details published while the package
     * installs may predate the install, so the installed meta is taken from the stored route.
     */
    protected void setRouteState(Package.State state) {
        route.setState(state);
        Route stored = getRouteService().getPackageFromId(route.getId());
        // When the service has no stored package for this id, the installed meta is cleared.
        route.setInstalledMeta(stored != null ? stored.getInstalledMeta() : null);
        updateState();
    }

    protected void updateState() {
        if (this.route != null) {
            // The three flags are derived from the route's package data and passed on, so the
            // buttons and menu reflect the same snapshot.
            boolean installed = PackageUtils.isInstalled(route);
            boolean newVersionAvailable = PackageUtils.hasUpdate(route);
            boolean installing = PackageUtils.isInstalling(route);

            updateButtons(installed, newVersionAvailable, installing);

            // update the menu
            if (this.optionsMenu != null) {
                updateMenu(newVersionAvailable);
            }
        }
    }

    /**
     * Nothing changes unless all five items exist in the inflated menu. Download titles are copied
     * from the button texts, so updateButtons must run first, as updateState does.
     */
    protected void updateMenu(boolean newVersionAvailable) {
        MenuItem stoppen = this.optionsMenu.findItem(R.id.menu_route_detail_cancel);
        MenuItem verwijderen = this.optionsMenu.findItem(R.id.menu_route_detail_delete);
        MenuItem download = this.optionsMenu.findItem(R.id.menu_route_detail_download_update);
        MenuItem wandelen = this.optionsMenu.findItem(R.id.menu_route_detail_wandelen);
        MenuItem filter = this.optionsMenu.findItem(R.id.menu_filter);

        if (stoppen != null && verwijderen != null && download != null && wandelen != null && filter != null) {
            filter.setVisible(this.routepointFilterView != null);

            // States not listed leave the menu as it was.
            switch (route.getState()) {
                case INSTALLED:
                    stoppen.setVisible(false);
                    verwijderen.setVisible(true);
                    download.setVisible(newVersionAvailable);
                    download.setTitle(updateButton.getText());
                    wandelen.setVisible(true);
                    break;
                case INSTALLING:
                case DOWNLOADING:
                    stoppen.setVisible(true);
                    verwijderen.setVisible(false);
                    download.setVisible(false);
                    wandelen.setVisible(false);
                    break;
                case NOT_INSTALLED:
                    stoppen.setVisible(false);
                    verwijderen.setVisible(false);
                    download.setVisible(true);
                    download.setTitle(startButton.getText());
                    wandelen.setVisible(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The start button's label is derived from the state: installed gives "start walking",
     * installing gives "downloading", otherwise "download" with the data size. The update button
     * is shown only when a new version exists.
     */
    protected void updateButtons(boolean installed, boolean newVersionAvailable, boolean installing) {
        updateButton.setVisibility(newVersionAvailable ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(installing ? View.VISIBLE : View.GONE);
        // Both buttons are made clickable again on each call, so a button disabled during a
        // download works again once the state changes.
        startButton.setClickable(true);
        updateButton.setClickable(true);
        if (installed) {
            if (newVersionAvailable) {
                updateButton.setText(getResources().getText(R.string.label_update_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
            }
            startButton.setText(getResources().getText(R.string.label_startwalking));
        } else if (installing) {
            // While installing, only the button that started the download is disabled: the update
            // button for an update, the start button for a first install.
            if (newVersionAvailable) {
                updateButton.setText(getResources().getText(R.string.label_downloading_route));
                updateButton.setClickable(false);
            } else {
                startButton.setText(getResources().getText(R.string.label_downloading_route));
                startButton.setClickable(false);
            }
        } else {
            startButton.setText(getResources().getText(R.string.label_download_route) + " (" + FormatUtils.humanReadableByteCount(route.getDataLinks(), true) + ")");
        }
    }

    protected void updateIcons() {
        if (this.themeIconContainer != null && this.route != null && this.routeThemes != null) {
            ViewGroup.LayoutParams parentLayoutParams = this.themeIconContainer.getLayoutParams();
            // Icons are square, with sides as long as the container's layout height, and have 5
            // pixels of margin on each side.
            int imageSize = parentLayoutParams.height;

            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);
            imageLayoutParams.setMargins(5, 0, 5, 0);

            // Old icons are removed first, so repeated calls from both listeners do not duplicate
            // them.
            this.themeIconContainer.removeAllViews();
            for (String routeThemeId : this.route.getRouteThemes()) {
                Bitmap icon = routeThemes.getIconForCategoryId(routeThemeId);
                ImageView image = new ImageView(this);
                image.setImageBitmap(icon);
                image.setLayoutParams(imageLayoutParams);
                this.themeIconContainer.addView(image);
            }
        }
    }

    /**
     * Fills the template variables from the route's localized texts. Start spot name and
     * characteristics are set only when present, so the template must cope with their absence.
     */
    protected Chunk fillDescriptionTemplate(Chunk descriptionChunk) {

        String languageCode = ApplicationLocale.getLocale().getLanguageCode();

        descriptionChunk.set("languageCode", languageCode);
        descriptionChunk.set("displayName", this.route.getName().getLocalizedValue());
        descriptionChunk.set("lengthDescription", this.route.getLengthDescription().getLocalizedValue());
        descriptionChunk.set("longDescription", this.route.getDescription().getLocalizedValue());
        descriptionChunk.set("summary", this.route.getSummary().getLocalizedValue());

        if (this.route.getStartLocation() != null && this.route.getStartLocation().getName() != null) {
            descriptionChunk.set("startingSpotName", this.route.getStartLocation().getName().getLocalizedValue());
        }
        if (this.route.getLocalizedCharacteristics() != null) {
            descriptionChunk.set("characteristics", this.route.getLocalizedCharacteristics().getLocalizedValue().values);
        }

        return descriptionChunk;
    }

    protected void updateDescription() {
        if (this.routeDescription != null && this.route != null) {
            // Binds the view to the "routedetails" template, fills it, then renders it.
            Chunk descriptionChunk = this.routeDescription.bindToTemplate("routedetails");
            fillDescriptionTemplate(descriptionChunk);
            this.routeDescription.show();
        }
    }

    protected void updateRoute() {
        if (this.route != null) {
            // Loads the image URL derived from the route's images, with a placeholder shown until
            // the load completes.
            Picasso.with(this)
                    .load(Image.getImageUrl(this.route.getImages()))
                    .placeholder(R.drawable.image_notavailable)
                    .into(this.routeImageView);

            updateState();
            updateIcons();
            updateDescription();
        }
    }

    public void shareRoute(View view) {
        if (route != null) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            // quoteReplacement makes a route name containing "$" or "\" appear literally instead
            // of being read as a group reference.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text2).replaceFirst("\\{NAME_ROUTE\\}", Matcher.quoteReplacement(this.route.getName().getLocalizedValue())));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text3));

            Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_text1));

            startActivity(chooserIntent);
        }
    }

    public void installRoute(View view) {
        if (route != null)
            getRouteService().startInstalling(route);
    }

    public void uninstallRoute(View view) {
        if (route != null)
            DialogHelper.confirm(this,
                getResources().getString(R.string.delete_route_yn),
                new DialogHelper.SimpleConfirmCallback() {
                    @Override
                    public void confirm() {
                        getRouteService().uninstall(route);
                    }
                });
    }

    /**
     * Doubles as the download button: an installed route opens the "onRouteGo" activity with its
     * id, any other route starts installing.
     */
    public void startRoute(View view) {
        if (route != null) {
            if (PackageUtils.isInstalled(route)) {
                final Intent intent = ((JimboApplication) getApplication()).getIntentForActivity("onRouteGo");
                intent.putExtra("nl.solleria.jimbo.route.id", route.getId());
                startActivity(intent);
            } else {
                getRouteService().startInstalling(route);
            }
        }
    }

    /**
     * An update reinstalls through the same startInstalling call as a first download.
     */
    public void updateRoute(View view) {
        if (route != null) {
            getRouteService().startInstalling(route);
        }
    }

    public void colofon(View view) {
        final Intent intent = ((JimboApplication) getApplication()).getIntentForActivity("onColofon");
        startActivity(intent);
    }

    public void cancelInstall(View view) {
        if (route != null)
            DialogHelper.confirm(this,
                getResources().getString(R.string.cancel_confirmation),
                new DialogHelper.SimpleConfirmCallback() {
                    @Override
                    public void confirm() {
                        getRouteService().cancel(route);
                    }
                });
    }

    public void settings(View view) {
        final Intent intent = ((JimboApplication) getApplication()).getIntentForActivity("onSettings");
        startActivity(intent);
    }

    public void routeDirections(View view) {
        if (route != null && route.getStartLocation() != null) {
            GeoPoint location = this.route.getStartLocation().getLocation();
            // Builds a geo query such as "geo:0,0?q=52.1,5.1 (Name)", so a map app searches the
            // start coordinates, labelled with the route name.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + location.getLatitude() + "," + location.getLongitude() + " (" + route.getName().getLocalizedValue() + ")"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.msg_error_navigation_intent), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void viewRouteImage(View view) {
        if (route != null) {
            final Intent intent = ((JimboApplication) getApplication()).getIntentForActivity("onViewImage");
            // The viewer gets the same image URL that updateRoute loads into the header image.
            intent.putExtra("source", Image.getImageUrl(route.getImages()));
            startActivity(intent);
        }
    }

    public void toggleFilter(View view) {
        if (this.routepointFilterView != null && PackageUtils.isInstalled(route)) {

            boolean visible = (this.routepointFilterView.getVisibility() == View.VISIBLE);

            // The view is given the current blackboard filter before each toggle, so it never
            // shows a stale selection.
            this.routepointFilterView.setRoutepointFilter(getRoutepointFilter());
            this.routepointFilterView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }
}
