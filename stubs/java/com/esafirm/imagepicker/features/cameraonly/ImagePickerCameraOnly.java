// Stand-in for the esafirm image picker library (not served): takes one photo with the system camera into a file of the given directory.
package com.esafirm.imagepicker.features.cameraonly;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;

public class ImagePickerCameraOnly {

    /**
     * Path of the photo the camera was last asked to write. The camera's result does not carry
     * it, so ImagePicker reads it from here.
     */
    public static String photoPath;

    private String directory;

    public ImagePickerCameraOnly imageFullDirectory(String directory) {
        this.directory = directory;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(captureIntent(), requestCode);
    }

    public void start(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(captureIntent(), requestCode);
    }

    private Intent captureIntent() {
        File dir = new File(directory);
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        photoPath = photo.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        return intent;
    }
}
