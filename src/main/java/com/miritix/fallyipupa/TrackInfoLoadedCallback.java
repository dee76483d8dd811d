/*
 * Receives fetched track details and shows them in dialog 2. Title and description always come
 * from the item, and the shoutcast field is always cleared. Artist, album and year come from the
 * details, or are empty when the details are null.
 */
package com.miritix.fallyipupa;

final class TrackInfoLoadedCallback implements DialogCallback {
    final AudioItem item;
    final Audio548299 activity;
    
    TrackInfoLoadedCallback(final Audio548299 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackDetails detail) {
        this.activity.removeDialog(3);
        this.activity.clearPendingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null detail still opens the dialog; only the three detail fields are left empty.
        if (detail != null) {
            this.activity.trackInfoArtist = detail.artist;
            this.activity.trackInfoAlbum = detail.album;
            this.activity.trackInfoYear = detail.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // The loading dialog is dismissed only after every field is set, just before the dialog
        // opens.
        this.activity.dismissLoadingDialog();
        this.activity.showDialog(2);
    }
}
