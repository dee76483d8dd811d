/*
 * Runs a playlist screen for one set of bundled or downloaded audio tracks. Playback goes through
 * a bound AudioService, and per-track download state through a bound AudioCacheService. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load or expand it; that answer comes back as a local broadcast to PlaylistManagerReceiver, which
 * installs the list and hands it to the playback service. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them, while playback
 * broadcasts drive the seek bar, time labels, title and play/pause buttons. Shuffle and repeat
 * modes are kept in shared preferences and read back on each query, and per-track context menu
 * groups route to set-as-sound with its permission steps, sharing, a track info dialog filled by
 * async loaders, and cache actions.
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

// Audio playlist screen with playback controls and per-track context actions
public class Audio548307 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.AdapterDataListener {

    private static boolean adsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    /**
     * Activity-result code for the system write-settings screen, kept apart from the permission
     * codes 1 to 3 so onActivityResult cannot mistake one for another.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Codes 1, 2 and 3 each do two jobs: they are the request codes passed to requestPermissions,
     * and both requestAndSetSound and onRequestPermissionsResult map them to the ringtone,
     * notification and alarm sound types. A new sound type needs a case in both switches.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog shown while track details load; onPrepareDialog for this id is what starts
     * the loading task, so showDialog with it must come after pendingItem is set.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once and both
     * share fallbacks pass it to AppDisplayInfo.getName.
     */
    int appNameResId = -1;
    /**
     * Set-as-sound request waiting on a permission dialog or the write-settings screen, kept in
     * fields because the answer arrives in a later callback. -1 means nothing is pending; each
     * path that ends the request, granted or refused, sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether the title still needs
     * a real value.
     */
    private String statusText;
    /**
     * Set when the playback connection delivers the service and cleared in onDestroy;
     * onServiceDisconnected only clears the bound flag, so this can still point at the last
     * instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return in onStart and again on connection; onStop unbinds only while
     * it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is started on every cache-service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated once per created info dialog; onPrepareDialog and onSaveInstanceState read its
     * child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text: captured in onSaveInstanceState, restored in
     * onCreate, reapplied by onPrepareDialog and reset to 0 for each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows. fillTrackInfo computes them, instance
     * state carries them across recreation, and onPrepareDialog hides every section whose string
     * is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Non-null means a load is in flight; it is saved as a
     * parcelable, and on restore it makes onCreate treat the screen as still loading track info.
     */
    AudioItem pendingItem;
    /**
     * Running loader for pendingItem, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    InfoLoadTask pendingTask;
    /**
     * Uri that isNewTrackInfo compares against before stream stats are fetched for a live stream.
     * Being volatile, a value written on another thread is seen by the main thread. Saved and
     * restored with instance state.
     */
    volatile String lastFailedStatsUri;
    /**
     * True when the track arrays must be expanded by the playlist manager rather than read
     * directly; it enables manager reloads in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the playback service are ready; consumed
     * by updateAdapter or by the playback connection, whichever finds both present.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view stands in for refresh progress; null before the menu exists or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed so onCreateOptionsMenu can replay
     * it; saved in instance state.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the menu keeps its refresh item at all; onCreate sets it only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled; while true,
     * onCreate loads the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The screen's view of the tracks. When the service already holds a list for which
     * isSamePlaylist is true, this field is switched to the service's instance so both share one
     * current index and player state.
     */
    private Playlist playlist;
    private AudioCacheListener serviceTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode icons; the starting value is replaced when
     * applyThemeColors runs from onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyThemeColors sets it from the
     * toolbar theme's secondary text color, falling back to activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * playbackServiceBound is true only while connected; playbackBindingStarted is set as soon as
     * bindService is called, so onStart and playTrack do not bind again while a connection is
     * pending. onStop clears both after unbinding.
     */
    private boolean playbackServiceBound = false;
    private boolean playbackBindingStarted = false;
    /**
     * Each flag gates both adding its context menu entry and acting on that entry when it is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the time-label blink: each blink step shows the label when true, hides it when
     * false, then flips the flag.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * showTrackInfo relies on this to touch dialogs from loader callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by updateAdapter or the playback connection and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the playback service binds. It takes the service from the binder and refreshes the
     * UI, then reconciles playlists. If the service holds a non-empty list that isSamePlaylist
     * matches, the screen adopts the service's instance. If the service holds nothing, it receives
     * the screen's list. A different non-empty list is left playing untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // get() may yield null, which is why the checks below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playbackServiceBound = true;
            updatePlayerUi();
            // A paused track of this list makes the time label blink at once, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance keeps current index, order and player
                        // state in one object, and the adapter is switched to it so row
                        // highlighting follows playback.
                        playlist = servicePlaylist;
                        // Retry count reset and auto-resume disabled whenever the service gets or
                        // confirms a list, the same pair playTrack sets before starting a track.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // The intent's explicit track wins over the pending start of track 0. Both are
                // cleared here so a later updateAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are read from preferences, so they are right even when no playlist exists yet.
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            playbackServiceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. It loads the cache data and selects this screen's own
     * cache file, then starts a CacheUpdateTask to reconcile track states with the files on disk.
     * The task reads cache state through the service, so it starts only after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.selectFile("Audio548307_cache.dat");
            // The task holds the activity in a field rather than capturing it, so activity must be
            // set before execute; doInBackground dereferences it at once.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio548307.this;
            cacheUpdateTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag keeps onStop from unbinding a connection that is already gone.
            cacheServiceBound = false;
            serviceTask = null;
        }
    };

    // Toggles the current-time label while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        // stopTimeBlink forces the label back to VISIBLE, so stopping never leaves it hidden
        // halfway through a blink.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run applies the visibility chosen by the flag's current value and then
                // flips it, so two runs make one full hide-and-show cycle.
                if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label. It stops rescheduling as soon as isPlaying is false, and updatePlayerUi posts it
     * again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's value for no known position; the label then reads
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(Audio548307.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share message for one track. With a title, it appends the non-empty metadata in
     * brackets: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)", only
     * album "B" gives "Song (B)", and only a year gives "Song (2001)". A remote track then gets a
     * space and its uri appended. Without a title the uri alone is used, and with neither the text
     * is empty. Either way the result is formatted into the listening_to string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the bare title is kept and no brackets are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasYear) details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a remote track always gets "Song (A) " followed
                // by its uri, and a local one just the title.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once write-settings access is settled.
     * It stores the request first, because the rationale dialog and onRequestPermissionsResult
     * finish it later. With storage permission already granted it dispatches at once by request
     * code. Otherwise it shows the rationale dialog when the system asks for one, or requests the
     * permission directly.
     */
    private void requestAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog gives both buttons this listener, so which tells
                            // OK from Cancel; only OK goes on to request the permission.
                            boolean yes = (which == DialogInterface.BUTTON_POSITIVE);
                            if (yes) {
                                // The stored code is passed so the result reaches
                                // onRequestPermissionsResult under the same code, where it is
                                // mapped to a sound type again.
                                ActivityCompat.requestPermissions(Audio548307.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            } else { pendingRequestCode = -1; pendingTrackIndex = -1; }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; }
                    });
            } else {
                // The result handler reads pendingTrackIndex rather than receiving the index, so
                // the value stored above must survive until the system answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps request code to sound type. These are the only values getSoundTypeLabel
            // accepts.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // The request finished synchronously, so nothing stays pending.
            pendingRequestCode = -1; pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved playlist file, refusing one
     * older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; on the latter, PlaylistManagerReceiver expands the playlist from resources
     * instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.miritix.fallyipupa.Audio548307.PlaylistManager.action.LOAD",
                null, this, Audio548307_PlaylistManager.class);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548307_playlist.json");
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns an item and its stream statistics into the strings the info dialog shows. Stats count
     * only when non-null and not the StreamStats.empty() instance itself, since the test compares
     * references. Valid stats add the current song to the title and produce a shoutcast text
     * listing status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStats streamStats) {
        if (streamStats != null && streamStats != StreamStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // E.g. item title "Radio" with song title "Tune" gives "Radio", a blank line, then
            // "Tune"; an empty song title leaves just "Radio".
            this.trackInfoTitle = streamStats.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamStats.getSongTitle() : audioItem.title;
            // Any non-zero status counts as online.
            this.trackInfoShoutcast = getString(streamStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)})
                    + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamStats.peakListeners)})
                    + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamStats.maxListeners)})
                    + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamStats.bitrate)});
        } else {
            this.trackInfoTitle = audioItem.title; this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called when details are ready, possibly from a loader callback. It clears the in-flight
     * markers first, so cancelling the progress dialog afterwards finds nothing to cancel. The
     * dialog work is then posted to the main-thread handler: the progress dialog is removed, the
     * fields are filled, the scroll is reset to the top and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        pendingTask = null; pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio548307.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    Audio548307.this.fillTrackInfo(audioItem, streamStats);
                    Audio548307.this.trackInfoScrollY = 0;
                    Audio548307.this.showingTrackInfo = true;
                    Audio548307.this.showDialog(TRACK_INFO_DIALOG);
                    Audio548307.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the in-flight markers without cancelling the task or touching any dialog.
     */
    void clearPendingTrackInfo() { pendingTask = null; pendingItem = null; }

    /**
     * removeDialog discards the managed dialog, so the next showDialog with this id builds a fresh
     * one through onCreateDialog.
     */
    void dismissLoadingDialog() { removeDialog(GETTING_TRACK_INFO_DIALOG); }

    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Tints the shuffle toggle. SHUFFLE keeps whatever drawable is set and applies the active
     * tint; SEQUENTIAL and any other value reset the shuffle drawable and apply the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * Applies a play order to both the screen's list and the service's list, then updates the
     * icon, stores the mode and shows the message if one is given. The local list is reshuffled on
     * every switch to SHUFFLE. The service's list is reshuffled only when there is no local list
     * or hasSameOrder reports that the two orders differ.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
        if (playlist != null) { playlist.order = shuffleMode; if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) playlist.shuffle(); }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAppPreferences();
        // Stored as the enum's name under PLAYLIST_MODE, which getShuffleMode turns back with
        // valueOf; commit writes synchronously before the toast appears.
        if (preferences != null) { SharedPreferences.Editor ed = preferences.edit(); if (ed != null) { ed.putString("PLAYLIST_MODE", shuffleMode.name()); ed.commit(); } }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK
     * the repeat-one drawable with the active tint, and ALL_TRACKS the plain drawable with the
     * active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
                case ONE_TRACK: imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                case ALL_TRACKS: imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); imageView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary)); imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); break;
                default: imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, refreshes the icon, stores the
     * mode under REPEAT_MODE and shows the message when one is given. With neither a service nor a
     * list it still updates the icon and the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) { SharedPreferences.Editor e = preferences.edit(); if (e != null) { e.putString("REPEAT_MODE", repeatMode.name()); e.commit(); } }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both modes come from preferences first, so the icons match what the next toggle will start
     * from.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Both buttons share clickListener. The cancel listener covers a back press or a tap outside,
     * which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing flag counts only when the service is playing this screen's list; otherwise the
     * play button shows. Exactly one of the two buttons is visible afterwards. Each button is
     * looked up lazily because the controls are inflated from a stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) playing = isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) { if (playing) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE); }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) { if (playing) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE); }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the answer is
     * whether a file exists at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new; with no lastFailedStatsUri, any non-null uri is.
     */
    private boolean isNewTrackInfo(String uri) { return uri != null && !uri.equals(lastFailedStatsUri); }

    /**
     * Asks through a confirm dialog for permission to change system settings before setting a
     * sound. OK opens the system screen for this package, whose result arrives in onActivityResult
     * under REQUEST_WRITE_SETTINGS and resumes the stored request, so the code and index must stay
     * set until then. Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode; pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.miritix.fallyipupa"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1; pendingTrackIndex = -1; break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) { pendingRequestCode = -1; pendingTrackIndex = -1; }
            });
    }

    /**
     * Hands a freshly loaded playlist to the playback service while keeping its place. If the
     * service holds a list that is neither equal to the screen's list nor the same playlist as
     * loaded, it returns without touching the service. Both callers assign loaded to playlist
     * first, so the equality test compares the service's list with loaded itself.
     */
    private void mergePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) return;
                    // The service's index is trusted only when the item there is the track the
                    // service is playing. Otherwise the playing item is looked up in loaded, first
                    // as an item and then by uri. E.g. service index -1 while playing uri U, with
                    // U at position 5 of loaded, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) { index = loaded.indexOf(current); if (index == -1) index = loaded.indexOfUri(current.uri); } else index = -1;
                    }
                    // An index of -1 or one out of range for loaded leaves its current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) loaded.setCurrentIndex(index);
                }
                // Copying the state lets the rows show playing or paused right after the swap.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded); audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) { toast.setText(message); toast.show(); }
        }
    }

    /**
     * Sets the tints for the player controls. A color of -1 means the active tint comes from the
     * toolbar theme's primary text color, with the previous value kept when the theme attribute is
     * missing; any other value is used directly. The inactive tint is the theme's secondary text
     * color for that active tint, or the active tint when no theme is found. Shuffle and repeat
     * get the inactive tint here, and updateShuffleIcon and updateRepeatIcon retint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttributes.getSecondaryTextColor(ThemeAttributes.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(activeColor);
    }

    /**
     * soundType must be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any
     * other value reaches the IllegalArgumentException in getSoundTypeLabel on the live-stream
     * and no-storage paths. Checks run in order: storage mounted, playlist present, valid index,
     * not a live stream, and a phone radio for ringtones.
     */
    private void setAsSound(int index, int soundType) {
        // The live-stream and no-storage messages both format the sound label, which is why
        // soundType must be one of the three known types.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The track, the playlist's asset folder and the sound type go to
                    // SetRingtoneService, which carries out the request; its outcome comes back as
                    // a RINGTONE_SET or ERROR local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.miritix.fallyipupa.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily because the controls come from a view stub; a missing view silently drops
     * the text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    /**
     * Selects track index and starts it in the service. The item is read from the adapter at the same
     * position, so adapter order must match playlist order. Nothing happens until the service is
     * connected.
     */
    private void playTrack(int index) {
        // The index is set on the local list before the adapter lookup, so the service receives a
        // list already pointing at this track.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(index) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // Built from the service's own action and class, so this one intent both starts the
            // track and, when not yet bound, serves as the bind intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // When not yet connected, the UI refreshes later from onServiceConnected instead.
            if (!playbackServiceBound) {
                playbackBindingStarted = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else { updatePlayerUi(); }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Always returns "audio_event", lowercased from a literal.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Throws IllegalArgumentException for any value other than the three RingtoneManager type
     * constants.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is recorded even when no title view is found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file afterwards. An empty playlist with this screen's id, current order,
     * repeat mode and owner class is stored as the manager's current playlist before the service
     * starts, so it is in place when the service reads it. The result arrives as
     * PLAYLIST_EXPANDED, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.fallyipupa.Audio548307.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548307_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio548307/playlist_990734_861315_548307";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio548307_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548307_track_files);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548307_track_titles);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548307_track_descriptions);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548307_track_types);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548307_playlist.json");
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the first call creates the adapter and later calls swap its
     * list. The list scrolls to the row stored as listIndex by savePlaybackState. A pending
     * auto-play is then honoured only if the service is stopped, or paused on a different
     * playlist, so it never interrupts playback. E.g. autoPlayTrack 2 while the service plays this
     * list leaves playback alone but still clears the request.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548307));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Without a playlist or a service, the auto-play requests survive for onServiceConnected
        // to consume.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else {
            // Without any request nothing below runs; autoPlayPending is cleared only after a
            // request was considered.
            if (!autoPlayPending) return;
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) playTrack(0);
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE. The scroll position and player
     * state go to getPreferences(Context.MODE_PRIVATE) instead, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.miritix.fallyipupa.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference value wins. The default passed is OFF's name, so the later fallbacks apply
     * only when no preferences object is returned. A stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode != null) return repeatMode;
        if (playlist != null) return playlist.repeatMode;
        if (audioService != null) return audioService.getRepeatMode();
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same lookup order as getRepeatMode, keyed by PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) shuffleMode = Playlist.PlaylistOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        if (shuffleMode != null) return shuffleMode;
        if (playlist != null) return playlist.order;
        if (audioService != null) return audioService.getShuffleMode();
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state and the
     * current index in this activity's private preferences; updateAdapter reads listIndex back.
     * Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSamePlaylist matches with this one, whatever
     * its play state; callers check isPlaying or getState separately.
     */
    private boolean isPlayingThisPlaylist(){ return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    /**
     * Below API level M no runtime grant is needed to write system settings, so the answer there
     * is always true.
     */
    private boolean canWriteSettings() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this); }

    /**
     * A missing manager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) { MenuItemCompat.expandActionView(refreshItem); refreshProgressActive = false; } else refreshProgressActive = true;
    }

    /**
     * Also drops any remembered request, so a later menu build shows no progress.
     */
    private void hideRefreshAction() { if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem); refreshProgressActive = false; }

    /**
     * Syncs the player controls with the service. When the service holds this playlist, the seek
     * bar is enabled and, once the track is prepared, sized to the duration and moved to the
     * position. The title is refreshed when unset or still "no track", and the once-a-second
     * updater starts if playing. Otherwise every control is reset to idle and the rows are
     * redrawn. The seek bar is looked up again on each call because onStop drops it.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already set by a NOW_PLAYING_TEXT broadcast is kept rather than
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) { seekBar.setProgress(position); setCurrentTimeText(TimeFormatter.format(position)); }
                    else { seekBar.setProgress(0); setCurrentTimeText("0:00"); }
                    int duration = audioService.getDuration();
                    // -1 means the duration is unknown and is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else { seekBar.setProgress(0); }
                // Replaces any earlier listener. Only user drags seek, and only when this playlist
                // is the one in the service; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false); seekBar.setProgress(0); updatePlayPauseButtons(false);
                setCurrentTimeText("0:00"); setTotalTimeText("0:00"); setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the screen's playlist to its JSON file through the playlist manager. The list is
     * handed over with setCurrentPlaylist before the service starts, so the service saves this
     * instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.fallyipupa.Audio548307.PlaylistManager.action.SAVE",
                null, this, Audio548307_PlaylistManager.class);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", "Audio548307_playlist.json");
        Audio548307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() { if (timeBlinker != null) timeBlinker.start(); }

    /**
     * Does nothing at all until the time label has been looked up; when it does run, the label
     * ends visible whatever the blink phase was.
     */
    private void stopTimeBlink() { if (timeBlinker != null && currentTimeView != null) { timeBlinker.stop(); currentTimeView.setVisibility(View.VISIBLE); } }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) { if (position < 0) return; playTrack(position); getEventName(); getActivityTitleForAnalytics(); }

    /**
     * Builds a track's context menu. The group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info) and the item id carries the row position, which
     * onContextItemSelected reads back. An out-of-range position gives an empty menu, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) { contextMenu.setHeaderTitle(selected.title); contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info); }
            else contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasCellularRadio()) contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled) contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled) contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio548307_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentHelper.isParentReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Only the write-settings screen's result is handled, and the grant is checked directly rather
     * than through resultCode. If settings may now be written, the stored request resumes through
     * requestAndSetSound, which moves on to the storage-permission step; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) requestAndSetSound(pendingRequestCode, pendingTrackIndex);
            } else { pendingRequestCode = -1; pendingTrackIndex = -1; }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Routes the control buttons. Play sends the screen's list and its current index (0 with no
     * list) to the service. Prev and next go to the service only when it holds this list;
     * otherwise they move the local cursor and redraw the rows without playing. Shuffle toggles
     * between sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) { playlist.moveToPrevious(); RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged(); }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) { playlist.moveToNext(Playlist.TrackAdvance.MANUAL); RecyclerView.Adapter adapter = recyclerView.getAdapter(); if (adapter != null) adapter.notifyDataSetChanged(); }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Handles context items by group id, with the item id as the track position; -1 and unknown
     * groups go to the superclass. For the three sound groups, settings-write access is checked
     * first. Without it the write-settings dialog runs and resumes the request later; with it the
     * storage-permission step follows at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        AudioItem selected;
        switch (item.getGroupId()) {
            case 1: if (ringtoneEnabled) { if (canWriteSettings()) this.requestAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId); else this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, itemId); } break;
            case 2: if (notificationSoundEnabled) { if (canWriteSettings()) this.requestAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId); else this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND, itemId); } break;
            case 3: if (alarmSoundEnabled) { if (canWriteSettings()) this.requestAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId); else this.requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND, itemId); } break;
            case 4: {
                if (!shareEnabled) break;
                Intent intent = null;
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        String share = buildShareText(selected);
                        // An empty share text falls back to the listening_to string with the app's
                        // name.
                        if (share.length() == 0) share = this.getString(R.string.listening_to, new Object[]{AppDisplayInfo.getName(this, this.appNameResId)});
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, share);
                    } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null) startActivity(intent);
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    // pendingItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to start loading.
                    if (selected != null) { selected.type.isLiveStream(); this.pendingItem = selected; this.showDialog(GETTING_TRACK_INFO_DIALOG); }
                }
                break;
            }
            // Downloads a downloadable, non-live track and then plays it. A PendingIntent that
            // plays the track carries the index, playlist id, manager prefix, title, and a nested
            // PendingIntent that reloads the saved playlist. It goes to the cache service through
            // the binding when present, else in a DOWNLOAD intent. IdGenerator.next() gives each
            // PendingIntent its own request code, so one made earlier for an equal intent is not
            // returned in its place.
            case 11: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.miritix.fallyipupa.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.fallyipupa.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
                        if (current != null) playIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_MANAGER_PREFIX", Audio548307_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.miritix.fallyipupa.extra.TITLE", title);
                        Intent loadIntent = Audio548307_PlaylistManager.createLoadIntent(this, "Audio548307_playlist.json");
                        playIntent.putExtra("com.miritix.fallyipupa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (this.audioCacheService != null) this.audioCacheService.startDownload(selected.uri, false, true, pi);
                            else {
                                Intent dlIntent = new Intent("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selected.uri);
                                dlIntent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT", pi);
                                this.startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returns null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Downloads without playing, through the bound service when present, else by a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (this.audioCacheService != null) this.audioCacheService.download(selected.uri);
                        else {
                            Intent dlIntent = new Intent("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selected.uri);
                            dlIntent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", false);
                            this.startService(dlIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through the bound service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null) this.audioCacheService.cancelDownload(selected.uri);
                }
                break;
            }
            // Both groups start the chosen track at once.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause, like stop below, acts only when the chosen row is the current track of the
            // list the service holds.
            case 16: {
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Restarts a track from the beginning. The current track is also sought to 0, and the
            // stored progress for the track's uri is reset when the cache service is bound. Rows
            // redraw only when something changed.
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the track's cached file, through the binding when present, else by a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService != null) this.audioCacheService.deleteCachedFile(selected.uri);
                        else {
                            Intent delIntent = new Intent("com.miritix.fallyipupa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", selected.uri);
                            this.startService(delIntent);
                        }
                    }
                }
                break;
            }
            default: return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen: wires the controls, restores saved dialog and refresh state, reads the
     * auto-play extra and obtains the playlist. When the manager is idle, an expandable playlist
     * is requested from its saved file; otherwise the list is built from resources right here and
     * shown. When the manager is busy, its result arrives later through the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548307_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout.
        // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout and depends on that
        // id.
        if (viewStub != null) { viewStub.setLayoutResource(R.layout.music_controls); viewStub.setInflatedId(View.NO_ID); View inflate = viewStub.inflate(); if (inflate == null) viewStub.setVisibility(View.GONE); }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev); if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next); if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle); if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat); if (repeat != null) repeat.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once per instance.
        if (appNameResId == -1) appNameResId = AppDisplayInfo.getNameResId(this);
        boolean gettingTrackInfo = false;
        // The keys mirror those written in onSaveInstanceState; a restored pendingItem means a
        // detail load was under way.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedStatsUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no auto-play track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Skipped while the manager is loading or expanding, so a second request is not started on
        // top of the one in progress.
        if (!Audio548307_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548307_track_types, R.array.Audio548307_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // While a track-info dialog is shown or being fetched, the maximum age passed is 0.
                long maxAgeMillis = !this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio548307/playlist_990734_861315_548307";
                // Built synchronously from resources, with order and repeat taken from preferences
                // so the stored modes outlive any list.
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio548307_track_files, R.array.Audio548307_track_titles, R.array.Audio548307_track_descriptions, R.array.Audio548307_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.order = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateAdapter();
            }
        } else {
            // On recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio548307_track_types, R.array.Audio548307_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Shows progress for an expansion still running when the activity was recreated.
            if (Audio548307_PlaylistManager.isExpanding(this)) this.showRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();
        // -1 selects the toolbar theme's colors until onToolbarSwatchReady supplies others.
        this.applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept so onPrepareDialog can fill
     * it, and OK and cancel both mark the dialog as no longer shown. Cancelling the progress
     * dialog stops the running loader and removes the dialog so the next request creates a new
     * one. With no loader running, cancelling leaves the markers unchanged.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
                        .create();
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) { pendingTask.cancel(true); pendingTask = null; pendingItem = null; removeDialog(GETTING_TRACK_INFO_DIALOG); }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and forces share to always show as an action. Refresh is kept only
     * while refreshNeeded, replaying any progress requested before the menu existed. The
     * three-argument super call is the base activity's own variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) { share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); if (share != null) { share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); share.setIcon(R.drawable.ic_share_black_24dp); } }
        } else menu.removeItem(R.id.share);
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) this.showRefreshAction();
        } else { this.refreshItem = null; menu.removeItem(R.id.refresh); }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() { super.onDelayedAdLoad(); AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)); }

    /**
     * Cancels any detail loader and drops references, so late callbacks find no pending item or
     * service.
     */
    @Override
    protected void onDestroy() { if (pendingTask != null) { pendingTask.cancel(true); pendingTask = null; } pendingItem = null; audioService = null; super.onDestroy(); }

    /**
     * Handles options. Refresh saves the list position before rebuilding. Repeat items need a
     * playlist and otherwise fall through to the superclass. Shuffle items set the mode but still
     * pass the item on. Share prefers the service's now-playing text plus a remote uri, then the
     * current local item, then the app's name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.goto_current_track: Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); break;
            case R.id.refresh: { savePlaybackState(); expandPlaylist(); getEventName(); getActivityTitleForAnalytics(); break; }
            case R.id.repeat_mode_all: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); break; } handled = false; break;
            case R.id.repeat_mode_off: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.OFF, null); break; } handled = false; break;
            case R.id.repeat_mode_single: if (playlist != null) { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); break; } handled = false; break;
            case R.id.share: {
                String share = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // "no track" is a placeholder rather than a title, so it is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) share = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    AudioItem sharedItem = audioService.getCurrentItem();
                    if (sharedItem != null && sharedItem.isRemote()) { if (share.length() > 0) share += " "; share += sharedItem.uri; }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) share = buildShareText(playlist.getCurrentItem());
                }
                if (share.length() == 0) share = this.getString(R.string.listening_to, new Object[]{AppDisplayInfo.getName(this, this.appNameResId)});
                Intent it = new Intent(Intent.ACTION_SEND);
                it.setType("text/plain");
                it.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(it);
                break;
            }
            case R.id.shuffle_mode_off: setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null); handled = false; break;
            case R.id.shuffle_mode_on: setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null); handled = false; break;
            case R.id.stop: if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); break;
            default: handled = false; break;
        }
        if (!handled) { if (super.onOptionsItemSelected(item)) return true; return false; }
        return true;
    }

    /**
     * Position and player state are saved on each pause so the list reopens where it was.
     */
    @Override
    protected void onPause() { super.onPause(); savePlaybackState(); this.retainingInstance = false; }

    /**
     * Prepares a managed dialog before each showing. For the info dialog, each section's heading,
     * divider and text show only when its string is non-empty, and the saved scroll offset is
     * reapplied. For the progress dialog it starts the matching loader: stream stats for a live
     * stream, asset metadata for a bundled file, or metadata read from the uri. With no
     * pendingItem it posts the error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE); if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) { artistText.setText(this.trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE); if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE); if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) { albumText.setText(this.trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE); if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE); if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) { yearText.setText(this.trackInfoYear); yearText.setVisibility(View.VISIBLE); }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE); if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE); if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) { shoutcastText.setText(this.trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE); if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE); if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(this.trackInfoDescription); descText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        // Posted rather than run now, so the scroll is applied after the new
                        // description text has been laid out.
                        if (scroll != null) scroll.post(new Runnable() { @Override public void run() { scroll.scrollTo(0, Audio548307.this.trackInfoScrollY); } });
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE); if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Captured in a final local because the field may be cleared while the loader runs.
            final AudioItem pi = this.pendingItem;
            if (pi != null) {
                if (pi.type.isLiveStream()) {
                    // A live stream is fetched only when its uri differs from lastFailedStatsUri;
                    // otherwise the dialog opens with empty stream stats.
                    if (this.isNewTrackInfo(pi.uri)) {
                        this.pendingItem = pi;
                        ArtworkLoadTask asyncTask = new ArtworkLoadTask(new AltTrackSelectionCallback(this, pi));
                        this.pendingTask = asyncTask;
                        asyncTask.execute(new String[]{pi.uri});
                    } else this.showTrackInfo(pi, StreamStats.empty());
                } else {
                    this.pendingItem = pi;
                    final AltTrackInfoLoadedCallback cb = new AltTrackInfoLoadedCallback(this, pi);
                    if (pi.isAsset()) {
                        AssetMetadataTask asyncTask = new AssetMetadataTask(cb);
                        this.pendingTask = asyncTask;
                        try {
                            String file = pi.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "audio"
                            // and file "a.mp3" open "audio/a.mp3". A list still loading has none.
                            if (folder != null && !"".equals(folder)) file = folder + "/" + file;
                            // openFd throws when the asset is missing or cannot be opened as a
                            // file descriptor, which lands in the catch below.
                            asyncTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Both markers are cleared before the fallback is posted, so nothing
                            // remains in flight for a later cancel to touch.
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) this.handler.post(new AltTrackFallbackRunnable(this, pi));
                        }
                    } else {
                        MetadataLoadTask asyncTask = new MetadataLoadTask(cb);
                        this.pendingTask = asyncTask;
                        asyncTask.execute(new String[]{pi.uri});
                    }
                }
            } else if (this.handler != null) this.handler.post(new AltTrackInfoErrorRunnable(this));
        }
    }

    /**
     * Checks the radio items for the current shuffle and repeat modes, read from preferences each
     * time the menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. Only the first grant result is checked, and the track
     * comes from pendingTrackIndex, so that field must still hold the index. Both pending fields
     * are cleared afterwards for every code, including codes passed to the superclass; a refusal
     * just drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION_SOUND: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM_SOUND: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM); break;
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
        }
        this.pendingRequestCode = -1; this.pendingTrackIndex = -1;
    }

    /**
     * Runs only for an expandable playlist. Status EXPANDED re-runs the expansion, and SAVED
     * reloads from the file if it is younger than a day; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio548307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) { this.expandPlaylist(); return; }
            if (status == PlaylistStatus.SAVED) this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }
    @Override
    protected void onResume() { super.onResume(); }
    /**
     * Set when the instance is being retained across recreation; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() { this.retainingInstance = true; return super.onRetainCustomNonConfigurationInstance(); }
    /**
     * Saves dialog and refresh state under the keys onCreate reads. The info dialog's scroll
     * offset is read from the live view only while the dialog is shown; otherwise no offset is
     * written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastFailedStatsUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) { this.trackInfoScrollY = scroll.getScrollY(); outState.putInt("TrackInfoScrollY", this.trackInfoScrollY); }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Binds the playback service unless it is bound or already binding, binds the cache service,
     * and registers the three local receivers once each, since onStop unregisters and nulls them.
     * It ends with updatePlayerUi so the controls are redrawn before any broadcast arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playbackServiceBound && !this.playbackBindingStarted) {
            this.playbackBindingStarted = true;
            Intent intent = new Intent("com.miritix.fallyipupa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes bindService's result, so a bind that was refused is tried again on the
        // next start.
        if (!this.cacheServiceBound) this.cacheServiceBound = this.bindService(new Intent("com.miritix.fallyipupa.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.fallyipupa.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.fallyipupa.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.fallyipupa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.fallyipupa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        this.updatePlayerUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds both services, unregisters the receivers and drops cached
     * views so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio548307_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();
        if (this.cacheUpdateTask != null) { this.cacheUpdateTask.cancel(true); this.cacheUpdateTask = null; }
        if (this.playbackServiceBound) { this.unbindService(this.playbackConnection); this.playbackServiceBound = false; this.playbackBindingStarted = false; }
        if (this.cacheServiceBound) { this.unbindService(this.cacheConnection); this.cacheServiceBound = false; }
        if (this.audioServiceReceiver != null) { this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver); this.audioServiceReceiver = null; }
        if (this.setRingtoneReceiver != null) { this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver); this.setRingtoneReceiver = null; }
        if (this.playlistManagerReceiver != null) { this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver); this.playlistManagerReceiver = null; }
        this.titleView = null; this.seekBar = null; this.hideRefreshAction();
    }
    /**
     * A swatch color of -1 keeps the controls' background; the body text color then sets the
     * tints, where -1 again means the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.toolbarColor);
        }
        this.applyThemeColors(swatchBodyTextColor);
    }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView() { this.setContentView(R.layout.audio_main); }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; it reads the action and
     * changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.fallyipupa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.fallyipupa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both install the manager's current
     * playlist with the modes from preferences, merge it into the service, refresh rows and icons,
     * and hand it to the service again if the service was idle or held this list. LOADED also
     * saves it and redraws the player, while EXPANDED ends the refresh progress. NOT_LOADED falls
     * back to expansion, and an ERROR carrying ERROR_EXPANDING ends the progress too.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so isSamePlaylist compares against the
                // list the screen had.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548307_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Preferences override the modes stored in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    mergePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (playlistWasPlaying) { audioService.setPlaylist(playlist); audioService.retryCount = 0; }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startTimeBlink();
                }
            } else if ("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548307_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    mergePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (playlistWasPlaying) { audioService.setPlaylist(playlist); audioService.retryCount = 0; }
                }
                hideRefreshAction();
            } else if (!"com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.miritix.fallyipupa.Audio548307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: break;
                        case ERROR_EXPANDING: hideRefreshAction(); break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Applies playback broadcasts, but only while the service holds this screen's playlist;
     * broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.miritix.fallyipupa.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.miritix.fallyipupa.extra.STATE");
                    intent.getIntExtra("com.miritix.fallyipupa.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlayerState constant; valueOf throws on anything
                    // else, null included.
                    AudioService.PlayerState stateEnum = AudioService.PlayerState.valueOf(state);
                    switch (stateEnum) {
                        // While preparing, the pause button shows and the position resets so the
                        // old track's time is not left on screen.
                        case Preparing: {
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true); stopTimeBlink();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false); stopTimeBlink();
                            // When playback stops, a title other than "no track" is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        }
                        // Playing does a full refresh so the seek bar gets the new duration and
                        // the progress updater restarts.
                        case Playing: { updatePlayerUi(); updatePlayPauseButtons(true); stopTimeBlink(); break; }
                        case Paused: { updatePlayPauseButtons(false); startTimeBlink(); break; }
                        default: break;
                    }
                    // Rows redraw on every state change so the playing-row indicator follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.miritix.fallyipupa.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.miritix.fallyipupa.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.miritix.fallyipupa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.miritix.fallyipupa.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". A new text arriving while stopped is blanked
                    // if the title already shows something else.
                    if (text == null || text.length() == 0) text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                    setTrackTitle(text);
                } else if (!"com.miritix.fallyipupa.broadcast.TRACK_CHANGED".equals(action)
                        && "com.miritix.fallyipupa.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE");
                    if (error != null) setTrackTitle(error);
                }
            }
        }
    }

    // Reconciles each track's cache state with the files on disk and the current playback
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; every step reads the playlist and both services through it.
         */
        Audio548307 activity;

        /**
         * Runs off the main thread over every track with a downloaded entry. A cached flag without
         * a readable file is cleared, and a DOWNLOADED entry is flagged cached if its file exists
         * or reset to NONE if not. With the playback service present it also starts QUEUED
         * downloads when the network is up, marks stale PLAYING or STREAMING entries STOPPED, and
         * gives the playing track STREAMING, PLAYING or PAUSED. It returns whether anything
         * changed and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkChecker.isStorageAvailable();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so
                    // isSameTrack always receives an item.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem track = this.activity.playlist.getItem(idx);
                        if (track != null) {
                            String from = track.uri;
                            boolean isPlayingThisItem = track.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isDownloaded(from)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.cached) {
                                    // The cached flag stands only while storage is available and
                                    // the file is present.
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setInCache(from, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        this.activity.audioCacheService.setInCache(from, true);
                                    else this.activity.audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    // Only downloadable, non-live tracks are actually sent to
                                    // download.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) this.activity.audioCacheService.download(track.uri);
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingThisItem)) {
                                    this.activity.audioCacheService.setStatus(from, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            if (playingThisPlaylist && isPlayingThisItem) {
                                CacheItem.CacheStatus playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!this.activity.audioService.isPaused()) continue;
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(from, playbackStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int idx = 0; idx < count && !this.isCancelled(); idx++) {
                        AudioItem track = this.activity.playlist.getItem(idx);
                        if (track != null) {
                            String from = track.uri;
                            if (this.activity.audioCacheService.isDownloaded(from)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(from);
                                if (cacheItem.cached) {
                                    // Entry already consistent with disk, so nothing changes.
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) continue;
                                    this.activity.audioCacheService.setInCache(from, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))
                                        this.activity.audioCacheService.setInCache(from, true);
                                    else this.activity.audioCacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(updated);
        }
        @Override
        protected final void onCancelled() {}
        /**
         * Rows redraw only when a status changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolValue = (Boolean) result;
            if (!this.isCancelled() && boolValue && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
