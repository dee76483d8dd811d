/*
 * Checks ArtworkLoadTask against a local HTTP server that serves a stats page, a page without
 * stats and a 404. Each test builds a task whose listener records every callback in heard. It runs
 * the task to completion, then idles the main looper so the callbacks reach the listener in order.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ArtworkLoadTaskTest {
	private HttpServer server;
	private String base;
	/**
	 * Holds StreamStats, "uri code" strings, or null, in the order the listener heard them.
	 */
	private final List<Object> heard = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each page is served only at its base's /7.html, so the task fetches that page below the
		// URI it is given.
		serve("/live/7.html", 200, "<html><body>12,1,40,100,9,128,Song, with a comma</body></html>");
		serve("/garbled/7.html", 200, "<html><body>no stats here</body></html>");
		serve("/down/7.html", 404, "gone");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void serve(final String path, final int code, final String body) {
		server.createContext(path, exchange -> {
			final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private void load(final String uri) throws Exception {
		final ArtworkLoadTask task = new ArtworkLoadTask(new TrackResolver.TrackListener() {
			@Override
			public void onResolve(final StreamStats stats) {
				heard.add(stats);
			}

			@Override
			public void onResolveFailed(final String failedUri, final int code) {
				heard.add(failedUri + " " + code);
			}
		});
		task.execute(uri);
		// Blocks until the background work ends. The callbacks stay queued on the main looper
		// until the idle below.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatsOfTheStreamsServer() throws Exception {
		load(base + "/live");

		assertEquals(1, heard.size());
		final StreamStats stats = (StreamStats) heard.get(0);
		assertEquals(12, stats.currentListeners);
		assertEquals(1, stats.status);
		assertEquals(40, stats.peakListeners);
		assertEquals(100, stats.maxListeners);
		assertEquals(9, stats.uniqueListeners);
		assertEquals(128, stats.bitrate);
		// The first six comma-separated fields are numbers; everything after them, commas
		// included, is the title.
		assertEquals("Song, with a comma", stats.getSongTitle());
	}

	@Test
	public void aFailureNamesTheUriAndThenResolvesToNull() throws Exception {
		load(base + "/down");
		load(base + "/garbled");

		// Each failure calls onResolveFailed with the URI and a code, then onResolve with null.
		// The 404 gives -1 and the page without stats gives -3.
		assertEquals(4, heard.size());
		assertEquals(base + "/down -1", heard.get(0));
		assertNull(heard.get(1));
		assertEquals(base + "/garbled -3", heard.get(2));
		assertNull(heard.get(3));
	}
}
