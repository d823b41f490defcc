/*
 * Holds an API version string and a validity date, and reads them from a Gson JsonReader
 * positioned at an object, skipping any other member.
 */
package nl.solleria.jimbo.meta;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Date;

public class ApiVersion {

  private String version;
  private Date validTo;

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Date getValidTo() {
    return validTo;
  }

  public void setValidTo(Date validTo) {
    this.validTo = validTo;
  }

  public static ApiVersion fromJson(JsonReader jr) throws IOException {
    ApiVersion apiVersion = null;
    // Returns null instead of an object when the reader has no further element, for example an
    // empty enclosing array; otherwise the next value must be an object.
    if(jr.hasNext()) {
      jr.beginObject();
      apiVersion = new ApiVersion();
      while (jr.hasNext()) {
        final String name = jr.nextName();
        if(name.equals("version")) {
          apiVersion.setVersion(jr.nextString());
        // Todo: parse date
        } else if(name.equals("validTo")) {
          jr.skipValue();
        } else {
          jr.skipValue();
        }
      }
      jr.endObject();
    }
    return apiVersion;
  }

}
