/*
 * Shared base for route screens. onCreate gets the route and routepoint services from the
 * application registry, grabs the vibrator, and shows any "application.error" blackboard value as
 * a long toast. The route and routepoint filters are kept on the application blackboard rather
 * than in fields, so every activity that reads the same key sees the same filter. checkGPSEnabled
 * runs a two-step flow: it asks for fine-location permission if that is missing, and once the
 * permission is granted, checkLocationProvider offers to open the system location settings when
 * GPS is off. setContentView also installs the layout's titleBar toolbar as the action bar.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteFilter;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.route.services.RoutepointFilter;
import nl.solleria.jimbo.route.services.RoutepointService;
import nl.solleria.jimbo.services.LocationTrackingService;
import nl.solleria.jimbo.util.DialogHelper;
import nl.solleria.jimbo.util.ToastFactory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseRouteActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = BaseRouteActivity.class.getSimpleName();
    /**
     * Assigned in onCreate, so subclasses can only rely on it from onCreate onward.
     */
    protected RouteService routeService;
    protected RoutepointService routepointService;
    /**
     * Obtained in onCreate for subclasses; this class does not use it itself.
     */
    protected Vibrator vibrator;

    public BaseRouteActivity() {
    }

    protected RouteService getRouteService() {
        return routeService;
    }

    public RoutepointService getRoutepointService() {
        return routepointService;
    }


    /**
     * The cast throws ClassCastException if anything other than a RouteFilter is stored under
     * "routes.filter".
     */
    protected RouteFilter getRouteFilter() {
        return (RouteFilter) jimboApplication.getBlackboard().getVariable("routes.filter");
    }

    /**
     * Stores the filter under the same key that getRouteFilter reads.
     */
    protected void setRouteFilter(RouteFilter routeFilter) {
        jimboApplication.getBlackboard().putVariable("routes.filter", routeFilter);
    }

    /**
     * Follows the same pattern under "routes.routepoints.filter". BaseRoutepointActivity reads
     * this filter, modifies it and writes it back, and also listens to this key to refresh its
     * filter view.
     */
    protected RoutepointFilter getRoutepointFilter() {
        return (RoutepointFilter) jimboApplication.getBlackboard().getVariable("routes.routepoints.filter");
    }

    protected void setRoutepointFilter(RoutepointFilter filter) {
        jimboApplication.getBlackboard().putVariable("routes.routepoints.filter", filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve route service
        routeService = (RouteService)
                jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);

        // retrieve routepoint service
        routepointService = (RoutepointService)
                jimboApplication.getServicesRegistry().getOrCreateService("RoutepointService", RoutepointService.class);

        // Fetched once here and kept for subclasses.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Errors posted under "application.error" are shown as a long toast, with the application
        // object as the context.
        addListener("application.error", new Blackboard.AppStateListener<String>() {
            @Override
            public void onStateChanged(String key, String text) {
                ToastFactory.makeText(jimboApplication, text, Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // The toolbar is looked up after super.setContentView so that the new layout's views can
        // be found. A layout without a titleBar gets no action bar from this method.
        Toolbar titleBar = ((Toolbar) findViewById(R.id.titleBar));
        // The getSupportActionBar check stops a second setContentView call from replacing an
        // action bar that is already installed.
        if(titleBar != null  && getSupportActionBar() == null) {
            setSupportActionBar(titleBar);

            // The test-mode marker is only updated when the toolbar has just been installed.
            // INVISIBLE keeps the marker's space in the layout, unlike GONE.
            View testMode = findViewById(R.id.testMode);
            if(testMode != null) {
                testMode.setVisibility(((JimboApplication)getApplication()).isTestMode() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    /**
     * Entry point for location checks. When fine-location permission is missing, it requests it
     * with request code 1, and the flow resumes in onRequestPermissionsResult; otherwise it goes
     * straight to checkLocationProvider.
     */
    protected void checkGPSEnabled() {
        LocationTrackingService locationTrackingService = (LocationTrackingService) jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);
        if(!hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and ticked the 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
        else {
            checkLocationProvider();
        }
    }

    /**
     * Does nothing when the tracking service reports GPS as enabled. Otherwise it shows a dialog
     * whose positive button opens the system location settings and whose negative button only
     * dismisses the dialog.
     */
    protected void checkLocationProvider() {
        LocationTrackingService locationTrackingService = (LocationTrackingService)
                jimboApplication.getServicesRegistry().getOrCreateService("LocationTrackingService", LocationTrackingService.class);

        if(!locationTrackingService.gpsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means back-press cannot dismiss the dialog, so the user must
            // choose one of the two buttons.
            builder.setMessage(getString(R.string.gps_disabled))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.enable_gps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            showGpsOptions();
                        }
                    });
            builder.setNegativeButton(getString(R.string.disable_gps), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {

        // Code 1 matches the request made in checkGPSEnabled; results for any other code are
        // ignored.
        if (requestCode == 1) {
            // Both permissions default to granted and are overwritten by the results actually returned.
            Map<String,Integer> perms = new HashMap<String, Integer>();
            // Initial
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

            // An empty results array means the permission interaction was interrupted, so no
            // dialog is shown and no further check runs.
            if(results.length > 0) {
                // Results are matched to permissions by index. For example, permissions
                // [ACCESS_FINE_LOCATION] with results [PERMISSION_DENIED] overwrites the granted
                // default, and the permissions_required dialog appears.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], results[i]);
                }
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    DialogHelper.inform(this, getResources().getString(R.string.permissions_required));
                }
                else {
                    // The permission is granted, so the flow continues with the second step of
                    // checkGPSEnabled.
                    checkLocationProvider();
                }
            }


        }
    }

    protected void showGpsOptions() {
        // Opens the system screen for turning location providers on; nothing here checks GPS again
        // after the user returns.
        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    @Override
    public void back(View v) {
        // Closes this activity, which returns the user to the previous activity on the back stack.
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its custom fonts apply to the views
        // inflated in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
