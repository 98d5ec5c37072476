package com.torvalin.laguilir7offline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache of one cache file: CacheItems keyed by their uri, at most {@code size} of
 * them in least-recently-used order. When an entry is dropped past the size its downloaded file is
 * deleted and the result reported to deleteListener. Every status set is reported to
 * statusListener.
 *
 * The service, the activity and the loader, saver and updater threads share maps, so every access
 * holds the map's lock; the listeners are called after it is released.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /** A shared placeholder: reads find nothing, and with size 0 it keeps no entry. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Static, so writes of different cache files also wait for one another.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Volatile so a listener set on one thread is seen by the others without taking the lock.
     */
    public volatile FileDeleteListener deleteListener;
    public volatile AudioCacheManager.StatusListener statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items;
    // Entries dropped by the size limit, waiting for their files to be deleted outside the lock.
    private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();

    public AudioCacheMap(int size, FileDeleteListener deleteListener) {
        // A negative size counts as 0, so every new entry is dropped at once.
        this.size = Math.max(0, size);
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the tail, so the eldest is the least recently
        // used. containsKey does not move it, but getItem, getStatus, isCached, getFileName and
        // getPath do.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with size 3, the fourth new uri drops the eldest.
                if (size() > AudioCacheMap.this.size) {
                    // Kept as a detached entry, since the map unlinks its own entry once true is
                    // returned.
                    dropped.add(new AbstractMap.SimpleEntry<>(eldest.getKey(), eldest.getValue()));
                    return true;
                }
                return false;
            }
        };
    }

    public boolean hasItem(String uri) {
        synchronized (this) {
            return items.containsKey(uri);
        }
    }

    /** A copy of the item of uri, or an empty item when the map has none; never null. */
    public CacheItem getItem(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            // Callers get a copy, so they never change the shared item outside the lock.
            return item != null ? copy(item) : CacheItem.empty();
        }
    }

    public CacheItem.Status getStatus(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            // An item whose status was never set reads as NONE.
            return item != null && item.status != null ? item.status : CacheItem.Status.NONE;
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            // A new uri is added here and may push out the eldest entry.
            obtain(uri).status = status;
        }
        // The listener runs without the lock, so its code never blocks other threads on this map.
        afterChange(uri, status);
    }

    public void setCached(String uri, boolean complete) {
        synchronized (this) {
            obtain(uri).complete = complete;
        }
        // No status is passed, so the status listener is not called; dropped files are still
        // deleted.
        afterChange(uri, null);
    }

    public boolean isCached(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null && item.complete;
        }
    }

    public void setProgress(String uri, int progress) {
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        afterChange(uri, null);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.status = status;
        }
        afterChange(uri, status);
    }

    public void setFileName(String uri, String fileName) {
        synchronized (this) {
            obtain(uri).localFile = fileName;
        }
        afterChange(uri, null);
    }

    /** The file name of uri's copy in the cache folder, "" when it has none. */
    public String getFileName(String uri) {
        synchronized (this) {
            CacheItem item = items.get(uri);
            return item != null && item.localFile != null ? item.localFile : "";
        }
    }

    /**
     * A file name unique per url: the url's hash code in hex, '_' and the url's last path segment
     * with every character outside [A-Za-z0-9._-] replaced by '_'.
     */
    public String generateFileName(String url) {
        String name = url != null ? url : "";
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        int fragment = name.indexOf('#');
        if (fragment >= 0)
            name = name.substring(0, fragment);
        // Trailing slashes are stripped, so ".../album/" yields "album" rather than "".
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        int slash = name.lastIndexOf('/');
        if (slash >= 0)
            name = name.substring(slash + 1);

        StringBuilder builder = new StringBuilder();
        // A negative hash prints as eight hex digits with no sign, so the name never holds a '-'
        // from the hash.
        builder.append(Integer.toHexString(url != null ? url.hashCode() : 0)).append('_');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean allowed = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
                    c == '.' || c == '_' || c == '-';
            builder.append(allowed ? c : '_');
        }
        return builder.toString();
    }

    /**
     * The full path of a key's copy in getDirectory() ("" when the key has no file name). A string
     * that is not a key is taken as a file name in that folder.
     */
    public String getPath(String key) {
        if (key == null || key.length() == 0)
            return "";
        String fileName;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A key whose item has no file name gives "", not the key itself.
            if (item != null)
                fileName = item.localFile;
            else
                fileName = key;
        }
        if (fileName == null || fileName.length() == 0)
            return "";
        // Only the file name is read under the lock; the folder is looked up after.
        return getDirectory() + "/" + fileName;
    }

    /** The cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvalin.laguilir7offline/files/audio_cache").getAbsolutePath();
    }

    /** Adds copies of the other map's entries for the uris this map lacks; its own entries win. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The other map is read under its own lock first, so the two locks are never held together.
        LinkedHashMap<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), copy(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Added entries go to the tail as the most recent, so this map's own older entries
                // can be dropped past the size.
                if (!items.containsKey(entry.getKey()))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
        deleteDropped();
    }

    /**
     * Reads a map written by write from the app's files dir.
     *
     * @throws FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or parsed
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Checked first so a missing file throws FileNotFoundException, which the loader reports
        // as FILE_NOT_FOUND.
        if (!file.exists())
            throw new FileNotFoundException(file.getAbsolutePath());

        StringBuilder text = new StringBuilder();
        // UTF-8, the same encoding that write uses.
        Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            char[] buffer = new char[8192];
            int n;
            while ((n = reader.read(buffer)) != -1)
                text.append(buffer, 0, n);
        } finally {
            reader.close();
        }

        // The size comes from the service, not the file: a file with more entries keeps only its
        // last, most recent ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            synchronized (map) {
                // The entries were written eldest first, so putting them in order restores the
                // least-recently-used order.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A missing uri fails the whole file as an IOException.
                    String uri = object.getString("uri");
                    CacheItem item = new CacheItem();
                    item.complete = object.optBoolean("complete", false);
                    // An unknown or absent status name reads as NONE.
                    item.status = parseStatus(object.optString("status", null));
                    // A JSON null is read as no file rather than as text.
                    item.localFile = object.has("localFile") && !object.isNull("localFile") ? object.getString("localFile") : null;
                    item.progress = object.optInt("progress", 0);
                    map.items.put(uri, item);
                }
            }
        } catch (JSONException e) {
            // Parse errors become IOException, so callers handle a single failure type; the loader
            // reports ERROR for them.
            throw new IOException("Bad audio cache file " + filename + ": " + e.getMessage());
        }
        // Deletes the files of entries dropped during the read; deleteListener is null here, so
        // nothing is reported.
        map.deleteDropped();
        return map;
    }

    /** Writes this map as a JSON array to the app's files dir, replacing the file at the end. */
    void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The JSON is built under the map's lock and the file is written after it is released,
            // so disk I/O never blocks the map.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("uri", entry.getKey());
                    object.put("complete", item.complete);
                    // A null status is written as NONE, which read turns back into NONE.
                    object.put("status", (item.status != null ? item.status : CacheItem.Status.NONE).name());
                    if (item.localFile != null)
                        object.put("localFile", item.localFile);
                    object.put("progress", item.progress);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache " + filename + ": " + e.getMessage());
        }

        // The saver and the updater may write on different threads; one write at a time.
        synchronized (FILE_LOCK) {
            File file = context.getFileStreamPath(filename);
            File temp = context.getFileStreamPath(filename + ".tmp");
            // Written to a temporary file that replaces the real one only by the rename, so a
            // failed write leaves the previous file whole.
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(array.toString());
            } finally {
                writer.close();
            }
            // If the rename fails, the temporary file is removed and the old file stays as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getAbsolutePath());
            }
        }
    }

    private static CacheItem.Status parseStatus(String name) {
        if (name != null) {
            for (CacheItem.Status status : CacheItem.Status.values()) {
                // Exact, case-sensitive match against the enum names that write stores.
                if (status.name().equals(name))
                    return status;
            }
        }
        return CacheItem.Status.NONE;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.complete = item.complete;
        copy.status = item.status;
        copy.localFile = item.localFile;
        copy.progress = item.progress;
        return copy;
    }

    // Called with the lock held: the item of uri, created when absent.
    private CacheItem obtain(String uri) {
        // Called with the lock held; a new entry can move the eldest into dropped, so callers call
        // deleteDropped after releasing the lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void afterChange(String uri, CacheItem.Status status) {
        // Runs after every change, whether or not a status was set.
        deleteDropped();
        if (status != null) {
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    // Deletes the files of the entries dropped past the size and reports each to deleteListener.
    private void deleteDropped() {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // The list is taken and cleared under the lock, so each dropped file is handled once
            // even when several threads call this.
            if (dropped.isEmpty())
                return;
            entries = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            String fileName = entry.getValue().localFile;
            // Entries without a file name are dropped with nothing to delete or report.
            if (fileName == null || fileName.length() == 0)
                continue;
            File file = new File(getDirectory(), fileName);
            // A file already gone is not reported.
            if (file.exists()) {
                boolean success = file.delete();
                FileDeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), success);
            }
        }
    }
}
