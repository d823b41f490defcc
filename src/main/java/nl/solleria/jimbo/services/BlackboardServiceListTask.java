/*
 * Fetches a list in parallel through a ListDataProvider and publishes the result on the
 * application's Blackboard under listKey. The progress of the fetch is written to a separate
 * syncKey as start, error or finish.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;

public class BlackboardServiceListTask<Filter, ResultList> extends GetListParallelTask<Filter, ResultList> implements ResultsCallBack<ResultList> {

    protected static final String TAG = "blackboard_service_list";

    protected String listKey;
    protected JimboApplication jimboApplication;
    protected String syncKey;

    public BlackboardServiceListTask(ListDataProvider<ResultList, Filter> listProvider, JimboApplication jimboApplication, String listKey, String syncKey){
        super(listProvider, null);
        // The callback is assigned after super, because Java does not allow this as an argument to
        // an explicit constructor call.
        this.resultsCallBack = this;
        this.jimboApplication = jimboApplication;
        this.listKey = listKey;
        this.syncKey = syncKey;
    }

    @Override
    public void processResults(ResultList result) {
        jimboApplication.getBlackboard().putVariable(listKey, result);
    }

    @Override
    public void processError(Exception e) {
        Log.e(TAG, "Error retrieving list", e);
        // The error goes to syncKey, not listKey, so the last published list stays on the
        // blackboard.
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.error);
    }

    @Override
    public void onStart() {
        // onStart, processError and onEnd all write to the same syncKey, so whichever runs last
        // sets the value readers see.
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.start);
    }

    @Override
    public void onEnd() {
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.finish);
    }
}
