/*
 * Makes the download service work with the offline package service, which it gets from the
 * application's services registry through getOrCreateService under OfflinePackageService.name.
 */
package nl.solleria.jimbo.services;

import nl.solleria.jimbo.application.JimboApplication;

public class OfflinePackageDownloadService extends PackageDownloadService {

    @Override
    protected PackageService getOrCreatePackageService() {
        JimboApplication jimboApplication = (JimboApplication) getApplication();
        PackageService packageService = (PackageService) jimboApplication.getServicesRegistry()
                .getOrCreateService(OfflinePackageService.name, OfflinePackageService.class);
        return packageService;
    }
}
