/*
 * Filter for package queries that adds a status parameter (live or test) and a count (500 by
 * default) to an http request URI.
 */
package nl.solleria.jimbo.services;

import android.net.Uri;

public class PackageFilter implements FilterWithHttpSupport{

	protected boolean live;
	protected int count = 500;
	
	public PackageFilter() {}
	
	/**
	 * Copies both fields, so changing the copy leaves the original unchanged.
	 */
	public PackageFilter(PackageFilter clone) {
		this.live = clone.live;
		this.count = clone.count;
	}
	
	public void setLive(boolean live) {
		this.live = live;
	}
	
	public boolean isLive() {
		return live;
	}
	
	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public Uri.Builder addParametersForHttpRequest(Uri.Builder builder) {
		// With the defaults this appends status=test and count=500.
		return builder
				.appendQueryParameter("status", isLive() ? "live" : "test")
				.appendQueryParameter("count", Integer.toString(getCount()));
	}
	
}
