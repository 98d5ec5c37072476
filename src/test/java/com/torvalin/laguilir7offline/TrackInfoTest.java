/*
 * Robolectric tests drive the Audio593887 activity through its item context menu and check what
 * the user sees: the Track info dialog, toasts and permission dialogs, plus the copied files,
 * MediaStore inserts, default sounds and local broadcasts that setting a sound leaves behind. A
 * test may first save a playlist whose second track is a stream or a file, and may start a local
 * HttpServer that answers /7.html. launch() then builds an AndroidSystem and the activity, and
 * settles it. Each action goes through select(), which builds the menu for a track position and
 * picks the item of one group; system.settle() runs before results are read.
 */
package com.torvalin.laguilir7offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Prefix shared by the service's broadcast actions and extra keys: listen() appends an action
     * such as ERROR or RINGTONE_SET, and extras are read as SERVICE plus a key name.
     */
    private static final String SERVICE = "com.torvalin.laguilir7offline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests to /7.html during one test, so the stream tests can tell whether a Track
     * info asked the server again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private AndroidSystem system;
    private Audio593887 activity;
    private HttpServer server;

    @After
    public void stopServer() {
        // Only the stream tests start a server; the others leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Job 1: Track info on an asset track. */
    @Test
    public void assetTrackInfoShowsTitleAndDescription() {
        launch();
        // Group 6 is Track info; position 0 is the asset track morning.wav that every saved
        // playlist keeps first.
        select(6, 0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Before settling, the latest dialog is still the progress dialog, so the info is prepared
        // after the item is picked.
        assertTrue(progress instanceof ProgressDialog);
        system.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog is not a managed dialog with id 3; it is only reached as the latest
        // shown dialog.
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Morning", shown(info, R.id.title_text));
        assertEquals("The first track", shown(info, R.id.description_text));
        // An asset track gives no artist, album, year or stream lines, so those views must be
        // hidden and shown() returns null.
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
    }

    /** Job 2: Track info on a live stream reads its /7.html, at every Track info. */
    @Test
    public void streamTrackInfoShowsShoutcastLines() throws Exception {
        // In the body, 12 becomes the listeners, 40 the peak, 100 the maximum, 9 the unique
        // listeners and 128 the bitrate, and the last field, Band - Song, is added to the title
        // after a blank line.
        savePlaylist("stream", serve(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>"));
        launch();

        Dialog info = trackInfo(1);
        // The expected text is joined with the platform line separator, which the dialog's lines
        // are checked against.
        String nl = System.getProperty("line.separator");
        assertEquals("Live" + nl + nl + "Band - Song", shown(info, R.id.title_text));
        assertEquals(String.join(nl, "The stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbit/s"), shown(info, R.id.shoutcast_text));
        assertEquals("The second track", shown(info, R.id.description_text));

        info.dismiss();
        trackInfo(1);
        // Two Track info selections give two hits, so a working stream's info is fetched again
        // each time and not kept.
        assertEquals(2, hits.get());
    }

    /** Jobs 2 and 5: a stream whose /7.html fails shows no stream lines and is not asked again. */
    @Test
    public void badStreamInfoIsNotAskedAgain() throws Exception {
        // A 404 answer makes the stream info fail.
        savePlaylist("stream", serve(404, "gone"));
        launch();

        Dialog info = trackInfo(1);
        assertEquals("Live", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.shoutcast_text));
        // The failed request still counts as one hit.
        assertEquals(1, hits.get());

        info.dismiss();
        info = trackInfo(1);
        assertTrue(info.isShowing());
        assertEquals("Live", shown(info, R.id.title_text));
        // The count stays at 1 after the second Track info, so the failed stream is remembered and
        // not asked again, yet the dialog still shows its title.
        assertEquals(1, hits.get());
    }

    /** Job 3: each sound type is copied, registered, made the default and RINGTONE_SET is broadcast. */
    @Test
    public void setRingtoneServiceSetsEachSoundType() throws Exception {
        allowSounds();
        launch();
        List<Intent> set = listen("RINGTONE_SET");
        byte[] asset;
        // The asset's bytes are the reference every copied file must match.
        try (InputStream in = app.getAssets().open("Audio593887/playlist_0/morning.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        // Pass i picks group i + 1, so groups 1, 2 and 3 set the ringtone, notification and alarm
        // from the asset track; for example i = 1 copies into the notifications folder and expects
        // IS_NOTIFICATION.
        for (int i = 0; i < 3; i++) {
            select(i + 1, 0);
            system.settle();

            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning.wav");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            // Each pass adds exactly one insert, so after pass i there are i + 1.
            assertEquals(i + 1, inserts.size());
            ShadowContentResolver.InsertStatement insert = inserts.get(i);
            assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(insert.getContentValues().getAsBoolean(flags[i]));
            String sound = String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // The default sound must be a row under the uri that was inserted into, i.e. that uri
            // followed by a slash and more.
            assertTrue(sound, sound.startsWith(insert.getUri() + "/"));
            assertEquals(i + 1, set.size());
            // The broadcast carries the sound type, and -1 stands for a missing extra.
            assertEquals(types[i], set.get(i).getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
        }
    }

    /** Job 4: the screen shows that the sound was set, or the service's error. */
    @Test
    public void screenShowsTheServiceAnswer() throws Exception {
        // The second track is a file path that does not exist, so copying it must fail.
        savePlaylist("file", "/nonexistent/gone.wav");
        allowSounds();
        launch();
        List<Intent> errors = listen("ERROR");

        select(3, 0);
        system.settle();
        assertEquals("The alarm sound is set", ShadowToast.getTextOfLatestToast());

        // Group 2 at position 1 asks for the missing file as the notification sound.
        select(2, 1);
        system.settle();
        assertEquals(1, errors.size());
        String message = errors.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE");
        assertTrue(message, message.startsWith("Unable to copy /nonexistent/gone.wav"));
        // The toast repeats the ERROR broadcast's message word for word.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Job 6: no storage, a live stream, a ringtone without telephony are refused; WRITE_SETTINGS is asked first. */
    @Test
    public void refusalsShowTheirMessageAndStartNothing() throws Exception {
        // No server is started for this stream uri; the refusals come before any request.
        savePlaylist("stream", "http://127.0.0.1:9/;stream");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        // With storage unmounted, setting the asset as the notification sound is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertRefused("Unable to set the notification sound: no external storage");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 at position 1 asks for the live stream as the alarm sound.
        select(3, 1);
        assertRefused("A live stream cannot be the alarm sound");

        // The ringtone item is taken while the device still has a phone type.
        MenuItem ringtone = item(1, 0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the menu omits the ringtone group, so item() finds nothing.
        assertNull(item(1, 0));
        // The item taken earlier is picked anyway; the activity still refuses it.
        activity.onContextItemSelected(ringtone);
        assertRefused("This device has no phone, so it has no ringtone");

        // With WRITE_SETTINGS denied, the activity shows a dialog instead of starting the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        assertEquals("Setting a sound needs permission to change the system settings.", dialogMessage());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Job 6: after the WRITE_SETTINGS and storage permissions are granted, the pending sound is set. */
    @Test
    public void grantedPermissionsResumeThePendingRequest() {
        // Storage is mounted but its permission is not granted, so both permissions are asked for
        // in turn.
        mountStorage();
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        select(2, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        system.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.torvalin.laguilir7offline", settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code 0 is passed, so the activity goes on by checking the op again, now
        // allowed, and not by the code.
        shadowOf(activity).receiveResult(settings, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The service waits until the storage permission is answered.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        system.settle();
        // Once both are granted, the remembered notification request runs without being picked
        // again.
        assertEquals("The notification sound is set", ShadowToast.getTextOfLatestToast());
    }

    private void launch() {
        system = new AndroidSystem();
        activity = Robolectric.buildActivity(Audio593887.class).setup().get();
        system.settle();
    }

    private void allowSounds() {
        mountStorage();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The app targets SDK 27, whose MediaStore takes a file's _data path; Robolectric's
     * FakeMediaProvider refuses it as scoped storage does, so its content resolver records the insert.
     */
    private static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Saves a playlist of the asset morning.wav and one track of the given type and uri. */
    private void savePlaylist(String type, String uri) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio593887/playlist_0";
        Playlist list = builder.addTracks(new String[]{"morning.wav", uri}, new String[]{"Morning", "Live"},
                new String[]{"The first track", "The second track"}, new String[]{"asset", type}).build();
        new Playlist.PlaylistFile(list).save(app, "Audio593887_playlist.json");
    }

    /** Serves /7.html with the given answer; returns the stream uri. */
    private String serve(int code, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The answer is sent only for /7.html; the returned stream uri points to the root of the
        // same host.
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            // The length is that of the UTF-8 bytes, not the string.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
    }

    /**
     * Returns the first item of the group in the menu built for that position, or null if the menu
     * has none.
     */
    private MenuItem item(int group, int position) {
        ItemMenu menu = new ItemMenu(activity);
        // The menu is built afresh on each call, so it reflects the current device state, as the
        // telephony check needs.
        activity.onCreateItemContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int group, int position) {
        // The activity must report the item as handled.
        assertTrue(activity.onContextItemSelected(item(group, position)));
    }

    private Dialog trackInfo(int position) {
        select(6, position);
        system.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view of the dialog, or null when it is hidden. */
    private static String shown(Dialog dialog, int id) {
        // The view must exist in the dialog's layout; a hidden view, GONE or INVISIBLE, gives
        // null.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String dialogMessage() {
        // Reads the message of the latest dialog through the platform message id.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void assertRefused(String message) {
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refusal starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        // Only this one action is matched, and adding the default category lets broadcasts
        // carrying it still match.
        IntentFilter filter = new IntentFilter(SERVICE + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, so tests read it after settling.
        return received;
    }

    /** A context menu for onCreateItemContextMenu. */
    private static class ItemMenu extends RoboMenu implements ContextMenu {
        ItemMenu(Context context) {
            super(context);
        }

        public ContextMenu setHeaderTitle(int titleRes) {
            return this;
        }

        public ContextMenu setHeaderTitle(CharSequence title) {
            return this;
        }

        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        public ContextMenu setHeaderIcon(Drawable icon) {
            return this;
        }

        public ContextMenu setHeaderView(View view) {
            return this;
        }

        public void clearHeader() {
        }
    }
}
