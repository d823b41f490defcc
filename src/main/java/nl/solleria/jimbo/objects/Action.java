/*
 * Models an action read from JSON: fromJson walks one object, filling id, name, description,
 * discount, images and a spot link, and skips any other key. Through JsonListSerializer the same
 * instance can also read a whole array by calling fromJson once per element. The image list
 * supplies the thumbnail, and the spot link's rel decides whether the action points to an event or
 * a spot.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * POJO class corresponding to the response json returned from an action
 */
public class Action extends JsonListSerializer<Action> implements JsonSerializable<Action> {

    private Integer id;
    private String discount;
    private String description;
    private String name;
    private List<Image> images;
    private Link spotUrl;

    public Integer getId(){
        return id;
    }

    public void setId(Integer value) {
        id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Link getSpotUrl() {
        return spotUrl;
    }

    public void setSpotUrl(Link spotUrl) {
        this.spotUrl = spotUrl;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    /**
     * Takes the thumbnail of the first image only, and returns null when images is null or empty.
     */
    public String getThumbNailImageUrl() {
        return (images != null && images.size() > 0) ? images.get(0).getThumbnail_url() : null;
    }

    /**
     * Requires a parsed spotLink with a non-null rel, because the comparison is called on both; a
     * rel of "event" gives true.
     */
    public boolean hasEventLink() {
        return spotUrl.getRel().equals("event");
    }

    public boolean hasSpotLink() {
        return spotUrl.getRel().equals("spot");
    }

    /**
     * Returns a new Action and leaves this instance untouched, so any Action, even an empty one,
     * can serve as the parser.
     */
    @Override
    public Action fromJson(JsonReader jr) throws IOException {
        Action action  = new Action();
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch(name) {
                case "name":
                    action.name = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "description":
                    action.description = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "spotLink":
                    action.setSpotUrl(new Link().fromJson(jr));
                    break;
                case "images":
                    action.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
                    break;
                case "discount":
                    action.discount = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "id":
                    // A JSON null here throws, unlike the string fields above, which accept null.
                    action.id = jr.nextInt();
                    break;
                default:
                    jr.skipValue();
            }
        }
        jr.endObject();
        return action;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        throw new RuntimeException("Not implemented yet");
    }

}
