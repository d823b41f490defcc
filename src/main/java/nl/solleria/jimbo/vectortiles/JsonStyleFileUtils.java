/*
 * Copies a JSON document token by token from a reader to a writer, replacing each string value
 * whose JSON path appears as a key in the map. The loop peeks a token, consumes it from the reader
 * and emits the matching token on the writer, so structure, names, numbers, booleans and nulls
 * pass through as read. Copying stops at the end of the document, and both streams are left open
 * for the caller to flush and close.
 */
package nl.solleria.jimbo.vectortiles;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

public class JsonStyleFileUtils {
    public static void changePaths(JsonReader inputReader, JsonWriter outputWriter, Map<String,String> pathsToChange)
            throws IOException {
        while (true) {
            JsonToken token = inputReader.peek();

            switch (token) {
                case BEGIN_ARRAY:
                    inputReader.beginArray();
                    outputWriter.beginArray();
                    break;
                case END_ARRAY:
                    inputReader.endArray();
                    outputWriter.endArray();
                    break;
                case BEGIN_OBJECT:
                    inputReader.beginObject();
                    outputWriter.beginObject();
                    break;
                case END_OBJECT:
                    inputReader.endObject();
                    outputWriter.endObject();
                    break;
                case NAME:
                    String name = inputReader.nextName();
                    outputWriter.name(name);

                    break;
                case STRING:
                    // The path must be taken before nextString, since consuming an array element
                    // moves the path on to the next index; paths look like $.sources.tiles or
                    // $.layers[0].
                    String path = inputReader.getPath();
                    String value = inputReader.nextString();
                    if (pathsToChange.containsKey(path)) {
                        value = pathsToChange.get(path);
                    }
                    outputWriter.value(value);
                    break;
                case NUMBER:
                    // we can't simply take the double value, that would give bugs with floats etc...
                    String numberValue = inputReader.nextString();
                    // Keeping the literal text writes, e.g., 12 back as 12 instead of the 12.0 a
                    // double would give.
                    BigDecimal decimal = new BigDecimal(numberValue);
                    outputWriter.value(decimal);
                    break;
                case BOOLEAN:
                    boolean booleanValue = inputReader.nextBoolean();
                    outputWriter.value(booleanValue);

                    break;
                case NULL:
                    inputReader.nextNull();
                    outputWriter.nullValue();
                    break;
                case END_DOCUMENT:
                    // we're finished
                    return;

            }
        }
    }
}
