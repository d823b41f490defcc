/*
 * Adds a "go to my location" button in the bottom-left corner of osmdroid's my-location overlay,
 * shown only while follow mode is off. The first draw builds the button from the view height, and
 * each draw greys it out whenever the overlay is disabled. A tap on the button centres the map on
 * the current fix and turns following back on.
 */
package nl.solleria.jimbo.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class LocationOverlay extends MyLocationNewOverlay {
    protected Bitmap location;
    protected int offset;
    protected float radius;
    protected Button locationButton = null;

    public LocationOverlay(MapView mapView) {
        super( mapView);

        location = BitmapFactory.decodeResource(mapView.getResources(), android.R.drawable.ic_menu_mylocation);
        // Twice the Button spacing, which places the button 16 dp from the left and bottom edges.
        offset = 2*Button.offset(mapView.getContext());
        radius = Button.cornerRadius(mapView.getContext());
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        if( !isFollowLocationEnabled()) {
            if (locationButton == null) {
                // The height is read only when the button is built, so the button keeps its
                // position if the map view is later resized.
                int height = mapView.getHeight();

                locationButton = new Button(location,
                        offset, height - location.getHeight() - offset,
                        radius
                );
            }

            locationButton.enableIf(isEnabled());

            locationButton.draw(canvas);
        }
    }

    public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
        boolean handled = true;

        // A tap on the button only acts while it is shown and once a location fix exists; otherwise
        // the tap goes to the superclass.
        if (locationButton != null && !isFollowLocationEnabled() && locationButton.isTargetted(event)
                && getMyLocation() != null) {
            mapView.getController().animateTo(getMyLocation());
            enableFollowLocation();
        }
        else {
            handled = super.onSingleTapUp(event, mapView);
        }

        return handled;
    }

    public boolean onDoubleTap(MotionEvent event, MapView mapView) {
        // Double taps go through the same handler, so on the button they act like a single tap.
        return onSingleTapUp(event, mapView);
    }
}
