/*
 * Shows routepoints in a list. Each row has a name and a thumbnail, plus an icon chosen for that
 * routepoint once an icon factory has been set.
 */
package nl.solleria.jimbo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nl.solleria.jimbo.BaseListAdapter;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.model.Routepoint;
import nl.solleria.jimbo.route.util.RouteIconFactory;

/**
 * Lists routepoints with their icon, thumbnail and name.
 */
public class RoutepointListAdapter extends BaseListAdapter<Routepoint>
{
	private RouteIconFactory iconFactory;

	public RoutepointListAdapter(Context context, List<Routepoint> routepoints)
	{
		// The drawable is handed to the base adapter together with the row layout.
		super(context, R.layout.routepoint_list_item, routepoints, R.drawable.image_notavailable_resized);
	}

	public void setIconFactory(RouteIconFactory iconFactory)
	{
		this.iconFactory = iconFactory;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it comes. Only a missing row is inflated, and it is not
		// attached to the parent because the list does that itself.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.routepoint_list_item, parent, false);
		Routepoint routepoint = getResult(position);
		((TextView) row.findViewById(R.id.routepointName)).setText(routepoint.getName());
		setImageThumbNail((ImageView) row.findViewById(R.id.routepointThumb), routepoint);
		// Without a factory the icon view is left untouched.
		if (iconFactory != null)
		{
			((ImageView) row.findViewById(R.id.routepointIcon)).setImageDrawable(iconFactory.getDrawableIconForRoutepoint(routepoint));
		}
		return row;
	}
}
