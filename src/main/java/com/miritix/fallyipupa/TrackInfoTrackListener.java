package com.miritix.fallyipupa;

final class TrackInfoTrackListener implements TrackResolver.TrackListener {
	final Audio548323 audio;
	final AudioItem item;

	TrackInfoTrackListener(final Audio548323 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Other failure codes leave lastBadHtml holding the text from an earlier failure.
	 */
	@Override
	public final void onResolveFailed(final String html, final int type) {
		// Only these two result codes keep the returned text
		if (type == -3 || type == -1) {
			audio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResolve(StreamStats trackDetails) {
		// Passes the loaded stats for this item back to audio.
		audio.showTrackInfo(item, trackDetails);
	}

}
