// Stand-in for com.mapbox.mapboxsdk.annotations.MarkerOptions (Mapbox Android SDK 5.5.0): what a marker is made of.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {

    private LatLng position;
    private String title;
    private String snippet;
    private Icon icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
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

    public Marker getMarker() {
        // Builds a marker even with no position set, where the library throws an exception.
        return new Marker(this);
    }
}
