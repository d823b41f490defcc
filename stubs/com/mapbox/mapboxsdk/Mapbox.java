// Stand-in for com.mapbox.mapboxsdk.Mapbox (Mapbox Android SDK 5.5.0): keeps the application context and access token.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        // Each call replaces the instance here; the library keeps its first one.
        instance = new Mapbox(context.getApplicationContext(), accessToken);
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }

    public static String getAccessToken() {
        return instance.accessToken;
    }
}
