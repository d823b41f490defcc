package nl.solleria.jimbo.client;

/**
 * The tasks call onStart on the UI thread, then onEnd, then the error callback.
 */
public interface BaseResultCallBack {

    //called when request is started
    public void onStart();

    //called when request has ended
    public void onEnd();

    //called when a the call ended because of an error
    public void processError(Exception error);

}
