/*
 * Adapter that inflates one layout per row and hands the filling of it to a RowViewBinder made by
 * the supplied factory, passing the shared Blackboard along. Each binder is stored in its row's
 * tag, so a recycled row reuses its binder. Every binder ever created is kept, so removeListeners
 * can unbind them all when the list is torn down.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;

public class BaseListAdapter2<ListType> extends ArrayAdapter<ListType>
{
	private List<ListType> items;

	private ListItemViewBindFactory listItemViewBindFactory;

	/**
	 * Grows by one for each inflated row and is never pruned, so it covers recycled and visible
	 * rows alike.
	 */
	private List<RowViewBinder> rowViewBinders = new ArrayList<RowViewBinder>();

	private int itemResource;

	private Blackboard blackboard;

	public BaseListAdapter2(Context context, int resource, List<ListType> items,
			ListItemViewBindFactory listItemViewBindFactory, Blackboard blackboard)
	{
		super(context, resource, items);
		this.items = items;
		this.itemResource = resource;
		this.listItemViewBindFactory = listItemViewBindFactory;
		this.blackboard = blackboard;
	}

	protected ListType getResult(int position)
	{
		// Returns from the list last given to setObjects, or from the constructor's list until
		// then.
		return items.get(position);
	}

	public void setObjects(List<ListType> items)
	{

		// A copy, so clearing the adapter's list cannot empty the given one when it is the same list.
		this.items = new ArrayList<ListType>(items);
		clear();
		addAll(this.items);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row;
		RowViewBinder rowViewBinder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Create a new view intialize its fields
			row = inflater.inflate(itemResource, parent, false);
			rowViewBinder = listItemViewBindFactory.createBinder(row);
			rowViewBinders.add(rowViewBinder);
			row.setTag(rowViewBinder);
		}
		else
		{
			row = convertView;
			rowViewBinder = (RowViewBinder) row.getTag();
			// Releases whatever the recycled row showed before it is bound to the item at the new
			// position.
			rowViewBinder.unBind();
		}
		rowViewBinder.bindViewTo(getContext(), blackboard, row, getItem(position));
		return row;
	}

	/**
	 * Removes listeners.
	 */
	public void removeListeners()
	{
		for (RowViewBinder rowViewBinder : rowViewBinders)
		{
			rowViewBinder.unBind();
		}
	}
}
