/*
 * A list view of Route objects that forwards each of the three standard view constructors to
 * ObjectsListView. This lets it be inflated from a layout with or without a default style
 * attribute or style resource.
 */
package nl.solleria.jimbo.route.basevariant;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import nl.solleria.jimbo.ObjectsListView;
import nl.solleria.jimbo.route.model.Route;

public class RoutesListView2 extends ObjectsListView<Route>
{
    public RoutesListView2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RoutesListView2(Context context,
                           AttributeSet attrs,
                           int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This form passes a style resource to the four-argument view constructor, which exists only
     * from API level 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoutesListView2(Context context,
                           AttributeSet attrs,
                           int defStyleAttr,
                           int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
