package com.elvario.taoanwang;

import android.app.Application;
import android.os.StrictMode;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Sets up what the screens need before any of them opens: Fresco for every SimpleDraweeView, with a
 * pipeline that needs none of its native libraries, and a VM policy that lets the camera intents
 * carry the file:// output URIs that ImageVideoTool builds.
 */
public class TaoAnApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
