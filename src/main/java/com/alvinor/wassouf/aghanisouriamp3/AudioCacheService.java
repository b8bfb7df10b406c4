/*
 * Keeps one AudioCacheMap as the current cache, starts downloads into it, and hands saving,
 * loading and updates of other cache files to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Work arrives through onStartCommand actions or
 * calls on the bound service; helpers answer with local broadcasts, which four inner receivers
 * turn into map changes and this service's own AudioCache broadcasts. A static registry keeps maps
 * by cache filename beyond any one instance. Each status change stamps lastChangeTime, a
 * successful save moves lastSaveTime to its start, and saveIfChanged writes only when the first is
 * newer. The foreground state lasts while activeDownloads is above zero.
 */
package com.alvinor.wassouf.aghanisouriamp3;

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

/*
    Keeps the active audio cache map, downloads items into it and saves and loads it
    through AudioCacheSaver and AudioCacheLoader. Results are reported with local broadcasts.
*/

public class AudioCacheService extends Service implements CacheStatusNotifier {
    /**
     * Name of the cache file the current map belongs to, "" until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when no filename extra is given, and a downloader answer
     * counts as focused only when its AUDIO_CACHE_FILENAME equals it.
     */
    String currentFile = "";
    /**
     * Filename of the save in flight. startSaver refuses a second save under the same name, and
     * the saver receiver accepts answers only for this name and then resets it to "".
     */
    private String pendingSaveFile;
    /**
     * Static registry of maps by cache filename, created on the first valid registerMap call and
     * shared by every instance of this service; ConcurrentHashMap allows reads and writes from
     * different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A load waiting behind a save: when the saver answers for the pending save (saved, cancelled
     * or error), a non-empty name here is loaded and the field reset to "". loadCache also clears
     * it when it starts that same file.
     */
    private String queuedLoadFile = "";
    /**
     * Filename of the load in flight; loadCache ignores a request for the same name until a loader
     * answer resets it to "".
     */
    private String pendingLoadFile;
    /**
     * Time of the last status change or load, from System.currentTimeMillis; hasUnsavedChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a saver starts; copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

    /**
     * Keys of downloads in flight. Null stands for empty: every removal nulls the set once it
     * empties, and markDownloading recreates it.
     */
    private Set<String> downloading;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Downloads that hold the foreground state. startDownload raises it; each finished, cancelled
     * or failed download that was counted lowers it, and reaching zero clamps it at 0, saves
     * pending changes and leaves the foreground.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;

    /**
     * Optional outside listener; innerStatusListener forwards each status change to it after
     * broadcasting, when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Given to every map this service makes current. A successful delete becomes a DELETED
     * broadcast with key and path; a failure becomes an ERROR broadcast whose message names the
     * file path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(final String key, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Built when the service object is constructed, before onCreate, so it starts without a status
     * listener; onCreate attaches innerStatusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Stamps lastChangeTime first, so a status change after the last save start makes
     * hasUnsavedChanges true, then broadcasts STATUS_CHANGE and finally forwards to
     * statusListener.
     */
    private StatusListener innerStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Prepares the notification channel and the current map, then registers four local receivers,
     * one per helper service, each only while its field is still null. Registering the saver and
     * loader receivers also resets the matching pending name to "", so no stale save or load
     * blocks a new one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" is the one
        // getNotificationBuilder posts to. Low importance with no lights, vibration, badge or lock
        // screen display keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map equal to AudioCacheMap.EMPTY is replaced like a null one, so after onCreate the
        // service holds its own map wired to deleteCallback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this.deleteCallback);
        }
        cacheMap.statusListener = innerStatusListener;
        // Each receiver hears only the actions of one helper; the same action names are matched
        // again inside its onReceive.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * Dispatches on the intent's action, so the intent and its action must be non-null. START and
     * SET_ITEM run no work beyond starting the service, and an unknown action is ignored.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed while no
     * start request is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.START")) {
        } else if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.SAVE_CACHE")) {
            // With no filename extra the current file is used; when both are empty, startSaver
            // receives null or "" and starts nothing.
            String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // ONLY_IF_CHANGED skips the save when no status change happened since the last
            // successful save started.
            if (intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache ignores a null or empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.DOWNLOAD")) {
            // Extras map straight onto startDownload; missing booleans default to false and a
            // missing AUTOPLAY_INTENT to null.
            startDownload(intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI")
                , intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.OVERWRITE", false)
                , intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", false)
                , intent.getParcelableExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.DELETE")) {
            // deleteCachedFile's boolean result is dropped here; the outcome is seen only through
            // broadcasts and status changes.
            deleteCachedFile(intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the current map to currentFile only when changes are newer than the last save;
     * startSaver still skips an empty currentFile.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Hands the current map to startSaver without checking for changes; the guards live in
     * startSaver.
     */
    final void saveCache(final String filename) {
        startSaver(filename, cacheMap);
    }
    /**
     * Starts a saver unless the name is empty, the map is null, or a save of the same name is
     * pending. Example: saving "a" twice in a row starts one saver; saving "b" while "a" runs
     * starts a second saver and makes "b" pending, so the receiver then ignores the answer for
     * "a".
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under filename before the saver starts, so findMap(filename)
            // returns it while the save runs.
            registerMap(filename, map);
            saverIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
            pendingSaveFile = filename;
            // Recorded before starting, so changes made during the save keep counting as unsaved
            // once SAVED arrives.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts a loader for filename unless it is empty or already the pending load. It changes
     * neither currentFile nor the current map; the loader's answer does that through the loader
     * receiver.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(pendingLoadFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
            pendingLoadFile = filename;
            this.startService(loaderIntent);
            // A load started directly also satisfies a queued request for the same file.
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * A null map removes the key; a null or empty key changes nothing. The registry is created
     * lazily on the first valid call.
     */
    public static void registerMap(final String key, final AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Null for an empty key, before any map was registered, or for an unknown key.
     */
    public static AudioCacheMap findMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Makes the map registered under filename current. With none registered, a fresh empty map is
     * registered and a load is started; the later LOADED answer calls this method again with
     * putLoadedItemsIntoCurrentCache true and takes whatever map is then registered. With a map
     * found, it takes over this service's callbacks and, if asked, merges the previous current map
     * into itself before replacing it.
     */
    final void setCurrentFile(final String filename, final boolean putLoadedItemsIntoCurrentCache) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(this.deleteCallback);
            cacheMap.statusListener = this.innerStatusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = this.deleteCallback;
            map.statusListener = this.innerStatusListener;
            if (putLoadedItemsIntoCurrentCache) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }
        // Set in both branches; a plain LOADED answer is only applied once currentFile equals its
        // filename.
        currentFile = filename;
    }
    /**
     * Detaches this service's callbacks from the map registered under filename.
     */
    final void closeCache(final String filename) {
        // The map stays in the registry; only its callbacks are cleared, so its later status
        // changes and deletes no longer reach this service.
        AudioCacheMap map = findMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.deleteCallback = null;
        }
    }
    /**
     * The path of the cache file named filename, under the current map's directory; "" without a
     * map.
     */
    final String getCacheFilePath(final String filename) {
        // Example: directory "d" and filename "f" give "d/f". The map is null only after
        // onDestroy.
        if (cacheMap != null) {
            return cacheMap.getDirectory() + "/" + filename;
        }
        return "";
    }
    /**
     * True when some status change came after the start of the last successful save. Example: a
     * change at 1000 after a save that started at 900 and was acknowledged gives 1000 > 900, so
     * still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Recreates the set after it was nulled for being empty.
     */
    private void markDownloading(String key) {
        if (downloading == null) {
            downloading = new ArraySet<>();
        }
        downloading.add(key);
    }
    /**
     * False for a null key or when nothing is in flight.
     */
    final boolean isDownloading(final String key) {
        return downloading != null && key != null && downloading.contains(key);
    }
    /**
     * A download without overwrite or autoplay, returning startDownload's result.
     */
    public final boolean download(final String fromUri) {
        return startDownload(fromUri, false, false,null);
    }
    /**
     * Built once and reused, so each PROGRESS update changes text and progress on the same
     * builder. Ongoing and only-alert-once keep the notification from being swiped away or
     * alerting again on every update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    //  fromUri is the unique key in the cache
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // Returns true when the key is already in flight, when a cached file already exists, or
        // when a download was started; false for a null map, a null or empty key, or no network. A
        // key already in flight is not started again even with overwrite set.
        if (isDownloading(fromUri))
            return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file is gone falls through to a fresh download; with overwrite
            // true the cached copy is bypassed and downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String cachedPath = cacheMap.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without network the request is refused before any status changes.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                // A new filename is created and stored first, so getPath below already returns the
                // destination under the cache directory.
                final String filename = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", autoPlay);
                // The cache filename travels with the download and comes back in its broadcasts,
                // so the receiver can tell whether an answer belongs to the current map.
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached copy above is bypassed.
                intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alvinor.wassouf.aghanisouriamp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Each started download raises the count and enters the foreground state; an
                // answer from the cache or a refused request leaves both alone. The notification
                // starts with empty text until the first PROGRESS broadcast.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                // PROGRESS updates later post under this same id, so they replace this
                // notification instead of adding another.
                startForeground(R.id.audio_download_notification, notification);
                this.startService(intent);
                // The DOWNLOADING broadcast marks the key again; adding it to the set twice
                // changes nothing.
                markDownloading(fromUri);
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true for any cached key, even when its path is empty and nothing changes; false for
     * no map, a null or empty key, an uncached entry or no network.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isCached(key)) {
                final String filePath = cacheMap.getPath(key);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The file is removed off the calling thread. Only success clears the
                        // cached flag; failure leaves the entry cached and broadcasts an error
                        // message.
                        // The map is kept for the callback, which may come after onDestroy.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(final boolean success) {
                                if (success) {
                                    map.setCached(key, false);
                                    map.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        // A file already missing is handled at once: the entry is uncached and set
                        // READY, with no DELETED broadcast.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Falls back to CacheItem.empty() when the current map is null, which happens only after
     * onDestroy.
     */
    public final CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    /**
     * Like the other accessors below, reads the current map and gives a neutral answer once
     * onDestroy has cleared it.
     */
    public final boolean hasEntry(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }
    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    /**
     * Pinning writes the same cached flag that downloads and deletes set, so unpinning marks the
     * entry as not cached.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(key, pinned);
        }
    }
    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }
    public final void setStatus(final String key, final CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    /**
     * "" once onDestroy has cleared the map.
     */
    public final String getPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }
    /**
     * After the receivers are removed, helper answers, including the one for the save started
     * below, reach no receiver of this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are removed first, then unsaved changes are saved. After that the callbacks
        // are detached from every map that was current, so none holds a reference to this service.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Only maps whose listener belongs to this instance are detached, so maps wired to another
        // instance keep their callbacks.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == innerStatusListener) {
                    map.statusListener = null;
                    map.deleteCallback = null;
                }
            }
        }
        // The maps stay in the static registry after the service is destroyed.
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
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Turns FileDownloader answers into map changes. An answer is applied to the current map when
     * it is focused, meaning its AUDIO_CACHE_FILENAME equals currentFile, or when the current map
     * already has the key. Finished, cancelled and failed downloads lower activeDownloads only
     * when counted.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" reports "a"; if currentFile is
            // now "b", the answer is not focused.
            boolean focused = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (focused || cacheMap.hasEntry(fromUri))) {
                    String downloadPath = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The key is marked even when this service did not start the download, so
                    // isDownloading then reports it.
                    markDownloading(fromUri);
                    broadcastDownloading(fromUri, downloadPath);
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (focused || cacheMap.hasEntry(fromUri)) {
                        final String downloadPath = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH");
                        // The cached flag is set before the status, so listeners reacting to
                        // DOWNLOADED already see the entry as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", false);
                        // The autoplay intent fires only after the map is updated; a cancelled
                        // PendingIntent is ignored.
                        if (autoPlay) {
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }
                        // Decided before the key is removed, because removal changes what
                        // isDownloading reports.
                        boolean countedDownload = focused || isDownloading(fromUri);
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(fromUri, downloadPath);
                        // When the last counted download ends, pending changes are saved and the
                        // notification is removed with the foreground state.
                        if (countedDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!focused) {
                        // the download belongs to another cache file, let the updater store it there
                        String downloadPath = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH");
                        // Both names must be non-empty. An unfocused download whose key is also in
                        // the current map was applied above and goes to the updater as well; one
                        // without such an entry keeps its place in downloading until the updater
                        // answers.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                                && downloadPath != null && !downloadPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.action.SET_DOWNLOADED"
                                    , null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets all extras of the downloader's answer, then the
                                // cache filename, KEY and PATH are set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PATH", downloadPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI");
                // Progress only updates the notification; the map and the service's broadcasts are
                // untouched.
                if (fromUri != null && fromUri.length() > 0 && (focused || cacheMap.hasEntry(fromUri))) {
                    long downloaded = intent.getLongExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PROGRESS_BYTES", 0);
                    long filesize = intent.getLongExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TOTAL_BYTES", 0);
                    String downloadPath = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH");
                    String filename = "";
                    if (downloadPath != null) {
                        // Example: "/a/b/song.mp3" gives "song.mp3"; backslashes are tried only
                        // when no slash exists, and a path with neither is shown whole.
                        int separatorIndex = downloadPath.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = downloadPath.lastIndexOf('\\');
                        }
                        filename = (separatorIndex >= 0 ? downloadPath.substring(separatorIndex + 1) : downloadPath);
                    }
                    // Sizes are cast to int, so values stay exact only up to Integer.MAX_VALUE
                    // bytes.
                    Notification notification = getNotificationBuilder().setContentText(filename)
                            .setProgress((int) filesize, (int) downloaded, false)
                            .build();
                    // Posted under the foreground notification's id, so it updates that
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (focused || cacheMap.hasEntry(fromUri))) {
                    // A cancelled download leaves the cached flag untouched and is counted down
                    // like a finished one.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean countedDownload = focused || isDownloading(fromUri);
                    if (downloading != null) {
                        downloading.remove(fromUri);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    if (countedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (focused || cacheMap.hasEntry(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // The downloader's message is sent in the FILE extra here, while
                    // broadcastErrorMessage puts the key in FILE and the text in ERROR_MESSAGE, so
                    // listeners see both shapes.
                    String errorMessage = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean countedDownload = focused || isDownloading(fromUri);
                    if (downloading != null) {
                        downloading.remove(fromUri);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    if (countedDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a saver answer only for the pending save's filename. Each of the three outcomes
     * clears pendingSaveFile and then starts any queued load, so a queued load waits for the
     * pending save's answer.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // The save counts from when it started, so a status change made while it ran
                    // still makes hasUnsavedChanges true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            // lastSaveTime is left alone on cancel and error, so the changes still count as
            // unsaved.
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to processLoadedMap. A plain LOADED is applied only when
     * its filename is currentFile, and the pending name is cleared only then; answers for other
     * files are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        processLoadedMap(filename, filename);
                        return;
                    }
                    if (filename.equals(currentFile)) {
                        // Takes the map now registered under filename and merges the current map
                        // into it; when the registered map is the current one, nothing is merged.
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        // Stamped so the merged result counts as unsaved and the next
                        // saveIfChanged writes it back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                // Cancelled loads are matched by pendingLoadFile, unlike LOADED, which matches
                // currentFile.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge load is only remembered in preferences;
                // pendingLoadFile stays as it is and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.MERGE_AND_DELETE", false);
                // Errors in a merge load are dropped without a broadcast, leaving pendingLoadFile
                // unchanged.
                if (mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles answers from AudioCacheUpdater, which stores downloads that belonged to another
     * cache file. Its outcomes lower activeDownloads only for keys still in downloading, so a
     * download already counted down by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String downloadPath = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // Example: a download for file "a" finishes while "b" is current and has no
                    // entry for its key. The downloader receiver skips counting it, the key stays
                    // in downloading, and this SAVED answer removes it and lowers activeDownloads.
                    if (isDownloading(fromUri)) {
                        if (downloading != null) {
                            downloading.remove(fromUri);
                            if (downloading.isEmpty()) {
                                downloading = null;
                            }
                        }
                        broadcastDownloaded(fromUri, downloadPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Without a counted download, DOWNLOADED is still broadcast so listeners
                        // learn the new path.
                        broadcastDownloaded(fromUri, downloadPath);
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.KEY");
                // Cancel and error answers broadcast nothing; they only release a counted
                // download.
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloading != null) {
                        downloading.remove(fromUri);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if (downloading != null) {
                        downloading.remove(fromUri);
                        if (downloading.isEmpty()) {
                            downloading = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each broadcast helper sends a local broadcast with CATEGORY_DEFAULT and only the extras set
     * here; LocalBroadcastManager delivers them within this process only.
     */
    final void broadcastDownloaded(final String fromUri, final String downloadPath) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH", downloadPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(final String fromUri, final String downloadPath) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH", downloadPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(final String key, final String downloadPath) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", key);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TO_PATH", downloadPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * ERROR with an empty FILE extra, for failures that carry no message or key.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * ERROR with the key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status goes out as its enum name, so receivers can restore it with
     * CacheItem.CacheStatus.valueOf.
     */
    final void broadcastStatus(final String key, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.STATUS", status.name());
        intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Records under "notfound_" plus filename, in the private AudioCacheService preferences, that
     * the file was not found; apply writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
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
     * Reads the flag markNotFound writes; filename must be non-null, and an empty one reads as
     * false.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService"
                    , Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    //  Merges the current cache into a map that was loaded for merging, makes it the current one and deletes the loaded file.
    private void processLoadedMap(final String filenameToDestroy, final String filenameToKeep) {
        // Runs only when the kept name differs from currentFile and a map is registered under it;
        // from the loader receiver both names are the same. Example: a merge load of "old"
        // finishes while "cur" is current: the current map merges into the map for "old", that map
        // becomes current under "cur", the file "old" is deleted and marked not found, and its
        // registry entry is removed.
        if (filenameToKeep != null && filenameToKeep.length() > 0 && !filenameToKeep.equals(currentFile)) {
            AudioCacheMap map = findMap(filenameToKeep);
            if (map != null) {
                if (map != null) {
                    map.deleteCallback = deleteCallback;
                    map.statusListener = innerStatusListener;
                    if (map != cacheMap && cacheMap != null) {
                        map.merge(cacheMap);
                    }
                    cacheMap = map;
                    AudioCacheService.registerMap(currentFile, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where openFileOutput writes.
                File deletionFile = getFileStreamPath(filenameToDestroy);
                final String deletionPath = deletionFile.getAbsolutePath();
                if (deletionFile.exists()) {
                    // The delete result is not used; the file is marked not found either way.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onFinished(final boolean success) {
                        }
                    });
                    task.execute(deletionPath);
                }
                markNotFound(this, filenameToDestroy);
                if (cacheMaps != null) {
                    cacheMaps.remove(filenameToDestroy);
                }
                // Stamped so the merged map counts as unsaved; LOADED is broadcast with the kept
                // name.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filenameToKeep);
            }
        }
    }
}
