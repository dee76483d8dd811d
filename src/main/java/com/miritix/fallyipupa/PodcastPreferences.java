/*
 * Reads playback settings from a private SharedPreferences file, where the player type is kept as
 * the name of its enum constant.
 */
package com.miritix.fallyipupa;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's stored playback choices. */
public class PodcastPreferences {
	private static final String PREFERENCES = "com.miritix.fallyipupa.PodcastPreferences";

	/** The stored player type, STREAM when none was stored. */
	public static PlayerType getPlayerType(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
