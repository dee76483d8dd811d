/*
 * Runs a screen that lists one bundled playlist, drives playback through the bound AudioService
 * and tracks downloaded copies through the bound AudioCacheService. The playlist is built straight
 * from resource arrays, or loaded and expanded by the Audio548299_PlaylistManager service, which
 * hands the list over through its static current playlist and reports back by local broadcast.
 * onStart binds both services and registers the local broadcast receivers, and onStop undoes all
 * of it, so every service reference and cached view must be treated as possibly null. Shuffle and
 * repeat modes live in shared preferences and are copied onto both the local playlist and the
 * service's playlist whenever either changes. Row context menus lead to a track-info dialog,
 * sharing, cache actions, and setting a track as a system sound behind the write-settings and
 * storage permission checks.
 */
package com.miritix.fallyipupa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miritix.fallyipupa.AudioService.PlayerState;
import com.miritix.fallyipupa.CacheItem.CacheStatus;
import com.miritix.fallyipupa.Playlist.PlaylistOrder;
import com.miritix.fallyipupa.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the PlaylistAdapter's item and
 * context-menu listener, so every row tap and control press ends up in methods of this class.
 */
public class Audio548299 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterDataListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's live
	 * state, one playlist entry at a time, on a background thread. The activity field must be set
	 * before execute, as audioCacheConnection does. The result tells onPostExecute whether any
	 * record changed, so the list is only redrawn when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio548299 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true as soon as any record is rewritten. Starting a queued download does not
			// set it.
			boolean updated = false;
			// Both the playlist and the bound cache service are required; without the cache
			// service there are no records to reconcile.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage availability decides whether cached files count at all, while network
				// availability only gates starting queued downloads.
				boolean allowCache = NetworkChecker.isStorageAvailable();
				boolean allowCacheQueue = NetworkChecker.isNetworkAvailable();
				if (activity.audioService != null) {
					// When the service is playing some other list, the empty item stands in as the
					// current track so no row here can match it.
					boolean currentList = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (currentList)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every pass, so onStop's cancel ends the walk
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem
									.isSameTrack(currentItem);
							// Only entries the cache service already knows about as downloaded are
							// reconciled; all others keep their records as they are.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								// A record flagged as cached is unflagged when storage is
								// unavailable or its file is gone. For example a cached track
								// whose file was deleted is set out of cache and counts as an
								// update.
								if (cacheItem.cached) {
									if (!(allowCache && activity
											.hasCachedFile(cacheItem.fileName))) {
										activity.audioCacheService
												.setInCache(uri, false);
										updated = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									if (allowCache
											&& activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheStatus.NONE);
									}
									updated = true;
								}
								// The status is read from the same record object fetched above,
								// before the live-state update further down.
								CacheStatus cacheStatus = cacheItem.status;
								// A QUEUED record starts its download only while the network is
								// up, and only for downloadable tracks that are not live streams.
								if (allowCacheQueue
										&& cacheStatus == CacheStatus.QUEUED) {
									if (playlistItem.isDownloadable()
											&& !playlistItem.type.isLiveStream()) {
										activity.audioCacheService
												.download(playlistItem.uri);
									}
								} else if ((cacheStatus == CacheStatus.PLAYING
										|| cacheStatus == CacheStatus.STREAMING)
										&& (!currentList || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri,
											CacheStatus.STOPPED);
									updated = true;
								}
							}
							// The current track's status mirrors the player: streaming gives
							// STREAMING, local playback gives PLAYING, and paused gives PAUSED.
							// Any other player state leaves the record untouched through the
							// continue.
							if (currentList && isCurrentTrack) {
								CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheStatus.STREAMING;
									} else {
										newStatus = CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								updated = true;
							}
						}
					}
				} else {
					// Without the audio service only the file-existence checks run, since no track
					// can be told to be current.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								// A cached record with its file present needs nothing and skips
								// the update flag; otherwise it is unflagged.
								if (cacheItem.cached) {
									if (allowCache
											&& activity.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setInCache(uri, false);
								} else {
									// Records that are neither cached nor DOWNLOADED are skipped.
									if (cacheItem.status != CacheStatus.DOWNLOADED) {
										continue;
									}
									if (allowCache
											&& activity.hasCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheStatus.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated.booleanValue()
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the audio service's local broadcasts and updates the seek bar, times, title and
	 * play/pause buttons. Every broadcast is dropped while the service is playing a different
	 * list, so another screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.miritix.fallyipupa.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateStr = intent
						.getStringExtra("com.miritix.fallyipupa.extra.STATE");
				intent.getIntExtra(
						"com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
				// The extra must hold the exact name of a PlayerState constant, since Enum.valueOf
				// rejects a null or unknown name with an exception.
				PlayerState state = PlayerState.valueOf(stateStr);
				RecyclerView.Adapter adapter;
				switch (state) {
				// Preparing already shows the pause button and resets the position display to the
				// start of the track.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// seekBar is nulled in onStop, so it is looked up again here before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already shows the no-track text,
					// which is left as it is.
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					updateServiceState();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// While paused the time label blinks; stopBlinking, called on the other states,
				// makes it steady and visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so they can reflect the new state of
				// the current track.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.fallyipupa.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position is in the same units as the seek bar's maximum, which
				// updateServiceState sets from the service's duration.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.miritix.fallyipupa.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.miritix.fallyipupa.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string. A non-empty text that arrives
				// while the service is stopped blanks the title instead, unless the title already
				// reads no-track; for example "Song" arriving after a stop shows "".
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.miritix.fallyipupa.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.miritix.fallyipupa.broadcast.ERROR"
					.equals(action)) {
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				String errorMessage = intent
						.getStringExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
	 * current playlist and overwrite its modes with the stored ones, NOT_LOADED falls back to
	 * expanding from the resource arrays, and an expansion error only hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist savedPlaylist = null;
			String action = intent.getAction();
			String statusName;
			boolean playing = false;
			PlaylistOrder shuffleMode;
			RepeatMode repeatMode;
			if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or is using the list this screen showed until now, so the service is
				// switched to the new object only in that case.
				playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				// The modes come from preferences, so whatever order or repeat setting the loaded
				// file carried is replaced by the user's stored choice.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				savedPlaylist = Audio548299_PlaylistManager
						.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// playlistWasLoaded runs before the adapter refresh, so the current index
					// taken over from the service is already on the list when the rows bind.
					playlistWasLoaded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The merged list, with the stored modes, is written back through the manager
					// right away.
					savePlaylist();
					if (playing && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateServiceState();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlayerState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager reports that the saved list could not be loaded, the list is
				// rebuilt by expansion instead.
				startPlaylistExpand();
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				playing = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				savedPlaylist = Audio548299_PlaylistManager
						.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					playlistWasLoaded(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playing && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner is hidden whether or not the expansion produced a playlist.
				hideRefreshItem();
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra must be an exact PlaylistStatus name; only an expansion error
				// has a visible effect, hiding the spinner.
				statusName = intent
						.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	private static boolean sharedEnabled = true;

	/**
	 * Shared by every instance; it only answers whether the parent screen is reachable.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	/**
	 * Mirrors what setTrackTitle last wrote. Several methods compare it with the no-track string
	 * to decide whether to overwrite the title, and it is saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * The title, album, artist, year, stats and description fields hold the content of the
	 * track-info dialog (id 2), are filled by showTrackInfo and are saved and restored with the
	 * instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;

	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 until onCreate sets it from AppDisplayInfo.getNameResId. Share texts pass it to
	 * AppDisplayInfo.getName.
	 */
	int appNameResId = -1;
	/**
	 * This and pendingItemIndex hold the sound request waiting on a permission; -1 in both means
	 * none is pending.
	 */
	private int permissionRequestCode = -1;

	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Both colors are replaced by applyToolbarColors, which onCreate calls before any control is
	 * shown.
	 */
	private int normalColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * True while the track-info dialog is open; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * audioServiceConnected is set by the connection callback, while audioServiceBindRequested
	 * stops a second bindService call in the gap between binding and connecting. onStop resets
	 * both.
	 */
	private boolean audioServiceConnected = false;
	private boolean audioServiceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blinker tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * The item whose info the loading dialog (id 3) is fetching; it is saved as a parcelable so a
	 * recreated activity can resume the request.
	 */
	AudioItem gettingTrackInfo;

	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is played once
	 * and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the resource arrays need the playlist manager to expand them. It decides how
	 * onCreate builds the list and whether onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once the service connects or the adapter refreshes, unless
	 * autoPlayTrack takes priority.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshItem is the menu's refresh action. refreshPending records a spinner request made
	 * before the menu existed, and refreshNeeded decides whether the refresh action stays in the
	 * menu.
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	private boolean refreshNeeded;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;

	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	InfoLoadTask trackInfoTask;

	/**
	 * The uri whose stream stats could not be fetched; while it matches, the info dialog opens
	 * without trying again. It is kept across recreation.
	 */
	volatile String lastFailedStatsUri;
	private TextView trackTitleView;

	/**
	 * On connect, takes the AudioService from the binder's reference and shares one playlist with
	 * it. If the service already holds a non-empty list with the same identity, the activity
	 * adopts that object; if the service's list is empty or missing, it is given the local one.
	 * Any pending autoplay is then started.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef
					.get();
			audioServiceConnected = true;
			updateServiceState();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == PlayerState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playing a different non-empty list keeps it; the local list is not
				// pushed in that case.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// After this assignment both sides hold the same Playlist object, so index
						// and mode changes made by either are seen by the other.
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launch intent wins over the generic first-track
				// request, and both are cleared after use.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceConnected = false;
		}
	};
	/**
	 * Loads the shared cache data and selects this screen's cache file before starting the sync
	 * task, so the task reads records that are already loaded.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
					.get();
			audioCacheBound = true;
			audioCacheService.loadCache("audio_cache.dat");
			audioCacheService
					.selectFile("Audio548299_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio548299.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			pendingServiceSetup = null;
		}
	};

	private AudioCacheListener pendingServiceSetup;

	/**
	 * Builds the share text for an item. With title "Song", no album, year "2001" and artist "X"
	 * the inner text is "Song (2001, X)"; a remote item gets " " plus its uri appended; an item
	 * without a title uses its uri alone. The result is always passed through the listening_to
	 * format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				if (album == null) {
					album = "";
				}
				String year = item.year;
				if (year == null) {
					year = "";
				}
				String artist = item.artist;
				if (artist == null) {
					artist = "";
				}
				final boolean hasAlbum = album.length() > 0;
				final boolean hasYear = year.length() > 0;
				final boolean hasArtist = artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					nowPlaying += title + " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
					} else if (hasYear) {
						nowPlaying += year;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
					}
					nowPlaying += ")";
				} else {
					nowPlaying += title;
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types, the types
	 * getSoundTypeName accepts.
	 * The code and index are kept so the permission callbacks can finish the job, and they return
	 * to -1 once it is done or refused.
	 */
	private void requestSetAsSound(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirmation dialog comes first and its OK
			// button makes the request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Any button other than the positive one drops the pending
								// request.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio548299.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			}
			// Without a rationale the permission is requested directly; onRequestPermissionsResult
			// then finishes the job with pendingItemIndex.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			return;
		}
		// With the permission already granted the sound is set at once and the pending request is
		// cleared.
		switch (requestCode) {
		case 1:
			setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the manager to load this screen's saved JSON list; maxAgeMillis goes along as the
	 * max-age extra, a day or 0 as chosen by the callers.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.miritix.fallyipupa.Audio548299.PlaylistManager.action.LOAD",
				null, this, Audio548299_PlaylistManager.class);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME",
				"Audio548299_playlist.json");
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a track-info fetch completes. The work is posted to the handler, which was
	 * created with the activity on the main thread, so the dialogs are touched only there.
	 * StreamStats.empty() is compared by identity as the no-stats marker. For example title
	 * "Radio" with song "Tune" gives "Radio", two line separators and "Tune".
	 */
	void showTrackInfo(AudioItem item, StreamStats stats) {
		gettingTrackInfo = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The loading dialog is removed before the info dialog is shown.
					removeDialog(3);
					String statsString;
					if (stats != null) {
						if (stats != StreamStats.empty()) {
							String lineSeparator = System
									.getProperty("line.separator");
							trackInfoTitle = item.title;
							if (stats.getSongTitle().length() > 0) {
								trackInfoTitle += lineSeparator
										+ lineSeparator + stats.getSongTitle();
							}
							// A non-zero status is reported as online.
							statsString = getString(stats.status != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline);
							statsString += lineSeparator;
							statsString += getString(
									R.string.metadata_current_listeners,
									new Object[] {
											Integer.valueOf(stats.currentListeners),
											Integer.valueOf(stats.uniqueListeners) });
							statsString += lineSeparator;
							statsString += getString(
									R.string.metadata_peak_listeners,
									new Object[] { Integer
											.valueOf(stats.peakListeners) });
							statsString += lineSeparator;
							statsString += getString(
									R.string.metadata_max_listeners,
									new Object[] { Integer
											.valueOf(stats.maxListeners) });
							statsString += lineSeparator;
							statsString += getString(R.string.metadata_bitrate,
									new Object[] { Integer
											.valueOf(stats.bitrate) });
						} else {
							trackInfoTitle = item.title;
							statsString = "";
						}
					} else {
						trackInfoTitle = item.title;
						statsString = "";
					}
					trackInfoShoutcast = statsString;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The description starts scrolled to the top for a newly fetched track; a
					// restored one keeps its saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	void clearPendingTrackInfo() {
		gettingTrackInfo = null;
		trackInfoTask = null;
	}

	void dismissLoadingDialog() {
		removeDialog(3);
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Sets the order on the local list and on the service's list and reshuffles as needed. The
	 * service's list is shuffled only when its order differs from the freshly shuffled local one,
	 * so a shared object is not shuffled twice. The mode is stored under PLAYLIST_MODE for
	 * getShuffleMode.
	 */
	private void setShuffleMode(PlaylistOrder mode, String statusMessage) {
		if (playlist != null) {
			playlist.order = mode;
			if (mode == PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.order = mode;
			if (mode == PlaylistOrder.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Sequential shows the shuffle icon in the accent color, and shuffle shows it in the normal
	 * color.
	 */
	private void updateShuffleIndicator(PlaylistOrder mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (shuffleIndicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = normalColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off shows the plain repeat icon in the accent color; one-track switches to the repeat-one
	 * icon and all-tracks to the plain icon, both in the normal color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (repeatIndicator != null) {
			switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = normalColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				color = normalColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode goes to the service through its setter rather than onto the
	 * service's playlist. It is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button code; a back
	 * press or outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * A request to show playing is honoured only while the service plays this screen's list, and
	 * exactly one of the play and pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise true only
	 * when the file exists at the path the cache service gives.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri other than lastFailedStatsUri. Null gives false.
	 */
	private boolean isNewTrackInfo(String uri) {

		if (uri != null && !uri.equals(lastFailedStatsUri)) {
			return true;
		}
		return false;
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50.
	 * onActivityResult checks the grant and resumes through requestSetAsSound, which still has to
	 * pass the storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.miritix.fallyipupa"));
							startActivityForResult(intent, 50);
							break;
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Keeps the service's current track when the loaded playlist replaces the
	 * one the service is playing.
	 */
	private void playlistWasLoaded(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service's list equals the list shown until now, its index is left alone
				// and only the state is copied over.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					// A service playing an unrelated list is left alone, and the new list is not
					// pushed to it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only while it still points at the service's
					// current item. Otherwise the current item is searched in the new list, first
					// as an item and then by uri; for example a track at index 2 that moved to
					// index 5 after expansion resolves to 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameTrack(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so rows show the right status
				// straight away.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of waiting behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * A color of -1 means none was supplied, and the toolbar theme's primary text color is used
	 * instead; if the theme attribute is missing, normalColor keeps its previous value. The accent
	 * color is the theme's secondary text color derived from the normal one. The transport buttons
	 * and time labels take the normal color, while the shuffle and repeat indicators take the
	 * accent color.
	 */
	private void applyToolbarColors(int newColor) {
		if (newColor == -1) {
			int theme = ThemeAttributes.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes
						.getThemedContext(this, theme));
			}
		} else {
			normalColor = newColor;
		}
		accentColor = normalColor;
		final int theme = ThemeAttributes.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.getThemedContext(this, theme), normalColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalColor);
		}
	}

	/**
	 * Checked in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows its own long toast.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { getSoundTypeName(soundType) }),
								Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.miritix.fallyipupa.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.miritix.fallyipupa.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.miritix.fallyipupa.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
						return;
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
						return;
					}
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(
				this,
				getString(
						R.string.unable_to_set_no_external_storage,
						new Object[] { getSoundTypeName(soundType) }),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The index is set on the local list first, but the item is read through the adapter; no
	 * service intent is sent when the adapter has no item at that position or the service is not
	 * bound. recyclerView must already exist, which onCreate ensures.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.miritix.fallyipupa.extra.TRACK_INDEX",
					position);
			startService(intent);
			// The cached title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			// When the connection is not up yet, the play intent also binds the service; the
			// connection callback then refreshes the controls.
			if (!audioServiceConnected) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Lower-cases the type name, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; anything else throws.
	 */
	private String getSoundTypeName(int soundType) {
		int typeName = 0;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(typeName);
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons see the
	 * intended text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with an empty list built from this screen's id, modes and owner class,
	 * then passes the resource array ids to expand, with saving afterwards. The result comes back
	 * as PLAYLIST_EXPANDED, and the refresh spinner shows meanwhile.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
				"com.miritix.fallyipupa.Audio548299.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio548299_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio548299/playlist_990734_861315_548299";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.order = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio548299_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548299_track_files);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548299_track_titles);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548299_track_descriptions);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548299_track_types);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME",
				"Audio548299_playlist.json");
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, then restores the
	 * scroll position that savePlaybackState stored under "listIndex" in the activity's private
	 * preferences.
	 */
	private void refreshPlaylistAdapter() {
		PlaylistAdapter adapter;
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio548299));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		boolean isPlayingCurrentList;
		// Autoplay happens only when the service is stopped, or paused on a different list; Java's
		// && binds tighter than ||. If the service is playing anything, the request is dropped
		// without playing.
		if (autoPlayTrack >= 0) {
			isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| audioService.isPaused() && !isPlayingCurrentList) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}
			isPlayingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
					|| audioService.isPaused() && !isPlayingCurrentList) {
				playTrackAt(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * The modes live in this named preferences file, separate from the getPreferences file used
	 * for the scroll position and the playback snapshot.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.miritix.fallyipupa.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		RepeatMode mode = null;
		if (preferences != null) {
			// The stored name must be an exact RepeatMode name, or valueOf throws. Because the
			// default is OFF, the playlist and service fallbacks below apply only when no
			// preferences object is returned.
			String modeStr = preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = RepeatMode.OFF;
		}
		return mode;
	}

	private PlaylistOrder getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		PlaylistOrder mode = null;
		if (preferences != null) {
			// Same pattern as getRepeatMode: the default SEQUENTIAL means the fallbacks apply only
			// without a preferences object.
			String modeStr = preferences.getString("PLAYLIST_MODE",
					PlaylistOrder.SEQUENTIAL.name());
			mode = PlaylistOrder.valueOf(modeStr);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.order;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = PlaylistOrder.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, and -1 (no fully visible row) becomes 0.
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playlist's player state and current index are saved alongside the scroll
					// position.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 no runtime grant exists for system settings, so the check always
		// passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshItem() {
		boolean refreshPending = true;
		// If the menu is not built yet, the request is remembered in refreshPending, and
		// onCreateOptionsMenu replays it.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		this.refreshPending = refreshPending;
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Brings every control in line with the service. The seek bar is looked up again each time
	 * because onStop nulls it. Without a service, or while the service plays another list,
	 * everything resets to zero and the no-track title.
	 */
	private void updateServiceState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int currentTime;
				seekBar.setEnabled(true);
				// Before the player is prepared only the progress is reset, and the title and
				// times are left as they are.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is applied only when no title is shown yet or it reads
					// no-track, so broadcast texts such as errors are not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					currentTime = audioService.getCurrentPosition();
					String currentTimeText = "0:00";
					// A position of -1 from the service is shown as "0:00" with the bar at the
					// start.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter
								.format(currentTime);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentTimeText);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter
							.format(duration) : "0:00");
					// Progress polling begins a second later and keeps itself going through
					// progressUpdater while playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags seek, and only on this screen's list; progress set by
						// code never reaches the service.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Moves the seek bar and current time once a second and re-posts itself only while the service
	 * is still playing, so polling stops on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The list is handed over through the manager's static current playlist before the service
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.miritix.fallyipupa.Audio548299.PlaylistManager.action.SAVE",
				null, this, Audio548299_PlaylistManager.class);
		intent.putExtra(
				"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME",
				"Audio548299_playlist.json");
		Audio548299_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// Nothing happens until both the blinker and the time view exist.
		if (blinker == null || timeCurrentView == null) {
			return;
		}
		blinker.stop();
		// Visibility is forced back on, so a blink stopped in its hidden phase does not leave the
		// time invisible.
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	// Toggles the current time view while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		} else {
			playTrackAt(position);
		}
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and its item id carries the row position; onContextItemSelected decodes both. The
	 * ringtone entry needs telephony as well as its flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548299_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Code 50 is the write-settings screen. When that permission is now granted, the pending
		// request continues to the storage check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1
						&& pendingItemIndex != -1) {
					requestSetAsSound(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent playIntent;
		RecyclerView.Adapter adapter;
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play gives the service this list and starts at the list's current index, or 0 without a
		// list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent
						.putExtra(
								"com.miritix.fallyipupa.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra(
						"com.miritix.fallyipupa.extra.PLAYER_TYPE",
						0);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else {
			if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				} else {
					if (id == R.id.prev) {
						// Previous and next go to the service while it plays this list; otherwise
						// only the local cursor moves and the rows are redrawn.
						if (isPlayingCurrentPlaylist()) {
							startService(new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass()));
						} else if (playlist != null) {
							playlist.moveToPrevious();
							RecyclerView.Adapter listAdapter = recyclerView
									.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}

						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();

						}
					} else {
						if (id == R.id.next) {
							if (isPlayingCurrentPlaylist()) {
								startService(new Intent(audioService.getNextAction(), null,
										this, audioService.getClass()));

							} else if (playlist != null) {
								playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
								adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();

							} else {
								Toast.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();

							}
						} else {
							if (id == R.id.indicator_shuffle) {
								// The shuffle button flips between the two orders, with a toast
								// for each.
								if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
									setShuffleMode(PlaylistOrder.SHUFFLE,
											getString(R.string.audio_shuffle_is_on));
								} else {
									setShuffleMode(PlaylistOrder.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off));
								}

							} else if (id == R.id.indicator_repeat) {
								// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back
								// to OFF.
								switch (getRepeatMode()) {
								case OFF:
									setRepeatMode(RepeatMode.ONE_TRACK,
											getString(R.string.repeating_current_song));
									break;
								case ONE_TRACK:
									setRepeatMode(RepeatMode.ALL_TRACKS,
											getString(R.string.repeating_all_songs));
									break;
								case ALL_TRACKS:
									setRepeatMode(RepeatMode.OFF,
											getString(R.string.repeat_is_off));
									break;
								default:
									break;
								}

							}

						}

					}

				}

			}

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		RecyclerView.Adapter adapter;
		// The item id is the row position; -1 means the entry did not come from a row menu and
		// goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		if (group != 6) {
			Intent shareIntent = null;
			AudioItem clickedItem;
			Intent service;
			switch (group) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings is checked before the storage permission, and
					// requestWriteSettingsPermission keeps the request pending across the settings
					// screen.
					if (canWriteSettings()) {
						requestSetAsSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAsSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);
							// An empty text falls back to the app name in the listening_to format.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										new Object[] { AppDisplayInfo.getName(
												this, appNameResId) });
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									nowPlaying);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			default:
				switch (group) {
				// Downloads the track, then plays it. The player intent travels as a PendingIntent
				// for the cache service to fire. The two PendingIntents get separate request codes
				// from IdGenerator.next, so the system does not treat them as one. The load
				// intent inside lets the player reload this playlist from its file.
				case 11:
					if (playlist != null) {
						clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable()
								&& !clickedItem.type.isLiveStream()) {
							int autoplayRequestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = clickedItem.title;
							Intent playbackServiceIntent = new Intent(
									"com.miritix.fallyipupa.audio.action.PLAY",
									null, this, AudioService.class);
							playbackServiceIntent.putExtra(
									"com.miritix.fallyipupa.extra.TRACK_INDEX",
									position);
							playbackServiceIntent.putExtra(
									"com.miritix.fallyipupa.extra.PLAYER_TYPE",
									0);
							if (currentPlaylist != null) {
								playbackServiceIntent.putExtra(
										"com.miritix.fallyipupa.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playbackServiceIntent.putExtra(
									"com.miritix.fallyipupa.extra.PLAYLIST_MANAGER_PREFIX",
									Audio548299_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playbackServiceIntent.putExtra(
										"com.miritix.fallyipupa.extra.TITLE",
										title);
							}
							Intent playlistLoadIntent = Audio548299_PlaylistManager
									.createLoadIntent(this,
											"Audio548299_playlist.json");
							playbackServiceIntent
									.putExtra(
											"com.miritix.fallyipupa.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													IdGenerator.next(),
													playlistLoadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent
									.getService(this, autoplayRequestCode,
											playbackServiceIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise an intent carrying the same uri and autoplay intent
								// starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											clickedItem.uri, false, true,
											autoplayIntent);
									break;
								}
								service = new Intent(
										"com.miritix.fallyipupa.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								service.putExtra(
										"com.miritix.fallyipupa.extra.FROM_URI",
										clickedItem.uri);
								service.putExtra(
										"com.miritix.fallyipupa.extra.AUTOPLAY",
										true);
								service.putExtra(
										"com.miritix.fallyipupa.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(service);
								break;
							}
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				case 12:
					if (playlist != null) {
						clickedItem = playlist.getItem(position);
						if (clickedItem != null && clickedItem.isDownloadable()
								&& !clickedItem.type.isLiveStream()) {
							// Download only, with no autoplay; the route depends on whether the
							// cache service is bound.
							if (audioCacheService != null) {
								audioCacheService.download(clickedItem.uri);
								return true;
							}
							service = new Intent(
									"com.miritix.fallyipupa.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							service.putExtra(
									"com.miritix.fallyipupa.extra.FROM_URI",
									clickedItem.uri);
							service.putExtra(
									"com.miritix.fallyipupa.extra.AUTOPLAY",
									false);
							startService(service);
							return true;
						}
					}
					return true;
				case 13:
					if (playlist != null && audioCacheService != null) {
						clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							// Cancelling needs the bound cache service; without it nothing is
							// done.
							audioCacheService.cancelDownload(clickedItem.uri);
							return true;
						}
					}
					return true;
				case 14:
				case 15:
					// Both codes play the row the same way that tapping it does.
					playTrackAt(position);
					break;
				case 16:
					// Pause and stop apply only when the row is the current track of the list the
					// service plays; the retry count and auto-resume are reset first.
					if (audioService != null && this.playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						service = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(service);
						return true;
					}
					return true;
				case 17:
					if (audioService != null && this.playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						service = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(service);
						return true;
					}
					return true;
				case 18:
					if (audioService != null && this.playlist != null) {
						boolean refreshView = false;
						// Restarting the current track seeks to 0 and clears its stored progress.
						// For other rows only the stored progress is cleared, which needs the
						// cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getUri(position), 0);
							}
							refreshView = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
							refreshView = true;
						}
						if (refreshView) {
							adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19:
					if (playlist != null) {
						clickedItem = playlist.getItem(position);
						if (clickedItem != null) {
							// Deleting the cached file goes directly to the bound cache service or
							// through a DELETE intent that starts it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(clickedItem.uri);
								return true;
							}
							service = new Intent(
									"com.miritix.fallyipupa.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							service.putExtra(
									"com.miritix.fallyipupa.extra.FROM_URI",
									clickedItem.uri);
							startService(service);
							return true;
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		} else if (playlist != null) {
			AudioItem infoItem = playlist.getItem(position);
			if (infoItem != null) {
				infoItem.type.isLiveStream();
				// The loading dialog (id 3) reads this item in onPrepareDialog and picks the
				// loader there.
				gettingTrackInfo = infoItem;
				showDialog(3);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548299_activity_title);

		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			// With View.NO_ID the inflated root keeps whatever id its own layout gives it, and a
			// failed inflation hides the stub.
			playerStub.setLayoutResource(R.layout.music_controls);
			playerStub.setInflatedId(View.NO_ID);
			if (playerStub.inflate() == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView is used without null checks elsewhere, so the audio_main layout must
		// contain this view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppDisplayInfo.getNameResId(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// trackInfoPending is true when the dialog was open or a fetch was in flight, and the
			// playlist load below then uses a max age of 0.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastFailedStatsUri = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The pending spinner and refresh flags are restored so the menu comes back in the
			// same state after recreation.
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");

		} else {

			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is made; only a fresh
		// start works out expandability, and a running expansion shows the spinner.
		if (!Audio548299_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio548299_track_types,
					R.array.Audio548299_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// A saved playlist up to one day old is reused unless track info is being restored.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A list that needs no expansion is built synchronously from the resource arrays,
				// with the same id string that startPlaylistExpand uses.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio548299/playlist_990734_861315_548299";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio548299_track_files,
						R.array.Audio548299_track_titles,
						R.array.Audio548299_track_descriptions,
						R.array.Audio548299_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(
						this,
						R.array.Audio548299_track_types,
						R.array.Audio548299_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio548299_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// The theme colors apply until onToolbarSwatchReady supplies a palette.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress;
		switch (id) {
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface,
								int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the spinner aborts only a fetch that is actually running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareMenuItem;
		if (showShareAction) {
			shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable lists; now that refreshItem is set, a
		// spinner requested earlier is replayed.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// The in-flight info fetch is cancelled so none of its results arrive after the activity
		// is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();

			break;
		case R.id.refresh:
			// Refreshing saves the scroll position before re-expanding, so refreshPlaylistAdapter
			// can restore it afterwards.
			savePlaybackState();
			startPlaylistExpand();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			if (playlist == null) {
				handled = false;
			} else {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist == null) {
				handled = false;
			} else {
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist == null) {
				handled = false;
			} else {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.share: {
			String nowPlaying = "";
			String programTitle;

			// The text comes from the service while it is prepared, otherwise from the local
			// current item. For example a prepared remote track titled "Song" gives the
			// listening_to text for "Song", then a space, then its uri.
			if (audioService != null && audioService.isPrepared()) {
				programTitle = audioService.getNowPlayingText();
				if (programTitle != null && programTitle.length() > 0
						&& !programTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to,
							new Object[] { programTitle });
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem playlistItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(playlistItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						new Object[] { AppDisplayInfo.getName(this, appNameResId) });
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
		}
			break;
		case R.id.shuffle_mode_off: {
			setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on:{
			setShuffleMode(PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and playback snapshot are saved on every pause, so
		// refreshPlaylistAdapter can restore them.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Each section shows its heading, divider and text only when its field is non-empty,
			// and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description branch returns early after scheduling the scroll
						// restore; the remaining work is only the final break.
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Live streams fetch stream stats, unless this uri equals lastFailedStatsUri, in which case the
		// dialog shows right away without stats. Assets are read through a file descriptor. All
		// other items go through MetadataLoadTask.
		case 3:
			AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						gettingTrackInfo = item;
						TrackSelectionCallback streamCallback = new TrackSelectionCallback(
								this, item);
						ArtworkLoadTask streamTask = new ArtworkLoadTask(streamCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamStats.empty());
					}
					return;
				}
				gettingTrackInfo = item;
				TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(
						this, item);
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					trackInfoTask = assetTask;
					try {
						// Asset paths are relative to the playlist folder, if it has one (a list
						// still loading has none). A failed open clears the task and falls back
						// through TrackFallbackRunnable.
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder)
								? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets()
								.openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfo = null;
						if (handler != null) {
							handler.post(new TrackFallbackRunnable(this,
									item));
						}
					}
					return;
				}
				MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[] { item.uri });
			} else if (handler != null) {
				handler.post(new TrackInfoErrorRunnable(this));
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem menuItem = null;
				int itemId;
				// The submenu entries are checked to match the stored modes each time the menu
				// opens.
				if (getShuffleMode() == PlaylistOrder.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = shuffleMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults can be empty when the request is interrupted. Request code 3 maps to the
	 * alarm type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * An expanded but unsaved list is expanded again. A saved one is reloaded if it is at most one
	 * day old, the same limit onCreate uses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio548299_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastFailedStatsUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		IntentFilter filter;
		// The audio service is bound at most once per start, guarded by the bind-requested flag
		// until the connection arrives.
		if (!audioServiceConnected && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent startIntent = new Intent("com.miritix.fallyipupa.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent("com.miritix.fallyipupa.AudioCache.action.START", null,
					this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when absent, and onStop unregisters and nulls it, so
		// one registration exists per visible period.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.miritix.fallyipupa.broadcast.STATE_CHANGED");
			filter
					.addAction("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("com.miritix.fallyipupa.broadcast.POSITION_CHANGED");
			filter
					.addAction("com.miritix.fallyipupa.broadcast.TRACK_CHANGED");
			filter
					.addAction("com.miritix.fallyipupa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.miritix.fallyipupa.SetRingtoneService.RINGTONE_SET");
			filter
					.addAction("com.miritix.fallyipupa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("com.miritix.fallyipupa.Audio548299.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}
		// The controls are refreshed right away; before the service connects this shows the
		// no-track state.
		updateServiceState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio548299_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBindRequested = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached title view and seek bar are dropped, and later uses look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int titleBarColor,
			int titleBarContentColor) {
		// A bar color of -1 leaves the background unchanged; a content color of -1 makes
		// applyToolbarColors use the theme colors.
		if (titleBarColor != -1) {
			toolbarColor = titleBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleBarContentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.miritix.fallyipupa.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.miritix.fallyipupa.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
