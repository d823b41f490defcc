// Stand-in for the Piwik Android SDK's Piwik class (not served on any registry reachable here):
// only the members the app and OfflineDispatcher call.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;

/**
 * One per process; holds the application context and makes trackers.
 */
public class Piwik {
    private static Piwik sInstance;
    private final Context mContext;

    private Piwik(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Piwik(context);
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The app never turns dry run on, so every packet really goes out (or into the store).
     */
    public boolean isDryRun() {
        return false;
    }

    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(trackerUrl, siteId, this);
    }
}
