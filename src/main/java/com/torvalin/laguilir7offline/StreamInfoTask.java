package com.torvalin.laguilir7offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics of a SHOUTcast stream from its server's "/7.html" page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Any failure gives {@link StreamMetadata#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * Applies to connecting and to each read separately.
     */
    private static final int TIMEOUT_MS = 5000;
    // The page is one short line; a server that answers with the stream itself is not read on.
    private static final int MAX_CHARS = 8192;

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            // params[0] is the stream uri. A missing parameter throws, which is caught below and
            // gives empty().
            return parse(read7Html(params[0]));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
    }

    private static String read7Html(String streamUri) throws IOException {
        URL streamUrl = new URL(streamUri);
        URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Some SHOUTcast servers only answer browsers with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                StringBuilder body = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the body can reach 8191 + 1024 chars.
                while (body.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, count);
                }
                return body.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Throws NumberFormatException for a bad number; returns empty() for too few fields. */
    static StreamMetadata parse(String html) {
        // The page wraps the line in tags: "<body>3,1,9,100,7,128,A, B</body>" becomes
        // "3,1,9,100,7,128,A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The song title is the last field and may itself contain commas.
        String[] fields = text.split(",", 7);
        // Too few fields gives empty() without an exception. With the limit of 7 above, "A, B"
        // stays the whole title.
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }

        StreamMetadata info = new StreamMetadata();
        // The field order follows the class comment. A non-integer field throws, and
        // doInBackground turns that into empty().
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6].trim();
        return info;
    }
}
