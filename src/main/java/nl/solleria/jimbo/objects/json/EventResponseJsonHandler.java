/*
 * Parses a response stream that holds a single event object through Event.fromJson in lenient
 * mode, without closing the reader.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Event;

public class EventResponseJsonHandler implements BaseInputHandler<Event> {

	@Override
	public Event process(InputStream is) throws IOException {
		JsonReader jr = new JsonReader(new InputStreamReader(is));
		jr.setLenient(true);

		Event event = new Event().fromJson(jr);
		return event;
	}

}
