/*
 * Reports a failed track info lookup by removing dialog 3 and showing a long toast instead.
 */
package com.miritix.fallyipupa;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
	final Audio548323 audio;

	TrackInfoFailureToast(final Audio548323 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
