/*
 * Exercises the per-screen playlist manager IntentServices and Playlist.Builder: expanding an
 * entry into tracks, saving and loading a list, telling fresh files from stale or missing ones,
 * and cancelling a load or a remote .m3u fetch. listen() registers one receiver for every
 * broadcast name under four manager prefixes and clears the 548299 manager's static current list.
 * Handlers are called straight through onHandleIntent, on the test thread or on a worker thread,
 * and last() runs the main looper first so that broadcasts the managers sent have arrived. State
 * carries between steps through each manager class's static current list and through files in the
 * app's private storage.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefix of the 548299 manager; the other managers' prefixes are made by replacing that
	 * part of it.
	 */
	private static final String PREFIX = "com.miritix.fallyipupa.Audio548299.PlaylistManager.";
	/**
	 * Extra keys, the same under every manager.
	 */
	private static final String EXTRA = "com.miritix.fallyipupa.PlaylistManager.extra.";
	private static final String ID = "Audio548299/playlist_990734_861315_548299";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void listen() {
		final IntentFilter filter = new IntentFilter();
		for (String prefix : new String[] { PREFIX, PREFIX.replace("548299", "548307"), PREFIX.replace("548299", "548321"),
				PREFIX.replace("548299", "548323") }) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				filter.addAction(prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Cleared so that a list left by an earlier test is not taken for one produced here.
		Audio548299_PlaylistManager.setCurrentPlaylist(null);
	}

	/**
	 * Runs the main looper, then returns the newest received intent whose action ends in
	 * "broadcast." plus name under any prefix, or null.
	 */
	private Intent last(final String name) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		for (Intent intent : received) {
			if (intent.getAction().endsWith("broadcast." + name)) {
				found = intent;
			}
		}
		return found;
	}

	private Audio548299_PlaylistManager manager() {
		return Robolectric.buildService(Audio548299_PlaylistManager.class).create().get();
	}

	private Intent request(final String prefix, final String action, final String fileName) {
		return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * With 0 it returns an empty list that has only ID; otherwise it uses the given array for the
	 * files and the 548299 arrays for titles, descriptions and types.
	 */
	private Playlist screenList(final int files) {
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = ID;
		return files == 0 ? builder.build() : builder.fromResources(app, files, R.array.Audio548299_track_titles,
				R.array.Audio548299_track_descriptions, R.array.Audio548299_track_types).build();
	}

	@Test
	public void expandReplacesThePlaylistEntryByItsTracksAndSaves() {
		// Starts from the empty list; EXPAND is expected to fill it from the resource arrays to
		// five entries, with the third URI "track3.wav", the fourth title "Track Four" and the
		// fifth a live stream.
		Audio548299_PlaylistManager.setCurrentPlaylist(screenList(0));
		manager().onHandleIntent(request(PREFIX, "EXPAND", "Audio548299_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548299_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548299_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548299_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548299_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(ID, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist expanded = Audio548299_PlaylistManager.getCurrentPlaylist();
		assertEquals(5, expanded.size());
		assertEquals("track3.wav", expanded.getItem(2).uri);
		assertEquals("Track Four", expanded.getItem(3).title);
		assertEquals(AudioItem.Type.LIVE_STREAM, expanded.getItem(4).type);
		// SAVE_AFTER_EXPANDING makes the same request save the list as well, which shows in
		// PLAYLIST_SAVED and in the persisted status SAVED.
		assertEquals("Audio548299_playlist.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio548299_PlaylistManager.readStatus(app));
	}

	/** Each manager, 548323's included, answers the screen's requests under its own prefix. */
	@Test
	public void saveThenLoadGivesTheSameListThroughEachManager() throws Exception {
		final Class<?>[] managers = { Audio548299_PlaylistManager.class, Audio548307_PlaylistManager.class,
				Audio548321_PlaylistManager.class, Audio548323_PlaylistManager.class };
		final Playlist saved = screenList(R.array.Audio548299_track_files);
		for (Class<?> type : managers) {
			received.clear();
			// In a simple name such as "Audio548307_PlaylistManager", characters 5 to 10 are the
			// six digits after "Audio", which replace 548299 in PREFIX.
			final String prefix = PREFIX.replace("548299", type.getSimpleName().substring(5, 11));
			type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, saved);
			final android.app.IntentService manager = Robolectric
					.buildService(type.asSubclass(android.app.IntentService.class)).create().get();
			// onHandleIntent is protected in IntentService, so it is called by reflection after
			// setAccessible.
			final java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(manager, request(prefix, "SAVE", "list.json"));
			assertEquals(type.getSimpleName(), "list.json", last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
			// The current list is cleared before LOAD, so the list checked afterwards can only
			// have come from the file.
			type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
			handle.invoke(manager, request(prefix, "LOAD", "list.json"));
			assertEquals(ID, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
			final Playlist loaded = (Playlist) type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
			assertEquals(saved.size(), loaded.size());
			assertEquals(saved.getItem(3).uri, loaded.getItem(3).uri);
			assertEquals(saved.getItem(3).type, loaded.getItem(3).type);
		}
		received.clear();
		// An empty file name must fail with an ERROR broadcast whose status is ERROR_SAVING.
		manager().onHandleIntent(request(PREFIX, "SAVE", ""));
		assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Reads the whole saved JSON (the "\A" delimiter makes the Scanner return the stream as one
	 * token), sets savedAt to the given milliseconds and writes the file back.
	 */
	private void setSavedAt(final String fileName, final long savedAt) throws Exception {
		final JSONObject json = new JSONObject(new Scanner(app.openFileInput(fileName), "UTF-8").useDelimiter("\\A").next());
		final OutputStream out = app.openFileOutput(fileName, Context.MODE_PRIVATE);
		out.write(json.put("savedAt", savedAt).toString().getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Clears earlier replies, loads "list.json" with the given maximum age and returns the STATUS
	 * of PLAYLIST_NOT_LOADED, else "LOADED" if PLAYLIST_LOADED came, else null.
	 */
	private String loadAnswer(final long maxAge) {
		received.clear();
		manager().onHandleIntent(request(PREFIX, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
		final Intent notLoaded = last("PLAYLIST_NOT_LOADED");
		return notLoaded == null ? (last("PLAYLIST_LOADED") != null ? "LOADED" : null)
				: notLoaded.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadTellsFreshFromStaleAndMissing() throws Exception {
		final long day = 86400000L;
		// No file has been saved yet, so the answer is NOT_FOUND.
		assertEquals("NOT_FOUND", loadAnswer(day));
		Audio548299_PlaylistManager.setCurrentPlaylist(screenList(R.array.Audio548299_track_files));
		manager().onHandleIntent(request(PREFIX, "SAVE", "list.json"));
		assertEquals("LOADED", loadAnswer(day));
		// Saved two days ago with a one-day limit gives STALE, also persisted; a three-day limit
		// loads, and so does a limit of 0.
		setSavedAt("list.json", System.currentTimeMillis() - 2 * day);
		assertEquals("STALE", loadAnswer(day));
		assertEquals(PlaylistStatus.STALE, Audio548299_PlaylistManager.readStatus(app));
		assertEquals("LOADED", loadAnswer(3 * day));
		assertEquals("LOADED", loadAnswer(0));
		// A savedAt one day in the future is also answered STALE.
		setSavedAt("list.json", System.currentTimeMillis() + day);
		assertEquals("STALE", loadAnswer(day));
	}

	/** Blocks its load in the middle until the test lets it go on. */
	public static class SlowManager extends Audio548299_PlaylistManager {
		/**
		 * Counted down once the load opens its file, telling the test that the load is under way.
		 */
		static final CountDownLatch reading = new CountDownLatch(1);
		/**
		 * Released by the test only after it has sent CANCEL, so the cancel always lands in the
		 * middle of the load.
		 */
		static final CountDownLatch goOn = new CountDownLatch(1);

		/**
		 * If the wait is interrupted, it throws FileNotFoundException so the load fails instead of
		 * reading on.
		 */
		@Override
		public FileInputStream openFileInput(final String name) throws FileNotFoundException {
			reading.countDown();
			try {
				goOn.await();
			} catch (InterruptedException e) {
				throw new FileNotFoundException(name);
			}
			return super.openFileInput(name);
		}
	}

	@Test
	public void cancelStopsTheRunningLoad() throws Exception {
		Audio548299_PlaylistManager.setCurrentPlaylist(screenList(R.array.Audio548299_track_files));
		manager().onHandleIntent(request(PREFIX, "SAVE", "list.json"));
		Audio548299_PlaylistManager.setCurrentPlaylist(null);
		final ServiceController<SlowManager> controller = Robolectric.buildService(SlowManager.class).create();
		// The load runs on a worker while the test waits for reading, delivers CANCEL through the
		// service controller, then lets the load go on.
		final Thread worker = new Thread(() -> controller.get().onHandleIntent(request(PREFIX, "LOAD", "list.json")));
		worker.start();
		SlowManager.reading.await();
		controller.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
		SlowManager.goOn.countDown();
		worker.join();
		// The cancelled load must end in ERROR with CANCELLED_LOADING, no PLAYLIST_LOADED, no
		// current list and the persisted status CANCELLED_LOADING.
		assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(last("PLAYLIST_LOADED"));
		assertNull(Audio548299_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio548299_PlaylistManager.readStatus(app));
	}

	/** An .m3u at a URL is fetched and expanded; a cancel during the fetch leaves no playlist. */
	@Test
	public void remotePlaylistFileExpandsAndCancelStopsIt() throws Exception {
		// Counts two fetches: the first from the full build, the second from the builder that is
		// cancelled; only the second waits on answer.
		final CountDownLatch requested = new CountDownLatch(2);
		final CountDownLatch answer = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back when the URL is made.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/list.m3u", exchange -> {
			requested.countDown();
			try {
				if (requested.getCount() == 0) {
					answer.await();
				}
			} catch (InterruptedException e) {
				return;
			}
			// A one-entry .m3u whose #EXTINF line gives the title "Far One".
			final byte[] body = "#EXTM3U\n#EXTINF:5,Far One\nhttp://127.0.0.1/one.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			final String[] files = { "track1.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u" };
			final String[] texts = { "One", "Far" };
			final String[] types = { "track", "playlist" };
			// The "playlist" entry is replaced by the one track in the fetched .m3u, so the list
			// keeps two items and the second takes that title and URI.
			final Playlist list = new Playlist.Builder(ID, "").addTracks(files, texts, texts, types).build();
			assertEquals(2, list.size());
			assertEquals("Far One", list.getItem(1).title);
			assertEquals("http://127.0.0.1/one.mp3", list.getItem(1).uri);

			final Playlist.Builder builder = new Playlist.Builder(ID, "");
			final Thread worker = new Thread(() -> builder.addTracks(files, texts, texts, types));
			worker.start();
			// Once the server has the second request, the fetch is in progress; the builder is
			// cancelled before the server is allowed to answer.
			requested.await();
			builder.cancel();
			answer.countDown();
			worker.join();
			assertTrue(builder.isCancelled());
			// A cancelled builder builds null rather than a partial list.
			assertNull(builder.build());
		} finally {
			server.stop(0);
		}
	}
}
