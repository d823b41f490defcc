package nl.solleria.jimbo.vectortiles;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

public class JsonStyleFileUtils {
    /**
     * Streams tokens from reader to writer and only rewrites string values whose JSON path is a
     * key in pathsToChange. Every other token is copied unchanged in the same order.
     */
    public static void changePaths(JsonReader inputStream, JsonWriter outputWriter, Map<String,String> pathsToChange)
            throws IOException {
        while (true) {
            JsonToken token = inputStream.peek();

            switch (token) {
                case BEGIN_ARRAY:
                    inputStream.beginArray();
                    outputWriter.beginArray();
                    break;
                case END_ARRAY:
                    inputStream.endArray();
                    outputWriter.endArray();
                    break;
                case BEGIN_OBJECT:
                    inputStream.beginObject();
                    outputWriter.beginObject();
                    break;
                case END_OBJECT:
                    inputStream.endObject();
                    outputWriter.endObject();
                    break;
                case NAME:
                    String name = inputStream.nextName();
                    outputWriter.name(name);

                    break;
                case STRING:
                    // The path must be read before nextString, because consuming the value moves
                    // the reader's path on to the next element.
                    String path = inputStream.getPath();
                    String value = inputStream.nextString();
                    // Only string values are matched. Numbers, booleans and names at a listed path
                    // are copied unchanged.
                    if (pathsToChange.containsKey(path)) {
                        value = pathsToChange.get(path);
                    }
                    outputWriter.value(value);
                    break;
                case NUMBER:
                    // we can't simply take the double value, that would give bugs with floats etc...
                    String numberValue = inputStream.nextString();
                    // Keeps the literal's exact digits, so "0.1" is written back as 0.1 rather
                    // than as a rounded double.
                    BigDecimal decimal = new BigDecimal(numberValue);
                    outputWriter.value(decimal);
                    break;
                case BOOLEAN:
                    boolean booleanValue = inputStream.nextBoolean();
                    outputWriter.value(booleanValue);

                    break;
                case NULL:
                    inputStream.nextNull();
                    outputWriter.nullValue();
                    break;
                // Returns only at END_DOCUMENT. A malformed input makes the reader throw
                // IOException instead.
                case END_DOCUMENT:
                    // we're finished
                    return;

            }
        }
    }
}
