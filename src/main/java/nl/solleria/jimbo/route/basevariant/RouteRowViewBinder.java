/*
 * Binds a route to a list row by wrapping the row view in a new RouteViewHelper and giving it the
 * route; unBind destroys that helper and drops the reference.
 */
package nl.solleria.jimbo.route.basevariant;

import android.content.Context;
import android.view.View;

import nl.solleria.jimbo.RowViewBinder;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.model.Route;

public class RouteRowViewBinder implements RowViewBinder<Route>
{
    private RouteViewHelper helper;

    @Override
    public void bindViewTo(Context context, Blackboard blackboard, View view, Route route)
    {
        // A fresh helper is made on each bind, so unBind needs a bind before it to have a helper
        // to destroy.
        helper = new RouteViewHelper(context, view, blackboard);
        helper.setRoute(route);
    }

    @Override
    public void unBind()
    {
        helper.destroy();
        helper = null;
    }
}
