/*
 * Node of a category tree read from and written to JSON, holding a description, filters, icon
 * lists, child categories and a link to its parent. fromJson sets each child's parent, which lets
 * the icon URL lookups fall back up the chain to the nearest ancestor with an icon. The static
 * contains and find methods search an array of categories depth-first, and equality is by id
 * alone.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.Image;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Category extends JsonListSerializer<Category> implements JsonSerializable<Category> {
	protected LocalizedString description;
	protected Category categories[];
	protected String id;
	protected CategoryFilter filters[];
	/**
	 * Set only through fromJson or setParent; setCategories does not set it, so a hand-built tree
	 * gets no icon fallback unless parents are also set.
	 */
	protected Category parent;
	protected List<Image> icons;
	protected List<Image> mapIcons;

	public Category() {

	}

	public Category(String id) {
		this.id = id;
	}

	public LocalizedString getDescription() {
		return description;
	}

	public void setDescription(LocalizedString description) {
		this.description = description;
	}

	public Category[] getCategories() {
		return categories;
	}

	public void setCategories(Category[] categories) {
		this.categories = categories;
	}
	
	public void setCategories(List<Category> list) {
		setCategories(list.toArray(new Category[list.size()]));
	}

	public CategoryFilter[] getFilters() {
		return filters;
	}

	public void setFilters(CategoryFilter[] filters) {
		this.filters = filters;
	}
	
	public void setFilters(List<CategoryFilter> list) {
		setFilters(list.toArray(new CategoryFilter[list.size()]));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setParent(Category parent) {
		this.parent = parent;
	}

	public void setIcons(List<Image> icons) {
		this.icons = icons;
	}

	public List<Image> getIcon() {
		return icons;
	}

	public void setMapIcons(List<Image> mapIcons) {
		this.mapIcons = mapIcons;
	}

	public List<Image> getMapIcons() {
		return mapIcons;
	}

	// Walks up the parent chain until a category with an icon is found
	public String getIconImageUrl() {
		// Only the first image of each list is used, and the result is null when no category in
		// the chain has one.
		Category category = this;
		String imageUrl = null;
		while (category != null && imageUrl == null) {
			if (category.icons != null && category.icons.size() > 0) {
				imageUrl = category.icons.get(0).getImage_url();
			}
			category = category.parent;
		}
		return imageUrl;
	}

	/**
	 * Same walk as getIconImageUrl but over mapIcons, so a category without a map icon uses its
	 * nearest ancestor's.
	 */
	public String getMapIconImageUrl() {
		Category category = this;
		String imageUrl = null;
		while (category != null && imageUrl == null) {
			if (category.mapIcons != null && category.mapIcons.size() > 0) {
				imageUrl = category.mapIcons.get(0).getImage_url();
			}
			category = category.parent;
		}
		return imageUrl;
	}

	/**
	 * Compares by id only; a category with a null id equals none. hashCode is not overridden, so
	 * hash-based collections do not see equal ids as duplicates.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Category && this.id != null && this.id.equals(((Category) o).id));
	}

	public Category getParent() {
		return parent;
	}

	@Override
	public Category fromJson(JsonReader jr) throws IOException {
		// Builds and returns a new Category rather than filling this one, so the receiver only
		// selects the method.
		Category category = new Category();
		jr.beginObject();
		while (jr.hasNext()) {
			switch (jr.nextName()) {
			case "verbose_name":
				category.description = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
				break;
			case "filters":
				category.setFilters(CategoryFilter.listFromJson(jr));
				break;
			case "id":
				category.id = JsonParseUtils.jrNextStringOrNull(jr);
				break;
			case "icon":
				category.icons = JsonParseUtils.jrNextListOrNull(jr, Image.class);
				break;
			case "mapIcon":
				category.mapIcons = JsonParseUtils.jrNextListOrNull(jr, Image.class);
				break;
			case "categories":
				List<Category> categories = listFromJson(jr);
				for (Category cat : categories) {
					// Parents point to the newly built category, not to the receiver of this call.
					cat.setParent(category);
				}
				category.categories = categories.toArray(new Category[categories.size()]);
				break;
			default:
				jr.skipValue();
				break;
			}
		}
		jr.endObject();
		return category;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		jw.beginObject();
		JsonParseUtils.jwValueOrNull(jw, "id", id);
		JsonParseUtils.jwValueOrNull(jw, "verbose_name", description);
		JsonParseUtils.jwValueOrNull(jw, "icon", icons);
		JsonParseUtils.jwValueOrNull(jw, "mapIcon", mapIcons);
		List<Category> categories = new ArrayList<>();
		if (this.categories != null) {
			for (Category category : this.categories) {
				categories.add(category);
			}
		}
		JsonParseUtils.jwValueOrNull(jw, "categories", categories);
		jw.name("filters");
		jw.beginArray();
		if (filters != null) {
			for (CategoryFilter filter : filters) {
				filter.toJson(jw);
			}
		}
		jw.endArray();
		jw.endObject();
	}

	/**
	 * Checks each category and then its subtree before moving to the next sibling. Matching uses
	 * equals, so a null id on either side never matches. A null array gives false.
	 */
	public static boolean contains(Category categories[], Category category) {
		boolean result = false;
		if (categories == null) {
			return result;
		}
		for (Category search : categories) {
			if (search.equals(category) || contains(search.categories, category)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Depth-first, and the first match wins. A null categoryId finds nothing.
	 */
	public static Category find(Category categories[], String categoryId) {
		Category foundCategory = null;
		if (categories == null) {
			return foundCategory;
		}
		for (Category category : categories) {
			if (category.id != null && category.id.equals(categoryId)) {
				foundCategory = category;
				break;
			}
			// foundCategory is overwritten by each subtree's result, and the loop stops at the
			// first non-null one.
			foundCategory = find(category.categories, categoryId);
			if (foundCategory != null) {
				break;
			}
		}
		return foundCategory;
	}

	/**
	 * Returns the inner categories below this one plus every leaf, in depth-first order; this one
	 * is included only when it is a leaf. For example, A with children B (children C, D) and E
	 * gives B, C, D, E.
	 */
	public List<Category> getAllSubCategories() {
		List<Category> subCategories = new ArrayList<>();
		if (categories != null && categories.length > 0) {
			for (Category category : categories) {
				// A leaf child returns itself, so only an inner child is added here.
				if (category.categories != null && category.categories.length > 0) {
					subCategories.add(category);
				}
				subCategories.addAll(category.getAllSubCategories());
			}
		} else {
			subCategories.add(this);
		}
		return subCategories;
	}
}
