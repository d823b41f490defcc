/*
 * A filter list of role/theme amounts whose checked rows come from a RoutepointFilter. Replacing
 * either the filter or the inherited amounts calls invalidate(). That builds a new adapter over
 * the current amounts, so the list reflects both, while taps are reported by the base class.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;

import nl.solleria.jimbo.route.model.RoleThemeAmounts;
import nl.solleria.jimbo.route.services.RoutepointFilter;

public class RoutepointFilterView extends BaseFilterView {
    protected static final String TAG = "routeSortFilterView";

    /**
     * A default instance, so checked() has a filter to ask before setRoutepointFilter is called.
     */
    protected RoutepointFilter routepointFilter = new RoutepointFilter();

    public RoutepointFilterView(Context context) {
        this(context, null);
    }

    public RoutepointFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoutepointFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRoutepointFilter(RoutepointFilter routepointFilter) {
        this.routepointFilter = routepointFilter;
        invalidate();
    }


    @Override
    public void invalidate() {
        // A new adapter is built on every invalidate(). filterListView must already have been set
        // by onFinishInflate, or this line throws.
        RoutepointFilterAdapter filterAdapter = new RoutepointFilterAdapter(getContext());
        filterListView.setAdapter(filterAdapter);

        super.invalidate();
    }

    class RoutepointFilterAdapter extends BaseFilterView.ToggleViewAdapter<RoleThemeAmounts.RoleThemeAmount> {
        public RoutepointFilterAdapter(Context context) {
            // Reads the amounts when the adapter is built, so it uses the same list the base click
            // handler looks up.
            super(context, roleThemeAmounts.getAmounts(context));
        }

        @Override
        String displayValue(RoleThemeAmounts.RoleThemeAmount roleThemeAmount) {
            return roleThemeAmount.displayValue(getContext());
        }

        @Override
        boolean checked(RoleThemeAmounts.RoleThemeAmount roleThemeAmount) {
            // Whether a row is checked is decided entirely by the current RoutepointFilter.
            return routepointFilter.isChecked(roleThemeAmount);
        }
    }

}
