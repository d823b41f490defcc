/*
 * Reads a response object whose first member holds the event list. It parses that list with
 * EventResult.listFromJson and skips any members that follow.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.EventResult;

public class EventsResponseJsonHandler implements BaseInputHandler<List<EventResult>> {

	@Override
	public List<EventResult> process(InputStream is) throws IOException {
		JsonReader jr = new JsonReader(new InputStreamReader(is));
		jr.setLenient(true);
		
		jr.beginObject();
		{
			String name = jr.nextName();
			// The events member must come first; this check runs only when assertions are enabled.
			assert(name.equals("events"));

			List<EventResult> eventResults = EventResult.listFromJson(jr);

			// Skips each later member's value so that endObject finds the closing brace.
			while(jr.hasNext()) {
				jr.skipValue();
			}

			jr.endObject();

			return eventResults;
		}
	}

}
