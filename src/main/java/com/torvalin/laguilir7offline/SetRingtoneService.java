/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the item, asset
 * folder and sound type from the extras, then derives a file name and copies the bytes into the
 * public folder for that type. It then replaces any MediaStore row for that path, and only once a
 * content uri is obtained does it change the system default. Each path through onHandleIntent ends
 * in exactly one broadcast, carrying the requested type even on failure.
 */
package com.torvalin.laguilir7offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an audio item to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The result is sent as the local
 * broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Used for both connecting and reading during a remote copy, so a stalled server ends the
     * request after 15 seconds instead of blocking the worker.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.torvalin.laguilir7offline.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.torvalin.laguilir7offline.SetRingtoneService.AUDIO_FOLDER");
        // Falls back to TYPE_RINGTONE; this same value picks the folder, the MediaStore flags and
        // the extra echoed in the broadcast.
        int type = intent.getIntExtra("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The uri is needed for both the file name and the copy, so without one the request fails
        // at once.
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(type, "No audio item was given.");
            return;
        }

        try {
            String fileName = getFileName(item);
            // Uri.getLastPathSegment gives null for a remote uri with no path, which ends up here.
            if (fileName == null || fileName.length() == 0) {
                broadcastError(type, "The audio item has no file name: " + item.uri);
                return;
            }

            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
            // The result of mkdirs is ignored: if the folder cannot be made, the FileOutputStream
            // in copy throws, and this is reported as a copy error.
            directory.mkdirs();
            File file = new File(directory, fileName);
            copy(item, folder, file);

            // Falling back to the file name keeps both the MediaStore title and the success
            // broadcast non-empty.
            String title = item.title != null && item.title.length() > 0 ? item.title : fileName;
            Uri soundUri = addToMediaStore(file, title, type);
            if (soundUri == null) {
                broadcastError(type, "Unable to add " + file.getPath() + " to the media store.");
                return;
            }

            // Done only after a successful insert, so the default always points at a content uri
            // that exists.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcastRingtoneSet(type, title);

        } catch (IOException e) {
            e.printStackTrace();
            // Covers a missing asset or file, a non-200 HTTP answer, timeouts and write failures
            // during copy.
            broadcastError(type, "Unable to copy " + item.uri + ": " + getReason(e));
        } catch (RuntimeException e) {
            // SecurityException (missing storage or settings permission) and media store errors
            e.printStackTrace();
            broadcastError(type, getReason(e));
        }
    }

    /**
     * Some exceptions carry no message; toString still gives at least the class name.
     */
    private static String getReason(Exception e) {
        String message = e.getMessage();
        return message != null && message.length() > 0 ? message : e.toString();
    }

    /**
     * Any other type falls back to the Ringtones folder, matching the default of the type extra.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** The last path segment of the item's uri. */
    private static String getFileName(AudioItem item) {
        // For a remote uri only the path is used, so a query string never becomes part of the
        // name; other uris are treated as file paths, so "sounds/bell.mp3" gives "bell.mp3".
        if (item.isRemote()) {
            return Uri.parse(item.uri).getLastPathSegment();
        }
        return new File(item.uri).getName();
    }

    private void copy(AudioItem item, String folder, File destination) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "audio" and uri "bell.mp3" open
            // "audio/bell.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request. The disconnect above is needed because this throw
            // comes before the finally below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("the server answered HTTP " + code);
            }
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(item.uri);
        }

        // Set only after the output stream has closed, so a failure while writing or closing still
        // counts as an incomplete copy.
        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
            if (!copied) {
                // leave no partial file behind
                destination.delete();
            }
        }
    }

    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // For each of the three known types exactly one flag is true, so the sound is listed under
        // the matching system picker.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The path decides whether the internal or the external audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before is still listed under the same path; its old row is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns null on failure, and onHandleIntent turns that into an ERROR broadcast.
        return getContentResolver().insert(contentUri, values);
    }

    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot + 1).toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "audio/*";
    }

    private void broadcastRingtoneSet(int type, String title) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_SET");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_TYPE", type);
        intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.TITLE", title);
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(int type, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.torvalin.laguilir7offline.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.RINGTONE_TYPE", type);
        intent.putExtra("com.torvalin.laguilir7offline.SetRingtoneService.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
