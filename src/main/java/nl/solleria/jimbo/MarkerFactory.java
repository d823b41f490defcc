/*
 * Builds marker and icon bitmaps from the asset folder, from files on external storage, or from
 * remote URLs through Picasso. Decoded asset and thumbnail bitmaps are kept in two static maps
 * that only ever grow, so repeated requests for the same name and size reuse one Bitmap for the
 * life of the process. Failures are handled differently: markers fall back to the default
 * drawable, thumbnails to the default or null, and role icons to null.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import nl.solleria.common.R;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.general.categorisation.CategoryFilter;
import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.Spot;

public class MarkerFactory
{
	private static final String TAG = "jimbo.MarkerFactory";

	/**
	 * Shared by getMarker, which keys by name plus size, and getIconForRole, which keys by the
	 * role slug alone.
	 */
	private static HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	private static HashMap<String, Bitmap> thumbnailBitmaps = new HashMap<String, Bitmap>();

	public static final int DEFAULT_WIDTH = 64;

	public static final int DEFAULT_HEIGHT = 74;

	public static Bitmap getMarkerForCategory(final Resources resources, final String name)
	{
		return getMarkerForCategory(resources, name, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public static Bitmap getMarkerForCategory(final Resources resources, final String name, final int width, final int height)
	{
		return getMarkerForCategory(resources, name, width, height, "icon");
	}

	public static Bitmap getMarkerForCategory(final Resources resources, final String name, final int width,
			final int height, final String dir)
	{
		return getMarker(resources, name, width, height, dir);
	}

	public static Bitmap getMarker(final Resources resources, final String name, final int width, final int height,
			String dir)
	{
		Bitmap bitmap;
		// For example, name "park" at 64 by 74 gives the key "park6474".
		String key = name + width + height;
		if (bitmaps.containsKey(key))
		{
			bitmap = bitmaps.get(key);
		}
		else
		{
			try
			{
				// Gets the desired image from the asset folder.
				InputStream in = resources.getAssets().open(dir + "/" + name + ".png");
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				// Resizes the image
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				bitmaps.put(key, bitmap);
			}
			catch (Exception e)
			{
				Log.d("jimbo.marker", "can't create icon, using default. name=" + name);
				// The default marker is not cached, so a missing asset is retried and the default
				// decoded again on every call.
				bitmap = getDefaultMarker(resources, width, height);
			}
		}

		return bitmap;
	}

	private static Bitmap getDefaultMarker(final Resources resources, final int width, final int height)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.marker_default);
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
		return bitmap;
	}

	public static Bitmap getThumbnailMarker(final Resources resources, final String fileName)
	{
		Bitmap bitmap;
		String key = fileName;
		if (thumbnailBitmaps.containsKey(key))
		{
			bitmap = thumbnailBitmaps.get(key);
		}
		else
		{
			try
			{
				// Gets the desired image from the external storage.
				File file = new File(Environment.getExternalStorageDirectory(), fileName);
				FileInputStream fileInputStream = new FileInputStream(file);

				// The first pass reads only the bounds, without allocating pixels. That consumes
				// the stream, which is why the file is opened a second time below.
				BitmapFactory.Options options = getImageWidthAndHeight(fileInputStream);
				fileInputStream.close();
				// A bound of -1 means the file could not be decoded as an image; the method then
				// returns null and caches nothing.
				if (options.outWidth != -1 && options.outHeight != -1)
				{
					int maxSide = DEFAULT_HEIGHT;

					int originalSize = isVerticalImage(options) ? options.outHeight : options.outWidth;

					// Uses whole-number division of the longer side by 74. An image 200 wide and
					// 300 high gives 300 / 74 = 4, so ratio is 4.0; a longer side of 74 or less
					// keeps 1.0.
					double ratio = (originalSize > maxSide) ? (originalSize / maxSide) : 1.0;

					fileInputStream = new FileInputStream(file);
					bitmap = readScaledBitmap(fileInputStream, ratio);
					fileInputStream.close();
					thumbnailBitmaps.put(key, bitmap);
				}
				else
				{
					bitmap = null;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "error downloading image thumbnail from external storage. Filename=" + fileName + " Message: "
						+ e.getMessage());
				bitmap = getDefaultMarker(resources, DEFAULT_WIDTH, DEFAULT_HEIGHT);
			}
		}

		return bitmap;
	}

	private static Bitmap readScaledBitmap(InputStream is, double ratio)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder treats inSampleSize as a power of two, rounding other values down. So 4
		// keeps every fourth pixel on each axis, giving 50 by 75 in the example above, and 3 would
		// act as 2.
		options.inSampleSize = (int) ratio;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap result = BitmapFactory.decodeStream(is, null, options);
		return result;
	}

	private static boolean isVerticalImage(BitmapFactory.Options options)
	{
		return options.outHeight > options.outWidth;
	}

	private static BitmapFactory.Options getImageWidthAndHeight(InputStream fileInputStream) throws IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(fileInputStream, null, options);
		return options;
	}

	/**
	 * @param slug
	 *            name of the role.
	 */
	public static Bitmap getIconForRole(String slug, Context context)
	{
		Bitmap bitmap = null;
		Resources resources = context.getResources();

		// Converts the icon size from dp to px.
		float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43, resources.getDisplayMetrics());
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics());

		// The cache key ignores size, so the first pixel size computed for a slug is the one
		// returned afterwards.
		if (bitmaps.containsKey(slug))
		{
			bitmap = bitmaps.get(slug);
		}
		else
		{
			try
			{
				// Gets the desired image from the asset folder.
				InputStream in = context.getResources().getAssets().open("map_icons/" + slug + ".png");
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

				// Resizes the image
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);

				bitmaps.put(slug, bitmap);
			}
			catch (Exception e)
			{
				// On failure bitmap stays null and nothing is cached.
				Log.d(TAG, "can't create icon for role: " + slug);
			}
		}

		return bitmap;
	}

	public static Bitmap getIconForSpot(Spot spot, Context context)
	{
		// Returns the icon of the first role whose asset loads, or null when there are no roles or
		// none of them load.
		if (spot.getRoles() != null)
		{
			for (Role role : spot.getRoles())
			{
				Bitmap iconForRole = getIconForRole(role.getClazz(), context);

				if (iconForRole != null)
				{
					return iconForRole;
				}
			}
		}

		return null;
	}

	public static boolean markerExists(final Resources resources, final String dir, final String markerName)
	{
		try
		{
			// Matches the exact file name with .png appended; a directory that cannot be listed
			// counts as no marker.
			return Arrays.asList(resources.getAssets().list(dir)).contains(markerName + ".png");
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static void loadIconForCategory(Category category, ImageView imageView, Context context,
			Transformation transformation)
	{
		if (category != null)
		{
			// A remote map icon URL takes precedence over role filters, and Picasso applies the
			// optional transformation before display.
			if (category.getMapIconImageUrl() != null)
			{
				RequestCreator requestCreator = Picasso.with(context).load(category.getMapIconImageUrl());
				if (transformation != null)
				{
					requestCreator = requestCreator.transform(transformation);
				}
				requestCreator.into(imageView);
			}
			else if (category.getFilters() != null)
			{
				for (CategoryFilter categoryFilter : category.getFilters())
				{
					// Every filter named "roles" is tried in turn, so when several yield icons the
					// last one found stays on the view. When none do, the view keeps its previous
					// image.
					if ("roles".equals(categoryFilter.getName()))
					{
						Bitmap roleIcon = getIconForRole(categoryFilter.getValue(), context);

						if (roleIcon != null)
						{
							imageView.setImageBitmap(roleIcon);
						}
					}
				}
			}
		}
	}

	public static void loadIconForCategory(Category category, ImageView imageView, Context context)
	{
		loadIconForCategory(category, imageView, context, null);
	}

	public static void loadIconForSpot(Spot spot, ImageView imageView, Context context)
	{
		Bitmap spotIcon = MarkerFactory.getIconForSpot(spot, context);

		// spotIcon is null when no role icon loads, and it is set on the view anyway.
		imageView.setImageBitmap(spotIcon);
	}
}
