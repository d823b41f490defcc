/*
 * Draws zoom-in and zoom-out buttons in the bottom-right corner of the map and turns taps on them
 * into controller zoom calls. The first draw creates both buttons from the view size. Each draw
 * then enables each button only while the map can still zoom that way. A tap on either button
 * returns true, which marks it as handled.
 */
package nl.solleria.jimbo.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import nl.solleria.jimbo.osmdroid.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class ZoomOverlay extends Overlay {
    protected Bitmap zoomout;
    protected Bitmap zoomin;
    protected int offset;
    protected float radius;
    protected Button zoomOutButton = null;
    protected Button zoomInButton = null;

    public ZoomOverlay(Context context) {
        super(context);

        zoomout = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoomout);
        zoomin = BitmapFactory.decodeResource(context.getResources(), R.drawable.zoomin);
        offset = Button.offset( context);
        radius = Button.cornerRadius( context);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (zoomInButton == null || zoomOutButton == null) {
            int width = mapView.getWidth();
            int height = mapView.getHeight();

            // Zoom-out sits one offset in from the right and bottom edges, and zoom-in sits one
            // offset to its left on the same row. For example, width 1080, 96-pixel images and
            // offset 16 put zoom-out at left 968 and zoom-in at left 856.
            zoomOutButton = new Button(zoomout, width - zoomout.getWidth() - offset, height - zoomout.getHeight() - offset, radius);
            zoomInButton = new Button(zoomin, zoomOutButton.getRect().left - zoomin.getWidth() - offset, zoomOutButton.getRect().top, radius);
        }

        zoomInButton.enableIf(mapView.canZoomIn());
        zoomOutButton.enableIf(mapView.canZoomOut());

        zoomInButton.draw(canvas);
        zoomOutButton.draw(canvas);
    }

    public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
        boolean handled = true;

        // The tap test does not check whether a button is enabled.
        if (zoomInButton != null && zoomInButton.isTargetted(event)) {
            mapView.getController().zoomIn();
        } else if (zoomOutButton != null && zoomOutButton.isTargetted(event)) {
            mapView.getController().zoomOut();
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e, MapView mapView) {
        return onSingleTapUp(e, mapView);
    }

}
