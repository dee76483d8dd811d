/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.miritix.fallyipupa;

import android.widget.Toast;

final class AltTrackInfoErrorRunnable implements Runnable {
    final Audio548307 activity;
    
    AltTrackInfoErrorRunnable(final Audio548307 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
