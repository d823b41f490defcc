package nl.solleria.android.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * This crash handler will generate a stacktrace and post it to a server AND/OR store it in a local
 * file, whatever is non-null
 */
public class CustomExceptionHandler implements
		Thread.UncaughtExceptionHandler {

    private static final String TAG = "customexception";
	private Thread.UncaughtExceptionHandler defaultUEH;

	private String applicationPackageName;

	private String clientUid;

	private File localPath;

	private String url;

	private String version;

	/**
	 * Constructor. Saves the local path and URL and keeps the current default crash handler.
	 * 
	 * @param localPath path to save crash log to, null value disables writing crash log
	 * @param url URL to post crash log to, null value disables posting crash log
	 */
	public CustomExceptionHandler(String applicationPackageName, String clientUid, String versionName, File localPath,
			String url) {

	    this.applicationPackageName = applicationPackageName;
	    this.version = versionName;
		this.localPath = localPath;
		this.url = url;
		this.clientUid = clientUid;
		
		// The handler installed before this one is captured here, so this object must be
		// constructed before it is itself set as the default; otherwise it would capture and call
		// itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
        final String timestamp = Long.toString(new Date().getTime());
        final int random = new Random().nextInt(99999);

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        final String stacktrace = result.toString();
        printWriter.close();
        // The millisecond timestamp plus a random number below 99999 keeps names distinct for
        // crashes in the same millisecond, e.g. "1700000000000" + "4821" gives
        // "17000000000004821.stacktrace".
        final String filename = timestamp + Integer.toString(random) + ".stacktrace";

        Log.w(TAG, "Uncaught exception", e);
        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        if (url != null) {
            // The upload runs on a background thread (no network on the main thread), not queued
            // behind other tasks, and is waited for, because the previous handler ends the process.
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... params) {
                        sendToServer(stacktrace, filename);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (InterruptedException | ExecutionException er) {
                er.printStackTrace();
            }
        }
        // Passing the exception on keeps the platform's normal crash behaviour; the local file is
        // already written and the upload done by this point.
        defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			File outputFile = new File(localPath, filename);
			// Creates the crash folder on first use; an existing folder is left as it is.
			outputFile.getParentFile().mkdirs();
			
			BufferedWriter bos = new BufferedWriter(new FileWriter(
					outputFile));
			try {
				bos.write(stacktrace);
				bos.flush();
			} finally {
				bos.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToServer(String stacktrace, String filename) {
		try {
		    
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		      nvps.add(new BasicNameValuePair("appname", applicationPackageName));
		      nvps.add(new BasicNameValuePair("version", version));
		      nvps.add(new BasicNameValuePair("clientUid", clientUid));
		      nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
			// The form body is encoded as UTF-8 so that non-ASCII text in the stack trace survives
			// the post.
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvps, "UTF-8");
			httpPost.setEntity(httpEntity);
			httpClient.execute(httpPost);

		} catch (Exception er) {
		    er.printStackTrace();
		}
	}
}
