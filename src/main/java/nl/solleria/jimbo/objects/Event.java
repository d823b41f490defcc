/*
 * Models an event read from JSON: fromJson walks one object and fills the names and descriptions
 * as localized strings, along with the spot, images, subcategories, usoId, contact info, event
 * time and link, skipping other keys. Getters pick the current locale's text from the localized
 * strings and the URLs of the first image. Through Describable and Imagable the event can be shown
 * by code that knows only those interfaces.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * POJO class corresponding to the response json returned from an event
 */
public class Event implements JsonSerializable<Event>, Describable, Imagable {

    private String usoId;
    private Link link;
    private Spot spot;
    private EventTime eventTime;
    /**
     * Both fields start as empty LocalizedString objects, so an Event built without JSON, or
     * parsed from JSON that lacks these keys, still answers getName and getDescription without
     * hitting a null.
     */
    private LocalizedString localizedNames        = new LocalizedString();
    private LocalizedString localizedDescriptions = new LocalizedString();
    private List<String> subCategories;
    private List<Image> images;
    private ContactInfo contactInfo;

    public void setUsoId(String usoId) {
        this.usoId = usoId;
    }

    public String getUsoId() {
        return usoId;
    }

    public void setLink(Link link) {
        this.link = link;
    }
    public Link getLink() {
        return link;
    }

    public Spot getSpot(){
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public String getName() {
        // Returns the value for the current locale as chosen by LocalizedString; null when the JSON
        // name was null.
        return localizedNames != null ? localizedNames.getLocalizedValue() : null;
    }

    public LocalizedString getLocalizedNames() {
        return localizedNames;
    }

    /**
     * Mirrors getName: the result is null only when a JSON null description replaced the default
     * object.
     */
    public String getDescription(){
        return localizedDescriptions != null ? localizedDescriptions.getLocalizedValue() : null;
    }

    public void setEventTime(EventTime eventTime) {
        this.eventTime = eventTime;
    }

    public EventTime getEventTime() {
        return eventTime;
    }

    public void setLocalizedNames(LocalizedString localizedNames) {
        this.localizedNames = localizedNames;
    }

    public LocalizedString getLocalizedDescriptions() {
        return localizedDescriptions;
    }

    public void setLocalizedDescriptions(LocalizedString localizedDescriptions) {
        this.localizedDescriptions = localizedDescriptions;
    }

    public void setSubCategories(List<String> subCategories) {
        this.subCategories = subCategories;
    }

    public List<String> getSubCategories() {
        return subCategories;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Image> getImages() {
        return this.images;
    }

    /**
     * Only the first image is consulted; a null or empty list gives null.
     */
    public String getThumbNailImageUrl() {
        return (images != null && images.size() > 0) ? images.get(0).getThumbnail_url() : null;
    }

    /**
     * Follows the same rule as the thumbnail: first image only, and null for a missing or empty
     * list.
     */
    public String getImageUrl() {
        return (images != null && images.size() > 0) ? images.get(0).getImage_url() : null;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

    /*
    Json POJO mappers
     */
    public Event fromJson(JsonReader jr) throws IOException {
        // Returns a new Event and leaves this one untouched, so any Event can act as the parser.
        jr.beginObject();
        Event event = new Event();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch(name) {
            case "name":
                // A JSON null replaces the default with null, which getName reads as no name.
                event.localizedNames = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                break;
            case "description":
                event.localizedDescriptions = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                break;
            case "spot":
                event.spot = JsonParseUtils.jrNextValueOrNull(jr, Spot.class);
                break;
            case "images":
                event.images = JsonParseUtils.jrNextListOrNull(jr, Image.class);
                break;
            case "subcategories":
                event.subCategories = JsonParseUtils.processStringArray(jr);
                break;
            case "usoId":
                event.usoId = JsonParseUtils.jrNextStringOrNull(jr);
                break;
            case "contactInfo":
                event.setContactInfo(ContactInfo.fromJson(jr));
                break;
            case "eventTime":
                // eventTime stays null when the key is absent, so callers of getEventTime must
                // allow for null.
                event.eventTime = JsonParseUtils.jrNextValueOrNull(jr, EventTime.class);
                break;
            case "link":
                // Unlike the wrapped fields above, the link is parsed directly; Link.fromJson
                // begins with beginObject, so a JSON null here throws rather than giving null.
                event.setLink(new Link().fromJson(jr));
                break;
            default:
                jr.skipValue();
            }
        }
        jr.endObject();
        return event;
    }

    public void toJson(JsonWriter jw) throws IOException {
      throw new RuntimeException("Not implemented yet");

    }

}
