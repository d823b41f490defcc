/*
 * Base for spot result adapters that keeps its result list for position lookups. It fills a row's
 * thumbnail from the spot's image URL with Picasso, or with a default picture when there is no
 * URL.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

public abstract class SpotBaseAdapter extends ArrayAdapter<SpotResult>
{
	private ArrayList<SpotResult> items;

	private Bitmap defaultImage;

	public SpotBaseAdapter(Context context, int textViewResourceId, ArrayList<SpotResult> items, int defaultImageResource)
	{
		super(context, textViewResourceId, items);
		this.items = items;
		// Decoded once here and shared by every row whose spot has no image URL.
		defaultImage = BitmapFactory.decodeResource(this.getContext().getResources(), defaultImageResource);
	}

	protected SpotResult getSpotResult(int position)
	{
		// Reads the list passed to the constructor, the same one the ArrayAdapter holds.
		return items.get(position);
	}

	protected void setImageThumbNail(ImageView spotThumbnailImageView, Spot spot)
	{
		String imageUrl = spot.getThumbNailImageUrl();
		if (imageUrl != null)
		{
			Picasso.with(this.getContext()).load(imageUrl).into(spotThumbnailImageView);
		}
		else
		{
			spotThumbnailImageView.setImageBitmap(defaultImage);
		}
	}
}
