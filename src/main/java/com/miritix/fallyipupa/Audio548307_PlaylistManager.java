/*
 * Loads, expands and saves playlists on a background worker thread, reporting each outcome through
 * local broadcasts. A LOAD intent reads a stored playlist, checks its age and publishes it as the
 * static current playlist. EXPAND rebuilds that current playlist with tracks from four
 * string-array resources and can then save it; SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll progress through the static helpers. A CANCEL intent is acted on in onStartCommand on the
 * main thread, so it reaches work that is already running.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio548307_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; replaced only after a successful load or
     * expand, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Prefix for every action and broadcast name; with its trailing dot removed it also names the
     * shared preferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.miritix.fallyipupa.Audio548307.PlaylistManager.";
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The store most recently created by a load or save; volatile so onStartCommand and onDestroy
     * see the one the worker is using.
     */
    private volatile Playlist.PlaylistStore store;

    private volatile Playlist.Builder expander;

    /**
     * Set only by CANCEL and never reset here, so later LOAD or EXPAND intents handled by the same
     * instance take their cancelled branches.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio548307_PlaylistManager.class);
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 accepts any stored age, overriding the one-day default that applies when
        // this extra is absent.
        intent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio548307_PlaylistManager() {
        super("Audio548307_PlaylistManager");
    }

    /**
     * Returns the playlist only if the store loads without being cancelled or failing and the
     * saved copy is young enough; otherwise null. A failed or cancelled store leaves the status at
     * LOADING, as set by the caller. Example: with a max age of 86,400,000 ms and savedAt
     * 90,000,000 ms ago, the age exceeds the limit and the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in the
                // age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled()) {
                    if (!store.hasFailed()) {
                        // A negative age, meaning savedAt lies in the future, is rejected whenever
                        // a positive max age is given.
                        final long age = currentTime - store.savedAt;
                        // A max age of zero or less accepts a stored playlist of any age.
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before the caller broadcasts
                            // it or makes it current.
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works without a running service, since it reads the persisted value; returns UNKNOWN when
     * nothing is stored, and Enum.valueOf throws if the stored name is not a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * commit writes synchronously, so once this returns, getStatus from any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be ready before any intent is handled, since every outcome is reported through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a load or a save started under another
        // status is marked cancelled, and a running or pending builder is stopped.
        if (!(status == PlaylistStatus.SAVING)) {
            if (store != null) {
                if (store.isLoading() || store.isSaving()) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Playlist expanded = null;
        Resources resources = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                // One day applies when the extra is missing; createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra("com.miritix.fallyipupa.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
                // A null or empty filename never reaches the store and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked even when a playlist came back, so a CANCEL during
                    // loading discards the result as CANCELLED_LOADING.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current only on this path, just before
                                // listeners are told.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                            return;
                        }
                        // Reached when loadPlaylist returned null; the status extra says why:
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the store failed.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is current; with none, the error broadcast carries no
                // filename or id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // Each id defaults to 0, and Resources.getStringArray throws for an id that
                    // does not exist, so the caller must supply all four.
                    final int titlesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final int filesResId = intent.getIntExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename still passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra("com.miritix.fallyipupa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] audioTitles = resources.getStringArray(titlesResId);
                                String[] audioDetails = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                String[] audioFileNames = resources.getStringArray(filesResId);
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                // The four arrays are passed in file, title, detail, type order to
                                // the builder's addTracks.
                                expanded = expander.addTracks(audioFileNames, audioTitles, audioDetails, trackTypes).build();
                            }
                        }
                    }
                    // The builder's cancel flag is checked before the result, so a CANCEL during
                    // the build reports CANCELLED_EXPANDING even if a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist before it replaces the
                            // current one and before the broadcast.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                expandedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            if (saveAfter) {
                                savePlaylist(expanded, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra comes from the field, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent error = new Intent();
        error.setAction(getActionPrefix() + "broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
        }
        if (currentPlaylistId != null) {
            error.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Replaces the shared store with one wrapping this playlist, so a later CANCEL or onDestroy
     * acts on the save. Success broadcasts PLAYLIST_SAVED and returns early; bad input or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.miritix.fallyipupa.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
