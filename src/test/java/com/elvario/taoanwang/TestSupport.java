package com.elvario.taoanwang;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the one backend stand-in of this JVM, waiting for answers on the main looper,
 * and reading what a screen shows.
 */
public class TestSupport {

    public interface Condition {
        boolean met();
    }

    /**
     * Starts the stand-in once, points the API host setting at it (before ApiTool is first loaded),
     * and gives every test the seeded state and fresh saved preferences.
     */
    public static BackendServer backend() {
        BackendServer server = BackendServer.shared();
        System.setProperty("taoanwang.api.host", server.url());
        // Called at the start of every test; the server object lives for the whole JVM, and only
        // its data is reset.
        server.reset();
        try {
            // SharedPreferenceTool keeps the first Context's preferences for the whole process.
            Field sp = SharedPreferenceTool.class.getDeclaredField("sp");
            sp.setAccessible(true);
            // Cleared so the next use opens preferences from the current test's Context.
            sp.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    public static void waitUntil(Condition condition) {
        // Gives up after ten seconds; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper, such as callbacks sent through runOnUI,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Lets background threads, such as network calls, make progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the visible TextViews (buttons and fields included) under a view, one a line. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    public static String visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is invisible or gone hides its whole subtree, so its children are skipped
        // too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null && hint.length() > 0) {
                out.append(hint).append('\n');
            }
        }
        // Depth-first in child order, so the lines follow the order of the layout.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Android asks the media provider about a file:// camera output; Robolectric has none, so this
     * stands in for it and answers with the same file.
     */
    public static void registerMediaProvider() {
        // Registered under the authority "media".
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return bundle;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The other operations answer null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
