/*
 * Reads or writes one named file through a Context. FileUtils.isAssetsUrl decides whether the name
 * means the packaged assets or the app's private internal storage. Reading passes the open stream
 * to a BaseInputHandler and returns what it builds. Writing passes an output stream and a value to
 * a BaseOutputHandler. Each method opens and closes its own stream, so calls can come in any
 * order.
 */
package nl.solleria.jimbo.client;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import nl.solleria.jimbo.util.FileUtils;

public class LocalFileClient {

    private static final String TAG = "jimbo.localfileclient";

    protected Context context;
    protected String uri;

    public LocalFileClient(Context context, String filename) {
        super();
        this.context = context;
        this.uri = filename;
    }

    public <T> T getAndProcessData(BaseInputHandler<T> baseHandler) throws IOException {
        InputStream is = null;
        try {
            Log.d(TAG, "Reading data from: " + uri);
            if (FileUtils.isAssetsUrl(uri)) {
                is = FileUtils.openFromAssets(context.getAssets(), uri);
            } else {
                is = context.openFileInput(uri);
            }
            // The stream closes in the finally block once the handler returns, so the handler must
            // finish reading before it returns.
            return baseHandler.process(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public <T> void writeData(BaseOutputHandler<T> baseHandler, T data) throws IOException {

        OutputStream os = null;

        try {
            if (FileUtils.isAssetsUrl(uri)) {
                // Assets are read-only, so a write to an asset name only logs and returns, without
                // calling the handler or throwing.
                Log.e(TAG, "Can't write to assets: " + uri);
            } else {
                os = context.openFileOutput(uri, Context.MODE_PRIVATE);
                Log.d(TAG, "Writing data to: " + uri);
                baseHandler.process(os, data);
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }
}
