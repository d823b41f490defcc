// Stand-in for com.mapbox.mapboxsdk.annotations.IconFactory (Mapbox Android SDK 5.5.0): makes marker icons from bitmaps.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {

    private static IconFactory instance;

    /**
     * The context is ignored here, unlike Mapbox, which reads the screen density from it.
     */
    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null) {
            instance = new IconFactory();
        }
        return instance;
    }

    public Icon fromBitmap(Bitmap bitmap) {
        return new Icon(bitmap);
    }
}
