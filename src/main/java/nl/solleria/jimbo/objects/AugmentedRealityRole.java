/*
 * Holds the placement of an augmented-reality item, made up of its scale, altitude and rotation,
 * plus a source URL. Static parsers read either one role or an array of roles from JSON.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class AugmentedRealityRole {

  protected double scale;
  protected double altitude;
  protected double rotation;
  protected String sourceURL;


  /**
   * Unlisted keys are skipped, and a missing number stays 0.0; nextDouble throws on a JSON null or
   * a non-numeric value.
   */
  public static AugmentedRealityRole fromJson(JsonReader jr) throws IOException {
    AugmentedRealityRole role = new AugmentedRealityRole();
    jr.beginObject();
    while (jr.hasNext()) {
      final String name = jr.nextName();
      if ("scale".equals(name)) {
        role.setScale(jr.nextDouble());
      } else if ("altitude".equals(name)) {
        role.setAltitude(jr.nextDouble());
      }  else if ("rotation".equals(name)) {
        role.setRotation(jr.nextDouble());
      } else if ("sourceURL".equals(name)) {
        // Of the four fields, only sourceURL accepts a JSON null, which it stores as null.
        role.setSourceURL(JsonParseUtils.jrNextStringOrNull(jr));
      } else {
        jr.skipValue();
      }
    }
    jr.endObject();
    return role;
  }

  /**
   * Expects an array and parses each element with fromJson; an empty array yields an empty list,
   * never null.
   */
  public static List<AugmentedRealityRole> listFromJson(JsonReader jr) throws IOException {
    ArrayList<AugmentedRealityRole> roles = new ArrayList<>();
    jr.beginArray();
    while(jr.hasNext()) {
      roles.add(fromJson(jr));
    }
    jr.endArray();
    return roles;
  }

  public double getScale() {
    return scale;
  }

  public void setScale(double scale) {
    this.scale = scale;
  }

  public double getAltitude() {
    return altitude;
  }

  public void setAltitude(double altitude) {
    this.altitude = altitude;
  }

  public double getRotation() {
    return rotation;
  }

  public void setRotation(double rotation) {
    this.rotation = rotation;
  }

  public String getSourceURL() {
    return sourceURL;
  }

  public void setSourceURL(String sourceURL) {
    this.sourceURL = sourceURL;
  }
}
