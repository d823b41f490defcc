/*
 * Holds a full image URL and a thumbnail URL and maps them to and from JSON under the keys
 * imageUrl and thumbnailUrl. Static helpers pull either URL from the first image of a list.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * POJO class corresponding to the response json returned from an image
 */
public class Image extends JsonListSerializer<Image> implements JsonListSerializable<Image>,Imagable {

    private String image_url;
    private String thumbnail_url;

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String imageUrl) {
        this.image_url = imageUrl;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnailUrl) {
        this.thumbnail_url = thumbnailUrl;
    }

    /**
     * Satisfies Imagable and returns the same value as getThumbnail_url.
     */
    public String getThumbNailImageUrl() {
        return thumbnail_url;
    }

    /**
     * Looks only at the first image: for [{thumbnailUrl: null}, {thumbnailUrl: "b"}] the result is
     * null, not "b". A null or empty list also gives null.
     */
    public static String getThumbnailUrl(final List<Image> images) {
        return (images != null && images.size() > 0 && images.get(0).thumbnail_url != null) ? images.get(0).thumbnail_url : null;
    }

    public static String getImageUrl(final List<Image> images) {
        return (images != null && images.size() > 0 && images.get(0).image_url != null) ? images.get(0).image_url : null;
    }

    /**
     * Returns a new Image built from one object; the JSON keys are camel case while the fields use
     * underscores.
     */
    @Override
    public Image fromJson(JsonReader jr) throws IOException {
        Image image = new Image();
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch (name) {
            case "imageUrl":
                image.setImage_url(JsonParseUtils.jrNextStringOrNull(jr));
                break;
            case "thumbnailUrl":
                image.setThumbnail_url(JsonParseUtils.jrNextStringOrNull(jr));
                break;
            default:
                jr.skipValue();
            }
        }
        jr.endObject();
        return image;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        // Writes the same two keys fromJson reads, so an Image round-trips through JSON.
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "imageUrl", image_url);
        JsonParseUtils.jwValueOrNull(jw, "thumbnailUrl", thumbnail_url);
        jw.endObject();

    }

}
