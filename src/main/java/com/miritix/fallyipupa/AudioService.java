/*
 * Plays one playlist's tracks and reports each change to the screens by local broadcasts. Screens
 * bind it for direct calls and send started intents PLAY, PAUSE, STOP, NEXT and PREVIOUS. A PLAY
 * that names another playlist waits, asks for that list to be loaded, and plays once a manager
 * hands the list to onPlaylistLoaded. startCurrentItem makes a new MediaPlayer for each track and
 * picks an asset, a cached file or the uri itself; the MediaPlayer callbacks then advance, retry
 * or stop. Every state change is mirrored into the playlist and broadcast with the player type.
 */
package com.miritix.fallyipupa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer: asset items from the list's folder, others
 * from their uri. The screens bind it (START) and drive it with started intents; it tells them of
 * every change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
	/**
	 * Preparing lasts from a new player's creation until onPrepared. Only Playing and Paused hold
	 * a player that can be asked for its position or duration.
	 */
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.miritix.fallyipupa.audio.action.";
	private static final String EXTRA = "com.miritix.fallyipupa.extra.";
	private static final String BROADCAST = "com.miritix.fallyipupa.broadcast.";
	/** Tries of a failing track before the error is reported; the screens reset the count. */
	private static final int MAX_RETRIES = 3;

	/** The running service, for the managers' callbacks. */
	private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/**
	 * This field is public so the screens can reset it. onError counts it up to MAX_RETRIES, and
	 * onPlaylistLoaded sets it back to 0.
	 */
	public int retryCount;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	/** The item the player holds. */
	private AudioItem playerItem;
	private Playlist playlist;
	private PlayerState state = PlayerState.Stopped;
	private boolean streaming;
	/**
	 * Set when focus is lost for a short while, so that regaining focus resumes the track. It is
	 * cleared on every gain.
	 */
	private boolean autoResume;
	/**
	 * Kept from the last PLAY that carried PLAYER_TYPE, and sent with every STATE_CHANGED.
	 */
	private int playerType;
	private String nowPlayingText = "";
	/** A play-after-download request waiting for its playlist to load. */
	private String pendingPlaylistId;
	/**
	 * An index of -1 plays the list's current track once the list arrives, or its first track when
	 * none is current.
	 */
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// onPlaylistLoaded reaches the service through this reference. Because it is weak, it does
		// not keep a destroyed service alive.
		running = new WeakReference<AudioService>(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A restarted service may receive a null intent, which matches no action.
		final String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			final String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY without PLAYLIST_ID, or with the id of the list already held, plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// The request waits in pendingPlaylistId until onPlaylistLoaded brings a list with
				// that id. Without a load intent, nothing is asked for here.
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			// stop() releases the player and abandons audio focus before the service ends itself.
			stop();
			stopSelf();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.MANUAL)) {
				startCurrentItem();
			}
		} else if (getPreviousAction().equals(action)) {
			// moveToPrevious wraps from the first track to the last, so an empty list is the only
			// case skipped.
			if (playlist != null && playlist.size() > 0) {
				playlist.moveToPrevious();
				startCurrentItem();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		// A newer instance may already have replaced the reference, so only this instance's own
		// reference is cleared.
		if (running.get() == this) {
			running = new WeakReference<AudioService>(null);
		}
		super.onDestroy();
	}

	/** Called by a playlist manager's worker thread when it has loaded a playlist. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running.get();
		if (service != null && loaded != null) {
			// The manager calls from its worker thread. Posting to the main looper keeps every
			// field change on the main thread, where the started intents are handled too.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A list loaded for an earlier request is dropped when a newer PLAY has named
					// another id since.
					if (loaded.id.equals(service.pendingPlaylistId)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(loaded);
						service.retryCount = 0;
						service.play(service.pendingTrackIndex);
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager's worker thread with the list it has just expanded, before the
	 * expanded one is handed to the screens, which pass it on with setPlaylist: nothing to do here.
	 */
	public static void onPlaylistExpanded(final Playlist playlist) {
	}

	/** Plays the track at index, or the current one for an invalid index; resumes it when paused. */
	private void play(final int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// For example, with index -1 and track 3 current, track 3 plays; with no track current,
		// track 0 plays.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(0);
		}
		// Resuming keeps the prepared player and its position. Any other case prepares the track
		// from its start.
		if (state == PlayerState.Paused && AudioItem.isSameTrack(playerItem, playlist.getCurrentItem())) {
			resume();
		} else {
			startCurrentItem();
		}
	}

	private void startCurrentItem() {
		// The old player is released first, so at most one player exists and no old callbacks
		// arrive for the new track.
		releasePlayer();
		final AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		playerItem = item;
		// A track without a title is shown by its uri.
		nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
		try {
			// Sources are tried in this order: an asset in the list's folder, then the cached
			// file, then the uri itself. Only the last marks the track as streaming.
			if (item.isAsset()) {
				final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				streaming = false;
			} else if (new File(getCachedFilePath(item)).isFile()) {
				player.setDataSource(getCachedFilePath(item));
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation is asynchronous, and onPrepared or onError follows in a later callback.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			// A failure to set the source goes through the same retry path as a player error.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** The file that the track cache of the list's screen keeps for the item, "" for none. */
	private String getCachedFilePath(final AudioItem item) {
		// The map is looked up under the list's folder plus "_cache.dat", so folder "Music" gives
		// "Music_cache.dat". Returning "" makes the File check in startCurrentItem fail, so the
		// uri is played instead.
		final AudioCacheMap cache = AudioCacheService.getCache(playlist.folder + "_cache.dat");
		return cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		// Audio focus is requested each time a prepared track starts.
		mp.start();
		setState(PlayerState.Playing);
	}

	/** At a track's end the list moves on by its repeat mode and order, or playing stops. */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(Playlist.TrackAdvance.AUTOMATIC)) {
			startCurrentItem();
		} else {
			stop();
		}
	}

	/** The track is tried again MAX_RETRIES times, then playing stops with an ERROR broadcast. */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// Each retry builds a new player for the same current item and raises retryCount first.
		// Once the count reaches MAX_RETRIES, the error is reported instead.
		if (retryCount < MAX_RETRIES && playlist != null) {
			retryCount++;
			startCurrentItem();
		} else {
			// The item is kept before stop() clears playerItem, so its title can go into the error
			// message.
			final AudioItem item = playerItem;
			stop();
			send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
					"Unable to play " + (item == null ? "" : item.title)));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** A short loss of focus pauses and resumes on regaining it, unless setAutoResume(false) came between. */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		// A gain resumes only a pause that this listener made for a short loss.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume && state == PlayerState.Paused) {
				resume();
			}
			autoResume = false;
		} else if (state == PlayerState.Playing) {
			pause();
			// A permanent LOSS pauses for good. A transient loss, with or without ducking, resumes
			// at the next GAIN.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void resume() {
		player.start();
		setState(PlayerState.Playing);
	}

	private void stop() {
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		// No broadcast is sent when the service is already stopped, so repeated stops stay quiet.
		if (state != PlayerState.Stopped) {
			setState(PlayerState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		// Cleared together with the player, so play() never finds a paused match on a released
		// player.
		playerItem = null;
		streaming = false;
	}

	private void setState(final PlayerState newState) {
		state = newState;
		// The playlist keeps the last state, so a screen reading the list sees the player's state
		// too.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void send(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return playlist == null ? null : playlist.getCurrentItem();
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** The player holds a prepared track: playing or paused. */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** The track plays from its uri rather than from a file. */
	public boolean isStreaming() {
		return streaming;
	}

	public void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** ms, -1 when unknown. */
	public int getCurrentPosition() {
		// Only a prepared player can report time; in Preparing or Stopped this returns -1.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (isPrepared()) {
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist.PlaylistOrder getShuffleMode() {
		return playlist == null ? Playlist.PlaylistOrder.SEQUENTIAL : playlist.order;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}
