/*
 * Plays one playlist at a time through a single MediaPlayer, driven by the actions onStartCommand
 * receives and by the player's prepared, completion and error callbacks. Every state change passes
 * through setState, which mirrors it into the held playlist and broadcasts it locally. A play
 * request for a list the service does not hold uses the copy kept in loadedPlaylists, or else
 * records the list as awaited and fires the load PendingIntent. onPlaylistLoaded later posts the
 * loaded list to the main thread, where the running instance plays it. Except when resuming the
 * paused track, play releases the old player and prepares a new one asynchronously.
 */
package com.torvalin.laguilir7offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it and sends it the
 * actions below with startService; every state, title, position, track change and error goes
 * out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set before prepareAsync and left by onPrepared. Paused can also be entered
     * while preparing; onPrepared then only marks the player prepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    final static String ACTION_PLAY = "com.torvalin.laguilir7offline.audio.action.PLAY";
    final static String ACTION_PAUSE = "com.torvalin.laguilir7offline.audio.action.PAUSE";
    final static String ACTION_STOP = "com.torvalin.laguilir7offline.audio.action.STOP";
    final static String ACTION_PREVIOUS = "com.torvalin.laguilir7offline.audio.action.PREVIOUS";
    final static String ACTION_NEXT = "com.torvalin.laguilir7offline.audio.action.NEXT";
    /**
     * Looked up first through AudioCacheService.getMap, then read from the app's files dir.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";

    // The newest loaded copy of each playlist, by id; the manager's worker thread writes it.
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
    // The running service, set and cleared on the main thread.
    private static AudioService instance;

    /** Playback errors since the screen last reset it (it does at each request it sends). */
    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer.
     */
    private boolean prepared;
    /**
     * Set only when a remote uri is played without a downloaded copy.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Stays -1 until the first play, so that play always counts as a track change.
     */
    private int currentIndex = -1;

    // The download-then-play request: the list it waits for and the track to play from it.
    private boolean autoPlay;
    private String awaitedPlaylistId;
    /**
     * -1 means the loaded list's own current index is played.
     */
    private int awaitedTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Lets the static onPlaylistLoaded reach the running service.
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL makes ONE_TRACK repeat still advance. At the end of a non-wrapping list it
            // returns false, and the current track goes on untouched.
            if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        // A killed service is not recreated to be handed a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onRebind is called when a client binds again
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have set itself in its own onCreate; it must not be
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the newest loaded copy of the list (called on the playlist manager's worker thread)
     * and hands it to the running service if that waits for this list.
     */
    static void onPlaylistLoaded(final Playlist list) {
        if (list == null || list.id == null) {
            return;
        }
        // Stored before posting, so a play request that comes later finds the list even if nothing
        // waited for it.
        loadedPlaylists.put(list.id, list);
        // The awaited fields and instance are only touched on the main thread, so the hand-over is
        // posted there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no running service, the list only stays in the map for a later play
                // request.
                if (instance != null) {
                    instance.onAwaitedPlaylistLoaded(list);
                }
            }
        });
    }

    /** Keeps the expanded list in place of the kept copy, which its file no longer matches. */
    static void onPlaylistExpanded(Playlist list) {
        if (list != null && list.id != null) {
            // Nothing is posted, so an expansion never starts playback.
            loadedPlaylists.put(list.id, list);
        }
    }

    private void onAwaitedPlaylistLoaded(Playlist list) {
        if (list.id.equals(awaitedPlaylistId)) {
            // Cleared even when autoPlay is off, so a later load of the same list does not start
            // playback.
            awaitedPlaylistId = null;
            // the screen turns autoPlay off when the user acts meanwhile
            if (autoPlay) {
                setPlaylist(list);
                // For example, awaitedTrackIndex 3 plays track 3, and -1 plays the list's saved
                // current track.
                play(awaitedTrackIndex >= 0 ? awaitedTrackIndex : list.getCurrentIndex());
            }
        }
    }

    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_ID");

        // There are three cases. An id different from the held list's switches lists. No id, or
        // the same id, plays in the held list. No id and no list does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // a download finished for a list this service does not hold
            Playlist loaded = loadedPlaylists.get(playlistId);
            if (loaded != null) {
                // Drops any earlier wait, so that list's later load cannot override this request.
                awaitedPlaylistId = null;
                setPlaylist(loaded);
                play(index >= 0 ? index : loaded.getCurrentIndex());
            } else {
                // load the list, onPlaylistLoaded then plays the track
                autoPlay = true;
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_LOAD_INTENT");
                // Without a load intent, playback starts only if some other load of this list
                // arrives.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (playlist != null) {
            play(index >= 0 ? index : playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        // An invalid index gives no item, and then neither the list nor the state changes.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Done before the resume check, so the playlist's current track follows the request in
        // both paths.
        playlist.setCurrentIndex(index);

        // A request for the same paused item keeps the player and its position rather than
        // starting over.
        if (state == State.Paused && player != null && AudioItem.isSameItem(item, currentItem)) {
            // resume; a track paused while preparing starts once prepared
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                // Back to Preparing, so onPrepared starts the track.
                setState(State.Preparing);
            }
            return;
        }

        // Also resets prepared and streaming before the new player exists.
        releasePlayer();
        // Replaying the same index and item after a stop or completion sends no TRACK_CHANGED, but
        // still sends the state and title broadcasts.
        boolean trackChanged = index != currentIndex || !AudioItem.isSameItem(item, currentItem);
        currentItem = item;
        currentIndex = index;
        if (trackChanged) {
            Intent intent = new Intent("com.torvalin.laguilir7offline.broadcast.TRACK_CHANGED");
            intent.putExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", index);
            sendLocalBroadcast(intent);
        }
        // Set before prepareAsync, because onPrepared starts playback only in this state.
        setState(State.Preparing);
        Intent textIntent = new Intent("com.torvalin.laguilir7offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.torvalin.laguilir7offline.extra.NOW_PLAYING_TEXT", getNowPlayingTitle());
        sendLocalBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            // onError counts the failure, stops, which releases this player, and broadcasts the
            // error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** An asset from the playlist folder, the downloaded copy of a remote item, else the uri. */
    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "album" and uri "a.mp3" give the asset path "album/a.mp3".
            String path = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                // The descriptor can point into a larger file, so the offset and length select the
                // asset.
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fd.close();
            }
            return;
        }
        // A complete downloaded copy is preferred to streaming the remote uri.
        String localCopy = item.isRemote() ? getDownloadedPath(item.uri) : null;
        if (localCopy != null) {
            mp.setDataSource(localCopy);
        } else {
            mp.setDataSource(item.uri);
            // A local non-asset uri leaves streaming false.
            streaming = item.isRemote();
        }
    }

    private String getDownloadedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        // Reads the map file only when AudioCacheService has no map for it and the file exists. A
        // read error is logged and counts as no copy.
        if (map == null && getFileStreamPath(CACHE_FILENAME).exists()) {
            try {
                map = AudioCacheMap.read(this, CACHE_FILENAME);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            // A cache entry whose file is gone falls back to the uri.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void pause() {
        // Pausing in any other state, Paused or Stopped, does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared then keeps it paused
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Avoids a repeated Stopped broadcast.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // If paused meanwhile, it stays paused, but a later play then starts at once through the
        // resume path.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets ONE_TRACK return true without moving. play then builds a new player for
        // the same track, because the state is Playing rather than Paused.
        if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        retryCount++;
        // stop leaves currentItem in place, so the title is still that of the failed track.
        String title = getNowPlayingTitle();
        // The Stopped broadcast goes out before the error broadcast.
        stop();
        Intent intent = new Intent("com.torvalin.laguilir7offline.broadcast.ERROR");
        intent.putExtra("com.torvalin.laguilir7offline.extra.ERROR_MESSAGE", "Unable to play " + title);
        sendLocalBroadcast(intent);
        return true;	// handled: no onCompletion
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;	// the screen's adapter shows it
        }
        Intent intent = new Intent("com.torvalin.laguilir7offline.broadcast.STATE_CHANGED");
        intent.putExtra("com.torvalin.laguilir7offline.extra.STATE", newState.name());
        // Always 0 here.
        intent.putExtra("com.torvalin.laguilir7offline.extra.PLAYER_TYPE", 0);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers must
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist list) {
        // Leaves the player alone. The new list takes the service's current state, and the old
        // list keeps its last one.
        playlist = list;
        if (list != null) {
            list.state = state;
        }
    }

    /** Whether a loaded playlist this service waits for is played when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        // getDuration and getCurrentPosition give -1 when this is false, and seekTo does nothing.
        return player != null && prepared;
    }

    /** True while the player plays a remote uri directly rather than a downloaded copy. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** The item the player has (or last had), not necessarily the playlist's current one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        if (currentItem == null) {
            return "";
        }
        // The fallback order is the title, then the uri, then "".
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.torvalin.laguilir7offline.broadcast.POSITION_CHANGED");
            // Carries the requested position, sent as soon as seekTo is called.
            intent.putExtra("com.torvalin.laguilir7offline.extra.SEEK_POSITION", position);
            sendLocalBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults when no list is held; setRepeatMode then does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
