/*
 * Fetches or deletes the Huawei push token for this app, each on a newly created thread, and
 * reports fetch results through a GetPushTokenCallback.
 */
package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvario.taoanwang.interfaces.GetPushTokenCallback;
import com.huawei.hms.aaid.HmsInstanceId;

public class PushTool {

    private static final String APP_ID = "YOUR_HMS_APP_ID";
    private static final String SCOPE = "HCM";

    public static void getPushToken(final Activity context, final GetPushTokenCallback getPushTokenCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getToken blocks, so it runs off the caller's thread; as a result, onSuccess
                    // and onError run on this worker thread, not the UI thread.
                    String token = HmsInstanceId.getInstance(context).getToken(APP_ID, SCOPE);
                    if (!TextUtils.isEmpty(token)) {
                        getPushTokenCallback.onSuccess(token);
                    } else {
                        getPushTokenCallback.onError("push token 返回为空");
                    }
                } catch (Exception e) {
                    // Any exception is passed to onError as its message, which can be null.
                    getPushTokenCallback.onError(e.getMessage());
                }
            }
        }).start();
    }

    public static void logoutPushToken(final Context context) {
        new Thread() {
            public void run() {
                try {
                    // A failed deletion is only logged, and the caller gets no result either way.
                    HmsInstanceId.getInstance(context).deleteToken(APP_ID, SCOPE);
                } catch (Exception e) {
                    Log.e("logoutPushToken", "deleteToken failed.", e);
                }
            }
        }.start();
    }

}
