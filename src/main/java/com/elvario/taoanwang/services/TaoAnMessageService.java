/*
 * Receives push-service callbacks: a new push token is uploaded to the app server only while an
 * access token is stored, and each data message that parses as JSON becomes a PushMessage shown as
 * a notification. Tapping that notification sends a broadcast to NotificationBroadcastReceiver
 * that carries the PushMessage and the notification id 0. notificationManager and the channel flag
 * are set lazily, once per service instance, the first time a notification is built.
 */
package com.elvario.taoanwang.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.models.PushMessage;
import com.elvario.taoanwang.models.PushTokenModel;
import com.elvario.taoanwang.receivers.NotificationBroadcastReceiver;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.GsonTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;

/**
 * 华为推送处理消息
 *
 */

public class TaoAnMessageService extends HmsMessageService {
    private static final String TAG = "HmsMessageService";
    private NotificationManager notificationManager;
    private boolean isCreateChannel = false;
    private static final String NOTIFICATION_CHANNEL_NAME = "淘安锁匠消息服务";
    // When the token is updated, the onNewToken(String token) method is called.
    @Override
    public void onNewToken(String token) {
        // Send the token to the app server when the user is logged in.
        if (!TextUtils.isEmpty(token)) {
            // A token that arrives before login is dropped here and is not kept for a later
            // upload.
            String accessToken = SharedPreferenceTool.getAccessToken(getApplicationContext());
            if (accessToken == null) {
                return;
            }

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", accessToken);
            ApiTool.uploadToken(headers, new PushTokenModel(token), new NoContentCallback() {
                @Override
                public void onError(ErrorMessage errorMessage) {
                    Log.e("TaoAnMessageService", errorMessage.getMessage());
                }

                @Override
                public void onAuthError(String error) {
                    Log.e("TaoAnMessageService", "onAuthError");
                }

                @Override
                public void onResponse(String module, int code) {
                    Log.e("TaoAnMessageService", "uploadPushToken成功");
                }
            });
        }
    }



    // This method is used to receive downstream data messages.
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Determine whether the data message contains data.
        if (message.getData().length() > 0) {
            // A payload that fails isGoodJson is ignored, so no notification is shown for it.
            if (GsonTool.isGoodJson(message.getData())) {
                Log.e(TAG, "Message data payload: " + message.getData());
                PushMessage pushMessage = GsonTool.fromJson(message.getData(), PushMessage.class);
                doNotify(pushMessage);
            }
        }
    }

    private void doNotify(PushMessage pushMessage) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification.Builder builder = null;
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= 26) {
            // Appending ".message" keeps this channel separate from LocService's channel, whose id
            // is the bare package name.
            String channelId = this.getPackageName() + ".message";
            if (!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(true); //是否显示此渠道的角标
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.mipmap.ic_question)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round))
                .setContentTitle(pushMessage.getTitle())
                .setContentText(pushMessage.getBody())
                .setWhen(System.currentTimeMillis());


        // Both branches set the same content intent; only the build call differs for versions
        // below API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setContentIntent(makeIntent(pushMessage));
            notification = builder.build();
        } else {
            builder.setContentIntent(makeIntent(pushMessage));
            notification = builder.getNotification();
        }

        // The id is always 0, so each new push replaces the previous notification instead of
        // stacking; the receiver cancels id 0 through NOTIFY_ID.
        notificationManager.notify(0, notification);
    }

    private PendingIntent makeIntent(PushMessage pushMessage) {
        // PushMessage goes in as a Parcelable extra, which the receiver reads with
        // getParcelableExtra.
        Intent intent = new Intent(this, NotificationBroadcastReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("NOTIFY_ID", 0);
        intent.putExtra("NOTIFY_DATA", pushMessage);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives an
        // untapped one the new push's data.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
