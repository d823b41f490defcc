/*
 * Holds a tree of Category objects read from JSON, together with site, name and id, and answers
 * lookups over that tree. Setting the root categories rebuilds a map from each "roles" filter
 * value to its category, which getCategoryForSpot uses to pick a category from a spot's role
 * classes. Icons for all categories can be fetched with Picasso on a background task and kept in
 * two maps keyed by category id. The id-based getters only read those maps and return null until
 * loading has filled them.
 */
package nl.solleria.jimbo.general.categorisation;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.objects.Role;
import nl.solleria.jimbo.objects.Spot;

public class Categorisation {

	protected static final String TAG = "categorisation";

	protected String id = null;
	protected String site = null;
	protected String name = null;
	protected Category rootCategories[] = null;
	/**
	 * Null until setRootCategories runs, and getCategoryForSpot dereferences it.
	 */
	protected HashMap<String, Category> roleMapping;
	/**
	 * Filled from the background task in preloadIcons and read by getMapIconForCategoryId and
	 * getIconForCategoryId.
	 */
	protected HashMap<String, Bitmap> mapIconCache = new HashMap<String, Bitmap>();
	protected HashMap<String, Bitmap> iconCache = new HashMap<String, Bitmap>();

	public Category[] getRootCategories() {
		return rootCategories;
	}

	/**
	 * The map is rebuilt from scratch, so mappings from an earlier tree are dropped. A null array
	 * throws NullPointerException in fillRoleMapping.
	 */
	public void setRootCategories(Category[] rootCategories) {
		this.rootCategories = rootCategories;
		roleMapping = new HashMap<String, Category>();
		fillRoleMapping(rootCategories);
	}

	/**
	 * Children are visited before a category's own filters, so when a role value repeats, the
	 * parent's put runs later and wins. Among siblings, the later one wins. For example, child and
	 * parent both holding role "x" leaves x mapped to the parent.
	 */
	protected void fillRoleMapping(Category[] categories) {
		for (Category category : categories) {
			if (category.categories != null) {
				fillRoleMapping(category.categories);
			}
			if (category.filters != null) {
				for (CategoryFilter filter : category.filters) {
					if ("roles".equals(filter.getName())) {
						roleMapping.put(filter.value, category);
					}
				}
			}
		}
	}

	public void setRootCategories(List<Category> list) {
		setRootCategories(list.toArray(new Category[list.size()]));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null site, name or id fails its peek check and is skipped, leaving the field null. Unknown
	 * keys are skipped too.
	 */
	public static Categorisation fromJson(JsonReader jr) throws IOException {
		Categorisation categorisation = new Categorisation();
		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			if (name.equals("site") && jr.peek() != JsonToken.NULL) {
				categorisation.setSite(jr.nextString());
			} else if (name.equals("name") && jr.peek() != JsonToken.NULL) {
				categorisation.setName(jr.nextString());
			} else if (name.equals("id") && jr.peek() != JsonToken.NULL) {
				categorisation.setId(jr.nextString());
			} else if (name.equals("rootCategories")) {
				// The new Category only serves as the receiver for the list reader.
				categorisation.setRootCategories(new Category().listFromJson(jr));
			} else {
				jr.skipValue();
			}
		}
		jr.endObject();
		return categorisation;
	}

	/**
	 * Unset site, name and id are written as JSON null, and rootCategories is always written as an
	 * array, empty when there are none.
	 */
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();

		jw.name("site");
		if (site != null) {
			jw.value(site);
		} else {
			jw.nullValue();
		}

		jw.name("name");
		if (name != null) {
			jw.value(name);
		} else {
			jw.nullValue();
		}

		jw.name("id");
		if (id != null) {
			jw.value(id);
		} else {
			jw.nullValue();
		}

		jw.name("rootCategories");
		jw.beginArray();
		if (rootCategories != null) {
			for (Category category : rootCategories) {
				category.toJson(jw);
			}
		}
		jw.endArray();

		jw.endObject();
	}

	public boolean contains(Category category) {
		return Category.contains(rootCategories, category);
	}

	/**
	 * Returns the category of the first role, in the spot's order, whose class has a mapping, or
	 * null when none matches. setRootCategories must have run first.
	 */
	public Category getCategoryForSpot(Spot spot) {
		Category category = null;
		for (Role role : spot.getRoles()) {
			if (roleMapping.get(role.getClazz()) != null) {
				category = roleMapping.get(role.getClazz());
				break;
			}
		}
		return category;
	}

	public Category find(String categoryId) {
		return Category.find(rootCategories, categoryId);
	}

	/**
	 * Picasso's get() blocks and must not run on the main thread, which is why preloadIcons calls
	 * it from a background task. A cache miss downloads the icon and stores it under the category
	 * id.
	 */
	protected Bitmap getIconForCategory(Context context, Category category) throws IOException {
		Bitmap icon = iconCache.get(category.getId());
		if(icon==null) {
			Log.d(TAG, "Loading category icon "+category.getIconImageUrl());
			icon = Picasso.with(context).load(category.getIconImageUrl()).get();
			iconCache.put(category.getId(), icon);
		}
		return icon;
	}

	protected Bitmap getMapIconForCategory(Context context, Category category) throws IOException {
		Bitmap icon = mapIconCache.get(category.getId());
		if(icon==null) {
			Log.d(TAG, "Loading category map icon "+category.getMapIconImageUrl());
			icon = Picasso.with(context).load(category.getMapIconImageUrl()).get();
			mapIconCache.put(category.getId(), icon);
		}
		return icon;
	}

	public Bitmap getMapIconForCategoryId(String categoryId) {
		return mapIconCache.get(categoryId);
	}

	public Bitmap getIconForCategoryId(String categoryId) {
		return iconCache.get(categoryId);
	}

	/**
	 * An IOException only skips the rest of this category's icon pair; its subcategories are still
	 * walked.
	 */
	protected void preloadIcons(Context context, Category category) {
		try {
			getIconForCategory(context, category);
			getMapIconForCategory(context, category);
		} catch (IOException io) {
			Log.e(TAG, "Exception preloading categorisation icons", io);
		}
		if (category.getCategories() != null) {
			for (Category sub : category.getCategories()) {
				preloadIcons(context, sub);
			}
		}
	}

	/**
	 * rootCategories must be set before this runs, since a null array throws inside the task.
	 */
	public void preloadIcons(final Context context) {
		new AsyncTask<Void,Void,Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				for (Category category : rootCategories) {
					preloadIcons(context,category);
				}
				return null;
			}

		}.execute();
	}

}
