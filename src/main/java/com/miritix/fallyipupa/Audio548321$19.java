package com.miritix.fallyipupa;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. The literal 1 equals Toast.LENGTH_LONG.
 */
final class Audio548321$19
implements Runnable {
    final Audio548321 this$0;

    Audio548321$19(Audio548321 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
