package nl.solleria.jimbo.client;

import android.os.AsyncTask;

/**
 * GetListTask is an AsyncTask wrapper for getting a list. It asynchronously fetches a list of items
 * from the dataProvider and notifies on completion. The notification provides the results from the
 * query or an exception if the query failed.
 *
 */
public class GetListTask<Filter, ResultList> extends AsyncTask<Filter, Void, ResultList> {

    protected ResultsCallBack<ResultList> resultsCallBack = null;
    protected ListDataProvider<ResultList, Filter> dataProvider;
    protected Exception error;

    public GetListTask(ListDataProvider<ResultList, Filter> dataProvider, ResultsCallBack<ResultList> resultsCallBack) {
        this.dataProvider = dataProvider;
        this.resultsCallBack = resultsCallBack;
    }

    @Override
    protected ResultList doInBackground(Filter... params) {
        // Exceptions are caught and stored in error, which onPostExecute reports in place of the
        // results.
        ResultList results = null;
        try {
            error = null;
            if(params != null && params.length > 0) {
                results = dataProvider.getList(params[0]);
            } else {
                // TODO: check this case. Shouldn't be allowed?
                results = dataProvider.getList(null);
            }
        } catch (Exception e) {
            // logging of exception is left to call back
            error = e;
        }
        return results;
    }

    @Override
    protected void onPreExecute() {
        resultsCallBack.onStart();
    }

    @Override
    protected void onCancelled() {
        resultsCallBack.onEnd();
    }

    @Override
    protected void onPostExecute(ResultList results) {
        // onEnd always comes before processError or processResults. A cancelled task gets only
        // onEnd.
        resultsCallBack.onEnd();
        if(null != error) {
            resultsCallBack.processError(error);
        } else {
            resultsCallBack.processResults(results);
        }

    }

}
