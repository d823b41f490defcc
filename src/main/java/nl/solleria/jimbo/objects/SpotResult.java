/*
 * Pairs a parsed Spot with its distance and formats that distance for display. listFromJson reads
 * an array of such pairs by calling fromJson once for each element.
 */
package nl.solleria.jimbo.objects;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SpotResult {

    private Spot spot;
    private double distance;

    public Spot getSpot() {
        return spot;
    }

    public void setSpot(Spot spot) {
        this.spot = spot;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Values above 1 are shown in km and all others are converted to metres, each with at most one
     * decimal and a locale-dependent separator: 2.37 gives "2.4 km", 3.0 gives "3 km", 0.4567
     * gives "456.7 m", and exactly 1 gives "1000 m".
     */
    public String getDistanceAsString() {
        String s;
        if (distance > 1) {
            DecimalFormat df = new DecimalFormat("#.#");
            s = df.format(distance) + " km";
        } else {
            DecimalFormat df = new DecimalFormat("#.#");
            s = df.format(distance * 1000) + " m";
        }
        return s;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * A missing distance stays 0.0, which is shown as "0 m", and a missing spot stays null.
     */
    public static SpotResult fromJson(JsonReader jr) throws IOException {
        SpotResult spotResult = new SpotResult();
        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (name.equals("distance")) {
                spotResult.setDistance(jr.nextDouble());
            } else if (name.equals("spot")) {
                spotResult.setSpot(new Spot().fromJson(jr));
            } else {
                jr.skipValue();
            }
        }
        jr.endObject();
        return spotResult;
    }

    public static List<SpotResult> listFromJson(JsonReader jr) throws IOException {
        jr.beginArray();
        List<SpotResult> spotResults = new ArrayList<SpotResult>();
        while (jr.hasNext()) {
            spotResults.add(SpotResult.fromJson(jr));
        }
        jr.endArray();
        return spotResults;
    }
}
