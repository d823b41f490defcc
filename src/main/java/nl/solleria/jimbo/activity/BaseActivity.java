package nl.solleria.jimbo.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.util.ListenerPool;

/**
 * Base of the app's screens. Blackboard listeners added with addListener live as long as the
 * screen: they are held while it is paused, get the latest update on resume and are removed when
 * it is destroyed.
 */
public class BaseActivity extends AppCompatActivity {

    protected JimboApplication jimboApplication;
    private ListenerPool listenerPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so jimboApplication is set before a subclass's onCreate uses
        // it.
        super.onCreate(savedInstanceState);
        jimboApplication = (JimboApplication) getApplication();
        // Created in onCreate, so subclasses can call addListener only after super.onCreate.
        listenerPool = new ListenerPool(jimboApplication.getBlackboard());
    }

    @Override
    protected void onResume() {
        super.onResume();
        listenerPool.setActive(true);
    }

    @Override
    protected void onPause() {
        // Deactivated before the pause completes, so no held listener runs while the screen is
        // paused.
        listenerPool.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Listeners leave the blackboard here. Without this they would stay registered after the
        // screen is gone.
        listenerPool.removeListeners();
        super.onDestroy();
    }

    public <T> Blackboard.AppStateListener<T> addListener(String key, Blackboard.AppStateListener<T> listener) {
        return listenerPool.addListener(key, listener);
    }

    /**
     * Gives true when no permissions are named. The first permission not granted gives false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a View so that a layout's onClick attribute can name it.
     */
    public void back(View view) {
        finish();
    }
}
