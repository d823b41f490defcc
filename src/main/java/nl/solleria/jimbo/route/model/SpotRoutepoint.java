/*
 * SpotRoutepoint adapts a Spot to the Routepoint interface, passing its name, location and
 * description straight through. It rewrites image paths into local file URLs under mediaPath. It
 * has no trigger location, reports itself always open and ignores the Context it is given.
 */
package nl.solleria.jimbo.route.model;

import android.content.Context;

import com.x5.template.Chunk;

import java.util.Date;
import java.util.Objects;

import nl.solleria.jimbo.objects.Location;
import nl.solleria.jimbo.objects.Spot;

public class SpotRoutepoint implements Routepoint {

    protected String mediaPath;
    protected Spot spot;

    public SpotRoutepoint(String mediaPath, Spot spot) {
        this.mediaPath = mediaPath;
        this.spot = spot;
    }

    @Override
    public boolean equals(Object o) {
        // Matches only on the spot's uso id and throws if this spot's id is null; hashCode follows
        // the same id.
        return (o == null || !(o instanceof SpotRoutepoint)) ? false : spot.getUsoId().equals(((SpotRoutepoint) o).spot.getUsoId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(spot.getUsoId());
    }

    @Override
    public String getGuid() {
        return spot.getUsoId();
    }

    @Override
    public String getCombinedId() {
        // getClass() formats as "class " plus the full class name, so a spot with uso id "abc"
        // gives "abc-class nl.solleria.jimbo.route.model.SpotRoutepoint".
        return String.format("%s-%s", getGuid(), getClass());
    }

    @Override
    public Location getLocation() {
        return spot.getLocation();
    }

    @Override
    public Location getTriggerLocation() {
        return null;
    }

    @Override
    public String getThumbNailImageUrl() {
        return prepare(spot.getThumbNailImageUrl());
    }

    @Override
    public String getFullImageUrl() {
        return prepare(spot.getImageUrl());
    }

    protected String prepare(String imgUrl) {
        if (imgUrl != null) {
            // Only relative "poi_images/" paths are remapped to mediaPath; only the leading prefix
            // is replaced.
            if (imgUrl.startsWith("poi_images/")) {
                imgUrl = mediaPath + imgUrl.substring("poi_images/".length());
            }
            imgUrl = "file://" + imgUrl;
        }
        return imgUrl;
    }

    @Override
    public String getName() {
        return spot.getName();
    }

    @Override
    public String getDefaultName() {
        return spot.getName();
    }

    @Override
    public String getDescription(Context context) {
        return spot.getDescription();
    }

    @Override
    public void fillTemplate(Chunk chunk, Context context) {
        chunk.set("displayName", getName());
        chunk.set("description", getDescription(context));
        // The source placeholder is always set to an empty string.
        chunk.set("source", "");
    }

    @Override
    public boolean isOpen(Date date) {
        return true;
    }

    public Spot getSpot() {
        return spot;
    }
}
