/*
 * Holds the data of one spot, read by streaming a JSON object through fromJson. fromJson walks the
 * object's members and passes each known key to a matching parser, mostly the null-tolerant
 * helpers in JsonParseUtils. Unknown keys are skipped, so extra members in the JSON are tolerated.
 * The getters then derive display values from that state: the first image's URLs, the first
 * subcategory, and the text that LocalizedString picks for names and descriptions.
 */
package nl.solleria.jimbo.objects;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.MarkerFactory;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Spot extends JsonListSerializer<Spot> implements Imagable, Describable, JsonSerializable<Spot> {

	private LocalizedString localizedNames;

	private LocalizedString localizedDescriptions;

	private List<Image> images;

	private Address address;

	private Location location;

    private ContactInfo contactInfo;

	private List<String> subCategories;

	private List<Role> roles;

	private List<RelatedObject> relatedObjects; //relations of this spot with other objects

	/**
	 * USO id of this spot.
	 */
	private String usoId;

	/**
	 * Additional data for this spot, per site a map of names to values.
	 */
	private HashMap<String, HashMap<String, String>> additionalData;

	/**
	 * SpotResult and the response handlers create an empty Spot with this constructor only to call
	 * fromJson on it.
	 */
	public Spot() {
	}

	public void setUsoId(String usoId) {
		this.usoId = usoId;
	}

	@Override
	public String getUsoId() {
		return this.usoId;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    @Override
    public ContactInfo getContactInfo() {
        return this.contactInfo;
    }

	@Override
	public String getName() {
		// Null when the parsed JSON had no "name" or had it as null.
		return localizedNames != null ? localizedNames.getLocalizedValue() : null;
	}

	public void setSubCategories(List<String> subCategories) {
		this.subCategories = subCategories;
	}

	public List<String> getSubCategories() {
		return this.subCategories;
	}

	/**
	 * Returns the first subcategory, or an empty string rather than null when the list is null or
	 * empty, unlike the image URL getters below, which return null.
	 */
	public String getSubCategory() {
		if (this.subCategories != null && this.subCategories.size() > 0) {
			return this.subCategories.get(0);
		} else {
			return "";
		}
	}


	@Override
	public String getDescription() {
		// Null when the description was absent or null in the JSON.
		return this.localizedDescriptions != null ? this.localizedDescriptions.getLocalizedValue() : null;
	}

	@Override
	public String getThumbNailImageUrl() {
		// Only the first image counts: with two images, the second one's thumbnail is never
		// returned. The list is null when the JSON had no images member or had it as null.
		if (this.images != null && images.size() > 0) {
			return images.get(0).getThumbnail_url();
		} else {
			return null;
		}
	}

	public String getImageUrl() {
		// Follows the same first-image rule as the thumbnail getter, but returns the full image
		// URL.
		if (this.images != null && images.size() > 0) {
			return images.get(0).getImage_url();
		} else {
			return null;
		}
	}

	/**
	 * The width and height are not passed on; the bitmap is whatever MarkerFactory.getIconForSpot
	 * builds for this spot.
	 */
	public Bitmap getPreview(Context context, int width, int height) {
		return MarkerFactory.getIconForSpot(this, context);
	}

	public Bitmap getPreview(Context context) {return getPreview(context, 0, 0);}


	/**
	 * Expects an object of objects with string values, e.g. {"siteA":{"k":"v"}} becomes
	 * {siteA={k=v}}. Each call replaces the whole map. A repeated site or name keeps its last
	 * value, because HashMap.put overwrites. An inner value that is an object, array, boolean or
	 * null makes nextString throw.
	 */
	public void additionalDataFromJson(JsonReader jr) throws IOException {
		this.additionalData = new HashMap<String, HashMap<String, String>>();
		jr.beginObject();
		while ( jr.hasNext() ) {
			String site = jr.nextName();

			HashMap<String, String> siteValues = new HashMap<String, String>();
			jr.beginObject();
			while ( jr.hasNext() ) {
				String name = jr.nextName();
				String value = jr.nextString();
				siteValues.put(name, value);
			}
			jr.endObject();
			this.additionalData.put(site, siteValues);
		}
		jr.endObject();
	}

	@Override
	public Spot fromJson(JsonReader jr) throws IOException {
		Spot spot = new Spot();

		jr.beginObject();
		while (jr.hasNext()) {
			String name = jr.nextName();
			switch (name) {
				case "name":
					spot.localizedNames = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
					break;

				case "description":
					spot.localizedDescriptions = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
					break;

				case "images":
					spot.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
					break;

				case "address":
					spot.address = Address.fromJson(jr);
					break;

				case "location":
					spot.location = JsonParseUtils.jrNextValueOrNull(jr, Location.class);
					break;

                case "contactInfo":
                    spot.setContactInfo(ContactInfo.fromJson(jr));
                    break;

				case "subcategories":
					// processStringArray calls beginArray directly, so this member must be an
					// array of strings.
					spot.setSubCategories(JsonParseUtils.processStringArray(jr));
					break;

				case "usoId":
					// Gson's nextString also returns a numeric id as its text.
					spot.setUsoId(jr.nextString());
					break;

				case "roles":
					spot.roles = JsonParseUtils.jrNextListOrNull(jr, Role.class);
					break;

				case "additionalData":
					// Runs on the new spot, not on this, so the map ends up on the returned
					// object.
					spot.additionalDataFromJson(jr);
					break;

				default:
					// skipValue consumes the whole value, however deeply nested, which keeps the
					// reader on the next member name.
					jr.skipValue();
					break;
			}
		}
		jr.endObject();

		return spot;
	}

	@Override
	public void toJson(JsonWriter jw) throws IOException {
		throw new RuntimeException("Not implemented yet");
	}


	/**
	 * {@link #localizedNames}
	 */
	public LocalizedString getLocalizedNames() {
		return localizedNames;
	}

	/**
	 * {@see #localizedNames}
	 */
	public void setLocalizedNames(LocalizedString localizedNames) {
		this.localizedNames = localizedNames;
	}

	/**
	 * {@see #localizedDescriptions}
	 */
	public LocalizedString getLocalizedDescriptions() {
		return localizedDescriptions;
	}

	/**
	 * {@see #localizedDescriptions}
	 */
	public void setLocalizedDescriptions(LocalizedString localizedDescriptions) {
		this.localizedDescriptions = localizedDescriptions;
	}

	/**
	 * {@see #images}
	 */
	public List<Image> getImages() {
		return images;
	}

	/**
	 * @param images the images {@see #images}
	 */
	public void setImages(List<Image> images) {
		this.images = images;
	}

	/**
	 * @return {@see #roles}
	 */
	public List<Role> getRoles() {
		return roles;
	}

	/**
	 * @param roles {@see #roles}
	 */
	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	/**
	 * Returns the additional data of this spot, per site.
	 */
	public HashMap<String, HashMap<String, String>> getAdditionalData() {
		return this.additionalData;
	}

	/**
	 * Sets the additional data of this spot, per site.
	 */
	public void setAdditionalData(HashMap<String, HashMap<String, String>> additionalData) {
		this.additionalData = additionalData;
	}

	/**
	 * Set the {@link #relatedObjects}
	 */
	public void setRelatedObjects(List<RelatedObject> relatedObjects) {this.relatedObjects = relatedObjects;}

	/**
	 * Returns the {@link #relatedObjects}
	 */
	public List<RelatedObject> getRelatedObjects() {return this.relatedObjects;}
}
