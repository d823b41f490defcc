/*
 * Holds two stream handlers for spot responses. One parses a single spot object through
 * Spot.fromJson; the other reads a wrapper object and takes its spots array through
 * SpotResult.listFromJson. Both read in lenient mode and log an IOException under the shared tag
 * before rethrowing it.
 */
package nl.solleria.jimbo.objects.json;

import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.objects.Spot;
import nl.solleria.jimbo.objects.SpotResult;

public class SpotResponseJsonHandler {

	private static final String TAG="jimbo.spots";

	public static class ObjectResponseJsonHandler implements BaseInputHandler<Spot> {
		@Override
		public Spot process(InputStream is) throws IOException {

			try {
				JsonReader jr = new JsonReader(new InputStreamReader(is));
				jr.setLenient(true);
				// fromJson returns a fresh Spot; the one created here serves only as its receiver.
				Spot spot = new Spot().fromJson(jr);
				return spot;
			} catch (IOException e) {
				Log.e(TAG, "error processing query", e);
				throw e;
			}
		}
	}

	public static class ListResponseJsonHandler implements BaseInputHandler<List<SpotResult>> {
		@Override
		public List<SpotResult> process(InputStream is) throws IOException {

			try {
				JsonReader jr = new JsonReader(new InputStreamReader(is));
				jr.setLenient(true);
				// Stays empty when there is no spots member; a repeated member replaces the
				// earlier list.
				List<SpotResult> spotResults = new ArrayList<>();
				jr.beginObject();
				while ( jr.hasNext() ) {
					String name = jr.nextName();
					if (name.equals("spots")) {
						spotResults = SpotResult.listFromJson(jr);
					} else {
						jr.skipValue();
					}
				}
				jr.endObject();
				return spotResults;
			} catch (IOException e) {
				// Gson's MalformedJsonException is an IOException, so syntax errors are logged
				// here as well; other runtime exceptions pass through unlogged.
				Log.e(TAG, "error processing query", e);
				throw e;
			}
		}
	}
}
