/*
 * Each SET_DOWNLOADED intent is handled in turn on the IntentService worker thread: it takes the
 * map registered under the file name, or loads the file, or starts empty when the file is missing.
 * It then marks KEY as cached and DOWNLOADED, saves the file and broadcasts the result. The
 * foreground notification comes from AudioCacheSaver.createNotification and lasts from onCreate to
 * onDestroy.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME that is
 * not the current one (its registered map, else the file itself, else a new map) and writes the
 * file, in the foreground. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.alvinor.wassouf.aghanisouriamp3.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Its action becomes SAVED only after the save succeeds, so any IOException from load or
        // save leaves ERROR.
        Intent broadcast = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A missing file just leaves the new map empty; other read failures go to the
                    // outer catch and give ERROR.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                }
            }
            // Only the last path segment is stored, e.g. ".../cache/audio/song_1a2b.mp3" gives
            // "song_1a2b.mp3"; AudioCacheMap.getPath adds the directory back.
            map.setFilename(key, path.substring(path.lastIndexOf('/') + 1));
            map.setCached(key, true);
            // Tells the map's status listener only when the status changes; a map created here has
            // no listener.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            broadcast.setAction("com.alvinor.wassouf.aghanisouriamp3.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // Copied only when the request carried one.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlayIntent);
            }
        } catch (IOException e) {
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes into both SAVED and ERROR broadcasts so receivers can match the outcome to
        // their request.
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
