/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a stored
 * playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. CANCEL is caught
 * in onStartCommand, so it can flag and cancel work already running. The loaded or expanded
 * playlist lives in a static field shared with other classes, and each stage persists its status
 * to shared preferences for the static status checks. Outcomes go out as local broadcasts, with
 * ERROR carrying the status name.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548299_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate; every result broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.Builder expander;
	/**
	 * Volatile for the same reason as expander; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile PlaylistStatus status;
	/**
	 * Not reset anywhere in this class, so once a CANCEL arrives, later LOAD results in this
	 * instance count as cancelled and EXPAND skips building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is read by EXPAND and SAVE after a LOAD.
	 */
	private static Playlist currentPlaylist;

	public Audio548299_PlaylistManager() {
		super("Audio548299_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the persisted status is left as it was.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, whereas a LOAD intent without the
	 * extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent result = new Intent("com.miritix.fallyipupa.Audio548299.PlaylistManager.action.LOAD", null, c, Audio548299_PlaylistManager.class);
		result.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns null when the store reports cancelled or failed, when the file is stale, missing or
	 * unreadable. In the cancelled or failed case no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filepath, final long maxAgeMillis) {
		this.store = new Playlist.PlaylistStore();
		Playlist loaded = null;
		if (this.store != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before the load, so the time spent loading is not added to the age.
				final long currentTimeMillis = System.currentTimeMillis();
				this.store.load(this, filepath);
				if (this.store.isCancelled() || this.store.hasFailed()) {
					return loaded;
				}
				// Example: a max age of 86400000 ms (24 h) and savedAt 25 h ago give an age of
				// 90000000, so the result is STALE.
				final long age = currentTimeMillis - this.store.savedAt;
				// A positive maximum age rejects playlists that are too old or dated in the future
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				loaded = this.store.getPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(loaded);
				return loaded;
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND without printing a stack trace, unlike
				// other I/O errors.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(errorStatus);
		}
		return loaded;
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.miritix.fallyipupa.Audio548299.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.miritix.fallyipupa.Audio548299.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio548299_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
	 * IOException, the status becomes ERROR_SAVING and an ERROR broadcast carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && (filename != null && !"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendError(filename, null);
	}

	/**
	 * The name is written with a synchronous commit, so the static status checks, which read
	 * preferences rather than this field, see it as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.miritix.fallyipupa.Audio548299.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * A null filename or id is left out of the intent. The status sent is whatever setStatus
	 * stored last, so callers set the status first.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audio548299_PlaylistManager.currentPlaylist;
	}

	/**
	 * Reads the persisted status, so callers need no reference to a running service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus statusFromPrefs = readStatus(contextWrapper);
		return statusFromPrefs == PlaylistStatus.LOADING || statusFromPrefs == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus statusFromPrefs = readStatus(contextWrapper);
		return statusFromPrefs == PlaylistStatus.SAVING || statusFromPrefs == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load or save is marked cancelled unless the status is SAVING, so stopping the
		// service during a save does not abort the write.
		if (this.status != PlaylistStatus.SAVING && (this.store != null && (this.store.isLoading() || this.store.isSaving()))) {
			this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age is one day.
				final long maxAgeMillis = intent.getLongExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.sendError(filename, null);
					} else if (loaded != null) {
						final Intent loadedIntent = new Intent();
						if (loaded != null) {
							loadedIntent.setAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load.
							Audio548299_PlaylistManager.currentPlaylist = loaded;
							loadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached for stale, missing or unreadable files, and for a store that
						// failed without being cancelled, in which case the status sent is still
						// LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendError(filename, null);
				}
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, the EXPAND request ends in ERROR_EXPANDING with no id.
				final Playlist playlist = Audio548299_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing extra gives resource id 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this check, so a requested save can go ahead
					// with no filename, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expanded = null;
					// A CANCEL received before this point skips building; the expander stays
					// unset, so only this error is sent.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The new builder takes the old playlist's id and name, and below it
							// copies description, artwork, author and genre before the tracks are
							// added.
							this.expander = new Playlist.Builder(playlist.id, playlist.name);
							if (this.expander != null) {
								// Passed to addTracks in the order files, titles, descriptions, track
								// types.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.Builder current = this.expander;
								current.description = playlist.description;
								current.artwork = playlist.artwork;
								current.author = playlist.author;
								current.genre = playlist.genre;
								expanded = current.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks overrides the result.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.sendError(null, playlistId);
					} else if (expanded != null) {
						// AudioService learns of the expanded playlist before PLAYLIST_EXPANDED is
						// broadcast and before any save.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio548299_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							this.savePlaylist(expanded, filename);
						}
					} else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.sendError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendError(null, null);
				}
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// The current playlist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio548299_PlaylistManager.currentPlaylist, intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME"));
			} else {
				"com.miritix.fallyipupa.Audio548299.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because a queued intent would wait until the
		// current work ends. The intent is still passed to super afterwards, so it is queued too,
		// and onHandleIntent does nothing with it.
		if (intent != null && "com.miritix.fallyipupa.Audio548299.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (this.store != null) {
				this.store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
