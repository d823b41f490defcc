/*
 * Describes a route's starting point: a localized name, a geographic position and a compass
 * heading, read from and written to a JSON object with the keys "direction", "name" and
 * "location". The instance method fromJson builds and returns a fresh StartLocation rather than
 * filling itself, so any instance can act as the parser for a list. Directions are matched
 * case-insensitively when read and written in lower case, so a written object reads back to the
 * same heading.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import nl.solleria.jimbo.general.GeoPoint;
import nl.solleria.jimbo.objects.JsonListSerializable;
import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.LocalizedString;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class StartLocation extends JsonListSerializer<StartLocation> implements JsonListSerializable<StartLocation> {

    private LocalizedString name;
    private GeoPoint location;
    /**
     * Stays UNKNOWN when the JSON has no direction or one that is not recognised.
     */
    private Direction direction = Direction.UNKNOWN;

    public LocalizedString getName() {
        return name;
    }

    public void setName(LocalizedString name) {
        this.name = name;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public Direction getDirection() {
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Maps a compass abbreviation regardless of case, so "ne" and "NE" both give NE; any other
     * text, including null or "unknown", falls through to UNKNOWN.
     */
    public static Direction getDirection(String direction) {
        return  "N"  .equalsIgnoreCase(direction) ? Direction.N  :
                "NE" .equalsIgnoreCase(direction) ? Direction.NE :
                "E"  .equalsIgnoreCase(direction) ? Direction.E  :
                "SE" .equalsIgnoreCase(direction) ? Direction.SE :
                "S"  .equalsIgnoreCase(direction) ? Direction.S  :
                "SW" .equalsIgnoreCase(direction) ? Direction.SW :
                "W"  .equalsIgnoreCase(direction) ? Direction.W  :
                "NW" .equalsIgnoreCase(direction) ? Direction.NW :
                                                    Direction.UNKNOWN;
    }

    /**
     * Lower-case form used by toJson; UNKNOWN becomes "unknown", which getDirection maps back to
     * UNKNOWN when read again.
     */
    public String getDirectionAsString() {
        switch (direction) {
            case N:
                return "n";
            case NE:
                return "ne";
            case E:
                return "e";
            case SE:
                return "se";
            case S:
                return "s";
            case SW:
                return "sw";
            case W:
                return "w";
            case NW:
                return "nw";
            case UNKNOWN:
            default:
                return "unknown";
        }

    }

    @Override
    public StartLocation fromJson(JsonReader jr) throws IOException {
        StartLocation startLocation = new StartLocation();

        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "direction":
                    // If nextString fails, for example on a null, a boolean or an object,
                    // skipValue consumes the value so the next nextName call stays aligned and the
                    // direction keeps its UNKNOWN default.
                    try {
                        startLocation.direction = getDirection(jr.nextString());
                    } catch (Exception e) {
                        jr.skipValue();
                    }
                    break;
                case "name":
                    startLocation.name = JsonParseUtils.jrNextValueOrNull(jr, LocalizedString.class);
                    break;
                case "location":
                    startLocation.location = JsonParseUtils.jrNextValueOrNull(jr, GeoPoint.class);
                    break;
                // Unknown keys are skipped so that extra fields in the JSON do not stop parsing.
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return startLocation;
    }

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        jw.beginObject();
        jw.name("direction");
        jw.value(getDirectionAsString());
        JsonParseUtils.jwValueOrNull(jw, "name", name);
        JsonParseUtils.jwValueOrNull(jw, "location", location);
        jw.endObject();
    }

    public enum Direction {
        N, NE, E, SE, S, SW, W, NW, UNKNOWN;
    }

}
