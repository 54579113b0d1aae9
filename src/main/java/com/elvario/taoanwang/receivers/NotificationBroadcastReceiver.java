/*
 * Handles taps on push notifications: it cancels the tapped notification, reads the PushMessage
 * from the intent extras and opens a screen chosen by the message's action. With no stored access
 * token, any non-empty action leads to the start screen and clears the task. Order actions open
 * the matching order detail screen and set a refresh flag in shared preferences, and a withdraw
 * update opens the wallet screen. A work-application update returns to the start screen when its
 * state is "passed", or, when "rejected", fetches the application and opens the failure screen
 * with its details. API callbacks switch to the main thread through MainLooperTool before they
 * start an activity.
 */
package com.elvario.taoanwang.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvario.taoanwang.callbacks.ApplicationContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.login.FailPassActivity;
import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.models.ApplicationContent;
import com.elvario.taoanwang.models.PushMessage;
import com.elvario.taoanwang.models.PushMessageData;
import com.elvario.taoanwang.orders.FinishedOrderDetailActivity;
import com.elvario.taoanwang.orders.WaitOrderDetailActivity;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.wallet.WalletLoginActivity;

import java.util.HashMap;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTIFY_ID falls back to -1 when missing; TaoAnMessageService.makeIntent puts 0, the same
        // id it passes to notify.
        notificationManager.cancel(intent.getIntExtra("NOTIFY_ID", -1));
        PushMessage pushMessage = intent.getParcelableExtra("NOTIFY_DATA");
        if (pushMessage != null) {
            handleMessage(context, pushMessage);
        }
    }

    /**
     * These strings are matched against PushMessage.getAction() in the switch in handleMessage, so
     * they must equal the action values in the push payload.
     */
    public static final String WORK_APPLICATION_UPDATED = "workApplicationUpdated";
    public static final String WITHDRAW_APPLICATION_UPDATED = "withdrawApplicationUpdated";
    public static final String ORDER_PAID = "orderPaid";
    public static final String ORDER_ASSIGNED = "orderAssigned";


    private void handleMessage(Context context, PushMessage pushMessage) {
        // A null or empty action stops here, before the token check, so no screen opens at all.
        if (TextUtils.isEmpty(pushMessage.getAction())) {
            return;
        }

        // A null access token counts as logged out; NEW_TASK is required because this context is
        // not an Activity, and CLEAR_TASK drops any screens already in the task.
        if (SharedPreferenceTool.getAccessToken(context) == null) {
            Intent loginIntent = new Intent(context, StartActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(loginIntent);
            return;
        }

        // The intent stays null for WORK_APPLICATION_UPDATED and for unknown actions; the former
        // starts its own activity later, and the latter opens nothing.
        Intent intent = null;
        switch (pushMessage.getAction()) {
            case ORDER_PAID:
                intent = new Intent(context, FinishedOrderDetailActivity.class);
                // Unlike the action, getData() is not null-checked, so order pushes must carry a
                // data object with an order id.
                intent.putExtra("ORDER_ID", pushMessage.getData().getOrderId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SharedPreferenceTool.saveWorkRefresh(context.getApplicationContext(), true);
                break;
            case ORDER_ASSIGNED:
                intent = new Intent(context, WaitOrderDetailActivity.class);
                intent.putExtra("ORDER_ID", pushMessage.getData().getOrderId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SharedPreferenceTool.saveWaitRefresh(context.getApplicationContext(), true);
                break;
            case WITHDRAW_APPLICATION_UPDATED:
                intent = new Intent(context, WalletLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case WORK_APPLICATION_UPDATED:
                handle(context, pushMessage.getData());
                break;
            default:
                break;
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Calls equals on getState(), so the state must be non-null; "passed" restarts at the start
     * screen, "rejected" fetches the application, and any other state does nothing.
     */
    private void handle(Context context, PushMessageData messageData) {
        if (messageData.getState().equals("passed")) {
            Intent loginIntent = new Intent(context, StartActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(loginIntent);
            return;
        }

        if (messageData.getState().equals("rejected")) {
            getApplyInfo(context, messageData);
            return;
        }
    }

    /**
     * Sends the stored access token as X-Auth-Token together with the application id; an error
     * shows a toast, an auth error returns to the start screen, and a response opens
     * FailPassActivity with module.getData() as APPLY_INFO.
     */
    private void getApplyInfo(Context context, PushMessageData messageData) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(context));
        ApiTool.getApply(headers, messageData.getApplicationId(), new ApplicationContentCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(context, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(String error) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        Intent loginIntent = new Intent(context, StartActivity.class);
                        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(loginIntent);
                    }
                });
            }

            @Override
            public void onResponse(ApplicationContent module, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        Intent failIntent = new Intent(context, FailPassActivity.class);
                        failIntent.putExtra("APPLY_INFO", module.getData());
                        failIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(failIntent);
                    }
                });
            }
        });
    }
}
