/*
 * Drives screen Audio548307 under Robolectric and runs its services through AppHost. It reaches
 * rows by scrolling to them and opens the row menu with a real long press. A local HTTP server
 * answers /down with a 404 and counts those hits, serves a stats page at paths ending in /7.html,
 * and serves 2048 bytes of audio elsewhere. AsyncTasks are not made inline here. Work done off the
 * test thread is therefore waited for with await, which keeps idling the main looper while it
 * polls.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Screen Audio548307 as Robolectric starts it, its services run by AppHost. */
@RunWith(RobolectricTestRunner.class)
public class Audio548307Test {
	/**
	 * Id of the list that startWithServerList saves.
	 */
	private static final String ID = "Audio548307/playlist_990734_861315_548307";
	/**
	 * Counts requests to /down, so a test can check that a failed stats server is asked only once.
	 */
	private final AtomicInteger downHits = new AtomicInteger();
	private HttpServer server;
	private String base;
	private AppHost host;
	private AudioService player;
	private ActivityController<Audio548307> controller;
	private Audio548307 screen;

	/** The host's media store: each insert gets row 1. */
	public static class MediaStoreHost extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every insert answers with row 1 of the given URI, which the ringtone test expects.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}

	@Before
	public void setUp() throws Exception {
		// Every source reports 5000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/down", exchange -> {
			downHits.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// The more specific /down context takes its own paths; this one gets the rest.
		server.createContext("/", exchange -> {
			final boolean stats = exchange.getRequestURI().getPath().endsWith("/7.html");
			final byte[] body = stats ? "<body>12,1,40,100,9,128,Tune</body>".getBytes() : new byte[2048];
			exchange.getResponseHeaders().set("Content-Type", stats ? "text/html" : "audio/wav");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
		// Fetched once per test, before any screen binds, so the player and the screen share this
		// instance.
		player = host.service(AudioService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(Audio548307.class).setup();
		screen = controller.get();
		host.run();
	}

	/** The list the screen has saved when it starts: two live streams, one down, and a remote track. */
	private void startWithServerList() throws Exception {
		// Saved before start, so the screen opens on these three rows. The descriptions Gone and
		// On air appear in track info.
		new Playlist.PlaylistStore(new Playlist.Builder(ID, "Live").addTracks(
				new String[] {base + "/down", base + "/song.wav", base + "/live"},
				new String[] {"Down", "Song", "Radio"}, new String[] {"Gone", "", "On air"},
				new String[] {"live_stream", "track", "live_stream"}).build())
				.save(RuntimeEnvironment.getApplication(), "Audio548307_playlist.json");
		start();
	}

	/** The row at position, scrolled into view as a user does. */
	private View row(final int position) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Scrolling and then idling lays the row out, so findViewByPosition finds it.
		list.scrollToPosition(position);
		AppHost.idle();
		return list.getLayoutManager().findViewByPosition(position);
	}

	private String text(final View parent, final int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(final int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	/** Long-presses a row as a user does: the groups of its context menu, and picks one of them. */
	private List<Integer> longPress(final int position, final int pick) throws Exception {
		// The long press shows the context menu as a platform AlertDialog that lists MenuItems.
		assertTrue(row(position).performLongClick());
		final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = menu.getListView().getAdapter();
		final List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			groups.add(((MenuItem) items.getItem(i)).getGroupId());
		}
		// Picks the first item of that group. With no such group the menu is dismissed, and the
		// groups are returned either way.
		if (groups.contains(pick)) {
			shadowOf(menu).clickOnItem(groups.indexOf(pick));
		} else {
			menu.dismiss();
		}
		host.run();
		return groups;
	}

	private static void await(final BooleanSupplier done) throws Exception {
		// At most 500 rounds of 20 ms, about ten seconds of real time. Each round also idles the
		// main looper, moving its clock 100 ms.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private View trackInfo() throws Exception {
		// The row menu is a platform AlertDialog and the info dialog is a support one, so this
		// waits past the menu for the info.
		await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void listsTheTracksAndATapPlaysOne() throws Exception {
		start();
		assertEquals("Live One", text(row(0), R.id.row_title));
		assertEquals("Track Three", text(row(2), R.id.row_title));
		assertEquals("Live radio", text(row(3), R.id.row_title));

		row(1).performClick();
		host.run();

		assertEquals(AudioService.PlayerState.Playing, player.getState());
		assertEquals("track2.wav", player.getCurrentItem().uri);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void controlsPauseResumeAndMove() throws Exception {
		start();
		row(0).performClick();
		host.run();

		// From track1, next moves to track2, and prev later moves back.
		click(R.id.next);
		assertEquals("track2.wav", player.getCurrentItem().uri);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, player.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, player.getState());
		click(R.id.prev);
		assertEquals("track1.wav", player.getCurrentItem().uri);
	}

	@Test
	public void modesGoToThePlayerAndStay() throws Exception {
		start();
		click(R.id.indicator_repeat);
		// Two clicks step repeat to all tracks, and one click turns shuffle on.
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player.getShuffleMode());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, player.getShuffleMode());
		// The repeat mode is kept in shared preferences under REPEAT_MODE.
		assertEquals("OFF", screen.getSharedPreferences("com.miritix.fallyipupa.AudioActivity", 0)
				.getString("REPEAT_MODE", ""));
	}

	@Test
	public void sharesTheTrackPlayingAndARow() throws Exception {
		start();
		row(0).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The extra text itself is the failure message; startsWith allows more text after the
		// title.
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Live One"));

		// Group 4 of row 3's menu shares that row, with its stream URL after the title.
		longPress(3, 4);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Live radio http://radio.example.org:8000/live", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Both tags are keyed to "asset", the key the transform above gives every descriptor
		// source.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		start();
		longPress(0, 6);

		final View info = trackInfo();
		assertEquals("Live One", text(info, R.id.title_text));
		assertEquals("Ann", text(info, R.id.artist_text));
		assertEquals("2001", text(info, R.id.year_text));
		// No album tag, so the album field is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("E330 tone", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoAskedForAsTheScreenTurnsOpensWhileTheListIsLoadedAgain() throws Exception {
		start();
		// the tags are still being read as the screen turns
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		longPress(0, 6);
		// Dialog 3 is saved as shown, so the new screen restores it; its content then has to come
		// from the reloaded list.
		controller = AppHost.turn(controller, 3);
		screen = controller.get();
		host.run();

		assertEquals("Live One", text(trackInfo(), R.id.title_text));
		assertEquals("Live One", text(row(0), R.id.row_title));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServersStats() throws Exception {
		startWithServerList();
		longPress(2, 6);

		final View info = trackInfo();
		// The title, a blank line and the song from the stats page, joined with the platform's
		// line separator.
		assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Tune", text(info, R.id.title_text));
		final String stats = text(info, R.id.shoutcast_text);
		assertTrue(stats, stats.startsWith("Server is online"));
		assertTrue(stats, stats.contains("Listeners: 12 now, 9 unique") && stats.contains("Bitrate: 128 kbps"));
	}

	@Test
	public void aStreamWhoseServerFailsShowsItsInfoAndIsNotAskedAgain() throws Exception {
		startWithServerList();
		// Two rounds: the second must be answered from what the first learnt, without a new
		// request.
		for (int i = 0; i < 2; i++) {
			longPress(0, 6);
			final View info = trackInfo();
			assertEquals("Down", text(info, R.id.title_text));
			assertEquals("Gone", text(info, R.id.description_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			ShadowDialog.getLatestDialog().dismiss();
			// Clearing the latest dialog makes the next trackInfo wait for a new dialog instead of
			// finding this one.
			ShadowDialog.reset();
		}
		// A single hit shows that the failure was remembered.
		assertEquals(1, downHits.get());
	}

	@Test
	public void setsATrackAsTheRingtone() throws Exception {
		// Granted beforehand, so the copy to public storage goes ahead without a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Registered under the media authority, so the insert reaches MediaStoreHost.
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		start();
		longPress(1, 1);

		assertEquals("content://media/external/audio/media/1",
				String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track2.wav").exists());
	}

	@Test
	public void refreshRebuildsTheListFromTheScreensTracks() throws Exception {
		startWithServerList();
		assertEquals("Song", text(row(1), R.id.row_title));

		// The refresh item is read from the overflow popup, where it is first in the list.
		assertTrue(((Toolbar) screen.findViewById(R.id.action_bar)).showOverflowMenu());
		AppHost.idle();
		final ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Refresh", text(options.getChildAt(0), R.id.title));
		options.performItemClick(options.getChildAt(0), 0, 0);
		host.run();

		// The rebuilt list comes from the screen's own tracks, not the saved one.
		assertEquals("Live Two", text(row(1), R.id.row_title));
		assertEquals("Track Three", text(row(2), R.id.row_title));
		// The rebuilt list also reaches the player and the saved file.
		assertEquals("Live Two", player.getPlaylist().getItem(1).title);
		final Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
		saved.load(screen, "Audio548307_playlist.json");
		assertEquals("Track Three", saved.getPlaylist(screen).getItem(2).title);
	}

	@Test
	public void cacheItemsDownloadPlayAndDeleteARemoteTrack() throws Exception {
		startWithServerList();
		// The live stream's menu lacks group 12 and the remote track's has it; group 11 is picked
		// on the remote track.
		assertFalse(longPress(2, 0).contains(12));
		assertTrue(longPress(1, 11).contains(12));

		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String uri = base + "/song.wav";
		// The download runs off the test thread, so the test waits for the cache, then runs what
		// the download started.
		await(() -> cache.isCached(uri));
		host.run();
		final File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals(uri, player.getCurrentItem().uri);
		// The track plays from the downloaded file, not as a stream.
		assertFalse(player.isStreaming());

		// Back on the screen, its cache task drops a kept track whose file has gone.
		controller.stop();
		assertTrue(file.delete());
		controller.restart();
		host.run();
		await(() -> !cache.isCached(uri));
		// Group 12 is offered again once the item is dropped.
		assertTrue(longPress(1, 0).contains(12));
	}

	@Test
	public void cacheItemDeletesADownloadedTrack() throws Exception {
		startWithServerList();
		// Picking group 12 downloads the track.
		longPress(1, 12);
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String uri = base + "/song.wav";
		await(() -> cache.isCached(uri));
		final File file = new File(cache.getFilePath(uri));

		// Group 19 is offered once the track is downloaded, and picking it deletes the file.
		assertTrue(longPress(1, 19).contains(19));
		await(() -> !file.exists());
		assertFalse(cache.isCached(uri));
		// With the download gone, group 12 is offered again.
		assertTrue(longPress(1, 0).contains(12));
	}
}
