/*
 * Tests of AudioCacheService driven by direct calls and start intents against a local HTTP server
 * that serves the TRACK bytes, a slow version of them and an HTML answer. Every broadcast the
 * cache or the downloader sends over LocalBroadcastManager is collected in events. await() polls
 * for up to 10 seconds: each pass runs the services started so far, idles the main looper and then
 * checks its condition. Services other than AudioCacheService are kept one per class in running
 * and get every start command, as the system would give them. Cache files are chosen with
 * selectFile. registerCache with null forgets a file's in-memory cache, so a later selection or
 * load reads it from disk again.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService driven as the screens drive it, with the services it starts run as the system
 * would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * TRACK is 20000 bytes, filled in setUp with the low byte of each index (0, 1, …, 255, 0, …),
	 * so a shifted or cut copy fails assertArrayEquals.
	 */
	private static final byte[] TRACK = new byte[20000];

	private Application app;
	private HttpServer server;
	/**
	 * A cached pool lets a slow response run beside other requests instead of blocking them.
	 */
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	private String base;
	private final List<Intent> events = new ArrayList<Intent>();
	/**
	 * One controller per service class, so repeated starts reach the same instance, as with real
	 * services.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running =
			new HashMap<Class<?>, ServiceController<? extends Service>>();
	/**
	 * Cache services built here are destroyed in tearDown; a test that simulates a new process
	 * removes and destroys its first one itself.
	 */
	private final List<ServiceController<AudioCacheService>> cacheServices =
			new ArrayList<ServiceController<AudioCacheService>>();
	private BroadcastReceiver receiver;
	/**
	 * Each start command gets a new, increasing start id.
	 */
	private int startId = 1;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(serverThreads);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// Paths starting with /page are answered as text/html, which the cache must refuse;
			// all others are served as audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
			// A slow path sends 100 copies, 2,000,000 bytes, with a 50 ms pause after each, about
			// five seconds, so a cancel lands mid-transfer.
			exchange.sendResponseHeaders(200, slow ? 100 * TRACK.length : TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 100 : 1); i++) {
					out.write(TRACK);
					out.flush();
					if (slow) {
						Thread.sleep(50);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
			// Every cache broadcast shares this prefix, and one filter collects them all.
			filter.addAction("com.miritix.fallyipupa.AudioCache.broadcast." + name);
		}
		filter.addAction("com.miritix.fallyipupa.FileDownloader.broadcast.PROGRESS");
		// With a category in the filter, broadcasts carrying the default category still match, and
		// those without categories match as before.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: its receivers go with the services
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<AudioCacheService> controller : cacheServices) {
			controller.destroy();
		}
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		server.stop(0);
		// shutdownNow interrupts slow handlers sleeping between writes, and they end through the
		// caught InterruptedException.
		serverThreads.shutdownNow();
	}

	private ServiceController<AudioCacheService> createCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		cacheServices.add(controller);
		return controller;
	}

	private AudioCacheService startCacheService() {
		return createCacheService().get();
	}

	/** Runs the services started so far, each class in one instance, as the system does. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// The cache service is skipped because tests drive the instance they built; creating
			// another would split its state.
			if (cls == AudioCacheService.class) {
				continue;
			}
			ServiceController<? extends Service> controller = running.get(cls);
			if (controller == null) {
				// A class's first start creates its service with that intent; every start,
				// including the first, then gets its own command.
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, startId++);
		}
	}

	private void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			runStartedServices();
			// Idling the main looper delivers the broadcasts queued there, so events grows only
			// between checks.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// The short sleep gives the server and download threads time to progress between
			// checks.
			Thread.sleep(20);
		}
		// On timeout, the message lists every event seen, for diagnosis.
		throw new AssertionError("timed out; events " + names());
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// The loop iterates a copy, so receipt of an event cannot disturb the iteration.
		for (Intent event : new ArrayList<Intent>(events)) {
			String status = event.getStringExtra("com.miritix.fallyipupa.extra.STATUS");
			// The action is cut after its last dot and the status extra is appended; STATUS_CHANGE
			// with status QUEUED becomes "STATUS_CHANGE:QUEUED".
			names.add(event.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
		}
		return names;
	}

	private Intent event(String name) {
		for (Intent event : new ArrayList<Intent>(events)) {
			// Matching "." + name keeps "LOADED" from matching a "DOWNLOADED" action; the first
			// match in arrival order is returned.
			if (event.getAction().endsWith("." + name)) {
				return event;
			}
		}
		return null;
	}

	private Intent awaitEvent(final String name) throws Exception {
		await(() -> event(name) != null);
		return event(name);
	}

	/** A track downloaded through the service as a screen asks for it, and its cached file. */
	private File download(AudioCacheService service, String uri) throws Exception {
		// download() returns true when the request is accepted; the file exists only once
		// DOWNLOADED arrives.
		assertTrue(service.download(uri));
		Intent downloaded = awaitEvent("DOWNLOADED");
		// Clearing events means a later await sees only what follows this download.
		events.clear();
		return new File(downloaded.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH"));
	}

	@Test
	public void downloadIntentFetchesTrackIntoCacheAndAutoplays() throws Exception {
		AudioCacheService service = startCacheService();
		// The escaped space checks that an encoded uri is fetched and reported unchanged.
		String uri = base + "music/track%201.mp3";
		Intent download = new Intent("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD", null, app,
				AudioCacheService.class);
		download.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
		download.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", true);
		// The cache sends this pending broadcast after the download, and the last assertion checks
		// for it.
		download.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT",
				PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(download, 0, 1);

		Intent downloaded = awaitEvent("DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI"));
		File file = new File(downloaded.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH"));
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		// containsAll checks that these events were all sent, not their order.
		assertTrue(names().toString(), names().containsAll(Arrays.asList(
				"STATUS_CHANGE:QUEUED", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADING", "STATUS_CHANGE:DOWNLOADED")));
		Intent progress = event("PROGRESS");
		assertTrue(progress.getLongExtra("com.miritix.fallyipupa.extra.PROGRESS_BYTES", 0) > 0);
		// The total is the server's content length, 20000 bytes.
		assertEquals(TRACK.length, progress.getLongExtra("com.miritix.fallyipupa.extra.TOTAL_BYTES", 0));

		CacheItem item = service.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertEquals(file.getAbsolutePath(), service.getFilePath(uri));
		assertEquals(file.getAbsolutePath(), service.getCacheFilePath(item.fileName));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void deleteIntentRemovesCachedFile() throws Exception {
		AudioCacheService service = startCacheService();
		String uri = base + "delete.mp3";
		File file = download(service, uri);

		Intent delete = new Intent("com.miritix.fallyipupa.AudioCache.action.DELETE", null, app,
				AudioCacheService.class);
		delete.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
		service.onStartCommand(delete, 0, 2);

		Intent deleted = awaitEvent("DELETED");
		assertEquals(file.getAbsolutePath(), deleted.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		// After deletion the item is kept but goes back to READY.
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
	}

	@Test
	public void eachScreenKeepsItsCacheFileAndALateDownloadIsRecordedInIts() throws Exception {
		ServiceController<AudioCacheService> first = createCacheService();
		AudioCacheService service = first.get();
		String uri = base + "late.mp3";
		service.selectFile("T3a_cache.dat");
		// the download ends after the screen's file changed: the updater records it in T3a
		assertTrue(service.download(uri));
		// The file switches while the download is running, so the result must go to T3a, not the
		// file now selected.
		service.selectFile("T3b_cache.dat");
		awaitEvent("DOWNLOADED");
		assertFalse(service.isCached(uri));

		// a new process: nothing registered; selecting T3a loads it from its file
		cacheServices.remove(first);
		first.destroy();
		// Forgetting both registrations makes the next selection read T3a from disk, as a fresh
		// process would.
		AudioCacheService.registerCache("T3a_cache.dat", null);
		AudioCacheService.registerCache("T3b_cache.dat", null);
		events.clear();
		service = startCacheService();
		service.selectFile("T3a_cache.dat");
		// Right after selection the load has not finished, so the uri is not yet known as cached.
		assertFalse(service.isCached(uri));
		assertEquals("T3a_cache.dat", awaitEvent("LOADED").getStringExtra("com.miritix.fallyipupa.extra.FILENAME"));
		assertTrue(service.isCached(uri));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
	}

	@Test
	public void trackAlreadyInCacheIsNotFetchedAgain() throws Exception {
		AudioCacheService service = startCacheService();
		String uri = base + "again.mp3";
		File file = download(service, uri);
		// Services started by the first download run now, so the check below shows that the second
		// request started none.
		runStartedServices();

		assertTrue(service.download(uri));
		// Nothing is fetched; idling alone delivers ALREADY_IN_CACHE, which carries the existing
		// path.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file.getAbsolutePath(),
				event("ALREADY_IN_CACHE").getStringExtra("com.miritix.fallyipupa.extra.TO_PATH"));
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
		assertNull(shadowOf(app).peekNextStartedService());
		// Even with nothing to fetch, the service leaves the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		AudioCacheService service = startCacheService();
		String uri = base + "page.mp3";
		assertTrue(service.download(uri));
		awaitEvent("ERROR");
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		AudioCacheService service = startCacheService();
		String uri = base + "slow.mp3";
		assertTrue(service.download(uri));
		// Cancelling only after the first progress event tests a running download, not a queued
		// one.
		await(() -> event("PROGRESS") != null);
		service.cancelDownload(uri);
		// A cancelled item keeps no file and never reports DOWNLOADED.
		await(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertNull(event("DOWNLOADED"));
	}

	@Test
	public void aDownloadCancelledOrFailedAfterTheScreenChangedFileStillEnds() throws Exception {
		AudioCacheService service = startCacheService();
		service.selectFile("T8a_cache.dat");
		String slow = base + "slow.mp3";
		assertTrue(service.download(slow));
		await(() -> event("PROGRESS") != null);
		service.cancelDownload(slow);
		// Changing file after cancelling must still let the download leave the queue and the
		// foreground end.
		service.selectFile("T8b_cache.dat");
		await(() -> !service.isQueued(slow));
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(service.isDownloaded(slow));

		service.selectFile("T8a_cache.dat");
		String page = base + "page.mp3";
		assertTrue(service.download(page));
		// The refused HTML answer must also end cleanly after the file changed.
		service.selectFile("T8b_cache.dat");
		await(() -> !service.isQueued(page));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void whatWasKeptBeforeAFileWasChosenGoesIntoTheFirstFile() throws Exception {
		AudioCacheService service = startCacheService();
		String uri = base + "early.mp3";
		download(service, uri);
		service.selectFile("T9_cache.dat");
		// What was cached before any file was chosen stays cached in the first file selected, even
		// after the services it started have run.
		assertTrue(service.isCached(uri));
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isCached(uri));
	}

	@Test
	public void oldSharedCacheIsMergedOnceAndDeleted() throws Exception {
		ServiceController<AudioCacheService> first = createCacheService();
		AudioCacheService service = first.get();
		String uri = base + "old.mp3";
		service.selectFile("T7old_cache.dat");
		download(service, uri);
		File old = new File(app.getFilesDir(), "T7old_cache.dat");
		// The cache file is written in the background, so the test waits for it in the files
		// directory before simulating a new process.
		await(old::exists);
		cacheServices.remove(first);
		first.destroy();
		AudioCacheService.registerCache("T7old_cache.dat", null);

		service = startCacheService();
		service.selectFile("T7_cache.dat");
		download(service, base + "new.mp3");
		// Loading the old file merges its entries into T7 alongside the new download, then deletes
		// the old file.
		service.loadCache("T7old_cache.dat");
		assertEquals("T7old_cache.dat", awaitEvent("LOADED").getStringExtra("com.miritix.fallyipupa.extra.FILENAME"));
		assertTrue(service.isCached(uri));
		assertTrue(service.isCached(base + "new.mp3"));
		await(() -> !old.exists());

		service.loadCache("T7old_cache.dat");
		// A second load of the deleted file starts no service, so the merge happens once.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
