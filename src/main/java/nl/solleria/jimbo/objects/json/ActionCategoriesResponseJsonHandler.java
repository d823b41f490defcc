/*
 * Turns a response stream into a list of categories by reading it in lenient mode and handing the
 * reader to ActionCategory.listFromJson.
 */
package nl.solleria.jimbo.objects.json;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.general.categorisation.Category;
import nl.solleria.jimbo.objects.ActionCategory;

public class ActionCategoriesResponseJsonHandler implements BaseInputHandler<List<Category>> {

	@Override
	public List<Category> process(InputStream is) throws IOException {
		// Decodes with the platform default charset and does not close the reader, so closing the
		// stream is left to the caller.
		JsonReader jr = new JsonReader(new InputStreamReader(is));
		jr.setLenient(true);

		List<Category> categories = new ActionCategory().listFromJson(jr);
		return categories;
	}

}
