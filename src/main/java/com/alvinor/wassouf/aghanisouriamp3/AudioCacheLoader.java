package com.alvinor.wassouf.aghanisouriamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerMap) and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.alvinor.wassouf.aghanisouriamp3.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // The map gets no delete callback here; per DeleteCallback, AudioCacheService attaches
            // it later.
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            // Registered only after a complete load, so a map that failed partway through reading
            // is never registered.
            AudioCacheService.registerMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Only passed through to the receiver; it defaults to false.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
