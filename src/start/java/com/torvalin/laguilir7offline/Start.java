/*
 * Drives the playlist activity through Robolectric while an AndroidSystem plays the service side.
 * It sets the screen up and settles, prints the action bar title, every laid-out row and the
 * now-playing line, then taps the first row, settles and prints again. Last it draws the decor
 * view into target/screen.png.
 */
package com.torvalin.laguilir7offline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the playlist screen as Android would, prints what it shows, plays the
 * first track and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Built before the activity so its answers to binds are registered before setup() runs.
        AndroidSystem system = new AndroidSystem();
        ActivityController<Audio593887> controller = Robolectric.buildActivity(Audio593887.class).setup();
        // Lets started services, worker threads and AsyncTasks finish, so the printed rows and
        // times reflect their results.
        system.settle();
        Audio593887 activity = controller.get();
        print(activity);

        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildAt counts laid-out rows, so index 0 is the topmost visible row.
        list.getChildAt(0).performClick();
        system.settle();
        System.out.println("After a tap on the first row:");
        print(activity);

        View screen = activity.getWindow().getDecorView();
        // With the w360dp-h640dp-xhdpi qualifiers at a scale of 2, a decor view filling the screen
        // gives 720 by 1280 pixels; NATIVE graphics mode makes draw() write real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/screen.png");
    }

    private static void print(Audio593887 activity) {
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.title) + " - " + text(row, R.id.description)
                    + (row.findViewById(R.id.status_icon).getVisibility() == View.VISIBLE ? "  (now playing)" : ""));
        }
        // The track title and the two times sit outside the list, so they are looked up from the
        // decor view.
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(activity.getWindow().getDecorView(), R.id.time_total) + "]");
    }

    /**
     * A missing id makes findViewById return null and fails here with a NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
