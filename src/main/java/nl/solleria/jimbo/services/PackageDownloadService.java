/*
 * Downloads a package's files in the background and moves the package through its states via a
 * PackageService. The package id is the intent's data string, and each data link href that forms a
 * valid URL is downloaded. installingPackages caches package lookups by id, and the id is removed
 * on cancel and after postDownload. preDownload marks a package DOWNLOADING, handleDownloadedFile
 * passes the file to preInstall, and postDownload installs. Install failures go through
 * handleError, which reloads the package, resets its state and reports the error.
 */
package nl.solleria.jimbo.services;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.solleria.jimbo.objects.DataLink;
import nl.solleria.jimbo.objects.Package;

public abstract class PackageDownloadService extends BackgroundDownloadService {

	protected PackageService packageService;

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set before the inherited handling runs, so the overridden hooks below have a service if
		// they are called from there.
		packageService = getOrCreatePackageService();

		super.onHandleIntent(intent);
	}

	protected abstract PackageService getOrCreatePackageService();

	/**
	 * A lookup that finds nothing stores null, and get then returns null again, so the next
	 * getPackage call queries packageService once more.
	 */
	protected HashMap<String, Package> installingPackages = new HashMap<String,Package>();

	protected Package getPackage(String id) {
		Package pack = installingPackages.get(id);
		if (pack == null) {
			pack = packageService.getPackageFromId(id);
			installingPackages.put(id, pack);
		}
		return pack;
	}

	@Override
	public List<URL> getURLs(Intent intent) {
		List<URL> result = new ArrayList<URL>();
		// An unknown package id yields an empty URL list.
		Package pack = getPackage(intent.getDataString());
		if (pack != null) {
			for (DataLink dl : pack.getDataLinks()) {
				String href = dl.getHref();
				try {
					result.add(new URL(href));
				} catch (MalformedURLException e) {
					// A malformed href is skipped, so the list can be shorter than the package's
					// data links.
					Log.e(TAG, "Malformed url, ignored: " + href, e);
				}
			}
		}
		return result;
	}

	@Override
	protected void handleError(String id, Exception e) {
		Log.e(TAG, "Error downloading package " + id, e);
		downloads.put(id, false);
		// Reloads the package from the service and replaces the cached copy, so handleCancel and
		// onError both work on fresh data.
		Package pkg = packageService.getPackageFromId(id);
		installingPackages.put(id, pkg);
		handleCancel(id);
		packageService.onError(pkg, e);
	}

	@Override
	protected void handleCancel(String id) {

		Package pkg = getPackage(id);
		if (pkg != null) {
			// Checked before cleanUp; a failed update of an installed package falls back to
			// INSTALLED, and anything else to NOT_INSTALLED.
			boolean isInstalled = Package.PackageUtils.isInstalled(pkg);
			packageService.cleanUp(pkg);
			packageService.setAndBroadcastState(pkg,
					isInstalled ? Package.State.INSTALLED : Package.State.NOT_INSTALLED);
			installingPackages.remove(id);
		} else {
			Log.w(TAG, "Could not find package with id " + id);
		}
		downloads.put(id, false);
	}
    
	/**
	 * Example: 500 of 1000 bytes is reported as 450, and a finished download as 900 of 1000.
	 */
	@Override
	protected void reportProgress(String id, int currentSize,int totalSize) {
		// leave some margin for the install.
		super.reportProgress(id, (int)(0.9*currentSize), totalSize);
	}

	@Override
	protected void preDownload(String id) {
		Package pkg = getPackage(id);
		if (pkg != null) {
			packageService.setAndBroadcastState(pkg, Package.State.DOWNLOADING);
		} else {
			Log.w(TAG, "Could not find package with id " + id);
		}
	}
	
	@Override
	protected void handleDownloadedFile(String id, File downloadedFile) {
		Package pkg = getPackage(id);
		if (pkg != null) {
			packageService.preInstall(pkg,downloadedFile);
		} else {
			Log.w(TAG, "Could not find package with id " + id);
		}
	}
	
	@Override
	protected void postDownload(String id) {
		// An exception from install or postInstall is passed to handleError, which resets the
		// state; finally drops the cached package on both paths.
		try {
			packageService.install(getPackage(id));
			packageService.postInstall(getPackage(id));
		} catch (Exception e) {
			Log.e(TAG, "Error during package install",e);
			handleError(id, e);
		} finally {
			installingPackages.remove(id);
		}
	}


}
