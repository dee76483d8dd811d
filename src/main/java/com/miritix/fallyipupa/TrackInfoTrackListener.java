package com.miritix.fallyipupa;

final class TrackInfoTrackListener implements TrackResolver.TrackListener {
	final Audio548323 audio;
	final AudioItem item;

	TrackInfoTrackListener(final Audio548323 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Other failure codes leave lastFailedStatsUri holding the uri from an earlier failure.
	 */
	@Override
	public final void onResolveFailed(final String uri, final int code) {
		// Only these two result codes keep the stream's uri
		if (code == -3 || code == -1) {
			audio.lastFailedStatsUri = uri;
		}
	}

	@Override
	public final void onResolve(StreamStats stats) {
		// Passes the loaded stats for this item back to audio.
		audio.showTrackInfo(item, stats);
	}

}
