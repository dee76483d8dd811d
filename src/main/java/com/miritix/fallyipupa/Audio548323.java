/*
 * Runs one screen of a fixed audio playlist: a RecyclerView of tracks above a control bar that
 * drives AudioService, while AudioCacheService tracks downloads. The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Audio548323_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * undoes all of it, so service fields and receivers are live only between the two. Commands reach
 * the player as intents, and player state returns through AudioServiceReceiver broadcasts. Shuffle
 * and repeat modes persist in shared preferences, and track details appear through managed dialogs
 * 2 and 3.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and data
 * listener for PlaylistAdapter, so all three roles share the fields below.
 */
public class Audio548323 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.AdapterDataListener {
	
	/**
	 * Static and shared by every instance; isParentReachable is its only use.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * Seeds all five menu switches (alarm, share action, ringtone, notification, share menu), so
	 * every one of them starts enabled.
	 */
	private static boolean defaultEnabled = true;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private int toolbarSwatch;

	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and the track index wait here
	 * while a settings screen or permission prompt is open. The value -1 in both means nothing is
	 * pending, and every deny, cancel or finished set resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * autoPlayTrack comes from the launch intent extra "AutoPlayTrack" (-1 when absent).
	 * autoPlayPending asks for track 0 instead, and both are consumed once the service and the
	 * playlist are both present.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	private Playlist playlist;
	
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * serviceBinding is set just before bindService and cleared in onStop, so a second onStart
	 * cannot bind twice while the first connection is still on its way.
	 */
	private boolean cacheBound;
	private boolean serviceBinding = false;

	private boolean alarmMenuEnabled = defaultEnabled;
	private boolean shareActionEnabled = defaultEnabled;

	private boolean timeVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * background info loads run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 until onCreate resolves it; the share actions use it for their fallback text when
	 * no track text exists.
	 */
	int appNameResId = -1;

	/**
	 * A swatch of -1 means no color was found, and the control bar keeps its own background.
	 * applyThemeColors runs in both cases, and it treats a cardColor of -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int cardColor) {
		if (swatch != -1) {
			this.toolbarSwatch = swatch;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarSwatch);
			}
		}
		this.applyThemeColors(cardColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded on return; a list built straight from resources
		// stays as it is.
		if (this.playlistExpandable) {
			AdLoader.refresh();
			
			// Any status other than EXPANDED or SAVED, such as an error or a load still running,
			// leaves the list untouched.
			PlaylistStatus plStatus = Audio548323_PlaylistManager.readStatus(this);
			if (plStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (plStatus == PlaylistStatus.SAVED) {
				// On return, an expanded list is expanded again. A saved list is reloaded only if
				// it is older than 24 hours.
				this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
	 * descriptor carrying the id, saved shuffle and repeat modes and owner class is placed in the
	 * manager's static slot before the service starts. The reply arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast, and both hide the progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.miritix.fallyipupa.Audio548323.PlaylistManager.action.EXPAND", null, 
				this.getApplicationContext(), Audio548323_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		// The same id string is used when onCreate builds the list from resources, so both paths
		// produce lists with one identity.
		builder.id = "Audio548323/playlist_990734_861315_548323";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.order = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio548323_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548323_track_files);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548323_track_titles);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548323_track_descriptions);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548323_track_types);
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548323_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager also writes the JSON file, which is why the
		// EXPANDED branch of the receiver does not call savePlaylist.
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into contentAdLayout once the delayed ad load in the
		// parent runs.
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Starts playing the selected track.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
		// bound, are dropped.
		if (trackIndex < 0) {
			return;
		}
		this.playTrackAt(trackIndex);
		getAnalyticsEvent();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * The text blocks of the track info dialog (id 2). They go into the saved instance state so a
	 * recreated activity can show the same dialog again without fetching anything.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True when the track arrays need expanding by the playlist manager; it selects the
	 * load/expand path over a plain build from resources and is saved as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	private int rotation = -1;
	/**
	 * Set true when the platform retains a non-configuration instance and reset in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * refreshItem is the menu item whose action view shows expand progress, and it is null
	 * whenever the refresh action was removed. progressPending records a start that waits for the
	 * menu, and refreshNeeded decides whether the refresh action exists at all.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;

	/**
	 * Each receiver is non-null exactly while it is registered, from onStart to onStop, and that
	 * null check is what prevents a double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set first thing in onCreate, so onStart can always register with it.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Replaced each time dialog 2 is created; onSaveInstanceState reads the scroll position from
	 * it and onPrepareDialog writes trackInfoScrollY back.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * The track whose info is being fetched. It is set when the info menu item is chosen, cleared
	 * when the load reports back or is canceled, and parcelled under "GettingTrackInfo" so a
	 * recreate restarts the load.
	 */
	AudioItem pendingItem;
	
	/**
	 * True while dialog 2 is on screen; the OK button and cancel clear it, and it steers the
	 * playlist max age in onCreate.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The running info load. The progress dialog's cancel and onDestroy cancel it, and every
	 * finished path sets it back to null.
	 */
	InfoLoadTask metadataTask;
	
	/**
	 * Volatile, so a write from any thread is seen by the UI thread at once. Its value is kept
	 * across recreates under "LastBad7Html" and is read by isNewTrackInfo.
	 */
	volatile String lastFailedStatsUri;

	/**
	 * Receives a finished info load. Task state is cleared at once on the calling thread, and the
	 * rest runs on the UI thread. There the progress dialog 3 is dropped, the title and stream
	 * text are composed, and dialog 2 is shown; onPrepareDialog then fills it from these fields.
	 * Artist, album and year are blanked, so only the title, the stream stats and the description
	 * can appear.
	 */
	void showTrackInfo(final AudioItem item, final StreamStats streamStats) {
		this.metadataTask = null;
		this.pendingItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					Audio548323.this.removeDialog(3);
							
					String shoutcastText;
					// Null or the empty() value skips the stats block, leaving the plain title and
					// no stream section.
					if ((streamStats != null) && (streamStats != StreamStats.empty())) {
						String lineSep = System.getProperty("line.separator");
						if (streamStats.getSongTitle().length() > 0) {
							// With a song title the heading gets two line breaks between the
							// parts; item title "Radio" and song "Tune" give "Radio", a blank
							// line, then "Tune".
							Audio548323.this.trackInfoTitle = item.title + lineSep + lineSep + streamStats.getSongTitle();
						} else {
							Audio548323.this.trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the four lines after it show current
						// and unique listeners, peak, maximum and bitrate, joined by the platform
						// line separator.
						shoutcastText = getString((streamStats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + lineSep + 
							getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + lineSep + 
							getString(R.string.metadata_max_listeners, streamStats.maxListeners) + lineSep + 
							getString(R.string.metadata_bitrate, streamStats.bitrate);
					} else {
						Audio548323.this.trackInfoTitle = item.title;
						shoutcastText = "";
					}
					Audio548323.this.trackInfoShoutcast = shoutcastText;
					Audio548323.this.trackInfoArtist = "";
					Audio548323.this.trackInfoAlbum = "";
					Audio548323.this.trackInfoYear = "";
					Audio548323.this.trackInfoDescription = item.description;
					Audio548323.this.trackInfoScrollY = 0;
					Audio548323.this.showingTrackInfo = true;
					Audio548323.this.showDialog(2);
					
					Audio548323.this.isNewTrackInfo(item.uri);
				}
			});
		}
	}

	void clearPendingTrackInfo() {
		this.metadataTask = null;
		this.pendingItem = null;
	}

	void dismissLoadingDialog() {
		this.removeDialog(3);
	}

	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}
    
	/**
	 * Managed dialogs: id 2 is track info and id 3 is the indeterminate progress shown while info
	 * loads. removeDialog discards the cached instance, so the next showDialog builds a new one
	 * and runs onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2:
				// A new view is inflated for every creation, and trackInfoView always points at
				// the view of the current dialog.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setCancelable(true).
						setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Audio548323.this.showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio548323.this.showingTrackInfo = false;
							}
						}).
						create();
			// Cancelling the progress dialog stops the running load and forgets the item.
			// removeDialog then makes sure a later request starts from a new dialog instead of a
			// cached one.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (Audio548323.this.metadataTask != null) {
							Audio548323.this.metadataTask.cancel(true);
							Audio548323.this.metadataTask = null;
							Audio548323.this.pendingItem = null;
							Audio548323.this.removeDialog(3);
						}
					}
				});
				return progress;
		}
		// Any other id goes to the parent.
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty or null title falls back to the track_has_no_title string
						// rather than leaving the heading blank.
						if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
							titleTextView.setText(this.trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					// Each section (artist, album, year, stream, description) has a heading, a
					// divider and a text view, all shown only when the text is non-empty and all
					// set GONE otherwise, so no empty heading remains.
					if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					
					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog is laid out; before
							// layout the ScrollView has no content height and scrollTo would have
							// no effect.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, Audio548323.this.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (dialogId == 3) {
			// Read once, so the branches below work on one item even if the field changes. With no
			// item, as after a restore that saved none, only the failure toast is posted.
			final AudioItem readyItem = this.pendingItem;
			if (readyItem != null) {
				if (readyItem.type.isLiveStream()) {
					// A live-stream URI whose last stats fetch failed is stored in `lastFailedStatsUri`.
					// A later request for that same URI skips the network fetch and shows empty stats
					// at once.
					if (this.isNewTrackInfo(readyItem.uri)) {
						this.pendingItem = readyItem;
						// Live streams take their stats through ArtworkLoadTask, with
						// TrackInfoTrackListener receiving the result.
						ArtworkLoadTask statsLoadTask = new ArtworkLoadTask(new TrackInfoTrackListener(this, readyItem));
						
						this.metadataTask = statsLoadTask;
						statsLoadTask.execute(new String[] { readyItem.uri });
					} else {
						this.showTrackInfo(readyItem, StreamStats.empty());
					}
				} else {
					// Other tracks load tag metadata with TrackInfoDialogCallback: assets through
					// a file descriptor, and every other URI as a string passed to
					// MetadataLoadTask.
					this.pendingItem = readyItem;
					final TrackInfoDialogCallback loadCallback = new TrackInfoDialogCallback(this, readyItem);
					
					if (readyItem.isAsset()) {
						AssetMetadataTask loadTask = new AssetMetadataTask(loadCallback);
						this.metadataTask = loadTask;
						
						try {
							String resName = readyItem.uri;
							String filename;
							String dirName = this.playlist != null ? this.playlist.folder : null;
							// A non-empty playlist folder becomes a prefix on the asset path. For
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3". A list
							// still loading has none, and the failed open shows the fallback.
							if ((dirName != null) && (!"".equals(dirName))) {
								filename = dirName + "/" + resName;
							} else {
								filename = resName;
							}
							// openFd throws IOException when the path does not exist in the
							// assets, and that failure is handled just below.
							AssetFileDescriptor fd = this.getAssets().openFd(filename);
							loadTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							// On failure the task state is cleared before TrackInfoRefresher is
							// posted, so a later request starts clean.
							ex.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							
							if (this.handler != null) {
								this.handler.post(new TrackInfoRefresher(this, readyItem));
							}
						}
					} else {
						MetadataLoadTask metadataTask = new MetadataLoadTask(loadCallback);
						
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[] { readyItem.uri });
					}
				}
			} else {
				if (this.handler != null) {
					// Reached when dialog 3 is shown with no pending item; TrackInfoFailureToast
					// is posted instead of starting a load.
					this.handler.post(new TrackInfoFailureToast(this));
				}
			}
		}
	}
	
	/**
	 * False for a null URI or for the URI held in lastFailedStatsUri. For example, with "stream-a"
	 * stored, a request for "stream-a" returns false, while "stream-b" returns true.
	 */
	private boolean isNewTrackInfo(String uri) {
		return (uri != null) && (!uri.equals(this.lastFailedStatsUri));
	}
	
	/**
	 * Runs when AudioService binds. The UI is refreshed first, then the two playlists are
	 * reconciled. A service holding nothing receives ours; a service holding the same list lends
	 * us its instance, so its current index and state show in the adapter. A service playing
	 * another list is left alone. Pending autoplay runs last, because it needs both the service
	 * and the playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceRef; a null result leaves audioService
			// null, and the checks below skip the work that needs it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlinking();
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else {
					// Adopting the service's instance keeps one shared object, so later index and
					// order changes made here and in the service are seen by both.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A specific track takes priority over the play-first request, and both flags are
				// cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
	
			updateModeIndicators();
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};
	
	/**
	 * Runs when the cache service binds. The shared cache file is loaded, then this screen's own
	 * file is selected, and then CacheSyncTask checks the records against the files on disk.
	 * onStop cancels that task if it is still running.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.loadCache("audio_cache.dat");
			
			cacheService.selectFile("Audio548323_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio548323.this;
			cacheTask.execute();
		}
	
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheConnector = null;
		}
	};
	
	@Override
	protected void onPause() {
		// Saving on every pause means the list position and track state are written even if the
		// process is killed later.
		super.onPause();
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are exactly the ones onCreate reads back. The dialog scroll offset is
	 * read from the live view first, so a rotation keeps the reader's place in a long description.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastFailedStatsUri);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Handles playback broadcasts from AudioService, ignoring them all unless the bound service is
	 * playing this screen's playlist, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.miritix.fallyipupa.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.miritix.fallyipupa.extra.STATE");
				intent.getIntExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant; Enum.valueOf throws on a null
				// or unknown name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's text and the pause button and rewinds the
					// display to 0:00. Stopped restores the play button and blanks the title
					// unless it already shows no_track. Playing refreshes the whole player UI, and
					// Paused starts the time label blinking.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTitleText(""); 
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
	
				// Every state change redraws all rows, so the row of the current track shows its
				// new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.fallyipupa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position shares its unit with the seek bar maximum, which comes from
					// getDuration, and TimeFormatter turns it into the time label.
					int position = intent.getIntExtra("com.miritix.fallyipupa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.miritix.fallyipupa.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. For a stopped player the text is blanked instead,
				// unless the title already reads no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = ""; 
							}
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("com.miritix.fallyipupa.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results need no handling here.
		}
	}
	
	/**
	 * Handles replies from the playlist manager service. LOADED and EXPANDED install the new list
	 * with the saved modes, NOT_LOADED falls back to expanding, and among the error statuses only
	 * ERROR_EXPANDING affects the screen, by ending the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because afterwards the comparison would be
				// made against the new list. A service holding no playlist also counts as being on
				// this list.
				boolean serviceOnThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio548323_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved shuffle and repeat modes override whatever modes the loaded file
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// The merged list is written back at once, so the file matches the modes just
					// applied.
					savePlaylist();
					if (serviceOnThisList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updatePlayerUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is built again from resources.
				expandPlaylist();
			} else if ("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceOnThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio548323_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (serviceOnThisList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Progress is hidden even when no playlist came back, so the refresh spinner
				// cannot stay on.
				hideRefreshProgress();
			} else if ("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// A service playing a different list (not isSamePlaylist) gets nothing. Otherwise, unless
		// the service holds the instance this screen already shows, the loaded list's current
		// index is repaired to point at the track the service is really playing.
		if ((this.audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equalsPlaylist(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it still points at its current
					// item; otherwise the item is searched in the loaded list, first as an item
					// and then by URI. For example, if the service plays track T at its index 3
					// and the loaded list has T at 5, index 5 is selected.
					if ((currentTrackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
						AudioItem serviceTrack = this.audioService.getCurrentItem();
						if (serviceTrack != null) {
							currentTrackIndex = loadedPlaylist.indexOf(serviceTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index that is not found (-1) is not applied, and the loaded list keeps
					// its own current index.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				loadedPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.retryCount = 0;
		}
	}

	/**
	 * Builds the adapter on first use and afterwards only swaps its playlist. The list scroll
	 * saved in onPause is restored, and then any pending autoplay runs.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
					new PlaylistAdapter(this, this, 
							this, 
							this.playlist,
							R.layout.audio_list_row_audio548323));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		// getPreferences is private to this activity, separate from the named file that getPrefs
		// uses for the modes.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int savedIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(savedIndex);
			}
		}
		if ((this.playlist != null) && (this.audioService != null)) {
			if (this.autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay never interrupts playback: it starts only when the player is stopped,
				// or paused on another list. The track request is consumed even when nothing
				// plays.
				if (audioService.isStopped() || (audioService.isPaused() && (! sameList))) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (! sameList))) {
					this.playTrackAt(0);
				}
			} else {
				// With nothing pending there is nothing to clear. When the playlist or service is
				// still missing, both flags stay set for onServiceConnected.
				return;
			}
			this.autoPlayPending = false;
		}
	}

	/**
	 * The modes live in this named file, which is distinct from the per-activity preferences
	 * holding the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.miritix.fallyipupa.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Whenever preferences exist the OFF default makes restoredMode non-null, so the fallback
	 * chain below runs only without preferences. A stored name that matches no RepeatMode makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode restoredMode = null;
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			restoredMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (restoredMode == null) {
			if (this.playlist != null) {
				restoredMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				restoredMode = this.audioService.getRepeatMode();
			} else {
				restoredMode = Playlist.RepeatMode.OFF;
			}
		}
		return restoredMode;
	}
	
	/**
	 * Same scheme as the repeat mode: SEQUENTIAL is the default, and the playlist, the service or
	 * SEQUENTIAL serve as fallbacks only when there are no preferences.
	 */
	private Playlist.PlaylistOrder getSavedShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.PlaylistOrder restoredMode = null;
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name());
			restoredMode = Playlist.PlaylistOrder.valueOf(mode);
		}
		if (restoredMode == null) {
			if (this.playlist != null) {
				restoredMode = this.playlist.order;
			} else if (this.audioService != null) {
				restoredMode = this.audioService.getShuffleMode();
			} else {
				restoredMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return restoredMode;
	}
	
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty or unlaid list,
			// becomes row 0. commit writes synchronously, so the values are on disk before the
			// activity pauses.
			int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Needs a bound service and a loaded list that isSamePlaylist reports as the service's; many
	 * UI paths depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((this.audioService != null) && 
				(this.playlist != null) && 
				(this.playlist.isSamePlaylist(this.audioService.getPlaylist())));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
	
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				int checkedItemId = (this.getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				int checkedItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedItemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		// When the share action is enabled it is pinned to the toolbar with its icon; otherwise it
		// is removed from the menu.
		if (this.shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action exists only for expandable lists. If expansion began before the menu
		// existed, its progress is started here, now that the item can be found.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		} else {		
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Playlist.PlaylistOrder mode = null;
		Playlist.RepeatMode repeatMode = null;
		boolean menuHandled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				String noCurrentTrack = this.getString(R.string.no_current_track);
				Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
				menuHandled = true;
			}
			break;
			case R.id.share:
				// Share text comes from the service when it is prepared: the now-playing text plus
				// the URI of a remote track. Otherwise it comes from the playlist's current item,
				// and as a last resort from the app name inside the listening_to string.
				String listeningText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && (nowPlayingText.length() > 0) &&
							(!nowPlayingText.equals(getString(R.string.no_track)))) {
						listeningText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && currentTrack.isRemote()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentTrack.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentTrack = playlist.getCurrentItem();
					listeningText = getNowPlayingText(currentTrack);
				}
		
				if (listeningText.length() == 0) {
					String appText = AppDisplayInfo.getName(this, this.appNameResId);
					listeningText = getString(R.string.listening_to, appText);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				this.startActivity(shareIntent);
				menuHandled = true;
				break;
	
			case R.id.refresh: {
				// The list position is saved before expanding, so the refreshed adapter scrolls
				// back to the same place.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				menuHandled = true;
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(stopIntent);
				}
				menuHandled = true;
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.PlaylistOrder.SHUFFLE;
				this.setShuffleMode(mode, null);
				
				menuHandled = false;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.PlaylistOrder.SEQUENTIAL;
				this.setShuffleMode(mode, null);
				
				menuHandled = false;
				break;
	
			case R.id.repeat_mode_single:
				// Repeat choices are taken only when a playlist exists; otherwise the item goes on
				// to the parent handler.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					menuHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					menuHandled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					menuHandled = true;
				}
				break;
		}
		if (!menuHandled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
		if ((this.playlist != null) && this.playlist.isValidIndex(contextIndex)) {
			AudioItem selectedItem = this.playlist.getItem(contextIndex);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, contextIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, contextIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, contextIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, contextIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, contextIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedItemIndex = item.getItemId();
		// An item id of -1 carries no track index, so the item goes to the parent.
		if (selectedItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Setting any sound needs write-settings access first, and storage access after it.
			// Without write-settings access the request is remembered and the user is sent to the
			// settings screen, and onActivityResult resumes from there.
			case 1: // set ringtone
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermissionThenSet(1, selectedItemIndex);
					} else {
						this.requestSettingsPermission(1, selectedItemIndex);
					}
				}
				return true;
			case 2: // set notification sound
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermissionThenSet(2, selectedItemIndex);
					} else {
						this.requestSettingsPermission(2, selectedItemIndex);
					}
				}
				return true;
			case 3: // set alarm sound
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermissionThenSet(3, selectedItemIndex);
					} else {
						this.requestSettingsPermission(3, selectedItemIndex);
					}
				}
				return true;
			case 4: // share
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
						if (selectedItem != null) {
							String listeningText = getNowPlayingText(selectedItem);
							if (listeningText.length() == 0) {
								String appText = AppDisplayInfo.getName(this, this.appNameResId);
								listeningText = getString(R.string.listening_to, appText);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				return true;
			case 6: // track info
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Only pendingItem is set here; showDialog(3) makes onPrepareDialog start
						// the right load for it.
						this.pendingItem = selectedItem;
						this.showDialog(3);
					}
				}
				return true;
			case 11: // play and download
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from IdGenerator, because
						// PendingIntents with equal intents and the same code are reused and would
						// keep old extras.
						int intentId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String itemTitle = selectedItem.title;
						Intent playItemIntent = new Intent(
								"com.miritix.fallyipupa.audio.action.PLAY",
								null, 
								this, 
								AudioService.class);
						
						playItemIntent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", selectedItemIndex);
						playItemIntent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playItemIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playItemIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_MANAGER_PREFIX", Audio548323_PlaylistManager.getPrefix());
						if ((itemTitle != null) && (!itemTitle.isEmpty())) {
							playItemIntent.putExtra("com.miritix.fallyipupa.extra.TITLE", itemTitle);
						}
						
						Intent loadIntent = Audio548323_PlaylistManager.createLoadIntent(this, "Audio548323_playlist.json");
						// A second pending intent, for loading the saved playlist file, rides
						// along in the play intent as an extra.
						playItemIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						
						PendingIntent playbackIntent = PendingIntent.getService(this, intentId, playItemIntent, 0);
						if (playbackIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						
						// With the cache service bound the download starts directly with the play
						// intent attached. Otherwise a DOWNLOAD intent asks the service to start
						// and autoplay.
						if (this.cacheService != null) {
							this.cacheService.startDownload(selectedItem.uri, false, true, playbackIntent);
						} else {
							Intent intent = new Intent("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", true);
							intent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT", playbackIntent);
							this.startService(intent);
						}
						getAnalyticsEvent();
						this.getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12: // download
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
					if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selectedItem.uri);
						} else {
							Intent intent = new Intent("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				return true;
			case 13: // cancel download
				// Cancelling needs the bound cache service; without it the choice does nothing.
				if ((this.playlist != null) && (this.cacheService != null)) {
					AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						this.cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			case 14: // play
			// Groups 14 and 15 both play the chosen track.
			case 15:
				this.playTrackAt(selectedItemIndex);
				getAnalyticsEvent();
				this.getActivityTitleForAnalytics();
				return true;
			case 16: // pause
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing; for any other row the choice does nothing.
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				return true;
			case 17: // stop
				if ((this.audioService != null) && (this.playlist != null)
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoResume(false);
					Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(serviceIntent);
				}
				return true;
			case 18: { // restart from the beginning
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean changed = false;
					// The current track is rewound in the player and its stored progress set to 0.
					// For any other track only the stored progress is reset, which needs the cache
					// service. The rows are redrawn only when something changed.
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedItemIndex)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(selectedItemIndex), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(selectedItemIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: // delete download
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(selectedItemIndex);
					if (selectedItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(selectedItem.uri);
						} else {
							// Without a bound cache service the deletion is sent as a DELETE
							// intent, which starts the service.
							Intent intent = new Intent("com.miritix.fallyipupa.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selectedItem.uri);
							this.startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, so a change made elsewhere applies when the screen returns.
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses the START action with player type 0; playbackConnection then fills
		// audioService. Until it does, updatePlayerUi at the end shows the idle state.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent(
					"com.miritix.fallyipupa.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			this.bindService(new Intent("com.miritix.fallyipupa.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// LocalBroadcastManager delivers only within this process. The filters list every action
		// the receivers compare against.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.fallyipupa.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.fallyipupa.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.fallyipupa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.fallyipupa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.fallyipupa.Audio548323.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Shows the idle state until the service connection arrives.
		this.updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop, unless the manager is already saving or expanding,
		// so the two writes do not overlap.
		if (this.playlistExpandable && (!Audio548323_PlaylistManager.isSavingOrExpanding(this))) {
			this.savePlaylist();
		}
		
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		if (this.serviceBound) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// The cached views are dropped, so the setters look them up again after a restart.
		// progressUpdater also stops rescheduling once seekBar is null.
		this.titleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// The info load is canceled and the service reference dropped before the parent tears the
		// activity down.
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. Access is checked
		// again on return: if it was granted the storage step follows, and if not the pending
		// request is forgotten.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if ((this.pendingPermissionCode != -1) && (this.pendingTrackIndex != -1)) {
					this.ensureStoragePermissionThenSet(this.pendingPermissionCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Defers to the shared helper with the "material" style name.
		return themeHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The starting values are replaced by applyThemeColors in onCreate and again when a toolbar
	 * swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A cardColor of -1 takes the primary text color of the toolbar theme, keeping the old value
	 * if the theme attribute does not resolve (0). The accent is derived from the same theme with
	 * the primary color passed in. The primary tints the buttons and text; the accent tints the
	 * shuffle and repeat indicators in their off look.
	 */
	private void applyThemeColors(int cardColor) {
		if (cardColor == -1) {
			int themeAttrId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				this.primaryColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, themeAttrId));
			}
		} else {
			this.primaryColor = cardColor;
		}
		this.accentColor = this.primaryColor;
		
		int themeAttrId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			this.accentColor = ThemeAttributes.getSecondaryTextColor(
					ThemeAttributes.getThemedContext(this, themeAttrId),
					this.primaryColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView trackTitleTextView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.primaryColor);
		}
		TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
		}
	
		ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	
		ImageView nextButton = (ImageView) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	
		ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	
		TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before onStart, which registers receivers with it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Audio548323_activity_title);
		
		ViewStub musicControlsViewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControlsViewStub != null) {
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id set in its own layout.
			musicControlsViewStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsViewStub.inflate();
			if (musicControlsView == null) {
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
			
		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		
		this.recyclerView.setLayoutManager(this.layoutManager);
		
		if (this.appNameResId == -1) {
			this.appNameResId = AppDisplayInfo.getNameResId(this);
		}

		boolean restoringTrackInfo;
	
		// restoringTrackInfo is true when dialog 2 was showing or a load was pending, since either
		// one needs the playlist reload to follow the zero max age.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			
			this.lastFailedStatsUri = savedInstanceState.getString("LastBad7Html");
			
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The last title text is put back so the bar does not flash no_track while the service
			// connects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTitleText(this.statusText);
			}
			
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 means no autoplay request; onServiceConnected or refreshPlaylistAdapter use any
			// other value.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.autoPlayPending = false;
		
		// When the manager is idle, an expandable list is loaded from its saved file and any other
		// list is built here from resources. When the manager is busy, as after a recreate during
		// a load, its broadcast will deliver the list, and only the flags and the progress are set
		// up.
		if (!Audio548323_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio548323_track_types,
					R.array.Audio548323_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				
				// A maxAge of 0 is passed when track info is on screen or being restored, so the
				// same rule of reuse does not apply across a recreate that is restoring a dialog.
				long maxAgeMillis = (!this.showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				
				this.loadPlaylistIfStale(maxAgeMillis);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio548323/playlist_990734_861315_548323";
				Playlist.Builder resourceBuilder = builder.fromResources(this,
						R.array.Audio548323_track_files,
						R.array.Audio548323_track_titles,
						R.array.Audio548323_track_descriptions,
						R.array.Audio548323_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.order = this.getSavedShuffleMode();
				resourceBuilder.repeatMode = this.getSavedRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				this.refreshPlaylistAdapter();
			}
		} else {
			// On a fresh start nothing was restored, so the expandable flag has to be computed
			// here.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio548323_track_types,
						R.array.Audio548323_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio548323_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		
		// The hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(
			this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// Colors are applied once with -1, the theme default, before any toolbar swatch is known.
		this.applyThemeColors(-1);
	}
	
	/**
	 * `progressPending` ends up true only when the refresh item does not exist yet.
	 * onCreateOptionsMenu then starts the progress, and the flag survives a recreate under
	 * "StartProgressWhenActionReady".
	 */
	private void showRefreshProgress() {
		boolean deferProgress;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			deferProgress = false;
		} else {
			// No action item yet; start the progress once the menu is created.
			deferProgress = true;
		}
		this.progressPending = deferProgress;
	}
	
	private void hideRefreshProgress() {
		// progressPending is cleared even when no refresh item exists, so a later menu creation
		// does not start progress again.
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressPending = false;
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent playIntent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					playIntent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
					this.startService(playIntent);
					getAnalyticsEvent();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, 
							this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, 
							this, this.audioService.getClass());
					this.startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					Intent prevPlay = new Intent(audioService.getPreviousAction(), null, 
							this, audioService.getClass());
					this.startService(prevPlay);
					return;
				} else if (this.playlist != null) {
					this.playlist.moveToPrevious();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
				
			} else if (viewId == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					Intent nextPlay = new Intent(audioService.getNextAction(), null, 
							this, audioService.getClass());
					this.startService(nextPlay);
					return;
				} else if (this.playlist != null) {
					this.playlist.moveToNext(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
				
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle flips between SEQUENTIAL and SHUFFLE, based on the saved mode rather
				// than the list field.
				Playlist.PlaylistOrder shuffleMode = this.getSavedShuffleMode();
				String message;
				if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
					shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
					message = this.getString( R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
					message = this.getString( R.string.audio_shuffle_is_off);
				}
				this.setShuffleMode(shuffleMode, message);
				return;
				
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
				// each new mode.
				Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				return;
			}
		}
	}
    
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below Android M write-settings access is granted at install time, so the check always
		// passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a reported
		// PHONE_TYPE_NONE hides the ringtone entry.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The request is remembered before the prompt, because the answer comes back in
	 * onActivityResult after the user leaves for the system settings page for this package.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						Audio548323.this.pendingPermissionCode = -1;
						Audio548323.this.pendingTrackIndex = -1;
					}
					break;

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.miritix.fallyipupa"));
						Audio548323.this.startActivityForResult(intent, 50);
					}
					break;

					default: {
						Audio548323.this.pendingPermissionCode = -1;
						Audio548323.this.pendingTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audio548323.this.pendingPermissionCode = -1;
				Audio548323.this.pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; cancel
		// has its own listener that clears the pending request.
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, okListener).
				setNegativeButton(android.R.string.cancel, okListener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// The request code is the menu group (1 ringtone, 2 notification, 3 alarm). The kept
			// track index and code are cleared in every case.
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.startSetRingtone(
							this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.startSetRingtone(
							this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.startSetRingtone(
							this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * With storage access already granted, the group code is mapped to a RingtoneManager type and
	 * the set starts at once. Otherwise the request is kept, and the permission answer goes to
	 * onRequestPermissionsResult with the group as its request code.
	 */
	private void ensureStoragePermissionThenSet(final int requestCode, final int trackIndex) {
		this.pendingPermissionCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// When the platform asks for a rationale, the explanation dialog comes first, and only
			// its OK button launches the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								Audio548323.this.pendingPermissionCode = -1;
								Audio548323.this.pendingTrackIndex = -1;
							}
							break;

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio548323.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										Audio548323.this.pendingPermissionCode);
							}
							break;

							default: {
								Audio548323.this.pendingPermissionCode = -1;
								Audio548323.this.pendingTrackIndex = -1;
							}
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio548323.this.pendingPermissionCode = -1;
						Audio548323.this.pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
					requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	
	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts the
	 * service; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.fallyipupa.Audio548323.PlaylistManager.action.SAVE", null, 
				this, 
				Audio548323_PlaylistManager.class);
		
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548323_playlist.json");
		Audio548323_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads the
	 * receiver to expand the list.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.miritix.fallyipupa.Audio548323.PlaylistManager.action.LOAD", null, 
				this, 
				Audio548323_PlaylistManager.class);
		
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548323_playlist.json");
		intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		this.startService(intent);
	}
	
	/**
	 * One Toast object is reused, so quick taps replace the text on screen instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					nameId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					nameId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}
	
	/**
	 * External storage must be mounted. Live streams are refused, and a ringtone is refused on
	 * devices without phone service.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		// The check reads Environment.getExternalStorageState; any state other than MEDIA_MOUNTED
		// produces the no-storage toast naming the sound type.
		boolean isReady = android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isReady) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					selectedItem = this.playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (selectedItem.type.isLiveStream()) {
							String typeName = this.getSoundTypeName(type);
							String error = this.getString(R.string.unable_to_set_live_stream, typeName);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							return;
						} else if (!this.hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
							String error = this.getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
							return;
						}
						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, which does the copy and the setting.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = this.getSoundTypeName(type);
			String error = this.getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on a background thread to reconcile the cache service's records for each track with the
	 * files on disk, returning whether anything changed. activity must be set before execute. With
	 * the player bound it also restarts queued downloads and syncs the playing, streaming and
	 * paused statuses. onPostExecute redraws the list only for a change and only if the task was
	 * not canceled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio548323 activity;
		
		@Override
		protected final void onCancelled() {
		}
	
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
				// When storage is unavailable, every file counts as missing. Every downloaded
				// record is then marked not downloaded.
				boolean storageAvailable = NetworkChecker.isStorageAvailable();
				boolean networkAvailable = NetworkChecker.isNetworkAvailable();
				if (this.activity.audioService != null) {
					
					// trackIsCurrent counts only together with playlistIsCurrent, so a track on
					// another list is never treated as playing.
					boolean playlistIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentTrack = playlistIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = this.activity.playlist.size();
					for (int i = 0; i < numTracks; i++) {
						// Checked once per track, so onStop's cancel stops the scan at the next
						// row.
						if (this.isCancelled()) {
							break;	
						}
						AudioItem track = this.activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						boolean trackIsCurrent = track.isSameTrack(currentTrack);
						if (this.activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
							// A record marked cached must still have its file, or it is unmarked.
							// A record that says DOWNLOADED but is not cached is settled either
							// way: marked cached when the file exists and reset to NONE when it
							// does not. For example, a DOWNLOADED record whose file was deleted
							// becomes NONE and sets changed.
							if (cacheItem.cached) {
								boolean downloadExists = false;
								if (storageAvailable) {
									if ((this.activity.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										String cacheFilename = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
										File cacheFile = new File(cacheFilename);
										downloadExists = cacheFile.exists();
									}
								}
								if (!downloadExists) {
									this.activity.cacheService.setInCache(uri, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean downloadExists = false;
								if (storageAvailable) {
									if ((this.activity.cacheService != null) &&
											(cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0)) {
										String cacheFilename = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
										File cacheFile = new File(cacheFilename);
										downloadExists = cacheFile.exists();
									}
								}
								if (downloadExists) {
									this.activity.cacheService.setInCache(uri, true);
								} else {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheStatus cacheStatus = cacheItem.status;
							// Queued downloads restart only with a network and only for
							// downloadable, non-live tracks. A PLAYING or STREAMING status left on
							// a track that is no longer current becomes STOPPED.
							if (networkAvailable && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
								if (track.isDownloadable() && (! track.type.isLiveStream())) {
									this.activity.cacheService.download(track.uri);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
								if (!(playlistIsCurrent && trackIsCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						
						// The current track's status follows the player. Playing maps to STREAMING
						// or PLAYING and paused to PAUSED, while any other player state leaves the
						// status unchanged.
						if (playlistIsCurrent && trackIsCurrent) {
							CacheItem.CacheStatus cacheStatus;
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									cacheStatus = CacheItem.CacheStatus.STREAMING;
								} else {
									cacheStatus = CacheItem.CacheStatus.PLAYING;
								}
								this.activity.cacheService.setStatus(uri, cacheStatus);
								changed = true;
							} else if (this.activity.audioService.isPaused()) {
								cacheStatus = CacheItem.CacheStatus.PAUSED;
								
								this.activity.cacheService.setStatus(uri, cacheStatus);
								changed = true;
							}
						}
					}
				} else {
					
					// Without a bound player only the file checks run, and tracks that were never
					// downloaded are skipped.
					int numTracks = this.activity.playlist.size();
					for (int i = 0; i < numTracks; i++) {
						if (this.isCancelled()) {
							break;	
						}
						AudioItem track = this.activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String uri = track.uri;
						if (!this.activity.cacheService.isDownloaded(uri)) {
							continue;
						}
						CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
						if (cacheItem.cached) {
							boolean downloadExists = false;
							if (storageAvailable) {
								if ((this.activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
									File cacheFile = new File(cacheFilename);
									downloadExists = cacheFile.exists();
								}
							}
							if (!downloadExists) {
								this.activity.cacheService.setInCache(uri, false);
								changed = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							boolean downloadExists = false;
							if (storageAvailable) {
								if ((this.activity.cacheService != null) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0)) {
									String cacheFilename = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
									File cacheFile = new File(cacheFilename);
									downloadExists = cacheFile.exists();
								}
							}
							if (downloadExists) {
								this.activity.cacheService.setInCache(uri, true);
							} else {
								this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
							}
							changed = true;
						}
					}
				}
			} else if (this.activity.playlist != null) {
			}
	
			return new Boolean(changed);
		}
	
		@Override
		protected final void onPostExecute(Object resultParam) {
			Boolean result = (Boolean) resultParam;
			// Both the cancel check and the changed flag guard the redraw, so a canceled scan
			// never touches the views.
			if ((!this.isCancelled()) && (result)) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean playerActive) {
		// Exactly one of the two buttons is visible: pause only while the player is active on this
		// playlist, and play in every other case.
		boolean active = playerActive && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (active) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (active) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void stopBlinking() {
		// The label is forced visible after stopping, because the blinker may have left it
		// invisible.
		if (this.blinker != null) {
			if (this.currentTimeView != null) {
				this.blinker.stop();
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlinking() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	private void updateModeIndicators() {
		// The indicators follow the saved preferences, not the playlist's own fields.
		this.updateShuffleIndicator(this.getSavedShuffleMode());
		this.updateRepeatIndicator(this.getSavedRepeatMode());
	}
	
	/**
	 * Refreshes the seek bar and time label, then reschedules itself every 1000 ms while the
	 * service is playing. It stops once playback stops or seekBar is cleared. A position of -1 is
	 * shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int millisec = audioService.getCurrentPosition();
					if (millisec != -1) {
						seekBar.setProgress(millisec);
						setCurrentTimeText(TimeFormatter.format(millisec));
					} else {
						seekBar.setProgress(millisec);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Each run toggles the current-time label between visible and invisible, so a paused player
	 * shows a blinking time. stopBlinking stops the blinker and leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});
	
	private AudioService audioService;

	private boolean serviceBound = false;
	
	private SeekBar seekBar;
	
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The last title text set, kept even when the view is missing and saved as "StatusText". Other
	 * methods compare it with no_track to decide whether the service's text may overwrite it.
	 */
	private String statusText;

	private AudioCacheService cacheService;
	private AudioCacheListener cacheConnector;
    
	private CacheSyncTask cacheTask;
    
	private boolean ringtoneMenuEnabled = defaultEnabled;
	private boolean notificationMenuEnabled = defaultEnabled;
	private boolean shareMenuEnabled = defaultEnabled;
    
	/**
	 * Returns the lowercased prefix plus a suffix; "Audio" gives "audio_event".
	 */
	private static String getAnalyticsEvent() {
		String prefix = "Audio";
		return prefix.toLowerCase() + "_event";
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio548323_activity_title);
	}

	private void setTitleText(String text) {
		// The text is recorded before the view lookup, so it is saved even when the title view
		// does not exist yet.
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * With no service, or a service on another list, everything resets to the idle state and the
	 * rows are redrawn. Otherwise the bar takes its maximum, position and times from a prepared
	 * player, and the title is replaced only while it is unset or still no_track. The seek
	 * listener is installed again on each call.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((this.audioService == null) || (!this.isPlayingThisPlaylist())) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				this.setTitleText(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			this.seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				this.seekBar.setMax(this.audioService.getDuration());
				
				if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
					this.setTitleText(this.audioService.getNowPlayingText());
				}
				int millisec = this.audioService.getCurrentPosition();
				if (millisec != -1) {
					this.seekBar.setProgress(millisec);
					this.setCurrentTimeText(TimeFormatter.format(millisec));
				} else {
					this.seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				int totalMillisec = this.audioService.getDuration();
				if (totalMillisec != -1) {
					this.setTotalTimeText(TimeFormatter.format(totalMillisec));
				} else {
					this.setTotalTimeText("0:00");
				}
				// The periodic updater starts only while playing; progressUpdater stops itself
				// when playback ends.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Only a drag by the user seeks, and the player moves only when it plays this
					// list. The label still shows the dragged time in either case.
					if (fromTouch && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	private void playTrackAt(int index) {
		if (this.playlist != null) {
			// The cursor moves even when nothing can play, so the selection shows in the list.
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, and both it and a bound service are needed to send the
		// play intent.
		AudioItem item = adapter == null ? null : adapter.getItem(index);
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setAutoResume(false);
			Intent startIntent = new Intent(
					this.audioService.getPlayAction(), null, 
					this, this.audioService.getClass());
			startIntent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", index);
			this.startService(startIntent);
			// The title view is looked up again on the next update.
			this.titleView = null;
			// If the service is not bound, the play intent is bound as well, and the connection
			// callback refreshes the UI once it arrives.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlayerUi();
			}
		}
	}
	
	/**
	 * Builds the listening_to sentence for a track: the title, then the album, artist and year
	 * that exist in parentheses, then the URI for remote tracks. For example, title "Song" with
	 * album "A" and year "1999" gives "Song (A, 1999)". An untitled track shows its URI, and a
	 * null item still returns the wrapper around empty text.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String nowPlayingTitle = item.title;
			if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingTitle += " (";
					if (hasAlbum) {
						nowPlayingTitle += album;
						if (hasArtist) {
							nowPlayingTitle += ", " + artist;
						}
						if (hasYear) {
							nowPlayingTitle += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingTitle += artist;
						if (hasYear) {
							nowPlayingTitle += ", " + year;
						}
					} else if (hasYear){
						nowPlayingTitle += year;
					}
					nowPlayingTitle += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingTitle.length() > 0) {
						nowPlayingTitle += " ";
					}
					nowPlayingTitle += item.uri;
				}
				nowPlayingText = nowPlayingTitle;
			} else {
				String assetUri = item.uri;
				if ((assetUri != null) && assetUri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlayingText);
	}
	
	private void setShuffleMode(final Playlist.PlaylistOrder mode, final String toastMsg) {
		if (this.playlist != null) {
			// A new order on this screen's list is reshuffled here.
			this.playlist.order = mode;
			if (mode == Playlist.PlaylistOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playbackPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (playbackPlaylist != null) {
			playbackPlaylist.order = mode;
			// The service's list gets the same mode, but it is shuffled again only if its order
			// differs from this list. When both share one instance, as after onServiceConnected,
			// the shuffle just done is not repeated.
			if ((mode == Playlist.PlaylistOrder.SHUFFLE)
					&& ((this.playlist != null) ? (! playbackPlaylist.hasSameOrder(this.playlist)) : true)) {
				playbackPlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			this.showToast(toastMsg);
		}
	}
	
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current icon and only takes the primary tint. Every other mode
			// restores the shuffle icon and the accent tint.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg) {
		// The mode goes to the service, the list, the indicator and the saved preferences in that
		// order; the toast appears only for a non-empty message.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			this.showToast(toastMsg);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon, and both
			// of these use the primary tint, while OFF shows the plain icon with the accent tint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
}
