package com.elvario.taoanwang.orders;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.models.QRPayType;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.views.SwipeRefreshView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: the in-progress tab of OrderPageActivity (a tall screen, so every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkOrderFragmentTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    /** What login saves for the seeded verified worker; online sets both the server's and the app's flag. */
    static void logIn(BackendServer server, boolean online) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        State.Worker worker = server.state.worker("13800000000");
        worker.onlineState = online ? "online" : "offline";
        server.state.tokens.put("token-i8", worker);
        SharedPreferenceTool.saveAccessToken(app, "token-i8");
        SharedPreferenceTool.saveVerified(app, true);
        SharedPreferenceTool.saveMobile(app, worker.mobile);
        SharedPreferenceTool.saveWorkerInfo(app, new WorkerInfo());
        SharedPreferenceTool.setTakeOrders(app, online);
    }

    private OrderPageActivity page;
    private ListView list;

    private void openTab(boolean online) throws Exception {
        logIn(server, online);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = Robolectric.buildActivity(OrderPageActivity.class).setup().get();
        page.findViewById(R.id.chuLi).performClick();
        list = null;
        waitUntil(() -> {
            WorkOrderFragment f = fragment();
            if (f == null || f.getView() == null) return false;
            list = f.getView().findViewById(R.id.lv);
            return list.getAdapter().getCount() > 0 && list.getChildCount() > 1;
        });
    }

    private WorkOrderFragment fragment() {
        for (androidx.fragment.app.Fragment f : page.getSupportFragmentManager().getFragments())
            if (f instanceof WorkOrderFragment) return (WorkOrderFragment) f;
        return null;
    }

    /** The row view of list position p (header included). */
    private View row(int p) {
        list.measure(0, 0);
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    private Intent next() {
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void recordVideoUploadsAttachesAndOpensDetail() throws Exception {
        openTab(true);
        String texts = TestSupport.visibleTexts(list);
        assertTrue(texts, texts.contains("O20240520104") && texts.contains("O20240519106"));
        assertFalse(texts.contains("O20240519105"));

        TestSupport.registerMediaProvider();
        row(1).findViewById(R.id.gaiPaiTv).performClick();
        Intent capture = next();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream o = new FileOutputStream(new File(out.getPath()))) {
            o.write(new byte[]{1, 2, 3, 4});
        }
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        Intent[] detail = new Intent[1];
        waitUntil(() -> (detail[0] = next()) != null);
        assertEquals(WorkOrderDetailActivity.class.getName(), detail[0].getComponent().getClassName());
        assertEquals(104, detail[0].getIntExtra("ORDER_ID", 0));
        JsonObject video = server.state.order(104).getAsJsonArray("attachments").get(1).getAsJsonObject();
        assertEquals("workConfirm", video.get("type").getAsString());
        assertTrue(video.toString().contains("\"video\""));
    }

    /** 确认完工 opens the bill; a finished 客服单 pays by WeChat QR or offline; result 20 from its detail marks it done. */
    @Test
    public void finishAndPaymentActions() throws Exception {
        JsonObject copy = server.state.order(106).deepCopy();
        copy.addProperty("id", 107);
        copy.addProperty("no", "O20240519107");
        copy.addProperty("createdTime", "2024-05-19 10:00:00");
        server.state.orders.add(copy);
        openTab(true);
        assertEquals(5, list.getAdapter().getCount());

        row(1).findViewById(R.id.startTv).performClick();
        Intent finish = next();
        assertEquals(FinishOrderActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(104, finish.getIntExtra("ORDER_ID", 0));

        assertEquals("扫码支付", ((android.widget.TextView) row(2).findViewById(R.id.startTv)).getText().toString());
        row(2).findViewById(R.id.startTv).performClick();
        Intent chooser = next();
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, PaymentTest.choosePayType(chooser, 0));
        Intent[] qr = new Intent[1];
        waitUntil(() -> (qr[0] = next()) != null);
        assertEquals(QrCodeShowDialogActivity.class.getName(), qr[0].getComponent().getClassName());
        assertEquals(server.url() + "pay/orders/106?amount=16000", qr[0].getStringExtra("qr_code_url"));
        assertFalse(server.state.order(106).has("done"));

        row(2).findViewById(R.id.startTv).performClick();
        chooser = next();
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, PaymentTest.choosePayType(chooser, 1));
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认已完成线下支付？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertTrue(server.state.order(106).get("done").getAsBoolean());

        list.performItemClick(row(2), 2, 0);
        Intent detail = next();
        assertEquals(107, detail.getIntExtra("ORDER_ID", 0));
        assertEquals(2, detail.getIntExtra("POSITION", 0));
        shadowOf(page).receiveResult(detail, 20, new Intent().putExtra("order_done_back", 2));
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertTrue(server.state.order(107).get("done").getAsBoolean());
    }

    /** Offline, every row action opens the go-online dialog instead. */
    @Test
    public void actionsNeedTheOnlineFlag() throws Exception {
        openTab(false);
        int[][] clicks = {{1, R.id.gaiPaiTv}, {1, R.id.startTv}, {2, R.id.startTv}};
        for (int[] c : clicks) {
            row(c[0]).findViewById(c[1]).performClick();
            Intent dialog = next();
            assertEquals(OrderDialogActivity.class.getName(), dialog.getComponent().getClassName());
            assertEquals("开启上线接订单！", dialog.getStringExtra("TITLE"));
        }
        assertEquals(null, next());
    }

    /** Paging stops at the total; pull-to-refresh reloads page 1; an expired token logs out. */
    @Test
    public void pagingRefreshAndExpiredToken() throws Exception {
        for (int i = 0; i < 25; i++) {
            JsonObject copy = server.state.order(104).deepCopy();
            copy.addProperty("id", 200 + i);
            copy.addProperty("no", "P" + (200 + i));
            copy.addProperty("createdTime", "2024-05-01 10:" + (10 + i) + ":00");
            server.state.orders.add(copy);
        }
        openTab(true);
        assertEquals(22, list.getAdapter().getCount());
        SwipeRefreshView swipe = fragment().getView().findViewById(R.id.srl);
        pullUp(swipe);
        waitUntil(() -> list.getAdapter().getCount() == 29);
        pullUp(swipe);
        TestSupport.waitUntil(() -> true);
        assertEquals(29, list.getAdapter().getCount());

        server.state.orders.remove(server.state.order(104));
        refresh(swipe);
        waitUntil(() -> list.getAdapter().getCount() == 22 && !swipe.isRefreshing());
        assertFalse(TestSupport.visibleTexts(list).contains("O20240520104"));

        server.expireToken("token-i8");
        refresh(swipe);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的秘钥已过期，请重新登录！", shadowOf(alert).getMessage().toString());
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, SharedPreferenceTool.getAccessToken(page));
        assertEquals(com.elvario.taoanwang.login.StartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user scrolls to the last row and drags up. */
    private void pullUp(SwipeRefreshView swipe) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 900, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 500, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** What the pull-down gesture ends in: the layout's refresh listener. */
    private void refresh(SwipeRefreshView swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
