/*
 * Base for list adapters that keep their backing list for position lookups and load each row's
 * thumbnail from a URL with Picasso. A fixed drawable is shown until the image arrives.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.solleria.jimbo.objects.Imagable;

public abstract class BaseListAdapter<ListType> extends ArrayAdapter<ListType>
{
	private List<ListType> items;

	private int defaultImageResource;

	public BaseListAdapter(Context context, int textViewResourceId, List<ListType> items, int defaultImageResource)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		this.defaultImageResource = defaultImageResource;
	}

	protected ListType getResult(int position)
	{
		// Reads the list passed to the constructor, the same one handed to the ArrayAdapter.
		return items.get(position);
	}

	protected void setImageThumbNail(ImageView imageView, Imagable imagable)
	{
		String imageUrl = imagable.getThumbNailImageUrl();
		Picasso.with(getContext()).load(imageUrl).placeholder(defaultImageResource).into(imageView);
	}
}
