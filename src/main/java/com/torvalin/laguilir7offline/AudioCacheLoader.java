/*
 * Handles intents one at a time on the IntentService worker thread. Each one loads the named cache
 * file into an AudioCacheMap and registers that map so other services can find it by file name. It
 * then sends the outcome as a local broadcast, so only receivers in this app hear it.
 */
package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map, registers it with AudioCacheService under the file's name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null)
            return;

        String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", false);

        String result;
        // A missing or empty name reports ERROR without touching any file, and the broadcast still
        // carries that null or empty name.
        if (filename == null || filename.length() == 0) {
            result = "com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(this, filename);
                AudioCacheService.registerMap(filename, map);
                result = "com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                result = "com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcast = new Intent(result);
        // An intent that has a category only matches filters that list it, so receivers must
        // declare CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
        // The flag is only echoed back here; acting on it is left to the receiver.
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
