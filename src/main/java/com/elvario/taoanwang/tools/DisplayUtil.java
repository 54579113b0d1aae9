/*
 * Static helpers that give the screen size in pixels, convert dp to pixels, and hide an activity's
 * soft keyboard.
 */
package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class DisplayUtil {

    /**
     * [0] is the width and [1] the height of the screen in pixels.
     */
    public static int[] getScreenWidthHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    // dp 转 px
    public static int getRawPixel(Context context, float dp) {
        // applyDimension multiplies by the display density and the cast truncates: 10 dp at
        // density 2.75 gives 27.5, returned as 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When no view has focus, the decor view's window token is used, so the keyboard is still
        // hidden for the window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
