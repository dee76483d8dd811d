package com.miritix.fallyipupa;

final class Audio548321$17
implements DialogCallback {
    final Audio548321 this$0;
    final AudioItem audioItem;

    Audio548321$17(Audio548321 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. Null details leave artist, album and genre as empty strings
     * rather than null, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        this.this$0.removeDialog(3);
        this.this$0.disableTrackInfoReceiver();
        this.this$0.trackTitle = this.audioItem.title;
        if (trackDetails != null) {
            this.this$0.trackArtist = trackDetails.artist;
            this.this$0.trackAlbum = trackDetails.album;
            this.this$0.trackGenre = trackDetails.genre;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.audioItem.uri;
        this.this$0.saveTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.dismissLoadingDialog();
        this.this$0.showDialog(2);
    }
}
