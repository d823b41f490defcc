/*
 * Groups two stream handlers for related-object responses. One parses a single object with
 * RelatedObject.fromJson; the other reads a wrapper object and takes its objectRelations array
 * through RelatedObject.listFromJson. Both use lenient readers and log any IOException under the
 * shared tag before rethrowing it.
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
import nl.solleria.jimbo.objects.RelatedObject;

public class RelatedObjectsResponseJsonHandler  {

	private static final String TAG="jimbo.relatedObjects";

	public static class ObjectResponseJsonHandler implements BaseInputHandler<RelatedObject> {
		@Override
		public RelatedObject process(InputStream is) throws IOException {

			try {
				JsonReader jr = new JsonReader(new InputStreamReader(is));
				jr.setLenient(true);
				RelatedObject relatedObject = RelatedObject.fromJson(jr);
				return relatedObject;
			} catch (IOException e) {
				Log.e(TAG, "error processing query", e);
				throw e;
			}
		}
	}

	public static class ListResponseJsonHandler implements BaseInputHandler<List<RelatedObject>> {
		@Override
		public List<RelatedObject> process(InputStream is) throws IOException {

			try {
				JsonReader jr = new JsonReader(new InputStreamReader(is));
				jr.setLenient(true);
				// Stays an empty list when the response has no objectRelations member; if that
				// member repeats, the last one wins.
				List<RelatedObject> relatedObjects = new ArrayList<>();
				jr.beginObject();
				while (jr.hasNext()) {
					String name = jr.nextName();
					if (name.equals("objectRelations")) {
						relatedObjects = RelatedObject.listFromJson(jr);
					} else {
						// Other members are skipped whole, including nested values.
						jr.skipValue();
					}
				}
				jr.endObject();
				return relatedObjects;
			} catch (IOException e) {
				Log.e(TAG, "error processing query", e);
				throw e;
			}
		}
	}
}
