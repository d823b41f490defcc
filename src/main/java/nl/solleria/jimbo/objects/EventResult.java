package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One event search hit: an event and its distance, read from {"distance": .., "event": {...}}
 * like SpotResult.
 */
public class EventResult {

    private Event event;
    /**
     * Stays 0 when the key is missing.
     */
    private double distance;

    public Event getEvent() {
        return event;
    }

    public double getDistance() {
        return distance;
    }

    public static EventResult fromJson(JsonReader jr) throws IOException {
        // The reader must be at an object; unlike Address, a JSON null is not accepted.
        EventResult eventResult = new EventResult();
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            // Keys may come in any order; unknown keys are skipped.
            if (name.equals("distance")) {
                eventResult.distance = jr.nextDouble();
            } else if (name.equals("event")) {
                // Stays null when the key is missing.
                eventResult.event = new Event().fromJson(jr);
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();
        return eventResult;
    }

    /**
     * The reader must be positioned at a JSON array of event result objects.
     */
    public static List<EventResult> listFromJson(JsonReader jr) throws IOException {
        // An empty array gives an empty list.
        jr.beginArray();
        List<EventResult> eventResults = new ArrayList<EventResult>();
        while (jr.hasNext()) {
            eventResults.add(EventResult.fromJson(jr));
        }
        jr.endArray();
        return eventResults;
    }
}
