/*
 * Runs playlist loading, expansion and saving on IntentService's worker thread and reports each
 * result through local broadcasts. Each step also writes a PlaylistStatus name to private shared
 * preferences, so other components can poll it through readStatus and its helpers. Loads go
 * through loadPlaylist, which reads a PlaylistStore and applies an optional age limit. Expansions
 * build a new playlist from the static current playlist plus four string-array resources, and can
 * then save it through savePlaylist. Cancel requests are handled in onStartCommand on the main
 * thread, which sets volatile fields that the worker checks between steps.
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

import com.miritix.fallyipupa.Playlist.Builder;
import com.miritix.fallyipupa.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, expand and save intents are queued and handled one at a time. A cancel intent acts as soon
 * as it arrives, because onStartCommand handles it before queueing it.
 */
public class Audio548323_PlaylistManager extends IntentService {

    // IntentService actions

    public static final String ACTION_CANCEL                = getPrefix() + "action.CANCEL";
    public static final String ACTION_LOAD                  = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE                  = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND                = getPrefix() + "action.EXPAND";

    // IntentService extras

    public static final String EXTRA_FILENAME               = "com.miritix.fallyipupa.PlaylistManager.extra.FILENAME";
    /**
     * Carries a PlaylistStatus name, so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS                 = "com.miritix.fallyipupa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID            = "com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID           = "com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * If this extra is absent, onHandleIntent uses one day. A value of zero or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only ACTION_EXPAND reads this flag, and only after the expansion gives a playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Local broadcasts

    public static final String BROADCAST_PLAYLIST_LOADED    = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED  = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED     = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR              = getPrefix() + "broadcast.ERROR";


    public Audio548323_PlaylistManager() {
        super("Audio548323_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives a single service instance. Both the accessors and every
     * handler that succeeds on load or expand read or replace it.
     */
    private static Playlist     currentPlaylist;
    private LocalBroadcastManager
            broadcastManager;

    /**
     * Replaced by each load and save. It is volatile so that onStartCommand and onDestroy, running
     * on the main thread, see the store the worker is using when they mark it CANCELLED.
     */
    private volatile PlaylistStore
            loader;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus
            status              = PlaylistStatus.UNKNOWN;

    /**
     * Only an ACTION_CANCEL sets this, and nothing in this class clears it.
     */
    private volatile boolean
            cancelled;
    private volatile Builder
            expander;

    /**
     * Ends in a dot, which setStatus and readStatus strip to name the preferences file.
     */
    public static String getPrefix() {
        return "com.miritix.fallyipupa.Audio548323.PlaylistManager.";
    }

    /**
     * Passes an explicit 0 so the age check is off. The caller still has to pass the intent to
     * startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent request       = new Intent(ACTION_LOAD, null, context, Audio548323_PlaylistManager.class);
        request.putExtra(EXTRA_FILENAME, filename);
        request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the max age check
        return request;
    }

    /**
     * Returns a playlist only when the store finished without cancel or failure and the age check
     * passed; otherwise it returns null. If the store was cancelled or failed without throwing,
     * the status is left as the LOADING set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist   = null;
        loader              = new PlaylistStore();
        PlaylistStatus status;

        if (loader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now    = System.currentTimeMillis();

                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND rather than ERROR_LOADING.
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Loading was not cancelled or aborted

                    long age = now - loader.savedAt;

                    // With a one-day limit (86,400,000 ms), a playlist saved two hours ago has age
                    // 7,200,000 and is FRESH. A savedAt later than now gives a negative age, which
                    // counts as STALE.
                    if ((maxAgeMillis <= 0) ||    // i.e. max age check is disabled
                            ((age >= 0) && (age <= maxAgeMillis))) {
                        // i.e. max age check is successful

                        playlist = loader.getPlaylist(this);
                        status = PlaylistStatus.FRESH;
                        setStatus(status);

                        // AudioService is told before onHandleIntent replaces the current playlist
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        status      = PlaylistStatus.STALE;
                        playlist    = null;
                        setStatus(status);
                    }
                }
            } catch (FileNotFoundException fnf) {
                status      = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status      = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }

        return playlist;
    }

    // Saves the playlist to the given file
    private void savePlaylist(Playlist playlist, String fileName) {
        PlaylistStatus status;
        // A null playlist, or a null or empty file name, skips the store and goes straight to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            status              = PlaylistStatus.SAVING;
            setStatus(status);
            loader              = new PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    status      = PlaylistStatus.SAVED;
                    setStatus(status);

                    Intent savedIntent        = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    // The saved broadcast goes out only after save returns without throwing and
                    // SAVED is stored.
                    broadcastManager.sendBroadcast(savedIntent);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // This status is only set locally here. The shared check below stores it and
                    // broadcasts the error for both failure paths.
                    status = PlaylistStatus.ERROR_SAVING;
                }
            } else {
                return;
            }
        } else {
            status = PlaylistStatus.ERROR_SAVING;
        }

        if (status == PlaylistStatus.ERROR_SAVING) {
            setStatus(status);
            broadcastError(fileName, null);
        }
    }

    /**
     * Uses commit rather than apply, so the status is on disk when this returns and readStatus
     * elsewhere sees it. This blocks the calling thread, which is the worker for every call from
     * onHandleIntent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status     = status;
        SharedPreferences sharedPreferences
                        = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1),
                                                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor
                        = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("STATUS", status.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller sets the status first. The file name and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent      = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio548323_PlaylistManager.currentPlaylist
                = currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status       = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
                    = contextWrapper.getSharedPreferences
                (getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf
                        (sharedPreferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status
                    = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status
                    = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    // IntentService methods

    @Override
    public void onCreate() {
        // onHandleIntent runs only after onCreate, so every broadcast finds the manager already
        // set.
        super.onCreate();
        broadcastManager
                    = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a load or save that is still running as cancelled, unless the status is SAVING. A
        // pending or running expansion is cancelled too.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state
                        = PlaylistStore.LoadState.CANCELLED;
            }
        }
        if ((expander != null)
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding returns true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String fileName       = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);

                    // Checked after the load, so a cancel that arrives during the read reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled
                            || ((loader != null)
                            && (loader.isCancelled()))
                            || ((expander != null)
                            && (expander.isCancelled()))) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);

                    } else {

                        if (playlist != null) {

                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so that receivers calling
                                // getCurrentPlaylist get the new playlist.
                                setCurrentPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist. It is still LOADING when the store failed without
                            // throwing.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                PlaylistStatus status;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the static current playlist. Without one, the else branch
                // reports ERROR_EXPANDING with neither a file name nor an id.
                Playlist sourcePlaylist     = getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    Playlist playlist           = null;
                    String playlistID           = sourcePlaylist.id;

                    // A missing extra becomes 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName       = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null file name with the flag set still makes
                    // isSave true. savePlaylist then rejects the save as ERROR_SAVING.
                    final boolean isSave        = ((!"".equals(fileName))
                                                    && (intent.getBooleanExtra(
                                                                EXTRA_SAVE_AFTER_EXPANDING,
                                                                false)));

                    // On an early cancel, no builder is made and playlist stays null. The branches
                    // below then send nothing more, because cancelled is true.
                    if (cancelled) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources res       = this.getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand and onDestroy can cancel the
                            // build while the worker is running it.
                            this.expander   = new Builder(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                // Load the string arrays from the resources
                                final String[]
                                        files = res.getStringArray(filesResId),
                                        titles
                                                = res.getStringArray(titlesResId),
                                        descriptions
                                                = res.getStringArray(descriptionsResId),
                                        trackTypes
                                                = res.getStringArray(trackTypesResId);

                                // The track list comes from the resources, but the playlist
                                // metadata is copied unchanged from the source playlist.
                                this.expander.description
                                        = sourcePlaylist.description;
                                this.expander.artwork
                                        = sourcePlaylist.artwork;
                                this.expander.author
                                        = sourcePlaylist.author;
                                this.expander.genre
                                        = sourcePlaylist.genre;

                                // Build a new playlist.
                                playlist
                                        = this.expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build takes priority over any playlist the builder
                    // returned.
                    if ((expander != null)
                            && (expander.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        status = PlaylistStatus.EXPANDED;
                        setStatus(status);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (isSave) {
                            this.savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        status = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(status);
                        broadcastError(null, playlistID);
                    }
                } else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(status);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                final String fileName       = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static current playlist is at this moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can flag the store and the builder while the worker is
        // busy. The intent is still passed to super, which queues it, but onHandleIntent does
        // nothing with it. stopSelf then asks the service to stop, which leads to onDestroy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled           = true;
                if (loader != null) {
                    loader.state
                            = PlaylistStore.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
