/*
 * Map view that draws a tappable layer of spot markers and passes map movement on to the rest of
 * the app. Zoom and scroll events go through a DelayedMapListener. Once movement has settled for
 * the configured delay, the zoom buttons are rechecked and the spot listener is asked to update.
 * Extra map listeners join through the chained listener. Calling layoutZoomControls swaps the zoom
 * overlay for on-screen zoom buttons, which then get the first look at every touch.
 */
package nl.solleria.jimbo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;

import nl.solleria.jimbo.osmdroid.ChainedMapListener;
import nl.solleria.jimbo.osmdroid.R;
import nl.solleria.jimbo.overlay.SpotOverlay;
import nl.solleria.jimbo.overlay.SpotOverlayListener;
import nl.solleria.jimbo.overlay.ZoomOverlay;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class MapViewWithSpotsOverlay extends MapView implements ZoomButtonsController.OnZoomListener
{
	private static final String TAG = "jimbo.mapview";

	private ZoomButtonsController zoomController;

	private ZoomOverlay zoomOverlay;

	private View.OnTouchListener onTouchListener;

	private SpotsOverlay spotsOverlay;

	private final ChainedMapListener chainedMapListener;

	public MapViewWithSpotsOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Resources resources = context.getResources();
		spotsOverlay = new SpotsOverlay(context);

		zoomOverlay = new ZoomOverlay(context);
		getOverlays().add(spotsOverlay);
		getOverlays().add(zoomOverlay);

		// setSpotOverlayListener must be called before the first delayed zoom or scroll arrives,
		// because both callbacks use that listener without a null check.
		chainedMapListener = new ChainedMapListener(new DelayedMapListener(new MapListener()
		{
			@Override
			public boolean onZoom(ZoomEvent event)
			{
				checkZoomButtons();
				spotsOverlay.spotOverlayListener.update();
				return true;
			}

			@Override
			public boolean onScroll(ScrollEvent event)
			{
				checkZoomButtons();
				spotsOverlay.spotOverlayListener.update();
				return true;
			}
		}, resources.getInteger(R.integer.MAP_QUERY_DELAY)));
		setMapListener(chainedMapListener);
	}

	/**
	 * Called by the ZoomButtonsController once layoutZoomControls has registered this view as its
	 * zoom listener.
	 */
	@Override
	public void onZoom(boolean zoomIn)
	{
		if (zoomIn)
		{
			getController().zoomIn();
		}
		else
		{
			getController().zoomOut();
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{

	}

	public void layoutZoomControls(View.OnTouchListener touchListener)
	{
		zoomController = new ZoomButtonsController(this);

		ViewGroup.LayoutParams layoutParams = zoomController.getContainer().getLayoutParams();
		// Fixes the button container at 135 pixels high.
		layoutParams.height = 135;
		zoomController.getContainer().setLayoutParams(layoutParams);

		zoomController.setOnZoomListener(this);
		// The buttons now handle zooming, so the overlay's own controls are taken off the map.
		getOverlays().remove(zoomOverlay);

		// Sets the buttons' enabled state at once instead of waiting for the first map event.
		this.checkZoomButtons();

		this.onTouchListener = touchListener;
	}

	private void checkZoomButtons()
	{
		if (zoomController != null)
		{
			zoomController.setZoomInEnabled(canZoomIn());
			zoomController.setZoomOutEnabled(canZoomOut());
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (zoomController != null)
			zoomController.setVisible(false);
		onDetach();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (zoomController != null)
			zoomController.setVisible(true);
		// The zoom buttons are shown and offered the touch first, then the custom touch listener;
		// if either consumes it, the map itself never sees the event.
		return (zoomController != null && zoomController.onTouch(this, ev))
				|| (onTouchListener != null && onTouchListener.onTouch(this, ev)) ? true : super.dispatchTouchEvent(ev);
	}

	public void update(ArrayList<OverlayItem> items)
	{
		spotsOverlay.updateItems(items);
		postInvalidate();
	}

	public void setSpotOverlayListener(SpotOverlayListener handler)
	{
		spotsOverlay.spotOverlayListener = handler;
	}

	public void addMapListener(MapListener ml)
	{
		// Adds to the same chained listener that wraps the delayed spot update.
		chainedMapListener.add(ml);
	}

	public void removeZoomOverlay()
	{
		getOverlays().remove(zoomOverlay);
	}

	/**
	 * Holds the spot markers. Taps and long presses are handled by the helper overrides below,
	 * while the gesture listener passed to the parent returns false for both.
	 */
	private class SpotsOverlay extends ItemizedOverlayWithFocus<OverlayItem>
	{
		private SpotOverlayListener spotOverlayListener;

		public SpotsOverlay(final Context context)
		{
			super(context, new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
			{
				public boolean onItemLongPress(final int index, final OverlayItem item)
				{
					return false;
				}

				public boolean onItemSingleTapUp(final int index, final OverlayItem item)
				{
					return false;
				}
			});
		}

		@Override
		public void draw(Canvas c, MapView osmv, boolean shadow)
		{
			super.draw(c, osmv, shadow);
		}

		public void updateItems(ArrayList<OverlayItem> items)
		{
			Log.d(TAG, "updating POI list");
			// Clears focus before removing items, so the focused marker is never one that is about
			// to be dropped.
			unSetFocusedItem();
			removeAllItems(false);
			addItems(items);
		}

		@Override
		protected boolean onLongPressHelper(int index, OverlayItem item)
		{
			// Every item must be a SpotOverlay, or this cast fails. A long press selects the spot
			// and a single tap asks for its information.
			spotOverlayListener.onSpotSelection(((SpotOverlay) item).getSpot());
			return true;
		}

		@Override
		protected boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapview)
		{
			spotOverlayListener.onSpotInformation(((SpotOverlay) item).getSpot());
			return true;
		}
	}
}
