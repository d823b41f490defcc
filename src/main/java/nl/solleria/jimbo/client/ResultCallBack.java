/*
 * Callback for one result, adding processResult to the BaseResultCallBack hooks.
 */
package nl.solleria.jimbo.client;

public interface ResultCallBack<Result> extends BaseResultCallBack {
	public void processResult(Result result);
}
