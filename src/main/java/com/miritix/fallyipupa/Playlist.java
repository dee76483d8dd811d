/*
 * Holds a list of tracks, the current index, and the play order that next and previous follow,
 * together with two ways to make a list and a JSON store for it. playOrder is a permutation of the
 * item indexes, fixed in length at construction, and it is used only while order is SHUFFLE;
 * otherwise a position is simply an item index. Builder gathers items either straight from
 * resource arrays or by reading .m3u files for playlist entries, and build checks its cancel and
 * failure flags. PlaylistStore writes all fields with savedAt to a private file and reads them
 * back, exposing a state a caller can poll. Asset reads need appContext, which any method
 * receiving a Context keeps.
 */
package com.miritix.fallyipupa;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the index of the current one and the order and repeat mode the
 * player follows. The id looks like "Audio548299/playlist_..."; the part before the first '/' is
 * the asset folder of its files.
 */
public class Playlist {
	public enum PlaylistOrder {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum LoadMode {
		AUTOMATIC
	}

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
	public enum TrackAdvance {
		MANUAL, AUTOMATIC
	}

	/** The application context, for the asset playlist files that Builder(String, String) reads. */
	private static Context appContext;

	public final String id;
	public final String name;
	public final String folder;
	public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * AudioService.setState writes this, so the list carries the player's last state.
	 */
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public String description = "";
	public String artwork = "";
	public String author = "";
	public String genre = "";
	private final List<AudioItem> items;
	/** Item indexes in the order SHUFFLE plays them. */
	private int[] playOrder;
	/**
	 * -1 means no current track, and setCurrentIndex keeps the value either valid or -1.
	 */
	private int currentIndex = -1;

	private Playlist(final String id, final String name, final List<AudioItem> items) {
		this.id = id == null ? "" : id;
		this.name = name == null ? "" : name;
		// For example, id "Music/list" gives folder "Music"; an id without '/' is its own folder.
		this.folder = folderOf(this.id);
		this.items = items;
		// The order starts as 0, 1, 2, and so on, so SHUFFLE plays in list order until shuffle()
		// runs.
		this.playOrder = new int[items.size()];
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = i;
		}
	}

	private static String folderOf(final String id) {
		final int slash = id.indexOf('/');
		return slash < 0 ? id : id.substring(0, slash);
	}

	private static void keepContext(final Context context) {
		if (context != null) {
			// The application context is kept rather than the screen's, so an ended screen is not
			// held here.
			appContext = context.getApplicationContext();
		}
	}

	/** True when the types array marks an entry as a playlist file, whose tracks replace it. */
	public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
		keepContext(context);
		final String[] types = context.getResources().getStringArray(typesRes);
		final String[] files = context.getResources().getStringArray(filesRes);
		// Only indexes present in both arrays are examined.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(final int index) {
		final AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		// Any out-of-range value, negative or past the end, becomes -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(final int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** The first item that is the same track, -1 for none. */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** A new random play order that starts at the current track. */
	public void shuffle() {
		final List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// remove(Integer) removes the value itself, not the element at that index.
			indexes.remove(Integer.valueOf(currentIndex));
			// For example, with four items and current 2, the shuffled [3, 0, 2, 1] becomes [2, 3,
			// 0, 1].
			indexes.add(0, currentIndex);
		}
		for (int i = 0; i < playOrder.length; i++) {
			playOrder[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(final Playlist other) {
		return other != null && Arrays.equals(playOrder, other.playOrder);
	}

	public boolean isSamePlaylist(final Playlist other) {
		return other != null && id.equals(other.id);
	}

	public boolean equalsPlaylist(final Playlist other) {
		// This compares identity only; isSamePlaylist compares ids.
		return this == other;
	}

	/** The current track's place in the play order; -1 for none. */
	private int position() {
		if (order != PlaylistOrder.SHUFFLE) {
			// In SEQUENTIAL the play order is the item order itself.
			return currentIndex;
		}
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex) {
				return i;
			}
		}
		// This is reached only when no track is current; -1 makes the next move start at place 0.
		return -1;
	}

	private void moveToPosition(final int position) {
		// In SHUFFLE a place in playOrder maps to an item index; otherwise the place is the index.
		currentIndex = order == PlaylistOrder.SHUFFLE ? playOrder[position] : position;
	}

	/**
	 * Moves to the track that plays next. At a track's end (AUTOMATIC) ONE_TRACK stays on it, and
	 * OFF stops after the last one: then it returns false and the index stays. Otherwise the order
	 * wraps round.
	 */
	public boolean moveToNext(final TrackAdvance advance) {
		if (items.isEmpty()) {
			return false;
		}
		// ONE_TRACK repeats only at a track's end, so a MANUAL next still moves on.
		if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = position() + 1;
		// For example, with three items and current 2, position 3 wraps to 0. The exception is a
		// track's end with OFF, which returns false.
		if (position >= items.size()) {
			if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		moveToPosition(position);
		return true;
	}

	/** Moves to the track played before the current one, from the first to the last. */
	public void moveToPrevious() {
		if (!items.isEmpty()) {
			final int position = position() - 1;
			// With no current track, position() is -1, so this also lands on the last track.
			moveToPosition(position < 0 ? items.size() - 1 : position);
		}
	}

	/**
	 * Makes a playlist: from a screen's resource arrays as they are (Builder(Context) and
	 * fromResources), or for a manager, expanding the playlist-file entries (Builder(String,
	 * String) and addTracks). build() gives null when expanding failed or was cancelled.
	 */
	public static class Builder {
		public String id = "";
		public String name = "";
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName = "";
		public String description = "";
		public String artwork = "";
		public String author = "";
		public String genre = "";
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile so a manager can poll them, and cancel, from another thread
		 * while addTracks runs.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;

		public Builder(final Context context) {
			keepContext(context);
		}

		public Builder(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		private static String at(final String[] values, final int index) {
			// A missing or short array gives "" for that entry, so the files array alone decides
			// how many items there are.
			return values != null && index < values.length ? values[index] : "";
		}

		/** Adds the entries of four string arrays as they are. */
		public Builder fromResources(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			// Playlist-file entries are added as they are, with type PLAYLIST, and are not
			// expanded.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i))));
			}
			return this;
		}

		/** Adds the entries, each playlist-file entry replaced by the tracks its file lists. */
		public Builder addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// started marks the builder as no longer pending, even if this call is cancelled at
			// once.
			started = true;
			running = true;
			try {
				// Cancel is checked between entries and, inside a playlist file, between lines.
				// Items already added stay until build() discards them all.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
					if (type == AudioItem.Type.PLAYLIST) {
						addPlaylistFile(files[i], at(descriptions, i));
					} else {
						items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// One failing playlist file fails the whole build, and the entries after it are
				// not added.
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads an .m3u from the playlist's asset folder or from its URL; #EXTINF gives titles. */
		private void addPlaylistFile(final String uri, final String description) throws IOException {
			final AudioItem entry = new AudioItem(uri, "", "", AudioItem.Type.PLAYLIST);
			HttpURLConnection connection = null;
			final InputStream in;
			// A remote file is read over HTTP; any other file is read from the asset folder of
			// this builder's id.
			if (entry.isRemote()) {
				connection = (HttpURLConnection) new URL(uri).openConnection();
				in = connection.getInputStream();
			} else if (appContext != null) {
				in = appContext.getAssets().open(folderOf(id) + "/" + uri);
			} else {
				// Without a kept context an asset playlist cannot be opened, and the exception
				// fails the build.
				throw new FileNotFoundException(uri);
			}
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						// For example, "#EXTINF:215,Song Title" gives "Song Title". An #EXTINF
						// line without a comma leaves no title.
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						// Each track takes the pending #EXTINF title, or else its own line, plus
						// the playlist entry's description. A title is used for one track only.
						items.add(new AudioItem(line, title == null ? line : title, description, AudioItem.Type.TRACK));
						title = null;
					}
				}
			} finally {
				in.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public Playlist build() {
			// A failed or cancelled run gives null rather than a partial list.
			if (failed || cancelled) {
				return null;
			}
			// The playlist gets a copy of the items, so later additions to the builder do not
			// change it.
			final Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.author = author;
			playlist.genre = genre;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Made, and not yet adding tracks. */
		public boolean isPending() {
			// Returns false once addTracks has begun or after cancel().
			return !started && !cancelled;
		}
	}

	/**
	 * A playlist in a JSON file in the app's private files, with the time it was saved. A file
	 * that is not there makes load throw FileNotFoundException.
	 */
	public static class PlaylistStore {
		public enum LoadState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		/** When the playlist was saved, ms since the epoch. */
		public long savedAt;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(final Context context, final String fileName) throws IOException {
			keepContext(context);
			// Set before reading, so a caller can set state to CANCELLED to stop the read between
			// chunks.
			state = LoadState.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(fileName);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The whole file is read into memory, with a check for cancel after each 8 KB
				// chunk.
				while ((count = in.read(buffer)) > 0 && state != LoadState.CANCELLED) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (state == LoadState.CANCELLED) {
				// A cancelled load leaves the previous playlist and savedAt untouched.
				return;
			}
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// "tracks", "id", "savedAt" and each track's "uri" are required; the other fields
				// fall back to "" or to their defaults.
				final JSONArray tracks = json.getJSONArray("tracks");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					final JSONObject track = tracks.getJSONObject(i);
					final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
							track.optString("description"), AudioItem.Type.fromName(track.optString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					items.add(item);
				}
				final Playlist loaded = new Playlist(json.getString("id"), json.optString("name"), items);
				// An unknown enum name throws IllegalArgumentException, which is caught below with
				// the JSON errors.
				loaded.order = PlaylistOrder.valueOf(json.optString("order", PlaylistOrder.SEQUENTIAL.name()));
				loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				loaded.description = json.optString("description");
				loaded.artwork = json.optString("artwork");
				loaded.author = json.optString("author");
				loaded.genre = json.optString("genre");
				final JSONArray playOrder = json.optJSONArray("playOrder");
				// A saved order whose length differs from the number of tracks is ignored, and the
				// identity order is kept.
				if (playOrder != null && playOrder.length() == items.size()) {
					for (int i = 0; i < items.size(); i++) {
						loaded.playOrder[i] = playOrder.getInt(i);
					}
				}
				// An index out of range loads as -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				savedAt = json.getLong("savedAt");
				playlist = loaded;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
				// Wrapping lets callers handle one exception type, while FAILED tells them the
				// content was at fault.
				throw new IOException(e);
			}
			// A cancel that arrives during parsing keeps the state CANCELLED instead of DONE,
			// although the playlist is already set.
			if (state != LoadState.CANCELLED) {
				state = LoadState.DONE;
			}
		}

		/**
		 * Needs a playlist, given to the constructor or set by an earlier load.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			state = LoadState.SAVING;
			// savedAt is set before the JSON is built, so the file and this field hold the same
			// time.
			savedAt = System.currentTimeMillis();
			final String text;
			try {
				final JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final JSONArray playOrder = new JSONArray();
				for (int index : playlist.playOrder) {
					playOrder.put(index);
				}
				text = new JSONObject().put("savedAt", savedAt).put("id", playlist.id).put("name", playlist.name)
						.put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
						.put("description", playlist.description).put("artwork", playlist.artwork)
						.put("author", playlist.author).put("genre", playlist.genre)
						.put("currentIndex", playlist.currentIndex).put("playOrder", playOrder)
						.put("tracks", tracks).toString();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file with this name.
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = LoadState.DONE;
		}

		public Playlist getPlaylist(final Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
