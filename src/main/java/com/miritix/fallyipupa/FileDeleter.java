/*
 * Deletes a set of files off the main thread and hands the listener one flag for all of them.
 */
package com.miritix.fallyipupa;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths in the background and reports on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleter(final DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// The &= keeps trying the remaining paths after a failure. The result is true only
			// when every delete succeeded, and it is also true when no paths are given.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		if (listener != null) {
			listener.onResult(deleted);
		}
	}
}
