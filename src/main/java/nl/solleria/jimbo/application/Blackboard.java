package nl.solleria.jimbo.application;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The application wide store of state values by key. Listeners registered for a key are told
 * about every put of that key, even when the same object is put again, so callers can change a
 * value in place and put it back to notify the observers.
 *
 * Listeners are called on the main thread: a put from another thread is handed over to it.
 */
public class Blackboard {

    public interface AppStateListener<T> {
        void onStateChanged(String key, T value);
    }

    protected Context context;
    protected final Map<String, Object> variables = new HashMap<>();
    protected final Map<String, List<AppStateListener>> listeners = new HashMap<>();
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Blackboard(Context context) {
        this.context = context;
    }

    /**
     * The cast is unchecked. Asking for the wrong type fails only where the caller uses the
     * result.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getVariable(String key) {
        return (T) variables.get(key);
    }

    /**
     * Listeners are told outside the lock, so they can call back into the blackboard.
     */
    public void putVariable(final String key, final Object value) {
        synchronized (this) {
            variables.put(key, value);
        }
        // On the main thread listeners run before putVariable returns. From any other thread they
        // run later with the value put, even if a newer one has arrived meanwhile.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyListeners(key, value);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(key, value);
                }
            });
        }
    }

    /**
     * Registers the listener for the key and hands it the key's current value at once, when
     * there is one.
     */
    @SuppressWarnings("unchecked")
    public <T> AppStateListener<T> addAppStateListener(String key, AppStateListener<T> listener) {
        // Registering and reading the value under one lock means no put falls between them unseen.
        Object value;
        synchronized (this) {
            List<AppStateListener> keyListeners = listeners.get(key);
            if (keyListeners == null) {
                keyListeners = new ArrayList<>();
                listeners.put(key, keyListeners);
            }
            keyListeners.add(listener);
            value = variables.get(key);
        }
        // A stored null counts as no value, so no first call is made. The first call runs on the
        // calling thread.
        if (value != null) {
            listener.onStateChanged(key, (T) value);
        }
        return listener;
    }

    /**
     * Removes the listener from every key it is registered for.
     */
    public synchronized void removeAppStateListener(AppStateListener listener) {
        for (List<AppStateListener> keyListeners : listeners.values()) {
            // Only the first registration per key is removed, so a listener added twice for a key
            // stays once.
            keyListeners.remove(listener);
        }
    }

    public synchronized void removeAllListeners() {
        // Removes the listeners of every key for every caller. The values stay.
        listeners.clear();
    }

    @SuppressWarnings("unchecked")
    protected void notifyListeners(String key, Object value) {
        List<AppStateListener> keyListeners;
        synchronized (this) {
            // A copy, because listeners add and remove listeners while they are told.
            keyListeners = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : new ArrayList<AppStateListener>();
        }
        for (AppStateListener listener : keyListeners) {
            listener.onStateChanged(key, value);
        }
    }
}
