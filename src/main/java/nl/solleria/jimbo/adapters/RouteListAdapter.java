/*
 * Lists routes with the base_route_item row layout. Filling each row is handed to a new
 * RouteListBindFactory, and the blackboard is passed through to the base adapter.
 */
package nl.solleria.jimbo.adapters;

import android.content.Context;

import java.util.List;

import nl.solleria.jimbo.BaseListAdapter2;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.basevariant.RouteListBindFactory;
import nl.solleria.jimbo.route.model.Route;

/**
 * Lists routes in route rows, bound by RouteRowViewBinder.
 */
public class RouteListAdapter extends BaseListAdapter2<Route>
{
	public RouteListAdapter(Context context, List<Route> routes, Blackboard blackboard)
	{
		super(context, R.layout.base_route_item, routes, new RouteListBindFactory(), blackboard);
	}
}
