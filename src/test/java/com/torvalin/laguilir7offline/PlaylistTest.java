/*
 * Unit-tests the Playlist model's navigation, shuffle order, identity and item lookups, and the
 * Parcel round trip of AudioItem. list builds a three-track playlist with uris a, b and c and no
 * titles. moves runs a string of steps against it and records the index after each, so one string
 * states a whole walk.
 */
package com.torvalin.laguilir7offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.torvalin.laguilir7offline.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x", "List");
        builder.repeatMode = repeatMode;
        return builder.addTracks(new String[]{"a", "b", "c"}, null, null, null).build();
    }

    /** n: next, c: next on COMPLETED, p: previous; the index after each, "!" when refused. */
    private static String moves(Playlist playlist, String steps) {
        StringBuilder result = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // 'p' calls moveToPrevious. 'n' and 'c' call moveToNext with reason MANUAL and
            // COMPLETED respectively.
            boolean moved = step == 'p' ? playlist.moveToPrevious() : playlist.moveToNext(
                    step == 'c' ? Playlist.ChangeReason.COMPLETED : Playlist.ChangeReason.MANUAL);
            result.append(moved ? "" : "!").append(playlist.getCurrentIndex());
        }
        return result.toString();
    }

    /** OFF stops at the ends, ALL_TRACKS wraps, ONE_TRACK replays a completed track. */
    @Test
    public void movesFollowTheRepeatMode() {
        // From 0 with OFF: n gives 1, n gives 2, and n is refused at 2. p gives 1, p gives 0, and
        // p is refused at 0.
        assertEquals("12!210!0", moves(list(RepeatMode.OFF), "nnnppp"));
        // With ALL_TRACKS, a third n wraps from 2 to 0, and p wraps from 0 back to 2.
        assertEquals("12021", moves(list(RepeatMode.ALL_TRACKS), "nnnpp"));
        // With ONE_TRACK, each c replays index 0. Manual n still moves and is refused at the end
        // like OFF, and p goes back to 1.
        assertEquals("0012!21", moves(list(RepeatMode.ONE_TRACK), "ccnnnp"));
    }

    /** Shuffling moves in shuffle order, stopping at its ends or wrapping. */
    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist playlist = list(RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The walk follows [2, 0, 1] from index 2: n gives 0, n gives 1, and n is refused. p gives
        // 0, p gives 2, and p is refused at the start of the order.
        playlist.shuffleOrder = new ArrayList<>(asList(2, 0, 1));
        playlist.setCurrentIndex(2);
        assertEquals("01!102!2", moves(playlist, "nnnppp"));
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, p from 2, the first in the order, wraps to 1, and n wraps back to 2.
        assertEquals("12", moves(playlist, "pn"));
    }

    /** shuffle() holds each index once, the current one first. */
    @Test
    public void shuffleKeepsEveryIndexOnce() {
        Playlist playlist = list(RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        // shuffle is random, so it is repeated to check that each result keeps the current index
        // first and holds 0, 1 and 2 once each.
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
            List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
            assertEquals(1, (int) order.get(0));
            Collections.sort(order);
            assertEquals(asList(0, 1, 2), order);
        }
    }

    /** isSameAs compares ids; getItem is null out of range. */
    @Test
    public void identityAndLookups() {
        Playlist playlist = list(RepeatMode.OFF);
        Playlist other = list(RepeatMode.ALL_TRACKS);
        // isSameAs ignores the items and the repeat mode. Only a change of id makes the lists
        // differ.
        other.items.clear();
        assertTrue(playlist.isSameAs(other));
        other.id = "y";
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));
        assertEquals("c", playlist.getItem(2).uri);
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
    }

    /** An AudioItem survives a Parcel. */
    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://host/live", "Title", "Description", AudioItem.Source.LIVE_STREAM);
        // The optional fields are filled too, so equality checks that each one survives the
        // Parcel.
        item.artist = "Artist";
        item.album = "Album";
        item.extraInfo = "Extra";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was written.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
    }
}
