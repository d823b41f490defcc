// Stand-in for the Piwik Android SDK's Tracker (not served on any registry reachable here):
// only the members the app calls. Hits go to the repo's own OfflineDispatcher.
package org.piwik.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.piwik.sdk.dispatcher.OfflineDispatcher;

/**
 * Turns tracking calls into Piwik tracking API queries for one site and hands them to its
 * dispatcher, which sends them to the tracker URL.
 */
public class Tracker {
    private final Piwik mPiwik;
    private final int mSiteId;
    private final OfflineDispatcher mDispatcher;
    private final String mVisitorId;
    private final Random mRandom = new Random();

    protected Tracker(String url, int siteId, Piwik piwik) throws MalformedURLException {
        mPiwik = piwik;
        mSiteId = siteId;
        mDispatcher = new OfflineDispatcher(piwik, new URL(url), null);
        // The visitor id (16 hex characters) is kept across sessions, so one install is one visitor.
        SharedPreferences prefs = getPreferences();
        String visitorId = prefs.getString("tracker.visitorid", null);
        if (visitorId == null) {
            visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            prefs.edit().putString("tracker.visitorid", visitorId).apply();
        }
        mVisitorId = visitorId;
    }

    Piwik getPiwik() {
        return mPiwik;
    }

    SharedPreferences getPreferences() {
        return mPiwik.getContext().getSharedPreferences("org.piwik.sdk", Context.MODE_PRIVATE);
    }

    public void setDispatchInterval(long dispatchInterval) {
        mDispatcher.setDispatchInterval(dispatchInterval);
    }

    public void dispatch() {
        mDispatcher.forceDispatch();
    }

    /**
     * Adds the parameters every hit carries to the hit's own ones and queues the query.
     */
    void track(Map<String, String> params) {
        params.put("idsite", String.valueOf(mSiteId));
        params.put("rec", "1");
        params.put("apiv", "1");
        params.put("_id", mVisitorId);
        params.put("rand", String.valueOf(mRandom.nextInt(Integer.MAX_VALUE)));
        if (!params.containsKey("url")) {
            params.put("url", "http://" + mPiwik.getContext().getPackageName() + "/");
        }
        mDispatcher.submit(OfflineDispatcher.urlEncodeUTF8(params));
    }
}
