package com.torvalin.laguilir7offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the metadata of a track in the background and hands it to the listener, which always
 * gets a result: {@link StreamMetadata#empty()} when nothing could be read.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    interface Listener {
        void onSuccess(StreamMetadata info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        // A null result becomes the shared empty instance, so the screen's reference check still
        // matches.
        listener.onSuccess(result != null ? result : StreamMetadata.empty());
    }

    /**
     * Reads the title and bitrate from a retriever whose data source is set. Returns
     * {@link StreamMetadata#empty()} when neither is known.
     */
    static StreamMetadata readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        StreamMetadata info = new StreamMetadata();
        // A title that is only whitespace counts as unknown.
        if (title != null && title.trim().length() > 0) {
            info.songTitle = title.trim();
        }
        if (bitrate != null) {
            try {
                // Integer division: 127999 bits/s shows as 127 kbit/s, and a value under 1000
                // becomes 0, which counts as unknown below.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;    // bits/s -> kbit/s
            } catch (NumberFormatException e) {
                info.bitrate = 0;
            }
        }
        // A title with a bitrate of 0 still counts as found.
        return info.songTitle != null || info.bitrate > 0 ? info : StreamMetadata.empty();
    }

    /** Releases a retriever, also when its data source could not be set. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
