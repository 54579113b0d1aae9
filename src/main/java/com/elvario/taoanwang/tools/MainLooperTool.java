/*
 * Posts BackUI tasks to a Handler on the main looper, so they run later on the UI thread, even
 * when posted from it.
 */
package com.elvario.taoanwang.tools;

import android.os.Handler;
import android.os.Looper;

import com.elvario.taoanwang.interfaces.BackUI;

public class MainLooperTool {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void runOnUI(BackUI r) {
        mainHandler.post(r);
    }
}
