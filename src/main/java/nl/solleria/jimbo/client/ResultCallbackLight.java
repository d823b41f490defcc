/*
 * Base for single-result callbacks that only need processResult. Errors are logged under a shared
 * tag, and the start and end hooks do nothing.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

public abstract class ResultCallbackLight<Result> implements ResultCallBack<Result> {

    protected static final String TAG = "callback_light";

    @Override
    public void processError(Exception e) {
        Log.e(TAG, "Exception processing results", e);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onEnd() {

    }
}
