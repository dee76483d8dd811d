/*
 * Robolectric tests of the Audio548323 screen. They cover its list, its play controls, its repeat
 * and shuffle modes and whether they are kept, sharing, track info for assets and streams, a
 * screen turn while track info loads, setting a ringtone, refresh, and downloading and deleting
 * through the cache. start() makes every AsyncTask run inline on the caller, marks external
 * storage mounted and serves stream stats and a wav file from a local HttpServer. It then builds
 * the screen, runs the services it started and keeps the AudioService instance. Rows are read only
 * after list() lays the RecyclerView out. Context items are picked by group id, and host.run()
 * then runs whatever service work the choice started.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

/** The screen Audio548323 as Robolectric starts it, with AppHost running the services it uses. */
@RunWith(RobolectricTestRunner.class)
public class Audio548323Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private AppHost host;
	private Audio548323 screen;
	private AudioService player;
	/**
	 * Both fields are volatile because the server's handler threads touch them while the test
	 * thread reads them; statsUp picks 200 or 404 and statsAsked counts requests.
	 */
	private volatile boolean statsUp = true;
	private volatile int statsAsked;

	@Before
	public void start() throws Exception {
		// A 60000 ms duration keeps a started track playing through the control checks instead of
		// ending.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The track info and cache tasks run where they are started, so each step ends with their result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live/7.html", exchange -> {
			statsAsked++;
			final byte[] body = "<html><body>5,1,10,100,3,128,Now On Air</body></html>".getBytes("UTF-8");
			// With statsUp false the same body still goes out, but under a 404 status.
			exchange.sendResponseHeaders(statsUp ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/song.wav", exchange -> {
			// The remote track is the asset's own wav bytes, so a download fetches a real audio
			// file.
			try (InputStream in = app.getAssets().open("Audio548323/track2.wav")) {
				final byte[] body = in.readAllBytes();
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
		screen = Robolectric.buildActivity(Audio548323.class).setup().get();
		host.run();
		// The player is read after host.run(), because only then has the screen's start of
		// AudioService been run.
		player = host.service(AudioService.class);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private RecyclerView list() {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measuring and laying out at 480x800 makes the RecyclerView bind its rows, which
		// findViewHolderForAdapterPosition needs; the four-row list fits in that height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private View row(final int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(final int viewId) throws Exception {
		screen.findViewById(viewId).performClick();
		host.run();
	}

	/** Long-presses a row and picks the context menu item of that group. */
	private void contextItem(final int position, final int group) throws Exception {
		chooseContextItem(position, group);
		host.run();
	}

	/** The same, and nothing that the choice starts has run yet. */
	private void chooseContextItem(final int position, final int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		// Items are matched by group, not by position. Judging by how the tests use them, group 1
		// sets a ringtone, 4 shares, 6 shows track info, 12 downloads and 19 deletes.
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		// A row that does not offer the group fails here, for example delete before the track is
		// cached.
		throw new AssertionError("no item of group " + group + " for row " + position);
	}

	/** The screen's list as the playlist manager loads it from its file: a track, a live stream, a remote track. */
	private void loadListWithStreams() throws Exception {
		new Playlist.PlaylistStore(new Playlist.Builder("Audio548323/playlist_990734_861315_548323", "")
				.addTracks(new String[] { "track1.wav", base + "/live", base + "/song.wav" },
						new String[] { "Classic One", "Live radio", "Remote song" }, new String[] { "", "", "" },
						new String[] { "track", "live_stream", "track" }).build())
				.save(app, "Audio548323_playlist.json");
		// The playlist manager reads the saved file only when its service runs, which host.run()
		// does next.
		app.startService(Audio548323_PlaylistManager.createLoadIntent(app, "Audio548323_playlist.json"));
		host.run();
		// Reading the third row's title confirms that the loaded list has replaced the asset list.
		assertEquals("Remote song", text(row(2), R.id.row_title));
	}

	private static String text(final View parent, final int id) {
		final TextView view = (TextView) parent.findViewById(id);
		// A hidden view reads as "", so tests can assert absence by comparing with the empty
		// string.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private Dialog trackInfo() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void listsTheTracksAndATapPlaysOne() throws Exception {
		// The screen starts with four rows from its bundled playlist.
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Classic One", text(row(0), R.id.row_title));
		assertEquals("Track Three", text(row(2), R.id.row_title));
		row(1).performClick();
		host.run();

		assertTrue(player.isPlaying());
		assertEquals("Classic Two", player.getCurrentItem().title);
		// The decor view is searched because the playing title is shown outside the list.
		assertEquals("Classic Two", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theControlsPlayMovePauseAndStop() throws Exception {
		click(R.id.play);
		assertEquals("Classic One", player.getCurrentItem().title);
		click(R.id.next);
		assertEquals("Classic Two", player.getCurrentItem().title);
		assertTrue(player.isPlaying());
		click(R.id.prev);
		assertEquals("Classic One", player.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Stop is reached only through the options menu, so it goes through the shadow's menu
		// click.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player.isStopped());
	}

	@Test
	public void theModesGoToThePlayerAndAreKept() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, player.getPlaylist().order);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, player.getPlaylist().order);

		// A second screen, built after the modes changed, must read them back;
		// onPrepareOptionsMenu sets the checked items from the kept modes.
		final Audio548323 again = Robolectric.buildActivity(Audio548323.class).setup().get();
		host.run();
		again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesWhatPlaysAndARowsTrack() throws Exception {
		row(0).performClick();
		host.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Classic One", share.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing from a row's context menu names that row's track, not the one playing.
		contextItem(1, 4);
		share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Classic Two", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// The source key includes the descriptor's start offset, so the artist below is found only
		// for track1.wav, whose offset is read from the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final long offset;
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio548323/track1.wav")) {
			offset = fd.getStartOffset();
		}
		// toDataSource builds the key the same way the transform result is wrapped, so the two
		// match.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		contextItem(0, 6);

		final View info = trackInfo().getWindow().getDecorView();
		assertEquals("Classic One", text(info, R.id.title_text));
		assertEquals("Tone Band", text(info, R.id.artist_text));
		assertEquals("C262 tone", text(info, R.id.description_text));
		assertEquals("", text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoAskedForAsTheScreenTurnsOpensWhileTheListIsLoadedAgain() throws Exception {
		final ActivityController<Audio548323> turned = Robolectric.buildActivity(Audio548323.class).setup();
		host.run();
		screen = turned.get();
		// The item is chosen but its work is left pending, so it runs only after the screen has
		// turned.
		chooseContextItem(0, 6);
		// The rebuilt screen replaces the old one, and every later read goes to it.
		screen = AppHost.turn(turned, 3).get();
		host.run();

		assertEquals("Classic One", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
		// Alongside the dialog, the list must be filled again with its four rows.
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServersStats() throws Exception {
		loadListWithStreams();
		contextItem(1, 6);

		final View info = trackInfo().getWindow().getDecorView();
		// The title and stats text use the platform line separator.
		final String nl = System.getProperty("line.separator");
		assertEquals("Live radio" + nl + nl + "Now On Air", text(info, R.id.title_text));
		// The stats go through the same HTTP server the playlist points at, and the screen asks
		// for its /7.html page.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is online" + nl + "Listeners: 5 now, 3 unique"));
	}

	@Test
	public void aStreamWithoutStatsShowsItsTitleAndIsNotAskedAgain() throws Exception {
		statsUp = false;
		loadListWithStreams();
		contextItem(1, 6);
		assertEquals("Live radio", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
		// When the stats request fails, the stats view stays hidden, and text() reads it as "".
		assertEquals("", text(trackInfo().getWindow().getDecorView(), R.id.shoutcast_text));
		trackInfo().dismiss();

		contextItem(1, 6);
		assertTrue(trackInfo().isShowing());
		// One request across two openings shows that the failed stats were remembered.
		assertEquals(1, statsAsked);
	}

	@Test
	public void setsATrackAsRingtone() throws Exception {
		// Granting storage writes and registering a MediaStore provider let the ringtone step copy
		// the file and record it.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, MediaStore.AUTHORITY);
		contextItem(0, 1);

		// The track is set as the default ringtone and copied into the public ringtones directory
		// under its file name.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
				"track1.wav").isFile());
	}

	@Test
	public void refreshRebuildsAndSavesTheList() throws Exception {
		loadListWithStreams();
		final Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
		// The refresh item is checked for visibility first, because it is triggered directly
		// through the toolbar menu.
		assertTrue(menu.findItem(R.id.refresh).isVisible());
		menu.performIdentifierAction(R.id.refresh, 0);
		host.run();

		// After refresh the list is rebuilt from the bundled tracks, four rows again, and its
		// status is saved.
		assertEquals(PlaylistStatus.SAVED, Audio548323_PlaylistManager.readStatus(screen));
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Track Three", text(row(2), R.id.row_title));
	}

	@Test
	public void theCacheItemsDownloadAndDeleteARemoteTrack() throws Exception {
		loadListWithStreams();
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// The download runs inline on the caller, so after host.run() the file is in the cache.
		contextItem(2, 12);
		assertTrue(cache.isCached(base + "/song.wav"));
		final File kept = new File(cache.getFilePath(base + "/song.wav"));
		assertTrue(kept.isFile());

		contextItem(2, 19); // the row offers delete once the cache keeps its track
		assertFalse(cache.isCached(base + "/song.wav"));
		assertFalse(kept.exists());
	}
}
