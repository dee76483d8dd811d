/*
 * The numeric counters and song title of a live stream, filled by parse from one answer body.
 * empty() returns a single shared instance meaning no stats.
 */
package com.miritix.fallyipupa;

/**
 * A live stream's statistics as its server's 7.html gives them: "current listeners,status,peak,
 * max,unique listeners,bitrate,song title".
 */
public class StreamStats {
	/**
	 * Every counter of this instance is 0 and its title is "".
	 */
	private static final StreamStats EMPTY = new StreamStats();

	public int currentListeners;
	/** 0 offline, anything else online. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one object meaning "no stats"; callers compare with it by identity. */
	public static StreamStats empty() {
		return EMPTY;
	}

	/**
	 * The seven comma-separated values of a 7.html answer, tags stripped; the song title may hold
	 * commas itself. A malformed answer throws IllegalArgumentException.
	 */
	static StreamStats parse(final String body) {
		// Tags are stripped first. The limit of 7 keeps any comma after the sixth inside the
		// title: "3,1,10,100,8,128,Artist, Song" gives the title "Artist, Song".
		final String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			throw new IllegalArgumentException("Not a 7.html answer: " + body);
		}
		final StreamStats stats = new StreamStats();
		// A non-numeric counter throws NumberFormatException, which is an
		// IllegalArgumentException, so callers catch a single type.
		stats.currentListeners = Integer.parseInt(values[0].trim());
		stats.status = Integer.parseInt(values[1].trim());
		stats.peakListeners = Integer.parseInt(values[2].trim());
		stats.maxListeners = Integer.parseInt(values[3].trim());
		stats.uniqueListeners = Integer.parseInt(values[4].trim());
		stats.bitrate = Integer.parseInt(values[5].trim());
		stats.songTitle = values[6].trim();
		return stats;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
