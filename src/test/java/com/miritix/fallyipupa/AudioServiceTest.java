/*
 * Drives AudioService under Robolectric through start-command intents and its bound instance, then
 * checks the results through the local broadcasts it sends and through its getters. setUp makes
 * every media source report a 1000 ms duration, collects the service's broadcasts into received,
 * creates the service and recovers the same instance through its binder. Each test sends actions
 * with send(), which runs the main looper so queued broadcasts arrive before the asserts, and
 * reads the newest state through lastState(). The last two tests also go through a playlist
 * manager's save and load path and through the audio cache service.
 */
package com.miritix.fallyipupa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the service's broadcast actions; setUp appends the five names it listens for.
	 */
	private static final String BROADCAST = "com.miritix.fallyipupa.broadcast.";
	private static final String EXTRA = "com.miritix.fallyipupa.extra.";
	private static final String ID = "Audio548307/playlist_990734_861315_548307";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver from setUp and never cleared within a test, so
	 * readers scan it and keep the latest match.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, which
		// is why getDuration() is 1000 and why idle(1000) reaches a track's end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + name);
		}
		// Added so broadcasts that carry the default category still match, since every category on
		// an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		final Intent start = new Intent("com.miritix.fallyipupa.audio.action.START", null, app, AudioService.class);
		// create() runs only onCreate; each action later reaches onStartCommand through send().
		controller = Robolectric.buildService(AudioService.class, start).create();
		// onBind returns a ServiceBinder whose serviceRef holds the service; the first test
		// asserts it is the very object the controller built.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
	}

	/** Audio548307's tracks as the screen gives them, its .m3u expanded: three asset files and a live stream URL. */
	private Playlist screenList() {
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = ID;
		final Resources res = app.getResources();
		return builder.addTracks(res.getStringArray(R.array.Audio548307_track_files),
				res.getStringArray(R.array.Audio548307_track_titles), res.getStringArray(R.array.Audio548307_track_descriptions),
				res.getStringArray(R.array.Audio548307_track_types)).build();
	}

	/**
	 * Reuses the one controller with a new intent, always with a track index even for actions that
	 * take none, then runs the looper so the resulting broadcasts are in received.
	 */
	private void send(final String action, final int index) {
		controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index)).startCommand(0, 1);
		idle(0);
	}

	private void idle(final long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due; ms 0 only
		// runs what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns the STATE extra of the newest STATE_CHANGED broadcast, or null if none has come yet.
	 */
	private String lastState() {
		String state = null;
		for (Intent intent : received) {
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
				state = intent.getStringExtra(EXTRA + "STATE");
			}
		}
		return state;
	}

	@Test
	public void boundServicePlaysPausesSeeksAndMovesThroughTheList() {
		assertSame(controller.get(), service);
		service.setPlaylist(screenList());
		// Index 1 is the list's second entry; the test expects its title "Live Two", a local file
		// (not streaming) and the fake 1000 ms duration.
		send(service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertFalse(service.isStreaming());
		assertEquals(1000, service.getDuration());
		assertEquals("Live Two", service.getNowPlayingText());
		service.seekTo(400);
		idle(0);
		// The newest broadcast after a seek must carry SEEK_POSITION; the -1 default makes a
		// missing extra fail the check.
		assertEquals(400, received.get(received.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", -1));
		assertEquals(400, service.getCurrentPosition());
		send(service.getPauseAction(), 0);
		assertEquals("Paused", lastState());
		send(service.getPlayAction(), 1);
		assertEquals("Playing", lastState());
		// At least 400 rather than equal, since the position may move on once playback resumes.
		assertTrue(service.getCurrentPosition() >= 400);
		send(service.getNextAction(), 0);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertFalse(service.isStreaming());
		// The second Next reaches index 3, the live stream URL, so isStreaming() turns true;
		// Previous then goes back to 2.
		send(service.getNextAction(), 0);
		assertTrue(service.isStreaming());
		send(service.getPreviousAction(), 0);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		send(service.getStopAction(), 0);
		assertEquals("Stopped", lastState());
		assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
		// After Stop the list's player state is Stopped and the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	/**
	 * Plays the given index under the given repeat mode, lets the fake 1000 ms track run out, and
	 * returns the index then playing, or -1 if playback stopped. For example, OFF from 0 gives 1,
	 * OFF from the last index 3 gives -1, ONE_TRACK from 1 gives 1 again, and ALL_TRACKS from 3
	 * wraps to 0.
	 */
	private int indexAfterTrackEnd(final Playlist.RepeatMode mode, final int index) {
		final Playlist list = screenList();
		list.repeatMode = mode;
		service.setPlaylist(list);
		send(service.getPlayAction(), index);
		idle(1000);
		return service.isPlaying() ? list.getCurrentIndex() : -1;
	}

	@Test
	public void atATracksEndRepeatModeDecidesWhatPlays() {
		assertEquals(1, indexAfterTrackEnd(Playlist.RepeatMode.OFF, 0));
		assertEquals(-1, indexAfterTrackEnd(Playlist.RepeatMode.OFF, 3));
		assertEquals("Stopped", lastState());
		assertEquals(1, indexAfterTrackEnd(Playlist.RepeatMode.ONE_TRACK, 1));
		assertEquals(0, indexAfterTrackEnd(Playlist.RepeatMode.ALL_TRACKS, 3));
	}

	@Test
	public void playAfterDownloadLoadsTheListThenPlaysTheTrack() throws Exception {
		// The manager's static current list is saved to a file by a SAVE request so that the later
		// LOAD has something to read.
		Audio548307_PlaylistManager.setCurrentPlaylist(screenList());
		final Intent save = new Intent(Audio548307_PlaylistManager.getActionPrefix() + "action.SAVE")
				.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548307_playlist.json");
		final ServiceController<Audio548307_PlaylistManager> manager = Robolectric
				.buildService(Audio548307_PlaylistManager.class).create();
		manager.get().onHandleIntent(save);
		final Intent load = Audio548307_PlaylistManager.createLoadIntent(app, "Audio548307_playlist.json");
		// The play request names a playlist the service does not hold yet, and carries the
		// manager's prefix and a pending intent that loads the saved file.
		final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", ID)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio548307_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, 0));
		// Sending the pending intent only records a started service in the shadow application; the
		// next line takes it from there and delivers it to the controller.
		PendingIntent.getService(app, 1, play, 0).send();
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		idle(0);
		// The service answers by sending the load intent instead of playing, so it has no playlist
		// yet.
		assertNull(service.getPlaylist());
		final Intent loadSent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), loadSent.getAction());
		// The load runs on its own thread, as an IntentService handler would; after the join,
		// idle(0) delivers the manager's broadcast, which makes the service take the list and play
		// index 1.
		final Thread worker = new Thread(() -> manager.get().onHandleIntent(loadSent));
		worker.start();
		worker.join();
		idle(0);
		assertEquals(ID, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Playing", lastState());
	}

	@Test
	public void aTrackInTheScreensCacheIsPlayedFromItsFileAndTheOthersStream() throws Exception {
		// selectFile picks the cache file by name, and getCache returns the map for that same
		// name.
		final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		cacheService.selectFile("Audio548307_cache.dat");
		final String kept = "http://localhost/kept.wav";
		final AudioCacheMap cache = AudioCacheService.getCache("Audio548307_cache.dat");
		// An empty file is created at the cache's path for the URL and marked as cached, so only
		// the first of the two URLs below counts as cached: index 0 plays from the file, index 1
		// streams.
		final File file = new File(cache.createFilePath(kept));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		cache.setFilePath(kept, file.getPath());
		cache.setInCache(kept, true);
		service.setPlaylist(new Playlist.Builder("Audio548307/cached", "cached").addTracks(
				new String[] { kept, "http://localhost/other.wav" }, new String[] { "Kept", "Other" },
				new String[] { "", "" }, new String[] { "track", "track" }).build());
		send(service.getPlayAction(), 0);
		assertEquals("Playing", lastState());
		assertFalse(service.isStreaming());
		send(service.getPlayAction(), 1);
		assertTrue(service.isStreaming());
	}
}
