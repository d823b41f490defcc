/*
 * An IntentService whose worker thread is named by TAG; it casts the hosting application to
 * JimboApplication and keeps it.
 */
package nl.solleria.jimbo.services;

import android.app.IntentService;
import android.content.Intent;

import nl.solleria.jimbo.application.JimboApplication;

public class PackageUpdateService extends IntentService
{
    protected static final String TAG = "offline_package_updater";
    protected JimboApplication application;

    public PackageUpdateService()
    {
        super(TAG);
        this.application = ((JimboApplication) getApplication());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
