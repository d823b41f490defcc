package nl.solleria.jimbo.client;

import android.os.AsyncTask;

/**
 * Parallel extension of @link GetListTask
 *
 * @see GetListTask
 *
 */
public class GetListParallelTask<Filter, ResultList> extends GetListTask<Filter, ResultList> {

    /**
     * Unlike execute(), this runs concurrently with other tasks.
     */
    public GetListParallelTask(ListDataProvider<ResultList, Filter> dataProvider
            , ResultsCallBack<ResultList> resultsCallBack) {
        super(dataProvider, resultsCallBack);
    }

    /**
     * Executes this en dispatches the task to the thread pool executor.
     *
     * @param params filters, only the first one is used
     */
    public void doExecute(Filter... params) {
        // Runs on the shared pool, so the order of completion between tasks is not guaranteed.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
