/*
 * Binds one Route to the widgets of a list item view and keeps its download icons and progress bar
 * in step with package state published on a Blackboard. setView looks up the widgets,
 * setBlackboard registers two listeners, and setRoute fills in the text and icons. setRoute can be
 * called again when a recycled view is rebound to another route. The listeners read the current
 * route field, so after a rebind they follow the new route. destroy removes both listeners from
 * the blackboard.
 */
package nl.solleria.jimbo.route.view.overlay;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Map;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.objects.Package;
import nl.solleria.jimbo.objects.Package.PackageUtils;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;

public class RouteViewHelper {
    /**
     * Recycling views is a (cheaper) way to create lists. To make sure the content is up to date
     * a route is set for each view bind action. When the view is created or the setview method is
     * called the controls are initiated.
     */

    protected Route route;

    protected TextView routeName;
    protected TextView routeLength;
    protected TextView routeStart;
    protected View update;
    protected View cancelButton;
    protected View download;
    protected View downloaded;
    protected ImageView thumbnail;
    protected View newRoute;

    protected ProgressBar progressBar;
    protected Context context;

    protected Blackboard blackboard;

    protected Blackboard.AppStateListener stateListener;
    protected Blackboard.AppStateListener progressListener;

    public RouteViewHelper(Context context, View routeView, Blackboard blackboard){
        this(context);
        setView(routeView);
        setBlackboard(blackboard);
    }

    public RouteViewHelper(Context context){
        this.context = context;
    }

    /**
     * findViewById gives null for an id missing from the layout. The display code checks the text
     * views, thumbnail, newRoute and progress bar for null, but updateState uses update, download
     * and downloaded directly, so the layout must contain those three.
     */
    public void setView(View routeView){
        routeName = routeView.findViewById(R.id.routename);
        routeLength = routeView.findViewById(R.id.routelength);
        routeStart = routeView.findViewById(R.id.routeStartLocation);
        thumbnail = routeView.findViewById(R.id.routethumb);
        update = routeView.findViewById(R.id.updateRouteIcon);
        download = routeView.findViewById(R.id.toDownloadRouteIcon);
        downloaded = routeView.findViewById(R.id.downloadedRouteIcon);
        newRoute = routeView.findViewById(R.id.newRoute);
        progressBar = routeView.findViewById(R.id.download_progress_bar_routeitem);
    }


    public void setBlackboard(Blackboard blackboard){
        this.blackboard = blackboard;
        // The state map is keyed by route id; entries for other routes are ignored. For example, a
        // map with only "r2" does nothing to a helper bound to "r1".
        stateListener = blackboard.addAppStateListener("package.state-map", new Blackboard.AppStateListener<Map<String, Package.State>>() {
            @Override
            public void onStateChanged(String key, final Map<String, Package.State> stateMap) {
                if(route != null && stateMap.containsKey(route.getId())){
                    Package.State state = stateMap.get(route.getId());
                    updateState(state);
                }
            }
        });
        // Progress is applied only when the layout has a progress bar and the map holds an entry
        // for the bound route.
        progressListener = blackboard.addAppStateListener("package.progress-map", new Blackboard.AppStateListener<Map<String, Package.Progress>>() {
            @Override
            public void onStateChanged(String key, final Map<String, Package.Progress> progressMap) {
                if(progressBar != null && route != null && progressMap.containsKey(route.getId())){
                    Package.Progress progress = progressMap.get(route.getId());
                    updateProgress(progress);
                }
            }
        });
    }

    /**
     * The route must not be null. Its own stored state is applied at once, before any blackboard
     * update arrives.
     */
    public void setRoute(Route route){
        this.route = route;

        displayRoute();
        updateState(route.getState());
    }

    /**
     * Update the route content to the current route data.
     */
    public void displayRoute(){
        if(thumbnail!= null) {
            // Without a thumbnail url (null) Picasso cancels the earlier request and shows the placeholder.
            Picasso.with(context).load(route.getThumbNailImageUrl()).placeholder(R.drawable.image_notavailable_resized).into(thumbnail);
        }
        if(routeName != null) {
            // An empty string is set instead of skipping the view, so a recycled view never keeps
            // the previous route's name.
            routeName.setText(route.getName() != null ? route.getName().getLocalizedValue() : "");
        }
        if(routeLength != null) {
            routeLength.setText(route.getLengthDescription() != null ? route.getLengthDescription().getLocalizedValue() : "");
        }
        if(routeStart != null){
            // The start location and its name can each be null; either case clears the text.
            if (route.getStartLocation() != null && route.getStartLocation().getName() != null) {
                routeStart.setText(route.getStartLocation().getName().getLocalizedValue());
            }else{
                routeStart.setText("");
            }
        }
        if(newRoute != null){
            // INVISIBLE keeps the badge's space in the layout, so item sizes stay the same whether
            // or not the route is new.
            newRoute.setVisibility(PackageUtils.isNew(route)?View.VISIBLE: View.INVISIBLE);
        }
    }

    public void destroy(){
        removeListeners();
    }

    public Route getRoute(){
        return route;
    }

    protected void removeListeners(){
        // Removes the listeners only when both exist, which means only after setBlackboard has
        // run.
        if(blackboard != null && stateListener != null && progressListener != null) {
            blackboard.removeAppStateListener(stateListener);
            blackboard.removeAppStateListener(progressListener);
        }
    }

    /**
     * Update the availabilty of the available icons related to the status of the route.
     * @param state
     */
    protected void updateState(Package.State state){
        // The state is stored on the route, and the switch below reads it back from there. Every
        // icon is hidden first, so a recycled view never keeps icons from an earlier state.
        route.setState(state);
        download.setVisibility(View.GONE);
        downloaded.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        switch (route.getState()){
            case NOT_INSTALLED:
                download.setVisibility(View.VISIBLE);
                break;
            case INSTALLED:
                // An installed route shows exactly one icon: update when PackageUtils reports an
                // update, otherwise downloaded.
                update.setVisibility(PackageUtils.hasUpdate(route)?View.VISIBLE:View.GONE);
                downloaded.setVisibility(PackageUtils.hasUpdate(route)?View.GONE:View.VISIBLE);
                break;
            case UNINSTALLING:
            case DOWNLOADING:
            case INSTALLING:
                // The three in-progress states show only the progress bar; any other state leaves
                // every icon hidden.
                if(progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update the progress bar to the current state of the route.
     * @param progress
     */
    protected void updateProgress(Package.Progress progress){
        // The maximum is set before the progress, so the new progress is not clamped to the old
        // maximum. For example, totalSize 200 with progress 50 fills a quarter of the bar.
        progressBar.setMax(progress.totalSize);
        progressBar.setProgress(progress.progress);
    }
}
