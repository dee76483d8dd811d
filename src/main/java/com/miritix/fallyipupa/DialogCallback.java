package com.miritix.fallyipupa;

/**
 * Receives a track's tags on the main thread.
 */
public interface DialogCallback {
	/** The tags read, or null when nothing could be read. */
	void onTrackInfo(TrackDetails details);
}
