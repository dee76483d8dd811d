/*
 * Drives screen Audio548299 under Robolectric as a user would, by tapping rows, buttons, menu
 * items and context items. After each action it runs AppHost, so the services the screen starts do
 * their work before the assertions. A local HTTP server serves remote track bodies and a live
 * stream's stats page. One AppHost per test keeps AudioService and AudioCacheService alive across
 * reopened or turned screens. The helpers always read rows, dialogs and menus from the current
 * screen, which changes after each reopen or turn.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Audio548299 started as a launcher starts it, with the host's parts given here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class Audio548299Test {
	/**
	 * Prefix of the list manager's broadcast actions; the receiver in the first test strips it and
	 * keeps only the event name.
	 */
	private static final String MANAGER = "com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private AppHost host;
	private ActivityController<Audio548299> controller;
	private Audio548299 screen;

	@Before
	public void setUp() throws Exception {
		// Every source reports 61000 ms, so the total time reads 1:01.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
		// AsyncTasks run their background work inline on the calling thread; their results arrive
		// with the next idle of the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Mounted storage lets the notification sound be copied into the public notifications
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Any path ending in 7.html gets the stats page, and every other path gets 4000 bytes
			// typed as audio. The content type is chosen by the body length.
			final byte[] body = exchange.getRequestURI().getPath().endsWith("7.html")
					? "<html><body>12,1,40,100,9,128,Song on air</body></html>".getBytes() : new byte[4000];
			exchange.getResponseHeaders().set("Content-Type", body.length == 4000 ? "audio/mpeg" : "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Built before any screen opens, so the binds made during setup find their binders.
		host = new AppHost();
	}

	/** The screen's receivers go with it: LocalBroadcastManager outlives the test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		server.stop(0);
	}

	private void open() throws Exception {
		controller = Robolectric.buildActivity(Audio548299.class).setup();
		screen = controller.get();
		// The services the screen starts during setup are only queued; run() delivers them and
		// idles until none remain.
		host.run();
	}

	/** A list with an asset, a remote file and a live stream at the test's server, saved as the screen saves it. */
	private void openSavedList() throws Exception {
		// Saved under the file name the screen reads at start, so the screen opens on these three
		// tracks: an asset, a remote file and a live stream.
		final Playlist list = new Playlist.Builder("Audio548299/playlist_990734_861315_548299", "")
				.addTracks(new String[] {"track1.wav", base + "/song.mp3", base + "/live"},
						new String[] {"Track One", "Remote song", "Live radio"}, new String[] {"", "", ""},
						new String[] {"track", "track", "live_stream"}).build();
		new Playlist.PlaylistStore(list).save(app, "Audio548299_playlist.json");
		open();
	}

	private void reopen() throws Exception {
		// Only the activity is rebuilt. AppHost's services and the saved files carry over.
		controller.pause().stop().destroy();
		open();
	}

	private View row(final int position) {
		// findViewByPosition returns null for a row that is not laid out.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	/**
	 * Reads only the rows laid out as children. The tall screen set on the class lays out all five
	 * rows.
	 */
	private List<String> rowTitles() {
		final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		return titles;
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String dialogText(final int id) {
		final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field reads as empty, so a tag the track lacks compares equal to "".
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private void click(final int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private Menu optionsMenu() {
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
	}

	private void clickOption(final int id) throws Exception {
		optionsMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** The row's context menu as a long press opens it; null when it lacks the item. */
	private MenuItem contextItem(final int position, final int titleId) {
		// Filled by the row as a long press would fill it, but no dialog is shown.
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Robolectric prepares a dialog only when it creates it, Android on each show: dialog 2 is made anew. */
	private void trackInfo(final int position) throws Exception {
		screen.removeDialog(2);
		clickContext(position, R.string.audio_context_menu_track_info);
	}

	private void clickContext(final int position, final int titleId) throws Exception {
		// Calls the screen's handler directly, as a pick from the menu would.
		screen.onContextItemSelected(contextItem(position, titleId));
		host.run();
	}

	@Test
	public void opensWithItsListExpandedAndSavedThenLoadsTheSavedList() throws Exception {
		final List<String> heard = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(MANAGER + "PLAYLIST_EXPANDED");
		filter.addAction(MANAGER + "PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Arrival order is kept, so the events of the two opens can be told apart.
				heard.add(intent.getAction().substring(MANAGER.length()));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		open();

		final List<String> titles = List.of("Track One", "Track Two", "Track Three", "Track Four", "Live radio");
		assertEquals(titles, rowTitles());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("No track", text(R.id.track_title));
		// The first open finds no saved list, so it expands its own list and saves it.
		assertEquals(List.of("PLAYLIST_EXPANDED"), heard);
		assertEquals(PlaylistStatus.SAVED, Audio548299_PlaylistManager.readStatus(app));

		reopen();

		// Reopening finds the saved list and loads it instead of expanding again.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_LOADED"), heard);
		assertEquals(titles, rowTitles());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void aTapPlaysTheRowAndTheControlsFollowThePlayer() throws Exception {
		open();
		// The instance AppHost created; the screen's binds reach this same object.
		final AudioService player = host.service(AudioService.class);

		row(1).performClick();
		host.run();

		assertTrue(player.isPlaying());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals("1:01", text(R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the listener as a user's drag would, with fromUser true, moving to 30000 ms, which
		// shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertTrue(player.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertTrue(player.isPlaying());
		assertEquals("Track Three", text(R.id.track_title));

		click(R.id.prev);
		assertEquals("Track Two", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatSwitchTellAndStayForTheNextStart() throws Exception {
		open();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// One click on repeat moves to repeating the current track; the options menu then switches
		// to all tracks.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
		clickOption(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());

		// The modes must survive the screen, so the new screen's menu reflects them.
		reopen();

		final Menu menu = optionsMenu();
		// The checks are set in onPrepareOptionsMenu, so it is called before each read.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		clickOption(R.id.shuffle_mode_off);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheAppOrTheRowsTrack() throws Exception {
		open();

		clickOption(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// With nothing picked, share names the app; from a row's context menu it names that row's
		// track.
		assertEquals("Listening to " + screen.getString(R.string.app_name), sent.getStringExtra(Intent.EXTRA_TEXT));

		clickContext(0, R.string.audio_context_menu_share);
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Track One", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAskedForAsTheScreenTurnsOpensWhileTheListIsLoadedAgain() throws Exception {
		open();
		// Selected but not yet run, so the turn below happens while the info work is pending.
		screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
		// Dialog 3 is saved as shown, so the new screen restores it.
		controller = AppHost.turn(controller, 3);
		screen = controller.get();
		host.run();

		assertEquals("Track One", dialogText(R.id.title_text));
		assertEquals("Track One", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamsStats() throws Exception {
		// Every data source set from a file descriptor is keyed as "asset", so the asset track's
		// tags come from the entry added next.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		// The remote track's tags are keyed by its URL.
		ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Remote Album");
		openSavedList();

		trackInfo(0);
		assertEquals("Track One", dialogText(R.id.title_text));
		assertEquals("Tone Band", dialogText(R.id.artist_text));

		trackInfo(1);
		assertEquals("Remote Album", dialogText(R.id.album_text));
		// The remote track has no artist tag, so its field is hidden.
		assertEquals("", dialogText(R.id.artist_text));

		trackInfo(2);
		// A live stream's title adds the song playing, taken from the stats page, and its stats
		// fill shoutcast_text.
		assertEquals("Live radio\n\nSong on air", dialogText(R.id.title_text));
		assertEquals("Server is online\nListeners: 12 now, 9 unique\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
	}

	@Test
	public void notificationSoundGoesThroughThePermissionsToSetRingtoneService() throws Exception {
		// Inserts into the media store reach the provider registered here.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreHost.class, MediaStore.AUTHORITY);
		final ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
		// With write-settings errored, the screen first sends the user to the settings page.
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();

		clickContext(1, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main thread is idled here; the settings page is asked for before any service
		// starts.
		AppHost.idle();
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		// Returning with write-settings now allowed moves the screen on to the storage permission
		// request.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// No service starts until the storage permission is granted.
		assertNull(shadowOf(app).peekNextStartedService());

		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.run();

		// The provider gives the insert row 1, and track2.wav is copied into the public
		// notifications directory.
		assertEquals(Uri.parse("content://media/external/audio/media/1"),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"track2.wav").isFile());
	}

	@Test
	public void refreshShowsProgressUntilTheListArrivesStopStopsGoToSays() throws Exception {
		open();
		final MenuItem refresh = optionsMenu().findItem(R.id.refresh);

		optionsMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh item's action view stays expanded while the list loads, and it collapses
		// once the started work has run.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio548299_PlaylistManager.readStatus(app));

		row(0).performClick();
		host.run();
		clickOption(R.id.stop);
		assertTrue(host.service(AudioService.class).isStopped());
		// Stopping puts the play button back.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		clickOption(R.id.goto_current_track);
		// With the player stopped, no track is current, so go-to reports that in a toast.
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheIsSyncedOnConnectAndTheRowMenuDownloadsAndDeletes() throws Exception {
		final AudioCacheService cache = host.service(AudioCacheService.class);
		final String song = base + "/song.mp3";
		openSavedList();
		// The item is marked as playing and the screen then restarts. On start the screen syncs
		// with the cache, which sets the item back to stopped.
		cache.setStatus(song, CacheItem.CacheStatus.PLAYING);
		controller.pause().stop().restart().resume();
		host.run();
		assertEquals(CacheItem.CacheStatus.STOPPED, cache.getCacheItem(song).status);

		// The asset and the live stream offer no download item.
		assertNull(contextItem(0, R.string.audio_context_menu_download));
		assertNull(contextItem(2, R.string.audio_context_menu_download));
		clickContext(1, R.string.audio_context_menu_download_and_play);
		assertTrue(cache.isCached(song));
		final AudioService player = host.service(AudioService.class);
		// The track plays from the downloaded file, not as a stream.
		assertTrue(player.isPlaying() && !player.isStreaming());
		assertEquals("Remote song", text(R.id.track_title));

		clickContext(1, R.string.audio_context_menu_pause);
		assertTrue(player.isPaused());
		// A cached track offers deletion instead of download.
		assertNull(contextItem(1, R.string.audio_context_menu_download));
		clickContext(1, R.string.audio_context_menu_delete_download);
		assertFalse(cache.isCached(song));
		// After deletion the download item is offered again.
		assertTrue(contextItem(1, R.string.audio_context_menu_download) != null);
	}
}
