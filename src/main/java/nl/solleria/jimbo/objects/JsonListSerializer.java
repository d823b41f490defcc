/*
 * Gives JSON array support to any serializable type by reusing that type's single-object fromJson
 * and toJson.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class JsonListSerializer<SerializableType extends JsonSerializable<SerializableType>> implements JsonSerializable<SerializableType>, JsonListSerializable<SerializableType> {
    /**
     * Calls this instance's fromJson once per element, so each subclass's fromJson must return a
     * new object rather than fill this one; [] gives an empty list.
     */
    public List<SerializableType> listFromJson(JsonReader jr) throws IOException {
        jr.beginArray();
        List<SerializableType> list = new ArrayList<>();
        while (jr.hasNext()) {
            list.add(fromJson(jr));
        }
        jr.endArray();
        return list;
    }
    public void listToJson(JsonWriter jw, List<SerializableType> list) throws IOException {
        // A null list is written as JSON null, while an empty list becomes [].
        if (list == null) {
            jw.nullValue();
        } else {
            jw.beginArray();
            for (SerializableType type : list) {
                type.toJson(jw);
            }
            jw.endArray();
        }
    }
}
