// Stand-in for the Piwik Android SDK's TrackerBulkURLWrapper (not served on any registry
// reachable here): the members OfflineDispatcher uses.
package org.piwik.sdk.dispatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits queued hit queries ("?idsite=..&rec=1..") into pages. A page is sent either as one
 * GET of api URL + query, or as a bulk POST {"requests":[queries], "token_auth":..} to the api URL.
 */
public class TrackerBulkURLWrapper implements Iterable<TrackerBulkURLWrapper.Page> {
    private static final int EVENTS_PER_PAGE = 20;
    private final URL mApiUrl;
    private final List<String> mEvents;
    private final String mAuthToken;

    public TrackerBulkURLWrapper(URL apiUrl, List<String> events, String authToken) {
        mApiUrl = apiUrl;
        mEvents = events;
        mAuthToken = authToken;
    }

    public static class Page {
        final int fromIndex;
        final int toIndex;

        Page(int fromIndex, int toIndex) {
            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
        }

        public int elementsCount() {
            return toIndex - fromIndex;
        }
    }

    @Override
    public Iterator<Page> iterator() {
        List<Page> pages = new ArrayList<>();
        for (int from = 0; from < mEvents.size(); from += EVENTS_PER_PAGE) {
            pages.add(new Page(from, Math.min(from + EVENTS_PER_PAGE, mEvents.size())));
        }
        return pages.iterator();
    }

    public URL getApiUrl() {
        return mApiUrl;
    }

    /**
     * The page's queries as a bulk request body, or null if it cannot be built.
     */
    public JSONObject getEvents(Page page) {
        JSONObject json = new JSONObject();
        try {
            json.put("requests", new JSONArray(mEvents.subList(page.fromIndex, page.toIndex)));
            if (mAuthToken != null) {
                json.put("token_auth", mAuthToken);
            }
        } catch (JSONException e) {
            return null;
        }
        return json;
    }

    /**
     * The URL of the page's first query, or null if it does not form a URL.
     */
    public URL getEventUrl(Page page) {
        try {
            return new URL(mApiUrl.toString() + mEvents.get(page.fromIndex));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
