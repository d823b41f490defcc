/*
 * Builds the settings screen in code as one full-width switch. The switch shows the application's
 * test mode flag and writes each toggle straight back to the application.
 */
package nl.solleria.jimbo.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import nl.solleria.common.R;

/**
 * The app's settings: a switch for test mode, which the application keeps in its preferences.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Switch testModeSwitch = new Switch(this);
        testModeSwitch.setText(R.string.test_mode);
        // These padding values are pixels, not density-independent units.
        testModeSwitch.setPadding(32, 32, 32, 32);
        // The state is set before the listener is attached, so showing the current value does not
        // write it back.
        testModeSwitch.setChecked(jimboApplication.isTestMode());
        testModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                jimboApplication.setTestMode(isChecked);
            }
        });
        setContentView(testModeSwitch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
