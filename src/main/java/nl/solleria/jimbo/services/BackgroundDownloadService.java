package nl.solleria.jimbo.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background downloader service for multipart downloads.
 * <p/>
 * This service is capable of downloading a list of URLs and pass each downloaded file to subclasses
 * implementing the acutal downloaded file handling.
 */
public abstract class BackgroundDownloadService extends IntentService {
    /**
     * Also used as the IntentService worker name.
     */
    protected static final String TAG = "background_download";

    public static final String USER_AGENT = "jimbo_android_app";
    public static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * Minimum time between progress broadcasts, in milliseconds.
     */
    public static final int PROGRESS_REPORT_UPDATE_GRANULARITY = 100;

    /**
     * Maps download id to active (true) or cancelled (false). An id with no entry counts as
     * cancelled.
     */
    protected Map<String, Boolean> downloads = Collections.synchronizedMap(new HashMap<String, Boolean>());

    protected BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String downloadId = intent.getStringExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID);
            Log.d(TAG, "Received cancel broadcast for id: " + downloadId);
            // Marks the id as cancelled; the running loop sees this between buffer reads and
            // stops.
            downloads.put(downloadId, false);
        }
    };

    public BackgroundDownloadService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter cancelFilter = new IntentFilter(BroadcastConstants.DOWNLOAD_CANCEL);
        // Registered once the base context is attached, so cancel broadcasts can arrive while a
        // download is running.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, cancelFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
    }

    /**
     *
     * @param id
     * @return Returns true if the download has been cancelled, or no entry with the given id has
     *         been found in the list of downloads.
     */
    protected boolean isCancelled(String id) {
        // A missing entry is treated as cancelled, so a download is only active between its put
        // and remove in onHandleIntent.
        return downloads.get(id) == null || downloads.get(id) != true;
    }

    /**
     * The package has not been downloaded when calling this method. The download is initiated when this method finished processing.
     *
     * @param id
     */
    protected void preDownload(String id) {
    }

    /**
     * Returns a list of URLs. Each individual URL will be downloaded in order and then handled by
     * the abstract method {@link #handleDownloadedFile(String, java.io.File)}.
     *
     * @param intent
     * @return
     */
    public abstract List<URL> getURLs(Intent intent);

    /**
     * Handles the downloaded file. This method will only be called if the download was not
     * cancelled before it finished.
     *
     * @param id
     * @param downloadedFile The downloaded file. The tempfile should be handled as fast as
     *                       possible (moved to a permanent directory or deleted).
     */
    protected abstract void handleDownloadedFile(String id, File downloadedFile);

    /**
     * Handles an error that occured while processing the download. This method will not be called
     * if the download was cancelled manually.
     *
     * @param id
     * @param e
     */
    protected abstract void handleError(String id, Exception e);

    /**
     * Handles a cancellation of the download. Only called if the download was cancelled manually,
     * not if the download failed due to some error.
     *
     * @param id
     */
    protected abstract void handleCancel(String id);

    /**
     * This method is called when the download for the package has finished, including the
     * processing of the file and has not been cancelled.
     *
     * @param id
     */
    protected abstract void postDownload(String id);

    /**
     * Downloads all URLs for the package id given as the intent's data.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String id = intent.getDataString();
        preDownload(id);
        Log.d(TAG, "Starting download: " + id);

        // Must be set before download starts, or isCancelled would stop it at once.
        downloads.put(id, true);

        download(intent, id);

        if (!isCancelled(id)) {
            postDownload(id);
        }

        // Clears the entry, so a later cancel for this id has no effect until it is started again.
        downloads.remove(id);
    }

    /**
     * Low level method to download all URLs. Handles the download itself as well.
     *
     * @param intent
     * @param id
     */
    protected void download(Intent intent, String id) {
        // Each URL is opened twice, once here for its size and once to download it.
        int totalSize = getTotalDownloadSize(intent);
        int downloadedSize = 0;

        for (URL url : getURLs(intent)) {
            if (isCancelled(id)) {
                handleCancel(id);
                break;
            }

            Log.d(TAG, "Downloading " + url);

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", USER_AGENT);

                try {
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                        try {
                            // handleDownload returns the cumulative downloaded size
                            downloadedSize = handleDownload(id, in, downloadedSize, totalSize);

                        } catch (Exception e) {
                            handleError(id, e);

                        } finally {
                            try {
                                in.close();
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        // Non-200 responses are skipped without calling handleError.
                        Log.w(TAG, urlConnection.getResponseCode() + " while retrieving data. Skipping.");
                    }

                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                handleError(id, e);
            }
        }
    }

    /**
     * @param intent
     * @return Returns the total size of all URL's in the intents.
     */
    protected int getTotalDownloadSize(Intent intent) {
        int totalSize = 0;

        for (URL url : getURLs(intent)) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // getContentLength returns -1 when the length is unknown, which lowers the total.
                totalSize += urlConnection.getContentLength();
                urlConnection.disconnect();
            } catch (Exception e) {
            }
        }

        return totalSize;
    }

    /**
     * Handles the actual download of data from a stream to a local temporary file. Takes care of
     * reporting progress and cancellation.
     *
     * @param id
     * @param in
     * @return
     * @throws IOException
     */
    protected int handleDownload(String id, InputStream in, int downloadedSize, int totalSize) throws IOException {
        long timeStart = System.currentTimeMillis();
        File tmpFile = File.createTempFile("nl.solleria.jimbo.download", ".download");
        Log.d(TAG, "Downloading to '" + tmpFile + "'");

        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));

        long timeReportStart = System.currentTimeMillis();
        boolean complete = false;

        try {
            byte buffer[] = new byte[BUFFER_SIZE];
            int len;

            reportProgress(id, downloadedSize, totalSize);

            // The cancel check comes after the read, so at most one more buffer is written once a
            // cancel arrives.
            while ((len = in.read(buffer)) != -1 && !isCancelled(id)) {
                out.write(buffer, 0, len);
                downloadedSize += len;

                if (System.currentTimeMillis() - timeReportStart >= PROGRESS_REPORT_UPDATE_GRANULARITY) {
                    reportProgress(id, downloadedSize, totalSize);
                    timeReportStart = System.currentTimeMillis();
                }
            }

            if (!isCancelled(id)) {
                reportProgress(id, downloadedSize, totalSize);
            }
            complete = true;
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }

            // Decides between handling the file and reporting a cancel, based on the flag at the
            // moment the stream ends; a failed read leaves the error to the caller. A file that is
            // not handled is deleted.
            if (complete && downloads.get(id)) {
                long timeDone = System.currentTimeMillis();
                long downloadTime = timeDone - timeStart;
                // Integer division comes before scaling; 5,000,000 bytes in 2,000 ms gives 1000 ×
                // 2500 = 2,500,000 bytes/s.
                long downloadSpeed = downloadTime > 0 ? 1000L * (totalSize / downloadTime) : 0;

                Log.d(TAG, new StringBuilder()
                        .append("Done downloading ")
                        .append(Formatter.formatFileSize(getApplicationContext(), totalSize))
                        .append(" in ").append(downloadTime)
                        .append("ms (")
                        .append(Formatter.formatFileSize(getApplicationContext(), downloadSpeed))
                        .append("/s)").toString());

                handleDownloadedFile(id, tmpFile);
            } else {
                tmpFile.delete();
                if (!downloads.get(id)) {
                    Log.d(TAG, "Download was cancelled.");
                    handleCancel(id);
                }
            }
        }

        return downloadedSize;
    }

    protected void reportProgress(String id, int progress, int total) {
        Intent statusBroadcast = new Intent(BroadcastConstants.DOWNLOAD_PROGRESS)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_PROGRESS, progress)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_TOTAL, total)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, id);

        LocalBroadcastManager.getInstance(this).sendBroadcast(statusBroadcast);
    }

    public static void broadcastCancel(Context context, String id) {
        Log.d(TAG, "Broadcasting cancel message: " + id);

        Intent statusBroadcast = new Intent(BroadcastConstants.DOWNLOAD_CANCEL)
                .putExtra(BroadcastConstants.EXTRA_DOWNLOAD_ID, id);

        LocalBroadcastManager.getInstance(context).sendBroadcast(statusBroadcast);
    }
}
