package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Postal address of a spot, read from {"street", "housenumber", "zipcode", "city"}.
 */
public class Address {

    private String street;
    private String houseNumber;
    private String postalCode;
    private String city;

    /**
     * Returns null for a JSON null; missing or null fields stay null.
     */
    public static Address fromJson(JsonReader jr) throws IOException {
        // A JSON null is consumed so the reader moves past it.
        if (jr.peek() == JsonToken.NULL) {
            jr.nextNull();
            return null;
        }
        Address address = new Address();
        // Anything but an object or null makes beginObject throw.
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "street":
                    address.street = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "housenumber":
                    // A numeric house number is read as text.
                    address.houseNumber = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "zipcode":
                    address.postalCode = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "city":
                    address.city = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                default:
                    // Keys not listed are skipped, so extra fields do not break parsing.
                    jr.skipValue();
            }
        }
        jr.endObject();
        return address;
    }
}
