/*
 * Wraps a Spot as an osmdroid overlay item, copying its name, description and latitude/longitude
 * at construction and keeping the Spot for getSpot.
 */
package nl.solleria.jimbo.overlay;

import nl.solleria.jimbo.objects.Spot;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class SpotOverlay extends OverlayItem {

    private Spot spot;

    public SpotOverlay(Spot spot) {
        super(spot.getName(), spot.getDescription(), new GeoPoint(spot.getLocation().getLat(), spot.getLocation().getLng()));
        this.spot = spot;
    }
    public Spot getSpot() {
        return this.spot;
    }
}
