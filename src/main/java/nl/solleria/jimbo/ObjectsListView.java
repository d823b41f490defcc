/*
 * List view that shows objects through a BaseListAdapter2 and tells registered listeners which
 * object was clicked. setBaseListAdapter has to run before setObjects, because setObjects hands
 * the objects to that adapter and then installs the click handler.
 */
package nl.solleria.jimbo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ObjectsListView<ListType> extends ListView
{
	public ObjectsListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ObjectsListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ObjectsListView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
	}

	protected BaseListAdapter2 listAdapter;

	protected List<ObjectSelectedListener> objectSelectedListeners = new ArrayList<>();

	public void setBaseListAdapter(BaseListAdapter2 baseListAdapter)
	{
		this.setAdapter(baseListAdapter);
		this.listAdapter = baseListAdapter;
	}

	public void setObjects(List<ListType> objects)
	{
		listAdapter.setObjects(objects);

		// Installed again on every call, replacing the previous handler; the clicked item is read
		// from the adapter by its position.
		setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListType object = (ListType) listAdapter.getItem(position);

				notifyListeners(object);
			}
		});
	}

	public void addObjectSelectedListener(ObjectSelectedListener listener)
	{
		objectSelectedListeners.add(listener);
	}

	public void removeObjectSelectedListener(ObjectSelectedListener listener)
	{
		objectSelectedListeners.remove(listener);
	}

	protected void notifyListeners(ListType object)
	{
		// Listeners are called in the order they were added, each with the same object.
		for (ObjectSelectedListener listener : objectSelectedListeners)
		{
			listener.onObjectSelected(object);
		}
	}

	/**
	 * The listener list uses this as a raw type, so no type check ties a listener to this view's
	 * element type.
	 */
	public interface ObjectSelectedListener<ListType>
	{
		void onObjectSelected(ListType selectedObject);
	}

}
