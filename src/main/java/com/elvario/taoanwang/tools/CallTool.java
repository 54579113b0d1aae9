/*
 * Opens the phone dialer with the given number prefilled via ACTION_DIAL, or shows a toast instead
 * when the number is null or empty.
 */
package com.elvario.taoanwang.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class CallTool {
    public static void call(Context context, String tel) {
        if (TextUtils.isEmpty(tel)) {
            DialogTool.showToast(context, "没留电话号码！");
        } else {
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        }
    }
}
