/*
 * Holds an event's start and end moments as Dates and maps them to and from a JSON object with the
 * keys startDateTime and endDateTime. JsonParseUtils handles the date conversion in both
 * directions.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class EventTime implements JsonSerializable<EventTime> {

    protected Date startDateTime;
    protected Date endDateTime;

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * Returns a new EventTime and skips unknown keys; a missing key leaves that Date null.
     */
    @Override
    public EventTime fromJson(JsonReader jr) throws IOException {
        EventTime eventTime = new EventTime();
        jr.beginObject();
        while (jr.hasNext()) {
            final String name = jr.nextName();
            switch (name) {
                case "startDateTime":
                    eventTime.setStartDateTime(JsonParseUtils.jrNextDateOrNull(jr));
                    break;
                case "endDateTime":
                    eventTime.setEndDateTime(JsonParseUtils.jrNextDateOrNull(jr));
                    break;
                default: jr.skipValue();
            }
        }
        jr.endObject();
        return eventTime;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        // Both keys are written through jwValueOrNull under the same names fromJson reads, so a
        // written object can be parsed back by fromJson.
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "startDateTime", startDateTime);
        JsonParseUtils.jwValueOrNull(jw, "endDateTime", endDateTime);
        jw.endObject();
    }
}
