/*
 * Models a typed link to a data resource, made up of a relation name, an address, a version and a
 * size. It converts to and from a JSON object with the same four key names, so toJson output reads
 * back through fromJson. List handling comes from JsonListSerializer.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class DataLink extends JsonListSerializer<DataLink> implements JsonSerializable<DataLink> {

    protected String rel;
    protected String href;
    protected int version;
    protected int size;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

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
     * Returns a new DataLink and skips unknown keys. Absent keys leave version and size at 0 and
     * rel and href null.
     */
    @Override
    public DataLink fromJson(JsonReader jr) throws IOException {
        DataLink dataLink = new DataLink();
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch(name) {
                case "rel":
                    dataLink.setRel(JsonParseUtils.jrNextStringOrNull(jr));
                    break;
                case "href":
                    dataLink.setHref(JsonParseUtils.jrNextStringOrNull(jr));
                    break;
                case "version":
                    // A JSON null for version or size throws, while rel and href accept null.
                    dataLink.setVersion(jr.nextInt());
                    break;
                case "size":
                    dataLink.setSize(jr.nextInt());
                    break;
                default:
                    jr.skipValue();
            }
        }
        jr.endObject();
        return dataLink;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "rel", getRel());
        JsonParseUtils.jwValueOrNull(jw, "href", getHref());
        // Both ints are always written, so a link parsed without them round-trips with 0 values.
        jw.name("version").value(version);
        jw.name("size").value(size);
        jw.endObject();
    }
}
