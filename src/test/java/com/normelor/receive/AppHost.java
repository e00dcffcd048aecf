/*
 * Starts a StandInCamera, then builds MainActivity through create, start and resume, and advances
 * one second of app time per pass for ten passes. After each pass it prints the status, FPS and
 * firmware text views. At the end it draws the window's decor view into a bitmap and writes it to
 * target as a PNG. Teardown runs in reverse order: the activity is paused, stopped and destroyed
 * before the camera stops.
 */
package com.normelor.receive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.taldenia.normelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import camera.StandInCamera;

/**
 * The start command's host, not a test: runs MainActivity under Robolectric against the stand-in
 * camera for about ten seconds, prints what the screen shows and writes a screenshot.
 * Run as mvn test -Dtest=AppHost; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {
    @Test
    public void run() throws Exception {
        StandInCamera camera = new StandInCamera();
        camera.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int second = 1; second <= 10; second++) {
            // runFor(1000) comes before each read, so the printed second counts from 1 to 10, not
            // from 0.
            Looping.runFor(1000);
            System.out.printf("app %2ds: status \"%s\" | %s | %s%n", second, text(activity, R.id.ConnectionState),
                    text(activity, R.id.common_title_FPS_text), text(activity, R.id.text_fw_version));
        }
        View screen = activity.getWindow().getDecorView();
        // setup has laid out the decor view, so its width and height size the bitmap; NATIVE
        // graphics mode makes draw produce real pixels rather than an empty image.
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("app: screenshot in " + file.getAbsolutePath());
        controller.pause().stop().destroy();
        camera.stop();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
