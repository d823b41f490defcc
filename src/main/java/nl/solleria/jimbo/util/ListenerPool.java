package nl.solleria.jimbo.util;

import java.util.ArrayList;
import java.util.List;

import nl.solleria.jimbo.application.Blackboard;

/**
 * A class to manage and hold state about one or more listeners that change
 * their behaviour according to their active state.
 * 
 */

public class ListenerPool {

	private List<ListenerWrapper> listenerList = new ArrayList<ListenerWrapper>();
	private boolean isActive;
	private Blackboard blackboard;

    /**
	 * Instantiate the listener pool with the appropriate blackboard.
	 * 
	 * The blackboard is used by the manager class to update the listeners that
	 * are active.
	 * 
	 * @param blackboard The blackboard the listeners are registered with
	 */
	public ListenerPool(Blackboard blackboard) {
		this.blackboard = blackboard;
	}

    /**
     * Set the state of the listeners, updating all listeners that are currently active
     *
     * @param value Whether or not the listeners in this pool should be active
     */
	public void setActive(boolean value) {
		isActive = value;
		// Going active replays the last update each listener held while inactive; going inactive
		// only stops delivery.
		if (isActive) {
			notifyWrappedListeners();
		}
	}

    /**
     * Whether or not the listeners in this object are currently active
     *
     * @return Whether or not the current listeners are active
     */
	public boolean getActive() {
		return isActive;
	}

	/**
	 * If a listener is active, notify them of the latest updates
	 */
	protected void notifyWrappedListeners() {
		for (ListenerWrapper listener : listenerList) {
			listener.notifyOnActive();
		}
	}
	/**
	 * Add a listener as a wrapper to the blackboard framework, active by
	 * default. This setting is managed by the pool if the whole pool is asked
	 * to be inactive (for example in case of a pop-up view).
	 * 
	 * @param key The key of the state on which the listener should update
	 * @param listener The listener to add
	 * @return The wrapped listener. This listener is managed by the pool.
	 */
	public ListenerWrapper addListener(String key, Blackboard.AppStateListener listener) {
		ListenerWrapper listenerWrapper = new ListenerWrapper(listener);
		blackboard.addAppStateListener(key, listenerWrapper);
		listenerList.add(listenerWrapper);
		
		return listenerWrapper;
	} 
	
	/**
	 * Add a listener as a wrapper to the blackboard framework with an active
	 * state. In case the listener is active by default or not. This setting
	 * is managed by the pool if the whole pool is asked to be inactive (for example
	 * in case of a pop-up view).
	 * 
	 * @param key The key about state about which the listener should update
	 * @param listener The listener to add
	 * @param isActive Determine if the listener is active by default or not
	 * @return The wrapped listener. This listener is managed by the pool.
	 */
	public ListenerWrapper addListener(String key, Blackboard.AppStateListener listener, boolean isActive) {
		ListenerWrapper listenerWrapper = new ListenerWrapper(listener,isActive);
		blackboard.addAppStateListener(key, listenerWrapper);
		listenerList.add(listenerWrapper);
		
		return listenerWrapper;
	}
	
	/**
	 * Remove all the listeners 
	 */
	public void removeListeners() {
		// Listeners are removed by their wrapper, which is the object registered with the
		// blackboard.
		for ( Blackboard.AppStateListener listener : listenerList) {
			blackboard.removeAppStateListener(listener);
		}
		listenerList.clear();
	}

	/**
	 * Wrapped version of the listener class. This keeps track of the last
	 * notification and fires the notification when activated.
	 * 
	 */
	public class ListenerWrapper<T> implements Blackboard.AppStateListener<T> {
		private String lastKey = null;
		private T lastValue = null;

		private Blackboard.AppStateListener<T> wrapppedListener;
		private boolean active;

		public ListenerWrapper(Blackboard.AppStateListener<T> wrapppedListener, boolean active) {
			this.wrapppedListener = wrapppedListener;
			this.active = active;
		}

        public ListenerWrapper(Blackboard.AppStateListener<T> wrapppedListener) {
            this(wrapppedListener, true);
        }

		@Override
		public void onStateChanged(String key, T value) {
            // Updates are delivered only when both the pool and this listener are active;
            // otherwise only the newest key and value are kept, replacing earlier ones.
            if (isActive && active) {
                wrapppedListener.onStateChanged(key, value);
            } else {
                lastKey = key;
                lastValue = value;
            }
		}

		public void notifyOnActive() {
			// A held update is dropped even when the listener is inactive, so deactivated
			// listeners lose updates received while the pool was off.
			if (lastKey != null) {
				if ( active)
					wrapppedListener.onStateChanged(lastKey, lastValue);
			}
			lastKey = null;
			lastValue = null;
		}

        /**
         * Activate the listener for incoming updates by the blackboard
         */
		public void activate() {
			// Replays the held update even if the pool is still inactive.
			active = true;
			notifyOnActive();
		}

        /**
         * Deactivate the listener for further updates by the blackboard
         */
		public void deactivate() {
			active = false;
		}

	}

}
