/*
 * Runs playlist work one intent at a time on a background worker thread. LOAD reads a playlist
 * file and checks its age. EXPAND builds a new playlist from the in-memory current playlist plus
 * tracks taken from string-array resources, and can save the result; SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so activities can poll it through readStatus and its helpers, while outcomes go out
 * as local broadcasts carrying filename, status or playlist id extras. A CANCEL intent takes
 * effect in onStartCommand by setting the cancel flag and marking the loader and expander
 * cancelled; onDestroy does the same for work still idle or running unless a save is under way.
 */
package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.torvalin.laguilir7offline.Playlist.PlaylistBuilder;
import com.torvalin.laguilir7offline.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents reach onHandleIntent one after another on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread; that split is why the fields shared
 * between them are volatile.
 */
public class Audio593887_PlaylistManager extends IntentService {
    /**
     * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
     */
    private static Playlist currentPlaylist;    // Persists in memory between Intents
    /**
     * broadcastError and broadcastPlaylistNotLoaded copy this value's name into their STATUS
     * extra, so setStatus must be called before them; each new service instance starts at UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and marked cancelled from the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistFile playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so it stays
     * true for the rest of this service instance and is checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Null until onCreate runs; every broadcast method depends on it.
     */
    private LocalBroadcastManager localBroadcaster;

    public Audio593887_PlaylistManager() {
        super("Audio593887_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; without the max-age extra, onHandleIntent would
     * fall back to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.LOAD", null, context, Audio593887_PlaylistManager.class);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);   // 0 disables the age check
        return intent;
    }

    /**
     * Returns null on every failure; the reason is left in status (NOT_FOUND, STALE or
     * ERROR_LOADING), except for a cancelled load, which sets no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Loads the playlist file; a file older than maxAge (when maxAge > 0) is reported as STALE and not used.
        PlaylistFile newLoader;
        Playlist newPlaylist = null;

        // The local keeps the instance for the loop, and the field exposes it so the main thread
        // can mark it cancelled mid-load.
        newLoader = playlistLoader = new PlaylistFile(); // playlistLoader cancelled in this service's onDestroy when stopSelf() is called elsewhere.
        // Every path through the body ends in break, so the loader runs at most once. When the
        // loader reports cancelled or FAILED, null is returned (a FAILED load sets ERROR_LOADING).
        // The caller then decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
        while (newLoader != null) {
            try {
                long lastWrite, now;
                // The clock is read before load() so the age is measured from when loading began,
                // not after a slow read.
                now = System.currentTimeMillis();
                newLoader.load(this, filename);
                // isCancelled() can turn true while load() runs because onStartCommand or
                // onDestroy set its state to CANCELLED.
                if (newLoader.isCancelled() || (newLoader.state == PlaylistFile.State.FAILED)) { // stop if cancelled or the load failed
                    if (newLoader.state == PlaylistFile.State.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    break;
                }
                // The file has been loaded; check its age.
                lastWrite = newLoader.lastModified;
                // The file age is computed as start time minus last write, e.g. maxAge 86,400,000
                // ms (one day) and a file written 25 hours earlier gives 90,000,000 > maxAge, so
                // STALE; a negative age, from a last-modified time in the future, is also STALE.
                now = now - lastWrite;
                if (maxAge > 0) {
                    if ((now < 0) || (now > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        break; // exit the loop
                    }
                }
                // AudioService is notified here, before onHandleIntent decides whether to send
                // PLAYLIST_LOADED.
                newPlaylist = new Playlist(newLoader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(newPlaylist);
                break;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                break;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                break;
            }
        }
        return newPlaylist;
    }

    /**
     * Static so activities can query status without binding; it reads the same preferences file
     * and key that saveStatus writes, and saveStatus stores the constant's name, which valueOf
     * maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the PlaylistManager shared preferences to get the most recent status of the playlist manager.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPreferences = contextWrapper.getSharedPreferences("com.torvalin.laguilir7offline.Audio593887.PlaylistManager", Context.MODE_PRIVATE);
        if(playlistManagerPreferences != null)    {
            if(playlistManagerPreferences.contains("STATUS"))   {
                status = PlaylistStatus.valueOf(playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return  status;
    }


    /**
     * Both the action strings and the broadcast strings used in this class begin with this prefix.
     */
    public static String getActionPrefix()  {
        return  "com.torvalin.laguilir7offline.Audio593887.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)   {
        // Sets the playlist kept in memory between intents.
        currentPlaylist = playlist;
    }

    /**
     * Nothing is written for a null playlist, a null filename or an empty filename; that case and
     * an IOException both fall through to ERROR_SAVING and an error broadcast, while success
     * returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)   {
        if((playlist != null) && (filename != null) && !"".equals(filename))  {
            // SAVING is set before playlistLoader is replaced so that onDestroy, which skips
            // cancelling while status is SAVING, leaves this write alone.
            setStatus(PlaylistStatus.SAVING);      // read by activities through readStatus()
            playlistLoader = new PlaylistFile(playlist);
            // Write the playlist file.
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
       setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored preference together; commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)    {
        this.status = status;
        saveStatus("STATUS", status);           // stored so that activities can read the status immediately, rather than waiting for the broadcast.
    }


    private void broadcastPlaylistSaved(String playlistFilename) {
        // broadcast that the playlist file has been saved
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", playlistFilename);
        localBroadcaster.sendBroadcast(intent);

    }

    /**
     * The key is always "STATUS" in this class; the enum is stored by name.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistManagerPreferences = getSharedPreferences("com.torvalin.laguilir7offline.Audio593887.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerPreferences != null) {
            SharedPreferences.Editor editor = playlistManagerPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null, e.g. an expand with no current
     * playlist sends STATUS alone, so receivers must tell failures apart by STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)    {
            intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)  {
            intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.PLAYLIST_ID",  playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Keeps the loaded playlist in memory and tells listening activities about it.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the playlist it is being told about.
            currentPlaylist = playlist;
            intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The STATUS extra carries the reason set by loadPlaylist, e.g. STALE or NOT_FOUND.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist sends nothing; currentPlaylist is replaced before sending, as with a loaded
     * playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // Keeps the expanded playlist in memory and tells listening activities about it.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Returns null until a playlist has been loaded, expanded or set in this process.
     */
    static Playlist getCurrentPlaylist() {
        // For use by other classes (e.g., the Audio Service)
        return currentPlaylist;
    }



    /**
     * These helpers read the stored status, which persists after the service stops, so they report
     * the last recorded status rather than whether work is running right now.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }



    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)    {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()   {
        super.onCreate();
        // Set here rather than in the constructor because LocalBroadcastManager needs a Context,
        // which a Service only has once created.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in SAVING is excluded so a write in progress is not interrupted; the loader is
        // cancelled by setting its state directly, the expander through cancel().
        if ((status != PlaylistStatus.SAVING) &&
                (playlistLoader != null) &&
                ((playlistLoader.state == PlaylistFile.State.IDLE) || (playlistLoader.state == PlaylistFile.State.RUNNING))) {
            // Only cancel a playlistLoader that is still idle or loading.
            playlistLoader.state = PlaylistFile.State.CANCELLED;

        }
        if ((playlistExpander != null) && ((playlistExpander.state == PlaylistBuilder.State.IDLE) || (playlistExpander.state == PlaylistBuilder.State.RUNNING)))    {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)   {
        // A null intent is ignored.
        if(intent != null)  {
            String playlistFilename, action;
            Resources resources;
            Playlist newPlaylist;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            boolean saveAfterExpanding;

            action = intent.getAction();
            if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; newLoadIntent always
                // sets it, to 0.
                long maxAge = intent.getLongExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if((filename == null) || "".equals(filename))   {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Any one of three signals counts as a cancel: the service flag, the loader's
                    // state or the expander's state; then CANCELLED_LOADING is reported even if a
                    // playlist was built.
                    if(!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        // no cancel request was received while loading, so it is safe to report the result.
                        if (newPlaylist != null) {
                            // Send a PLAYLIST_LOADED broadcast to listening client activities.
                            broadcastPlaylistLoaded(filename, newPlaylist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else   {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else   { // Expand the current playlist with the tracks listed in the given string array resources
                if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.EXPAND".equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlistToExpand;
                    // Expansion works from the playlist held in memory; with none present the
                    // branch reports ERROR_EXPANDING with no filename or id.
                    playlistToExpand = currentPlaylist;
                    if (playlistToExpand != null) {
                        String expandedPlaylistId = playlistToExpand.id;

                        // Each resource id defaults to 0 when its extra is missing.
                        filesResId = intent.getIntExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILES_RES_ID", 0);
                        titlesResId = intent.getIntExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                        descriptionsResId = intent.getIntExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        trackTypesResId = intent.getIntExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        playlistFilename = intent.getStringExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME");
                        // Saving needs both the flag and a non-empty filename; a missing filename
                        // passes this test, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                        if(cancelled)   {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                            newPlaylist = null;
                        }
                        else {    // Track data is read from the app's resources.
                            resources = getResources();
                            if (resources != null) {
                                // The builder starts with the source playlist's id and name and
                                // copies its description, genre, author and artwork, so the
                                // expanded playlist keeps the same identity and metadata.
                                playlistExpander = new PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.genre = playlistToExpand.genre;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.artwork = playlistToExpand.artwork;
                                // The four arrays are passed to addTracks in files, titles,
                                // descriptions, track types order.
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        }
                        // Checked after building because onStartCommand can cancel the expander
                        // while addTracks or build runs; a playlist built in that window is
                        // discarded.
                        if((playlistExpander != null) && playlistExpander.isCancelled())  {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                        else {
                            if (newPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService is told first, then the broadcast replaces
                                // currentPlaylist, then the optional save writes newPlaylist.
                                AudioService.onPlaylistExpanded(newPlaylist);
                                broadcastPlaylistExpanded(newPlaylist);
                                if (saveAfterExpanding) {
                                    savePlaylist(newPlaylist, playlistFilename);
                                }
                            }
                            else if (!cancelled) {  // a cancel before building has been reported above
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, expandedPlaylistId);
                            }
                        }
                    }
                    else    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves whatever playlist is in memory; a null currentPlaylist ends in
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME"));
                } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.CANCEL".equals(action)) {
                    // Cancelling is handled in onStartCommand().
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, on the main thread, because onHandleIntent only sees the CANCEL intent
        // after earlier queued work finishes, too late to stop it.
        if ((intent != null) && ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.CANCEL".equals(intent.getAction())))   {
            // Cancel right away instead of waiting for the intent to reach onHandleIntent(); the loader and
            // expander check their cancel state while they work.
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = PlaylistFile.State.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancel checks for
            // anything still idle or running.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
        // does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
