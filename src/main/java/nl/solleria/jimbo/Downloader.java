/*
 * Runs a queue of file downloads on a background AsyncTask and reports back on the UI thread.
 * Requests go into a SynchronousDownloader, whose progress callback publishes a source and
 * destination pair once a file's counted bytes reach its size. Listeners get one updateProgress
 * per such file, then either downloadFinished or downloadFailed. Files must be added before
 * startDownloading. The single task is created in the constructor and an AsyncTask can execute
 * only once, so each Downloader can start only once.
 */
package nl.solleria.jimbo;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Downloader
{
	private static final String TAG = "Downloader";

	private boolean downloading = false;

	private ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();

	private SynchronousDownloader synchronousDownloader = new SynchronousDownloader(0, 0);

	private DownloadTask task;

	public Downloader()
	{
		task = new DownloadTask();

		SynchronousDownloader.ProgressListener listener = new SynchronousDownloader.ProgressListener()
		{
			@Override
			public boolean updateProgress(Uri uri, Uri fileUri, long done, long bytes, Long totalBytes)
			{
				Log.d(TAG, "updateProgress: done" + done + " of " + bytes);
				// Reports a file as done only when done reaches bytes; the return value turns
				// false once the task has been cancelled.
				if (done >= bytes)
					task.publishDownloadProgress(uri.toString(), fileUri.toString());
				return !task.isCancelled();
			}
		};
		Log.d(TAG, "Adding ProgressListener " + listener);
		synchronousDownloader.addProgressListener(listener);

	}

	/**
	 * adds a file for downloading.
	 * 
	 * @param urlString
	 *            web address of the file.
	 * @param destination
	 *            name of the file on the local storage.
	 */
	public void addFile(String urlString, String destination)
	{
		Uri uri = Uri.parse(urlString);
		SynchronousDownloader.Request request = new SynchronousDownloader.Request(uri);

		// The destination is resolved relative to the external storage root, so "maps/a.zip" lands
		// in a maps folder under that directory.
		File outfile = new File(Environment.getExternalStorageDirectory(), destination);
		Uri outfileUri = Uri.fromFile(outfile);
		request.setDestinationUri(outfileUri);
		synchronousDownloader.enqueue(request);
	}

	public void enqueue(SynchronousDownloader.Request request)
	{
		synchronousDownloader.enqueue(request);
	}

	/**
	 * starts downloading all added files, uses the publishprogress method of the ASync task to indicate progress.
	 */
	public void startDownloading()
	{
		Log.i(TAG, "starting download task...");
		// Set before execute and cleared in onPostExecute, so isDownloading stays true for the
		// whole background run.
		downloading = true;
		task.execute();
	}

	public boolean isDownloading()
	{
		return downloading;
	}

	private final class DownloadTask extends AsyncTask<Void, String, Void>
	{
		private boolean success;

		@Override
		protected Void doInBackground(Void... params)
		{
			success = synchronousDownloader.tryDownload();
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			String source = values[0];
			String destination = values[1];

			for (DownloadListener listener : listeners)
			{
				listener.updateProgress(source, destination);
			}
			Log.i(TAG, "downloaded " + source + " to " + destination);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			downloading = false;
			if (!success)
			{
				for (DownloadListener listener : listeners)
				{
					listener.downloadFailed();
				}
				Log.i(TAG, "downloading aborted.");
			}
			else
			{
				for (DownloadListener listener : listeners)
				{
					listener.downloadFinished();
				}
				Log.i(TAG, "finished downloading");
			}
		}

		/**
		 * Wraps publishProgress, which is protected in AsyncTask, so the progress listener built
		 * in the outer constructor can call it.
		 */
		public void publishDownloadProgress(String source, String destination)
		{
			publishProgress(new String[] { source, destination });
		}
	}

	/**
	 * interface for a listener supporting download progress.
	 */
	public interface DownloadListener
	{
		public abstract void updateProgress(String source, String destination);

		public abstract void downloadFinished();

		public abstract void downloadFailed();
	}

	public void addDownloadListener(DownloadListener listener)
	{
		listeners.add(listener);
	}

	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
		// caller owns both.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
}
