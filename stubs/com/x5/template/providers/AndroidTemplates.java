// Stand-in for Chunk Templates' com.x5.template.providers.AndroidTemplates (not served on any
// registry reachable here): loads templates from the app's assets.
package com.x5.template.providers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads assets/<folder>/<name>.chtml.
 */
public class AndroidTemplates {
    private final Context mContext;
    private final String mFolder;

    public AndroidTemplates(Context context, String folder) {
        mContext = context;
        mFolder = folder;
    }

    /**
     * The template text (UTF-8); a missing template is an error.
     */
    public String load(String name) {
        try (InputStream in = mContext.getAssets().open(mFolder + "/" + name + ".chtml")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Cannot load template " + mFolder + "/" + name + ".chtml", e);
        }
    }
}
