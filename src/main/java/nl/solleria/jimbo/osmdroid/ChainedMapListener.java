/*
 * Fans out every osmdroid scroll and zoom event to each added listener in the order they were
 * added. It always reports the event as handled, whatever the listeners return.
 */
package nl.solleria.jimbo.osmdroid;

import java.util.ArrayList;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

public class ChainedMapListener implements MapListener {

	@Override
	public boolean onScroll(ScrollEvent event) {
		for(MapListener ml : this.mapListeners) {
			ml.onScroll(event);
		}
		return true;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		for(MapListener ml : this.mapListeners) {
			ml.onZoom(event);
		}
		return true;
	}

	private ArrayList<MapListener> mapListeners = new ArrayList<MapListener>();
	
	/**
	 * The constructor takes the first listener, and add appends further ones.
	 */
	public ChainedMapListener(MapListener ml) {
		this.add(ml);
	}
	
	public void add(MapListener ml) {
		this.mapListeners.add(ml);
	}

}
