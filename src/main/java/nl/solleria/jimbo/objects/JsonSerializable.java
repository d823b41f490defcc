/*
 * Contract for reading one object of type T from a Gson JsonReader and writing it to a JsonWriter.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public interface JsonSerializable<T> {
    T fromJson(JsonReader jr) throws IOException;
    void toJson(JsonWriter jw) throws IOException;
}
