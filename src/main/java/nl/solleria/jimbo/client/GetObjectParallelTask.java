package nl.solleria.jimbo.client;

import android.os.AsyncTask;

/**
 * Parallel extension of @link GetObjectTask
 *
 * @see GetObjectTask
 *
 */
public class GetObjectParallelTask<Result, ObjectFilter> extends GetObjectTask<Result, ObjectFilter> {

    /**
     * Unlike execute(), this runs concurrently with other tasks.
     */
    public GetObjectParallelTask(ObjectDataProvider<Result, ObjectFilter> dataProvider, ResultCallBack<Result> resultCallBack) {
        super(dataProvider, resultCallBack);
    }

    /**
     * Executes this en dispatches the task to the thread pool executor.
     *
     * @param params filters, only the first one is used
     */
    public void doExecute(ObjectFilter... params) {
        // Runs on the shared pool, so the order of completion between tasks is not guaranteed.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

}
