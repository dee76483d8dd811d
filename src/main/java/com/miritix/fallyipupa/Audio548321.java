/*
 * Shows one playlist and drives playback and a track info dialog. onCreate registers a local
 * receiver and asks the playlist manager for the saved list; a NOT_LOADED answer starts an expand
 * from resource arrays, and LOADED or EXPANDED answers take the manager's current playlist into
 * the adapter. AudioService is bound in onStart and unbound in onStop, and a tapped row hands it
 * the playlist and a play intent. The row's context menu stores the item in gettingTrackInfo and
 * shows dialog 3, whose onPrepareDialog starts a loader. The loader's callback fills the track
 * fields and shows dialog 2, whose onPrepareDialog copies those fields into its view.
 */
package com.miritix.fallyipupa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists one playlist, plays a tapped track through AudioService and shows a track's info from its
 * row's context menu.
 */
public class Audio548321 extends AndromoActivity implements
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterDataListener {

	/**
	 * Writes the outer playlist field; it is registered in onCreate and unregistered in onDestroy.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist up to a day old, so it is rebuilt from the resource arrays.
				startPlaylistExpand();
			} else if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)
					|| "com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
				// The manager holds the playlist statically; a null there leaves the list on
				// screen unchanged.
				Playlist loaded = Audio548321_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					refreshPlaylistAdapter();
				}
			}
		}
	}

	/**
	 * Stream listener bound to a single AudioItem, which is forwarded along with each stats update.
	 */
	static final class StreamStatsListener
	implements TrackResolver.TrackListener {
		final Audio548321 activity;
		final AudioItem audioItem;

		StreamStatsListener(Audio548321 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResolve(StreamStats streamStats) {
			this.activity.showTrackInfo(this.audioItem, streamStats);
		}

		@Override
		public final void onResolveFailed(String uri, int code) {
			// Only codes -3 and -1 (by fall-through) store the uri. All other codes are ignored.
			switch (code) {
				case -3: 
				case -1: {
					// Once stored, isNewTrackInfo returns false for this uri, so the next request
					// for it shows empty stats without a fetch.
					this.activity.lastFailedStatsUri = uri;
				}
			}
		}
	}

	static final class TrackDetailsCallback
	implements DialogCallback {
		final Audio548321 activity;
		final AudioItem audioItem;

		TrackDetailsCallback(Audio548321 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		/**
		 * Replaces dialog 3 with dialog 2. Null details leave artist, album and genre as empty strings
		 * rather than null, and the comment is always cleared.
		 */
		@Override
		public final void onTrackInfo(TrackDetails trackDetails) {
			this.activity.removeDialog(3);
			// Dropping the task reference keeps onDestroy and the progress dialog from cancelling
			// a task that has already finished.
			this.activity.clearPendingTrackInfo();
			this.activity.trackTitle = this.audioItem.title;
			if (trackDetails != null) {
				this.activity.trackArtist = trackDetails.artist;
				this.activity.trackAlbum = trackDetails.album;
				this.activity.trackGenre = trackDetails.genre;
			} else {
				this.activity.trackArtist = "";
				this.activity.trackAlbum = "";
				this.activity.trackGenre = "";
			}
			this.activity.trackComment = "";
			this.activity.trackUrl = this.audioItem.uri;
			this.activity.resetTrackInfoScroll();
			// onPrepareDialog fills dialog 2 only while this flag is true.
			this.activity.trackInfoShown = true;
			this.activity.dismissLoadingDialog();
			this.activity.showDialog(2);
		}
	}

	/**
	 * Fallback path that shows dialog 2 with only title and url filled in. Every other track field is
	 * reset to an empty string.
	 */
	static final class TrackInfoFallback
	implements Runnable {
		final Audio548321 activity;
		final AudioItem audioItem;

		TrackInfoFallback(Audio548321 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			// Used when the asset file cannot be opened, so the user still sees the title and the
			// uri.
			this.activity.removeDialog(3);
			this.activity.clearPendingTrackInfo();
			this.activity.dismissLoadingDialog();
			this.activity.trackTitle = this.audioItem.title;
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
			this.activity.trackComment = "";
			this.activity.trackUrl = this.audioItem.uri;
			this.activity.resetTrackInfoScroll();
			this.activity.trackInfoShown = true;
			this.activity.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and reports the failure.
	 */
	static final class TrackInfoFailure
	implements Runnable {
		final Audio548321 activity;

		TrackInfoFailure(Audio548321 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Posted when dialog 3 is prepared with no pending item, so nothing is loaded.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The id given to the playlist built in startPlaylistExpand.
	 */
	private static final String PLAYLIST_ID = "Audio548321/playlist_990734_861315_548321";
	/**
	 * The private file the manager loads the playlist from and saves it to after an expand.
	 */
	private static final String PLAYLIST_FILE = "Audio548321_playlist.json";

	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	private AudioService audioService;
	/**
	 * Holds bindService's result, so unbindService runs only after a bind that succeeded.
	 */
	private boolean audioServiceBound;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views safely.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	private Playlist playlist;

	private View trackInfoView;
	/**
	 * The scroll offset that dialog 2 restores after layout; it is reset to 0 before each show.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackUrl;
	boolean trackInfoShown;
	/**
	 * The uri whose stream stats could not be read; the next request for it skips the fetch.
	 */
	String lastFailedStatsUri;
	/**
	 * Set by the context menu and read when dialog 3 is prepared; it is cleared when a result
	 * arrives or loading is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Kept only so the running loader can be cancelled from dialog 3 or onDestroy.
	 */
	InfoLoadTask trackInfoTask;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Unwraps the service from its binder; until this runs, and again after onStop, taps
			// do nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};

	/**
	 * The manager answers by broadcast; saved lists older than maxAgeMillis come back as
	 * PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.miritix.fallyipupa.Audio548321.PlaylistManager.action.LOAD",
				null, this, Audio548321_PlaylistManager.class);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes an empty playlist under this screen's id for the manager to fill from the four
	 * resource arrays, and to save afterwards.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent(
				"com.miritix.fallyipupa.Audio548321.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio548321_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_ID;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.ownerClassName = getClass().getName();
		// Published before startService, so the manager fills this instance, and PLAYLIST_EXPANDED
		// later reads it back through getCurrentPlaylist.
		Audio548321_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548321_track_files);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548321_track_titles);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548321_track_descriptions);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548321_track_types);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Saving after the expand lets the next onCreate's load find the list without rebuilding
		// it.
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void refreshPlaylistAdapter() {
		// The adapter is created on the first delivery; later deliveries only swap its playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio548321));
		} else {
			adapter.setPlaylist(playlist);
		}
	}

	private void playTrackAt(int position) {
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// The tap is ignored while the service is unbound or the position has no item.
		if (item != null && audioService != null) {
			// The index is set both on the playlist given to the service and as the TRACK_INDEX
			// extra; the retry count is reset and auto-resume is turned off before the play
			// action.
			playlist.setCurrentIndex(position);
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", position);
			startService(intent);
		}
	}

	/**
	 * True for any non-null uri other than the one whose stats last failed.
	 */
	private boolean isNewTrackInfo(String uri) {
		// Example: with lastFailedStatsUri "u1", "u1" gives false and shows empty stats, while
		// "u2" gives true and is fetched; a null uri gives false.
		return uri != null && !uri.equals(lastFailedStatsUri);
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
	 * Shows a live stream's stats in dialog 2: the song title under the item's title, the server
	 * figures as the comment. StreamStats.empty() and null mean no stats.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats stats) {
		clearPendingTrackInfo();
		// Posted so that, when this is called from dialog 3's onPrepareDialog, the dialog is
		// removed only after showDialog(3) has returned.
		handler.post(new Runnable() {

			@Override
			public final void run() {
				dismissLoadingDialog();
				String lineSeparator = System.getProperty("line.separator");
				trackTitle = item.title;
				trackComment = "";
				// Compares by identity with the shared empty instance, which means no stats.
				if (stats != null && stats != StreamStats.empty()) {
					if (stats.getSongTitle().length() > 0) {
						// Example: item title "Radio X" and song "Song" give "Radio X", a blank
						// line, then "Song".
						trackTitle += lineSeparator + lineSeparator + stats.getSongTitle();
					}
					// The comment lists, one per line, online or offline (a non-zero status means
					// online), current and unique listeners, peak, maximum and bitrate.
					trackComment = getString(stats.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners,
									stats.currentListeners, stats.uniqueListeners)
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, stats.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, stats.bitrate);
				}
				trackArtist = "";
				trackAlbum = "";
				trackGenre = "";
				trackUrl = item.uri;
				resetTrackInfoScroll();
				trackInfoShown = true;
				showDialog(2);
			}
		});
	}

	private void showSection(int headingId, int lineId, int textId, String text) {
		// A null or empty text hides the heading, the divider and the text together; any other
		// text shows all three.
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// With no playlist yet, or no item at that position, the menu gets only a generic title
		// and no entries.
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Group 6 marks this entry, and its item id carries the row position, so
			// onContextItemSelected can find the track again.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries outside group 6 go to the superclass.
		if (item.getGroupId() != 6) {
			return super.onContextItemSelected(item);
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(item.getItemId());
			if (audioItem != null) {
				gettingTrackInfo = audioItem;
				// Showing dialog 3 triggers its onPrepareDialog, which starts the loader; the
				// selection is consumed even when no item is found.
				showDialog(3);
			}
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548321_activity_title);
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
		// A non-empty array makes isParentReachable true, so the base shows the up arrow.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before the receiver is registered and kept for unregistering in onDestroy.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio548321_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row additions and removals do not change the list's own size.
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		IntentFilter filter = new IntentFilter(
				"com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.miritix.fallyipupa.Audio548321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		// Registered before any load starts, so the manager's answer cannot arrive unheard.
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		// If the manager is already loading or expanding, its broadcast delivers the list.
		if (!Audio548321_PlaylistManager.isBusyLoading(this)) {
			// A saved playlist up to one day old is accepted.
			startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
		// The volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows progress while it loads. Cancelling dialog 3
	 * cancels the loading task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			// Managed dialog 2 is created once and then prepared again on each showDialog(2), so
			// this view is reused and its text is overwritten each time.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Genre takes the year section and the url the description section.
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
			((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_url);
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Clearing the flag stops a later prepare from filling the dialog with stale
					// fields.
					trackInfoShown = false;
				}
			};
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, okListener)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShown = false;
						}
					}).create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the loader and clearing the pending item leaves no request
					// behind, and the dialog is removed rather than only dismissed.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
					}
					clearPendingTrackInfo();
					removeDialog(3);
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 3 starts the loader for the pending item: stream stats for a live stream, tags from
	 * the asset for an asset, tags from the uri otherwise. Dialog 2 shows each non-empty field.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// The view is filled only when a callback has just set the fields.
			if (trackInfoShown && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				titleText.setText(trackTitle != null && trackTitle.length() > 0
						? trackTitle : getString(R.string.track_has_no_title));
				showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
				showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
				showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackGenre);
				showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
				showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackUrl);
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				// Posted so the scroll applies after the new text has been laid out.
				scrollView.post(new Runnable() {
					@Override
					public final void run() {
						scrollView.scrollTo(0, trackInfoScrollY);
					}
				});
			}
			break;
		case 3:
			AudioItem item = gettingTrackInfo;
			if (item == null) {
				handler.post(new TrackInfoFailure(this));
			} else if (item.type.isLiveStream()) {
				// Live streams fetch server stats unless this uri's stats last failed, in which
				// case empty stats are shown at once.
				if (isNewTrackInfo(item.uri)) {
					ArtworkLoadTask streamTask = new ArtworkLoadTask(new StreamStatsListener(this, item));
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
				} else {
					showTrackInfo(item, StreamStats.empty());
				}
			} else if (item.isAsset()) {
				AssetFileDescriptor fd;
				try {
					// The asset path is the playlist folder plus the item uri, e.g. folder "audio"
					// and uri "a.mp3" give "audio/a.mp3".
					fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				} catch (IOException e) {
					handler.post(new TrackInfoFallback(this, item));
					// Leaves the switch without starting a task; the fallback shows the title and
					// the uri only.
					break;
				}
				AssetMetadataTask assetTask = new AssetMetadataTask(new TrackDetailsCallback(this, item));
				trackInfoTask = assetTask;
				assetTask.execute(fd);
			} else {
				// Any other track has its tags read from its uri.
				MetadataLoadTask metadataTask = new MetadataLoadTask(new TrackDetailsCallback(this, item));
				trackInfoTask = metadataTask;
				metadataTask.execute(item.uri);
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The service is started and bound once per visible period; a failed bind leaves the flag
		// false, so the next onStart tries again.
		if (!audioServiceBound) {
			Intent startIntent = new Intent("com.miritix.fallyipupa.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when it is not running.
			audioServiceBound = bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// Clearing the reference makes taps do nothing until the service reconnects.
			audioService = null;
		}
	}

	@Override
	protected void onDestroy() {
		// A loader still running is cancelled and the receiver removed before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearPendingTrackInfo();
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// Called by the base onCreate before the recycler view is looked up.
		setContentView(R.layout.audio_main);
	}
}
