// Stand-in for the Piwik Android SDK's dispatcher Packet (not served on any registry reachable
// here): the members OfflineDispatcher uses.
package org.piwik.sdk.dispatcher;

import java.net.URL;

import org.json.JSONObject;

/**
 * One request: a GET of the target URL when there is no JSON, else a POST of the JSON to it.
 * Packets read back from the store keep their time stamp and row id.
 */
public class Packet {
    private final URL mTargetURL;
    private final JSONObject mJSONObject;
    private final long mTimeStamp;
    private final long mId;

    public Packet(URL targetURL) {
        this(targetURL, null);
    }

    public Packet(URL targetURL, JSONObject jsonObject) {
        this(targetURL, jsonObject, System.currentTimeMillis(), -1);
    }

    public Packet(URL targetURL, JSONObject jsonObject, long timeStamp, long id) {
        mTargetURL = targetURL;
        mJSONObject = jsonObject;
        mTimeStamp = timeStamp;
        mId = id;
    }

    public URL getTargetURL() {
        return mTargetURL;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public long getId() {
        return mId;
    }
}
