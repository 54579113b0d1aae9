// Stand-in for the esafirm image picker library (not served): starts the system image picker (or the camera) and turns the result into Image objects with paths.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.features.cameraonly.ImagePickerCameraOnly;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    // Kept from the last start(), to copy a picked content:// image into a file.
    private static Context appContext;
    private static String directory;

    private Activity activity;
    private Fragment fragment;
    private String imageDirectory;

    public static ImagePickerCameraOnly cameraOnly() {
        return new ImagePickerCameraOnly();
    }

    public static ImagePicker create(Activity activity) {
        ImagePicker picker = new ImagePicker();
        picker.activity = activity;
        return picker;
    }

    public static ImagePicker create(Fragment fragment) {
        ImagePicker picker = new ImagePicker();
        picker.fragment = fragment;
        return picker;
    }

    // The following options belong to the library's own picker screen; the system picker (one
    // image, no video) has no use for them.
    public ImagePicker returnMode(ReturnMode returnMode) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker toolbarDoneButtonText(String text) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        return this;
    }

    public ImagePicker single() {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        return this;
    }

    public ImagePicker imageFullDirectory(String directory) {
        imageDirectory = directory;
        return this;
    }

    public void start(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        directory = imageDirectory;
        if (fragment != null) {
            appContext = fragment.getActivity().getApplicationContext();
            fragment.startActivityForResult(intent, requestCode);
        } else {
            appContext = activity.getApplicationContext();
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Any successful result that carries an Intent is a picker result.
     */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        // The request code is ignored here, so any OK result with data counts; the library's check
        // also requires its own picker request code.
        return resultCode == Activity.RESULT_OK && data != null;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images.isEmpty() ? null : images.get(0);
    }

    /**
     * The image is the result's Uri (a file or a path; content is copied to a file), or, when the
     * result has no Uri, the photo last taken by the camera.
     */
    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = new ArrayList<>();
        String path;
        if (data != null && data.getData() != null) {
            path = pathOf(data.getData());
        } else {
            path = ImagePickerCameraOnly.photoPath;
        }
        if (path != null) {
            images.add(new Image(path));
        }
        return images;
    }

    private static String pathOf(Uri uri) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
