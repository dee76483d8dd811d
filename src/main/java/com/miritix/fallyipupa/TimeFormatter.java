/*
 * Turns milliseconds into minutes and zero-padded seconds.
 */
package com.miritix.fallyipupa;

/**
 * Player times as "m:ss".
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(final int ms) {
		// Integer division drops partial seconds, so 125999 gives 125 s and "2:05". Minutes never
		// roll into hours, so 3725000 gives "62:05".
		final int seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
