/*
 * Keeps one current map of downloaded audio keyed by uri, starts downloads into it, and has other
 * services load, save and merge the maps, which it stores as named files, turning each result into
 * a local broadcast. A download runs from startDownload (or the DOWNLOAD action) to the
 * FileDownloader service and back through FileDownloaderReceiver, which updates the map,
 * broadcasts, and lowers activeDownloads until the foreground notification can be dropped and the
 * map saved. Saving and loading hand map objects between services through the static registry
 * keyed by file name, while savingFile and loadingFile stop duplicate requests until the saver or
 * loader reports back. The map counts as unsaved while lastChangeTime is later than lastSaveTime.
 * onCreate must run before any download or broadcast because it obtains the broadcast manager, the
 * cache directory and the receivers.
 */
package com.miritix.fallyipupa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions handled in onStartCommand, and as a bound
 * one, through a binder that wraps this instance. Bound clients call the public methods directly,
 * and those calls interleave with the receivers below on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheListener
{
    /**
     * Name of the map file whose map is held in cache; empty means no file is selected yet. It is
     * sent with each download and cancel request so that results can be matched back to the right
     * map.
     */
    private String currentFile = "";
    /**
     * A file to load once the save in flight finishes. The three saver results start it and then
     * clear it, and startLoading clears it when it loads that name directly.
     */
    private String nextFile = "";
    /**
     * Stamped by every status change and after each load or merge; together with lastSaveTime it
     * tells whether the current map is unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver reports SAVED for the file in savingFile. Example: a change at 1000
     * and SAVED at 1200 leave the map saved, and a status change at 1300 makes it unsaved again.
     */
    private long lastSaveTime;
    /**
     * Uris that this service started or saw reported as DOWNLOADING. The set is null whenever it
     * is empty, and while a uri is in it startDownload returns true without starting it again.
     */
    private Set<String> queuedDownloads;
    /**
     * Number of started downloads still holding the foreground notification. Receivers clamp it at
     * zero, and it is never lowered for a uri that is neither queued nor tagged with the current
     * file.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the same notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so every instance of this service, and any other code in the same process, sees the
     * same maps by file name. ConcurrentHashMap rejects null keys and values, which is why
     * registerCache checks both.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    /**
     * Attached to every map this service makes current, so that delete outcomes reported by the
     * map become a DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult(String key, String filePath, boolean success)
        {
            if(success)
                broadcastDeleted(key, filePath);
            else
                broadcastErrorMessage(
                    key, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * Created with the instance and replaced by onCreate only when it is null or EMPTY. It is set
     * to null in onDestroy, and each public accessor falls back to a default value when it is
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);
    /**
     * Obtained in onCreate; every broadcast this class sends, and every receiver it registers,
     * goes through it and so stays inside the process.
     */
    LocalBroadcastManager localBroadcast;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, empty when none. A second save of the same name is
     * dropped until a saver result for that name clears it, and results for other names are
     * ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is in flight, empty when none; it works like savingFile.
     * Merge loads started by loadCache never set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives each status change after the broadcast, when non-null.
     */
    private StatusListener externalListener;
    /**
     * Set as the statusListener of the current map. Each change stamps lastChangeTime, which makes
     * the map unsaved, broadcasts STATUS_CHANGE and then informs externalListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent event = new Intent();
            event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.STATUS_CHANGE");
            event.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver has to turn the string back into
            // a CacheStatus.
            event.putExtra("com.miritix.fallyipupa.extra.STATUS", status.name());
            event.putExtra("com.miritix.fallyipupa.extra.FILE", key);
            localBroadcast.sendBroadcast(event);
            if(externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * A null cache removes the name from the registry, and a null or empty name is ignored.
     * Example: registerCache("a", m) stores m under "a", and registerCache("a", null) removes it
     * again.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if(cacheRegistry != null)
            {
                if(cache != null)
                    cacheRegistry.put(filename, cache);
                else
                    cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that is not registered, and before
     * anything has ever been registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the save counts as
     * saved.
     */
    private boolean hasChangedSinceSave()
    { return lastChangeTime > lastSaveTime; }

    /**
     * Persists a per-file flag under the key "notfound_" plus the file name, in the private
     * preferences named after this class. loadCache reads the flag and skips that file from then
     * on, and apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPrefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(sharedPrefs != null)
            {
                SharedPreferences.Editor editPrefs = sharedPrefs.edit();
                if(editPrefs != null)
                {
                    editPrefs.putBoolean("notfound_" + filename, true);
                    editPrefs.apply();
                }
            }
        }
    }

    /**
     * Saves only the current file; with an empty currentFile startSaving does nothing.
     */
    private void saveIfChanged()
    {
        if(hasChangedSinceSave())
        {
            startSaving(currentFile, cache);
        }
    }

    /**
     * The saver receives only the file name, so the map is put in the registry under that name
     * before the saver is started. ContextCompat uses startForegroundService from Android O on,
     * and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null)
        {
            // Drops the request while a save of the same name is in flight; the saver receiver
            // clears savingFile on SAVED, CANCELLED and ERROR.
            if(!filename.equals(savingFile))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, cache);
                saveIntent.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveCache(String filename)
    { startSaving(filename, cache); }

    /**
     * Starts the loader as a plain service without MERGE_AND_DELETE, so its LOADED result is
     * applied only if the name is still the current file when it arrives.
     */
    void startLoading(String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            // Same duplicate guard as for saving; the loader receiver clears loadingFile on
            // LOADED, CANCELLED, FILE_NOT_FOUND and ERROR.
            if(!filename.equals(loadingFile))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadIntent);
                // Stops the save receivers from loading this file a second time once the pending
                // save finishes.
                if(filename.equals(nextFile))
                    nextFile = "";
            }
        }
    }

    /**
     * Makes the named file's map current. A map already in the registry is reused and takes over
     * this service's callbacks; otherwise the name is registered and loaded.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if(newCache == null)
        {
            // No map is registered for this file. An empty map becomes current at once (with
            // merge, the outgoing map itself), is registered under the name, and is filled when
            // the loader reports LOADED.
            if(!merge || cache == null)
                cache = new AudioCacheMap(deleteCallback);
            // The listener is attached in both branches, so every change in the new current map
            // stamps lastChangeTime.
            cache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, cache);
            startLoading(filename);
        }
        else
        {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            // Passes the outgoing map to newCache.merge only when the two are different objects,
            // which skips merging a map into itself when the registry already holds the current
            // map under this name.
            if(merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }

        // Set only after cache has been switched, so download requests made afterwards carry the
        // name that matches the map.
        this.currentFile = filename;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce and setOngoing let repeated progress updates change the notification
     * without alerting again and keep it from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a uri is held once however often DOWNLOADING arrives for it.
     */
    private void addQueued(String uri)
    {
        if(queuedDownloads == null)
            queuedDownloads = new ArraySet<>();
        queuedDownloads.add(uri);
    }

    /**
     * False for a null uri and whenever the set is null, which is its state when nothing is
     * queued.
     */
    boolean isQueued(String uri)
    { return queuedDownloads != null && uri != null && queuedDownloads.contains(uri); }

    /**
     * Reports a finished download together with the path of the file it was written to.
     */
    void broadcastDownloaded(String uri, String filepath)
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.DOWNLOADED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
        event.putExtra("com.miritix.fallyipupa.extra.TO_PATH", filepath);
        localBroadcast.sendBroadcast(event);
    }

    /**
     * Reports a removed file; it is used both by deleteCallback and by the result of
     * deleteCachedFile.
     */
    void broadcastDeleted(String uri, String filepath)
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.DELETED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
        event.putExtra("com.miritix.fallyipupa.extra.TO_PATH", filepath);
        localBroadcast.sendBroadcast(event);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no text to
     * report.
     */
    void broadcastError()
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.FILE", "");
        localBroadcast.sendBroadcast(event);
    }

    /**
     * Error for a single uri, carrying a message that a receiver can show.
     */
    void broadcastErrorMessage(String uri, String errorMsg)
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE", errorMsg);
        event.putExtra("com.miritix.fallyipupa.extra.FILE", uri);
        localBroadcast.sendBroadcast(event);
    }

    /**
     * Sent after a plain load has been applied to the current map and after a merge load has been
     * merged into it.
     */
    void broadcastLoaded(String filename)
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.LOADED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(event);
    }

    /**
     * Sent for a cancelled save or a cancelled load, naming the file.
     */
    void broadcastCancelled(String filename)
    {
        Intent event = new Intent();
        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.CANCELLED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(event);
    }

    @Override
    public void onCreate()
    {
        // The broadcast manager must exist before anything else here, because statusCallback and
        // every receiver registration use it.
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Static, so every map resolves its files under the audio_cache folder in this app's
        // external files directory.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache");
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. IMPORTANCE_LOW posts without sound,
        // and VISIBILITY_SECRET hides the notification on the lock screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps out the EMPTY instance before the listener is set below, so this service never
        // attaches its callback to that instance.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteCallback);
        cache.statusListener = statusCallback;

        // The null checks make each registration happen once per instance; onDestroy unregisters
        // each receiver and sets it back to null.
        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.fallyipupa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.fallyipupa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.fallyipupa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.fallyipupa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first save request is not dropped.
                savingFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.fallyipupa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first load request is not dropped.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory()
    { super.onLowMemory(); }

    @Override
    public boolean onUnbind(Intent intent)
    { return true; }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a fresh binder that wraps this instance, so clients reach the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not restart the
     * service after its process is killed unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if(action.equals("com.miritix.fallyipupa.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.miritix.fallyipupa.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
            // Without a FILENAME extra the current file is saved. Example: no extra, currentFile
            // "favs" and ONLY_IF_CHANGED set, with lastChangeTime 500 and lastSaveTime 800, leads
            // to no save.
            if((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged =
                intent.getBooleanExtra("com.miritix.fallyipupa.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChangedSinceSave())
                saveCache(filename);
        }
        else if(action.equals("com.miritix.fallyipupa.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            // Loads without changing currentFile, so the result is applied only when the name is,
            // or by then has become, the current file.
            startLoading(filename);
        }
        else if(action.equals("com.miritix.fallyipupa.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }
        else if(action.equals("com.miritix.fallyipupa.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            boolean overwrite =
                intent.getBooleanExtra("com.miritix.fallyipupa.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.miritix.fallyipupa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT");

            startDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.miritix.fallyipupa.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
            // The boolean result is dropped; the caller learns the outcome from the DELETED or
            // ERROR broadcast.
            deleteCachedFile(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    { super.onTaskRemoved(intent); }

    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            // Receivers are removed before the final save, so the saver's result for that save
            // never reaches this instance.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile lets saveIfChanged below start a save even if one for the same
            // file is still in flight.
            savingFile = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cache is set to null. startSaving registers the map under currentFile, so
        // the saver can still reach it after this instance is gone.
        saveIfChanged();

        if(cache != null)
        {
            // Detaches the map, which stays reachable through the registry, so its later status
            // changes and deletes no longer call back into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Merges another saved file into the current map. The name must be non-null. Files flagged by
     * markNotFound and the current file itself are skipped. The loader gets MERGE_AND_DELETE, so
     * LOADED takes the merge-and-delete path and FILE_NOT_FOUND sets the flag. loadingFile is left
     * alone, so merge loads are not deduplicated.
     */
    public void loadCache(String filename)
    {
        if(filename.length() > 0)
        {
            boolean notFound = false;
            if(filename.length() > 0)
            {
                SharedPreferences sharedPrefs =
                    getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if(sharedPrefs != null)
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
            if(!notFound)
            {
                if(!filename.equals(currentFile))
                {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
                    loadIntent.putExtra("com.miritix.fallyipupa.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

    /**
     * Switches the current file; the name must be non-null. With a current named file, its map is
     * registered and saved under the old name and the new file is made current without merging.
     * With no current name, the unnamed map's entries are carried into the new file. Example:
     * currentFile "" with downloads recorded, then selectFile("a") with nothing registered for
     * "a", keeps the same map object, registers it as "a" and starts a load.
     */
    public void selectFile(String filename)
    {
        if(filename.length() > 0)
        {
            if(cache != null)
            {
                if(!filename.equals(currentFile))
                {
                    if(currentFile != null && currentFile.length() > 0 && cache != null)
                    {
                        // Registering under the old name lets a later selectFile back to it find
                        // the map with getCache and reuse it without loading again.
                        AudioCacheService.registerCache(currentFile, cache);
                        saveCache(currentFile);
                        setCurrentFile(filename, false);
                    }
                    else
                        setCurrentFile(filename, true);
                }
            }
            else
                setCurrentFile(filename, false);
        }
    }

    /**
     * Falls back to an empty item when no map exists, for example after onDestroy.
     */
    public CacheItem getCacheItem(String uri)
    { return cache != null ? cache.getItem(uri) : CacheItem.empty(); }

    public void setProgress(String uri, int progress)
    { if(cache != null) cache.setProgress(uri, progress); }

    public void setStatus(String uri, CacheItem.CacheStatus status)
    { if(cache != null) cache.setStatus(uri, status); }

    public void setInCache(String uri, boolean inCache)
    { if(cache != null) cache.setInCache(uri, inCache); }

    /**
     * Delegates to contains, the same check the downloader receiver uses to decide whether a
     * result belongs to the current map.
     */
    public boolean isDownloaded(String uri)
    { return cache != null ? cache.contains(uri) : false; }

    public boolean isCached(String uri)
    { return cache != null ? cache.isCached(uri) : false; }

    public String getFilePath(String uri)
    { return cache != null ? cache.getFilePath(uri) : ""; }

    /**
     * Resolves the name under the static directory set in onCreate; the name itself is not
     * checked.
     */
    public String getCacheFilePath(String fileName)
    { return new File(AudioCacheMap.directory, fileName).getAbsolutePath(); }

    /**
     * A plain download that neither overwrites nor autoplays.
     */
    public boolean download(String uri)
    { return startDownload(uri, false, false, null); }

    /**
     * Returns true when the uri is already queued, when it is cached and its file exists, or when
     * a download was started. It returns false with no map, with an empty uri, or when the network
     * is unavailable. Example: a cached uri whose file has since been removed falls through and is
     * downloaded again.
     */
    public boolean startDownload(
        String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isQueued(uri))
            return true;

        if(cache != null && uri != null && uri.length() > 0)
        {
            // With overwrite set, the cache check is skipped and the download is started in any
            // case.
            if(!overwrite && cache.isCached(uri))
            {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);
                if(file.exists())
                {
                    // Setting READY also stamps lastChangeTime through statusCallback, so the map
                    // will be saved.
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    Intent event = new Intent();
                    event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.ALREADY_IN_CACHE");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
                    event.putExtra("com.miritix.fallyipupa.extra.TO_PATH", filePath);
                    localBroadcast.sendBroadcast(event);

                    return true;
                }
            }

            // QUEUED is set only once the network check passes, so a refused request leaves the
            // status unchanged.
            if(NetworkChecker.isNetworkAvailable())
            {
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // Makes sure the cache directory exists before the downloader writes into it.
                File file = new File(cache.getDirectory());
                file.mkdirs();

                // The target path is stored in the map first, and the intent then reads it back
                // from the map, so both always agree.
                String toFile = cache.createFilePath(uri);
                cache.setFilePath(uri, toFile);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.TO_PATH", cache.getFilePath(uri));
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.AUTOPLAY", autoplay);
                // Tags the download with the map file it was started for, so the receiver can tell
                // whether the result belongs to the current map or must be relayed to the updater.
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null)
                    downloadIntent.putExtra
                        ("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.miritix.fallyipupa.extra.OVERWRITE", false);
                // Asks the downloader to refuse responses whose type is text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra
                    ("com.miritix.fallyipupa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                Notification builtNotification =
                    getNotificationBuilder().setContentText("").build();
                // The count is raised and the foreground notification shown for each download
                // started. The receivers lower the count on DOWNLOADED, CANCELLED and ERROR, clamp
                // it at zero, and leave the foreground when it reaches zero.
                activeDownloads++;
                // Every download uses the same notification id, so PROGRESS updates sent with
                // notify replace this one notification.
                startForeground(R.id.audio_download_notification, builtNotification);

                // Queued only after the intent is sent, so the early return at the top of this
                // method holds only for downloads that were really started.
                addQueued(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING entries. The counts and the status change only
     * when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String uri)
    {
        if(cache != null && uri != null && uri.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if(status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent cancelIntent = new Intent("com.miritix.fallyipupa.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra
                    ("com.miritix.fallyipupa.extra.FROM_URI", uri);
                cancelIntent.putExtra
                    ("com.miritix.fallyipupa.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra
                    ("com.miritix.fallyipupa.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the request was handled: an asynchronous delete was started, the file was
     * already missing and the entry was reset, or the path was empty. It returns false when there
     * is no map, the key is empty, storage is unavailable or the key is not cached.
     */
    public boolean deleteCachedFile(final String key)
    {
        if(cache != null && key != null && key.length() > 0 && NetworkChecker.isStorageAvailable()
                && cache.isCached(key))
        {
            final String filePath = cache.getFilePath(key);
            if(filePath != null && filePath.length() > 0)
            {
                File file = new File(filePath);
                if(file.exists())
                {
                    FileDeleter deleter = new FileDeleter(
                        new FileDeleter.DeleteResultListener()
                    {
                        @Override
                        public void onResult(boolean deleted)
                        {
                            if(deleted)
                            {
                                // On success the entry is marked as not cached and set back to
                                // READY, and those status changes stamp lastChangeTime.
                                cache.setInCache(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, filePath);
                            }
                            else
                                broadcastErrorMessage(key,
                                    getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    deleter.execute(filePath);
                    return true;
                }
                else
                {
                    // With the file already gone the entry is reset at once, and only
                    // STATUS_CHANGE broadcasts are sent, with no DELETED broadcast.
                    cache.setInCache(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A result counts for this service when it is tagged with the current file or the current map
     * holds the uri; a cancel or an error also counts when the uri is queued here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filenameExtra =
                intent.getStringExtra("com.miritix.fallyipupa.extra.AUDIO_CACHE_FILENAME");
            // Results tagged with another file are still handled when the current map already
            // holds the uri; a cancel or an error also when this service queued the download.
            boolean forCurrentPlaylist =
                (filenameExtra != null && filenameExtra.equals(currentFile));

            // Adding the uri to the queued set makes a later startDownload for it return at once.
            if("com.miritix.fallyipupa.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                    (forCurrentPlaylist || cache.contains(uri)))
                {
                    String filepath = intent.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addQueued(uri);

                    Intent event = new Intent();
                    event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.DOWNLOADING");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("com.miritix.fallyipupa.extra.FROM_URI", uri);
                    event.putExtra("com.miritix.fallyipupa.extra.TO_PATH", filepath);
                    localBroadcast.sendBroadcast(event);
                }
            }

            // Marks the file as cached and as DOWNLOADED, fires any autoplay intent, and releases
            // the queue entry and the count, all only when the current map is concerned.
            if("com.miritix.fallyipupa.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
                if(uri != null && uri.length() > 0)
                {
                    boolean inCurrentCache = forCurrentPlaylist || cache.contains(uri);
                    if(inCurrentCache)
                    {
                        String filepath = intent.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH");
                        cache.setInCache(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay =
                            intent.getBooleanExtra("com.miritix.fallyipupa.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra
                                ("com.miritix.fallyipupa.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                // A PendingIntent that has been cancelled is ignored, and the rest
                                // of the handling goes on.
                                try{ autoplayIntent.send(); } catch (PendingIntent.CanceledException e){}
                            }
                        }
                        // Computed before the uri is removed from the queued set below, since
                        // isQueued would be false afterwards.
                        boolean decreaseActives = forCurrentPlaylist || isQueued(uri);
                        if(queuedDownloads != null)
                        {
                            queuedDownloads.remove(uri);
                            if(queuedDownloads.isEmpty())
                                queuedDownloads = null;
                        }
                        broadcastDownloaded(uri, filepath);
                        if(decreaseActives)
                        {
                            activeDownloads--;
                            // When the last active download ends, the map is saved if it changed
                            // and the foreground notification is removed.
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if(!forCurrentPlaylist)
                    {
                        // record the download in the audio cache it was started for
                        String filepath = intent.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH");
                        if(filenameExtra != null && !filenameExtra.isEmpty() &&
                            uri != null && !uri.isEmpty() &&
                            filepath != null && !filepath.isEmpty())
                        {
                            // Copies every extra of the original result, including
                            // AUTOPLAY_INTENT, and adds KEY and PATH. The updater's reply comes
                            // back to AudioCacheUpdaterReceiver. Nothing is relayed when the tag,
                            // the uri or the path is missing.
                            Intent intentRelay = new Intent(
                                "com.miritix.fallyipupa.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                intentRelay.putExtras(intent.getExtras());
                            // Autoplay has fired above when the current map holds the uri.
                            if(inCurrentCache)
                                intentRelay.removeExtra("com.miritix.fallyipupa.extra.AUTOPLAY");
                            intentRelay.putExtra
                                ("com.miritix.fallyipupa.extra.AUDIO_CACHE_FILENAME", filenameExtra);
                            intentRelay.putExtra
                                ("com.miritix.fallyipupa.extra.KEY", uri);
                            intentRelay.putExtra
                                ("com.miritix.fallyipupa.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentRelay);
                        }
                    }
                }
                return;
            }

            // Updates only the shared notification and changes neither the map nor the counts.
            if("com.miritix.fallyipupa.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                    (forCurrentPlaylist || cache.contains(uri)))
                {
                    long progress = intent.getLongExtra("com.miritix.fallyipupa.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.miritix.fallyipupa.extra.TOTAL_BYTES", 0);
                    String filepath = intent.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH");
                    String filename = "";
                    // Keeps the last path segment for display. Example:
                    // "/data/audio_cache/song.mp3" gives "song.mp3", and "a\b.mp3" with no slash
                    // gives "b.mp3".
                    if(filepath != null)
                    {
                        filename = filepath;
                        int pos = filename.lastIndexOf('/');
                        if(pos < 0)
                            pos = filename.lastIndexOf('\\');
                        if(pos >= 0)
                            filename = filename.substring(pos + 1);
                    }
                    Notification builtNotification =
                        getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify
                        (R.id.audio_download_notification, builtNotification);
                }
                return;
            }

            // A uri that is only queued here, with no entry in the current map, has no status to
            // change, but still releases its count.
            if("com.miritix.fallyipupa.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                    (forCurrentPlaylist || cache.contains(uri) || isQueued(uri)))
                {
                    if(forCurrentPlaylist || cache.contains(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // The count is lowered only for downloads this service counted, so results for
                    // downloads started elsewhere leave it alone.
                    boolean decreaseActives = forCurrentPlaylist || isQueued(uri);
                    if(decreaseActives)
                    {
                        if(queuedDownloads != null)
                        {
                            queuedDownloads.remove(uri);
                            if(queuedDownloads.isEmpty())
                                queuedDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Sends ERROR with the downloader's message when there is one, and the generic ERROR
            // otherwise.
            if("com.miritix.fallyipupa.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
                if(uri != null && uri.length() > 0 &&
                    (forCurrentPlaylist || cache.contains(uri) || isQueued(uri)))
                {
                    if(forCurrentPlaylist || cache.contains(uri))
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent event = new Intent();
                        event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.ERROR");
                        event.addCategory(Intent.CATEGORY_DEFAULT);
                        event.putExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE", errorMessage);
                        event.putExtra("com.miritix.fallyipupa.extra.FILE", uri);
                        localBroadcast.sendBroadcast(event);
                    }
                    else
                        broadcastError();
                    // Same release of the queue entry and the count as on DOWNLOADED and
                    // CANCELLED.
                    boolean decreaseActives = forCurrentPlaylist || isQueued(uri);
                    if(decreaseActives)
                    {
                        if(queuedDownloads != null)
                        {
                            queuedDownloads.remove(uri);
                            if(queuedDownloads.isEmpty())
                                queuedDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Acts only on results for the name in savingFile. Each of the three results clears it and
     * then starts the pending nextFile load, so a load that waited behind a save runs whatever the
     * save's outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.miritix.fallyipupa.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    // Only a successful save stamps lastSaveTime; after a cancel or an error the
                    // map stays unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent event = new Intent();
                    event.setAction("com.miritix.fallyipupa.AudioCache.broadcast.SAVED");
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra("com.miritix.fallyipupa.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(event);

                    savingFile = "";

                    if(nextFile != null && nextFile.length() > 0)
                    {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }

            if("com.miritix.fallyipupa.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if(nextFile != null && nextFile.length() > 0)
                    {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }

            if("com.miritix.fallyipupa.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastError();

                    savingFile = "";

                    if(nextFile != null && nextFile.length() > 0)
                    {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from the loader. Results of merge loads started by loadCache are told apart
     * by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.miritix.fallyipupa.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.miritix.fallyipupa.extra.MERGE_AND_DELETE", false);

                    // The loaded map, found in the registry under its file name, receives the
                    // current map's entries, becomes current and is registered under currentFile.
                    // The source file is then deleted, flagged as not found and dropped from the
                    // registry. Example: current "favs" and loadCache("old") end with the merged
                    // map registered as "favs" and "old" gone.
                    if(mergeAndDelete)
                    {
                        boolean mergedOK = false;
                        if(filename.length() > 0)
                        {
                            if(!filename.equals(currentFile))
                            {
                                // Merge the loaded cache into the current one,
                                // then delete the loaded cache's file

                                AudioCacheMap newCache = AudioCacheService.getCache(filename);
                                // No map registered for the loaded name means nothing was merged,
                                // so no LOADED is broadcast.
                                if(newCache != null)
                                {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = statusCallback;

                                    if(newCache != cache && cache != null)
                                        newCache.merge(cache);
                                    cache = newCache;

                                    AudioCacheService.registerCache(currentFile, cache);

                                    // getFileStreamPath resolves the name in this app's private
                                    // files directory, which is where the merged source file is
                                    // deleted from.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if(file.exists())
                                    {
                                        FileDeleter deleter = new FileDeleter(
                                                new FileDeleter.DeleteResultListener() {
                                                    @Override
                                                    public void onResult(boolean success)
                                                    { /* nothing to do */ }
                                                });
                                        deleter.execute(path);
                                    }
                                    // Flagging the file makes loadCache skip it from now on, even
                                    // if the asynchronous delete fails.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if(cacheRegistry != null)
                                        cacheRegistry.remove(filename);

                                    mergedOK = true;
                                }
                            }
                        }

                        if(mergedOK)
                        {
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load that finishes after the user switched to another file is ignored.
                        // Example: select "a", then "b", then LOADED for "a" arrives, and nothing
                        // changes.
                        if(filename.equals(currentFile))
                        {
                            // With merge set, the current map's entries go into the map the loader
                            // registered under this name, and that map becomes current.
                            setCurrentFile(filename, true);

                            if(filename.equals(nextFile))
                                nextFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // loading of this file is finished
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if("com.miritix.fallyipupa.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
                return;
            }

            // For a merge load the missing file is flagged so loadCache stops asking for it; for a
            // plain load in flight an ERROR is broadcast.
            if("com.miritix.fallyipupa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.miritix.fallyipupa.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
                return;
            }

            // Errors from merge loads are dropped silently; a plain load in flight gets the
            // generic ERROR.
            if("com.miritix.fallyipupa.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.miritix.fallyipupa.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.miritix.fallyipupa.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete)
                {
                    if(filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();

                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's replies to relayed downloads that were tagged with another map file;
     * the count is lowered only for keys queued here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.fallyipupa.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.miritix.fallyipupa.extra.PATH");
                    boolean autoplay =
                        intent.getBooleanExtra("com.miritix.fallyipupa.extra.AUTOPLAY", false);
                    // AUTOPLAY is still present only when the current map did not already fire it
                    // while handling DOWNLOADED.
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.miritix.fallyipupa.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null)
                        {
                            try{ autoplayIntent.send(); }
                            catch(PendingIntent.CanceledException e){}
                        }
                    }
                    // Checked before removing the key, since the removal below would make isQueued
                    // false.
                    boolean wasQueued = isQueued(key);
                    if(wasQueued)
                    {
                        boolean decreaseActives = wasQueued;
                        if (queuedDownloads != null)
                        {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty())
                                queuedDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (decreaseActives)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
                return;
            }

            // A cancel or an error from the updater sends no broadcast and only releases the queue
            // entry and the count.
            if("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.fallyipupa.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    boolean wasQueued = isQueued(key);
                    if(wasQueued)
                    {
                        boolean decreaseActives = wasQueued;
                        if(decreaseActives)
                        {
                            if(queuedDownloads != null)
                            {
                                queuedDownloads.remove(key);
                                if(queuedDownloads.isEmpty())
                                    queuedDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if("com.miritix.fallyipupa.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.miritix.fallyipupa.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    boolean wasQueued = isQueued(key);
                    // Keys not queued here are ignored, so the count is never lowered for
                    // downloads this service did not start or see.
                    if(wasQueued)
                    {
                        boolean decreaseActives = wasQueued;
                        if(decreaseActives)
                        {
                            if(queuedDownloads != null)
                            {
                                queuedDownloads.remove(key);
                                if(queuedDownloads.isEmpty())
                                    queuedDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
