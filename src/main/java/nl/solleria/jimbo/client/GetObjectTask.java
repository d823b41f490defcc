package nl.solleria.jimbo.client;

import android.os.AsyncTask;

/**
 * GetObjectTask is an AsyncTask wrapper for getting a single object. It asynchronously fetches an object
 * from the dataProvider and notifies on completion. The notification provides the result from the
 * query or an exception if the query failed.
 *
 */
public class GetObjectTask<Result, ObjectFilter> extends AsyncTask<ObjectFilter, Void, Result> {

    protected ResultCallBack<Result> resultCallBack = null;
    protected ObjectDataProvider<Result, ObjectFilter> dataProvider;
    protected Exception error;

    public GetObjectTask(ObjectDataProvider<Result, ObjectFilter> dataProvider, ResultCallBack<Result> resultCallBack) {
        this.dataProvider = dataProvider;
        this.resultCallBack = resultCallBack;
    }

    @Override
    protected Result doInBackground(ObjectFilter... params) {
        // Exceptions are caught and stored in error, which onPostExecute reports in place of the
        // result.
        Result result = null;
        try {
            error = null;
            if(params != null && params.length > 0) {
                result = dataProvider.getObject(params[0]);
            } else {
                // TODO: check this case. Shouldn't be allowed?
                result = dataProvider.getObject(null);
            }
        } catch (Exception e) {
            // logging of exception is left to call back
            error = e;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        resultCallBack.onStart();
    }

    @Override
    protected void onCancelled(Result result) {
        resultCallBack.onEnd();
    }

    @Override
    protected void onPostExecute(Result result) {
        // onEnd always comes before processError or processResult. A cancelled task gets only
        // onEnd.
        resultCallBack.onEnd();
        if(null != error) {
            resultCallBack.processError(error);
        } else {
            resultCallBack.processResult(result);
        }

    }

}
