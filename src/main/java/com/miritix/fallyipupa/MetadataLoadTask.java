/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and passes the result, or
 * null, to the DialogCallback.
 */
package com.miritix.fallyipupa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a uri (executed with that uri) and hands them to the callback on
 * the main thread, null when nothing could be read.
 */
public class MetadataLoadTask extends InfoLoadTask<String, TrackDetails> {
	private final DialogCallback callback;

	public MetadataLoadTask(final DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(final String... params) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This overload, which takes a header map, is for a network uri. A source that cannot
			// be opened throws, and the task then answers null.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// The retriever is released on every path, the failing one included.
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details) {
		// AsyncTask calls this only when the task was not cancelled, so a cancelled task never
		// calls back.
		callback.onTrackInfo(details);
	}
}
