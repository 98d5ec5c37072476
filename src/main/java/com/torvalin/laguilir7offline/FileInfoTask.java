/*
 * Opens the first param with a MediaMetadataRetriever and returns what readMetadata extracts, or
 * empty metadata when opening or reading throws. The retriever is released in every case.
 */
package com.torvalin.laguilir7offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title and bitrate of a local file (by path) or a remote file (by http(s) URL). */
public class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String lower = path.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                // This overload takes a network URL and request headers; the empty map adds none.
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
