package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Postal address of a spot, read from {"street", "houseNumber", "postalCode", "city"}.
 */
public class Address {

    private String street;
    private String houseNumber;
    private String postalCode;
    private String city;

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    /**
     * Returns null for a JSON null; missing or null fields stay null.
     */
    public static Address fromJson(JsonReader jr) throws IOException {
        if (jr.peek() == JsonToken.NULL) {
            jr.nextNull();
            return null;
        }
        Address address = new Address();
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "street":
                    address.street = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "houseNumber":
                    // A numeric house number is read as text.
                    address.houseNumber = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "postalCode":
                    address.postalCode = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "city":
                    address.city = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                default:
                    jr.skipValue();
            }
        }
        jr.endObject();
        return address;
    }
}
