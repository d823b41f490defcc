/*
 * Fetches a URL with a single HTTP GET, passes the body to a BaseInputHandler and returns whatever
 * the handler builds. Nested finally blocks release the stream and the connection. Any failure,
 * including a status other than 200, reaches the caller as a RuntimeException.
 */
package nl.solleria.jimbo.client;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public class BaseHttpClient {
    private static final String TAG = "jimbo_httpclient";
    public static final String USER_AGENT = "jimbo_android_app";

    public static String httpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url;
    }


    protected <T> T getAndProcessData(String urlString, BaseInputHandler<T> handler) {
        Log.d(TAG, "Processing " + urlString);
        T result;
        long start = System.currentTimeMillis();
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                // Only 200 counts as success, so other 2xx codes such as 204 are rejected too.
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, urlConnection.getResponseCode()+" while retrieving data");
                    throw new RuntimeException("");
                }
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    result = handler.process(in);
                } finally {
                    Log.d(TAG, "Done processing in " + (System.currentTimeMillis() - start) + "ms");
                    try {in.close();} catch(Exception e) {}
                }
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving jimbo data",
                    (e instanceof UnknownHostException ? e.getCause() : e));
            throw new RuntimeException(e);
        }
        return result;
    }

}
