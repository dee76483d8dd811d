/*
 * Reads a bundled asset's tags with MediaMetadataRetriever and passes the resulting TrackDetails,
 * or null, to a DialogCallback.
 */
package com.miritix.fallyipupa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (executed with its descriptor, which it closes) and hands them to
 * the callback on the main thread, null when nothing could be read.
 */
public class AssetMetadataTask extends InfoLoadTask<AssetFileDescriptor, TrackDetails> {
	private final DialogCallback callback;

	public AssetMetadataTask(final DialogCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(final AssetFileDescriptor... params) {
		final AssetFileDescriptor descriptor = params[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length pick the asset's bytes out of the larger file that the
			// descriptor opens.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// The retriever and the descriptor are both released on every path, including the
			// failure above.
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to read.
			}
			try {
				descriptor.close();
			} catch (IOException e) {
				// Nothing is left to read.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackDetails details) {
		callback.onTrackInfo(details);
	}
}
