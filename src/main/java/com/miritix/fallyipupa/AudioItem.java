package com.miritix.fallyipupa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a file in the playlist's asset folder, a file at a URL, a live stream,
 * or a playlist file (.m3u) whose tracks replace it when the list is expanded.
 */
public class AudioItem implements Parcelable {
	/** The kinds of entry; a track types array names them in lower case. */
	public enum Type {
		TRACK, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** A name from a track types array; anything unknown is a plain track. */
		public static Type fromName(final String name) {
			for (Type type : values()) {
				// Case and surrounding spaces are ignored, so " Live_Stream " gives LIVE_STREAM. A
				// null name is compared as "" and matches nothing.
				if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
					return type;
				}
			}
			return TRACK;
		}
	}

	public String title;
	public String description;
	/** A file name in the playlist's asset folder, or a URL. */
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(final String uri, final String title, final String description, final Type type) {
		this.uri = uri == null ? "" : uri;
		this.title = title == null ? "" : title;
		this.description = description == null ? "" : description;
		this.artist = "";
		this.album = "";
		this.year = "";
		this.type = type == null ? Type.TRACK : type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.TRACK);
	}

	/** No scheme: a file in the assets. */
	public boolean isAsset() {
		return uri.length() > 0 && !uri.contains("://");
	}

	public boolean isRemote() {
		final String lower = uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** A remote file that the track cache can keep; live streams and playlist files are not. */
	public boolean isDownloadable() {
		return isRemote() && type == Type.TRACK;
	}

	public boolean isSameTrack(final AudioItem other) {
		// Title and tags are not compared, so two entries with the same uri and type are the same
		// track.
		return other != null && uri.equals(other.uri) && type == other.type;
	}

	public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
		// Two nulls count as the same track; a single null does not.
		return a == null ? b == null : a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The fields are written in this order, and createFromParcel must read them in exactly the
		// same order.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
