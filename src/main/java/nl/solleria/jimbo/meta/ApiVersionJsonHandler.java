/*
 * Parses an API version response from a raw input stream in lenient mode, reading it as an array
 * that wraps one version object.
 */
package nl.solleria.jimbo.meta;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.solleria.jimbo.client.BaseInputHandler;

public class ApiVersionJsonHandler implements BaseInputHandler<ApiVersion> {
  @Override
  public ApiVersion process(InputStream is) throws IOException {

    JsonReader jr = new JsonReader(new InputStreamReader(is));
    jr.setLenient(true);
    // is this just an array with 1 value??
    jr.beginArray();
    // Only the first element is read: an empty array gives null, and a second element makes
    // endArray throw.
    final ApiVersion apiVersion = ApiVersion.fromJson(jr);
    jr.endArray();
    return apiVersion;
  }
}
