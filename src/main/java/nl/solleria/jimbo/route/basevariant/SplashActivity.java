/*
 * Splash screen that gets or creates the route service, asks it to start updating from online, and
 * counts services as initialized once the route sync reports finish.
 */
package nl.solleria.jimbo.route.basevariant;

import android.util.Log;

import nl.solleria.jimbo.application.Blackboard;
import nl.solleria.jimbo.route.services.RouteService;
import nl.solleria.jimbo.services.Service;

public class SplashActivity extends nl.solleria.jimbo.route.activity.SplashActivity
{
    private static String TAG = "jimbo.SplashActivity";

    @Override
    protected void startupServices()
    {
        RouteService routeService =
                (RouteService) app.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);

        // The listener is registered before startUpdatingFromOnline, so a finish status raised by
        // that update is not missed; every other status is ignored.
        addListener("routes.sync-status",
                new Blackboard.AppStateListener<Service.SyncStatus>()
                {
                    @Override
                    public void onStateChanged(String id, Service.SyncStatus value)
                    {
                        if (Service.SyncStatus.finish == value)
                        {
                            Log.i(TAG, "Finished updating routes");
                            // finishedRoutes is what areServicesInitialized returns, so it is set
                            // before continueOrWait runs.
                            finishedRoutes = true;
                            continueOrWait();
                        }
                    }
                });

        routeService.startUpdatingFromOnline();
    }

    @Override
    protected boolean areServicesInitialized()
    {
        return finishedRoutes;
    }
}
