/*
 * Robolectric tests that start the Audio548321 screen from a launcher intent and check three
 * things: the rows it lists, that a tapped row plays in AudioService, and what its Track info
 * dialog shows for an asset and for live streams served by a local HttpServer. setUp gives every
 * media source a duration. open() must run before row() or trackInfo(), because both read the
 * screen it stores. trackInfo() waits for the screen's loader task and then for the shown dialog.
 * tearDown destroys the screen and both services so nothing carries into the next test.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio548321Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private ActivityController<Audio548321> controller;
	private Audio548321 screen;
	private HttpServer server;

	@Before
	public void setUp() {
		// Every data source reports a 1000 ms duration and no preparation delay, so any uri the
		// player is handed can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		host = new AppHost();
	}

	/** LocalBroadcastManager outlives the test: the screen and the services leave it here. */
	@After
	public void tearDown() {
		if (controller != null) {
			// controller stays null when a test fails before open(), and the screen is only taken
			// down if it was built.
			controller.pause().stop().destroy();
		}
		// Both services are destroyed even when the screen never started them, so their receivers
		// do not outlive this test.
		host.service(AudioService.class).onDestroy();
		host.service(AudioCacheService.class).onDestroy();
		if (server != null) {
			// A zero delay closes the server at once instead of waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Starts the screen as the launcher does and runs the services it starts. */
	private void open() throws Exception {
		// The launcher action and category give the screen the same intent a home-screen tap
		// would.
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, Audio548321.class.getName());
		// setup() takes the screen through create, start, resume and visible, so its list and
		// menus exist when this returns.
		controller = Robolectric.buildActivity(Audio548321.class, launcher).setup();
		screen = controller.get();
		// The services the screen started while it was created run here; rows can only be read
		// after they have filled the list.
		host.run();
	}

	private View row(final int position) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
		// missing row ends in a NullPointerException here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(final View parent, final int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row, picks Track info and waits for its loader; gives dialog 2. */
	private Dialog trackInfo(final int position) throws Exception {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		final MenuItem item = menu.getItem(0);
		// Checking the title first means a reordered menu fails here rather than quietly opening a
		// different dialog.
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
		screen.onContextItemSelected(item);
		// The loader field is null when choosing the item started no task; otherwise this waits up
		// to 10 seconds and throws on timeout.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		AppHost.idle();
		// The latest dialog is the one the item opened, since no other dialog is shown before it.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void listsTheExpandedPlaylistAndPlaysATappedRow() throws Exception {
		open();

		assertEquals("Remix One", text(row(0), R.id.row_title));
		assertEquals("Track Two", text(row(1), R.id.row_title));
		assertEquals("Live radio", text(row(2), R.id.row_title));
		// The screen writes the playlist it built to this file in the app's files directory, and
		// the third test relies on that file being read back.
		assertTrue(app.getFileStreamPath("Audio548321_playlist.json").exists());

		row(1).performClick();
		// The click only starts a service command, and the player state changes once the host runs
		// it.
		host.run();
		final AudioService service = host.service(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals("track2.wav", service.getCurrentItem().uri);
	}

	@Test
	public void showsTheTagsOfAnAsset() throws Exception {
		// Every file-descriptor source becomes the key "asset", so the tags below are returned for
		// whichever asset the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fally");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_GENRE, "Rumba");
		open();

		final View info = trackInfo(0).findViewById(R.id.scrollview);
		assertEquals("Remix One", text(info, R.id.title_text));
		assertEquals("Fally", text(info, R.id.artist_text));
		assertEquals("Remixes", text(info, R.id.album_text));
		// For this track the year fields carry the genre, with the heading changed to match.
		assertEquals("Genre", text(info, R.id.year_heading));
		assertEquals("Rumba", text(info, R.id.year_text));
		assertEquals("track1.wav", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void showsTheStatsOfALiveStreamAndAsksADownServerOnce() throws Exception {
		final AtomicInteger downAsked = new AtomicInteger();
		// Port 0 lets the system choose a free port, and base reads it back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live/7.html", exchange -> {
			// The test expects the first field to be shown as listeners now, the fifth as unique,
			// the sixth as bitrate and the last as the song title.
			final byte[] body = "<html><body>7,1,20,100,5,128,Night Song</body></html>"
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/down/7.html", exchange -> {
			downAsked.incrementAndGet();
			// A length of -1 sends the 503 with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The playlist the screen saved earlier today, which it loads instead of expanding.
		final Playlist saved = new Playlist.Builder("Audio548321/playlist_990734_861315_548321", "")
				.addTracks(new String[] { base + "/live", base + "/down" }, new String[] { "Radio", "Down" },
						new String[] { "", "" }, new String[] { "live_stream", "live_stream" })
				.build();
		// Saving before open() makes the screen load these two streams instead of expanding its
		// own playlist.
		new Playlist.PlaylistStore(saved).save(app, "Audio548321_playlist.json");
		open();

		Dialog dialog = trackInfo(0);
		View info = dialog.findViewById(R.id.scrollview);
		// The stream's title and the server's song title are joined by a blank line.
		assertEquals("Radio\n\nNight Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 7 now, 5 unique"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		assertEquals(base + "/live", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		// Robolectric prepares a managed dialog only when it creates it, so the next is a new one.
		screen.removeDialog(2);

		// No stats: the dialog opens with the title and url, and the server is not asked again.
		for (int i = 0; i < 2; i++) {
			dialog = trackInfo(1);
			info = dialog.findViewById(R.id.scrollview);
			assertEquals("Down", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(base + "/down", text(info, R.id.description_text));
			screen.removeDialog(2);
		}
		// One request for two openings shows that the screen remembered the failed stats and did
		// not ask again.
		assertEquals(1, downAsked.get());
	}
}
