/*
 * Models a link as a relation name and an address, and converts it to and from a JSON object with
 * the keys rel and href. List handling comes from JsonListSerializer.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class Link extends JsonListSerializer<Link> implements JsonSerializable<Link> {

    private String rel;
    private String href;

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Writes rel and href under the keys fromJson reads, so a written link parses back with the
     * same values.
     */
    @Override
    public void toJson(JsonWriter jw) throws IOException {
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "rel", getRel());
        JsonParseUtils.jwValueOrNull(jw, "href", getHref());
        jw.endObject();

    }

    /**
     * Returns a new Link and ignores this instance's fields; unknown keys are skipped, and a
     * missing key leaves its field null.
     */
    @Override
    public Link fromJson(JsonReader jr) throws IOException {
        Link link = new Link();
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch(name) {
                case "rel":
                    // A JSON null is read as null, as in DataLink.
                    link.setRel(JsonParseUtils.jrNextStringOrNull(jr));
                    break;
                case "href":
                    link.setHref(JsonParseUtils.jrNextStringOrNull(jr));
                    break;
                default:
                    jr.skipValue();
            }
        }
        jr.endObject();
        return link;
    }
}
