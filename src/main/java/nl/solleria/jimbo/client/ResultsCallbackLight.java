/*
 * Base for list callbacks that only need processResults, with empty start and end hooks.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

public abstract class ResultsCallbackLight<ResultList> implements ResultsCallBack<ResultList> {

    protected static final String TAG = "callback_light";
    protected Exception exception;

    @Override
    public void processError(Exception e) {
        this.exception = e;
        Log.e(TAG, "Exception processing results", e);
        // Errors still reach processResults, with null, so subclasses must accept null and can
        // read the stored exception.
        processResults(null);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onEnd() {

    }
}
