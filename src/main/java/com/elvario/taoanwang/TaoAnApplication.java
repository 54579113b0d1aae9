package com.elvario.taoanwang;

import android.app.Application;
import android.os.StrictMode;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * Sets up what the screens need before any of them opens: Fresco for every SimpleDraweeView, and a
 * VM policy that lets the camera intents carry the file:// output URIs that ImageVideoTool builds.
 */
public class TaoAnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
