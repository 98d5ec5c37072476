/*
 * Drives the playlist screen and its AudioService under Robolectric, with one test per playback
 * job and two that pin down earlier misbehaviour. Each test starts with launch, which makes a
 * fresh AndroidSystem, sets the activity up and takes the running AudioService from that system.
 * The action helpers tap, click and idle each call system.settle before the test reads the service
 * or the views. clip installs a ShadowMediaPlayer info provider that fixes a track's duration and
 * preparation delay, so it must run before the tap that starts the track. The After method closes
 * the activity, and one test also calls it partway through.
 */
package com.torvalin.laguilir7offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The playback jobs of the playlist screen with its AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Job 8 builds its PLAY intent from this action, together with keys made from EXTRA.
     */
    private static final String PLAY = "com.torvalin.laguilir7offline.audio.action.PLAY";
    /**
     * An extra key is this prefix plus a name. For example, EXTRA + "STATE" reads the state
     * carried by a state broadcast.
     */
    private static final String EXTRA = "com.torvalin.laguilir7offline.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each launch, and settled by every helper after its action.
     */
    private AndroidSystem system;
    private ActivityController<Audio593887> controller;
    private Audio593887 activity;
    private AudioService service;

    /** Job 1: a tapped row plays, and the controls show its title, times and position. */
    @Test
    public void tappingRowPlaysTrack() {
        launch(null);
        clip(5000, 0);
        // The receiver is registered only around the tap, so states holds just the broadcasts
        // caused by that tap.
        List<String> states = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        };
        IntentFilter filter = new IntentFilter("com.torvalin.laguilir7offline.broadcast.STATE_CHANGED");
        // A filter must hold every category of an intent for that intent to match, so listing the
        // default category lets a broadcast carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        tap(1);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("River", service.getCurrentItem().title);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("River", text(R.id.track_title));
        // The clip lasts 5000 ms, so the total shows as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        // After idling 2000 ms, the progress must lie between 2000 and 2500. This allows for the
        // time between progress updates, and the current time reads 0:02.
        idle(2000);
        int position = seekBar().getProgress();
        assertTrue(position >= 2000 && position < 2500);
        assertEquals("0:02", text(R.id.time_current));
    }

    /** Job 2: pause blinks the position, play resumes from it, Stop resets. */
    @Test
    public void pauseResumeAndStop() {
        launch(null);
        clip(5000, 0);
        tap(0);
        // The track plays for two seconds first, so the paused position is at least 2000.
        idle(2000);
        click(R.id.pause);
        int paused = service.getCurrentPosition();
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // The blink switches every 500 ms: hidden after the first half second, shown again after
        // the next. The position stays where the pause left it.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals(paused, service.getCurrentPosition());

        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Resuming must continue from the paused position, not restart the track.
        assertTrue(paused >= 2000 && service.getCurrentPosition() >= paused);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        // While playing, the current time no longer blinks.
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Stop comes from the options menu and resets the position, the seek bar and the buttons.
        shadowOf(activity).clickMenuItem(R.id.stop);
        system.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    /** Job 3: Next / Previous move the playing service, by the shuffle order; stopped, only the selection. */
    @Test
    public void nextAndPrevious() {
        launch(null);
        Playlist list = service.getPlaylist();
        // With nothing playing, Next and Previous move only the playlist's current index, and the
        // state stays Stopped.
        click(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.State.Stopped, service.getState());

        tap(0);
        click(R.id.next);
        assertEquals("River", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        // Shuffle is switched on, then its random order is replaced with a fixed [0, 2, 1]. From
        // Morning (index 0), Next goes to index 2, Evening, and Previous returns to 0.
        click(R.id.indicator_shuffle);
        list.shuffleOrder = new ArrayList<>(Arrays.asList(0, 2, 1));
        click(R.id.next);
        assertEquals("Evening", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning", service.getCurrentItem().title);
    }

    /** Job 4: dragging the seek bar seeks the service. */
    @Test
    public void draggingSeekBarSeeks() {
        launch(null);
        clip(5000, 0);
        tap(0);
        SeekBar bar = seekBar();
        // x is the middle of the track between the paddings. On the 5000 ms clip that is about
        // 2500, hence the range of 2000 to 3000 asserted below.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        // A down and an up at the same x make a tap on the bar rather than a drag.
        touch(bar, MotionEvent.ACTION_DOWN, x);
        touch(bar, MotionEvent.ACTION_UP, x);
        system.settle();
        assertTrue(bar.getProgress() > 2000 && bar.getProgress() < 3000);
        assertEquals(bar.getProgress(), service.getCurrentPosition());
    }

    /** Job 5: the indicators set the modes on the service, and a track's end follows the repeat mode. */
    @Test
    public void trackEndFollowsRepeatMode() {
        launch(null);
        // Shuffle is toggled twice, so later track ends follow the list order.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // No clip is set here. The assertions expect each track to end within about 1100 ms: River
        // ends and Evening follows, then Evening, the last track, ends with repeat off and
        // playback stops.
        tap(1);
        idle(1100);
        assertEquals("Evening", service.getCurrentItem().title);
        idle(1000);
        assertEquals(AudioService.State.Stopped, service.getState());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With ONE_TRACK, Morning's end replays Morning from the start, so the position is back
        // under 500.
        tap(0);
        idle(1100);
        assertEquals("Morning", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 500);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // With ALL_TRACKS, the end of Evening, the last track, wraps to Morning and playback
        // continues.
        tap(2);
        idle(1100);
        assertEquals("Morning", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());

        // A third click on the repeat indicator cycles back to OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /** Job 6: "AutoPlayTrack" in the launch intent plays that track once the service is bound. */
    @Test
    public void launchIntentAutoPlaysTrack() {
        // The extra names row 2, so Evening plays as soon as the screen's service is bound.
        launch(new Intent(app, Audio593887.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
    }

    /** Job 7: a media error shows as the screen's ERROR text. */
    @Test
    public void mediaErrorShowsErrorText() {
        launch(null);
        // The provider is set after launch and before the tap, so the tapped track gets a 1000 ms
        // clip with an error at 300 ms. Idling 400 ms passes the error.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            MediaInfo info = new MediaInfo(1000, 0);
            info.scheduleErrorAtOffset(300, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(0);
        idle(400);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Morning", text(R.id.track_title));
    }

    /** Job 8: a PLAY of a list the service does not hold loads it through the manager and plays. */
    @Test
    public void playOfUnheldListLoadsItThenPlays() {
        launch(null);
        String id = service.getPlaylist().id;
        // Closing destroys the activity. Clearing the static loadedPlaylists map then empties what
        // AudioService holds across instances, so the new service must load the list itself.
        close();
        system.settle();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylists")).clear();
        // The new AndroidSystem exists before the service is started, and it is the one settled
        // and queried afterwards.
        AndroidSystem restarted = new AndroidSystem();
        Intent play = new Intent(PLAY, null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", id);
        // The pending intent wraps the manager's load intent for the saved file. It is how the
        // service gets a list it does not hold.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(),
                Audio593887_PlaylistManager.newLoadIntent(app, "Audio593887_playlist.json"), 0));
        app.startService(play);
        restarted.settle();
        AudioService fresh = restarted.service(AudioService.class);
        // The loaded list keeps the old id, and index 1 plays River.
        assertEquals(AudioService.State.Playing, fresh.getState());
        assertEquals("River", fresh.getCurrentItem().title);
        assertEquals(id, fresh.getPlaylist().id);
    }

    /** Job 9: Share sends the "listening to" text of the playing track. */
    @Test
    public void shareSendsListeningTo() {
        launch(null);
        tap(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share intent is the next activity started after the menu click.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to River", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Mended fault: coming back to the playing screen leaves one progress loop. */
    @Test
    public void oneProgressLoopAfterReturning() {
        launch(null);
        clip(5000, 0);
        tap(0);
        // The activity leaves and returns while a track plays.
        controller.pause().stop().restart().resume();
        system.settle();
        // The main looper's pending messages are walked through their private mMessages and next
        // fields, and those posting the activity's progressRunnable are counted. Exactly one means
        // returning did not queue a second loop.
        Runnable progress = ReflectionHelpers.getField(activity, "progressRunnable");
        int loops = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
                m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() == progress) {
                loops++;
            }
        }
        assertEquals(1, loops);
    }

    /** Mended fault: the next track's Preparing stops the pause blink before time_current is looked up. */
    @Test
    public void preparingStopsBlinkerWithoutTimeView() {
        launch(null);
        tap(0);
        click(R.id.pause);
        Blinker blinker = ReflectionHelpers.getField(activity, "timeBlinker");
        // The pause has started the blink.
        assertTrue(blinker.running);
        // With the view field nulled, the test passes only if the blinker stops before that view
        // is used.
        ReflectionHelpers.setField(activity, "currentTimeView", null);
        // A 500 ms preparation delay keeps the next track in Preparing when the click's settle
        // returns.
        clip(1000, 500);
        click(R.id.next);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertFalse(blinker.running);
    }

    @After
    public void close() {
        if (controller != null) {
            // The controller is nulled, so running this again after an explicit call in the test
            // does nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private void launch(Intent intent) {
        system = new AndroidSystem();
        // The intent may be null, for a plain launch.
        controller = Robolectric.buildActivity(Audio593887.class, intent).setup();
        system.settle();
        activity = controller.get();
        service = system.service(AudioService.class);
    }

    private static void clip(int duration, int preparationDelay) {
        // The provider ignores the data source, so every player created afterwards gets this
        // duration and delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(duration, preparationDelay));
    }

    private void tap(int row) {
        // This takes the RecyclerView child at that index, which matches the row position only
        // while the list is unscrolled.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        system.settle();
    }

    private void click(int id) {
        view(id).performClick();
        system.settle();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms, running the tasks that fall due, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        system.settle();
    }

    private static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event sits at the view's vertical middle and is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }
}
