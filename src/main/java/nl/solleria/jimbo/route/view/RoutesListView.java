/*
 * A ListView of routes that reports the route under a tapped row to registered listeners.
 * setRoutes replaces the adapter with a new RouteListAdapter over the given routes and blackboard,
 * and installs the click handler. Taps are therefore reported only after setRoutes has run at
 * least once.
 */
package nl.solleria.jimbo.route.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.adapters.RouteListAdapter;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.model.Route;

public class RoutesListView extends ListView {

    protected RouteListAdapter routeListAdapter;

    /**
     * Listeners are called in the order they were added. A listener added twice fires twice, and
     * remove drops one occurrence.
     */
    protected List<RouteSelectedListener> routeSelectedListeners = new ArrayList<RouteSelectedListener>();

    public interface RouteSelectedListener {
        void onRouteSelected(Route route);
    }

    /**
     * Only constructors that take an AttributeSet are offered, so code that creates this view must
     * pass one, even null.
     */
    public RoutesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoutesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutesListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setRoutes(List<Route> routes, Blackboard blackboard) {
        routeListAdapter = new RouteListAdapter(getContext(), routes, blackboard);
        setAdapter(routeListAdapter);

        // Each call replaces the previous click listener. The handler reads the routeListAdapter
        // field, so a tap always resolves against the newest adapter.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position is mapped straight to the adapter's route at that index.
                Route route = routeListAdapter.getItem(position);
                notifyListeners(route);
            }
        });
    }

    public void addRouteSelectedListener(RouteSelectedListener listener) {
        routeSelectedListeners.add(listener);
    }

    public void removeRouteSelectedListener(RouteSelectedListener listener) {
        routeSelectedListeners.remove(listener);
    }

    /**
     * Passes only the route, not the view, so the same listener type can also serve RoutesMapView.
     */
    protected void notifyListeners(Route route) {
        for (RouteSelectedListener routeSelectedListener : routeSelectedListeners) {
            routeSelectedListener.onRouteSelected(route);
        }
    }
}
