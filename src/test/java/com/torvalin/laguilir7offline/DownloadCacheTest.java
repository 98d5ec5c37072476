/*
 * Runs the download cache jobs the way a user would. A JDK HttpServer on a free loopback port
 * serves a 64 KiB track, and launch() writes a two-track playlist, listens for the downloader and
 * cache broadcasts and starts the activity. select() fires context-menu entries by group id, and
 * AndroidSystem.settle() runs services and tasks to completion. Broadcasts land in events in
 * arrival order, where assertEvents looks for an ordered subsequence. newProcess() clears static
 * state so each test, and the reload inside one test, starts like a fresh process.
 */
package com.torvalin.laguilir7offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** The download cache jobs, through the screen's context menu, AudioCacheService and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * Prefix of the broadcast actions and extras; the receiver strips it to get short names such
     * as FileDownloader.DOWNLOADING.
     */
    private static final String P = "com.torvalin.laguilir7offline.";
    private static final String OLD = "http://old.example/old.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 65536 bytes, filled with 7 before each test and served in two halves of 32768.
     */
    private final byte[] song = new byte[64 * 1024];
    /**
     * Counts every HTTP request, so a test can prove a download did or did not reach the network.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Released once the first half has been flushed, which tells the cancel test that a transfer
     * is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    /**
     * Volatile because the server thread reads it while the test thread changes it between
     * downloads.
     */
    private volatile String contentType = "audio/mpeg";
    /**
     * When set, serve() stalls between the two halves until this downloader records a cancel for
     * the remote URI.
     */
    private volatile FileDownloader holdUntilCancel;
    /**
     * The notification's progress as "progress/max", overwritten at each PROGRESS broadcast, so it
     * holds the last one.
     */
    private String progressShown;
    private HttpServer server;
    private String remote;
    private AndroidSystem system;
    private ActivityController<Audio593887> controller;
    private Audio593887 activity;
    private AudioCacheService cache;

    @Before
    public void startServer() throws IOException {
        newProcess();
        Arrays.fill(song, (byte) 7);
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", this::serve);
        server.start();
        remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges to finish.
        server.stop(0);
    }

    /** Job 1: download and play fetches the track into the cache, then plays the local copy. */
    @Test
    public void downloadAndPlay() throws IOException {
        // Row 0 is the remote track; group 11 is download and play.
        launch();
        select(0, 11);
        system.settle();

        String path = cache.getItemPath(remote);
        // The cached file sits directly in the cache directory.
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        // Other broadcasts may come in between; only the order of these is checked.
        assertEvents("AudioCache.STATUS_CHANGE:QUEUED", "FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "AudioCache.STATUS_CHANGE:DOWNLOADED");
        // The last PROGRESS broadcast saw the whole 65536 of 65536 bytes in the notification.
        assertEquals(song.length + "/" + song.length, progressShown);
        // The download notification is gone once the transfer has ended.
        assertNull(downloadNotification());
        assertTrue(cache.isItemCached(remote));

        AudioService audio = system.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The private player field shows the data source is the local path and not the URL.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
    }

    /** Job 2: download only queues and caches the track, and nothing plays. */
    @Test
    public void downloadOnly() throws IOException {
        launch();
        select(0, 12);
        // Group 12 sets QUEUED at once, before anything runs.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(remote).status);
        system.settle();

        assertEvents("AudioCache.STATUS_CHANGE:QUEUED", "AudioCache.STATUS_CHANGE:DOWNLOADING",
                "AudioCache.STATUS_CHANGE:DOWNLOADED");
        assertTrue(cache.isItemCached(remote));
        assertTrue(new File(cache.getItemPath(remote)).exists());
        AudioService audio = system.service(AudioService.class);
        // Download only leaves the player without an item.
        assertNull(audio.getCurrentItem());
        assertFalse(audio.isPlaying());
    }

    /** Job 3: cancelling a running download ends it CANCELLED and keeps no file. */
    @Test
    public void cancelRunningDownload() throws Exception {
        launch();
        // The instance AndroidSystem will use, so serve() can watch its cancelTimes.
        holdUntilCancel = system.service(FileDownloader.class);
        select(0, 12);
        // settle() would wait for the held transfer, so the downloader's intent is handed over here
        holdUntilCancel.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Fails if the first half is not flushed within 10 seconds.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Runs the main looper so the DOWNLOADING broadcast reaches the cache before its status is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getItem(remote).status);

        // Group 13 cancels; serve() sees the cancel, sends the rest, and the downloader still
        // discards the data.
        select(0, 13);
        system.settle();

        String path = cache.getItemPath(remote);
        assertEvents("FileDownloader.DOWNLOADING", "FileDownloader.CANCELLED", "AudioCache.STATUS_CHANGE:CANCELLED");
        assertFalse(events.contains("FileDownloader.DOWNLOADED"));
        assertFalse(new File(path).exists());
        // Neither the finished file nor the partial .part file may remain.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isItemCached(remote));
        assertNull(downloadNotification());
    }

    /** Job 4: deleting the download removes the file and the cached mark, offline too. */
    @Test
    public void deleteDownload() throws IOException {
        launch();
        select(0, 12);
        system.settle();
        File file = new File(cache.getItemPath(remote));
        assertTrue(file.exists());

        // A null active network makes the device offline; deleting must still work.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(0, 19);
        system.settle();

        assertFalse(file.exists());
        assertEvents("AudioCache.DELETED");
        assertFalse(cache.isItemCached(remote));
    }

    /** Job 5: play, pause, restart, resume and stop act on the service; restart resets the progress. */
    @Test
    public void playPauseRestartStop() throws IOException {
        launch();
        AudioService audio = system.service(AudioService.class);
        // Row 1 is morning.wav: group 14 plays, 16 pauses, 18 restarts, 15 resumes and 17 stops.
        select(1, 14);
        system.settle();
        assertTrue(audio.isPlaying());
        assertEquals("morning.wav", audio.getCurrentItem().uri);
        select(1, 16);
        system.settle();
        assertTrue(audio.isPaused());

        // Gives both rows a non-zero position so the restart has something to reset.
        audio.seekTo(500);
        cache.setItemProgress("morning.wav", 500);
        cache.setItemProgress(remote, 300);
        select(1, 18);
        // Restart on row 0 clears the stored progress of a track that never played.
        select(0, 18);
        system.settle();
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getItem("morning.wav").progress);
        assertEquals(0, cache.getItem(remote).progress);

        select(1, 15);
        system.settle();
        assertTrue(audio.isPlaying());
        select(1, 17);
        system.settle();
        assertTrue(audio.isStopped());
    }

    /** Job 6: the map is saved when downloads end and loaded back by a later bind; the old cache file is merged. */
    @Test
    public void cacheFileSavedLoadedAndMerged() throws IOException {
        // The old file name with a capacity of 8 and no removal listener, standing in for data
        // left by the old cache file.
        AudioCacheMap leftover = new AudioCacheMap(8, null);
        leftover.setCached(OLD, true);
        leftover.setFileName(OLD, "old.mp3");
        leftover.write(app, "Audio593887_cache.dat");
        launch();
        assertTrue(cache.isItemCached(OLD));
        // After launch the old file is gone and the new one is not yet written: the merge lives
        // only in memory until a download ends.
        assertFalse(app.getFileStreamPath("Audio593887_cache.dat").exists());
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());

        select(0, 12);
        system.settle();
        // The file written after the download must hold both the new entry and the merged old one.
        AudioCacheMap saved = AudioCacheMap.read(app, "audio_cache.dat");
        assertTrue(saved.isCached(remote));
        assertTrue(saved.isCached(OLD));

        // Destroys the screen and wipes the statics, so the second launch can learn the cache only
        // from the saved file.
        controller.pause().stop().destroy();
        newProcess();
        launch();
        assertTrue(cache.isItemCached(remote));
        assertEquals("old.mp3", cache.getItemFileName(OLD));
    }

    /** Job 7: when the screen connects again, an item whose file vanished is no longer complete. */
    @Test
    public void loadTaskMarksVanishedFileIncomplete() throws IOException {
        launch();
        select(0, 12);
        system.settle();
        // The file is removed behind the map's back, so the map still calls it cached.
        assertTrue(new File(cache.getItemPath(remote)).delete());
        assertTrue(cache.isItemCached(remote));

        // Reconnecting the screen starts the load task that checks each file on disk.
        controller.pause().stop().restart().resume();
        system.settle();
        assertFalse(cache.isItemCached(remote));
    }

    /** Job 8: offline nothing starts, an HTML answer is an error, a present copy is not fetched again. */
    @Test
    public void downloadRules() throws IOException {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        select(0, 12);
        system.settle();
        // Offline, no request is made and the item stays NONE.
        assertEquals(0, requests.get());
        assertEquals(CacheItem.Status.NONE, cache.getItem(remote).status);
        assertNull(downloadNotification());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // An HTML answer is rejected: status ERROR and no file or .part left behind.
        contentType = "text/html; charset=utf-8";
        select(0, 12);
        system.settle();
        String path = cache.getItemPath(remote);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(remote).status);
        assertEvents("FileDownloader.DOWNLOADING", "AudioCache.ERROR");
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isItemCached(remote));

        contentType = "audio/mpeg";
        select(0, 12);
        system.settle();
        assertTrue(cache.isItemCached(remote));
        // Two requests: the rejected HTML one and the successful one.
        assertEquals(2, requests.get());
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isCached(remote));
        // Cleared so the check below sees only what the repeated request sends.
        events.clear();
        select(0, 12);
        system.settle();
        assertEvents("AudioCache.ALREADY_IN_CACHE");
        // A cached copy is not fetched again, so the count stays at 2.
        assertEquals(2, requests.get());
        assertNull(downloadNotification());
    }

    /** Job 8: a download that fails after the service moved to another cache file still ends its foreground. */
    @Test
    public void failureAfterASwitchOfCacheFileEndsTheDownload() throws IOException {
        launch();
        contentType = "text/html";
        select(0, 12);
        // The cache moves to another map file while the failing download is still queued.
        cache.switchToFile("other_cache.dat", false);
        system.settle();
        // No notification left means the download's foreground ended despite the switch.
        assertNull(downloadNotification());

        contentType = "audio/mpeg";
        select(0, 12);
        system.settle();
        assertEquals(2, requests.get());
        assertTrue(cache.isItemCached(remote));
    }

    /** Job 8: past its size the map drops the least recently used entry and deletes its file. */
    @Test
    public void mapDropsLeastRecentlyUsed() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each removed URI with its deletion result.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        File dir = new File(map.getDirectory());
        // mkdirs returns false if the directory already exists, so a leftover directory fails
        // here.
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"a", "b", "c"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        map.setFileName("http://h/a", "a");
        map.setFileName("http://h/b", "b");
        // Reading a makes b the least recently used, so adding c evicts b and deletes its file.
        map.getItem("http://h/a");
        map.setFileName("http://h/c", "c");
        assertEquals(Arrays.asList("http://h/b true"), deleted);
        assertFalse(map.hasItem("http://h/b"));
        assertFalse(new File(dir, "b").exists());
        assertTrue(new File(dir, "a").exists());
        assertTrue(map.hasItem("http://h/c"));
    }

    /** Forgets the app's static state, as a new process would. */
    private static void newProcess() {
        // Without this the cache maps, broadcast receivers and playlists of an earlier test or
        // launch would carry over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(Audio593887_PlaylistManager.class, "currentPlaylist", null);
        // This map is emptied in place rather than replaced.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
    }

    private void launch() throws IOException {
        system = new AndroidSystem();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // Row 0 becomes the remote track and row 1 morning.wav, the order the groups in select()
        // rely on.
        builder.path = "Audio593887/playlist_0";
        Playlist list = builder.addTracks(new String[] {remote, "morning.wav"}, new String[] {"Song", "Morning"},
                null, new String[] {"remote", "asset"}).build();
        // Written before the activity starts so it loads this playlist.
        new Playlist.PlaylistFile(list).save(app, "Audio593887_playlist.json");

        IntentFilter filter = new IntentFilter();
        for (String action : ("FileDownloader.DOWNLOADING FileDownloader.PROGRESS FileDownloader.DOWNLOADED "
                + "FileDownloader.CANCELLED AudioCache.STATUS_CHANGE AudioCache.DELETED AudioCache.ALREADY_IN_CACHE "
                + "AudioCache.ERROR").split(" ")) {
            // Each dot becomes ".broadcast.", so FileDownloader.DOWNLOADING becomes P +
            // FileDownloader.broadcast.DOWNLOADING.
            filter.addAction(P + action.replace(".", ".broadcast."));
        }
        // Intents that carry the default category only match a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Undoes the mapping above, giving for example AudioCache.STATUS_CHANGE.
                String event = intent.getAction().replace(P, "").replace("broadcast.", "");
                if (event.endsWith("PROGRESS")) {
                    // Read at the moment of the broadcast; no notification then fails with a
                    // NullPointerException.
                    Notification shown = downloadNotification();
                    progressShown = shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                            + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                }
                String status = intent.getStringExtra(P + "extra.STATUS");
                // A status extra is appended, as in AudioCache.STATUS_CHANGE:QUEUED.
                events.add(status != null ? event + ":" + status : event);
            }
        }, filter);

        controller = Robolectric.buildActivity(Audio593887.class).setup();
        system.settle();
        activity = controller.get();
        // The same service instance AndroidSystem delivers intents to, so assertions see its
        // state.
        cache = system.service(AudioCacheService.class);
    }

    /**
     * Declares the full length, sends half, flushes and signals, then may wait for a cancel before
     * sending the rest.
     */
    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, song.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(song, 0, song.length / 2);
            out.flush();
            requested.countDown();
            if (holdUntilCancel != null) {
                Map<String, Long> cancels = ReflectionHelpers.getField(holdUntilCancel, "cancelTimes");
                // At most 2000 waits of 5 ms, about 10 seconds.
                for (int i = 0; i < 2000 && !cancels.containsKey(remote); i++) {
                    LockSupport.parkNanos(5_000_000);
                }
            }
            out.write(song, song.length / 2, song.length - song.length / 2);
        }
    }

    /**
     * Builds the row's context menu as the screen would and fires the first entry of the group; a
     * missing group fails the test.
     */
    private void select(int position, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("row " + position + " offers no entry of group " + group);
    }

    private Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification is looked up by its id; null when none is shown.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Walks events once, advancing through expected at each equal event; for example A,C among
     * A,B,C finds 2 and passes.
     */
    private void assertEvents(String... expected) {
        int found = 0;
        for (String event : events) {
            if (found < expected.length && event.equals(expected[found])) {
                found++;
            }
        }
        assertEquals("in order " + Arrays.toString(expected) + " among " + events, expected.length, found);
    }
}
