/*
 * Runs an Android service that keeps an in-memory audio cache map for the current cache file and
 * drives separate loader, saver, updater and downloader services through intents. It learns their
 * results through four local broadcast receivers. The active map is currentMap for currentFile,
 * and maps are shared with those services through the static cacheMaps registry, keyed by file
 * name. Each download raises a foreground notification, counted in activeDownloads and tracked by
 * URI in pendingDownloads; when the count returns to zero, the map is saved if it changed and the
 * foreground ends. Receivers are registered in onCreate, and onDestroy unregisters them and starts
 * one last save.
 */
package com.torvalin.laguilir7offline;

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
 * Implements the AudioCacheManager operations on top of currentMap. Most of them fall back to an
 * empty, false or no-op result when currentMap is null, which is the state onDestroy leaves
 * behind.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted there but
     * run no code before START_NOT_STICKY is returned.
     */
    final static String ACTION_SAVE_CACHE = "com.torvalin.laguilir7offline.AudioCache.action.SAVE_CACHE";
    final static String ACTION_LOAD_CACHE = "com.torvalin.laguilir7offline.AudioCache.action.LOAD_CACHE";
    final static String ACTION_SET_ITEM = "com.torvalin.laguilir7offline.AudioCache.action.SET_ITEM";
    final static String ACTION_DOWNLOAD = "com.torvalin.laguilir7offline.AudioCache.action.DOWNLOAD";
    final static String ACTION_DELETE = "com.torvalin.laguilir7offline.AudioCache.action.DELETE";
    final static String ACTION_START = "com.torvalin.laguilir7offline.AudioCache.action.START";
    /**
     * Used both when the channel is created on Android O and later and by getNotificationBuilder,
     * so the two must stay equal.
     */
    final static String DOWNLOAD_CHANNEL_ID = "audio_cache";
    /**
     * Name of the private SharedPreferences file holding the "notfound_" flags written by
     * markNotFound and read by isNotFound.
     */
    final static String prefsName = "AudioCacheService";
    /**
     * Capacity passed to every AudioCacheMap this service creates, whether at field
     * initialisation, in onCreate or in switchToFile.
     */
    private static final int cacheSize = 1024;

    private StatusListener listener;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Cache file whose map is currentMap; empty until switchToFile runs. Download intents carry
     * this name so later results can be matched back to the map that was current when they
     * started.
     */
    String currentFile = "";
    /**
     * Name of a load waiting for the running save to finish; every saver result passes a non-empty
     * value to loadCacheFile and then empties it, and loadCacheFile empties it when it starts that
     * same file.
     */
    private String queuedSave = "";
    /**
     * Reports deletions carried out by a map itself: success becomes a DELETED broadcast, failure
     * an ERROR broadcast whose message names the path. Each map made current is given this
     * listener.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts without a status listener; onCreate attaches statusListener before the service
     * handles any request.
     */
    AudioCacheMap currentMap = new AudioCacheMap(cacheSize, deleteListener);

    /**
     * Registry shared by all instances and by the helper services, keyed by cache file name. It is
     * created lazily by registerMap, so getMap must cope with it being null; ConcurrentHashMap
     * allows reads and writes from different threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates only change the content text and the progress
     * bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs this service is waiting on; null rather than empty when none are pending, so all access
     * goes through addPendingDownload, removePendingDownload and isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground entries not yet balanced by onDownloadFinished; the foreground
     * notification is removed only when it falls to zero.
     */
    private int activeDownloads;

    /**
     * Together with lastSavedTime this decides isChanged: a status change stamped after the last
     * confirmed save means the map needs writing.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Name of the file the loader, or for savingFile the saver, was last started for, or empty; a
     * repeat start for the same name is dropped and results for other names are ignored.
     */
    private String loadingFile;
    private String savingFile;

    static int getDefaultCacheSize() {
        return cacheSize;
    }

    /**
     * Each call adds one to activeDownloads, which a later onDownloadFinished must take back.
     * Calling startForeground again with the same id updates the existing notification instead of
     * adding a second one.
     */
    private void  startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateLastModifiedTime() {
        lastModifiedTime = System.currentTimeMillis();
    }

    /**
     * Hands a finished download for a cache file other than currentFile to AudioCacheUpdater,
     * which answers with its own SAVED, CANCELLED or ERROR broadcasts. Nothing is sent unless the
     * cache file name, key and path are all non-empty. The downloader's extras are copied first,
     * so AUTOPLAY and the autoplay intent travel along, and the three explicit extras then
     * overwrite any entries with the same names.
     */
    private void sendDownloadedToUpdater(String audioCacheFileName, String key, String path, Intent intent) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty()) {
            if (path != null && !path.isEmpty()) {
                Intent updaterIntent = new Intent("com.torvalin.laguilir7offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                if (intent != null) {
                    updaterIntent.putExtras(intent.getExtras());
                }
                updaterIntent.putExtra("com.torvalin.laguilir7offline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                updaterIntent.putExtra("com.torvalin.laguilir7offline.extra.KEY", key);
                updaterIntent.putExtra("com.torvalin.laguilir7offline.extra.PATH", path);
                // On Android O and later startForegroundService obliges the started service to
                // call startForeground shortly after it starts; ContextCompat uses plain
                // startService on older versions.
                ContextCompat.startForegroundService(this, updaterIntent);
            }
        }
    }

    /**
     * Adds or replaces the map for a file, or removes the entry when map is null; null or empty
     * file names are ignored, and the registry is created on first use.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null) {
                cacheMaps.put(file, map);
            } else
                cacheMaps.remove(file);
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result belongs to this service when its
     * AUDIO_CACHE_FILENAME equals currentFile, or else when currentMap already holds the URI. A
     * DOWNLOADED result from a different cache file is still routed to the updater, and CANCELLED
     * or ERROR results still release a tracked pending download, even when the URI is not in
     * currentMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.torvalin.laguilir7offline.extra.AUDIO_CACHE_FILENAME");
            boolean isInCache = false;
            // isInCache is true only for downloads started while the same cache file was current;
            // a missing file name never matches.
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFile))
                isInCache = true;

            if ("com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item as downloading and records it as pending. This branch does
                    // not change activeDownloads; download already raised the count when it queued
                    // the request.
                    if  (isInCache || currentMap.hasItem(fromUri)) {

                        String toPath = intent.getStringExtra("com.torvalin.laguilir7offline.extra.TO_PATH");

                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if  (isInCache || currentMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.torvalin.laguilir7offline.extra.TO_PATH");

                        // The item is marked both cached and DOWNLOADED in the map before any
                        // broadcast for this result goes out.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // When the request asked for autoplay, the supplied PendingIntent is
                        // fired; a cancelled PendingIntent is ignored so the rest of the
                        // bookkeeping still runs.
                        boolean autoplay = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // wasPending must be read before removePendingDownload clears the entry.
                        // Only results for currentFile, or for a URI still pending, call
                        // onDownloadFinished and release a foreground count.
                        boolean wasPending = isInCache || isPendingDownload(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                            onDownloadFinished();
                    }

                    // downloads made for another cache file are stored through the updater
                    if (!isInCache) {
                        // If currentMap also holds the URI while the result names another cache
                        // file, both branches run: the current map is updated and the updater
                        // still receives the result for the file named in the broadcast.
                        String toPath = intent.getStringExtra("com.torvalin.laguilir7offline.extra.TO_PATH");
                        sendDownloadedToUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if  (isInCache || currentMap.hasItem(fromUri)) {

                        // Progress only refreshes the shared notification and leaves the map
                        // untouched; missing byte counts default to 0, and a missing target path
                        // leaves the text empty.
                        long progressBytes = intent.getLongExtra("com.torvalin.laguilir7offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.torvalin.laguilir7offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.torvalin.laguilir7offline.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            fileName = getFileName(toPath);
                        }

                        Notification notify = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the id used by startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if  (isInCache || currentMap.hasItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }

                    // The count is only decremented for downloads this service is tracking (also
                    // those started for an earlier cache file), so that stray cancellations from
                    // other cache files do not stop the foreground notification early.
                    if (isInCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isInCache || currentMap.hasItem(fromUri)) {
                        // With a message, the ERROR broadcast carries that message in its FILE
                        // extra; without one, FILE is empty.
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.torvalin.laguilir7offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFile(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }

                    if (isInCache || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound stores under "notfound_" plus the given name; false when it was
     * never set or the name is empty. fromUri must not be null, since its length is read before
     * any other check.
     */
    static boolean isNotFound(Context context, String fromUri) {
        boolean notFound = false;

        if (fromUri.length() > 0) {
            SharedPreferences sharedPref  = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPref != null)
                notFound = sharedPref.getBoolean("notfound_" + fromUri, false);
        }

        return notFound;
    }

    /**
     * Registers the map under filename and starts AudioCacheSaver with only the name, so the saver
     * has to look the map up through the registry. While a save for the same name is in flight,
     * further requests are dropped until the saver receiver clears savingFile. A save for a
     * different name replaces savingFile, and results for the earlier name are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerMap(filename, map);
                    intent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
                    savingFile = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String file) {
        AudioCacheMap map = null;

        if (file != null && file.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(file);
            }
        }

        return map;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, String fromUri) {
        if (fromUri != null && fromUri.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fromUri, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a map loaded for another cache file into the current one and retires that file. The
     * loaded map takes over both listeners, absorbs currentMap's entries through merge, becomes
     * currentMap and is registered under currentFile. The file on disk is then deleted in the
     * background, its name flagged as not found, and its registry entry dropped. Returns false,
     * changing nothing, when the name is empty, equals currentFile or has no registered map.
     */
    private boolean mergeAndDelete(String filename) {
        boolean success = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                // Nothing is merged when the loaded map is already the current object.
                if (map != currentMap && currentMap != null) {
                    map.merge(currentMap);
                }
                currentMap = map;

                registerMap(currentFile, currentMap);

                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion result is not used; the name is flagged and unregistered
                    // whether or not the file could be removed.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean successful) {
                        }
                    });
                    task.execute(filePath);
                }

                // From now on isNotFound returns true for this file name.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);

                success = true;
            }
        }

        return success;
    }

    /**
     * Starts a save of currentFile only when a status change came after the last confirmed save;
     * runs when the last download finishes and in onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Passing true lets a map already in the registry absorb the entries of the map that was
     * current.
     */
    private void switchToFileAndSave(String filename) {
        switchToFile(filename, true);
    }

    /**
     * Sent by download when the target file already exists, in place of starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.laguilir7offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void updateLastSavedTime() {
        lastSavedTime = System.currentTimeMillis();
    }

    /**
     * True only when a status change was stamped strictly later than the last SAVED result; both
     * stamps start at 0, so a fresh service reports no change.
     */
    private boolean isChanged() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Builds the download notification once on DOWNLOAD_CHANNEL_ID. Ongoing keeps it from being
     * swiped away, and only-alert-once keeps the frequent progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, keeping the null-means-none rule the other pending helpers
     * depend on.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Balances one startForegroundNotification call. When no downloads remain, the count is
     * clamped at zero so extra calls cannot drive it negative, the map is saved if it changed, and
     * the notification is removed along with the foreground state.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/'; a
     * name without separators comes back unchanged. For example "a/b/c.mp3" gives "c.mp3", and a
     * path ending in '/' gives "".
     */
    static String getFileName(String path){
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        if (i < 0)
            i = path.lastIndexOf('\\');
        if (i >= 0)
            path = path.substring(i+1);
        return path;
    }

    /**
     * ArraySet stores each URI once, so a second DOWNLOADING broadcast for the same URI adds
     * nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Handles AudioCacheSaver results, counting only those for savingFile. SAVED, CANCELLED and
     * ERROR each clear savingFile and start any queued load. Only SAVED stamps lastSavedTime, so
     * after a cancelled or failed save isChanged stays true and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    updateLastSavedTime();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedSave != null && queuedSave.length() > 0) {
                        // The queued name is emptied after the call; loadCacheFile may already
                        // have done so when it started that file.
                        loadCacheFile(queuedSave);
                        queuedSave = "";
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedSave != null && queuedSave.length() > 0) {
                        loadCacheFile(queuedSave);
                        queuedSave = "";
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedSave != null && queuedSave.length() > 0) {
                        loadCacheFile(queuedSave);
                        queuedSave = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load flagged MERGE_AND_DELETE is folded into the current
     * map through mergeAndDelete. A plain load is accepted only for currentFile, so the result of
     * a load for a file the service has since switched away from is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            updateLastModifiedTime();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // With save set, switchToFile takes the map registered for this file
                            // and, when it differs from currentMap, merges the current entries
                            // into it before making it current.
                            switchToFileAndSave(filename);

                            if (filename.equals(queuedSave))
                                queuedSave = "";

                            // Stamping the map as modified makes the next saveIfChanged write the
                            // result of the load.
                            updateLastModifiedTime();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
                // Cancellation is reported only for the file that is loading, and it frees
                // loadingFile so the same file can be requested again.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // For a merge load the missing file is only flagged through markNotFound, with no
            // broadcast; for a plain load of loadingFile an ERROR broadcast with an empty FILE
            // goes out.
            if ("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors during a merge load are ignored; only a failed plain load of loadingFile is
            // reported.
            if ("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads whose cache file was no longer current when
     * they finished. SAVED fires the autoplay intent when asked and always broadcasts DOWNLOADED.
     * SAVED, CANCELLED and ERROR release one activeDownloads count only while the key is still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.laguilir7offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.torvalin.laguilir7offline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending check stops a URI already released by the downloader receiver
                    // from being counted down a second time.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.laguilir7offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }

            if ("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torvalin.laguilir7offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Saves currentMap under the given name, which need not be currentFile; startSaver also
     * registers the map under that name.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentMap);
    }

    /**
     * The item setters delegate to currentMap and do nothing once onDestroy has cleared it.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(fromUri, progress);
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setProgressAndStatus(fromUri, progress, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(fromUri, status);
    }

    /**
     * LocalBroadcastManager delivers this only to receivers inside the same app process.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.laguilir7offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.laguilir7offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename current. With no registered map, a fresh empty map is created and registered,
     * and the loader is started to fill it; until LOADED arrives the service works on that empty
     * map. With a registered map, that map takes over the listeners and, when save is true,
     * absorbs the entries of the previous map. In both cases currentFile changes only after the
     * map switch.
     */
    final void switchToFile(String filename, boolean save) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            registerMap(filename, currentMap);

            // The loader only reports back through a later broadcast, so by the time the loader
            // receiver compares the name with currentFile, the assignment below has taken effect.
            loadCacheFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (save && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }

        currentFile = filename;
    }

    /**
     * Starts or reuses a download of url into currentMap. A url that is already pending returns
     * true at once. Otherwise the foreground is entered first, and then the file is reported as
     * already cached, the download is queued with FileDownloader, or the call gives up; both
     * non-downloading outcomes call onDownloadFinished right away so every foreground entry is
     * balanced. A queued download keeps the count raised until a downloader or updater result
     * releases it.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        if (currentMap != null && url != null && url.length() > 0) {
            // An item marked cached whose file has since vanished falls through and is downloaded
            // again.
            if (!overwrite && currentMap.isCached(url)) {
                String toPath = currentMap.getPath(url);
                File dstFile = new File(toPath);
                if (dstFile.exists()) {
                    currentMap.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, toPath);
                    // nothing is downloaded, so the foreground entered above is left again
                    onDownloadFinished();
                    return true;
                }
            }

            // When the device is offline nothing is queued and the item status is left as it was.
            if (ConnectivityChecker.isConnected()) {
                currentMap.setStatus(url, CacheItem.Status.QUEUED);

                // mkdirs also creates missing parents, and its false result for an existing
                // directory is ignored.
                File dir = new File(currentMap.getDirectory());
                dir.mkdirs();

                // The generated file name is stored first, so getPath below returns the full
                // target path handed to the downloader.
                String path = currentMap.generateFileName(url);
                currentMap.setFileName(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", url);
                intent.putExtra("com.torvalin.laguilir7offline.extra.TO_PATH", currentMap.getPath(url));
                intent.putExtra("com.torvalin.laguilir7offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", autoplay);
                // The receivers use this name later to decide whether the result belongs to the
                // map that is current by then or must go to the updater.
                intent.putExtra("com.torvalin.laguilir7offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.torvalin.laguilir7offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.torvalin.laguilir7offline.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<String>();

                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.torvalin.laguilir7offline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                // Recorded as pending after the service start, so a repeat call for the same url
                // returns early at the top without a second foreground entry.
                addPendingDownload(url);

                return true;
            }
        }

        // The method returns false when there is no map, the url is empty, or the device is
        // offline; no downloader service is started in any of these cases, so the foreground
        // entered above is left again.
        onDownloadFinished();
        return false;
    }

    /**
     * Downloads without overwriting an existing cached file and without autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true as soon as the item is cached in currentMap, before the background deletion
     * finishes. The callback then clears the cached flag and resets the status to READY, or
     * broadcasts an error naming the path. When the file is already gone, the flags are reset at
     * once without a DELETED broadcast. An uncached item, a null or empty URI or a missing map
     * returns false.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean success = false;

        if (currentMap != null && fromUri!= null && fromUri.length() > 0) {
            if (currentMap.isCached(fromUri)) {
                success = true;

                final String filePath = currentMap.getPath(fromUri);

                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentMap.setCached(fromUri, false);
                                    currentMap.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        currentMap.setCached(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
            }
        }

        return success;
    }

    /**
     * The read-only accessors mirror currentMap and return neutral values (an empty item, an empty
     * string or false) when it is null.
     */
    public final CacheItem getItem(String uri) {
        if (currentMap != null)
            return currentMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    public final boolean hasItem(String fromUri) {
        if (currentMap != null)
            return currentMap.hasItem(fromUri);
        else
            return false;
    }

    public final boolean isItemCached(String fromUri) {
        if (currentMap != null)
            return currentMap.isCached(fromUri);
        else
            return false;
    }

    public final String getItemPath(String fromUri) {
        if (currentMap != null)
            return currentMap.getPath(fromUri);
        else
            return "";
    }

    public final String getItemFileName(String fromUri) {
        if (currentMap != null)
            return currentMap.getFileName(fromUri);
        else
            return "";
    }

    /**
     * Sent after a plain or merge load has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so listeners tell a cancelled save from a
     * cancelled load only by the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that same name is in flight; the
     * loader receiver clears loadingFile on a matching result. A queued load of the same file is
     * dropped, since this call already covers it.
     */
    final void loadCacheFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedSave))
                    queuedSave = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvalin.laguilir7offline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Completion maps directly onto the cached flag of the item.
     */
    public final void setItemComplete(String fromUri, boolean complete) {
        if (currentMap != null)
            currentMap.setCached(fromUri, complete);
    }

    /**
     * The three error broadcasts share one action and differ only in their FILE and ERROR_MESSAGE
     * extras; this one sends an empty FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: false for a null url and when nothing is pending.
     */
    final boolean isPendingDownload(String url) {
        return  pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvalin.laguilir7offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change stamps lastModifiedTime, so the next saveIfChanged will write the map,
     * then goes out as a STATUS_CHANGE broadcast with the status enum name and URI, and also to
     * listener when one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            updateLastModifiedTime();

            Intent intent = new Intent();
            intent.setAction("com.torvalin.laguilir7offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvalin.laguilir7offline.extra.STATUS", status.name());
            intent.putExtra("com.torvalin.laguilir7offline.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Android O and later need the channel before the notification can be shown; it is created
     * with low importance, hidden on the lock screen, and with no badge, lights or vibration.
     * currentMap is replaced only when it is null or the shared EMPTY_MAP. Each receiver is
     * registered only if it is not already present, and registering the saver and loader receivers
     * also resets their in-flight names.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadChannel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torvalin.laguilir7offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torvalin.laguilir7offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torvalin.laguilir7offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torvalin.laguilir7offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvalin.laguilir7offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvalin.laguilir7offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torvalin.laguilir7offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered first, so no later result reaches state being torn down. A final
     * save starts if anything changed, and then the listeners are detached and currentMap cleared,
     * after which the accessors return neutral values.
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
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory (){
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action. Save and load fall back to currentFile when FILENAME is empty, and
     * a save flagged ONLY_IF_CHANGED runs only when isChanged. Download and delete forward their
     * extras. The intent and its action must be non-null, since the action is compared directly;
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged())
                saveCache(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCacheFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra("com.torvalin.laguilir7offline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

}
