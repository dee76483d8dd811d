/*
 * Two static checks made before a download: the network check always allows it, and the storage
 * check reads the external storage state.
 */
package com.miritix.fallyipupa;

import android.os.Environment;

/** Whether downloads may start and whether the cache directory's storage is there. */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	/**
	 * Without a Context there is no connectivity service to ask, so this is always true; a fetch
	 * that cannot connect ends in an ERROR from FileDownloader.
	 */
	public static boolean isNetworkAvailable() {
		return true;
	}

	/** The cache directory is on external storage: true while it is mounted. */
	public static boolean isStorageAvailable() {
		// A read-only mount reports a different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
