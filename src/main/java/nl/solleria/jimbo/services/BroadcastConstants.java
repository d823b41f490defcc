/*
 * Action names and extra keys shared by the senders and receivers of download and package state
 * broadcasts.
 */
package nl.solleria.jimbo.services;

public class BroadcastConstants {

	// Download progress messages
	public static final String DOWNLOAD_PROGRESS = "nl.solleria.jimbo.download.PROGRESS";
	/**
	 * Action of the broadcast that asks the running download with the given id to stop.
	 */
	public static final String DOWNLOAD_CANCEL = "nl.solleria.jimbo.download.CANCEL";

	public static final String EXTRA_DOWNLOAD_PROGRESS = "nl.solleria.jimbo.download.EXTRA_PROGRESS";
	public static final String EXTRA_DOWNLOAD_TOTAL = "nl.solleria.jimbo.download.EXTRA_TOTAL";
	/**
	 * Carries the download or package id in both progress and cancel broadcasts.
	 */
	public static final String EXTRA_DOWNLOAD_ID = "nl.solleria.jimbo.download.EXTRA_ID";

	// Package state change messages
	public static final String PACKAGE_STATE_CHANGE = "nl.solleria.jimbo.package.STATE_CHANGE";
	/**
	 * Extra keys that accompany the package state change action.
	 */
	public static final String EXTRA_PACKAGE_STATE = "nl.solleria.jimbo.package.EXTRA_STATE";
	public static final String EXTRA_PACKAGE_LOCATION = "nl.solleria.jimbo.package.EXTRA_LOCATION";
}
