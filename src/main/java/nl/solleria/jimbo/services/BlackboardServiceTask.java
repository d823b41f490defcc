/*
 * Fetches a single object in parallel through an ObjectDataProvider and publishes it on the
 * application's Blackboard under objKey. The progress of the fetch is written to a separate
 * syncKey as start, error or finish.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.application.JimboApplication;
import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

public class BlackboardServiceTask<Result, ObjectFilter> extends GetObjectParallelTask<Result, ObjectFilter> implements ResultCallBack<Result> {

    protected static final String TAG = "blackboard_service_list";

    protected String objKey;
    protected JimboApplication jimboApplication;
    protected String syncKey;

    public BlackboardServiceTask(ObjectDataProvider<Result, ObjectFilter> objectProvider, JimboApplication jimboApplication, String objectKey, String syncKey){
        super(objectProvider, null);
        // The task registers itself as the result callback after super, because this cannot be
        // passed inside the super call.
        this.resultCallBack = this;
        this.jimboApplication = jimboApplication;
        this.objKey = objectKey;
        this.syncKey = syncKey;
    }

    @Override
    public void processResult(Result result) {
        // Blackboard listeners on objKey receive the fetched object.
        jimboApplication.getBlackboard().putVariable(objKey, result);
    }

    @Override
    public void processError(Exception e) {
        Log.e(TAG, "Error retrieving list", e);
        // Only syncKey records the failure; the object stored earlier under objKey is left
        // unchanged.
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.error);
    }

    @Override
    public void onStart() {
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.start);
    }

    @Override
    public void onEnd() {
        // Writes to the same syncKey as onStart and processError, so the last of these calls
        // decides the stored status.
        jimboApplication.getBlackboard().putVariable(syncKey, Service.SyncStatus.finish);
    }
}
