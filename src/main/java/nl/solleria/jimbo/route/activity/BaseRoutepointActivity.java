/*
 * Base for screens that show a route's routepoints. init reads the route and routepoint ids from
 * the intent, falling back to the blackboard, registers blackboard listeners, and then asks the
 * route service for the route details. When the details arrive, the route is stored, the shared
 * routepoint filter is pointed at it, and routepoints are fetched only if the route's package is
 * installed. Each arriving routepoint list, route or theme set calls the update hook, which
 * subclasses override to redraw. initFilter optionally wires up a role/theme filter panel, and
 * onRoutepointSelected opens the matching detail activity, passing the ids through both the intent
 * and the blackboard.
 */
package nl.solleria.jimbo.route.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.util.List;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.general.categorisation.Categorisation;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.ActivityConstants;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.model.SpotRoutepoint;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.view.BaseFilterView;
import nl.solleria.jimbo.route.view.RoutepointFilterView;

/**
 * Abstract base Activity class everything with routepoints
 */
public abstract class BaseRoutepointActivity extends BaseRouteActivity {

    protected static String TAG = "baseRoutepointActivity";

    /**
     * Filled by the "routes.route.details" listener; toggleFilter passes it to
     * PackageUtils.isInstalled.
     */
    protected Route route;
    protected List<Routepoint> routepoints;
    protected Categorisation routeThemes;
    protected String routeId;
    protected String routepointId;
    protected String routepointClass;
    protected RoutepointFilterView routepointFilterView;

    /**
     * Order matters here. The ids are read first because the details request needs routeId. The
     * listeners are registered before the request starts, so they are in place when the result is
     * posted.
     */
    protected void init() {
        retrieveIds();
        initListeners();

        // get route details
        getRouteService().startRetrievingRouteDetails(routeId);
    }

    protected void initListeners() {
        addListener("routes.routepoints", new Blackboard.AppStateListener<List<Routepoint>>() {
            @Override
            public void onStateChanged(String key, List<Routepoint> routepoints) {
                // A null list is ignored, which keeps the routepoints that were previously shown.
                if(routepoints != null) {
                    BaseRoutepointActivity.this.routepoints = routepoints;
                    update();
                }

            }
        });

        // get route details
        addListener("routes.route.details", new Blackboard.AppStateListener<Route>() {
            @Override
            public void onStateChanged(String key, Route route) {
                BaseRoutepointActivity.this.route = route;
                update();

                // This assumes a RoutepointFilter is already on the blackboard. The route is set
                // on that filter, and the filter is written back under the key that initFilter's
                // listener watches.
                RoutepointFilter routepointFilter = getRoutepointFilter();
                routepointFilter.setRoute(route);
                setRoutepointFilter(routepointFilter);

                // Routepoints are requested only for an installed package. Otherwise the list
                // stays as it was, while update has already run with the new route.
                if(PackageUtils.isInstalled(route)) {
                    getRoutepointService().startRetrievingRoutepoints(route);
                }
            }
        });

        // get available themes
        addListener("routes.themes", new Blackboard.AppStateListener<Categorisation>() {
            @Override
            public void onStateChanged(String key, Categorisation value) {
                routeThemes = value;
                update();
            }
        });
    }

    /**
     * Wires up the optional filter panel; if the layout has no routepointsFilter view, nothing is
     * registered. Each role/theme tap toggles that amount in the shared filter and writes the
     * filter back. Blackboard changes to the filter and to the role/theme counts are pushed into
     * the view.
     */
    protected void initFilter() {
        try {
            // The NoSuchFieldError catch covers the case where the runtime R class has no
            // routepointsFilter id field; the panel field is then left unset.
            routepointFilterView = findViewById(R.id.routepointsFilter);
            if(routepointFilterView == null) return;
            routepointFilterView.addFilterListener(new BaseFilterView.RoleThemeListener() {
                @Override
                public void onRoleThemeSelected(View origin, RoleThemeAmounts.RoleThemeAmount amount) {
                    RoutepointFilter filter = getRoutepointFilter();
                    filter.toggle(amount);
                    setRoutepointFilter(filter);
                }
            });
            // The panel starts hidden until toggleFilter shows it.
            routepointFilterView.setVisibility(View.GONE);

            addListener("routes.routepoints.filter", new Blackboard.AppStateListener<RoutepointFilter>() {
                @Override
                public void onStateChanged(String key, RoutepointFilter filter) {
                    routepointFilterView.setRoutepointFilter(filter);
                }
            });
            addListener("routes.routepoints.amounts", new Blackboard.AppStateListener<RoleThemeAmounts>() {
                @Override
                public void onStateChanged(String key, RoleThemeAmounts amounts) {
                    routepointFilterView.setRoleThemeAmounts(amounts);
                }
            });
        }
        catch(NoSuchFieldError e) {
            //this is ok
        }
    }

    /**
     * Does nothing when there is no panel or the route is not installed. Otherwise it reloads the
     * current shared filter into the view, raises the view above its siblings, and flips it
     * between shown and hidden.
     */
    public void toggleFilter(View v) {
        if(routepointFilterView != null && PackageUtils.isInstalled(route)) {
            boolean visible = routepointFilterView.getVisibility() == View.VISIBLE;
            routepointFilterView.setRoutepointFilter(getRoutepointFilter());
            routepointFilterView.bringToFront();
            routepointFilterView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Intent extras take priority, and the blackboard copy written by onRoutepointSelected is the
     * fallback when an extra is absent. The blackboard keys are the same strings as the
     * ActivityConstants extra keys.
     */
    protected void retrieveIds() {
        // retrieve id's;
        routeId = getIntent().getStringExtra(ActivityConstants.SELECTED_ROUTE_ID);
        routepointId = getIntent().getStringExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID);
        if(routeId == null) {
            Log.d(TAG, "routeId is null, retrieving from blackboard");
            routeId = (String) jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.id");
        }
        if(routepointId == null) {
            Log.d(TAG, "routepointId is null, retrieving from blackboard");
            routepointId = (String) jimboApplication.getBlackboard().getVariable("nl.solleria.jimbo.route.point.id");
        }
    }

    /**
     * Hook called after each listener stores new data; it is empty here. It may run before route,
     * routepoints and themes have all been set, so overrides must allow for any of them being
     * null.
     */
    protected void update() {
    }

    /**
     * Launch the activity for the selected routepoint, depending on its kind.
     *
     * @param routepoint Clicked Routepoint, either regular or SpotRoutepoint.
     */
    public void onRoutepointSelected(Routepoint routepoint) {
        // depending on the kind of routepoint, launch the specific activity
        Intent intent;
        // SpotRoutepoint is checked first, and any other Routepoint uses the
        // "onRoutepointSelected" target. Both intents are obtained from the application by name.
        if(routepoint instanceof SpotRoutepoint) {
            intent = jimboApplication.getIntentForActivity("onSpotRoutepointSelected");
        }
        else {
            intent = jimboApplication.getIntentForActivity("onRoutepointSelected");
        }
        // put id's in intent
        intent.putExtra(ActivityConstants.SELECTED_ROUTE_ID, routeId);
        // The routepoint is identified by its combined id, the same value that is stored on the
        // blackboard below.
        intent.putExtra(ActivityConstants.SELECTED_ROUTEPOINT_ID, routepoint.getCombinedId());

        // put id's in blackboard
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.id", routeId);
        // The ids are also stored on the blackboard, so a target activity that reads them through
        // retrieveIds still finds them when the extras are missing.
        jimboApplication.getBlackboard().putVariable("nl.solleria.jimbo.route.point.id", routepoint.getCombinedId());

        startActivity(intent);
    }
}
