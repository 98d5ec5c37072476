package com.torvalin.laguilir7offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A list of tracks with its current track, play order and repeat mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track changes: the user asked, the track ended, or it failed to play. */
    public enum ChangeReason { MANUAL, COMPLETED, ERROR }

    /**
     * AUTOMATIC is the only value.
     */
    public enum LoadMode { AUTOMATIC }

    // R.bool.playlist_expandable, read once
    private static volatile Boolean expandable;

    public String id;
    public String name;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public String sourceUrl;
    public String folder;
    public Map<String, String> properties = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order while shuffling: item indexes, a permutation of 0..size-1. */
    public ArrayList<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Set by AudioService whenever its state changes or it takes this list.
     */
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Not cleared when items change; the accessors check it against size().
     */
    private int currentIndex;

    Playlist() {
    }

    /** The playlist that a loaded playlist file holds. */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is set only by a successful load or save; if it is null, this throws
        // NullPointerException.
        readJson(file.json);
    }

    /**
     * Whether the playlist is built by the playlist manager and kept in its file (a bool in res).
     * The answer is read once and kept until resetCache().
     */
    public static boolean isExpandable(Context context) {
        Boolean value = expandable;
        if (value == null) {
            value = context.getResources().getBoolean(R.bool.playlist_expandable);
            expandable = value;
        }
        return value;
    }

    public static void resetCache() {
        expandable = null;
    }

    /** True when other is the same list, that is has the same id. */
    public boolean isSameAs(Playlist other) {
        // Two lists without ids count as the same list.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of an item (its uri); null out of range. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isCurrent(int index) {
        // Checks the size because currentIndex stays 0 when the list is empty.
        return size() > 0 && index == currentIndex;
    }

    /** The index of the current item, -1 when the list is empty. */
    public int getCurrentIndex() {
        return size() > 0 ? currentIndex : -1;
    }

    /** Makes index the current item; an invalid index is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /**
     * Moves to the track that follows the current one, in shuffle order when shuffling.
     * ALL_TRACKS wraps at the end, ONE_TRACK stays on the track when it COMPLETED, and otherwise
     * the end of the list stops: then the index is kept and false returned.
     *
     * @return true when the current index names the track to play next
     */
    public boolean moveToNext(ChangeReason reason) {
        int size = size();
        if (size == 0) {
            return false;
        }
        // ONE_TRACK repeats only on completion; MANUAL and ERROR still move on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == ChangeReason.COMPLETED) {
            return true;
        }
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // shufflePosition may build a new order with the current item first, making next 1.
            int next = shufflePosition() + 1;
            if (next >= size) {
                if (!wrap) {
                    return false;
                }
                next = 0;
            }
            // shuffleOrder holds item indexes, so the current index becomes the item at that
            // position.
            currentIndex = shuffleOrder.get(next);
        } else {
            // Example with size 3 and index 2: ALL_TRACKS moves to 0, otherwise false is returned
            // and 2 is kept.
            int next = currentIndex + 1;
            if (next >= size) {
                if (!wrap) {
                    return false;
                }
                next = 0;
            }
            currentIndex = next;
        }
        return true;
    }

    /**
     * Moves to the track before the current one, in shuffle order when shuffling. ALL_TRACKS
     * wraps at the start; otherwise the start stops: then the index is kept and false returned.
     */
    public boolean moveToPrevious() {
        int size = size();
        if (size == 0) {
            return false;
        }
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int previous = shufflePosition() - 1;
            if (previous < 0) {
                if (!wrap) {
                    return false;
                }
                previous = size - 1;
            }
            currentIndex = shuffleOrder.get(previous);
        } else {
            int previous = currentIndex - 1;
            if (previous < 0) {
                if (!wrap) {
                    return false;
                }
                // Example with size 3 and index 0: ALL_TRACKS moves to 2.
                previous = size - 1;
            }
            currentIndex = previous;
        }
        return true;
    }

    /** A new random play order of all items, starting with the current one. */
    public void shuffle() {
        int size = size();
        ArrayList<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf picks remove(Object), which removes that value; remove(int) would
            // remove the item at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    // The position of the current item in shuffleOrder; a new order is made when the one held
    // does not fit the items.
    private int shufflePosition() {
        // A new order is made when the item count changed or the current index is missing, e.g.
        // after items were added or an order was loaded from a file.
        if (shuffleOrder == null || shuffleOrder.size() != size() || !shuffleOrder.contains(currentIndex)) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key put with a null value, so null fields are left out and read back as
        // null.
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("genre", genre);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("sourceUrl", sourceUrl);
        json.put("folder", folder);
        json.put("properties", mapToJson(properties));
        json.put("extras", mapToJson(extras));
        JSONArray itemArray = new JSONArray();
        if (items != null) {
            for (AudioItem item : items) {
                itemArray.put(itemToJson(item));
            }
        }
        json.put("items", itemArray);
        if (shuffleOrder != null) {
            JSONArray orderArray = new JSONArray();
            for (Integer index : shuffleOrder) {
                orderArray.put(index);
            }
            json.put("shuffleOrder", orderArray);
        }
        // Saved as it is; readJson sets an out-of-range value back to 0.
        json.put("currentIndex", currentIndex);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        return json;
    }

    /** Takes the fields from json; missing or unknown values keep their defaults. */
    void readJson(JSONObject json) {
        id = optString(json, "id");
        name = optString(json, "name");
        description = optString(json, "description");
        genre = optString(json, "genre");
        author = optString(json, "author");
        artwork = optString(json, "artwork");
        sourceUrl = optString(json, "sourceUrl");
        folder = optString(json, "folder");
        properties = jsonToMap(json.optJSONObject("properties"));
        extras = jsonToMap(json.optJSONObject("extras"));

        items = new ArrayList<>();
        JSONArray itemArray = json.optJSONArray("items");
        if (itemArray != null) {
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.optJSONObject(i);
                if (itemJson != null) {
                    items.add(itemFromJson(itemJson));
                }
            }
        }

        // Read as stored, without checks; shufflePosition replaces an order that does not fit the
        // items.
        shuffleOrder = null;
        JSONArray orderArray = json.optJSONArray("shuffleOrder");
        if (orderArray != null) {
            shuffleOrder = new ArrayList<>(orderArray.length());
            for (int i = 0; i < orderArray.length(); i++) {
                // A value that is not a number reads as 0.
                shuffleOrder.add(orderArray.optInt(i));
            }
        }

        int index = json.optInt("currentIndex", 0);
        // An out-of-range index, or any index of an empty list, becomes 0.
        currentIndex = isValidIndex(index) ? index : 0;
        repeatMode = optEnum(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
        shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
    }

    private static JSONObject itemToJson(AudioItem item) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", item.title);
        json.put("uri", item.uri);
        json.put("artist", item.artist);
        json.put("album", item.album);
        json.put("extraInfo", item.extraInfo);
        json.put("description", item.description);
        json.put("source", item.source != null ? item.source.name() : null);
        return json;
    }

    private static AudioItem itemFromJson(JSONObject json) {
        AudioItem item = new AudioItem();
        item.title = optString(json, "title");
        item.uri = optString(json, "uri");
        item.artist = optString(json, "artist");
        item.album = optString(json, "album");
        item.extraInfo = optString(json, "extraInfo");
        item.description = optString(json, "description");
        // item.uri is read first so the source falls back to what the uri suggests when "source"
        // is missing or unknown.
        item.source = optEnum(json, "source", AudioItem.Source.class, AudioItem.Source.fromUri(item.uri));
        return item;
    }

    private static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        if (map == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    private static Map<String, String> jsonToMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is stored as its string form; a JSON null becomes null.
                map.put(key, optString(json, key));
            }
        }
        return map;
    }

    // org.json's optString gives "" for a missing key; a missing or null value is null here.
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type, E fallback) {
        String value = optString(json, key);
        if (value != null) {
            try {
                // valueOf is case-sensitive, so the stored name must match exactly, as name()
                // writes it.
                return Enum.valueOf(type, value);
            } catch (IllegalArgumentException e) {
                // an unknown name keeps the fallback
            }
        }
        return fallback;
    }

    /**
     * Builds a playlist from the parallel track arrays of the resources. Adding and building can
     * be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        public enum ItemStyle { DEFAULT }

        public enum State { IDLE, RUNNING, FINISHED, CANCELLED }

        private final String id;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /** Becomes the playlist's id (unless one was given) and its folder. */
        public String path;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ItemStyle itemStyle = ItemStyle.DEFAULT;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        public volatile State state = State.IDLE;

        public PlaylistBuilder(Context context) {
            // Without an id or name, build() takes both the id and the folder from path; the name
            // stays null.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Replaces the tracks with the given ones; see addTracks. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * Appends one track per file. The arrays are parallel; a title, description or type
         * missing from a shorter array is null. The type picks the source, or the uri does when
         * the type is unknown.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // After a cancel nothing is appended; a cancel during the loop keeps the items already
            // added.
            if (!changeState(State.RUNNING)) {
                return this;
            }
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count && !cancelled; i++) {
                String file = files[i];
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                if (source == null) {
                    source = AudioItem.Source.fromUri(file);
                }
                items.add(new AudioItem(file, entry(titles, i), entry(descriptions, i), source));
            }
            // After a cancel this returns false and the state stays CANCELLED.
            changeState(State.IDLE);
            return this;
        }

        /** The playlist, or null when the builder was cancelled. */
        public Playlist build() {
            if (!changeState(State.RUNNING)) {
                return null;
            }
            Playlist playlist = new Playlist();
            // Example: id null and path "jazz" give id and folder "jazz"; id "a" and path null
            // give folder "a".
            playlist.id = id != null ? id : path;
            playlist.folder = path != null ? path : id;
            playlist.name = name;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            // A copy, so tracks added to the builder later do not change the built list.
            playlist.items = new ArrayList<>(items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancel while building discards the playlist.
            return changeState(State.FINISHED) ? playlist : null;
        }

        /**
         * Synchronized with changeState, so a state set after the cancelled check cannot overwrite
         * CANCELLED.
         */
        public synchronized void cancel() {
            cancelled = true;
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // Sets the state unless the builder was cancelled; false when it was.
        private synchronized boolean changeState(State newState) {
            if (cancelled) {
                return false;
            }
            state = newState;
            return true;
        }

        private static String entry(String[] values, int index) {
            // A shorter or missing array gives null for that track.
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. A load can be cancelled by
     * setting state to CANCELLED from another thread.
     */
    public static class PlaylistFile {

        public enum State { IDLE, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a cancel set on another thread is seen by the loading thread.
         */
        public volatile State state = State.IDLE;
        /** The time the file was last written, in milliseconds since the epoch. */
        public long lastModified;
        /** The playlist as read by load or written by save. */
        JSONObject json;
        private final Playlist playlist;

        public PlaylistFile() {
            this(null);
        }

        /** A file to save the given playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. Malformed JSON leaves the state FAILED without an exception; a cancel
         * while reading leaves it CANCELLED and nothing is parsed.
         *
         * @throws FileNotFoundException when the file does not exist
         */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // Does not replace CANCELLED, but the exception is thrown either way.
                changeState(State.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            // Cancelled before the start: returns without reading or throwing.
            if (!changeState(State.RUNNING)) {
                return;
            }
            lastModified = file.lastModified();
            String text;
            try {
                text = readText(file);
            } catch (IOException e) {
                changeState(State.FAILED);
                throw e;
            }
            // A cancel during the read leaves the text unparsed, and json keeps what it held
            // before.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                e.printStackTrace();
                changeState(State.FAILED);
                return;
            }
            changeState(State.LOADED);
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            // save does not check for a cancel; it sets every state directly, replacing CANCELLED.
            state = State.RUNNING;
            String text;
            try {
                json = playlist.toJson();
                text = json.toString();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write the playlist to " + filename, e);
            }
            // Written as UTF-8, which readText expects.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(text);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // Taken from the file system after the writer is closed, so it matches what load will
            // see.
            lastModified = context.getFileStreamPath(filename).lastModified();
            state = State.SAVED;
        }

        private String readText(File file) throws IOException {
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
                char[] buffer = new char[8192];
                int count;
                // The cancel is checked before each read of up to 8192 chars.
                while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            }
            return text.toString();
        }

        // Sets the state unless it was cancelled; false when it was.
        private boolean changeState(State newState) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = newState;
            return true;
        }
    }
}
