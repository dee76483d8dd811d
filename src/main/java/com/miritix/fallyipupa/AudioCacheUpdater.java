/*
 * Marks one key as downloaded in a cache map and saves the map, reporting SAVED or ERROR by a
 * local broadcast that repeats the request's extras. The map is the one AudioCacheService has
 * registered under the file name; failing that, the one read from that file; failing that, an
 * empty one. A change therefore reaches the file even when no screen holds the map in memory.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records the file PATH downloaded for KEY in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one saved in that file) and saves that map to its file, answering SAVED
 * or ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.miritix.fallyipupa.extra.KEY");
		String result = "ERROR";
		// Any other action is answered with ERROR and touches no map.
		if ("com.miritix.fallyipupa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					// This map is kept when the file is missing. Any other read failure leaves the
					// outer try and is answered with ERROR.
					map = new AudioCacheMap(null);
					try {
						InputStream in = openFileInput(filename);
						try {
							map = AudioCacheMap.read(in);
						} finally {
							in.close();
						}
					} catch (FileNotFoundException e) {
						// a file not saved yet starts empty
					}
				}
				// All three changes go into the map before the single save. If the save fails, a
				// registered map stays changed in memory, but the answer is ERROR.
				map.setFilePath(key, intent.getStringExtra("com.miritix.fallyipupa.extra.PATH"));
				map.setInCache(key, true);
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// answered with ERROR
			}
		}
		Intent answer = new Intent("com.miritix.fallyipupa.AudioCacheUpdater.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.putExtras(intent));
	}
}
