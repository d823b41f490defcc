/*
 * Callback for a list-type result, adding processResults to the BaseResultCallBack hooks.
 */
package nl.solleria.jimbo.client;

public interface ResultsCallBack<ResultList> extends BaseResultCallBack {
	public void processResults(ResultList results);
}
