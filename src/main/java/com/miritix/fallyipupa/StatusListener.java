package com.miritix.fallyipupa;

/** Told by an AudioCacheMap when the status of a track changes. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
