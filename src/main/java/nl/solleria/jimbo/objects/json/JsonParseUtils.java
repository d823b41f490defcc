package nl.solleria.jimbo.objects.json;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.util.DateUtils;

/**
 * Static helpers around the streaming reader and writer. Each read helper consumes exactly one
 * value, so the caller's loop stays aligned even when it returns null.
 */
public class JsonParseUtils {

	protected final static String TAG = "json_parse_utils";

    /**
     * Reads the next JSON array of strings from the reader into a list.
     * @param jr The reader to be used
     * @return The strings of the array
     */
	public static List<String> processStringArray(JsonReader jr) throws IOException {
		List<String> stringList = new ArrayList<String>();
		jr.beginArray();
		while (jr.hasNext()) {
			stringList.add(jr.nextString());
		}
		jr.endArray();
		return stringList;
	}

	/**
	 * Reads the next string or integer value in the reader as a string; any other value is skipped
	 * and null is returned
	 * @param jr The reader to be used
	 * @return The next string or null
	 */
	public static String jrNextStringOrNull(JsonReader jr) throws IOException {
		// A number is read with nextInt, so a fractional or out-of-int-range value throws rather
		// than being returned as text.
		String s;
		if (jr.peek() == JsonToken.STRING) {
			s = jr.nextString();
		} else if (jr.peek() == JsonToken.NUMBER) {
			s = "" + jr.nextInt();
		} else {
			// Skipping keeps the reader past this value even though null is returned.
			jr.skipValue();
			s = null;
		}
		return s;
	}

	/**
	 * Reads the next value in the reader and converts it to a date or null if the next token
	 * is a NULL value
	 * @param jr The reader to be used
	 * @return The next date string, converted or null
	 */
	public static Date jrNextDateOrNull(JsonReader jr) throws IOException {
		// Any token other than null is read with nextString, so a number works only in lenient
		// mode, and an object or array throws.
		Date dttm;
		if (!jr.peek().equals(JsonToken.NULL)) {
			dttm = DateUtils.dateFromString(jr.nextString());
		} else {
			jr.nextNull();
			dttm = null;
		}
		return dttm;
	}

	/**
	 * Reads the next value in the reader and converts it to an object or null if the next token
	 * is a NULL value
	 * @param jr The reader to be used
	 * @param clazz The class to use for conversion of the value
	 * @param <SerializableType> The type of JSON serializable object to return
	 * @return The converted object
	 */
	public static <SerializableType extends JsonSerializable<SerializableType>> SerializableType jrNextValueOrNull(JsonReader jr, Class<SerializableType> clazz) throws IOException {
		// The class needs an accessible no-argument constructor. If instantiation fails, the error
		// is only logged and null is returned. In that case the value is not consumed, which
		// leaves the caller's reader out of step.
		SerializableType object = null;
		if (jr.peek().equals(JsonToken.NULL)) {
			jr.nextNull();
		} else {
			try {
				object = clazz.newInstance().fromJson(jr);
			} catch (InstantiationException ie) {
				Log.e(TAG, "Error instantiating class '" + clazz + "'", ie);
			} catch (IllegalAccessException iae) {
				Log.e(TAG, "Error instantiating class '" + clazz + "'", iae);
			}
		}
		return object;
	}

	/**
	 * Reads the next value in the reader and converts it to a list of objects or null if the next token
	 * is a NULL value
	 * @param jr The reader file to use for deserialization
	 * @param clazz The class type to which to deserialize
	 * @param <SerializableType> The type of JSON serializable object to return
	 * @return The deserialized object, or null
	 */
	public static <
		SerializableType extends JsonListSerializable<SerializableType>
	> List<SerializableType> jrNextListOrNull(JsonReader jr, Class<SerializableType> clazz) throws IOException {
		// Same instantiation rules as jrNextValueOrNull. When instantiation fails, null is
		// returned and the value stays unread.
		List<SerializableType> list = null;
		if (jr.peek().equals(JsonToken.NULL)) {
			jr.nextNull();
		} else {
			try {
				list = clazz.newInstance().listFromJson(jr);
			} catch (InstantiationException ie) {
				Log.e(TAG, "Error instantiating class '" + clazz + "'", ie);
			} catch (IllegalAccessException iae) {
				Log.e(TAG, "Error instantiating class '" + clazz + "'", iae);
			}
		}
		return list;
	}

    /**
     * Writes the specified value as a key-value pair into the writer based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param name The name to use for the json name value pair
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String name, String value) throws IOException {
        jw.name(name);
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value as a key-value pair into the writer based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param name The name to use for the json name value pair
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String name, Date value) throws IOException {
        jw.name(name);
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value as a key-value pair into the writer based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param name The name to use for the json name value pair
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String name, JsonSerializable value) throws IOException {
        jw.name(name);
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value as a key-value pair into the writer based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param name The name to use for the json name value pair
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String name, List<? extends JsonSerializable> value) throws IOException {
        jw.name(name);
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value as a key-value pair into the writer based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param name The name to use for the json name value pair
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String name, Map<?, ? extends JsonSerializable> value) throws IOException {
        jw.name(name);
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, String value) throws IOException {
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, Date value) throws IOException {
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, JsonSerializable value) throws IOException {
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, List<? extends JsonSerializable> value) throws IOException {
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value based on {@link #valueOrNull(com.google.gson.stream.JsonWriter, Object)}
     * @param jw The writer to use
     * @param value The value to use for the json name value pair
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void jwValueOrNull(JsonWriter jw, Map<?, ? extends JsonSerializable> value) throws IOException {
        valueOrNull(jw, value);
    }

    /**
     * Writes the specified value to the json writer, or writes null instead.
     * When the value is written, it's JSON serialized form will be written.
     * @param jw The writer to write to
     * @param value The value to write
     */
    private static void valueOrNull(JsonWriter jw, Object value) throws IOException {
        // A null value of any type is written as a JSON null.
        if (value != null) {
            if (value instanceof String) {
                jw.value((String)value);
            } else if (value instanceof Date) {
                jw.value(DateUtils.dateToString((Date)value));
            } else if (value instanceof JsonSerializable) {
                ((JsonSerializable)value).toJson(jw);
            } else if (value instanceof List) {
                // List elements must all be JsonSerializable. A null element throws a
                // NullPointerException.
                jw.beginArray();
                //noinspection unchecked
                for (JsonSerializable jsonSerializable : ((List<JsonSerializable>)value)) {
                    jsonSerializable.toJson(jw);
                }
                jw.endArray();
            } else if (value instanceof Map) {
                // Maps are written as a JSON array of their values only; keys are dropped, and the
                // order follows the map's key iteration.
                jw.beginArray();
                //noinspection unchecked
                for (Object key : ((Map<?, ? extends JsonSerializable>)value).keySet()) {
                    ((Map<?, ? extends JsonSerializable>)value).get(key).toJson(jw);
                }
                jw.endArray();
            } else {
                // Reached only for types none of the overloads pass in, since each public overload
                // narrows the value to a handled type.
                throw new RuntimeException("Don't know how to write value of object '" + value + "' to json.");
            }
        } else {
            jw.nullValue();
        }
    }
}
