/*
 * Has no instances and only holds TrackListener, the callback of a live stream's stats request.
 */
package com.miritix.fallyipupa;

/**
 * Holds the listener of a live stream's stats request (see ArtworkLoadTask).
 */
public final class TrackResolver {
	private TrackResolver() {
	}

	public interface TrackListener {
		/** The stream's stats, or null when they could not be read. */
		void onResolve(StreamStats stats);

		/** Called before onResolve(null): the stream's uri and a negative error code. */
		void onResolveFailed(String uri, int code);
	}
}
