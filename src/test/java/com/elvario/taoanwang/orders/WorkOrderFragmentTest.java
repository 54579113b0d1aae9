package com.elvario.taoanwang.orders;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.runtime.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static com.elvario.taoanwang.orders.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C1: the in-progress tab of OrderPageActivity (a tall screen, so every row is laid out). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkOrderFragmentTest {
    private BackendServer server;
    private OrderPageActivity page;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    private void openTab(boolean online) throws Exception {
        logIn(server, online);
        for (String[] group : new String[][]{Permission.Group.LOCATION, Permission.Group.CAMERA, Permission.Group.STORAGE})
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(group);
        page = Robolectric.buildActivity(OrderPageActivity.class).setup().get();
        page.findViewById(R.id.chuLi).performClick();
        waitUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments())
                if (f instanceof WorkOrderFragment && f.getView() != null) list = f.getView().findViewById(R.id.lv);
            return list != null && list.getCount() > 2;
        });
    }

    /** Presses a button of the row at list position p (0 is the header). */
    private void press(int p, int button) {
        cell(list, p).findViewById(button).performClick();
    }

    private void addOrder(int copyOf, int id, String createdTime) {
        JsonObject copy = server.state.order(copyOf).deepCopy();
        copy.addProperty("id", id);
        copy.addProperty("no", "O" + id);
        copy.addProperty("createdTime", createdTime);
        server.state.orders.add(copy);
    }

    @Test
    public void recordVideoUploadsAttachesAndOpensDetail() throws Exception {
        openTab(true);
        String texts = TestSupport.visibleTexts(list);
        assertTrue(texts.contains("O20240520104") && texts.contains("录制视频\n确认完工") && texts.contains("O20240519106"));
        assertFalse(texts.contains("O20240519105"));
        TestSupport.registerMediaProvider();
        press(1, R.id.gaiPaiTv);
        recordVideo(page);
        Intent detail = awaitNext(page);
        assertEquals(WorkOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, detail.getIntExtra("ORDER_ID", 0));
        assertTrue(files(server, 104, "workConfirm").contains("\"video\""));
    }

    /** 确认完工 opens the bill; a finished 客服单 pays by WeChat QR or offline; result 20 from its detail marks it done. */
    @Test
    public void finishAndPaymentActions() throws Exception {
        addOrder(106, 107, "2024-05-19 10:00:00");
        openTab(true);
        press(1, R.id.startTv);
        Intent finish = next(page);
        assertEquals(FinishOrderActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(104, finish.getIntExtra("ORDER_ID", 0));

        press(2, R.id.startTv);
        Intent chooser = next(page);
        reply(page, chooser, choosePayType(chooser, 0));
        Intent qr = awaitNext(page);
        assertEquals(QrCodeShowDialogActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals(server.url() + "pay/orders/106?amount=16000", qr.getStringExtra("qr_code_url"));
        assertEquals("", field(server, 106, "done"));
        press(2, R.id.startTv);
        chooser = next(page);
        reply(page, chooser, choosePayType(chooser, 1));
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        waitUntil(() -> list.getCount() == 4);
        assertEquals("true", field(server, 106, "done"));

        tap(list, 2);
        Intent detail = next(page);
        assertEquals(107, detail.getIntExtra("ORDER_ID", 0));
        assertEquals(2, detail.getIntExtra("POSITION", 0));
        shadowOf(page).receiveResult(detail, 20, new Intent().putExtra("order_done_back", 2));
        waitUntil(() -> list.getCount() == 3);
        assertEquals("true", field(server, 107, "done"));
    }

    /** Offline, every row action opens the go-online dialog instead. */
    @Test
    public void actionsNeedTheOnlineFlag() throws Exception {
        openTab(false);
        for (int[] c : new int[][]{{1, R.id.gaiPaiTv}, {1, R.id.startTv}, {2, R.id.startTv}}) {
            press(c[0], c[1]);
            Intent dialog = next(page);
            assertEquals(OrderDialogActivity.class.getName(), dialog.getComponent().getClassName());
            assertEquals("开启上线接订单！", dialog.getStringExtra("TITLE"));
        }
        assertNull(next(page));
    }

    /** Paging stops at the total; pull-to-refresh reloads page 1; an expired token logs out. */
    @Test
    public void pagingRefreshAndExpiredToken() throws Exception {
        for (int i = 0; i < 25; i++) addOrder(104, 200 + i, "2024-05-01 10:" + (10 + i) + ":00");
        openTab(true);
        assertEquals(22, list.getCount());
        pullUp();
        waitUntil(() -> list.getCount() == 29);
        pullUp();
        idle();
        assertEquals(29, list.getCount());

        server.state.orders.remove(server.state.order(104));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        refresh(swipe);
        waitUntil(() -> list.getCount() == 22 && !swipe.isRefreshing());
        assertFalse(TestSupport.visibleTexts(list).contains("O20240520104"));
        server.expireToken("token-i8");
        refresh(swipe);
        waitUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("您的秘钥已过期，请重新登录！", answer(BUTTON_POSITIVE));
        assertNull(SharedPreferenceTool.getAccessToken(page));
        assertEquals(StartActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    /** The user scrolls to the last row and drags up. */
    private void pullUp() {
        list.setSelection(list.getCount() - 1);
        cell(list, 0);
        int[] moves = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            ((android.view.View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, i, moves[i], 100, i == 0 ? 900 : 500, 0));
    }

    /** What the pull-down gesture ends in: the layout's refresh listener. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
