package com.miritix.fallyipupa;

/*
 * A runnable that shows the track info dialog with only the item's
 * title and description.
 */
final class TrackInfoRefresher implements Runnable {
	final Audio548323 audio;
	final AudioItem item;

	TrackInfoRefresher(final Audio548323 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same steps as TrackInfoDialogCallback, but dialog 3 is dismissed before the fields are set.
		// Dialog 2 is still shown last.
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.dismissLoadingDialog();
		audio.trackInfoTitle = item.title;
		// Empty strings, not null, clear the previous track's details.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
