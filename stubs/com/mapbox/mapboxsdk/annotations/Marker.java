// Stand-in for com.mapbox.mapboxsdk.annotations.Marker (Mapbox Android SDK 5.5.0): a marker added to the map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    /**
     * Fixed at creation here; the library's marker has setters for all four.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final Icon icon;

    Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Icon getIcon() {
        return icon;
    }
}
