package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.GetObjectParallelTask;
import nl.solleria.jimbo.client.ObjectDataProvider;
import nl.solleria.jimbo.client.ResultCallBack;

/**
 * Base class for services that provide both offline and online
 * data for an object
 */
public abstract class OnAndOfflineObjectService<Result,Filter> 
implements ObjectDataProvider<Result,Filter>,OnAndOfflineCombiner<Result,Filter>{

	/**
	 * Holds the combined object and is reused on later calls while doCache is true.
	 */
	protected Result result;
	
	// optional caching of queries
	protected boolean doCache=true;
	
	static String TAG = "objectservice";

	protected ObjectDataProvider<Result,Filter> localClient;
	protected ObjectDataProvider<Result,Filter> httpClient;
	
	
	
	public OnAndOfflineObjectService() {}
	
	public OnAndOfflineObjectService(ObjectDataProvider<Result,Filter> localClient,
			ObjectDataProvider<Result,Filter> httpClient) {
		super();
		this.localClient = localClient;
		this.httpClient = httpClient;
	}

	/**
	 * First data is loaded from the local client, then from the http client.
	 * Data is combined according to the {@link #combine(Object, Object)} method. 
	 * The combined data is stored when the http client returned data.
	 */
	@Override
	public Result getObject(Filter filter) {
		// The cache check ignores the filter, so a second call with another filter returns the
		// first result.
		if (!doCache||result==null){
			Result localResult = null;
			Result httpResult = null;
			
			if (localClient!=null){
				try{
					localResult = localClient.getObject(filter);
				} catch (Exception e){
					// Failure of the local lookup is logged as a warning only; the http lookup
					// still runs.
					Log.w(TAG, "Error retrieving local object ("+e.getMessage()+"), let's assume it doesn't exist yet.");
				}
			}
			
			if (httpClient!=null){
				try{
					httpResult = httpClient.getObject(filter);
				} catch (Exception e){
					Log.e(TAG, "Error retrieving http object", e);
				}
			}
			
			// combine must cope with a null local result, a null http result, or both.
			result = combine(localResult, httpResult);
			
			// Write back only when http answered, so the stored copy always includes fresh data.
			if (httpResult!=null){
				try{
					store(result,filter);
				} catch (Exception e){
					Log.e(TAG, "Error storing combined object", e);
				}
			}
		}

		return result;
	}
	
	/**
	 * Retrieves the object in a background task. Use this if you do not want to execute
	 * the http call in the UI thread.
	 */
	public void getObjectAsync(Filter filter, ResultCallBack<Result> callback){
		GetObjectParallelTask<Result, Filter> task = new GetObjectParallelTask<Result,Filter>(this, callback);
		task.doExecute(filter);
	}

	public ObjectDataProvider<Result,Filter> getLocalClient() {
		return localClient;
	}

	public void setLocalClient(ObjectDataProvider<Result,Filter> localClient) {
		this.localClient = localClient;
	}

	public ObjectDataProvider<Result,Filter> getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(ObjectDataProvider<Result,Filter> httpClient) {
		this.httpClient = httpClient;
	}


	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}

	

	
}
