/*
 * Four text tags read from a MediaMetadataRetriever whose data source is already set; read returns
 * null rather than an object with every tag empty.
 */
package com.miritix.fallyipupa;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a missing tag is "".
 */
public class TrackDetails {
	public String artist = "";
	public String album = "";
	public String year = "";
	public String genre = "";

	/** The tags of the retriever's data source, or null when it has none of them. */
	static TrackDetails read(final MediaMetadataRetriever retriever) {
		final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		// One present tag is enough for an object: a track with only an artist gets one whose
		// album, year and genre are empty.
		if (artist == null && album == null && year == null && genre == null) {
			return null;
		}
		final TrackDetails details = new TrackDetails();
		details.artist = artist == null ? "" : artist;
		details.album = album == null ? "" : album;
		details.year = year == null ? "" : year;
		details.genre = genre == null ? "" : genre;
		return details;
	}
}
