/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * extras, copy writes the track file, addToMediaStore turns that file into a content uri, and
 * RingtoneManager stores the uri as the default. An IOException or SecurityException in any step
 * turns the reply into ERROR.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (extra RINGTONE_TYPE 1, 2 or
 * 4, RingtoneManager's types): copies it (an asset of the folder AUDIO_FOLDER, the file that
 * folder's track cache keeps for it, or the file at its uri) to the matching public directory of
 * the external storage, adds it to the media store and sets it. Answers with a local broadcast
 * RINGTONE_SET or ERROR carrying the request's extras.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.miritix.fallyipupa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type sets the ringtone.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String action = PREFIX + "RINGTONE_SET";
		try {
			final File file = copy(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
		} catch (IOException | SecurityException e) {
			action = PREFIX + "ERROR";
		}
		final Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The reply carries all of the request's extras, so a listener can match it to the track
		// and type it asked for.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private File copy(final AudioItem item, final String folder, final int type) throws IOException {
		// Type 2 goes to the Notifications directory, type 4 to Alarms, and any other value, 1
		// included, to Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final File dir = Environment.getExternalStoragePublicDirectory(directory);
		// An existing directory is reused; mkdirs also creates missing parents.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The file is named after the uri's last segment, so ".../shows/song.mp3" gives
		// "song.mp3"; a uri with no segment uses the title. A file of that name is overwritten.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final File file = new File(dir, name != null ? name : item.title);
		final AudioCacheMap cache = AudioCacheService.getCache(folder + "_cache.dat");
		// "" means the cache does not keep the track, so the check below falls through to the uri.
		final String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
		final InputStream in;
		// Sources are tried in this order: an asset (under the folder, unless the folder is null
		// or empty), then the cached file if it still exists on disk, then a stream opened on the
		// uri.
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		} else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
			in = new FileInputStream(cachedPath);
		} else {
			in = new URL(item.uri).openStream();
		}
		// The nested finally blocks close the output first, then the input, and close both even
		// when a read or write throws.
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	/** The file's media store entry, the earlier one for the same path updated. */
	private Uri addToMediaStore(final File file, final AudioItem item, final int type) throws IOException {
		final String path = file.getAbsolutePath();
		final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		// For types 1, 2 and 4, exactly one of the three flags is true.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final ContentResolver resolver = getContentResolver();
		final String selection = MediaStore.MediaColumns.DATA + "=?";
		final String[] selectionArgs = new String[] { path };
		// Looks up an earlier entry by file path, so a repeated request updates that entry instead
		// of adding a second one.
		final Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID }, selection,
				selectionArgs, null);
		Uri uri = null;
		if (cursor != null) {
			// Only the first matching entry is updated.
			if (cursor.moveToFirst()) {
				uri = ContentUris.withAppendedId(table, cursor.getLong(0));
				resolver.update(uri, values, null, null);
			}
			cursor.close();
		}
		if (uri == null) {
			// Inserts only when no earlier entry was found or the query returned no cursor.
			uri = resolver.insert(table, values);
		}
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}
}
