package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService for FILENAME to that cache file and reports
 * SAVED or ERROR with FILENAME. It is started with startForegroundService, so it stays in the
 * foreground until its last intent is handled.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioCacheUpdater's id, so the two foreground notifications stay apart.
     */
    private static final int NOTIFICATION_ID = 0x0ca5e5a7;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService needs its startForeground at once; the foreground ends with
        // the service, when its last intent is handled.
        startForeground(NOTIFICATION_ID, buildNotification(this, "Saving the download list"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
            save(intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME"));
    }

    private void save(String filename) {
        boolean saved = false;
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // With no map registered under the name, nothing is written and ERROR is reported.
        if (map != null) {
            try {
                map.write(this, filename);
                saved = true;
            } catch (IOException e) {
                saved = false;
            }
        }

        Intent broadcast = new Intent(saved ?
                "com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.SAVED" :
                "com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The notification of a cache file service while it runs in the foreground. */
    static Notification buildNotification(Context context, String title) {
        // On Android 8 and later the channel must already exist, or startForeground rejects the
        // notification.
        return new NotificationCompat.Builder(context.getApplicationContext(), AudioCacheService.DOWNLOAD_CHANNEL_ID)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
