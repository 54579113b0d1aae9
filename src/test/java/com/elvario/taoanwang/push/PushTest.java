/*
 * Robolectric tests for push handling: uploading the HMS token, turning data messages into
 * notifications, and routing a notification tap to a screen. `setUp` gets the backend, starts
 * `TaoAnMessageService` and a shadow notification manager. `push` feeds the service a JSON
 * message, and `tap` sends the notification's content intent and returns the activity it started.
 * The login state written by `logIn` decides whether a token is uploaded and where a tap leads.
 */
package com.elvario.taoanwang.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.login.FailPassActivity;
import com.elvario.taoanwang.login.RegisterFourActivity;
import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.models.ApplicationData;
import com.elvario.taoanwang.models.PushMessage;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.orders.FinishedOrderDetailActivity;
import com.elvario.taoanwang.orders.OrderPageActivity;
import com.elvario.taoanwang.orders.WaitOrderDetailActivity;
import com.elvario.taoanwang.receivers.NotificationBroadcastReceiver;
import com.elvario.taoanwang.services.TaoAnMessageService;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.wallet.WalletLoginActivity;
import com.google.gson.JsonObject;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the HMS token reaches pushes/tokens, a data message becomes a notification, and its tap is
 * routed by NotificationBroadcastReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackendServer server;
    private Application app;
    private TaoAnMessageService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(TaoAnMessageService.class);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void logIn(String mobile) throws Exception {
        // Writes to `server.state` are made while holding its monitor.
        synchronized (server.state) {
            server.state.tokens.put("push-test-token", server.state.worker(mobile));
        }
        SharedPreferenceTool.saveAccessToken(app, "push-test-token");
        SharedPreferenceTool.saveWorkerInfo(app, new WorkerInfo());
    }

    private String uploadedToken() {
        synchronized (server.state) {
            // Null until the app has uploaded a token.
            return server.state.lastPushToken;
        }
    }

    private String hmsToken() throws Exception {
        // The token this HMS client returns is the value the tests expect on the server.
        return HmsInstanceId.getInstance(app).getToken("YOUR_HMS_APP_ID", "HCM");
    }

    private void push(String action, String dataJson) {
        // The action is used both as the body and as the action. `dataJson` is inserted as-is, so
        // it must be valid JSON.
        service.onMessageReceived(new RemoteMessage("{\"title\":\"淘安锁匠\",\"body\":\"" + action
                + "\",\"action\":\"" + action + "\",\"data\":" + dataJson + "}"));
    }

    /** Taps the shown notification and returns the screen it starts (null if none). */
    private Intent tap() throws Exception {
        // Exactly one notification must be showing, so a newer push has replaced an older one.
        assertEquals(1, notifications.size());
        notifications.getNotification(0).contentIntent.send();
        // Runs the broadcast receiver on the main looper; the notification is then gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void orderPageUploadsPushToken() throws Exception {
        logIn("13800000000");
        Robolectric.buildActivity(OrderPageActivity.class).setup();
        String token = hmsToken();
        // Opening the order page while logged in uploads the token.
        waitUntil(() -> token.equals(uploadedToken()));
    }

    @Test
    public void registerFourUploadsPushTokenAfterSubmit() throws Exception {
        logIn("13900000000");
        JsonObject draft = new JsonObject();
        // A draft application, id 7, belonging to the logged-in worker.
        draft.addProperty("id", 7);
        draft.addProperty("workerId", server.state.worker("13900000000").id);
        draft.addProperty("state", "draft");
        synchronized (server.state) {
            server.state.applications.add(draft);
        }
        RegisterFourActivity four = Robolectric.buildActivity(RegisterFourActivity.class,
                new Intent(app, RegisterFourActivity.class).putExtra("APPLY_ID", 7)).setup().get();
        four.findViewById(R.id.commitView).performClick();
        // Waits for the submitted message; the token upload and the state change are then checked.
        waitUntil(() -> "您的信息申请已提交".equals(((TextView) four.findViewById(R.id.line1Tv)).getText().toString()));
        assertEquals(hmsToken(), uploadedToken());
        assertEquals("submitted", server.state.application(7).get("state").getAsString());
    }

    @Test
    public void newTokenUploadedOnlyWhenLoggedIn() throws Exception {
        service.onNewToken("token-before-login");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No upload happens before login.
        assertNull(uploadedToken());
        logIn("13800000000");
        service.onNewToken("token-after-login");
        waitUntil(() -> "token-after-login".equals(uploadedToken()));
    }

    @Test
    public void dataMessagePostsNotificationThatBroadcastsTap() {
        push("orderAssigned", "{\"orderId\":101}");
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        assertEquals("淘安锁匠", n.extras.getString(Notification.EXTRA_TITLE));
        ShadowPendingIntent pending = shadowOf(n.contentIntent);
        // The tap goes to the broadcast receiver, not straight to an activity.
        assertTrue(pending.isBroadcast());
        Intent sent = pending.getSavedIntent();
        assertEquals("notification_clicked", sent.getAction());
        assertEquals(NotificationBroadcastReceiver.class.getName(), sent.getComponent().getClassName());
        // The first notification uses id 0.
        assertEquals(0, sent.getIntExtra("NOTIFY_ID", -1));
        PushMessage message = sent.getParcelableExtra("NOTIFY_DATA");
        assertEquals("orderAssigned", message.getAction());
        assertEquals(101, message.getData().getOrderId());

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A plain-text body and an empty body post nothing.
        service.onMessageReceived(new RemoteMessage("新订单"));
        service.onMessageReceived(new RemoteMessage(""));
        assertEquals(0, notifications.size());
    }

    @Test
    public void tapRoutesByAction() throws Exception {
        push("orderPaid", "{\"orderId\":105}");
        // While logged out, any tap opens the start screen.
        assertEquals(StartActivity.class.getName(), tap().getComponent().getClassName());

        logIn("13800000000");
        // Both flags are cleared first, so the tap's effect on each can be seen.
        SharedPreferenceTool.saveWorkRefresh(app, false);
        SharedPreferenceTool.saveWaitRefresh(app, false);
        push("orderPaid", "{\"orderId\":105}");
        Intent next = tap();
        assertEquals(FinishedOrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(105, next.getIntExtra("ORDER_ID", -1));
        assertTrue(SharedPreferenceTool.isWorkRefresh(app));
        assertFalse(SharedPreferenceTool.isWaitRefresh(app));

        // A second push replaces the first; its tap follows the second one.
        push("orderPaid", "{\"orderId\":105}");
        // Replaces the `orderPaid` notification, since `tap` checks that only one remains.
        push("orderAssigned", "{\"orderId\":102}");
        next = tap();
        assertEquals(WaitOrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("ORDER_ID", -1));
        assertTrue(SharedPreferenceTool.isWaitRefresh(app));

        push("withdrawApplicationUpdated", "{\"withdrawApplicationId\":9}");
        assertEquals(WalletLoginActivity.class.getName(), tap().getComponent().getClassName());

        push("workApplicationUpdated", "{\"applicationId\":1,\"state\":\"passed\"}");
        next = tap();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // A passed application restarts at the start screen with the task cleared.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        push("workApplicationUpdated", "{\"applicationId\":1,\"state\":\"submitted\"}");
        // A submitted application and a cancelled order open nothing.
        assertNull(tap());
        push("orderCancelled", "{\"orderId\":101}");
        assertNull(tap());
    }

    @Test
    public void rejectedApplicationIsFetchedThenShown() throws Exception {
        logIn("13800000000");
        // The server records the rejection reason that the fail screen should show.
        server.rejectApplication(1, "手持身份证照片不清晰");
        push("workApplicationUpdated", "{\"applicationId\":1,\"state\":\"rejected\"}");
        // The tap starts nothing at once; the screen opens after the application is fetched.
        assertNull(tap());
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FailPassActivity.class.getName(), next.getComponent().getClassName());
        ApplicationData data = next.getParcelableExtra("APPLY_INFO");
        assertEquals(1, data.getId());
        FailPassActivity fail = Robolectric.buildActivity(FailPassActivity.class, next).setup().get();
        assertTrue(TestSupport.visibleTexts(fail).contains("手持身份证照片不清晰"));

        // Another worker's application: the error is shown, nothing opens.
        push("workApplicationUpdated", "{\"applicationId\":999,\"state\":\"rejected\"}");
        // Application 999 does not belong to this worker, so the fetch fails with a toast.
        assertNull(tap());
        waitUntil(() -> "申请不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // An expired token sends the worker back to the start screen.
        server.expireToken("push-test-token");
        push("workApplicationUpdated", "{\"applicationId\":1,\"state\":\"rejected\"}");
        assertNull(tap());
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
