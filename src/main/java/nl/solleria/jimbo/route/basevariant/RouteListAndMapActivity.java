/*
 * Shows routes in a pager whose tabs switch between list and map pages, with a sort-and-filter
 * view that edits the shared route filter. initView builds the pager adapter and ties the tabs to
 * the pager. It also hooks sort and role-theme listeners that read the current filter, change it
 * and hand it back through setRouteFilter. initListeners pushes blackboard changes of the filter
 * and of its role-theme amounts back into that view. The selected tab is saved to and restored
 * from the instance state bundle, and onDestroy detaches the adapter's listeners before the base
 * teardown.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.view.BaseFilterView;
import nl.solleria.jimbo.route.view.RoutesSortFilterView;
import nl.solleria.jimbo.util.DialogHelper;

public class RouteListAndMapActivity extends nl.solleria.jimbo.route.activity.RouteListAndMapActivity
{

    protected ViewPager viewPager;
    protected TabLayout listMapTabs;
    /**
     * Built with both this activity and the blackboard; its listeners must be removed in
     * onDestroy.
     */
    protected MapListPagerAdapter mapListPageAdapter;

    @Override
    protected void initView()
    {
        viewPager = findViewById(R.id.viewpager);
        mapListPageAdapter = new MapListPagerAdapter(this, jimboApplication.getBlackboard(), this);
        viewPager.setAdapter(mapListPageAdapter);

        listMapTabs = findViewById(R.id.listMapTabLayout);
        // setupWithViewPager takes the tab titles from the adapter and keeps tab selection and
        // page selection in step both ways.
        listMapTabs.setupWithViewPager(viewPager);

        routesSortFilterView =
                (RoutesSortFilterView) findViewById(R.id.routesSortFilter);

        // The layout may have no sort-filter view; then no sort or filter listeners are attached.
        if (routesSortFilterView != null)
        {
            routesSortFilterView.setSortOrders(RouteFilter.sortOrders);

            routesSortFilterView.addSortOrderListener(new RoutesSortFilterView.SortOrderListener()
            {
                @Override
                public void onSortChanged(View origin, RouteFilter.SortOrder sortOrder)
                {
                    RouteFilter filter = getRouteFilter();

                    // Sorting by location needs a known position, so with no location in the
                    // filter the choice is only reported to the user, and neither the filter nor
                    // the stored preference changes.
                    if (sortOrder == RouteFilter.SortOrder.Location
                            && filter.getLocation() == null)
                    {
                        DialogHelper.inform(getBaseContext(), getResources().getString(
                                R.string.location_not_determined));
                    }
                    else
                    {
                        filter.setSortOrder(sortOrder);
                        // The changed filter is handed back through setRouteFilter, and only an
                        // accepted order reaches the preference below.
                        setRouteFilter(filter);

                        SharedPreferences sharedPreferences =
                                jimboApplication.getSharedPreferences();

                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        // Stored by enum name, for example "Location", so reading it back needs
                        // the same constant names.
                        edit.putString("sort", sortOrder.name());
                        edit.apply();
                    }
                }
            });

            routesSortFilterView.addFilterListener(new BaseFilterView.RoleThemeListener()
            {
                @Override
                public void onRoleThemeSelected(View v, RoleThemeAmounts.RoleThemeAmount roleTheme)
                {
                    RouteFilter filter = getRouteFilter();

                    // Each selection toggles the chosen role theme in the current filter, and the
                    // filter is then set again.
                    filter.toggle(roleTheme);
                    setRouteFilter(filter);
                }
            });

            routesSortFilterView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.base_route_list_and_map;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        // The menu is inflated only when the show_route_filter resource is true; returning false
        // tells Android to show no options menu.
        boolean showRouteFilter = getResources().getBoolean(R.bool.show_route_filter);
        if (showRouteFilter)
        {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.list_map, menu);
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    protected void onDestroy()
    {
        // The adapter's listeners are removed before the base teardown so they stop reacting once
        // the activity is going away.
        mapListPageAdapter.removeListeners();
        super.onDestroy();
    }

    @Override
    protected void initListeners()
    {
        // Blackboard changes flow into the view: a new filter under "routes.filter" and new
        // per-theme counts under "routes.filter.amounts".
        addListener("routes.filter", new Blackboard.AppStateListener<RouteFilter>()
        {
            @Override
            public void onStateChanged(String key, RouteFilter routeFilter)
            {
                routesSortFilterView.setRouteFilter(routeFilter);
            }
        });
        addListener("routes.filter.amounts", new Blackboard.AppStateListener<RoleThemeAmounts>()
        {
            @Override
            public void onStateChanged(String key, RoleThemeAmounts amounts)
            {
                routesSortFilterView.setRoleThemeAmounts(amounts);
            }
        });
    }

    @Override
    protected void removeListeners()
    {

    }

    @Override
    public void setDownloadedState(RouteDownloadedState downloadedState)
    {

    }

    @Override
    protected void saveInstanceState(Bundle savedInstanceState)
    {
        // The selected tab index is saved here and read back by restoreState under the same key.
        savedInstanceState.putInt("SAVED_DISPLAY_SWITCHER_STATE", listMapTabs.getSelectedTabPosition());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        int displayIndex;
        if (savedInstanceState != null)
        {
            // getInt gives 0 when the key is absent, which selects the first page.
            displayIndex = savedInstanceState.getInt("SAVED_DISPLAY_SWITCHER_STATE");
            viewPager.setCurrentItem(displayIndex);
        }
    }

    @Override
    public void setRouteDisplayMode(RouteDisplayMode current)
    {
        Log.d("route_list_map", "Setting display mode to: "+current.name());
        // An outside display-mode change moves the pager only when userChange is false. The enum
        // ordinal is used as the page index, so RouteDisplayMode constants must follow the
        // adapter's page order; the first constant selects page 0.
        if (!userChange)
        {
            viewPager.setCurrentItem(current.ordinal());
        }
    }
}
