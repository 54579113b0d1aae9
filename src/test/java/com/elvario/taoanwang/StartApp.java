/*
 * Starts the shared test backend through TestSupport, builds the launcher activity, and runs the
 * main looper until that activity has either started another one or is finishing. It then prints
 * the visible texts, builds the next activity from the captured Intent if there is one, and saves
 * each screen as a PNG.
 */
package com.elvario.taoanwang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the backend stand-in, then the Application and the launcher activity in
 * Robolectric; prints what the screen shows and writes it to target/start-screen.png. Not part of the
 * test run (its name is not a test name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // backend() has to run before any activity, because it sets the API host property before
        // ApiTool is loaded and clears saved preferences.
        BackendServer server = TestSupport.backend();
        System.out.println("Backend stand-in at " + server.url());
        final Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // waitUntil idles the main looper in a loop and fails after ten seconds if neither
        // condition is met.
        waitUntil(() -> shadowOf(start).peekNextStartedActivity() != null || start.isFinishing());
        System.out.println("== " + start.getClass().getSimpleName() + " ==\n" + TestSupport.visibleTexts(start));
        Activity shown = start;
        // getNextStartedActivity removes the Intent it returns, unlike the peek above.
        Intent next = shadowOf(start).getNextStartedActivity();
        if (next != null) {
            // The activity class comes from the Intent's component name, and the Intent itself is
            // passed along so its extras are seen.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("== " + shown.getClass().getSimpleName() + " (over the start screen) ==\n" + TestSupport.visibleTexts(shown));
        }
        save(start, new File("target/start-screen.png"));
        // The second file is written only when another activity was started.
        if (shown != start) {
            save(shown, new File("target/start-dialog.png"));
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 pixel, because createBitmap rejects a zero size, as a view that
        // has not been laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so a quality of 100 changes nothing.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
