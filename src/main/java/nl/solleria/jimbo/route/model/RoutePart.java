/*
 * RoutePart pairs an encoded polyline with a type string and reads and writes both with the Gson
 * streaming reader and writer. Each fromJson returns a new instance, skipping unknown keys, and
 * leaves the receiver untouched. getCoordinates turns the polyline's points string into Locations
 * through Location.decodePoly, so it only works after a polyline has been read.
 */
package nl.solleria.jimbo.route.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

import nl.solleria.jimbo.objects.JsonListSerializer;
import nl.solleria.jimbo.objects.JsonSerializable;
import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.json.JsonParseUtils;

public class RoutePart extends JsonListSerializer<RoutePart> implements JsonSerializable<RoutePart> {

    /**
     * Null until fromJson reads a "polyline" key; getCoordinates dereferences it, so a part
     * without one cannot give coordinates.
     */
    protected RoutePolyline polyline;
    protected String type;

    @Override
    public void toJson(JsonWriter jw) throws IOException {
        jw.beginObject();
        JsonParseUtils.jwValueOrNull(jw, "polyline", polyline);
        JsonParseUtils.jwValueOrNull(jw, "type", type);
        jw.endObject();
    }

    @Override
    public RoutePart fromJson(JsonReader jr) throws IOException {
        RoutePart routePart = new RoutePart();
        jr.beginObject();
        while (jr.hasNext()) {
            switch (jr.nextName()) {
                case "polyline":
                    routePart.polyline = JsonParseUtils.jrNextValueOrNull(jr, RoutePolyline.class);
                    break;
                case "type":
                    routePart.type = JsonParseUtils.jrNextStringOrNull(jr);
                    break;
                default:
                    jr.skipValue();
                    break;
            }
        }
        jr.endObject();
        return routePart;
    }

    /**
     * Decodes the points string again on each call; nothing is cached here.
     */
    public List<Location> getCoordinates() {
        return Location.decodePoly(polyline.points);
    }

    public String getType() {
        return type;
    }

    public static class RoutePolyline extends JsonListSerializer<RoutePolyline> implements JsonSerializable<RoutePolyline> {
        protected String levels;
        protected String points;
        /**
         * numLevels and zoomFactor are primitives: they stay 0 when absent from the JSON and are
         * always written, while levels and points go through the OrNull helpers. Of the four, only
         * points is used by getCoordinates.
         */
        protected int numLevels;
        protected int zoomFactor;

        @Override
        public RoutePolyline fromJson(JsonReader jr) throws IOException {
            RoutePolyline polyline = new RoutePolyline();
            jr.beginObject();
            while (jr.hasNext()) {
                switch (jr.nextName()) {
                    case "levels":
                        polyline.levels = JsonParseUtils.jrNextStringOrNull(jr);
                        break;
                    case "points":
                        polyline.points = JsonParseUtils.jrNextStringOrNull(jr);
                        break;
                    case "numLevels":
                        // nextInt throws on a JSON null or a non-integer value, unlike the two
                        // string fields.
                        polyline.numLevels = jr.nextInt();
                        break;
                    case "zoomFactor":
                        polyline.zoomFactor = jr.nextInt();
                        break;
                    default:
                        jr.skipValue();
                        break;
                }
            }
            jr.endObject();
            return polyline;
        }

        @Override
        public void toJson(JsonWriter jw) throws IOException {
            jw.beginObject();
            JsonParseUtils.jwValueOrNull(jw, "levels", levels);
            JsonParseUtils.jwValueOrNull(jw, "points", points);
            jw.name("numLevels").value(numLevels);
            jw.name("zoomFactor").value(zoomFactor);
            jw.endObject();
        }
    }
}
