/*
 * Merges an object and a list, each read from a local source and an http source, into one result
 * and keeps it in memory. getObject and getList follow the same steps: ask the local client, then
 * the http client, and turn any exception from either into a logged null. Both values then go to
 * the subclass hooks combineObjects/combineLists, and the merged value is persisted through
 * storeObject/storeList only when the http client returned something. While doCache is true, a
 * cached non-null result is returned for any filter without asking either client, and a null
 * client is simply skipped.
 */
package nl.solleria.jimbo.services;

import android.util.Log;

import nl.solleria.jimbo.client.ListDataProvider;
import nl.solleria.jimbo.client.ObjectDataProvider;

public abstract class OnAndOfflineListObjectService<Result,ResultList,Filter,ListFilter>
implements
ListDataProvider<ResultList,ListFilter>,ObjectDataProvider<Result,Filter>,OnAndOfflineMultiCombiner<Result,ResultList,Filter,ListFilter>{
		
	/**
	 * Last combined object from a getObject call that queried the clients; one slot shared by all
	 * filters.
	 */
	protected Result result;
	/**
	 * Last combined list, cached separately from result, so an object lookup never fills or clears
	 * it.
	 */
	protected ResultList results;
	
	// optional caching of queries
	protected boolean doCache=true;
	
	private static String TAG = "objectservice";

	protected ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> localClient;
	protected ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> httpClient;
	
	
	public OnAndOfflineListObjectService() {}
	
	public OnAndOfflineListObjectService(ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> localClient,
			 ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> httpClient) {
		super();
		this.localClient = localClient;
		this.httpClient = httpClient;
	}

	@Override
	public Result getObject(Filter filter) {		
		// A combine that returned null leaves nothing cached, so the next call queries both
		// clients again.
		if (!doCache||result==null){	
			Result localResult = null;
			Result httpResult = null;
			
			if (localClient!=null){
				try{
					localResult = localClient.getObject(filter);
				} catch (Exception e){
					// A failing local read is treated as "no local copy" and only warned about, so
					// the http client is still asked.
					Log.w(TAG, "Error retrieving local object (" + e.getMessage() + "), let's assume it doesn't exist yet.");
				}
			}
			
			if (httpClient!=null){
				try{
					httpResult = httpClient.getObject(filter);
				} catch (Exception e){
					Log.e(TAG, "Error retrieving http object", e);
				}
			}
			
			// Either argument may be null; with both clients null or failing, this is
			// combineObjects(null, null).
			result = combineObjects(localResult, httpResult);
			
			// Local-only data is not written back; a store happens only after the http client
			// answered with a non-null value.
			if (httpResult!=null){
				try{
					// A failed store is logged only; the combined value stays cached and is still
					// returned.
					storeObject(result,filter);
				} catch (Exception e){
					Log.e(TAG, "Error storing combined object", e);
				}
			}
		}

		return result;
	}

	@Override
	public ResultList getList(ListFilter listFilter) {
		if (!doCache||results==null){
			ResultList localResults = null;
			ResultList httpResult = null;
			
			if (localClient!=null){
				try{
					localResults = localClient.getList(listFilter);
				}catch (Exception e){
					Log.w(TAG, "Error retrieving local list ("+e.getMessage()+"), let's assume it doesn't exist yet.");
				}
			}
			
			if (httpClient!=null){
				try {
					httpResult = httpClient.getList(listFilter);
				} catch (Exception e) {
					Log.e(TAG,"Error retrieving http list", e);
				}
			}
			
			results = combineLists(localResults, httpResult);			
			
			if (httpResult!=null){
				try{
					storeList(results, listFilter);
				} catch (Exception e){
					Log.e(TAG, "Error storing combined list", e);					
				}				
			}
		}
		
		return results;
	}

	public ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> getLocalClient() {
		return localClient;
	}

	public void setLocalClient(ListAndObjectDataProvider<Result,ResultList,Filter,ListFilter> localClient) {
		this.localClient = localClient;
	}

	public ListAndObjectDataProvider<Result,ResultList, Filter, ListFilter> getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(ListAndObjectDataProvider<Result,ResultList, Filter,ListFilter> httpClient) {
		this.httpClient = httpClient;
	}



	/**
	 * With false, every call queries the clients again; setting it back to true makes the last
	 * stored value stick again.
	 */
	public void setDoCache(boolean doCache) {
		this.doCache = doCache;
	}



}
