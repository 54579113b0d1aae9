/*
 * Starts the screens that bring images and video into the app: camera capture and single-image
 * picking through the ImagePicker library, and video recording through the system capture intent.
 * It also shows an image URL zoomably through Fresco. Photos and videos are placed in FileTool's
 * app folder. Results return to the caller's onActivityResult under the request code given, or
 * under CAPTURE_VIDEO_CODE for video.
 */
package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.elvario.taoanwang.zoomable.DoubleTapGestureListener;
import com.elvario.taoanwang.zoomable.ZoomableDraweeView;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageVideoTool {

    /**
     * Request code under which recordVideo's result returns; callers match it in onActivityResult.
     */
    public static final int CAPTURE_VIDEO_CODE = 1982;

    public static void startTakePhoto(Activity context, int requestCode) {
        ImagePicker.cameraOnly()
                .imageFullDirectory(FileTool.getFileDir().getAbsolutePath())
                .start(context, requestCode);
    }

    public static void startTakePhoto(Fragment context, int requestCode) {
        ImagePicker.cameraOnly()
                .imageFullDirectory(FileTool.getFileDir().getAbsolutePath())
                .start(context, requestCode);
    }

    /**
     * context must be an Activity or a Fragment; any other object leaves imagePicker null and the
     * chained call below throws. items go to origin so already chosen images show as selected, and
     * single mode allows one image, picked from the gallery or taken with the camera.
     */
    public static void startPickImages(Object context, ArrayList<Image> items, int requestCode) {

        ImagePicker imagePicker = null;
        if (context instanceof Activity) {
            imagePicker = ImagePicker.create((Activity) context);
        } else if (context instanceof Fragment) {
            imagePicker = ImagePicker.create((Fragment) context);
        }

        imagePicker.returnMode(ReturnMode.ALL)
                .toolbarImageTitle("选择或拍照")
                .toolbarDoneButtonText("完成")
                .toolbarArrowColor(Color.WHITE)
                .includeVideo(false)
                .single()
                .showCamera(true)
                .imageFullDirectory(FileTool.getFileDir().getAbsolutePath())
                .origin(items)
                .enableLog(false)
                .start(requestCode);
    }

    public static void zoomImage(ZoomableDraweeView draweeView, String url, DoubleTapGestureListener.OnSingleClickListener l) {
        // Long press is turned off before the tap listener is attached; the listener is built
        // around this view and gets l as its single-click handler.
        draweeView.setIsLongpressEnabled(false);
        DoubleTapGestureListener listener = new DoubleTapGestureListener(draweeView);
        listener.setOnSingleClick(l);
        draweeView.setTapListener(listener);
        draweeView.setController(
                Fresco.newDraweeControllerBuilder()
                        .setUri(url)
                        .build());
    }
    
    public static File recordVideo(Fragment context) throws IOException {
        // The empty .mp4 is created first so its URI can go into EXTRA_OUTPUT. The returned File
        // is where the capture app writes, and the caller keeps it to read the video when the
        // CAPTURE_VIDEO_CODE result arrives.
        File phantomFile = FileTool.makeVideoFile();
        Intent intent = getRecordVideoIntent(phantomFile);
        context.startActivityForResult(intent, CAPTURE_VIDEO_CODE);
        return phantomFile;
    }

    public static File recordVideo(Activity context) throws IOException {
        File phantomFile = FileTool.makeVideoFile();
        Intent intent = getRecordVideoIntent(phantomFile);
        context.startActivityForResult(intent, CAPTURE_VIDEO_CODE);
        return phantomFile;
    }

    private static Intent getRecordVideoIntent(File videoFile) {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);    // 设置录制时长最大 30s
        Uri uri = Uri.fromFile(videoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return intent;
    }
}
