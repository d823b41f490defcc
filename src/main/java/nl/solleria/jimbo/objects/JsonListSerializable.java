/*
 * Extends single-object JSON conversion with reading a JSON array into a list and writing a list
 * back out as an array.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

public interface JsonListSerializable<T> extends JsonSerializable<T> {
    List<T> listFromJson(JsonReader jr) throws IOException;
    void listToJson(JsonWriter jw, List<T> value) throws IOException;
}
