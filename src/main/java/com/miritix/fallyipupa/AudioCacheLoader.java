/*
 * Handles each request through IntentService: it opens the named private file, parses it with
 * AudioCacheMap.read and registers the map with AudioCacheService under that name. The outcome is
 * then broadcast locally.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map saved in FILENAME in the app's private files and registers it with
 * AudioCacheService under that name, answering LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
		String result;
		try {
			InputStream in = openFileInput(filename);
			try {
				// The stream is closed even when parsing throws.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
			} finally {
				in.close();
			}
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		// The outcome becomes the last part of the action, e.g. a missing file gives the action
		// ending in broadcast.FILE_NOT_FOUND.
		Intent answer = new Intent("com.miritix.fallyipupa.AudioCacheLoader.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// All of the request's extras, FILENAME included, are copied so a receiver can tell which
		// load answered.
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.putExtras(intent));
	}
}
