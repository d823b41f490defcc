/*
 * Pair of stream handlers that convert a Categorisation to and from UTF-8 JSON. The input handler
 * wraps the stream in a lenient JsonReader and delegates to Categorisation.fromJson. The output
 * handler wraps the stream in a lenient JsonWriter and calls toJson.
 */
package nl.solleria.jimbo.general.categorisation;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import nl.solleria.jimbo.client.BaseInputHandler;
import nl.solleria.jimbo.client.BaseOutputHandler;

public class CategorisationResponseJsonHandler
{
	public static class ObjectResponseJsonHandler implements BaseInputHandler<Categorisation>
	{
		@Override
		public Categorisation process(InputStream is) throws IOException {
			// Reads UTF-8, as writing below does.
			JsonReader jr = new JsonReader(new InputStreamReader(is, "UTF-8"));
			// Lenient mode accepts non-strict JSON such as unquoted names or single-quoted
			// strings.
			jr.setLenient(true);
			Categorisation categorisation = Categorisation.fromJson(jr);
			return categorisation;
		}
	}

	public static class ObjectJsonWriter implements BaseOutputHandler<Categorisation>
	{
		@Override
		public void process(OutputStream os, Categorisation categorisation) throws IOException {
			JsonWriter jw = new JsonWriter(new OutputStreamWriter(os,"UTF-8"));
			jw.setLenient(true);
			categorisation.toJson(jw);
			// Closing flushes the buffered writer and also closes the caller's output stream.
			jw.close();
		}
	}
}
