/*
 * Shows the track-info dialog for an item when no details were fetched. It clears the pending
 * request and the loading dialog, fills the title and description from the item, blanks the other
 * fields, then shows dialog 2.
 */
package com.miritix.fallyipupa;

final class TrackFallbackRunnable implements Runnable {
	final AudioItem item;
	final Audio548299 activity;

	TrackFallbackRunnable(final Audio548299 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		this.activity.dismissLoadingDialog();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		// Set before showDialog(2), so anything run while the dialog is shown already sees it
		// true.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
