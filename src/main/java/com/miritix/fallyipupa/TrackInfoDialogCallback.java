/*
 * Fills the audio object's track info fields from the item and any fetched details, then replaces
 * dialog 3 with dialog 2, so every field is set before dialog 2 is shown.
 */
package com.miritix.fallyipupa;

final class TrackInfoDialogCallback implements DialogCallback {
	final Audio548323 audio;
	final AudioItem item;

	TrackInfoDialogCallback(final Audio548323 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackDetails trackDetails) {
		audio.removeDialog(3);
		audio.clearPendingTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked rather than
		// left from an earlier track.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.dismissLoadingDialog();
		audio.showDialog(2);
	}
}
