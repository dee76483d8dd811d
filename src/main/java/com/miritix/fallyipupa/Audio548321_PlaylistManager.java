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

/**
 * Manages the collection of audio tracks.
 *
 * Loads the playlist from a file
 * Expands the playlist
 * Saves the playlist to a file
 * Broadcasts intents to coordinate the loading, expanding and saving processes.
 *
 */
public class Audio548321_PlaylistManager extends IntentService {

    /**
     * Stores the current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * Stores the load status of the current playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the current load or save. It is volatile because onStartCommand and onDestroy run
     * on the main thread and mark it cancelled, while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader = null;

    private volatile Playlist.Builder expander = null;

    /**
     * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * Local broadcast manager object
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor of the class
     */
    public Audio548321_PlaylistManager() {
        super("Audio548321_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load a playlist
     * without a limit on the age of the saved playlist.
     *
     * @param context any context
     * @param fileName the filename of the file containing the playlist definition
     * @return an intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent loadIntent = new Intent(
                "com.miritix.fallyipupa.Audio548321.PlaylistManager.action.LOAD",
                null, context, Audio548321_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to a one-day limit of 86400000 ms.
        loadIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist - called from {@link #onHandleIntent}
     *
     * @param dataFile the name of the file containing the playlist
     * @param maxAgeMilliSecs the maximum age of the saved playlist; 0 or less means no limit
     * @return the playlist
     */
    private Playlist loadPlaylist(String dataFile, long maxAgeMilliSecs) {
        Playlist response = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, dataFile);
                // If the store was cancelled or failed without throwing, the status stays LOADING
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.savedAt;
                        // When a limit is set, a timestamp in the future (negative age) also
                        // counts as stale. Example: with a limit of 86400000 and a save 90000000
                        // ms old, the result is STALE, null is returned and AudioService is not
                        // notified.
                        if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    response = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(response);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return response;
    }

    /**
     * This reads the status of the {@link #currentPlaylist} from the
     * SharedPreferences.
     *
     * @param context the context whose preferences hold the status
     * @return the status of the currentPlaylist
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. A stored value that is not a
        // PlaylistStatus constant name makes valueOf throw.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus, because that file is how the
        // status reaches other components.
        final SharedPreferences prefs =
        		context.getSharedPreferences(
                "com.miritix.fallyipupa.Audio548321.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the prefix for the action name.
     * @return the prefix for an action name.
     */
    public static String getActionPrefix() {
        return "com.miritix.fallyipupa.Audio548321.PlaylistManager.";
    }

    /**
     * A method to post a loaded playlist to the current playlist.
     *
     * @param currentPlaylist the playlist to save
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio548321_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist the playlist to save
     * @param fileName the name of the file to save it to.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty name skips the save and ends in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent successIntent = new Intent();
                successIntent.setAction(
                		getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(
                		"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(successIntent);
                // Returning here keeps the error path below for failures only.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the status of the currentPlaylist
     *
     * @param newStatus contains the new value for the status of the playlist
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the STATUS extra of broadcasts. The preference is what readStatus and
        // the busy checks see. commit writes synchronously, so the status is stored before any
        // broadcast that follows.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(
                "com.miritix.fallyipupa.Audio548321.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     *
     * @param fileName may contain the name of the file that could not be loaded or saved
     * @param playlistId may be null, or may contain the id of the playlist
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status current at call time, so callers set the status before
        // broadcasting.
        errorIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            errorIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Simply returns the cached {@link #currentPlaylist}.
     *
     * @return a reference to the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tests whether the current playlist is being expanded.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // EXPANDING also counts as busy for both loading and saving, because an expansion replaces
        // the current playlist and may save it.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether a load or an expansion is in progress.
     */
    static boolean isBusyLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tests whether a save or an expansion is in progress.
     */
    static boolean isBusySaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // set up local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING. Only a pending or running
        // load is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The main entry point of the intent service.
     *
     * @param intent specifies which action is to be performed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        "com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(
                        "com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // The status passes through LOADING before ERROR_LOADING, even for a missing name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over a successful load. The result is discarded,
                    // currentPlaylist is kept, and CANCELLED_LOADING is reported.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(
                            		getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            successIntent.putExtra(
                            		"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", fileName);
                            successIntent.putExtra(
                            		"com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID",
                            		playlist.id);
                            localBroadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        // No playlist and no cancellation. The status holds STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the store failed without throwing, and it
                        // is sent in the STATUS extra.
                        Intent failureIntent = new Intent();
                        failureIntent.setAction(
                        		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failureIntent.putExtra(
                        		"com.miritix.fallyipupa.PlaylistManager.extra.STATUS", status.name());
                        failureIntent.putExtra(
                        		"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(failureIntent);
                    }
                }
            } else if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so a setCurrentPlaylist call during the expansion
                // does not change the playlist being expanded.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Missing resource ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int iLinkArray = intent.getIntExtra(
                            "com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int iTitleArray = intent.getIntExtra(
                            "com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int iDescription = intent.getIntExtra(
                            "com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int iTrackType = intent.getIntExtra(
                            "com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra(
                    		"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty. A null name passes this
                    // test but is rejected by savePlaylist, which gives ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
                    		"com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(
                                    playlist.id,
                                    playlist.name);
                            if (expander != null) {
                                final String[] linkArray = resources.getStringArray(iLinkArray);
                                final String[] titleArray = resources.getStringArray(iTitleArray);
                                final String[] descriptionArray = resources.getStringArray(iDescription);
                                final String[] trackTypeArray = resources.getStringArray(iTrackType);
                                // Copies the playback settings onto the expander so they carry
                                // over to the expanded playlist.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expandedPlaylist = expander.addTracks(linkArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }

                    // CANCELLED_EXPANDING is reported only when the expander says it was
                    // cancelled. A null result without cancellation ends in ERROR_EXPANDING.
                    if ((expandedPlaylist == null || (expander != null ? expander.isCancelled() : false)) && (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(
                            		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers see
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            successIntent.putExtra(
                            		"com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID",
                            		expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(successIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save happens after the EXPANDED broadcast, so the status moves
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(
                		"com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                // Saves whatever is cached. A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.miritix.fallyipupa.Audio548321.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, because onHandleIntent takes intents one at
        // a time. There, a CANCEL would wait until the running load or expansion had finished.
        if (intent != null && "com.miritix.fallyipupa.Audio548321.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
