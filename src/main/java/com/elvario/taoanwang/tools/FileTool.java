/*
 * Keeps the app's files in one folder named by DIR_NAME at the root of external storage:
 * getFileDir builds and creates that folder, and the path, delete and make helpers resolve names
 * inside it. makeFile and makeVideoFile create empty .jpg and .mp4 files with IDHelper-generated
 * names, which bitmapSaveToFile and video recording then write into. The remaining helpers check
 * storage state, open a PDF in another app and look up a file's MIME type.
 */
package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileTool {
    public static final String DIR_NAME = "淘安锁匠";

    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted, writable state counts; MEDIA_MOUNTED_READ_ONLY and every other
        // state give false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Writes the bitmap as JPEG to a new uniquely named file; quality is the 0 to 100 compression
     * level handed to Bitmap.compress. The stream is closed once written.
     */
    public static File bitmapSaveToFile(Bitmap bitmap, int quality) throws IOException {
        File imageFile = makeFile();
        FileOutputStream out = new FileOutputStream(imageFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } finally {
            out.close();
        }
        return imageFile;
    }

    public static String getFilePath(String name) {
        return getFileDir() + File.separator + name;
    }

    // 获取文件保存目录
    public static File getFileDir() {
        File root = new File(Environment.getExternalStorageDirectory() +
                File.separator + FileTool.DIR_NAME);
        if (!root.exists()) {
            // mkdir creates only this last level, directly under the external storage root.
            root.mkdir();
        }
        return root;
    }

    // 直接删除文件
    public static void deleteFile(String filePath) {
        // filePath is resolved relative to the app folder, not taken as an absolute path; a
        // missing file is silently left alone.
        File file = new File(FileTool.getFileDir() + File.separator + filePath);
        if(file.exists()){
            file.delete();
        }
    }

    public static File makeFile() throws IOException {
        // Each call takes a new IDHelper id for the name, and createNewFile puts the empty file on
        // disk before it is returned.
        String fileName = IDHelper.toString(IDHelper.generateNew());
        File f = new File(getFileDir() + File.separator + fileName+".jpg");
        f.createNewFile();
        return f;
    }

    public static File makeVideoFile() throws IOException {
        String fileName = IDHelper.toString(IDHelper.generateNew());
        File f = new File(getFileDir() + File.separator + fileName+".mp4");
        f.createNewFile();
        return f;
    }

    public static void openPdfFile(Activity context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        //设置intent的data和Type属性。
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/pdf");
        //跳转
        context.startActivity(Intent.createChooser(intent, "选择应用打开"));
    }

    public static String getFileType(File file){
        String url = Uri.fromFile(file).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // Returns null when the name has no extension or MimeTypeMap does not know it.
        return mime.getMimeTypeFromExtension(extension);
    }
}
