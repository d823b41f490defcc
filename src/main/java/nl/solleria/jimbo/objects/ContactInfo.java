package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

/**
 * Phone number and website of a spot or event, read from {"phone": "..", "website": ".."}.
 */
public class ContactInfo {

    private String phone;
    private String websiteUrl;

    public String getPhone() {
        return phone;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Returns null for a JSON null; missing or null fields stay null.
     */
    public static ContactInfo fromJson(JsonReader jr) throws IOException {
        // A JSON null is consumed so the reader moves past it.
        if (jr.peek() == JsonToken.NULL) {
            jr.nextNull();
            return null;
        }
        ContactInfo contactInfo = new ContactInfo();
        // Anything but an object or null makes beginObject throw.
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "phone":
                    contactInfo.phone = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                case "website":
                    contactInfo.websiteUrl = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                default:
                    // Keys not listed are skipped, so extra fields do not break parsing.
                    jr.skipValue();
            }
        }
        jr.endObject();
        return contactInfo;
    }
}
