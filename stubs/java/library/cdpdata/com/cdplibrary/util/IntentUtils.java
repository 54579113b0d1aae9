// Stand-in for the CDP face check library (not served): reads back the photo the liveness step took.
package library.cdpdata.com.cdplibrary.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IntentUtils {

    /**
     * File of the last liveness photo, set by CDPDataApi.startInteractiveActivity.
     */
    public static String photoPath;

    public static Bitmap getBimmapFromPath() {
        return BitmapFactory.decodeFile(photoPath);
    }
}
