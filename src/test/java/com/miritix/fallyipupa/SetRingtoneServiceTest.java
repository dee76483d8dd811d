/*
 * Runs SetRingtoneService's handler against MediaStoreHost, a provider registered under the media
 * store authority that records every row inserted into it. The notification case checks that the
 * asset is copied byte for byte into the public notifications directory, that the row describes
 * that copy, that the default notification URI points at the row and that RINGTONE_SET is the only
 * reply. The unreadable-asset case checks that ERROR is the only reply and that no alarm URI is
 * set.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.miritix.fallyipupa.SetRingtoneService.";

	/** The host's media store, as a device gives it to an app of target SDK 28 (paths in _data). */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Static so the test can read the rows the service inserted; setUp clears it, and index 0
		 * is the first insert.
		 */
		static final List<ContentValues> inserted = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The returned id is the count of rows so far, so the first insert gets id 1, which is the
		 * id in the URI expected as the default notification sound.
		 */
		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			inserted.add(values);
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> replies = new ArrayList<>();

	@Before
	public void setUp() {
		// External storage is reported as mounted so that the public external directories can be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreHost.inserted.clear();
		// Registered under MediaStore.AUTHORITY so the service's media store inserts reach
		// MediaStoreHost.
		Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				// Only the action is kept; the tests compare the whole list, which also proves
				// there was exactly one reply.
				replies.add(intent.getAction());
			}
		}, filter);
	}

	/**
	 * Creates the service and calls onHandleIntent on the test thread with an item for uri in the
	 * Audio548299 folder, then runs the main looper so the reply broadcast is delivered.
	 */
	private void handle(final String uri, final int type) {
		final Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track Two", "", AudioItem.Type.TRACK));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio548299");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copiesAnAssetAndMakesItTheNotificationSound() throws Exception {
		handle("track2.wav", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(List.of(PREFIX + "RINGTONE_SET"), replies);
		// The copy keeps the asset's file name and is compared with the asset read from the item's
		// folder.
		final File copy = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_NOTIFICATIONS), "track2.wav");
		try (InputStream asset = context.getAssets().open("Audio548299/track2.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		final ContentValues entry = MediaStoreHost.inserted.get(0);
		assertEquals(copy.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Track Two", entry.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(entry.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
		// The default notification sound must be the URI of the first inserted row, id 1.
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aTrackThatCannotBeReadAnswersError() {
		handle("missing.wav", RingtoneManager.TYPE_ALARM);

		assertEquals(List.of(PREFIX + "ERROR"), replies);
		// A missing asset must leave the default alarm URI unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
	}
}
