// Stand-in for the CDP face check library (not served): init answers with the usable products, the liveness step takes a photo with the camera, compare scores a face by its brightness.
package library.cdpdata.com.cdplibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;

import library.cdpdata.com.cdplibrary.call.CallBackListener;
import library.cdpdata.com.cdplibrary.util.IntentUtils;

public class CDPDataApi {
    private static final CDPDataApi instance = new CDPDataApi();

    public static CDPDataApi getInstance() {
        return instance;
    }

    /**
     * Answers at once with a CheckUserModel offering liveness and compare.
     */
    public void init(Context context, String memberShip, CallBackListener listener) {
        JsonArray one = new JsonArray();
        one.add("活体检测");
        JsonArray two = new JsonArray();
        two.add("人脸比对");
        JsonObject data = new JsonObject();
        data.add("interfaceProductOne", one);
        data.add("interfaceProductTwo", two);
        JsonObject res = new JsonObject();
        res.add("data", data);
        res.addProperty("msg", "成功");
        listener.onSuccess(res.toString());
    }

    /**
     * Takes the face photo with the system camera; the result comes back to the activity with
     * request code 0, and IntentUtils.getBimmapFromPath() reads the photo.
     */
    public void startInteractiveActivity(Activity activity, Context context) {
        File photo = new File(context.getExternalCacheDir(), "face.jpg");
        photo.delete();
        IntentUtils.photoPath = photo.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Answers at once with {data:{score}, msg}; the score is the mean brightness of the face
     * (0..1), so a well-lit photo passes (>= 0.8) and a dark one fails.
     */
    public void callImageCompareGroupApi(String name, String idCardNo, Bitmap face, int line, CallBackListener listener) {
        JsonObject data = new JsonObject();
        data.addProperty("score", brightness(face));
        JsonObject res = new JsonObject();
        res.add("data", data);
        res.addProperty("msg", "比对完成");
        listener.onSuccess(res.toString());
    }

    // Mean luminance over about 100 x 100 sample points.
    private static double brightness(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int step = Math.max(1, Math.max(width, height) / 100);
        double sum = 0;
        int count = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                int c = bitmap.getPixel(x, y);
                sum += 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
                count++;
            }
        }
        return sum / count / 255;
    }
}
