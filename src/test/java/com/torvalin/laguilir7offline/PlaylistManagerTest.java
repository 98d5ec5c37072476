/*
 * Exercises Audio593887_PlaylistManager both as a started service and through the screen that uses
 * it. Requests go through startService with intents built from the P action prefix and the X extra
 * prefix. run then settles the AndroidSystem, so the manager's work is done before assertions. The
 * outcome is read three ways: the static current playlist, the status from readStatus, and the
 * local broadcasts that setUp's receiver logs into heard. Files are written and read with
 * PlaylistFile under one name, and their age is set by backdating their modification time.
 */
package com.torvalin.laguilir7offline;

import static com.torvalin.laguilir7offline.Audio593887_PlaylistManager.getCurrentPlaylist;
import static com.torvalin.laguilir7offline.Audio593887_PlaylistManager.setCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.torvalin.laguilir7offline.Playlist.PlaylistFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are P + "action." + name, and broadcasts are P + "broadcast." + name.
     */
    private static final String P = "com.torvalin.laguilir7offline.Audio593887.PlaylistManager.";
    private static final String X = "com.torvalin.laguilir7offline.PlaylistManager.extra.";
    private static final String FILE = "Audio593887_playlist.json";
    /**
     * One hour in milliseconds. It serves as LOAD's maximum age and as the unit for file ages.
     */
    private static final long HOUR = 3600000L;
    /**
     * Each broadcast is logged as its name and its STATUS extra, in order of arrival.
     */
    private final List<String> heard = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private ActivityController<Audio593887> controller;

    @Before
    public void setUp() {
        system = new AndroidSystem();
        // The current playlist is static, so it is cleared to keep earlier tests from leaking into
        // this one.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adding 10 skips "broadcast." after P. P + "broadcast.PLAYLIST_SAVED" with no
                // STATUS is logged as "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(P.length() + 10) + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        setCurrentPlaylist(null);
        // Resetting the LocalBroadcastManager singleton drops the receiver registered in setUp, so
        // the next test starts with a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Lists that AudioService holds statically are cleared, so a later PLAY cannot find them.
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
    }

    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, app, Audio593887_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    private Intent load() {
        // A file older than HOUR is expected to be refused as STALE.
        return intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", HOUR);
    }

    private Intent expand() {
        return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio593887_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio593887_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio593887_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio593887_track_types);
    }

    /**
     * All intents are started before a single settle, so they queue together.
     */
    private void run(Intent... intents) {
        for (Intent intent : intents) {
            app.startService(intent);
        }
        system.settle();
    }

    private PlaylistStatus status() {
        return Audio593887_PlaylistManager.readStatus(app);
    }

    /**
     * Three tracks titled A, B and C, with the given current index.
     */
    private static Playlist tracks(int current) {
        Playlist playlist = new Playlist.PlaylistBuilder("list", "List")
                .addTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"}, null, null).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    private File file() {
        return app.getFileStreamPath(FILE);
    }

    private void write(Playlist playlist, long age) throws IOException {
        new PlaylistFile(playlist).save(app, FILE);
        // A negative age dates the file ahead of now.
        file().setLastModified(System.currentTimeMillis() - age);
    }

    private Playlist read() throws IOException {
        PlaylistFile playlistFile = new PlaylistFile();
        playlistFile.load(app, FILE);
        // The file is read back into a Playlist, as the manager would load it.
        return new Playlist(playlistFile, app);
    }

    private List<String> start() {
        // Launches the screen, settles, and returns the row titles in child order.
        controller = Robolectric.buildActivity(Audio593887.class).setup();
        system.settle();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** LOAD of a fresh file gives back its playlist. */
    @Test
    public void loadGivesBackTheSavedPlaylist() throws IOException {
        Playlist saved = tracks(2);
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The file is half an hour old, under the one-hour maximum, so the load is FRESH. It
        // restores items, index 2 and both modes, and sends one broadcast with no status.
        write(saved, HOUR / 2);
        run(load());
        Playlist loaded = getCurrentPlaylist();
        assertEquals(asList(saved.items, 2, saved.repeatMode, saved.shuffleMode),
                asList(loaded.items, loaded.getCurrentIndex(), loaded.repeatMode, loaded.shuffleMode));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(asList("PLAYLIST_LOADED null"), heard);
    }

    /** LOAD refuses a file too old or dated ahead (unless age 0) or missing. */
    @Test
    public void loadRefusesStaleAndMissingFiles() throws IOException {
        // A file two hours old is STALE for the one-hour load. The intent from newLoadIntent,
        // which sets no maximum age here, loads the same file.
        write(tracks(0), 2 * HOUR);
        run(load(), Audio593887_PlaylistManager.newLoadIntent(app, FILE));
        // A file dated an hour ahead is STALE too. Once the file is deleted, the load reports
        // NOT_FOUND.
        write(tracks(0), -HOUR);
        run(load());
        file().delete();
        run(load());
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED NOT_FOUND"), heard);
    }

    /** LOAD with no file name or of a malformed file fails; a CANCEL while loading cancels it. */
    @Test
    public void loadFailsOrIsCancelled() throws IOException {
        // An empty file name gives an ERROR broadcast. The malformed "{" gives PLAYLIST_NOT_LOADED
        // with ERROR_LOADING, and the status stays ERROR_LOADING.
        run(intent("LOAD", ""));
        Files.write(file().toPath(), "{".getBytes());
        run(load());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // With age 0, this file would load as fresh if the request were not cancelled.
        write(tracks(0), 0);
        // Pausing the manager's worker looper keeps the LOAD from running until the CANCEL has
        // been delivered as well. The log then ends in CANCELLED_LOADING with no PLAYLIST_LOADED.
        Looper worker = ReflectionHelpers.getField(system.service(Audio593887_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        run(load(), intent("CANCEL", null));
        shadowOf(worker).unPause();
        assertEquals(asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR CANCELLED_LOADING"), heard);
    }

    /** EXPAND builds the track arrays' playlist, saved when asked. */
    @Test
    public void expandBuildsTheTracksThenSaves() throws IOException {
        // This playlist has no tracks and only the id that EXPAND is expected to fill.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio593887/playlist_0", "Audio").build());
        run(expand());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // Without SAVE_AFTER_EXPANDING, nothing is written.
        assertFalse(file().exists());
        Playlist expanded = getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals(new AudioItem("river.wav", "River", "The second track", AudioItem.Source.ASSET), expanded.getItem(1));
        // the audio service keeps the expanded list: a play naming it needs no load
        run(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", 2)
                .putExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_ID", expanded.id));
        // Index 2 of the expanded list is Evening's file.
        assertEquals("evening.wav", system.service(AudioService.class).getCurrentItem().uri);
        // The second EXPAND, asked to save, sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and
        // the file holds the same items.
        run(expand().putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(expanded.items, read().items);
        assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
    }

    /** SAVE writes the current playlist to its file. */
    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        Playlist playlist = tracks(1);
        setCurrentPlaylist(playlist);
        run(intent("SAVE", FILE));
        Playlist saved = read();
        assertEquals(asList(playlist.items, 1), asList(saved.items, saved.getCurrentIndex()));
        assertEquals(asList("PLAYLIST_SAVED null"), heard);
    }

    /** EXPAND and SAVE with no current playlist fail. */
    @Test
    public void expandAndSaveNeedAPlaylist() {
        run(expand(), intent("SAVE", FILE));
        // Each request fails on its own with an ERROR broadcast, and the first failure does not
        // stop the second.
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), heard);
    }

    /** Screen: the first start finds no file, expands and saves. */
    @Test
    public void firstStartExpandsAndSaves() throws IOException {
        // With no file, the screen's load reports NOT_FOUND, then it expands the resource tracks
        // and saves them.
        assertEquals(asList("Morning", "River", "Evening"), start());
        assertEquals(3, read().size());
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
    }

    /** Screen: a start within a day loads the file and its current track. */
    @Test
    public void startWithinADayLoadsTheFile() throws IOException {
        // A file 23 hours old is still loaded by the screen. Its current index 2 becomes the
        // service's current track, C.
        write(tracks(2), 23 * HOUR);
        assertEquals(asList("A", "B", "C"), start());
        assertEquals("C", system.service(AudioService.class).getPlaylist().getCurrentItem().title);
    }

    /** Screen: Refresh expands again, spinning until PLAYLIST_EXPANDED. */
    @Test
    public void refreshExpandsAgain() {
        start();
        heard.clear();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The spinner is present right after the click and before settling, and it is gone once
        // PLAYLIST_EXPANDED has arrived.
        assertNotNull(controller.get().findViewById(R.id.refresh_progress));
        system.settle();
        assertNull(controller.get().findViewById(R.id.refresh_progress));
        assertEquals(asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heard);
    }

    /** Screen: onStop saves the playlist with its current track. */
    @Test
    public void stopSavesThePlaylist() throws IOException {
        start();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        system.settle();
        controller.pause().stop();
        system.settle();
        assertEquals(1, read().getCurrentIndex());
    }
}
