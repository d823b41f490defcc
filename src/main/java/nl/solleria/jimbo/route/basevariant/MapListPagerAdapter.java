/*
 * Pages between a route list and a route map, one page per MapListPagerEnum value, and feeds both
 * from the blackboard "routes.routes" state. instantiateItem inflates a page, keeps its view in a
 * field and registers a listener that pushes the routes into that view; destroyItem drops the view
 * and the listener. A route selected on either page is passed to the listener given to the
 * constructor. removeListeners detaches any listeners still registered, including those of the
 * shared list adapter.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.ObjectsListView;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.route.util.RouteIconFactoryImpl;
import nl.solleria.jimbo.route.view.RoutesListView;
import nl.solleria.jimbo.route.view.RoutesMapView;

public class MapListPagerAdapter extends PagerAdapter implements RoutesListView.RouteSelectedListener {
    private Context mContext;
    private Blackboard blackboard;
    private RoutesListView2 routesListView;
    private Blackboard.AppStateListener listListener;
    private Blackboard.AppStateListener mapListener;
    /**
     * The map zooms to show all routes only the first time this adapter builds the map page; later
     * rebuilds skip the zoom.
     */
    private boolean zoomedToAllRoutes;
    private RoutesMapView mapView;
    private BaseListAdapter2<Route> baseListAdapter2;

    public MapListPagerAdapter(Context context, Blackboard blackboard, RoutesListView.RouteSelectedListener routeSelectedListener) {
        mContext = context;
        this.blackboard=blackboard;
        this.routeSelectedListener = routeSelectedListener;
        // One list adapter is made per pager adapter and handed to each rebuilt list page, so its
        // contents outlive destroyItem.
        baseListAdapter2 = new BaseListAdapter2<Route>(context, R.layout.base_route_item, new ArrayList<Route>(), new RouteListBindFactory(), blackboard);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // position is used as the enum ordinal; a position at or past values().length throws
        // ArrayIndexOutOfBoundsException.
        MapListPagerEnum customPagerEnum = MapListPagerEnum.values()[position];
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ViewGroup layout = (ViewGroup) inflater.inflate(customPagerEnum.getLayoutResId(), collection, false);
        if (customPagerEnum.equals(MapListPagerEnum.LIST)){
            routesListView = layout.findViewById(R.id.routeList);
            routesListView.setBaseListAdapter(baseListAdapter2);
            // The returned listener is kept so destroyItem and removeListeners can unregister it
            // later.
            listListener = blackboard.addAppStateListener("routes.routes", new Blackboard.AppStateListener<List<Route>>() {
                @Override
                public void onStateChanged(String key, List<Route> routes) {
                    routesListView.setObjects(routes);
                }
            });

            routesListView.addObjectSelectedListener(new ObjectsListView.ObjectSelectedListener<Route>() {
                @Override
                public void onObjectSelected(Route route) {
                    onRouteSelected(route);
                }
            });
        } if (customPagerEnum.equals(MapListPagerEnum.MAP)){
            mapView = layout.findViewById(R.id.routesMap);
            mapView.setMarkerFactory(new RouteIconFactoryImpl(mContext, null, null, R.drawable.ic_map_marker_background));

            if(!zoomedToAllRoutes){
                mapView.zoomToShowAllRoutes();
                zoomedToAllRoutes =true;
            }
            mapListener = blackboard.addAppStateListener("routes.routes", new Blackboard.AppStateListener<List<Route>>() {
                @Override
                public void onStateChanged(String key, List<Route> routes) {
                    mapView.setRoutes(routes, blackboard);
                }
            });
            // The adapter itself listens to the map; its onRouteSelected forwards to the
            // constructor's listener, as list selections do.
            mapView.addRouteSelectedListener(this);
        }

        // The page must be added to the container by the adapter; the returned layout is the key
        // that isViewFromObject compares by identity.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Unregistering here stops blackboard updates from reaching a view the pager has
        // discarded.
        MapListPagerEnum customPagerEnum = MapListPagerEnum.values()[position];

        if (customPagerEnum.equals(MapListPagerEnum.LIST)){
            routesListView = null;
            blackboard.removeAppStateListener(listListener);
            listListener = null;
        } if (customPagerEnum.equals(MapListPagerEnum.MAP)){
            mapView = null;
            blackboard.removeAppStateListener(mapListener);
            mapListener = null;
        }

        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return MapListPagerEnum.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MapListPagerEnum mapListPagerEnum = MapListPagerEnum.values()[position];
        return mContext.getString(mapListPagerEnum.getTitleResId());
    }

    /**
     * Set in the constructor and used only by onRouteSelected; a null listener throws on the first
     * selection.
     */
    private RoutesListView.RouteSelectedListener routeSelectedListener;

    @Override
    public void onRouteSelected(Route route) {
        routeSelectedListener.onRouteSelected(route);
    }

    /**
     * Each listener field is nulled after removal, so a second call skips it.
     */
    public void removeListeners() {
        if(mapListener!=null){
            blackboard.removeAppStateListener(mapListener);
            mapListener=null;
        }
        if(listListener!=null){
            blackboard.removeAppStateListener(listListener);
            listListener=null;
        }
        if(baseListAdapter2!=null){
            baseListAdapter2.removeListeners();
        }
    }
}
