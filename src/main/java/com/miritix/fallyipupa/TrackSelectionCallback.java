/*
 * Listens for a track resolve. On success it asks the activity to show the item with the resolved
 * stats; on some failures it records the failing uri on the activity.
 */
package com.miritix.fallyipupa;

final class TrackSelectionCallback implements TrackResolver.TrackListener {
	final AudioItem item;
	final Audio548299 activity;

	TrackSelectionCallback(final Audio548299 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResolve(final StreamStats result) {
		activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onResolveFailed(final String uri, final int error) {
		switch (error) {
			// Only errors -3 and -1 keep the uri; every other code is ignored.
			case -3:
			case -1: {
				// Case -3 falls through to here; after the uri is stored, the default branch just
				// returns.
				activity.lastFailedStatsUri = uri;
			}

			default: {
				return;
			}
		}
	}
}
