/*
 * A RelativeLayout that shows a list of role/theme amounts and reports the tapped amount to
 * registered listeners. After inflation it finds the child list and wires clicks so that each
 * tapped position is looked up again in the current RoleThemeAmounts. The list's adapter must
 * therefore be built from the same getAmounts result, or positions will not line up. The
 * subclasses in this package install that adapter from invalidate(), using ToggleViewAdapter to
 * draw each row's label and radio state. Any touch the layout itself does not consume hides the
 * whole view.
 */
package nl.solleria.jimbo.route.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.RoleThemeAmounts;

public class BaseFilterView extends RelativeLayout {
    protected static final String TAG = "routeSortFilterView";

    /**
     * Listeners are called in the order they were added. Adding the same listener twice makes it
     * fire twice, and List.remove drops only the first occurrence.
     */
    protected List<RoleThemeListener> roleThemeListeners = new ArrayList<RoleThemeListener>();

    protected ListView filterListView;

    /**
     * Starts as an empty instance so the click handler and the subclass adapters have something to
     * read before setRoleThemeAmounts is called.
     */
    protected RoleThemeAmounts roleThemeAmounts = new RoleThemeAmounts();
    public BaseFilterView(Context context) {
        this(context, null);
    }

    public BaseFilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFilterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public void addFilterListener(RoleThemeListener roleThemeListener) {
        roleThemeListeners.add(roleThemeListener);
    }

    public void removeFilterListener(RoleThemeListener roleThemeListener) {
        roleThemeListeners.remove(roleThemeListener);
    }

    /**
     * Passes this view as the source, so one listener can tell apart events from several filter
     * views.
     */
    protected void notifyFilterListeners(RoleThemeAmounts.RoleThemeAmount roleThemeAmount) {
        for (RoleThemeListener roleThemeListener : roleThemeListeners) {
            roleThemeListener.onRoleThemeSelected(this, roleThemeAmount);
        }
    }

    /**
     * The subclasses override invalidate() to rebuild their list adapters, so calling it here
     * makes the new amounts show at once.
     */
    public void setRoleThemeAmounts(RoleThemeAmounts roleThemeAmounts) {
        this.roleThemeAmounts = roleThemeAmounts;

        invalidate();
    }

    public interface RoleThemeListener {
        void onRoleThemeSelected(View view, RoleThemeAmounts.RoleThemeAmount roleThemeAmount);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a ListView with this id; if it does not, the next line
        // throws a NullPointerException.
        filterListView = findViewById(R.id.filterListView);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getAmounts is called again on every click. The position is only correct if it
                // returns the same order as when the adapter was built.
                notifyFilterListeners(roleThemeAmounts.getAmounts(getContext()).get(position));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Hide this view when the touch isn't handled by the superclass.
        if (!super.onTouchEvent(motionEvent)) {
            hide(this);
        }

        // Always reports the touch as consumed, so it never reaches views drawn underneath this
        // one.
        return true;
    }

    public void toggle (View view) {
        setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public void hide(View view) {
        // GONE rather than INVISIBLE, so the view also stops taking up layout space.
        setVisibility(View.GONE);
    }


    /**
     * Generic adapter for the ListView in this view.
     * This is only a ToggleViewAdapter returning the appropriate text and checked state.
     */
    abstract class ToggleViewAdapter<T> extends ArrayAdapter<T> {
        public ToggleViewAdapter(Context context, List<T> list) {
            // Gives ArrayAdapter the row layout and label id, even though getView below inflates
            // and fills the rows itself.
            super(context, R.layout.sort_filter_item, R.id.sortFilterLabel, list);
        }

        abstract String displayValue(T t);
        abstract boolean checked(T t);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused, and only a missing row is inflated. attachToRoot is false
            // because the ListView adds the row itself.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.sort_filter_item, parent, false);
            }

            TextView label = rowView.findViewById(R.id.sortFilterLabel);
            RadioButton radioButton = rowView.findViewById(R.id.radioButton);

            T t = getItem(position);
            // The label and radio button are each optional in the row layout. checked() is called
            // even when the item is null, so implementations must accept null.
            if (t != null && label != null)
                label.setText(displayValue(t));
            if (radioButton != null)
                radioButton.setChecked(checked(t));

            return rowView;
        }
    }
}
