/*
 * Tracks, per track uri, a cached flag, a status, a progress figure and a file name, and stores
 * them as one JSON object. Writers find or create the item under the map's lock. Readers get an
 * empty CacheItem, or NONE, for an unknown uri. Status changes reach statusListener only after the
 * lock is released. save writes each item's four fields under its uri, read rebuilds a new map
 * from that, and merge folds such a map into a live one; file names are stored bare and joined to
 * the static directory on lookup.
 */
package com.miritix.fallyipupa;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The track cache of one screen: a CacheItem per track uri. The files are kept in one directory,
 * set by AudioCacheService when it is created. Used from worker threads too, so every access to
 * the items holds the map's lock; the listener is told outside it.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onResult(String key, String filePath, boolean success);
	}

	/**
	 * A single shared instance with no delete callback, so every holder sees the same items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** The cache directory. */
	static File directory;

	public StatusListener statusListener;
	public DeleteCallback deleteCallback;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** Adds other's items, each replacing this map's one unless that is cached and other's is not. */
	public void merge(final AudioCacheMap other) {
		Map<String, CacheItem> added;
		synchronized (other) {
			// Other's items are copied under its lock and applied under this one, so the two locks
			// are never held at once; the CacheItem objects themselves end up shared by both maps.
			added = new HashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
				CacheItem item = items.get(entry.getKey());
				// Example: an item cached here but not cached in other is kept; an item absent
				// here, not cached here, or cached in other is replaced by other's.
				if (item == null || !item.cached || entry.getValue().cached) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** The item itself, or an empty one for an unknown uri. */
	public synchronized CacheItem getItem(final String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets CacheItem.empty() and is not added, unlike the setters that go
		// through obtain.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Callers hold the lock; an unseen uri gets a blank item that is stored before it is returned.
	 */
	private CacheItem obtain(final String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized void setProgress(final String uri, final int progress) {
		// Progress for an unknown uri is dropped rather than creating an item.
		CacheItem item = items.get(uri);
		if (item != null) {
			item.progress = progress;
		}
	}

	/** Creates the item when there is none; the listener hears of a new item or status. */
	public void setStatus(final String uri, final CacheItem.CacheStatus status) {
		boolean changed;
		synchronized (this) {
			// A new uri counts as a change even when its status equals a blank item's.
			changed = !items.containsKey(uri) || items.get(uri).status != status;
			obtain(uri).status = status;
		}
		// The field is read once, so the null check and the call use the same listener, and the
		// call is made outside the lock.
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setInCache(final String uri, final boolean inCache) {
		obtain(uri).cached = inCache;
	}

	public synchronized boolean contains(final String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isCached(final String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	/** The absolute path of the uri's file, "" for none. */
	public synchronized String getFilePath(final String uri) {
		CacheItem item = items.get(uri);
		// A missing item, or one with a null or empty name, gives an empty string rather than the
		// directory's path.
		if (item == null || item.fileName == null || item.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	public String getDirectory() {
		return directory != null ? directory.getAbsolutePath() : "";
	}

	/** A path in the cache directory for the uri, named after it, that no file has yet. */
	public String createFilePath(final String uri) {
		String name = uri.replaceAll("[?#].*$", "");
		name = Integer.toHexString(uri.hashCode()) + "_"
				+ name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		File file = new File(getDirectory(), name);
		// A taken name gets a counter prefix, first 1_ and then 2_, until no file on disk has it.
		for (int i = 1; file.exists(); i++) {
			file = new File(getDirectory(), i + "_" + name);
		}
		return file.getAbsolutePath();
	}

	/** Keeps the file's name; the file is in the cache directory. */
	public synchronized void setFilePath(final String uri, final String path) {
		// Only the last path element is stored; getFilePath rebuilds the full path from the cache
		// directory.
		obtain(uri).fileName = new File(path).getName();
	}

	public synchronized CacheItem.CacheStatus getStatus(final String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/** Writes the items as JSON to the app's private file, for AudioCacheSaver and AudioCacheUpdater. */
	void save(final Context context, final String filename) throws IOException {
		JSONObject json = new JSONObject();
		try {
			// The JSON is built under the lock, and the file is written after the lock is
			// released.
			synchronized (this) {
				for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
					CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
							.put("cached", item.cached).put("status", item.status.name())
							.put("progress", item.progress));
				}
			}
		} catch (JSONException e) {
			// JSON errors are rethrown as IOException, so callers handle a single failure type.
			throw new IOException(e);
		}
		// Private mode replaces any earlier file of that name.
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** A map of the items that save wrote, for AudioCacheLoader and AudioCacheUpdater. */
	static AudioCacheMap read(final InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream and holds the whole file in memory before parsing.
		for (int count; (count = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, count);
		}
		// A map built here has no delete callback and no status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String uri = keys.next();
				JSONObject itemJson = json.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.fileName = itemJson.getString("fileName");
				item.cached = itemJson.getBoolean("cached");
				// An unknown status name throws IllegalArgumentException and a missing key throws
				// JSONException; either one fails the whole read as IOException, and no partial
				// map is returned.
				item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
				item.progress = itemJson.getInt("progress");
				map.items.put(uri, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
