/*
 * Declares callbacks for spot information, spot selection and a general update.
 */
package nl.solleria.jimbo.overlay;

import nl.solleria.jimbo.objects.Spot;

public interface SpotOverlayListener {
    void onSpotInformation(Spot spot);
    void onSpotSelection(Spot spot);
    void update();
}
