package com.miritix.fallyipupa;

/**
 * Fallback path that shows dialog 2 with only title and url filled in. Every other track field is
 * reset to an empty string.
 */
final class Audio548321$18
implements Runnable {
    final Audio548321 this$0;
    final AudioItem audioItem;

    Audio548321$18(Audio548321 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.disableTrackInfoReceiver();
        this.this$0.dismissLoadingDialog();
        this.this$0.trackTitle = this.audioItem.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackGenre = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.audioItem.uri;
        this.this$0.saveTrackInfo();
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
