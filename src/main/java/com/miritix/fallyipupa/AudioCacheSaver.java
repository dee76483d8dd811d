/*
 * Writes a registered cache map to its file on a worker thread and reports the outcome by a local
 * broadcast. AudioCacheService.getCache looks the map up by the FILENAME extra, and the same name
 * is given to map.save. foregroundNotification is shared with AudioCacheUpdater, so both services
 * post the same notification on the same channel. Each request is answered once, with SAVED or
 * ERROR, and the answer carries all of the request's extras so a receiver can tell which request
 * it answers.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered with AudioCacheService under FILENAME to that file in the app's private
 * files, answering SAVED or ERROR with the request's extras. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification of a foreground cache service, on AudioCacheService's channel. */
	static Notification foregroundNotification(final Context context) {
		// Channels exist only from Android O. Creating one again with the same id is allowed, so
		// this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					context.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any request is handled, so the service is in the foreground for the
		// whole save.
		startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// The result stays ERROR when no map is registered under the name or when the save throws.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// answered with ERROR
			}
		}
		// The broadcast names end in ".broadcast.SAVED" or ".broadcast.ERROR". putExtras copies
		// the request's extras, FILENAME included, onto the answer.
		Intent answer = new Intent("com.miritix.fallyipupa.AudioCacheSaver.broadcast." + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.putExtras(intent));
	}
}
