package com.miritix.fallyipupa;

/**
 * Stream listener bound to a single AudioItem, which is forwarded along with each stats update.
 */
final class Audio548321$16
implements TrackResolver.TrackListener {
    final Audio548321 this$0;
    final AudioItem audioItem;

    Audio548321$16(Audio548321 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolve(StreamStats streamStats) {
        this.this$0.showTrackInfo(this.audioItem, streamStats);
    }

    @Override
    public final void onResolveFailed(String message, int messageId) {
        // Only ids -3 and -1 (by fall-through) store the message. All other ids are ignored.
        switch (messageId) {
            case -3: 
            case -1: {
                this.this$0.lastErrorMessage = message;
            }
        }
    }
}
