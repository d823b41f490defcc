/*
 * Turns the ToggleButton children of a layout into a state selector: with several buttons they act
 * like radio buttons whose index is the state, while a single button acts as an on/off switch
 * giving 1 or 0. onFinishInflate counts the buttons and registers click handling, so oneButton is
 * only meaningful after inflation. Clicks update the check marks and report through
 * notifyListeners, while setState pushes a state onto the buttons without notifying anyone.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

public class ButtonStateSwitcher extends StateSwitcher implements View.OnClickListener {

    protected boolean oneButton;

    public ButtonStateSwitcher(Context context) {
        super(context);
    }

    public ButtonStateSwitcher(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public ButtonStateSwitcher(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ButtonStateSwitcher(Context context, AttributeSet attributes, int defStyle, int defStyleRes) {
        super(context, attributes, defStyle, defStyleRes);
    }

    @Override
    public void setState(int state) {
        super.setState(state);

        int buttonNr = 0;
        for (int n = 0; n < getChildCount(); n++) {
            if (getChildAt(n) instanceof ToggleButton) {
                // A lone button is checked only for state 1, e.g. setState(0) unchecks it.
                if (oneButton) {
                    ((ToggleButton) getChildAt(n)).setChecked(state == 1);
                } else {
                    ((ToggleButton) getChildAt(n)).setChecked(state == buttonNr);
                }
                // Only ToggleButtons advance the index, so other children between them don't shift
                // state numbers.
                buttonNr++;
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int nrOfButtons = 0;
        for (int n = 0; n < getChildCount(); n++) {
            if (getChildAt(n) instanceof ToggleButton) {
                nrOfButtons++;

                ToggleButton button = (ToggleButton) getChildAt(n);
                button.setOnClickListener(this);
            }
        }

        oneButton = (nrOfButtons == 1) ? true : false;
    }

    @Override
    public void onClick(View view) {
        int buttonNr = 0;
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            if (child instanceof ToggleButton) {
                ToggleButton tb = (ToggleButton) child;
                if (oneButton) {
                    int enabledState = 0;
                    // The button has already toggled itself before onClick runs, so its new
                    // checked value is the state.
                    if (tb.isChecked()) {
                        enabledState = 1;
                    } else {
                        enabledState = 0;
                    }
                    notifyListeners(enabledState);
                    break;
                } else {
                    // Checks the clicked button and unchecks the rest, so clicking an
                    // already-checked button, which toggled it off, turns it back on.
                    tb.setChecked(view == getChildAt(n));

                    if (view == child) {
                        Log.d(TAG, "Button selected: " + view + " (" + buttonNr + ").");
                        notifyListeners(buttonNr);
                    }

                    buttonNr++;
                }
            }
        }
    }

}
