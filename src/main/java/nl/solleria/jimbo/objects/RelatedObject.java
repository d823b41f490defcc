package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * An object another object is related to, read from {"_clazz": "uso.db.model.Spot", "id": ".."};
 * the class name uses the same "_clazz" key as Role.
 */
public class RelatedObject {

    private String clazz;
    private String id;

    public String getClazz() {
        return clazz;
    }

    public String getId() {
        return id;
    }

    public static RelatedObject fromJson(JsonReader jr) throws IOException {
        // The reader must be at an object; a JSON null is not accepted here.
        RelatedObject relatedObject = new RelatedObject();
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "_clazz":
                    relatedObject.clazz = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "id":
                    // A numeric id is read as text.
                    relatedObject.id = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                default:
                    // Keys not listed are skipped, so extra fields do not break parsing.
                    jr.skipValue();
            }
        }
        jr.endObject();
        return relatedObject;
    }

    /**
     * The reader must be positioned at a JSON array of related objects.
     */
    public static List<RelatedObject> listFromJson(JsonReader jr) throws IOException {
        // An empty array gives an empty list.
        jr.beginArray();
        List<RelatedObject> relatedObjects = new ArrayList<RelatedObject>();
        while (jr.hasNext()) {
            relatedObjects.add(RelatedObject.fromJson(jr));
        }
        jr.endArray();
        return relatedObjects;
    }
}
