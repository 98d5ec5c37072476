package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: SET_DOWNLOADED
 * marks KEY complete and DOWNLOADED with the file named by PATH in AUDIO_CACHE_FILENAME's map and
 * writes that file. It reports SAVED or ERROR with KEY, PATH and every other extra of its intent
 * (the autoplay ones among them). Started with startForegroundService, it stays in the foreground
 * until its last intent is handled.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheSaver's id, so the two foreground notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e0d7;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService needs its startForeground at once; the foreground ends with
        // the service, when its last intent is handled.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this, "Updating the download list"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and send no broadcast.
        if (intent != null && "com.torvalin.laguilir7offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            setDownloaded(intent);
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torvalin.laguilir7offline.extra.KEY");
        String path = intent.getStringExtra("com.torvalin.laguilir7offline.extra.PATH");

        boolean saved = false;
        // If any of the three extras is missing or empty, no file is touched and ERROR is
        // reported.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
                path != null && path.length() > 0) {
            try {
                // A registered map is updated in place, so the service sees the change; otherwise
                // the map is read from disk.
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts a new map, which write then creates.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // An unreadable file is left as it is (IOException below) rather than replaced by
                // a map holding this one entry.
                map.setCached(key, true);
                map.setFileName(key, AudioCacheService.getFileName(path));
                // The status is set last, so the status listener sees the item already complete
                // and named.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        Intent broadcast = new Intent(saved ?
                "com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.SAVED" :
                "com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras are copied first; KEY and PATH are put after, so the broadcast carries them
        // even when the intent had no extras.
        Bundle extras = intent.getExtras();
        if (extras != null)
            broadcast.putExtras(extras);
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.KEY", key);
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.PATH", path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
