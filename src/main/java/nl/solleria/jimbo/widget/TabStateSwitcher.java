/*
 * Turns tab selection in a TabLayout child into the switcher's state, using the tab position.
 * onFinishInflate hooks this class as the selection listener of each TabLayout child present at
 * inflation, so TabLayouts added later are not seen.
 */
package nl.solleria.jimbo.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;

public class TabStateSwitcher extends StateSwitcher implements TabLayout.OnTabSelectedListener {

    public TabStateSwitcher(Context context) {
        super(context);
    }

    public TabStateSwitcher(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public TabStateSwitcher(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TabStateSwitcher(Context context, AttributeSet attributes, int defStyle, int defStyleRes) {
        super(context, attributes, defStyle, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int n = 0; n < getChildCount(); n++) {
            if (getChildAt(n) instanceof TabLayout) {
                TabLayout tabLayout = (TabLayout) getChildAt(n);
                // setOnTabSelectedListener replaces any listener already set on that TabLayout.
                tabLayout.setOnTabSelectedListener(this);
            }
        }

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "Tab selected: " + tab + " (" + tab.getPosition() + ").");
        // Positions are zero-based, so the first tab maps to state 0.
        notifyListeners(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting passes the same position, which notifyListeners drops unless setState
        // changed the state in between.
        notifyListeners(tab.getPosition());
    }
}
