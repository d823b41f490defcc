/*
 * Parses a response stream into a list of actions through Action.listFromJson, with the reader in
 * lenient mode.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Action;

public class ActionsResponseJsonHandler implements BaseInputHandler<List<Action>> {

	@Override
	public List<Action> process(InputStream is) throws IOException {
		JsonReader jr = new JsonReader(new InputStreamReader(is));
		jr.setLenient(true);

		// The new Action serves only as the receiver for listFromJson.
		List<Action> actions = new Action().listFromJson(jr);
		return actions;
	}

}
