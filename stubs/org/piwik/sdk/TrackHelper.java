// Stand-in for the Piwik Android SDK's TrackHelper (not served on any registry reachable here):
// only the builders the app calls.
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fluent entry point: TrackHelper.track().event(..)... .with(tracker).
 */
public class TrackHelper {

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public DownloadBuilder download() {
        return new DownloadBuilder();
    }

    public static class EventBuilder {
        private final Map<String, String> mParams = new LinkedHashMap<>();

        EventBuilder(String category, String action) {
            mParams.put("e_c", category);
            mParams.put("e_a", action);
        }

        public EventBuilder name(String name) {
            mParams.put("e_n", name);
            return this;
        }

        public EventBuilder value(Float value) {
            mParams.put("e_v", String.valueOf(value));
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(mParams);
        }
    }

    public static class DownloadBuilder {
        private DownloadTracker.Extra mExtra;

        public DownloadBuilder identifier(DownloadTracker.Extra extra) {
            mExtra = extra;
            return this;
        }

        public void with(Tracker tracker) {
            new DownloadTracker(tracker).trackOnce(mExtra);
        }
    }
}
