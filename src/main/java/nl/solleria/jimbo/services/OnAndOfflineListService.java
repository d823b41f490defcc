/*
 * Reads a list from a local and an http source, merges the two and keeps the merged list in
 * memory. getList asks the local client and then the http client, turning an exception from either
 * into a logged null. The subclass hook combine merges the two values, and store persists the
 * merge only when the http client returned a non-null list. getListAsync passes this service and
 * the callback to a GetListParallelTask and starts it with the filter.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.GetListParallelTask;
import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ResultsCallBack;

public abstract class OnAndOfflineListService<ResultList, Filter> implements
		ListDataProvider<ResultList, Filter>, OnAndOfflineCombiner<ResultList, Filter> {

	/**
	 * One cached list for every filter: while doCache is true and this is non-null, getList
	 * ignores its filter argument.
	 */
	protected ResultList results;

	// optional caching of queries
	protected boolean doCache = true;

	static String TAG = "listservice";

	protected ListDataProvider<ResultList, Filter> localClient;
	protected ListDataProvider<ResultList, Filter> httpClient;

	public OnAndOfflineListService() {
	}

	public OnAndOfflineListService(ListDataProvider<ResultList, Filter> localClient,
			ListDataProvider<ResultList, Filter> httpClient) {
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
	public ResultList getList(Filter filter) {
		if (!doCache || results == null) {
			ResultList localResults = null;
			ResultList httpResults = null;

			if (localClient != null) {
				try {
					localResults = localClient.getList(filter);
				} catch (Exception e) {
					Log.w(TAG, "Error retrieving local list (" + e.getMessage()
							+ "), let's assume it doesn't exist yet.");
				}
			}

			if (httpClient != null) {
				try {
					httpResults = httpClient.getList(filter);
				} catch (Exception e) {
					Log.e(TAG, "Error retrieving http list", e);
				}
			}
			
			// combine must accept null for either side, for example when the http call threw or
			// httpClient is null.
			results = combine(localResults, httpResults);

			// A failing store is only logged; the merged list is still cached and returned.
			if (httpResults != null) {
				try {
					store(results, filter);
				} catch (Exception e) {
					Log.e(TAG, "Error storing combined list", e);
				}
			}
		}

		return results;
	}

	/**
	 * Returns the task it has already started, so the caller keeps a handle on the work in
	 * progress.
	 */
	public GetListParallelTask<Filter,ResultList> getListAsync(Filter filter, ResultsCallBack<ResultList> callback) {
		GetListParallelTask<Filter, ResultList> task = new GetListParallelTask<Filter, ResultList>(
				this, callback);
		task.doExecute(filter);
		return task;		
	}
	
	public void setLocalClient(ListDataProvider<ResultList, Filter> localClient) {
		this.localClient = localClient;
	}

	public void setHttpClient(ListDataProvider<ResultList, Filter> httpClient) {
		this.httpClient = httpClient;
	}

	public ListDataProvider<ResultList, Filter> getLocalClient() {
		return localClient;
	}

	public ListDataProvider<ResultList, Filter> getHttpClient() {
		return httpClient;
	}

	/**
	 * false forces both clients to be queried on every getList call.
	 */
	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}

}
