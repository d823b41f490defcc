package nl.solleria.jimbo.util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import nl.solleria.jimbo.objects.JsonSerializable;

/**
 * Some utility functions to use for simpler handling of JSON objects
 */
public class JsonTools {

    /**
     * Generate a json string from the JsonSerializable object
     *
     * @param jsonObject The json object
     * @return The json string
     * @throws IOException if writing the json fails
     */
    public static String toJsonString(JsonSerializable jsonObject) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);

        // The writer buffers, so it must be flushed before reading the text out of the string
        // writer.
        jsonObject.toJson(writer);
        writer.flush();

        return stringWriter.toString();
    }

    /**
     * Create an object using the class of the item
     *
     * @param typeClass The class of the object to create
     * @param jsonString The json string
     * @return JsonSerializable object created from json, null for a null or empty string
     */
    public static <T extends JsonSerializable<T>> T fromJsonString(Class<T> typeClass, String jsonString) throws IOException, InstantiationException, IllegalAccessException {
        if (jsonString == null || jsonString.length() == 0) {
            return null;
        }

        // Open a JSON stream reader
        StringReader stringReader = new StringReader(jsonString);
        JsonReader reader = new JsonReader(stringReader);

        // Create the object with the correct class and fill it from the json
        T item = typeClass.newInstance();
        // The object returned by fromJson is used, not necessarily the fresh instance.
        return item.fromJson(reader);
    }
}
