/*
 * Each FILENAME intent is handled in turn on the IntentService worker thread: the registered map
 * is looked up, written to its private file, and the outcome is sent as a local broadcast. The
 * foreground notification starts in onCreate and is removed in onDestroy, so it covers the whole
 * queue; createNotification is also used by AudioCacheUpdater.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to the app's private
 * file of that name, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Extra-name prefix; the sender and the receivers must use the same full names.
     */
    private static final String EXTRA = "com.alvinor.wassouf.aghanisouriamp3.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started before any intent is handled, so the service runs in the foreground while
        // saving.
        startForeground(R.id.audio_cache_saver_notification, createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        // Starts as ERROR, so both a map that is not registered and a failed save end as ERROR;
        // the exception itself is dropped.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        // The action ends in SAVED or ERROR; receivers listen for the full action name.
        Intent broadcast = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCacheSaver.broadcast." + result);
        // Receivers' filters must list CATEGORY_DEFAULT for this intent to match them.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The quiet notification of the cache file services, on the "audio_cache" channel (created if
     * needed).
     */
    static Notification createNotification(Context context) {
        // Notification channels exist only from Android O; below it NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checked first, so an existing channel is left as it is.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false)
                .build();
    }
}
