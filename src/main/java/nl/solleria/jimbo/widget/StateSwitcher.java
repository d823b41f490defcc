/*
 * Layout that holds an integer state and tells registered listeners when it changes. Subclasses
 * report selections through notifyListeners, which skips unchanged values, while setState stores a
 * value silently, so listeners hear only of changes passed to notifyListeners.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class StateSwitcher extends LinearLayout {

    protected static final String TAG = "state_switcher";

    /**
     * Starts at 0, so a first selection of index 0 is not reported.
     */
    protected int state;

    protected List<StateListener> listeners = new ArrayList<>();

    public StateSwitcher(Context context) {
        super(context);
    }

    public StateSwitcher(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public StateSwitcher(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StateSwitcher(Context context, AttributeSet attributes, int defStyle, int defStyleRes) {
        super(context, attributes, defStyle, defStyleRes);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners(int newState) {
        // Repeats are dropped, e.g. with state 2, notifyListeners(2) does nothing; the state is
        // stored before listeners run, so getState inside a callback returns the new value.
        if (this.state != newState) {
            this.state = newState;
            for (StateListener listener : listeners) {
                listener.onStateChanged(this, this.state);
            }
        }
    }

    public interface StateListener {

        void onStateChanged(View view, int newState);

    }

}
