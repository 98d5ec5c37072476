/*
 * Checks what the playlist screen Audio593887 shows and keeps: rows and themed controls, row
 * marks, the long-press track menu, sharing, the mode indicators, the list position and the Up
 * button. start sets the activity up and settles the AndroidSystem made in setUp. restart destroys
 * the activity and starts it again, so state kept across starts can be checked. startWith first
 * saves a given playlist under the screen's file name, so the screen loads it instead of expanding
 * the resource tracks.
 */
package com.torvalin.laguilir7offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The colour expected for the control texts, the play tint and an active indicator's tint.
     */
    private static final int CONTROL = 0xDFFFFFFF;

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidSystem system;
    private ActivityController<Audio593887> controller;
    private Audio593887 activity;

    @Before
    public void setUp() {
        system = new AndroidSystem();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio593887.class).setup();
        system.settle();
        activity = controller.get();
    }

    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) ((RecyclerView) view(R.id.recycler)).getLayoutManager();
    }

    private View row(int position) {
        // Finds a row by adapter position through the layout manager. It is null for a row not
        // laid out.
        return layout().findViewByPosition(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        system.settle();
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static int drawable(ImageView view) {
        // The resource the drawable was created from, so icons are compared by resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private ShadowAlertDialog longPress(int position) {
        assertTrue(row(position).performLongClick());
        system.settle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Only items with a group id below 10 are kept. The tests treat these as track actions.
     */
    private static List<String> trackActions(ShadowAlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.getGroupId() < 10) {
                titles.add(item.getTitle().toString());
            }
        }
        return titles;
    }

    private String share(int position) {
        ShadowAlertDialog menu = longPress(position);
        // The Share entry is chosen by its position among those titles.
        menu.clickOnItem(trackActions(menu).indexOf("Share"));
        system.settle();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Playlist tracks() {
        Resources res = app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path set here is the id used by the saved playlist.
        builder.path = "Audio593887/playlist_0";
        builder.setTracks(res.getStringArray(R.array.Audio593887_track_files),
                res.getStringArray(R.array.Audio593887_track_titles),
                res.getStringArray(R.array.Audio593887_track_descriptions),
                res.getStringArray(R.array.Audio593887_track_types));
        return builder.build();
    }

    private void startWith(Playlist saved) throws Exception {
        new Playlist.PlaylistFile(saved).save(app, "Audio593887_playlist.json");
        start();
    }

    /** Job 1: the screen opens with its title, one row per track, empty controls in the toolbar's colours. */
    @Test
    public void opensWithTracksAndThemedControls() {
        start();
        assertEquals(activity.getString(R.string.Audio593887_activity_title), activity.getSupportActionBar().getTitle());
        Resources res = activity.getResources();
        String[] titles = res.getStringArray(R.array.Audio593887_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio593887_track_descriptions);
        assertEquals(titles.length, ((RecyclerView) view(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.title));
            assertEquals(descriptions[i], text(row(i), R.id.description));
        }
        assertEquals("No track", text(view(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());

        int primary = ContextCompat.getColor(activity, R.color.primary);
        // Each channel lies halfway between the primary colour's and 255, at alpha 0xDF. For
        // example, a red of 63 gives (63 + 255) / 2 = 159. An indicator in its off mode is tinted
        // this way.
        int indicator = Color.argb(0xDF, (Color.red(primary) + 255) / 2, (Color.green(primary) + 255) / 2,
                (Color.blue(primary) + 255) / 2);
        assertEquals(primary, ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
        assertEquals(CONTROL, ((TextView) view(R.id.track_title)).getCurrentTextColor());
        // Tints are compared as SRC_IN colour filters.
        assertEquals(tint(CONTROL), ((ImageView) view(R.id.play)).getColorFilter());
        assertEquals(tint(indicator), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(tint(indicator), ((ImageView) view(R.id.indicator_repeat)).getColorFilter());
    }

    /** Job 2: a tap plays its row, which then shows the playing mark, and the paused mark after pause. */
    @Test
    public void tapPlaysRowAndMarksIt() {
        start();
        row(1).performClick();
        system.settle();
        AudioService service = system.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("River", text(view(R.id.music_controls), R.id.track_title));
        // The playing row shows the play arrow, and the other rows keep their mark INVISIBLE
        // rather than GONE.
        ImageView mark = row(1).findViewById(R.id.status_icon);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, drawable(mark));
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.status_icon).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        // The mark is looked up again after the pause, which switches it to the pause icon.
        mark = row(1).findViewById(R.id.status_icon);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, drawable(mark));
    }

    /** Job 3: a long press on a row offers the track's actions; Ringtone only with telephony. */
    @Test
    public void longPressOffersTrackActions() {
        start();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // With no phone type, the menu leaves out Set as ringtone. GSM brings it back.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ShadowAlertDialog menu = longPress(0);
        assertEquals("Morning", menu.getTitle());
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                trackActions(menu));

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        menu = longPress(2);
        assertEquals("Evening", menu.getTitle());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), trackActions(menu));
    }

    /** Job 4: Share sends "listening to" with the title and whichever of artist and album the track has. */
    @Test
    public void shareSendsListeningToText() throws Exception {
        Playlist playlist = tracks();
        playlist.items.get(0).artist = "Ann";
        playlist.items.get(0).album = "Dawn";
        playlist.items.get(1).album = "Dusk";
        startWith(playlist);
        // Artist and album are both shown as "(Ann, Dawn)", album alone as "(Dusk)", and a track
        // with neither gets no brackets.
        assertEquals("Listening to Morning (Ann, Dawn)", share(0));
        assertEquals("Listening to River (Dusk)", share(1));
        assertEquals("Listening to Evening", share(2));
    }

    /** Job 5: the indicators toggle and cycle the modes with a toast, and a restart keeps them. */
    @Test
    public void modesToggleAndSurviveRestart() {
        start();
        ImageView shuffle = view(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle on turns its indicator to the control tint.
        assertEquals(tint(CONTROL), shuffle.getColorFilter());
        // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, so four clicks end on ONE_TRACK.
        String[] repeats = {"Repeating the current track", "Repeating all tracks", "Repeat is off",
                "Repeating the current track"};
        for (String toast : repeats) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, system.service(AudioService.class).getRepeatMode());

        restart();
        // After the restart, both indicators, the repeat-one icon and the checked options menu
        // items reflect the kept modes.
        assertEquals(tint(CONTROL), ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        ImageView repeat = view(R.id.indicator_repeat);
        assertEquals(tint(CONTROL), repeat.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(repeat));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, system.service(AudioService.class).getShuffleMode());
    }

    /** Job 5's rule: the modes kept in preferences win over those of a loaded playlist file. */
    @Test
    public void keptModesWinOverPlaylistFile() throws Exception {
        Playlist playlist = tracks();
        // The file asks for ALL_TRACKS and SHUFFLE. The preferences in a fresh test hold OFF and
        // SEQUENTIAL, and those are what the service uses.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        startWith(playlist);
        Playlist played = system.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.OFF, played.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, played.shuffleMode);
    }

    /** Job 6: the list position saved on pause is where the next start shows the list. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void listPositionSurvivesRestart() {
        start();
        layout().scrollToPosition(2);
        system.settle();
        int first = layout().findFirstCompletelyVisibleItemPosition();
        // This check guards against a scroll that did not move, which would make the restart check
        // pass trivially.
        assertTrue(first > 0);
        restart();
        assertEquals(first, layout().findFirstCompletelyVisibleItemPosition());
    }

    /** Job 7: "Go to current track" shows its toast; Up is hidden and does nothing. */
    @Test
    public void gotoCurrentTrackToastsAndUpIsHidden() {
        start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // The Up flag is cleared from the action bar's display options.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.isFinishing());
    }

    /** Job 7's rule: Up shows and finishes when activity_000_classes names another screen. */
    @Test
    public void upFinishesWhenAnotherScreenIsListed() {
        // Other is a distinct activity class, so the screen's rule for Up treats it as a different
        // screen.
        Other other = Robolectric.buildActivity(Other.class).setup().get();
        system.settle();
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                other.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }

    /** A screen that activity_000_classes does not name. */
    public static class Other extends Audio593887 {
    }
}
