package nl.solleria.jimbo;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the enqueued requests one after the other on the calling thread, each to its
 * destination file, and reports the progress of every chunk to the progress listeners.
 */
public class SynchronousDownloader
{
	private static final String TAG = "SynchronousDownloader";

	private final int connectTimeout;

	private final int readTimeout;

	private final List<Request> requests = new ArrayList<Request>();

	private final List<ProgressListener> listeners = new ArrayList<ProgressListener>();

	/**
	 * @param connectTimeout connect timeout in milliseconds, 0 for none
	 * @param readTimeout read timeout in milliseconds, 0 for none
	 */
	public SynchronousDownloader(int connectTimeout, int readTimeout)
	{
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	public void enqueue(Request request)
	{
		requests.add(request);
	}

	public void addProgressListener(ProgressListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Downloads all enqueued requests.
	 *
	 * @return false when a download failed or a listener asked to stop
	 */
	public boolean tryDownload()
	{
		// Counts the bytes of all requests together and is passed to every progress report.
		long totalBytes = 0;
		for (Request request : requests)
		{
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				// Any status but 200 ends the whole run, and the requests after this one are not
				// downloaded.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					Log.e(TAG, "Download of " + request.uri + " answered " + connection.getResponseCode());
					return false;
				}
				// getContentLength is -1 when the server sends no length.
				long bytes = connection.getContentLength();
				File file = new File(request.destinationUri.getPath());
				// The destination must have been set with setDestinationUri, and its path must
				// name a parent folder.
				file.getParentFile().mkdirs();
				long done = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, read);
						done += read;
						totalBytes += read;
						// With an unknown length the size reported is the bytes done so far: after
						// chunks of 8192 and 4000 bytes it reports 8192 of 8192, then 12192 of
						// 12192.
						if (!notifyListeners(request, done, bytes < 0 ? done : bytes, totalBytes))
						{
							// Returning here still closes both streams, and the file keeps the
							// bytes written so far.
							return false;
						}
					}
				}
				// An empty body gets one report of 0 of 0, so listeners hear of every file.
				if (done == 0 && !notifyListeners(request, 0, 0, totalBytes))
				{
					return false;
				}
			}
			catch (IOException e)
			{
				Log.e(TAG, "Download of " + request.uri + " failed", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Every listener is asked, even after one has returned false. A single false stops the run.
	 */
	private boolean notifyListeners(Request request, long done, long bytes, long totalBytes)
	{
		boolean proceed = true;
		for (ProgressListener listener : listeners)
		{
			proceed &= listener.updateProgress(request.uri, request.destinationUri, done, bytes, totalBytes);
		}
		return proceed;
	}

	/**
	 * One file to download.
	 */
	public static class Request
	{
		private final Uri uri;

		private Uri destinationUri;

		public Request(Uri uri)
		{
			this.uri = uri;
		}

		public Request setDestinationUri(Uri destinationUri)
		{
			this.destinationUri = destinationUri;
			return this;
		}
	}

	/**
	 * Told of the progress of each downloaded chunk.
	 */
	public interface ProgressListener
	{
		/**
		 * @param uri the file being downloaded
		 * @param fileUri where it is written
		 * @param done bytes of this file downloaded so far
		 * @param bytes size of this file (the bytes done so far when the server did not say)
		 * @param totalBytes bytes of all files downloaded so far
		 * @return false to stop downloading
		 */
		boolean updateProgress(Uri uri, Uri fileUri, long done, long bytes, Long totalBytes);
	}
}
