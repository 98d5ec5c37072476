/*
 * Shows one playlist of audio tracks and drives its playback, downloads and ringtone use through
 * background services. onCreate builds the playlist from resource arrays, or, when the playlist is
 * expandable, asks Audio593887_PlaylistManager to load or expand it. The manager answers with a
 * local broadcast, and PlaylistManagerReceiver turns that into a new playlist, hands it to the
 * audio service and shows it in the RecyclerView. onStart binds AudioService and AudioCacheService
 * and registers three local receivers; onStop saves, unbinds and unregisters them, so service
 * references and broadcasts are live only between those calls. Player-state broadcasts drive the
 * seek bar, times, title and play/pause buttons, while each long-press menu entry is routed by its
 * group id to a service, a permission flow or a track-info dialog.
 */
package com.torvalin.laguilir7offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener passed three times to PlaylistAdapter, so row taps and long-presses arrive in
 * onItemClick and onCreateItemContextMenu below.
 */
public class Audio593887 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean initialized = true;
    /**
     * One helper is shared by every instance through this static field; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper appHelper = new AndromoActivity.ParentHelper();

    /**
     * Lower-casing the literal yields "audio_event" on every call; the result does not depend on
     * any instance state.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // onCreate scans the same string array to find activityIndex, so the order of its entries
        // decides which index this screen gets.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stays -1 until onCreate finds this class in the activity array; both share actions pass it
     * to ActivityTitles.getTitle for their fallback text.
     */
    int activityIndex = -1;
    /**
     * Group id (1 ringtone, 2 notification, 3 alarm) of a ringtone action that is waiting for a
     * permission dialog or the system settings screen; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row that goes with pendingPermissionRequest; the two are set together and reset to
     * -1 together once the request is served, refused or cancelled.
     */
    private int pendingItemIndex = -1;

    /**
     * Receives the audio service's local broadcasts for state, position, now-playing text, track
     * change and errors while registered between onStart and onStop, and mirrors them on the
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The audio service is shared, so its broadcasts may concern a playlist other than
            // this screen's; without this check another playlist's progress and titles would
            // overwrite these controls.
            if (!isPlayingCurrentPlaylist()) {
                // ignore messages from a different service
                return;
            }

            if ("com.torvalin.laguilir7offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.torvalin.laguilir7offline.extra.STATE");
                intent.getIntExtra("com.torvalin.laguilir7offline.extra.PLAYER_TYPE", 0);

                // stateStr must be the exact name of an AudioService.State constant; Enum.valueOf
                // throws for null or any other text.
                switch (AudioService.State.valueOf(stateStr)) {
                    case Preparing:
                    {
                        // audioService can still be null here when the broadcast arrives before
                        // onServiceConnected has run.
                        if (audioService != null) {
                            // if we're buffering, show the current track title
                            // in the status area
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }

                        // update the play button to show the pause button
                        updatePlayPauseButtons(true);
                        // A track that was paused, and so blinking, must show its time steadily
                        // again once the next track starts buffering.
                        stopTimeBlinking();

                        // Buffering begins a fresh track, so the bar and time text go back to the
                        // start before the first POSITION_CHANGED arrives.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The bar and the current time go to zero; the total time text keeps its
                        // last value.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();
                        // The no_track placeholder is kept, but a real title from the stopped
                        // track is blanked, so a stopped player shows no stale title.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // enable the seek bar
                        updateControls();
                        // updateControls sets the buttons from audioService.isPlaying() only when
                        // the layout has a seek bar; this call sets them from the broadcast state
                        // in every case.
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // A blinking current time is how a paused track is shown; the Playing,
                        // Preparing and Stopped branches all stop it.
                        startTimeBlinking();
                        break;
                    }

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();	// update the icons of the playlist items according to the playing state
                }

            } else if ("com.torvalin.laguilir7offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra defaults to 0, moving the bar back to the start; the same
                    // number feeds TimeFormat.format, so the bar and the time text always show one
                    // position.
                    int seekPosition = intent.getIntExtra("com.torvalin.laguilir7offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("com.torvalin.laguilir7offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torvalin.laguilir7offline.extra.NOW_PLAYING_TEXT");

                // Null or empty text falls back to the no_track placeholder. A real text is
                // blanked when the service is stopped and a real title is already shown, the same
                // rule the Stopped state applies, so a late text broadcast cannot bring back a
                // stopped track's title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.torvalin.laguilir7offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.torvalin.laguilir7offline.broadcast.ERROR".equals(action)) {
                // A null message leaves the previous title in place.
                String errorMessage = intent.getStringExtra("com.torvalin.laguilir7offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reports the outcome of SetRingtoneService, which setRingtone starts; registered in onStart
     * and removed in onStop like the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The user is told that the sound was set, or why it was not.
            if ("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra counts as TYPE_RINGTONE; any value other than the three
                // RingtoneManager types makes getRingtoneTypeName throw.
                int type = intent.getIntExtra("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
                Toast.makeText(Audio593887.this, getString(R.string.sound_set, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            } else if ("com.torvalin.laguilir7offline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio593887.this, intent.getStringExtra("com.torvalin.laguilir7offline.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's answers to the LOAD, EXPAND and SAVE requests sent by
     * startPlaylistLoad, expandPlaylist and savePlaylist. The new playlist is not in the intent;
     * it is read from the manager's static current-playlist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, because isSameAs must compare the
                // service's playlist with the old UI playlist. It is true when the service has no
                // playlist yet or already plays this one, so a service busy with another playlist
                // keeps it.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the current playlist, adapter and service untouched.
                Playlist updatedPlaylist = Audio593887_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;	// restore the previous setting instead of the one saved in the playlist file
                    playlist.shuffleMode = shuffleMode;	// restore the previous setting instead of the one saved in the playlist file

                    // This picks the new playlist's current index from the track the service is
                    // playing and hands the list to the service, so it has to run before the
                    // adapter refresh that highlights the current row.
                    syncServicePlaylist(playlist);

                    // Besides swapping the adapter's data, this restores the saved scroll position
                    // and may start a track requested by the launching intent.
                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Writes the playlist back with the restored repeat and shuffle modes, so the
                    // next load from the file starts from them.
                    savePlaylist();

                    // autoPlay was worked out against the old playlist; when true the service gets
                    // the new list here, and retryCount returns to 0 as in every other place that
                    // gives the service a playlist.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // startTimeBlinking does nothing while the blinker already runs, so this only
                    // turns blinking on for a track that is still paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startTimeBlinking();
                    }
                }

            } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // no saved playlist file found, expansion triggered
                expandPlaylist();

            } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED except that no SAVE is sent, because
                // expandPlaylist already asked the manager to save after expanding through
                // SAVE_AFTER_EXPANDING.
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio593887_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {

                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;	// restore the previous setting instead of the one saved in the playlist file
                    playlist.shuffleMode = shuffleMode;	// restore the previous setting instead of the one saved in the playlist file

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh spinner started by expandPlaylist stops even when no playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus; valueOf throws on any other text. Only
                // ERROR_EXPANDING acts, stopping the spinner that expandPlaylist started; other
                // errors leave the screen as it is.
                String statusString = intent.getStringExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is null while unregistered; onStart registers only when it is null and
     * onStop nulls it after unregistering, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set once in onCreate; every broadcast this screen listens to is local to the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt and onStart
     * bind only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, even before the connection arrives; it keeps
     * onStart from binding a second time and lets onStop unbind a connection that never completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Set by onServiceConnected and nulled in onDestroy; code reached from broadcasts and clicks
     * checks it for null because those can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null the download and delete actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is kept and its text replaced, so quick repeated mode changes update a single
     * toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, even when no title view exists; saved as "StatusText" and
     * compared with the no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheManager loadingHelper;

    /**
     * White with alpha 0xDF until applyThemeColors replaces it from the toolbar theme; it colors
     * the play, pause and skip buttons, the indicators when a mode is on, and the title and time
     * text.
     */
    private int controlColor = 0xDFFFFFFF;		// detected based on toolbar theme color
    /**
     * Colors the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from the theme and controlColor.
     */
    private int indicatorColor = 0xDFFFFFFF;

    /**
     * Flipped on each blinker tick; starting from false, the first tick hides the time and the
     * second shows it.
     */
    private boolean timeVisible = false;

    /**
     * The task only flips visibility; how often it runs is up to Blinker, which startTimeBlinking
     * starts and stopTimeBlinking stops.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it reconciles the screen's playlist with the one the
     * service holds, then serves any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder only holds a reference, so the service obtained from it may be null; the
            // code after this checks for that.
            ServiceBinder binder = (ServiceBinder) iBinder;
            //get service
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the controls now that the service's state, duration and position can be
            // read.
            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startTimeBlinking();
            }

            // Three cases: the service holds a non-empty playlist that isSameAs ours, and the
            // screen adopts the service's object so both share one current index and state; it
            // holds nothing or an empty list, and it gets ours; or it holds a different non-empty
            // playlist, which it keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist srvPlaylist = audioService.getPlaylist();
                if (srvPlaylist != null && srvPlaylist.size() != 0) {
                    if (playlist.isSameAs(srvPlaylist)) {
                        playlist = srvPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);	// don't start playing automatically

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(srvPlaylist);
                        }
                    }
                } else {
                    // the service doesn't have a playlist (or has an empty one),
                    // so we set the UI playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);	// don't start playing automatically
                }
                // A track requested by the launching intent wins over expandPending; each is
                // served at most once and then cleared.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    // got from an intent, take it exactly once
                    autoPlayTrackIndex = -1;
                    expandPending = false;
                } else if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }

            // Indicators are redrawn after the service is known because getRepeatMode and
            // getShuffleMode can fall back to the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True while the cache service connection is up; cleared in onStop and on disconnect.
     */
    private boolean cacheBound;

    /**
     * Connection to AudioCacheService. On connect it makes the cache service use this screen's
     * cache file, asks for an older per-screen cache file to be merged into it, and then starts
     * PlaylistLoadTask, which needs cacheService to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // create a cache file specific for our audio list
            String cacheName = "audio_cache.dat";
            if (cacheName.length() > 0) {
                // When the cache service already holds a map for another file: a map with no file
                // name is carried into the new file through switchToFile with true; a map that
                // belongs to a file is first registered and saved under that file, and the new
                // file is then opened without it. With no map in memory the file is just opened.
                if (cacheService.currentMap != null) {
                    if (!cacheName.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            // cache service has a map that's not present in the file
                            cacheService.switchToFile(cacheName, true);
                        } else {
                            // cache service has a map that's present in the current file
                            AudioCacheService.registerMap(cacheService.currentFile, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFile);

                            // then open the new file
                            cacheService.switchToFile(cacheName, false);
                        }
                    }
                } else {
                    cacheService.switchToFile(cacheName, false);
                }
            }

            String addCacheFilename = "Audio593887_cache.dat";
            if (addCacheFilename.length() > 0) {
                // The per-screen file is merged only when it exists and is not the file in use;
                // AudioCacheLoader gets MERGE_AND_DELETE set, asking it to remove the file after
                // merging.
                if (!AudioCacheService.isNotFound(cacheService, addCacheFilename)) {
                    if (!addCacheFilename.equals(cacheService.currentFile)) {
                        Intent mergeIntent = new Intent(cacheService, AudioCacheLoader.class);
                        mergeIntent.putExtra("com.torvalin.laguilir7offline.extra.FILENAME", addCacheFilename);
                        mergeIntent.putExtra("com.torvalin.laguilir7offline.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(mergeIntent);
                    }
                }
            }

            // A new task starts on every cache connection and onStop cancels it. The activity
            // field must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            loadTask = new PlaylistLoadTask();
            loadTask.activity = Audio593887.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Only loadingHelper is cleared; cacheService keeps its last reference.
            loadingHelper = null;
        }
    };

    private SeekBar seekBar;
    /**
     * Nulled by playTrackAt and onStop so that setTrackTitle looks the view up again and
     * updateControls treats the title as not yet shown.
     */
    private TextView trackTitleView;

    /**
     * Created in onCreate; refreshPlaylistAdapter gives it an adapter once and afterwards only
     * swaps that adapter's playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Row from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed by
     * onServiceConnected or refreshPlaylistAdapter, whichever can play it first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True when the playlist comes from the manager service rather than fixed resource arrays; it
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Created on the UI thread together with the activity, so runnables posted from task callbacks
     * run dialog work on that thread.
     */
    private final Handler handler = new Handler();
    private PlaylistLoadTask loadTask;

    /**
     * Asks for row 0 to be played once the service and playlist are both ready; cleared when
     * served.
     */
    private boolean expandPending;
    private boolean retainingConfig;
    /**
     * Keeps the refresh menu item; saved and restored across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu starts it
     * then.
     */
    private boolean startProgressOnReady;
    /**
     * Null while the menu is not built yet or after the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * The screen's playlist. After onServiceConnected or syncServicePlaylist it can be the same
     * object the service plays, in which case a new current index set here is seen by the service
     * too.
     */
    private Playlist playlist;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is open; saved across recreation, where it also sets the max age
     * of the first load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, saved on recreation and restored after the dialog lays
     * out; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching; it survives recreation under
     * "GettingTrackInfo" and is cleared when the result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, if any; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * URI of the last live stream whose metadata came back empty; written by showTrackInfo,
     * volatile so any thread reading it sees the latest value. isNewErrorHtml uses it to skip
     * fetching that stream again.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports NO_POSITION (-1) for a tap that no longer maps to a row.
        if (position < 0) {
            // outside of item area
            return;
        }

        // the service does the actual playback
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. The group id tells onContextItemSelected which action was chosen
     * and the item id carries the row, so a long-press on row 5 with ringtones allowed adds an
     * entry with group 1 and id 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // For a null item only the generic header and the ringtone, notification, alarm and
            // share entries can appear; track info, playback and download entries need the item.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices that report no phone type never see the ringtone entry.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addPlaybackAndDownloadItems(menu, position, audioItem);
            }
        }
    }

    private void addPlaybackAndDownloadItems(ContextMenu menu, int position, AudioItem audioItem) {
        // Each entry is offered only where its handler in onContextItemSelected can act.
        if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // With no cache service bound the status counts as NONE, so the cancel entry is not
        // offered.
        CacheItem.Status status = cacheService != null ? cacheService.getItem(audioItem.uri).status : CacheItem.Status.NONE;
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // isPlayingCurrentPlaylist guarantees audioService and playlist are non-null before the
        // next lines use them, and a row of another playlist is never current.
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrent(position);
        boolean playing = current && audioService.isPlaying();
        boolean paused = current && audioService.isPaused();
        // Entries by this row's state: paused gives Resume and Stop, playing gives Pause and Stop,
        // anything else gives Play.
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered for the current row, which the service can seek to 0, or for any row
        // while the cache service can reset its saved progress.
        if (audioService != null && (current || cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Delete download appears only when the cache reports a stored copy of the item.
        if (cacheService != null && cacheService.isItemCached(audioItem.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is left to the base
        // class.
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        // Group ids match those used in onCreateItemContextMenu and addPlaybackAndDownloadItems;
        // any other group goes to the base class.
        switch (groupId) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    // Ringtone-type actions need two grants in order: permission to change system
                    // settings, then storage permission. When the first is missing the settings
                    // screen is offered, and onActivityResult continues with the second.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            }
            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }
                // Share: the text comes from getNowPlayingText for the chosen row, with the screen
                // title as fallback when that text is empty.
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        String s = getNowPlayingText(audioItem);
                        if (s.length() == 0) {
                            s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, s);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        // The item is kept for showDialog(3); onPrepareDialog then starts the
                        // matching metadata task for it.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {	// download
                if (playlist != null) {
                    boolean downloaded = false;
                    AudioItem audioItem = playlist.getItem(pos);
                    // Live streams and items that cannot be downloaded are refused here as well as
                    // in the menu.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // the playback intent is wrapped in a pending intent which is executed
                        // after the download finishes
                        int playbackRequestId = RequestCodes.next();

                        String title = audioItem.title;
                        // Built for AudioService with the row index, player type, playlist id and
                        // the manager's action prefix, plus the title when there is one, so the
                        // service can start this track once the download is done.
                        Intent playbackIntent = new Intent("com.torvalin.laguilir7offline.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", pos);
                        playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.PLAYER_TYPE", 0);
                        playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_ID", playlist.id);
                        playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_MANAGER_PREFIX", Audio593887_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.TITLE", title);
                        }
                        // The PLAY intent also carries a PendingIntent that starts a load of the
                        // playlist file, passed to the service as PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio593887_PlaylistManager.newLoadIntent(this, "Audio593887_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Intents that differ only in extras would otherwise match, and with flags
                        // 0 getService would hand back an earlier PendingIntent still carrying an
                        // earlier track's extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playbackIntent.putExtra("com.torvalin.laguilir7offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, playbackRequestId, playbackIntent, 0);
                        // When the PendingIntent cannot be made the user is told and nothing is
                        // downloaded.
                        if (playbackPendingIntent != null) {
                            // the local file name is automatically decided
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playbackPendingIntent);
                                downloaded = true;
                            } else {
                                // manual download
                                Intent downloadIntent = new Intent("com.torvalin.laguilir7offline.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(downloadIntent);
                                downloaded = true;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (downloaded) {
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {	// download without autoplay
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            // Without autoplay a bound cache service only queues the item;
                            // unbound, the DOWNLOAD intent says AUTOPLAY false.
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            // manual download
                            Intent downloadIntent = new Intent("com.torvalin.laguilir7offline.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.torvalin.laguilir7offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {	// cancel queued/downloading
                // Cancelling needs the bound cache service and its map; while it is unbound
                // nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        // The status is read again from the map, so an item that finished or
                        // stopped since the menu opened is not cancelled. The CANCEL intent names
                        // the URI, the request time and the cache file in use.
                        if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status status = cacheService.currentMap.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.torvalin.laguilir7offline.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.torvalin.laguilir7offline.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.torvalin.laguilir7offline.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Play and Resume both go through playTrackAt with this row.
            case 14:
            case 15: {
                playTrackAt(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and Stop act only when the service plays this playlist and this row is
                    // its current track; otherwise the choice does nothing.
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrent(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);	// don't start playing automatically
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsCurrent && playlist.isCurrent(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);	// don't start playing automatically
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the current row the service seeks to 0 and the saved progress in the cache is
            // reset; for any other row only the saved progress is reset, which needs the cache
            // service. The list is redrawn so the row shows the new progress.
            case 18: {
                // reset the playback position
                if (audioService != null && playlist != null) {
                    boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                    boolean restart = false;
                    if (playlistIsCurrent && playlist.isCurrent(pos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);	// don't start playing automatically
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(pos), 0);
                        }
                        restart = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(pos), 0);
                        restart = true;
                    }
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            // manual delete
                            Intent deleteIntent = new Intent("com.torvalin.laguilir7offline.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvalin.laguilir7offline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Stores the pending action first, because the rationale dialog and the system prompt answer
     * later through callbacks that read these fields. With storage permission already granted the
     * sound is set at once and the pending fields are cleared.
     */
    private void requestRingtonePermission(final int permissionRequest, int pos) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // In the rationale dialog OK asks the system, using the pending group id as
                // request code; Cancel or dismissing drops the pending action.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593887.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }

            // The grant comes back through onRequestPermissionsResult, which maps request codes 1
            // to 3 to the sound types.
            return;
        }

        // Group 1 sets the ringtone, 2 the notification sound and 3 the alarm sound; other values
        // do nothing.
        switch (permissionRequest) {
            case 1: {
                setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed on by requestRingtonePermission, and
     * the row comes from pendingItemIndex. A refusal or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        // The pending fields are cleared for every request code, including those handed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order: writable external storage, a playlist, a valid row, not a live stream, and
     * telephony for a ringtone; each failure shows a toast naming the sound type. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int pos, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (!externalStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // get the audio item
            AudioItem audioItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            // An out-of-range row gives a null item and the error toast instead of an exception.
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony()) {
                    // Only the ringtone needs telephony; notification and alarm sounds are still
                    // allowed without it.
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Marks the row current on the UI playlist first, then, when the adapter holds an item there
     * and the service is bound, gives the service this playlist and a PLAY intent with the row
     * index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a row the adapter does not hold leaves the service
        // alone.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached view makes updateControls treat the title as not shown and set
            // it from the service's now-playing title.
            trackTitleView = null;
            // When not bound yet, the PLAY intent doubles as the bind intent and
            // serviceBindRequested keeps onStart from binding again; when bound, the controls
            // refresh right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Uses the audio_main layout, which holds the music_controls stub and the recycler that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();
        // Play sends the playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torvalin.laguilir7offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torvalin.laguilir7offline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Skip buttons go to the service only when it plays this playlist and is not stopped;
            // otherwise only the highlighted row moves.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // only move the selection, the user must tap an item in the list to play
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // only move the selection, the user must tap an item in the list to play
                if (playlist != null) {
                    playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows a toast for the new one.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Gets the activity type for analytics
     *
     * @return Type of this activity
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was stored, using
     * the activity's own preferences file.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist state name and current track
     * index; commit writes before returning, so the values are stored by the time onPause or the
     * refresh action goes on.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example on an empty list; 0 is saved
            // instead so the restore scroll stays valid.
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItem);	// save the current position
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex()); 		// save the current track position
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's;
     * controls use it to ignore a service busy with another playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Seeds the manager's static current playlist with a builder that carries this screen's path,
     * modes and class name but no tracks, then asks the manager to fill it from the four resource
     * arrays and save it. The answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593887_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio593887/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio593887_PlaylistManager.setCurrentPlaylist(builder.build());

        // local files
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593887_track_files);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593887_track_titles);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593887_track_descriptions);
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593887_track_types);

        // output file
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", "Audio593887_playlist.json");

        // save it after the expansion is done
        intent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Builds the views, restores saved state and reads the auto-play request, then either starts a
     * playlist load or builds the playlist directly; playback waits for the bind made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593887_activity_title);

        // The stub is replaced by the music_controls layout; if inflation yields nothing the area
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the id set in the inflated layout, so
            // findViewById(R.id.music_controls) still finds it later.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let this lookup and the lazy lookups in updatePlayPauseButtons share one
        // instance of each button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Matches the full class name against the package name plus each array entry; an entry
        // "Audio593887" gives com.torvalin.laguilir7offline.Audio593887, this class, and i becomes
        // the index. With no match the field stays -1.
        if (activityIndex == -1) {
            // look up the index of this activity
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String current = this.getClass().getName();
            String baseName = this.getPackageName() + ".";
            for (int i = 0; i < activities.length; i++) {
                if (current.equals(baseName + activities[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the info dialog was open or a fetch was pending before recreation; together
        // with showingTrackInfo it decides the max age of the first load.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // getParcelable gives null when no fetch was pending; a restored item makes the
            // progress dialog fetch it again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore the last state
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation, placeholder included.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no track to play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no second request is sent.
        if (!Audio593887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of one day lets a saved file be reused. Zero forces a reload while
                // track info is on screen or pending.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built on the UI thread from the four resource arrays; no
                // broadcast is involved, so the adapter is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio593887/playlist_0";
                builder.itemStyle = Playlist.PlaylistBuilder.ItemStyle.DEFAULT;
                Resources r = getResources();
                builder.setTracks(r.getStringArray(R.array.Audio593887_track_files),
                        r.getStringArray(R.array.Audio593887_track_titles),
                        r.getStringArray(R.array.Audio593887_track_descriptions),
                        r.getStringArray(R.array.Audio593887_track_types));

                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }

        } else {
            // Only a fresh start works out expandability here; after recreation the saved values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.isExpandable(this);
            }

            // A running expansion gets its spinner back; a plain load shows none.
            if (Audio593887_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);		// set button colors early to avoid flashing
    }

    private boolean isNewErrorHtml(String uri) {
        // This is true only for a non-null URI that differs from the one stored in lastBadHtml.
        // Live-stream metadata is fetched only for such URIs; showTrackInfo records a stream whose
        // read gave nothing.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Cancels any running metadata fetch and clears the item it was for before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;		// prevent leak

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved playlist file, reloading only when the file is older than
     * maxAgeMs; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent loadIntent = new Intent("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.LOAD", null, this, Audio593887_PlaylistManager.class);
        loadIntent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", "Audio593887_playlist.json");
        loadIntent.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);	// reload only if file is older than this
        startService(loadIntent);
    }

    /**
     * Puts the playlist into the adapter, creating the adapter on the first call, restores the
     * scroll position and then serves one pending auto-play request when the service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The requested track starts only when the service is stopped, or paused on
                // another playlist; a running or paused track of this playlist is not interrupted.
                // The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no expansion pending there is nothing to play.
                if (!expandPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            expandPending = false;
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the screen's
     * playlist differs from the service's and the new list is not isSameAs the service's, the
     * service keeps its own list. Otherwise the new list gets the index of the playing track and
     * the service's state, then replaces the service's playlist; a service with no playlist just
     * receives it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist srvPlaylist = audioService.getPlaylist();
            if (srvPlaylist != null) {
                Playlist.resetCache();
                boolean samePlaylist = true;
                // samePlaylist stays true when the screen and service share one object; otherwise
                // every field is compared.
                if (playlist != srvPlaylist) {
                    if (playlist != null) {
                        samePlaylist = ObjectUtils.equal(srvPlaylist.name, playlist.name) &&
                                ObjectUtils.equal(srvPlaylist.id, playlist.id) &&
                                ObjectUtils.equal(srvPlaylist.sourceUrl, playlist.sourceUrl) &&
                                ObjectUtils.equal(srvPlaylist.folder, playlist.folder) &&
                                ObjectUtils.equal(srvPlaylist.shuffleMode, playlist.shuffleMode) &&
                                ObjectUtils.equal(srvPlaylist.properties, playlist.properties) &&
                                ObjectUtils.equal(srvPlaylist.repeatMode, playlist.repeatMode) &&
                                ObjectUtils.equal(srvPlaylist.extras, playlist.extras) &&
                                ObjectUtils.equal(srvPlaylist.items, playlist.items) &&
                                ObjectUtils.equal(srvPlaylist.shuffleOrder, playlist.shuffleOrder);
                    } else {
                        samePlaylist = false;
                    }
                }

                if (!samePlaylist) {
                    if (!srvPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still names the item being played.
                    // Otherwise the new list is searched first for an equal item, then for the
                    // same URI ignoring case; a playing item whose metadata changed but whose URI
                    // sits at row 2 of the new list yields 2. With no match the index stays -1 and
                    // the new list's own current index is left alone.
                    int itemIndex = srvPlaylist.getCurrentIndex();
                    if (itemIndex == -1 || !AudioItem.isSameItem(srvPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        // find the item corresponding to the currently playing item in the new playlist
                        itemIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        itemIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (itemIndex == -1) {
                                // see if we find an item with the same URI
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            itemIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(itemIndex)) {
                        newPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                newPlaylist.state = audioService.getState();	// keep the player state across reloads
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A cached path counts only when the cache service is bound, the path is non-empty and the
     * file it maps to exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Background check of the cache against files on storage and against the player's state, one
     * playlist row at a time. It returns whether any cache entry changed, and onPostExecute then
     * redraws the list. The caller sets activity before execute; cancel stops the loop between
     * rows.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Object, Object> {
        Audio593887 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isExternalStorageMounted;
                // Read once per run; read-only media counts as mounted here, since this pass only
                // checks whether cached files exist.
                String state = Environment.getExternalStorageState();

                // the state must be either MEDIA_MOUNTED or MEDIA_MOUNTED_READ_ONLY
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    isExternalStorageMounted = true;
                } else {
                    isExternalStorageMounted = false;
                }

                // Queued downloads are queued again only while a connection exists.
                boolean connected = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    // we filter according to the current item
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, isPlayingPlaylist is false, so no row here gets
                    // a playing status and any stale playing status is cleared.
                    AudioItem currItem = isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // Both URIs pass through normalizeUri and are compared ignoring case,
                            // so two spellings that normalize alike name the same row.
                            boolean sameItem = currItem != null && item.uri != null && currItem.uri != null &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currItem.uri));

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);

                                // An entry marked complete whose file is gone, or whose storage is
                                // unmounted, loses its complete mark. An entry with status
                                // DOWNLOADED but not yet complete is marked complete when its file
                                // is found and reset to NONE otherwise.
                                if (ci.complete) {
                                    // verify local file
                                    if (!(isExternalStorageMounted && activity.isCachedFileAvailable(ci.localFile))) {
                                        activity.cacheService.setItemComplete(itemUri, false);
                                        itemsChanged = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(ci.localFile)) {
                                        activity.cacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.Status itemStatus = ci.status;
                                // Only rows the cache holds reach here. Queued rows are queued
                                // again when online and downloadable; a PLAYING or STREAMING
                                // status on any row other than the playing one becomes STOPPED.
                                if (connected && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((itemStatus == CacheItem.Status.PLAYING ||
                                        itemStatus == CacheItem.Status.STREAMING) &&
                                        (!isPlayingPlaylist || !sameItem)) {
                                    // nothing else must be PLAYING or STREAMING
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // The playing row gets STREAMING or PLAYING from the service, or
                            // PAUSED when the service is paused; in any other state the row is
                            // left as it is.
                            if (isPlayingPlaylist && sameItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUri, newStatus);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // no service
                    int len = activity.playlist.size();
                    // Without the audio service only the file checks run; player statuses are left
                    // alone.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem ci = activity.cacheService.getItem(itemUri);

                                if (ci.complete) {
                                    // verify local file
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(ci.localFile)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemComplete(itemUri, false);
                                } else {
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageMounted && activity.isCachedFileAvailable(ci.localFile)) {
                                        activity.cacheService.setItemComplete(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; nothing is redrawn after cancel or
            // when no entry changed.
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // serviceBindRequested stops a second bind while the first is still connecting. onStop
        // unbinds and clears it, whether or not the bind has connected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // connect to the service
            Intent bindIntent = new Intent("com.torvalin.laguilir7offline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.torvalin.laguilir7offline.extra.PLAYER_TYPE", 0);

            // The START action and player type travel with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop, so the two calls
        // stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.laguilir7offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torvalin.laguilir7offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torvalin.laguilir7offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torvalin.laguilir7offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torvalin.laguilir7offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torvalin.laguilir7offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Draws the controls with what is known before the service connects; onServiceConnected
        // draws them again.
        updateControls();
    }

    /**
     * Looks the seek bar up again on every call because onStop drops it. When the service plays
     * this playlist the bar is enabled with duration and position, the title is refreshed if
     * needed, the progress loop restarted and a seek listener installed; otherwise every control
     * shows the stopped placeholder and the list is redrawn. Without a seek bar in the layout
     * nothing happens.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared there is no duration, so the bar stays at 0.
                if (audioService.isPrepared()) {
                    int curPosition;
                    // update the seekbar and countdowns
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view was reset, no text was
                    // set, or the placeholder is shown; a real title already shown is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingTitle());
                    }

                    curPosition = audioService.getCurrentPosition();
                    String curPos;
                    // getCurrentPosition returns -1 when the position cannot be read; the bar and
                    // text then show the start.
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        curPos = TimeFormat.format(curPosition);
                    } else {
                        // not supported
                        seekBar.setProgress(0);
                        curPos = "0:00";
                    }
                    setCurrentTimeText(curPos);

                    int total = audioService.getDuration();
                    String totalPos;
                    if (total != -1) {
                        totalPos = TimeFormat.format(total);
                    } else {
                        // not supported
                        totalPos = "0:00";
                    }
                    setTotalTimeText(totalPos);

                    if (audioService.isPlaying()) {
                        // The progress loop runs once a second and only re-posts itself while
                        // playing. A running loop is removed first, so only one ever runs.
                        seekBar.removeCallbacks(progressRunnable);
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Only moves made by the user seek, and only
                // while the service still plays this playlist; the time text follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                // disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The current-time view is looked up once and kept; a layout without it turns the call into a
     * no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Unlike updateControls, this keeps the cached seek bar when there is one and leaves the total
     * time alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Runs on the seek bar's queue every 1000 ms and stops by not posting itself again once
     * isPlaying turns false; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getCurrentPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText(TimeFormat.format(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The running flag makes a second call while blinking a no-op, so ticks are never posted
     * twice.
     */
    private void startTimeBlinking() {
        if (timeBlinker != null) {
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    private void stopTimeBlinking() {
        // The blinker stops even before the current-time view is found; the view, once found, is
        // shown again.
        if (timeBlinker != null) {
            timeBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. playing is forced false when the service is on
     * another playlist, so this screen shows Play even while another list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist goes through the manager's static
     * current-playlist slot, set just before the request. The answer is PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.torvalin.laguilir7offline.Audio593887.PlaylistManager.action.SAVE", null, this, Audio593887_PlaylistManager.class);
        save.putExtra("com.torvalin.laguilir7offline.PlaylistManager.extra.FILENAME", "Audio593887_playlist.json");
        Audio593887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when the
     * playlist can be refreshed, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Collapsing the action view ends the spinner; the deferred request is dropped too, so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * With the menu built the spinner starts now; otherwise startProgressOnReady makes
     * onCreateOptionsMenu start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            // the menu is not ready yet, start the animation when it is
            startProgressOnReady = true;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
     * modes; OFF is checked for any repeat mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; items for which handled stays false are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;

        } else if (id == R.id.refresh) {
            // The scroll position is stored before expanding because the expanded playlist is
            // shown through refreshPlaylistAdapter, which restores it.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;

        } else if (id == R.id.share) {
            // With a prepared service the text is listening_to with its title, unless that is the
            // placeholder, and a remote item's URI is added after a space; without one, the
            // current row's text is used; an empty result falls back to the screen title. A remote
            // item titled Song gives the listening_to text for Song, a space, then its URI.
            String s = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingTitle();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = getNowPlayingText(playlist.getCurrentItem());
            }
            if (s.length() == 0) {
                s = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(sendIntent);
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the keys onCreate reads back; the scroll offset is read from the open info dialog and
     * stored only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save the last state
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back to an expandable playlist: a manager status of EXPANDED starts a new expansion,
     * SAVED reloads the file if it is more than a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio593887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // the same one-day maximum age as in onCreate
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is stored on every pause, so a reload or a new instance scrolls back to
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // don't call super
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services and unregisters every receiver. Cached views are dropped
     * so the next start looks them up again, and the blinker and spinner stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio593887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();			// save the latest data
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // onStart binds the cache service every time, so unbinding here without a check keeps the
        // calls balanced.
        unbindService(cacheConnection);
        cacheBound = false;

        // unbind from the service, also a bind that has not connected yet
        if (serviceBound || serviceBindRequested) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // the rebind in onStart starts it again for a paused track
        stopTimeBlinking();
        stopRefreshAnimation();
    }

    /**
     * Below VERSION_CODES.M changing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Keeps the pending action, then asks the user to allow changing system settings; OK opens the
     * system screen for this package with request code 50, and onActivityResult picks the action
     * up again.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, int pos) {
        pendingPermissionRequest = permissionRequest;
        pendingItemIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torvalin.laguilir7offline"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request 50 is the settings screen opened by requestWriteSettingsPermission. When the right
     * is now granted and an action is pending, the storage-permission step runs next; otherwise
     * the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shuffle off shows the plain icon in the dim indicator color; shuffle on keeps the current
     * icon and uses the control color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = controlColor;
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, redraws the
     * indicator, stores it as "PLAYLIST_MODE" and shows the toast text if any; null or empty text
     * shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist srvPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // A new random order is made for the screen's playlist on every switch to SHUFFLE
                // while a playlist exists.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            srvPlaylist = audioService.getPlaylist();
        }
        if (srvPlaylist != null) {
            srvPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // copy the current playlist order, re-use it if the number of items is the same
                boolean reused = false;
                // The service's list copies the screen's order when its item count matches or it
                // has no items, so both use the same order; an order of 10 entries is copied to a
                // service list of 10 items, while a service list of 12 shuffles itself instead.
                if (playlist != null &&
                        playlist.shuffleOrder != null) {

                    if (srvPlaylist.items == null ||
                            srvPlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == srvPlaylist.items.size()) {
                        srvPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        reused = true;
                    }
                }

                if (!reused) {
                    srvPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat off shows the plain icon dimmed; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the screen's playlist, redraws the indicator, stores it as
     * "REPEAT_MODE" and shows the toast text if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored preference wins. Because its default is OFF, the playlist and service fallbacks
     * are reached only when no preferences object is returned. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference with SEQUENTIAL as default, then playlist,
     * then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named file that any component opening this name shares, unlike getPreferences used for the
     * list position, which belongs to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvalin.laguilir7offline.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The Toast is made once with empty text and reused for each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text for one item. Title Song, artist Band and album Live give "Song (Band,
     * Live)"; an extra info of Part 2 goes first, giving "Song (Part 2, Band, Live)". Remote items
     * get a space and their URI appended; an item without a title uses its URI alone. The result
     * is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String addName = audioItem.extraInfo;
                String artist = audioItem.artist;
                String album = audioItem.album;

                boolean hasAddName = addName != null && addName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasAddName || hasArtist || hasAlbum) {
                    String details = title + " (";
                    if (hasAddName) {
                        details = details + addName;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                    }

                    title = details + ")";
                }
                s = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * A missing telephony service counts as having telephony; only a reported phone type of NONE
     * means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageMounted() {
        // Read-only media does not count here, unlike the cache check in PlaylistLoadTask.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Dialog 2 shows the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it stops the running fetch and removes the dialog so it is built
     * fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2 each section is filled from the trackInfo fields and hidden when its value is
     * empty. For dialog 3 the fetch for pendingTrackInfoItem starts here, and its result reaches
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View headerView;
                View lineView;

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // before layout the view has no height to scroll.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    // restore the scroll position
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // A live stream is fetched only when its URI differs from the last one that came
                // back empty; a stream known to fail goes straight to a dialog with empty
                // metadata.
                if (audioItem.source.isLiveStream()) {
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;		// in case it was reset by the dialog cancel
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onSuccess(StreamMetadata info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;		// in case it was reset by the dialog cancel
                TrackInfoTask.Listener fileCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onSuccess(StreamMetadata info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                // Bundled assets are opened under the playlist folder: folder music and URI a.mp3
                // give music/a.mp3, while a null or empty folder uses the URI alone. A failed open
                // shows the dialog with empty metadata, posted so it runs after this prepare call.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    infoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read by FileInfoTask from its URI.
                FileInfoTask fileTask = new FileInfoTask(fileCallback);
                infoTask = fileTask;
                fileTask.execute(audioItem.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later message rather than
            // from inside its own prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Non-empty metadata places the song title under the item title after a blank line and builds
     * the stream summary of status, listeners, peak, maximum and bitrate. Artist, album and year
     * are always cleared, so only the title, stream and description sections can show.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata info) {
        String shoutcast;
        if (info != null && info != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? (audioItem.title + newLine + newLine + info.getSongTitle()) : audioItem.title;

            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The task fields are cleared at once; the dialog work is posted to handler so it runs on the
     * UI thread. The progress dialog is removed before the info dialog opens at the top of its
     * text, and an empty result for a live stream records its URI so the next request skips the
     * fetch.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata info) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    if (info == StreamMetadata.empty() && audioItem.source.isLiveStream()) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background alone; the title color, or -1, decides the
     * control colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(titleColor);
    }

    private int swatchColor;

    /**
     * A titleColor of -1 means none was given: the contrast color of the toolbar theme's primary
     * color is used, or controlColor keeps its value when the theme attribute is missing. The
     * indicator color is then derived from the theme and controlColor, and both are applied to the
     * buttons, indicators and texts of the controls.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                titleColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, theme));
                controlColor = titleColor;
            }
        } else {
            controlColor = titleColor;
        }

        indicatorColor = controlColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemePrimaryColor(this, theme), controlColor);
        }

        ImageView bi = (ImageView) findViewById(R.id.play);
        if (bi != null) {
            bi.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        bi = (ImageView) findViewById(R.id.pause);
        if (bi != null) {
            bi.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        bi = (ImageView) findViewById(R.id.prev);
        if (bi != null) {
            bi.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        bi = (ImageView) findViewById(R.id.next);
        if (bi != null) {
            bi.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        bi = (ImageView) findViewById(R.id.indicator_shuffle);
        if (bi != null) {
            bi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        bi = (ImageView) findViewById(R.id.indicator_repeat);
        if (bi != null) {
            bi.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593887_activity_title);
    }

}
