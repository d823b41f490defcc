/*
 * Extends the filter view with a second list of sort orders. setRouteFilter calls invalidate(),
 * which rebuilds both lists from one RouteFilter: the sort list checks the order the filter holds,
 * and the filter list checks the amounts the filter reports. Taps on the sort list are mapped back
 * through sortOrders and reported to sort-order listeners, while taps on the filter list go
 * through the base class. setSortOrders does not rebuild an adapter, so a new list reaches the
 * screen only at the next invalidate().
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RouteFilter;

public class RoutesSortFilterView extends BaseFilterView {
    protected static final String TAG = "routeSortFilterView";

    /**
     * Listeners run in the order they were added, and a listener added twice fires twice.
     */
    protected List<SortOrderListener> sortOrderListeners = new ArrayList<SortOrderListener>();

    /**
     * Empty until setSortOrders is called, so the sort list shows no rows before then.
     */
    protected List<RouteFilter.SortOrder> sortOrders = new ArrayList<RouteFilter.SortOrder>();

    protected RouteFilter routeFilter = new RouteFilter();

    /**
     * Found in onFinishInflate, and required by invalidate().
     */
    protected ListView sortListView;


    public RoutesSortFilterView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    public RoutesSortFilterView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
    }

    public interface SortOrderListener {
        /**
         * Receives this view as the source and the tapped sort order.
         */
        void onSortChanged(View view, RouteFilter.SortOrder sortOrder);
    }

    public void addSortOrderListener(SortOrderListener sortOrderlistener) {
        sortOrderListeners.add(sortOrderlistener);
    }

    public void removeSortOrderListener(SortOrderListener sortOrderListener) {
        sortOrderListeners.remove(sortOrderListener);
    }


    protected void notifySortListeners(RouteFilter.SortOrder sortOrder) {
        for (SortOrderListener sortOrderListener : sortOrderListeners) {
            sortOrderListener.onSortChanged(this, sortOrder);
        }
    }

    public void setRouteFilter(RouteFilter routeFilter) {
        this.routeFilter = routeFilter;
        invalidate();
    }

    @Override
    public void invalidate() {
        // Both adapters are rebuilt each time, so sortListView and filterListView must already
        // have been found by onFinishInflate.
        SortAdapter sortAdapter = new SortAdapter(getContext());
        sortListView.setAdapter(sortAdapter);

        RouteFilterAdapter filterAdapter = new RouteFilterAdapter(getContext());
        filterListView.setAdapter(filterAdapter);

        // Passes up through BaseFilterView to the normal View redraw request.
        super.invalidate();
    }

    public void setSortOrders(List<RouteFilter.SortOrder> sortOrders) {
        this.sortOrders = sortOrders;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sortListView = findViewById(R.id.sortListView);
        sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is looked up in the current sortOrders field, which must be the
                // list the sort adapter was built from.
                notifySortListeners(sortOrders.get(position));
            }
        });
    }


    class RouteFilterAdapter extends ToggleViewAdapter<RoleThemeAmounts.RoleThemeAmount> {
        public RouteFilterAdapter(Context context) {
            super(context, roleThemeAmounts.getAmounts(context));
        }

        @Override
        String displayValue(RoleThemeAmounts.RoleThemeAmount roleThemeAmount) {
            return roleThemeAmount.displayValue(getContext());
        }

        @Override
        boolean checked(RoleThemeAmounts.RoleThemeAmount roleThemeAmount) {
            return routeFilter.isChecked(roleThemeAmount);
        }
    }

    class SortAdapter extends ToggleViewAdapter<RouteFilter.SortOrder> {
        public SortAdapter(Context context) {
            // Built over the sortOrders list held at this moment; a later setSortOrders needs
            // another invalidate() to show.
            super(context, sortOrders);
        }

        @Override
        String displayValue(RouteFilter.SortOrder sortOrder) {
            // The label is the sort order's toString(), not a looked-up resource string.
            return sortOrder.toString();
        }

        @Override
        boolean checked(RouteFilter.SortOrder sortOrder) {
            // Compares by identity, so a row is checked only when it holds the very object the
            // filter returns; if that object is not in sortOrders, no row is checked.
            return routeFilter.getSortOrder() == sortOrder;
        }
    }
}
