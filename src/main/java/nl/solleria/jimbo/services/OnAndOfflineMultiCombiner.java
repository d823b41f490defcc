/*
 * Subclass hooks: merge local and http values, where either may be null, and persist the merged
 * result.
 */
package nl.solleria.jimbo.services;

interface OnAndOfflineMultiCombiner<Result, ResultList, Filter, ListFilter> {

	ResultList combineLists(ResultList localResults, ResultList httpResults);

	Result combineObjects(Result localResult, Result httpResult);

	void storeList(ResultList results, ListFilter listFilter);

	void storeObject(Result result, Filter filter);

}
