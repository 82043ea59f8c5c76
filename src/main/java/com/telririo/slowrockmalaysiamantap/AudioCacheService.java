/*
 * Keeps a map of cached audio files keyed by source URI, tied to a named cache file, and runs it
 * as an Android service that helper services report back to. Commands and bound calls start
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with explicit intents.
 * Four local receivers take their result broadcasts, update the active map and send this service's
 * own AudioCache broadcasts. The state shared across these paths is the active map with its
 * filename, a static registry of maps by filename, timestamps that decide whether the map needs
 * saving, and a set of pending downloads with a counter that keeps the foreground download
 * notification up. onCreate must run before any command or bound call, since it sets the cache
 * directory, listeners and receivers those paths rely on.
 */
package com.telririo.slowrockmalaysiamantap;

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
 * Bound clients get a ServiceBinder wrapping this instance and call the public methods directly.
 * Started commands arrive as intents in onStartCommand; both routes act on the same fields.
 */
public class AudioCacheService
    extends Service
    implements AudioLoaderTask {

    /**
     * Carries every broadcast this service sends and receives, so all of them stay inside the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the active map belongs to; empty until useCache sets it. Save and
     * load commands fall back to it when no filename is given, and downloads are tagged with it so
     * their results can be matched to the active map.
     */
    private String currentFilename = "";
    /**
     * Filename of a load to run once the save in progress ends; the saver receiver starts it on
     * SAVED, CANCELLED or ERROR, and startLoading clears it when that file starts loading.
     */
    private String pendingLoadFilename = "";
    /**
     * Filename of the save in flight; a second save of the same name is skipped while it is set,
     * and only saver results for this name are handled.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, used the same way as savingFilename but for AudioCacheLoader
     * results.
     */
    private String loadingFilename;
    /**
     * Wall-clock milliseconds of the last status change or load, stamped by statusBroadcaster and
     * the loader receiver.
     */
    private long changedAt;
    /**
     * Start time of the last save that reported SAVED; compared with changedAt by isDirty.
     */
    private long savedAt;
    /**
     * Start time of the save in flight, copied into savedAt only when that save succeeds.
     */
    private long savingAt;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted toward the foreground notification; it is raised when a download
     * starts, lowered as each ends, and clamped at zero, and stopForeground runs when it reaches
     * zero.
     */
    private int activeDownloads;
    /**
     * URIs of downloads this service started or saw reported as downloading. Null stands for
     * empty: every removal path resets it to null once the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, it also receives each status change after statusBroadcaster has broadcast it.
     */
    private StatusListener clientListener;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because registering the receivers below and every broadcast helper uses
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache's static helpers have no Context of their own.
        NetworkState.init(this);
        // Static, so every AudioCacheMap resolves its files under the app cache directory's audio
        // subfolder.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; on older versions the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            // A low-importance channel with no lock-screen content, badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or placeholder cache map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Status changes from the map pass through statusBroadcaster, which marks the cache dirty
        // and rebroadcasts them.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is created and registered only once per instance, and onDestroy
        // unregisters and nulls it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT to the filter lets intents that carry that category still
            // match, since an intent matches only when the filter holds every category the intent
            // has.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // The saver receiver takes AudioCacheSaver results and releases savingFilename so the next
        // save can start.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset the file being saved.
                savingFilename = "";
            }
        }

        // The loader receiver takes AudioCacheLoader results for both plain loads and merge loads.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset the file being loaded.
                loadingFilename = "";
            }
        }

        // The updater receiver takes AudioCacheUpdater results for downloads that finished while
        // tagged with another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an action matching none of the branches does nothing.
        String action = intent.getAction();
        if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
            // An empty or missing FILENAME extra falls back to currentFilename. If both are empty,
            // startSaving or startLoading gets an empty name and does nothing.
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when dirty: changedAt 1500 with savedAt
            // 1200 saves, while equal values skip it. Without the flag the save always starts.
            if (!onlyIfChanged || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Goes through startLoading, so a second load of a file already loading is skipped.
            startLoading(filename);
        } else if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false);
            // The optional PendingIntent is sent once the download completes, provided AUTOPLAY is
            // true.
            PendingIntent onDownloaded = intent.getParcelableExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, onDownloaded);
        } else if (action.equals("com.telririo.slowrockmalaysiamantap.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder around this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so that no helper result can change state while the
        // service shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A dirty map is handed to AudioCacheSaver under currentFilename before the service lets
        // go of it.
        flushIfChanged();
        // The map may stay reachable through the static registry, so its listeners are cleared to
        // stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Does nothing when the map is clean; startSaving also does nothing when no cache file has
     * been chosen yet.
     */
    private void flushIfChanged() {
        if (isDirty()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private boolean isDirty() {
        // The cache counts as dirty when the last change is newer than the start of the last
        // confirmed save. For example, changedAt 1500 and savedAt 1200 means dirty. A save started
        // at 1600 clears it, once its SAVED arrives, until the next change.
        return changedAt > savedAt;
    }

    /**
     * Always saves the active map, whether or not it is dirty.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The intent carries only the filename, not the map, so registering the map under that name
     * pairs the two for the save.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 &&
            map != null) {
            // A save of the same name is skipped while one is in flight. A different name replaces
            // savingFilename, so a later SAVED for the earlier name fails the match in the saver
            // receiver and is ignored.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, map);
                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded before the save starts, so savedAt marks when the save began and any
                // change made while it runs still counts as unsaved.
                savingAt = System.currentTimeMillis();

                // On API 26 and later this starts the saver as a foreground service, which must
                // then call startForeground shortly.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * The same filename is not loaded twice at once; loadingFilename is cleared by the loader
     * receiver when a result arrives.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Starting the deferred file here means the saver receiver will not start it a
                // second time.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE. When the loader reports it LOADED, the
     * loader receiver merges and deletes it as traced there. Files already marked not found in
     * preferences, and the active file itself, are skipped.
     */
    public final void loadForMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The key is "notfound_" followed by the filename, the same key markNotFound
                    // writes.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
                    intent.putExtra("com.telririo.slowrockmalaysiamantap.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the active cache file. The same name does nothing. With no current name, the
     * in-memory entries are carried into the new file. Otherwise the current map is registered and
     * saved under its old name first, and then a registered or fresh map is used for the new one.
     */
    public final void changeCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    useCache(filename, true);
                    return;
                }
                // Registering before the save keeps the old map reachable by name after cacheMap
                // is replaced by useCache below.
                registerMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            // Also reached when cacheMap is null, and a fresh map is then created for the new
            // file.
            useCache(filename, false);
        }
    }

    /**
     * With no registered map for the filename, a fresh map (or, when merging, the active map) is
     * registered and a load is started to fill it. An existing map gets this service's listeners
     * and becomes active.
     */
    private void useCache(String filename, boolean mergeExisting) {
        AudioCacheMap map = lookupMap(filename);
        if (map == null) {
            // When merging into an existing active map, that same map object is registered under
            // the new name and filled by the load; otherwise a new empty map replaces it.
            if (!mergeExisting || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            startLoading(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusBroadcaster;
            // Entries of the active map are merged into the registered map, which then becomes
            // active; with mergeExisting false the active map is simply dropped.
            if (mergeExisting && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after cacheMap is in place for this name.
        currentFilename = filename;
    }

    /**
     * Lazily creates the set, because every removal path nulls it once it is empty.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Asks for a download without overwrite, autoplay or completion intent; the result follows
     * startDownload.
     */
    public final boolean requestDownload(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * One builder is built once and shared by every download. All updates go to the same
     * notification id, so one notification covers all downloads.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
                )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its file already exists (marked READY and
     * announced with ALREADY_IN_CACHE), or when a download starts. It returns false with no active
     * map, with a null or empty key, or when the network is down.
     */
    public final boolean startDownload(String key, boolean overwriteExisting, boolean autoplay, PendingIntent onDownloaded) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // A map entry whose file is missing on disk falls through and is downloaded again.
            if (!overwriteExisting && cacheMap.hasFile(key)) {
                String savePath = cacheMap.pathOf(key);
                File saveFile = new File(savePath);
                if (saveFile.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent ready = new Intent();
                    ready.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.ALREADY_IN_CACHE");
                    ready.addCategory(Intent.CATEGORY_DEFAULT);
                    ready.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", key);
                    ready.putExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH", savePath);
                    localBroadcastManager.sendBroadcast(ready);
                    return true;
                }
            }
            if (NetworkState.isConnected()) {
                // Only a download that starts is counted and shown, since only its end counts down
                // and removes the notification.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // Repeated calls with the same id update the one foreground notification rather
                // than adding another.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // Makes sure the audio directory exists before the downloader writes into it.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new path is assigned for each download and read back through pathOf for the
                // TO_PATH extra.
                String newPath = cacheMap.newPath(key);
                cacheMap.setPath(key, newPath);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", key);
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH", cacheMap.pathOf(key));
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", autoplay);
                // The receivers compare this tag with currentFilename to decide whether a result
                // belongs to the active map.
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.TIMESTAMP", System.currentTimeMillis());
                if (onDownloaded != null) {
                    download.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT", onDownloaded);
                }
                // The downloader always gets OVERWRITE false; overwriteExisting only decides
                // whether the cache check above is skipped.
                download.putExtra("com.telririo.slowrockmalaysiamantap.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                download.putStringArrayListExtra("com.telririo.slowrockmalaysiamantap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(download);
                // Marked pending after the start, so a repeat request for the same URI returns
                // true at the top without a second download.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(uri);
            // Only queued or running downloads, or one still pending for a cache file switched
            // away from, get a cancel request. Entries in any other state are left alone.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING || isPending(uri)) {
                // The CANCEL action goes to FileDownloader itself, which answers through the
                // CANCELLED broadcast handled by the downloader receiver.
                Intent cancel = new Intent("com.telririo.slowrockmalaysiamantap.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", uri);
                cancel.putExtra("com.telririo.slowrockmalaysiamantap.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the active filename, matching the tag used when downloads start.
                cancel.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Static and given a Context, so it takes no state from the instance. apply writes the flag
     * asynchronously, and loadForMerge reads it to skip the file later.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Tells clients a file for this URI now exists at path; it is sent both from the downloader
     * results and from the updater results.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", key);
        downloaded.putExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Returns true whenever the map has a file entry for the URI, even if the path is empty or the
     * deletion later fails. The deletion result arrives later as a DELETED or ERROR broadcast from
     * the callback.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.hasFile(uri)) {
                final String path = cacheMap.pathOf(uri);
                if (path != null && path.length() > 0) {
                    File deleteFile = new File(path);
                    if (deleteFile.exists()) {
                        // Deletion runs off the calling thread. On success the entry is unflagged,
                        // set READY and announced; on failure an ERROR names the path.
                        BackgroundTask delete = new BackgroundTask(
                            new BackgroundTask.TaskCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setFlag(uri, false);
                                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                        delete.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset the same way but no
                        // DELETED broadcast is sent.
                        cacheMap.setFlag(uri, false);
                        cacheMap.setState(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String uri, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", uri);
        deleted.putExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deleted);

    }

    final void broadcastLoaded(String filename) {
        Intent loaded = new Intent();
        loaded.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Sent with an empty FILE extra and no message, for failures with nothing more to report.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * The FILE extra holds whatever the caller passes; the delete paths pass the URI.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent error = new Intent();
        error.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE", errorMessage);
        error.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * Returns an empty item rather than null when there is no active map.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsEntry(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    public final void setFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.pathOf(uri);
        }
        return "";
    }

    // In-memory registry of AudioCacheMaps keyed by filename.
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Must be declared above cacheMap, because instance field initializers run in textual order
     * and cacheMap's initializer passes this listener. It turns a deletion the map performed into
     * a DELETED or ERROR broadcast.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // The active cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * A null map removes the entry, and an empty filename is ignored. The registry is static and
     * lazily created, so entries outlive any single service instance.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not created yet, or for a name never
     * registered.
     */
    public static AudioCacheMap lookupMap(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        return cacheRegistry != null ? cacheRegistry.get(filename) : null;
    }

    /**
     * Installed on every map this service makes active, so any state change there marks the cache
     * dirty before clients hear of it.
     */
    private StatusListener statusBroadcaster = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // Stamped before the broadcast, so a client reacting to it already sees the cache as
            // dirty.
            changedAt = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name, for receivers to turn back into a
            // CacheState.
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.extra.STATUS", status.name());
            broadcast.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(broadcast);
            if (clientListener != null) {
                clientListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Handles FileDownloader results. current is true when the download was tagged with the active
     * cache file, and a URI present in the active map is also handled even under another tag.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.AUDIO_CACHE_FILENAME");
            boolean current = filename != null && filename.equals(currentFilename);

            if ("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
                if (uri != null) {
                    // Downloads from the active file or already in the active map are marked
                    // DOWNLOADING, added to pending, and rebroadcast with their target path.
                    if (uri.length() > 0 && (current || cacheMap.contains(uri))) {
                        String path = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH");
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addPending(uri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI", uri);
                        downloading.putExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if ("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0) {
                        if (current || cacheMap.contains(uri)) {
                            String path = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH");

                            // The flag marks that a file for the entry now exists;
                            // deleteCachedFile clears it again.
                            cacheMap.setFlag(uri, true);
                            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                            // Fire the auto-play PendingIntent if the download asked for one.
                            if (intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false)) {
                                PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ignored) {}
                                }
                            }
                            // Computed before the URI leaves the pending set below, since removing
                            // it first would make isPending false.
                            boolean updateRemote = current || isPending(uri);
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(uri, path);
                            // Only downloads counted when they started, or tagged with the active
                            // file, lower the counter. When the last one ends, a dirty map is
                            // saved and the notification removed.
                            if (updateRemote) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    flushIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // The download belongs to another cache file, so AudioCacheUpdater is
                        // asked to record it there; its result returns through the updater
                        // receiver. This runs as well as the block above when that URI is also in
                        // the active map.
                        if (!current) {
                            String path = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH");
                            if (filename != null && ! filename.isEmpty() &&
                                uri != null && ! uri.isEmpty() &&
                                path != null && ! path.isEmpty()) {
                                Intent update = new Intent("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // The downloader's extras, including AUTOPLAY and its intent,
                                    // are copied first so the explicit extras below override any
                                    // of the same keys.
                                    update.putExtras(intent.getExtras());
                                }
                                update.putExtra("com.telririo.slowrockmalaysiamantap.extra.AUDIO_CACHE_FILENAME", filename);
                                update.putExtra("com.telririo.slowrockmalaysiamantap.extra.KEY", uri);
                                update.putExtra("com.telririo.slowrockmalaysiamantap.extra.PATH", path);
                                ContextCompat.startForegroundService(AudioCacheService.this, update);
                            }
                        }
                    }
                }
            }
            if ("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
                if (uri != null) {
                    if (uri.length() > 0 && (current || cacheMap.contains(uri))) {
                        // The title is the last path segment: "/cache/audio/song.mp3" gives
                        // "song.mp3", and a path with no separator is used whole.
                        String title = "";
                        long progress = intent.getLongExtra("com.telririo.slowrockmalaysiamantap.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.telririo.slowrockmalaysiamantap.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.TO_PATH");
                        if (path != null) {
                            int separatorAt = path.lastIndexOf('/');
                            if (separatorAt < 0) {
                                separatorAt = path.lastIndexOf('\\');
                            }
                            if (separatorAt >= 0) {
                                title = path.substring(separatorAt + 1);
                            } else {
                                title = path;
                            }
                        }
                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                            .build();
                        // Updates the foreground notification in place through the shared id.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
                if (uri != null) {
                    // Handled when the result belongs to the active map or the URI is still
                    // pending from an earlier file.
                    if (uri.length() > 0 && (current || cacheMap.contains(uri) || isPending(uri))) {
                        if (current || cacheMap.contains(uri)) {
                            // Only an entry in the active map is marked CANCELLED; a pending URI
                            // from another file only releases its count.
                            cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                        }
                        if (current || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.telririo.slowrockmalaysiamantap.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FROM_URI");
                if (uri != null) {
                    // The same match as CANCELLED: active-map entries get the ERROR state, and
                    // pending ones release their count.
                    if (uri.length() > 0 && (current || cacheMap.contains(uri) || isPending(uri))) {
                        if (current || cacheMap.contains(uri)) {
                            cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                        }
                        String error = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.ERROR");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message is sent in the FILE extra; with no message,
                            // broadcastError sends an empty one.
                            errorBroadcast.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILE", error);
                            localBroadcastManager.sendBroadcast(errorBroadcast);
                        } else {
                            broadcastError();
                        }
                        if (current || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.PATH");
                    // The AUTOPLAY extras here are the ones the downloader receiver copied into
                    // the updater request.
                    if (intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.telririo.slowrockmalaysiamantap.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Only a pending URI counts down toward stopping the foreground notification;
                    // either way, clients get a DOWNLOADED broadcast.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancellation and error carry no broadcast; they only release a pending
                    // count.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the save recorded in savingFilename, so
     * results for a replaced save are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the cache clean as of the save's start, so a change made while it ran
                    // still counts as unsaved.
                    savedAt = savingAt;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.telririo.slowrockmalaysiamantap.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    // A load deferred until this save ended starts now, whatever the save's
                    // outcome.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Rebroadcast as this service's CANCELLED, with the filename.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for plain loads and for the merge loads started by
     * loadForMerge.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean handled = false;
                        // The merged file's registered map receives the active entries, becomes
                        // the active map, and is registered under currentFilename. The merged
                        // file's entries then belong to the current name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = lookupMap(filename);
                            if (otherMap != null) {
                                if (otherMap != null) {
                                    otherMap.mapListener = mapListener;
                                    otherMap.statusListener = statusBroadcaster;
                                    if (otherMap != cacheMap) {
                                        if (cacheMap != null) {
                                            otherMap.mergeFrom(cacheMap);
                                        }
                                    }
                                    cacheMap = otherMap;
                                    registerMap(currentFilename, cacheMap);
                                }
                                // The merged file in the app's private files area is handed to the
                                // same BackgroundTask used for deletions, with a callback that
                                // ignores the result.
                                File map = getFileStreamPath(filename);
                                final String mapFilePath = map.getAbsolutePath();
                                if (map.exists()) {
                                    BackgroundTask task = new BackgroundTask(
                                        new BackgroundTask.TaskCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        }
                                    );
                                    task.execute(mapFilePath);
                                }
                                // Marked not found and dropped from the registry, so loadForMerge
                                // will not load it again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                handled = true;
                            }
                        }
                        // Only a merge that found a registered map counts. It marks the cache
                        // dirty so the merged result is saved, and reports LOADED.
                        if (handled) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the active one. A
                        // result for a file switched away from is ignored, but its load is over.
                        if (filename.equals(currentFilename)) {
                            // Since the name equals currentFilename, useCache finds the registered
                            // map, merges the active entries into it if it is a different object,
                            // and makes it active.
                            useCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared here instead of by a guard, because the active file is
                            // handled even when loadingFilename names something else.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                // Only the load in flight is reported and released.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged so loadForMerge skips it later; a missing plain
                // load is reported as an error when it is the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
                boolean mergeAndDelete =
                    intent.getBooleanExtra("com.telririo.slowrockmalaysiamantap.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped, with no broadcast and no state change.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
