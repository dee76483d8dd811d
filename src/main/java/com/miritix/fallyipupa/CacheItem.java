/*
 * A plain holder of public fields with no checks. The cache code sets status, the cached flag, the
 * file name and the progress independently. A new item starts with status NONE, not cached, with
 * an empty file name and progress 0.
 */
package com.miritix.fallyipupa;

/**
 * AudioCacheService's record of one track: its status, and whether its file is kept in the cache
 * directory under fileName.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean cached;
	/** The file's name in the cache directory; "" for none. */
	public String fileName = "";
	/** The playback position kept by setProgress. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
