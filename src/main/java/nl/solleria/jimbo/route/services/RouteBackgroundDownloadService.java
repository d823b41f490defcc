/*
 * Downloads a route package in the background: the route id is taken from the intent's data
 * string, the route's details are fetched through the route service, and the returned route is
 * recorded as installing before the generic package download runs. The service is looked up in the
 * application's registry under "RouteService".
 */
package nl.solleria.jimbo.route.services;

import android.content.Intent;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.ResultCallbackLight;
import nl.solleria.jimbo.route.model.Route;
import nl.solleria.jimbo.services.PackageDownloadService;
import nl.solleria.jimbo.services.PackageService;

public class RouteBackgroundDownloadService extends PackageDownloadService {

    @Override
    protected PackageService getOrCreatePackageService() {
        JimboApplication jimboApplication = (JimboApplication) getApplication();
        return (PackageService) jimboApplication.getServicesRegistry().getOrCreateService("RouteService", RouteService.class);
    }

    @Override
    protected void download(Intent intent, String id){
        final String routeId = intent.getDataString();
        ((RouteService)packageService).startRetrievingRouteDetailsFromOnline(routeId, new ResultCallbackLight<Route>() {

            @Override
            public void processResult(Route onlineRoute) {
                // Keyed by the id of the returned route, while errors are reported under the id
                // taken from the intent.
                installingPackages.put(onlineRoute.getId(), onlineRoute);
            }

            @Override
            public void processError(Exception e) {
                handleError(routeId, e);
            }
        });
        super.download(intent, id);
    }


}
