/*
 * Shows the app version while the route service and the offline package service sync. It moves to
 * the activity registered as "onRouteSelection" once both syncs report finish and the splash
 * duration has passed since onStart. onStart resets the timer, makes the handler and runnable, and
 * starts both services. Their blackboard listeners set finishedRoutes and finishedPackages and
 * call continueOrWait, which either launches the next screen or posts itself again. onPause
 * cancels the pending runnable, and onResume starts polling again.
 */
package nl.solleria.jimbo.route.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import nl.solleria.jimbo.activity.BaseActivity;
import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.route.R;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.OfflinePackageService;
import nl.solleria.jimbo.services.Service;

public class SplashActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    protected long runnableTimer;
    protected Handler delayedHandler;
    protected Runnable delayedRunnable;
    protected boolean finishedRoutes = false;
    protected boolean finishedPackages = false;
    /**
     * Set just before the next activity starts, so later calls from the listeners or the runnable
     * do not launch it a second time.
     */
    protected boolean startedNext = false;

    protected ProgressBar progressBar;

    private static String TAG = "jimbo.SplashActivity";

    protected JimboApplication app;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.app = (JimboApplication)getApplication();

        // Hides the navigation and status bars so the splash fills the screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        TextView tv = findViewById(R.id.version);
        try {
            // Shows for example "v" + versionName + "-release"; if the package info lookup fails
            // the text falls back to "v?".
            tv.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "-release");
        }
        catch (PackageManager.NameNotFoundException e) {
            tv.setText("v?");
        }
        progressBar = findViewById(R.id.progress);
    }

    protected void continueOrWait() {
        // With a duration of 3000 ms and 1200 ms elapsed, diff becomes 1800; with 3500 ms elapsed
        // it becomes 0.
        long diff = System.currentTimeMillis() - runnableTimer;

        // Remaining wait time: splash duration resource - elapsed time
        if (diff > getResources().getInteger(R.integer.SPLASH_DURATION_IN_MS)) {
            diff = 0;
        }
        else {
            diff = getResources().getInteger(R.integer.SPLASH_DURATION_IN_MS)- diff;
        }

        // diff is 0 both when the duration has been exceeded and when elapsed time exactly equals
        // it.
        if (diff == 0 && areServicesInitialized() && !startedNext) { // Waited long enough since the
            // previous onStart method call and all services have finished updating
            // --> start next activity
            startedNext = true;
            startActivity(app.getIntentForActivity("onRouteSelection"));
            finish();
        } else {
            // Waits at most one second between checks: 1800 ms left posts after 1000 ms, and with
            // time up but syncs pending it rechecks every 1000 ms.
            delayedHandler.postDelayed(delayedRunnable, diff == 0 ? 1000 : Math.min(1000, diff)); // Post the runnable that will decide if
            // we start the next activity or not
        }
    }

    /**
     * Tells if both the routes and the offline packages have finished updating
     */
    protected boolean areServicesInitialized(){
        return finishedRoutes && finishedPackages;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart has already run by this point, reset the timer and started the services, so
        // this only (re)starts the polling loop that onPause stopped.
        continueOrWait();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is paused; onResume starts it again.
        delayedHandler.removeCallbacks(delayedRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer restarts on every onStart, so coming back to this screen waits the full
        // duration again.
        runnableTimer = System.currentTimeMillis();
        // A new handler and runnable are made on each start; onPause removes the runnable held in
        // these fields.
        delayedHandler = new Handler();
        delayedRunnable = new Runnable() {
            @Override
            public void run() {
                continueOrWait();
            }
        };
        startupServices();
    }

    protected void startupServices(){
        // look for updates of routes
        RouteService routeService = ((RouteService)app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class));
        // The listener may be told of several sync statuses; only finish marks the routes as done.
        addListener("routes.sync-status", new Blackboard.AppStateListener<Service.SyncStatus>() {
            @Override
            public void onStateChanged(String key, Service.SyncStatus value) {
                // Each finish also calls continueOrWait, so the next screen can open right away
                // instead of at the next one-second poll.
                if (Service.SyncStatus.finish == value) {
                    Log.i(TAG, "Finished updating routes");
                    finishedRoutes = true;
                    continueOrWait();
                }
            }
        });

        routeService.startUpdatingFromOnline();

        // look for new offline packages
        OfflinePackageService offlinePackageService = ((OfflinePackageService)app.getServicesRegistry().getOrCreateService("OfflinePackageService", OfflinePackageService.class));
        addListener("offline_packages.package-sync-state", new Blackboard.AppStateListener<Service.SyncStatus>() {
            @Override
            public void onStateChanged(String key, Service.SyncStatus value) {
                if (Service.SyncStatus.finish == value) {
                    Log.i(TAG, "Finished updating offline packages");
                    finishedPackages = true;
                    continueOrWait();
                }
            }
        });

        offlinePackageService.startUpdatingFromOnline();

        // Asks for fine location only when it is not yet granted, with request code 1;
        // continueOrWait does not check permissions, so the splash does not wait for the answer.
        requestPermissions();
    }


    protected void requestPermissions(){
        if (!hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
        }
    }
}
